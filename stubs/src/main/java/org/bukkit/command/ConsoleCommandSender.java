// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender
{
}
