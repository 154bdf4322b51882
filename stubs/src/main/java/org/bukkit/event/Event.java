// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event;

public abstract class Event
{
    public abstract HandlerList getHandlers();

    public String getEventName()
    {
        return getClass().getSimpleName();
    }
}
