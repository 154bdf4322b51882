// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** What a player has open: a top inventory above the player's own. */
public class InventoryView
{
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom)
    {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public HumanEntity getPlayer()
    {
        return player;
    }

    public Inventory getTopInventory()
    {
        return top;
    }

    public Inventory getBottomInventory()
    {
        return bottom;
    }

    /** The type of the top inventory. */
    public InventoryType getType()
    {
        return top.getType();
    }

    /** The item at a raw slot: the top inventory's slots first, then the player's; null outside. */
    public ItemStack getItem(int rawSlot)
    {
        if (rawSlot < 0) {return null;}
        if (rawSlot < top.getSize()) {return top.getItem(rawSlot);}
        return rawSlot - top.getSize() < bottom.getSize() ? bottom.getItem(rawSlot - top.getSize()) : null;
    }
}
