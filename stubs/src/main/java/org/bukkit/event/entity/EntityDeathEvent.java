// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityDeathEvent extends Event
{
    private static final HandlerList handlers = new HandlerList();
    private final Entity entity;

    public EntityDeathEvent(Entity entity)
    {
        this.entity = entity;
    }

    /** The entity that died. */
    public Entity getEntity()
    {
        return entity;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }
}
