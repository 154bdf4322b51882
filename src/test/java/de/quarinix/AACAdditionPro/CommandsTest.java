package de.quarinix.AACAdditionPro;

import de.quarinix.AACAdditionPro.commands.inventory.InventoryHeuristicsCommand;
import de.quarinix.AACAdditionPro.commands.toggle.RootCommand;
import de.quarinix.AACAdditionPro.commands.toggle.ToggleCommand;
import de.quarinix.AACAdditionPro.crypto2.AdditionCommand;

import org.junit.Test;

/**
 * The command tree: each command stops at its package's hidden strings while it is built.
 */
public class CommandsTest
{
    @Test
    public void rootCommandStopsAtTheCommandsDecryptor()
    {
        Stops.at("de.quarinix.AACAdditionPro.crypto2.StringDecryptor.decrypt", AdditionCommand::new);
    }

    @Test
    public void toggleAndGroupCommandsStopAtTheToggleResolver()
    {
        Stops.at("de.quarinix.AACAdditionPro.commands.toggle.MemberResolver.<clinit>", ToggleCommand::new);
        Stops.at("de.quarinix.AACAdditionPro.commands.toggle.MemberResolver.<clinit>", RootCommand::new);
    }

    @Test
    public void inventoryHeuristicsCommandStopsAtTheInventoryResolver()
    {
        Stops.at("de.quarinix.AACAdditionPro.commands.inventory.ReflectionHelper.<clinit>", InventoryHeuristicsCommand::new);
    }
}
