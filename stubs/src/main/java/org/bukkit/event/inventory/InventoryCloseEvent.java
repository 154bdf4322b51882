// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** Fired when a view closes. */
public class InventoryCloseEvent extends Event
{
    private static final HandlerList handlers = new HandlerList();
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view)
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
    public HandlerList getHandlers()
    {
        return handlers;
    }
}
