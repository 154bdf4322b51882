// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.PlayerInventory;

/** A player's own inventory; slots 0 to 8 are the hot bar, one of them held. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory
{
    private int heldItemSlot;

    public StandInPlayerInventory()
    {
        super(InventoryType.PLAYER);
    }

    @Override
    public int getHeldItemSlot()
    {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot)
    {
        heldItemSlot = slot;
    }
}
