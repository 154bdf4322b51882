// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit;

import org.bukkit.block.Block;

public interface World
{
    String getName();

    Block getBlockAt(int x, int y, int z);
}
