// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Fired when a slot of the open view is clicked; cancelling undoes the click. */
public class InventoryClickEvent extends Event implements Cancellable
{
    private static final HandlerList handlers = new HandlerList();
    private final InventoryView view;
    private final SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, SlotType slotType, int rawSlot, ClickType click, ItemStack currentItem)
    {
        this.view = view;
        this.slotType = slotType;
        this.rawSlot = rawSlot;
        this.click = click;
        this.currentItem = currentItem;
    }

    public HumanEntity getWhoClicked()
    {
        return view.getPlayer();
    }

    /** The top inventory of the view. */
    public Inventory getInventory()
    {
        return view.getTopInventory();
    }

    public SlotType getSlotType()
    {
        return slotType;
    }

    /** Slot number across the whole view: the top inventory first, then the player's. */
    public int getRawSlot()
    {
        return rawSlot;
    }

    public ClickType getClick()
    {
        return click;
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem()
    {
        return currentItem;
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
