/*
 * Watches client position packets and inventory clicks from players that have a session, and flags
 * the player when a set of session and server conditions all hold. onPacketReceiving compares the
 * packet's X and Z with the server-side location and reads two fields from the player's server
 * handle, which the constructor looks up once by reflection. On a flag, the packet path rewrites
 * the packet and sends a position-look packet back to the client. The click path cancels the click
 * and resyncs the inventory a tick later. reset registers the instance as both a packet listener
 * and a Bukkit event listener.
 */
package de.quarinix.AACAdditionPro.check2;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketEvent;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.ViolationListener;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.data.PlayerSessionListener;
import de.quarinix.AACAdditionPro.packets.PositionLookPacket;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

import me.konsolas.aac.api.AACAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.util.Vector;

public final class MovementCheck extends ViolationListener implements Listener
{

    // Config value of this HackType
    private final int hackTypeKey = AACAdditionPro.getConfigFile(AACAdditionPro.getInstance())
            .getInt(this.hackType.name() + StringCipher.decryptString(""));

    // Reflection variables
    private Field xField, yField;
    private Method handleMethod;

    public MovementCheck()
    {
        // Subscribes at NORMAL priority to only the client POSITION and POSITION_LOOK packet
        // types.
        super(AdditionHackType.INVENTORY,
              1,
              100L,
              ListenerPriority.NORMAL,
              PacketType.Play.Client.POSITION,
              PacketType.Play.Client.POSITION_LOOK);

        try
        {
            // Resolve the handle method and its two fields by reflection
            String version = AACAdditionPro.getServerVersion();
            // The class names are built around the running server version, so the lookup follows
            // the server build; a missing class, method or field is printed and leaves the
            // matching member null.
            handleMethod = Class.forName(StringCipher.decryptString("") + version + StringCipher.decryptString("")).getDeclaredMethod(StringCipher.decryptString(""));
            Class<?> handleClass = Class.forName(StringCipher.decryptString("") + version + StringCipher.decryptString(""));

            xField = handleClass.getDeclaredField(StringCipher.decryptString(""));
            yField = handleClass.getDeclaredField(StringCipher.decryptString(""));

            // setAccessible lets getDouble read the fields even when they are not public.
            xField.setAccessible(true);
            yField.setAccessible(true);
        } catch (ArrayIndexOutOfBoundsException | NoSuchMethodException | ClassNotFoundException | NoSuchFieldException e) {e.printStackTrace();}
    }

    @Override
    public void onPacketReceiving(PacketEvent event)
    {
        // Players without a session are ignored.
        PlayerCheckData checkData = PlayerSessionListener.findSession(event.getPlayer().getUniqueId());

        if (null == checkData) return;

        org.bukkit.util.Vector packetVector = new Vector(
                event.getPacket().getDoubles().read(0),
                event.getPacket().getDoubles().read(1),
                event.getPacket().getDoubles().read(2));

        org.bukkit.util.Vector playerVector = checkData.getPlayer().getLocation().toVector();

        // Calculate horizontal deviation
        double deviation = Math.abs(packetVector.getX() - playerVector.getX()) + Math.abs(packetVector.getZ() - playerVector.getZ());

        try
        {
            Object entityHandle = handleMethod.invoke(checkData.getPlayer());

            double yDeviation = yField.getDouble(entityHandle);
            double xDeviation = xField.getDouble(entityHandle);

            // Check deviation
            if (deviation > 0 && yDeviation != 0 && xDeviation != 0 && checkData.isBypassed2()
                && !checkData.getPlayer().isInsideVehicle()
                && !checkData.getPlayer().getAllowFlight()
                && checkData.getStateC().isExempt()
                && checkData.getStateC().isWithinGrace(1000)
                && AACAPI.getInstance().getTPS() > 19.5)
            {
                flagViolation(checkData.getPlayer(), hackTypeKey,
                              () ->
                              {
                                  // Indexes 0 and 2 are the X and Z slots read above; Y at index 1
                                  // keeps the client's value.
                                  event.getPacket().getDoubles().write(0, playerVector.getX());
                                  event.getPacket().getDoubles().write(2, playerVector.getZ());

                                  PositionLookPacket packet = new PositionLookPacket();
                                  packet.setX(playerVector.getX());
                                  packet.setY(playerVector.getY());
                                  packet.setZ(playerVector.getZ());
                                  packet.setYaw(checkData.getPlayer().getLocation().getYaw());
                                  packet.setPitch(checkData.getPlayer().getLocation().getPitch());
                                  // No relative values
                                  packet.setRelativeFlags(new HashSet<>());
                                  packet.send(event.getPlayer());
                              },
                              () -> {});
            }
        } catch (IllegalAccessException | InvocationTargetException e) {e.printStackTrace();}
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClick(InventoryClickEvent event)
    {
        final PlayerCheckData checkData = PlayerSessionListener.findSession(event.getWhoClicked().getUniqueId());

        if (null == checkData) return;

        // Unlike the packet path, this needs sprinting or sneaking and a recent move, and uses a
        // grace of 250 instead of 1000.
        if (checkData.isBypassed2()
            && !checkData.getPlayer().getAllowFlight()
            && (checkData.getPlayer().isSprinting() || checkData.getPlayer().isSneaking())
            && checkData.getStateC().isExempt()
            && checkData.getStateC().isWithinGrace(250)
            && checkData.getCounter().wasRecentlyMoved(true))
        {
            flagViolation(checkData.getPlayer(), 4, hackTypeKey,
                          () ->
                          {
                              event.setCancelled(true);
                              // updateInventory runs on the main thread one tick later, after the
                              // cancelled click has been handled, so the client's view is redrawn
                              // from server state.
                              AACAdditionPro.getInstance().getServer().getScheduler().scheduleSyncDelayedTask(AACAdditionPro.getInstance(), () -> checkData.getPlayer().updateInventory(), 1L);
                          },
                          () -> {});
        }
    }
    
    @Override
    public void reset()
    {
        // Both registrations are needed because packets and Bukkit events are dispatched by
        // different managers.
        AACAdditionPro.getInstance().protocolManager.addPacketListener(this);
        AACAdditionPro.getInstance().getServer().getPluginManager().registerEvents(this, AACAdditionPro.getInstance());
    }
}
