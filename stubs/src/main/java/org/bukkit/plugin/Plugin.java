// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin
{
    Server getServer();

    FileConfiguration getConfig();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    String getName();

    void onEnable();

    void onDisable();
}
