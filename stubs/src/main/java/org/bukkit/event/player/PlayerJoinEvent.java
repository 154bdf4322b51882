// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent
{
    private static final HandlerList handlers = new HandlerList();

    public PlayerJoinEvent(Player player)
    {
        super(player);
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }
}
