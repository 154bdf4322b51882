// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block
{
    Material getType();

    Location getLocation();

    World getWorld();

    Block getRelative(BlockFace face);

    /** True for air. */
    boolean isEmpty();
}
