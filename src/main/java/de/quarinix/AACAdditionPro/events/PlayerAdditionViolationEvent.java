/*
 * Carries one violation report about a player, made of the detected type, a violation level and a
 * message, as a cancellable Bukkit event. The three values are fixed at construction and only read
 * through getters. Listeners may change the cancelled flag, and one static handler list serves
 * every instance.
 */
package de.quarinix.AACAdditionPro.events;

import de.quarinix.AACAdditionPro.AdditionHackType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerAdditionViolationEvent extends PlayerEvent implements Cancellable
{
    private final AdditionHackType additionHackType;
    private final int              vl;
    private final String           message;
    /**
     * Starts false, so a new event stays uncancelled until setCancelled is called.
     */
    private boolean cancelled;

    public PlayerAdditionViolationEvent(Player player, AdditionHackType additionHackType, int vl, String message)
    {
        super(player);
        this.additionHackType = additionHackType;
        this.vl = vl;
        this.message = message;
    }

    public AdditionHackType getAdditionHackType()
    {
        return this.additionHackType;
    }

    public int getVl()
    {
        return this.vl;
    }

    public String getMessage()
    {
        return this.message;
    }
    /**
     * Shared by all instances; getHandlerList and getHandlers both return this same list, as
     * Bukkit expects for each event type.
     */
    private static HandlerList handlerList = new HandlerList();

    public static HandlerList getHandlerList()
    {
        return handlerList;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlerList;
    }

    @Override
    public boolean isCancelled()
    {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
}
