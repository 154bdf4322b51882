// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.event.inventory;

/** How a slot was clicked. */
public enum ClickType
{
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    MIDDLE,
    NUMBER_KEY,
    DOUBLE_CLICK,
    DROP
}
