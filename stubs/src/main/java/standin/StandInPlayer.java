// Part of the stand-in server that runs the plug-in (host side of the Bukkit stand-in), written from the plug-in's callers.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A connected player with no client: its state is set by the actions below, each of which fires the event the
 * server would fire for it and, unless that is cancelled, changes the state.
 */
public class StandInPlayer implements Player
{
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final int entityId;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final InventoryView defaultView;
    private final Set<String> permissions = new HashSet<>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    private InventoryView openView;
    private Location location;
    private boolean online = true;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sprinting, sneaking, onGround = true, allowFlight, insideVehicle;
    private ItemStack itemOnCursor;
    private int inventoryUpdates;

    StandInPlayer(StandInServer server, String name, int entityId, Location location)
    {
        this.server = server;
        this.name = name;
        // An offline-mode server derives the UUID from the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.entityId = entityId;
        this.location = location;
        this.defaultView = new InventoryView(this, new StandInInventory(InventoryType.CRAFTING), inventory);
        this.openView = defaultView;
    }

    // ---- Player ----

    @Override
    public UUID getUniqueId()
    {
        return uniqueId;
    }

    @Override
    public int getEntityId()
    {
        return entityId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void sendMessage(String message)
    {
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission)
    {
        return op || permissions.contains(permission);
    }

    @Override
    public boolean isOnline()
    {
        return online;
    }

    @Override
    public Player getPlayer()
    {
        return online ? this : null;
    }

    @Override
    public Location getLocation()
    {
        return location;
    }

    @Override
    public World getWorld()
    {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location to)
    {
        Location from = location;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {return false;}
        location = to;
        onGround = standsOnBlock(to);
        if (from.getWorld() != to.getWorld()) {server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));}
        return true;
    }

    @Override
    public boolean isOnGround()
    {
        return onGround;
    }

    @Override
    public boolean isSprinting()
    {
        return sprinting;
    }

    @Override
    public boolean isSneaking()
    {
        return sneaking;
    }

    @Override
    public boolean isInsideVehicle()
    {
        return insideVehicle;
    }

    @Override
    public boolean getAllowFlight()
    {
        return allowFlight;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects()
    {
        return new ArrayList<>(potionEffects.values());
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type)
    {
        return potionEffects.get(type);
    }

    /** There is no client to send to; the stand-in counts the calls. */
    @Override
    public void updateInventory()
    {
        inventoryUpdates++;
    }

    @Override
    public PlayerInventory getInventory()
    {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory()
    {
        return openView;
    }

    @Override
    public ItemStack getItemOnCursor()
    {
        return itemOnCursor;
    }

    @Override
    public GameMode getGameMode()
    {
        return gameMode;
    }

    // ---- State the stand-in sets directly ----

    public int getInventoryUpdates()
    {
        return inventoryUpdates;
    }

    public void setOp(boolean op)
    {
        this.op = op;
    }

    public void addPermission(String permission)
    {
        permissions.add(permission);
    }

    public void setGameMode(GameMode gameMode)
    {
        this.gameMode = gameMode;
    }

    public void setSprinting(boolean sprinting)
    {
        this.sprinting = sprinting;
    }

    public void setSneaking(boolean sneaking)
    {
        this.sneaking = sneaking;
    }

    public void setAllowFlight(boolean allowFlight)
    {
        this.allowFlight = allowFlight;
    }

    public void setInsideVehicle(boolean insideVehicle)
    {
        this.insideVehicle = insideVehicle;
    }

    public void setItemOnCursor(ItemStack item)
    {
        itemOnCursor = item;
    }

    /** Adds the effect, replacing one of the same type. */
    public void addPotionEffect(PotionEffect effect)
    {
        potionEffects.put(effect.getType(), effect);
    }

    public void removePotionEffect(PotionEffectType type)
    {
        potionEffects.remove(type);
    }

    /** Selects a hot-bar slot (0 to 8). */
    public void setHeldItemSlot(int slot)
    {
        inventory.setHeldItemSlot(slot);
    }

    void setOffline()
    {
        online = false;
    }

    // ---- Actions that fire events ----

    /** Says something; unless the event is cancelled every online player and the console see it. Returns whether it was shown. */
    public boolean chat(String message)
    {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {return false;}
        String line = "<" + name + "> " + event.getMessage();
        server.getConsoleSender().sendMessage(line);
        for (StandInPlayer player : server.getOnlinePlayers()) {player.sendMessage(line);}
        return true;
    }

    /** Walks to a position in the same world; unless the event is cancelled the player is there afterwards. */
    public boolean move(double x, double y, double z, float yaw, float pitch)
    {
        Location to = new Location(location.getWorld(), x, y, z, yaw, pitch);
        PlayerMoveEvent event = new PlayerMoveEvent(this, location, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {return false;}
        location = to;
        onGround = standsOnBlock(to);
        return true;
    }

    /** A player stands on the ground when the block just below the feet is not air. */
    private static boolean standsOnBlock(Location location)
    {
        return !location.getWorld().getBlockAt((int) Math.floor(location.getX()), (int) Math.floor(location.getY() - 0.01), (int) Math.floor(location.getZ())).isEmpty();
    }

    /** Opens an inventory of that type above the player's own (closing what was open); false if the event is cancelled. */
    public boolean openInventory(InventoryType type)
    {
        if (openView != defaultView) {closeInventory();}
        InventoryView view = new InventoryView(this, new StandInInventory(type), inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {return false;}
        openView = view;
        return true;
    }

    /** Closes the open inventory; the player's own view is open again. */
    public void closeInventory()
    {
        server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView = defaultView;
    }

    /** Clicks a raw slot of the open view; returns the event so its outcome can be read. */
    public InventoryClickEvent click(int rawSlot, ClickType click, SlotType slotType)
    {
        InventoryClickEvent event = new InventoryClickEvent(openView, slotType, rawSlot, click, openView.getItem(rawSlot));
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Hits another entity; returns whether the hit was not cancelled. */
    public boolean damage(Entity victim)
    {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, victim, DamageCause.ENTITY_ATTACK);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    public void die()
    {
        server.getPluginManager().callEvent(new PlayerDeathEvent(this));
    }

    /** Sets a block in the player's world. */
    /** Sets a block and fires BlockPlaceEvent; a cancelled event takes the block back. */
    public boolean placeBlock(int x, int y, int z, Material type)
    {
        StandInWorld world = (StandInWorld) getWorld();
        Material before = world.getType(x, y, z);
        world.setType(x, y, z, type);
        BlockPlaceEvent event = new BlockPlaceEvent(world.getBlockAt(x, y, z), this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {world.setType(x, y, z, before);}
        return !event.isCancelled();
    }
}
