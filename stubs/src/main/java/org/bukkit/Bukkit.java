// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit
{
    private static Server server;

    private Bukkit() {}

    public static Server getServer()
    {
        return server;
    }

    /** Installs the running server; a later call replaces the earlier one. */
    public static void setServer(Server server)
    {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager()
    {
        return server.getPluginManager();
    }
}
