// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit;

/** AIR is the empty block, STONE the ground of the stand-in's worlds; the others can be placed or held. */
public enum Material
{
    AIR,
    STONE,
    DIRT,
    GLASS
}
