// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager
{
    /** Registers every @EventHandler method of the listener for the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Passes the event to every registered handler of its type, by priority. */
    void callEvent(Event event);
}
