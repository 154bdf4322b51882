// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.inventory;

/** The inventories the stand-in server can open, with their slot counts. */
public enum InventoryType
{
    CHEST(27),
    WORKBENCH(10),
    FURNACE(3),
    /** The player's own 2x2 crafting grid, shown when nothing else is open. */
    CRAFTING(5),
    PLAYER(36);

    private final int size;

    InventoryType(int size)
    {
        this.size = size;
    }

    public int getDefaultSize()
    {
        return size;
    }

    /** What kind of slot was clicked. */
    public enum SlotType
    {
        RESULT,
        CRAFTING,
        ARMOR,
        CONTAINER,
        QUICKBAR,
        /** Outside the window (raw slot below 0). */
        OUTSIDE
    }
}
