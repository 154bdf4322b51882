// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity
{
    String getName();

    PlayerInventory getInventory();

    /** The open view; with nothing open, the player's own inventory with its crafting grid. */
    InventoryView getOpenInventory();

    /** The item held on the cursor, or null. */
    ItemStack getItemOnCursor();

    GameMode getGameMode();
}
