package de.quarinix.AACAdditionPro.commands;

import de.quarinix.AACAdditionPro.CommandPermission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A command of the plug-in's command tree: a name, the checks it asks for and the commands below it.
 */
public class Command2
{
    protected final String name;
    protected final byte minArguments;
    protected final boolean onlyPlayers;
    protected final CommandPermission permission;
    protected final String description;
    protected final HashSet<Command2> commands;

    /**
     * @param minArguments the number of arguments this command needs at least
     * @param onlyPlayers  whether only players may use this command
     * @param permission   the permission the sender needs, or null for none
     */
    protected Command2(String name, byte minArguments, boolean onlyPlayers, CommandPermission permission, String description)
    {
        this.name = name;
        this.minArguments = minArguments;
        this.onlyPlayers = onlyPlayers;
        this.permission = permission;
        this.description = description;
        this.commands = createSubCommands();
    }

    /**
     * Runs this command if the sender passes its checks, else shows the sender this command's description.
     *
     * @param arguments the arguments after this command's name
     */
    public void invokeCommand(CommandSender sender, LinkedList<String> arguments)
    {
        if (arguments.size() < this.minArguments
            || this.onlyPlayers && !(sender instanceof Player)
            || this.permission != null && !sender.hasPermission(this.permission.getNode()))
        {
            sender.sendMessage(this.description);
            return;
        }
        execute(sender, arguments);
    }

    /**
     * @param arguments the arguments after this command's name
     */
    protected void execute(CommandSender sender, LinkedList<String> arguments)
    {
    }

    /**
     * Runs the subcommand the first argument names with the arguments after it.
     */
    protected void executeSubcommand(CommandSender sender, LinkedList<String> arguments)
    {
        for (Command2 command : this.commands) {
            if (command.name.equalsIgnoreCase(arguments.getFirst())) {
                arguments.removeFirst();
                command.invokeCommand(sender, arguments);
                return;
            }
        }
        sender.sendMessage(this.description);
    }

    /**
     * @return the subcommands of this command
     */
    protected HashSet<Command2> createSubCommands()
    {
        return new HashSet<>();
    }

    /**
     * @return the words offered when the next argument of this command is tab-completed
     */
    protected List getTabCompletions()
    {
        final List<String> names = new ArrayList<>();
        for (Command2 command : this.commands) {
            names.add(command.name);
        }
        return names;
    }
}
