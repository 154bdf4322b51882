package de.quarinix.AACAdditionPro.commands.inventory;

import de.quarinix.AACAdditionPro.commands.Command2;

import java.util.LinkedList;

import org.bukkit.command.CommandSender;

/**
 * The listing among the commands beside the inventory heuristics command; its text is hidden.
 */
public final class AdditionSubcommand extends Command2
{
    public AdditionSubcommand()
    {
        super(AesDecoder.decryptString(""), (byte) 0, false, null, AesDecoder.decryptString(""));
    }

    @Override
    protected void execute(CommandSender sender, LinkedList<String> arguments)
    {
        sender.sendMessage(AesDecoder.decryptString(""));
    }
}
