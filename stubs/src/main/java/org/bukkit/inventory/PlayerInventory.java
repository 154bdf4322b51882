// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory
{
    /** The selected hot-bar slot, 0 to 8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
