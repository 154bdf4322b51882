package de.quarinix.AACAdditionPro.events;

import de.quarinix.AACAdditionPro.AdditionHackType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a command configured for a violation level runs; cancelling it keeps the command from running.
 */
public class PlayerAdditionViolationCommandEvent extends PlayerEvent implements Cancellable
{
    private final String           command;
    private final AdditionHackType additionHackType;
    private boolean cancelled;

    public PlayerAdditionViolationCommandEvent(Player player, String command, AdditionHackType additionHackType)
    {
        super(player);
        this.command = command;
        this.additionHackType = additionHackType;
    }

    public String getCommand()
    {
        return this.command;
    }

    public AdditionHackType getAdditionHackType()
    {
        return this.additionHackType;
    }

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
