// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A server with no network that loads the plug-in named by plugin.yml on the class path and plays the host's part:
 * events, ticks and tasks, commands, players and worlds. Players act through {@link StandInPlayer}; the console
 * ({@link #main}) or {@link #runLine} drive it by text lines (see {@link Console}).
 */
public class StandInServer implements Server
{
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final Console console = new Console(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final StandInWorld defaultWorld = getWorld("world");
    private JavaPlugin plugin;
    private int nextEntityId = 1;

    /** Creates a server, installs it as Bukkit's, then loads and enables the plug-in of plugin.yml. */
    public static StandInServer start()
    {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.loadPlugin();
        return server;
    }

    private void loadPlugin()
    {
        ClassLoader loader = StandInServer.class.getClassLoader();
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {throw new IllegalStateException("no plugin.yml on the class path");}
            description = new PluginDescriptionFile(stream);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        String fullName = description.getName() + " v" + description.getVersion();
        System.out.println("[INFO] Loading " + fullName + (description.getDepend().isEmpty() ? "" : " (depends on " + String.join(", ", description.getDepend()) + ")"));
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (Throwable thrown) {
            System.out.println("[SEVERE] Could not load " + fullName + " (main class " + description.getMain() + ")");
            (thrown instanceof java.lang.reflect.InvocationTargetException ? thrown.getCause() : thrown).printStackTrace(System.out);
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> properties = entry.getValue();
            List<String> aliases = new ArrayList<>();
            Object alias = properties.get("aliases");
            if (alias instanceof List) {
                for (Object each : (List<?>) alias) {aliases.add(String.valueOf(each));}
            } else if (alias != null) {
                aliases.add(String.valueOf(alias));
            }
            PluginCommand command = new PluginCommand(entry.getKey(), text(properties.get("description")), text(properties.get("usage")),
                                                      text(properties.get("permission")), aliases, plugin);
            commands.put(entry.getKey().toLowerCase(), command);
            for (String each : aliases) {commands.putIfAbsent(each.toLowerCase(), command);}
        }
        FileConfiguration config = new FileConfiguration();
        try (InputStream stream = loader.getResourceAsStream("config.yml");
             Reader reader = stream == null ? new StringReader("") : new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        plugin.init(this, description, config);
        System.out.println("[INFO] Enabling " + fullName);
        try {
            plugin.onEnable();
        } catch (Throwable thrown) {
            // What the plug-in registered before the failure stays in place.
            System.out.println("[SEVERE] Error occurred while enabling " + fullName);
            thrown.printStackTrace(System.out);
        }
    }

    private static String text(Object value)
    {
        return value == null ? null : String.valueOf(value);
    }

    /** The loaded plug-in, or null if it could not be created. */
    public JavaPlugin getPlugin()
    {
        return plugin;
    }

    /** Disables the plug-in, as a server does on shutdown. */
    public void stop()
    {
        if (plugin == null) {return;}
        System.out.println("[INFO] Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable thrown) {
            System.out.println("[SEVERE] Error occurred while disabling " + plugin.getName());
            thrown.printStackTrace(System.out);
        }
    }

    // ---- Server ----

    @Override
    public StandInPluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler()
    {
        return scheduler;
    }

    @Override
    public synchronized StandInPlayer getPlayer(String name)
    {
        return players.get(name.toLowerCase());
    }

    @Override
    public synchronized List<StandInPlayer> getOnlinePlayers()
    {
        return new ArrayList<>(players.values());
    }

    @Override
    public ConsoleSender getConsoleSender()
    {
        return consoleSender;
    }

    @Override
    public PluginCommand getPluginCommand(String name)
    {
        return commands.get(name.toLowerCase());
    }

    /**
     * Runs "label arg arg…" (a leading slash is dropped) as the sender: checks the command's permission, calls its
     * executor and sends the usage when that returns false. False only if there is no such command.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = parts[0];
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("You may not use /" + label + " (needs " + command.getPermission() + ")");
            return true;
        }
        boolean success;
        try {
            success = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable thrown) {
            System.out.println("[SEVERE] Unhandled exception executing /" + commandLine + " in " + command.getPlugin().getName());
            thrown.printStackTrace(System.out);
            sender.sendMessage("An internal error occurred while running this command");
            return true;
        }
        if (!success && command.getUsage() != null && !command.getUsage().isEmpty()) {
            for (String line : command.getUsage().replace("<command>", label).split("\n")) {sender.sendMessage(line);}
        }
        return true;
    }

    /**
     * The completions for a partly typed "label arg…" line (a leading slash is dropped; a trailing space starts an
     * empty argument): what the command's tab completer returns, or else the names of online players that start
     * with the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine)
    {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {return new ArrayList<>();}
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> completions = null;
        if (command.getTabCompleter() != null) {
            try {
                completions = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
            } catch (Throwable thrown) {
                System.out.println("[SEVERE] Unhandled exception tab-completing /" + commandLine + " in " + command.getPlugin().getName());
                thrown.printStackTrace(System.out);
                return new ArrayList<>();
            }
        }
        if (completions == null) {
            completions = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            for (StandInPlayer player : getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(last)) {completions.add(player.getName());}
            }
        }
        return completions;
    }

    // ---- Worlds, players, ticks ----

    /** The world of that name, created (flat) on first use. */
    public synchronized StandInWorld getWorld(String name)
    {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** The world players join in ("world"). */
    public StandInWorld getDefaultWorld()
    {
        return defaultWorld;
    }

    /** Connects a player at the default world's spawn and fires PlayerJoinEvent; null if the name is online already. */
    public StandInPlayer join(String name)
    {
        StandInPlayer player;
        synchronized (this) {
            if (players.containsKey(name.toLowerCase())) {return null;}
            player = new StandInPlayer(this, name, nextEntityId++, defaultWorld.getSpawnLocation());
            players.put(name.toLowerCase(), player);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires PlayerQuitEvent and disconnects the player; false if no such player is online. */
    public boolean quit(String name)
    {
        StandInPlayer player = getPlayer(name);
        if (player == null) {return false;}
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (this) {players.remove(name.toLowerCase());}
        player.setOffline();
        return true;
    }

    /** Runs one server tick: the scheduled tasks that are due. */
    public void tick()
    {
        scheduler.tick();
    }

    public void tick(int n)
    {
        scheduler.tick(n);
    }

    /** Runs one console line (see {@link Console}); false once the line is "stop". */
    public boolean runLine(String line)
    {
        return console.run(line);
    }

    /**
     * Starts the server and reads console lines from standard input: a reader thread queues them, this thread runs a
     * tick every 50 ms and the lines queued before it. Ends (disabling the plug-in) on "stop" or at the end of input.
     */
    public static void main(String[] args) throws InterruptedException
    {
        StandInServer server = start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String endOfInput = new String("end of input");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {lines.add(line);}
            } catch (java.io.IOException e) {
                e.printStackTrace(System.out);
            }
            lines.add(endOfInput);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            long next = System.currentTimeMillis() + 50;
            String line;
            while (running && (line = lines.poll()) != null) {
                //noinspection StringEquality
                running = line != endOfInput && server.runLine(line);
            }
            if (!running) {break;}
            server.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        server.stop();
        System.exit(0);
    }
}
