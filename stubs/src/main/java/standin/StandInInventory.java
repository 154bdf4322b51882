// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Slots of items of one inventory type. */
public class StandInInventory implements Inventory
{
    private final InventoryType type;
    private final ItemStack[] items;

    public StandInInventory(InventoryType type)
    {
        this.type = type;
        this.items = new ItemStack[type.getDefaultSize()];
    }

    @Override
    public InventoryType getType()
    {
        return type;
    }

    @Override
    public int getSize()
    {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot)
    {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item)
    {
        items[slot] = item;
    }
}
