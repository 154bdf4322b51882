package de.quarinix.AACAdditionPro;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import de.quarinix.AACAdditionPro.check.CheckRegistry;
import de.quarinix.AACAdditionPro.crypto2.AdditionCommand;
import de.quarinix.AACAdditionPro.crypto3.ReflectionHelper;
import de.quarinix.AACAdditionPro.data.PlayerSessionListener;
import de.quarinix.AACAdditionPro.reflect.ViolationCommandRunner;
import de.quarinix.AACAdditionPro.util.environment.Environment;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: creates and registers what nothing else creates.
 */
public class AACAdditionPro extends JavaPlugin
{
    private static AACAdditionPro instance;

    public ProtocolManager protocolManager;

    private boolean started;

    public static AACAdditionPro getInstance()
    {
        return instance;
    }

    public static FileConfiguration getConfigFile(final AACAdditionPro plugin)
    {
        return plugin.getConfig();
    }

    /**
     * @return the version part of the server's package name.
     */
    public static String getServerVersion()
    {
        return ReflectionHelper.lookupString();
    }

    public Environment getEnvironment()
    {
        return Environment.valueOf(getServerVersion());
    }

    public boolean isStarted()
    {
        return this.started;
    }

    @Override
    public void onEnable()
    {
        instance = this;
        this.protocolManager = ProtocolLibrary.getProtocolManager();

        CheckRegistry.registerChecks();
        this.getServer().getPluginManager().registerEvents(new PlayerSessionListener(), this);
        this.getServer().getPluginManager().registerEvents(new ViolationCommandRunner(), this);

        final AdditionCommand command = new AdditionCommand();
        final PluginCommand pluginCommand = this.getCommand(this.getName().toLowerCase());
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        this.started = true;
    }
}
