// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit;

/** The constants the stand-in console can set (line "gamemode"). */
public enum GameMode
{
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
