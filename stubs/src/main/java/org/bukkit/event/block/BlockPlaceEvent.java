// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired after a player set a block; cancelling takes the block back. */
public class BlockPlaceEvent extends Event implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();
    private final Block placed;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, Player player)
    {
        this.placed = placed;
        this.player = player;
    }

    public Block getBlockPlaced()
    {
        return placed;
    }

    public Player getPlayer()
    {
        return player;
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
}
