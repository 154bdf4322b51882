package de.quarinix.AACAdditionPro.commands.toggle;

import de.quarinix.AACAdditionPro.commands.Command2;

import java.util.LinkedList;

import org.bukkit.command.CommandSender;

/**
 * The listing among the commands of the plug-in's command; its text is hidden.
 */
public final class ListSubCommand extends Command2
{
    public ListSubCommand()
    {
        super(AesCipher.decrypt(""), (byte) 0, false, null, AesCipher.decrypt(""));
    }

    @Override
    protected void execute(CommandSender sender, LinkedList<String> arguments)
    {
        sender.sendMessage(AesCipher.decrypt(""));
    }
}
