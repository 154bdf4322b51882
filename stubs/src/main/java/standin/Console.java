// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import java.util.Arrays;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import me.konsolas.aac.api.AACAPI;
import me.konsolas.aac.api.HackType;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Runs the server's console lines and prints a one-line echo ("[server] …") of what each did. Lines:
 * <pre>
 * /cmd args                      console command         as P /cmd args        P's command
 * tab P|console /cmd args        print completions       tick [n]              run n ticks (1)
 * join P | quit P                connect / disconnect    chat P message        say something
 * move P x y z [yaw pitch]       walk                    teleport P x y z      teleport
 * world P name                   go to that world's spawn
 * open P TYPE | close P          open / close an inventory (InventoryType)
 * click P raw [ClickType] [SlotType]                     click a slot of the open view (LEFT, CONTAINER)
 * damage A V | die P             A hits V / P dies       sprint|sneak|fly|vehicle P on|off
 * slot P n                       select hot-bar slot     place P x y z MATERIAL    set a block
 * item P slot MATERIAL|none      set an inventory slot   cursor P MATERIAL|none    item on the cursor
 * perm P permission | op P       grant                   gamemode P MODE
 * effect P TYPE amplifier|off    potion effect
 * packet P TYPE [double …]       a client packet (PacketType.Play.Client field) from P, doubles by index
 * ping P ms | tps value          AAC's ping / TPS        aac P message         AAC heuristics violation
 * aacbypass P on|off             AAC bypass              stop                  end
 * </pre>
 * Empty lines and lines starting with '#' are skipped.
 */
public class Console
{
    private final StandInServer server;

    public Console(StandInServer server)
    {
        this.server = server;
    }

    private static void echo(String text)
    {
        System.out.println("[server] " + text);
    }

    /** Runs one line; false if it is "stop". */
    public boolean run(String line)
    {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {return true;}
        String[] w = line.split("\\s+");
        try {
            return run(line, w);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            echo("cannot run '" + line + "': " + (e instanceof IllegalArgumentException && e.getMessage() != null ? e.getMessage() : e.toString()));
        } catch (Throwable thrown) {
            echo("'" + line + "' failed:");
            thrown.printStackTrace(System.out);
        }
        return true;
    }

    private StandInPlayer player(String name)
    {
        StandInPlayer player = server.getPlayer(name);
        if (player == null) {throw new IllegalArgumentException("no player " + name + " is online");}
        return player;
    }

    private static boolean on(String word)
    {
        if (!word.equals("on") && !word.equals("off")) {throw new IllegalArgumentException("on or off expected, not " + word);}
        return word.equals("on");
    }

    /** The rest of the line after the first n words. */
    private static String rest(String line, int n)
    {
        return line.split("\\s+", n + 1).length > n ? line.split("\\s+", n + 1)[n] : "";
    }

    private boolean run(String line, String[] w) throws Exception
    {
        if (line.startsWith("/")) {
            command(server.getConsoleSender(), line);
            return true;
        }
        switch (w[0]) {
            case "stop" -> {
                echo("stopping");
                return false;
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                server.tick(n);
                echo("ran " + n + " tick(s), now at tick " + server.getScheduler().getCurrentTick());
            }
            case "as" -> command(player(w[1]), rest(line, 2));
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                echo("completions for " + sender.getName() + ": " + server.tabComplete(sender, line.substring(line.indexOf('/'))));
            }
            case "join" -> {
                StandInPlayer player = server.join(w[1]);
                echo(player == null ? w[1] + " is online already" : w[1] + " joined as entity " + player.getEntityId() + " at " + where(player.getLocation()));
            }
            case "quit" -> echo(server.quit(w[1]) ? w[1] + " left" : "no player " + w[1] + " is online");
            case "chat" -> {
                boolean shown = player(w[1]).chat(rest(line, 2));
                echo(w[1] + " chat " + (shown ? "shown" : "cancelled"));
            }
            case "move" -> {
                StandInPlayer player = player(w[1]);
                float yaw = w.length > 6 ? Float.parseFloat(w[5]) : player.getLocation().getYaw();
                float pitch = w.length > 6 ? Float.parseFloat(w[6]) : player.getLocation().getPitch();
                boolean moved = player.move(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), yaw, pitch);
                echo(w[1] + (moved ? " moved to " : " move cancelled, stays at ") + where(player.getLocation()) + (player.isOnGround() ? " (on ground)" : ""));
            }
            case "teleport" -> {
                StandInPlayer player = player(w[1]);
                boolean done = player.teleport(new Location(player.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                                                            player.getLocation().getYaw(), player.getLocation().getPitch()));
                echo(w[1] + (done ? " teleported to " : " teleport cancelled, stays at ") + where(player.getLocation()));
            }
            case "world" -> {
                StandInPlayer player = player(w[1]);
                boolean done = player.teleport(server.getWorld(w[2]).getSpawnLocation());
                echo(w[1] + (done ? " is now at " : " world change cancelled, stays at ") + where(player.getLocation()));
            }
            case "open" -> {
                boolean opened = player(w[1]).openInventory(InventoryType.valueOf(w[2]));
                echo(w[1] + (opened ? " opened " : " open cancelled: ") + w[2]);
            }
            case "close" -> {
                StandInPlayer player = player(w[1]);
                InventoryType type = player.getOpenInventory().getType();
                player.closeInventory();
                echo(w[1] + " closed " + type);
            }
            case "click" -> {
                int rawSlot = Integer.parseInt(w[2]);
                ClickType click = w.length > 3 ? ClickType.valueOf(w[3]) : ClickType.LEFT;
                SlotType slotType = w.length > 4 ? SlotType.valueOf(w[4]) : rawSlot < 0 ? SlotType.OUTSIDE : SlotType.CONTAINER;
                InventoryClickEvent event = player(w[1]).click(rawSlot, click, slotType);
                ItemStack item = event.getCurrentItem();
                echo(w[1] + " " + event.getClick() + " click on raw slot " + event.getRawSlot() + " (" + event.getSlotType() + ") of "
                     + event.getInventory().getType() + ", item " + (item == null ? "none" : item.getType() + " x" + item.getAmount())
                     + (event.isCancelled() ? ": cancelled" : ""));
            }
            case "damage" -> {
                boolean hit = player(w[1]).damage(player(w[2]));
                echo(w[1] + (hit ? " hit " : " hit cancelled on ") + w[2]);
            }
            case "die" -> {
                player(w[1]).die();
                echo(w[1] + " died");
            }
            case "sprint" -> {
                player(w[1]).setSprinting(on(w[2]));
                echo(w[1] + " sprinting " + w[2]);
            }
            case "sneak" -> {
                player(w[1]).setSneaking(on(w[2]));
                echo(w[1] + " sneaking " + w[2]);
            }
            case "fly" -> {
                player(w[1]).setAllowFlight(on(w[2]));
                echo(w[1] + " allowed to fly " + w[2]);
            }
            case "vehicle" -> {
                player(w[1]).setInsideVehicle(on(w[2]));
                echo(w[1] + " inside a vehicle " + w[2]);
            }
            case "slot" -> {
                player(w[1]).setHeldItemSlot(Integer.parseInt(w[2]));
                echo(w[1] + " holds slot " + w[2]);
            }
            case "place" -> {
                boolean placed = player(w[1]).placeBlock(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Material.valueOf(w[5]));
                echo(w[1] + (placed ? " placed " : " could not place (cancelled) ") + w[5] + " at " + w[2] + " " + w[3] + " " + w[4]);
            }
            case "item" -> {
                player(w[1]).getInventory().setItem(Integer.parseInt(w[2]), w[3].equals("none") ? null : new ItemStack(Material.valueOf(w[3]), 1));
                echo(w[1] + " inventory slot " + w[2] + ": " + w[3]);
            }
            case "cursor" -> {
                player(w[1]).setItemOnCursor(w[2].equals("none") ? null : new ItemStack(Material.valueOf(w[2]), 1));
                echo(w[1] + " cursor: " + w[2]);
            }
            case "perm" -> {
                player(w[1]).addPermission(w[2]);
                echo(w[1] + " has permission " + w[2]);
            }
            case "op" -> {
                player(w[1]).setOp(true);
                echo(w[1] + " is op");
            }
            case "gamemode" -> {
                player(w[1]).setGameMode(GameMode.valueOf(w[2]));
                echo(w[1] + " game mode " + w[2]);
            }
            case "effect" -> {
                PotionEffectType type = PotionEffectType.getByName(w[2]);
                if (type == null) {throw new IllegalArgumentException("no potion effect type " + w[2]);}
                if (w[3].equals("off")) {
                    player(w[1]).removePotionEffect(type);
                } else {
                    player(w[1]).addPotionEffect(new PotionEffect(type, Integer.parseInt(w[3])));
                }
                echo(w[1] + " effect " + type.getName() + " " + w[3]);
            }
            case "packet" -> {
                PacketContainer container = new PacketContainer((PacketType) PacketType.Play.Client.class.getField(w[2]).get(null));
                for (int i = 3; i < w.length; i++) {container.getDoubles().write(i - 3, Double.parseDouble(w[i]));}
                ProtocolLibrary.getProtocolManager().recieveClientPacket(player(w[1]), container);
                echo(w[1] + " sent " + w[2] + " " + Arrays.toString(Arrays.copyOfRange(w, 3, w.length)));
            }
            case "ping" -> {
                AACAPI.getInstance().setPing(player(w[1]), Integer.parseInt(w[2]));
                echo(w[1] + " ping " + w[2] + " ms");
            }
            case "tps" -> {
                AACAPI.getInstance().setTPS(Double.parseDouble(w[1]));
                echo("TPS " + w[1]);
            }
            case "aac" -> {
                AACAPI.getInstance().fireViolation(player(w[1]), HackType.HEURISTICS, rest(line, 2));
                echo("AAC violation of " + w[1] + ": " + rest(line, 2));
            }
            case "aacbypass" -> {
                AACAPI.getInstance().setBypassed(player(w[1]), on(w[2]));
                echo(w[1] + " AAC bypass " + w[2]);
            }
            default -> echo("unknown line '" + line + "'; lines: /cmd, as, tab, tick, join, quit, chat, move, teleport, world, open, close, click, "
                            + "damage, die, sprint, sneak, fly, vehicle, slot, place, item, cursor, perm, op, gamemode, effect, packet, ping, tps, "
                            + "aac, aacbypass, stop");
        }
        return true;
    }

    private void command(CommandSender sender, String commandLine)
    {
        if (!commandLine.startsWith("/")) {throw new IllegalArgumentException("a command starts with /");}
        boolean known = server.dispatchCommand(sender, commandLine);
        echo(sender.getName() + " ran " + commandLine + (known ? "" : " (unknown command)"));
    }

    private static String where(Location location)
    {
        return location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ()
               + " yaw " + location.getYaw() + " pitch " + location.getPitch();
    }
}
