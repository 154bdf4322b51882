// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event
{
    protected Player player;

    public PlayerEvent(Player player)
    {
        this.player = player;
    }

    public final Player getPlayer()
    {
        return player;
    }
}
