// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Fired before a chat message is shown; cancelling keeps it from everyone. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message)
    {
        super(player);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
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
