package de.quarinix.AACAdditionPro.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when the heuristics violation level of a player rose by the given amount, with the name of the check.
 */
public class HeuristicsAdditionViolationEvent extends PlayerEvent
{
    private final int    deltaVl;
    private final String checkName;

    public HeuristicsAdditionViolationEvent(Player player, int deltaVl, String checkName)
    {
        super(player);
        this.deltaVl = deltaVl;
        this.checkName = checkName;
    }

    public int getDeltaVl()
    {
        return this.deltaVl;
    }

    public String getCheckName()
    {
        return this.checkName;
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
}
