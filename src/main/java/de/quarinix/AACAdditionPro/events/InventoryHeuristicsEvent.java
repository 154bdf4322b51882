package de.quarinix.AACAdditionPro.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired by the inventory heuristics command for a player; the flag and the text are handed to the heuristics check.
 */
public class InventoryHeuristicsEvent extends PlayerEvent
{
    private final boolean first;
    private final String  message;

    public InventoryHeuristicsEvent(Player player, boolean first, String message)
    {
        super(player);
        this.first = first;
        this.message = message;
    }

    public boolean isFirst()
    {
        return this.first;
    }

    public String getMessage()
    {
        return this.message;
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
