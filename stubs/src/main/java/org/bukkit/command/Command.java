// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.command;

import java.util.List;

/** A command as declared in plugin.yml. */
public class Command
{
    private final String name;
    private final String description;
    private final String usage;
    private final String permission;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, String permission, List<String> aliases)
    {
        this.name = name;
        this.description = description;
        this.usage = usage;
        this.permission = permission;
        this.aliases = aliases;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /** Usage text; "<command>" stands for the label typed. */
    public String getUsage()
    {
        return usage;
    }

    /** Permission needed to run it, or null. */
    public String getPermission()
    {
        return permission;
    }

    public List<String> getAliases()
    {
        return aliases;
    }
}
