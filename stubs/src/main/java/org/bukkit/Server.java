// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player of that name (ignoring case), or null. */
    Player getPlayer(String name);

    Collection<? extends Player> getOnlinePlayers();

    /** Runs a command line (without the leading slash) as the sender; false if no command has that name. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    /** The command of that name or alias registered from a plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);
}
