// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** Fired before a view opens; cancelling keeps it closed. */
public class InventoryOpenEvent extends Event implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();
    private final InventoryView view;
    private boolean cancelled;

    public InventoryOpenEvent(InventoryView view)
    {
        this.view = view;
    }

    public InventoryView getView()
    {
        return view;
    }

    public HumanEntity getPlayer()
    {
        return view.getPlayer();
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
