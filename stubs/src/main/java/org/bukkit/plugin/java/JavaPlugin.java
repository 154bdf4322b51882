// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.plugin.java;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in's main class; the server creates it and calls init before onEnable. */
public abstract class JavaPlugin implements Plugin
{
    private Server server;
    private PluginDescriptionFile description;
    private FileConfiguration config;
    private Logger logger;

    /** Gives the plug-in its server, plugin.yml and config; called once by the server that loads it. */
    public final void init(Server server, PluginDescriptionFile description, FileConfiguration config)
    {
        this.server = server;
        this.description = description;
        this.config = config;
        this.logger = Logger.getAnonymousLogger();
        this.logger.setUseParentHandlers(false);
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                System.out.println("[" + record.getLevel() + "] [" + description.getName() + "] " + getFormatter().formatMessage(record));
                if (record.getThrown() != null) {record.getThrown().printStackTrace(System.out);}
            }

            @Override
            public void flush()
            {
                System.out.flush();
            }

            @Override
            public void close()
            {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        this.logger.addHandler(handler);
    }

    @Override
    public Server getServer()
    {
        return server;
    }

    @Override
    public FileConfiguration getConfig()
    {
        return config;
    }

    @Override
    public PluginDescriptionFile getDescription()
    {
        return description;
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public String getName()
    {
        return description.getName();
    }

    /** This plug-in's command of that name or alias from its plugin.yml, or null. */
    public PluginCommand getCommand(String name)
    {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public void onEnable()
    {
    }

    @Override
    public void onDisable()
    {
    }
}
