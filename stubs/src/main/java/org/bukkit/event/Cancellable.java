// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event;

public interface Cancellable
{
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
