package de.quarinix.AACAdditionPro;

import static org.junit.Assert.assertEquals;

import de.quarinix.AACAdditionPro.crypto.AsyncChatSpamCheck;
import de.quarinix.AACAdditionPro.crypto.CursorTeleportTask;
import de.quarinix.AACAdditionPro.crypto.DamageCheck;
import de.quarinix.AACAdditionPro.crypto.FlyCheck;
import de.quarinix.AACAdditionPro.crypto.InventoryClickCheck;
import de.quarinix.AACAdditionPro.crypto.InventoryHeuristicsCheck;

import org.junit.Test;

/**
 * The event checks of crypto/: the package's resolver is not in the tree, so each stops at the key it asks for first.
 */
public class EventChecksTest
{
    @Test
    public void listenerChecksStopAtTheKeyOfTheirHackType()
    {
        assertEquals("2146345795", Stops.at("de.quarinix.AACAdditionPro.crypto.CallDispatcher.getField", AsyncChatSpamCheck::new).getMessage());
        assertEquals("-1458461871", Stops.at("de.quarinix.AACAdditionPro.crypto.CallDispatcher.getField", DamageCheck::new).getMessage());
        assertEquals("-1171020909", Stops.at("de.quarinix.AACAdditionPro.crypto.CallDispatcher.getField", FlyCheck::new).getMessage());
        assertEquals("-211442827", Stops.at("de.quarinix.AACAdditionPro.crypto.CallDispatcher.getField", InventoryClickCheck::new).getMessage());
        assertEquals("-77225136", Stops.at("de.quarinix.AACAdditionPro.crypto.CallDispatcher.getField", InventoryHeuristicsCheck::new).getMessage());
    }

    @Test
    public void cursorTaskIsCreatedAndStopsWhenItRegisters()
    {
        final CursorTeleportTask task = new CursorTeleportTask();
        Stops.at("de.quarinix.AACAdditionPro.crypto.CallDispatcher.findMethod", task::reset);
    }
}
