// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory
{
    InventoryType getType();

    int getSize();

    /** The item in that slot, or null. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);
}
