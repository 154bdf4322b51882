// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** A death of a player; handlers of EntityDeathEvent receive it too. */
public class PlayerDeathEvent extends EntityDeathEvent
{
    public PlayerDeathEvent(Player player)
    {
        super(player);
    }

    @Override
    public Player getEntity()
    {
        return (Player) super.getEntity();
    }
}
