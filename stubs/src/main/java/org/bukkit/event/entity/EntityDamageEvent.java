// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before an entity takes damage; cancelling keeps it from happening. */
public class EntityDamageEvent extends Event implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();
    private final Entity entity;
    private final DamageCause cause;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause)
    {
        this.entity = entity;
        this.cause = cause;
    }

    /** The entity that is hurt. */
    public Entity getEntity()
    {
        return entity;
    }

    public DamageCause getCause()
    {
        return cause;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }

    /** The one cause the stand-in server produces: a hit by another entity. */
    public enum DamageCause
    {
        ENTITY_ATTACK
    }
}
