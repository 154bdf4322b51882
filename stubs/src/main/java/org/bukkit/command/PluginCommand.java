// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command owned by a plug-in; the plug-in sets who executes and completes it. */
public class PluginCommand extends Command
{
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String description, String usage, String permission, List<String> aliases, Plugin plugin)
    {
        super(name, description, usage, permission, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public CommandExecutor getExecutor()
    {
        return executor;
    }

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter()
    {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter)
    {
        this.tabCompleter = tabCompleter;
    }
}
