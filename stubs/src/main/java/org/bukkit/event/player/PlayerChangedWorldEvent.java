// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired after a player has arrived in another world. */
public class PlayerChangedWorldEvent extends PlayerEvent
{
    private static final HandlerList handlers = new HandlerList();
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from)
    {
        super(player);
        this.from = from;
    }

    public World getFrom()
    {
        return from;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }
}
