// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event;

/** A class whose @EventHandler methods are registered with PluginManager.registerEvents. */
public interface Listener
{
}
