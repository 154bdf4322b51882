// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit;

/** The plug-in reads its colours by hidden key only; the stand-in server itself prints no colours. */
public enum ChatColor
{
    ;
}
