// Stand-in for the AAC API, written from the plug-in's callers (not the real AAC plug-in).
package me.konsolas.aac.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called when AAC flags a player for a hack type, with the violation text.
 */
public class PlayerViolationEvent extends Event
{
    private final Player player;
    private final HackType hackType;
    private final String message;

    public PlayerViolationEvent(Player player, HackType hackType, String message)
    {
        this.player = player;
        this.hackType = hackType;
        this.message = message;
    }

    public Player getPlayer()
    {
        return this.player;
    }

    public HackType getHackType()
    {
        return this.hackType;
    }

    public String getMessage()
    {
        return this.message;
    }

    /**
     * One list shared by every instance, because Bukkit registers listeners through the static
     * getHandlerList and dispatches through getHandlers.
     */
    private static final HandlerList handlerList = new HandlerList();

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
