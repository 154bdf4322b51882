// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity
{
    UUID getUniqueId();

    int getEntityId();
}
