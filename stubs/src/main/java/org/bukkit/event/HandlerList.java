// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event;

/** Marks an event type's handlers; the stand-in plug-in manager keeps the registered handlers itself. */
public class HandlerList
{
}
