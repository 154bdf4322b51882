/*
 * Runs a held-item slot check on incoming packets. It compares the slot number carried in each
 * packet with the slot the player's inventory currently holds, and flags players whose switches
 * break the adjacency rule twice within one tick. Configuration is read once in the constructor,
 * with both keys built from the hack type's string plus a suffix. A set of player UUIDs is shared
 * by three parts: a repeating one-tick task that clears it, the packet handler that fills and
 * tests it, and the quit handler that removes from it. Almost every outside call goes through a
 * private static trampoline. Each trampoline links a call site once, caches it in its own cell of
 * Linkage.cells, and invokes it with invokeExact.
 */
package de.quarinix.AACAdditionPro.check2;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.ViolationListener;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

import me.konsolas.aac.api.AACAPI;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The check is both a ViolationListener and a Bukkit Listener, so reset registers the same
 * instance twice: once for packets and once for the quit event.
 */
public final class HeldItemPacketListener extends ViolationListener implements Listener
{
    /**
     * Read once during construction and never reassigned, so a changed configuration value only
     * takes effect in a newly built instance.
     */
    private final int delayTicks;
    /**
     * In onPacketReceiving a negative Double read at the ping id turns the ping test off, so every
     * second mismatch is flagged. Otherwise only pings strictly below that value are flagged.
     */
    private final double pingThreshold;
    /**
     * Created empty with each instance. The code below reaches its player set through AccessHelper
     * field ids rather than by this name.
     */
    private final HashSet pendingPlayers = new HashSet<>();

    /**
     * Field initialisers run right after super returns, so any instance field read through
     * AccessHelper later in this body is already set. The steps are ordered: parent setup first,
     * then the two configuration reads, then scheduling the clearing task.
     */
    public HeldItemPacketListener()
    {
        // The hack type, listener priority and packet type come from AccessHelper static lookups
        // and are cast on the spot. A value of the wrong class fails here with ClassCastException;
        // a null passes the cast and reaches the parent unchanged.
        super((AdditionHackType) AccessHelper.getStaticField(2046728098),
                1,
                120L,
                (ListenerPriority) AccessHelper.getStaticField(1911265277),
                (PacketType) AccessHelper.getStaticField(1446614947));

        // The key is built in this order: a fresh builder, then the hack type's string appended by
        // appendDelayHackType, then a decrypted suffix appended by appendDelaySuffix, then
        // delayPathString turns it into a String. getIntValue then reads that key from the
        // configuration returned for plugin().
        this.delayTicks = getIntValue(getConfig(plugin()), delayPathString(appendDelaySuffix(
                appendDelayHackType(new StringBuilder(), delayHackTypeString((AdditionHackType) AccessHelper.getField(this, -113993816))),
                StringCipher.decryptString(""))));
        // This key is built exactly like the delay key and from the same hack type read, but with
        // its own cells 11 to 14 and a decrypted suffix of its own. The value is read as a
        // primitive double.
        this.pingThreshold = getDoubleValue(getDoubleConfig(getDoublePlugin()), pingPathString(appendPingSuffix(
                appendPingHackType(new StringBuilder(), pingHackTypeString((AdditionHackType) AccessHelper.getField(this, -113993816))), StringCipher.decryptString(""))));

        // The scheduler comes from the Server that getServer returns for the plugin from cell 16.
        // The task's owner is the plugin from cell 17.
        BukkitScheduler scheduler = getServer(getServerPlugin()).getScheduler();
        AACAdditionPro schedulerPlugin = getSchedulerPlugin();
        // The method reference set::clear binds to this set object when it is evaluated. The task
        // would keep clearing this same object even if the field behind the id later held another
        // set. A start delay of 0 and a period of 1 make the first clear happen on the next server
        // tick.
        HashSet set = (HashSet) AccessHelper.getField(this, -714762330);
        //Forget all remembered players every tick.
        scheduler.scheduleSyncRepeatingTask(schedulerPlugin, set::clear, 0L, 1L);
    }


    /**
     * Checks run in this order: player data, checkability and TPS, a non-null first packet field,
     * then the slot comparison. A mismatch only records the player the first time. A second
     * mismatch before the next clear is flagged if the ping test passes. Example: with a ping
     * value of 200, a player at 150 ms is flagged and one at 250 ms is not.
     */
    public void onPacketReceiving(PacketEvent packetEvent)
    {
        // Data is looked up by the UUID of the event's player. A null result means this check
        // keeps no data for that player, and handling ends on the next line.
        final PlayerCheckData playerData = getPlayerData(getEventPlayer(packetEvent).getUniqueId());

        if (playerData == null) {
            return;
        }

        //Only continue for checkable players while the TPS are above 19.
        if (!isCheckable(playerData) || !(getAacApi().getTPS() > 19))
        {
            // A TPS of exactly 19 also ends here, because only values strictly above 19 pass.
            return;
        }

        //Skip packets without a value in the first field.
        if (readField(getModifier(getPacket(packetEvent)), 0) == null) {
            // The same first field is read again further down and cast to Byte. This early return
            // keeps that unboxing from meeting a null.
            return;
        }

        //Continue unless the held slot and the packet slot are accepted as compatible.
        if (!areSlotsCompatible(getDataPlayer(playerData).getInventory().getHeldItemSlot(), toByte((Byte) readPacketField(getPacketModifier(getEventPacket(packetEvent)), 0))))
        {
            //Flag players that were already remembered in this tick, otherwise remember them.
            if (containsPlayer((HashSet) AccessHelper.getField(this, -714762330), getDataPlayerForId(playerData).getUniqueId()))
            {
                //Check for the ping threshold.
                if ((Double) AccessHelper.getField(this, -1207658597) < 0 || getPingApi().getPing(getDataPlayerForPing(playerData)) < (Double) AccessHelper.getField(this, -1207658597))
                {
                    //Flag with actions that cancel the packet and update the inventory one tick later.
                    flagViolation(getDataPlayerForSlot(playerData), ((Integer) AccessHelper.getField(this, -681797728)).intValue(),
                            () -> setCancelled(packetEvent, true),
                            () -> getTaskServer(getTaskPlugin()).getScheduler().scheduleSyncDelayedTask(getRepeatPlugin(), () -> getDataPlayerForUpdate(playerData).updateInventory(), 1L));
                }
            }
            else
            {
                // A player not yet in the set is only recorded on the first mismatch. Because the
                // set is emptied every tick, a flag needs two mismatching packets from the same
                // player before the next clear. Example: two packets jumping from slot 2 to slot 6
                // in one tick give one record and then one flag; if the clear runs between them,
                // both only record.
                addPlayer((HashSet) AccessHelper.getField(this, -714762330), getDataPlayerForAdd(playerData).getUniqueId());
            }
        }
    }

    /**
     * Accepts a packet slot that equals the held slot or differs from it by one, plus any mix of
     * slots 0 and 8. Examples: held 3 with packet 2 or 4 is accepted; held 3 with packet 5 is
     * rejected; held 7 with packet 0 is rejected.
     */
    private boolean areSlotsCompatible(int clientHiddenSlot, int packetHeldItemSlot)
    {
        //Switching between slot 8 and slot 0 is accepted.
        if ((clientHiddenSlot == 8 || clientHiddenSlot == 0) && (packetHeldItemSlot == 8 || packetHeldItemSlot == 0))
        {
            // Both values are in {0, 8}, so moves between the two ends of the slot range are
            // accepted. Equal values 0 and 0, or 8 and 8, also end here.
            return true;
        }
        // Rejected when the packet slot is more than one below or above the held slot. Example:
        // packet 5 and held 3 give 5 - 1 = 4 > 3, so the method returns false.
        return !(packetHeldItemSlot + 1 < clientHiddenSlot || packetHeldItemSlot - 1 > clientHiddenSlot);
    }


    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event)
    {
        // The UUID is removed from the same set, found by the same field id the packet handler
        // uses. A player who leaves and rejoins within one tick therefore starts without a
        // recorded mismatch.
        removePlayer((HashSet) AccessHelper.getField(this, -714762330), getQuitPlayer(event).getUniqueId());
    }

    /**
     * Both registrations use this same object. The ProtocolManager is read from a field of the
     * plugin instance returned through cell 45.
     */
    @Override
    public void reset()
    {
        //Register as packet listener and as event listener.
        ((ProtocolManager) AccessHelper.getField(getProtocolPlugin(), -1688954949)).addPacketListener(this);
        // This registration is what makes onPlayerQuit receive PlayerQuitEvent. Without it, UUIDs
        // of departed players would stay in the set until the next tick's clear.
        getEventServer(getEventPlugin()).getPluginManager().registerEvents(this, getListenerPlugin());
    }

    /**
     * The parameters are typed Object so the method matches bootstrapType, which Linkage.site
     * calls through invokeWithArguments with the lookup, a name and a MethodType. The
     * ConstantCallSite keeps its target for good, and asType adapts the unreflected method to the
     * requested type or throws WrongMethodTypeException.
     */
    private static Object bootstrap(Object lookup, Object name, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            //The call site name holds the id of the target method in base 32.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(AccessHelper.findMethod(Integer.valueOf((String) name, 32)))
                    .asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // BootstrapMethodError is a LinkageError, so the trampolines' catch blocks cache it in
            // their cell.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * This method shows the pattern used by every trampoline below. The first call links a site
     * through the shared bootstrap handle and stores either the site or the LinkageError in a
     * fixed cell. Later calls reuse what the cell holds, so a failed link fails every later call
     * with the same error and is never retried.
     */
    private static int getIntValue(Object target, Object argument) {
        // Cell 0 belongs to this method alone. Sharing a cell number between two trampolines would
        // give one of them a site of the wrong type.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The MethodType built here must equal the linked target's type, or Linkage.site
                // throws before anything is cached as a site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToIntType()), null);
            } catch (LinkageError error) {
                // Storing the error rather than rethrowing it right away means linked.get()
                // rethrows it on this call and on every later call.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types (Object, Object) and the int cast to
            // match the site's type exactly. The parameters are declared Object so that the types
            // line up.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            // Any Throwable from the target leaves unchanged and unwrapped. pass only returns a
            // type so that throw compiles, and it never completes normally.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle shared by all the other trampolines. A failure to find it is cached
     * once and then surfaces from every trampoline that links after it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HeldItemPacketListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are checked exceptions, so failure turns them into a
                // LinkageError that the cell can store.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's three Object parameters and Object result; findStatic in bootstrapHandle
     * needs this exact type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of getIntValue's call site: two Object arguments and a primitive int result.
     */
    private static MethodType objectsToIntType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 2. The returned configuration is the one from which the constructor reads the delay
     * value.
     */
    private static FileConfiguration getConfig(Object target) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToConfigType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a FileConfiguration result, used by cells 2 and 9.
     */
    private static MethodType objectToConfigType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(FileConfiguration.class, parameters);
    }

    /**
     * Cell 3. The call takes no arguments, and its result is the argument passed to getConfig when
     * the delay is read.
     */
    private static AACAdditionPro plugin() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * No parameters and an AACAdditionPro result, shared by every plugin trampoline.
     */
    private static MethodType pluginType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(AACAdditionPro.class, parameters);
    }

    /**
     * Cell 4. Called last in the delay chain, it turns the filled builder into the key passed to
     * getIntValue.
     */
    private static String delayPathString(Object target) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a String result, used by cells 4, 7, 11 and 14.
     */
    private static MethodType objectToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 5. It receives the builder returned by appendDelayHackType, so the suffix always comes
     * after the hack type's text.
     */
    private static StringBuilder appendDelaySuffix(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Object arguments and a StringBuilder result, shared by cells 5, 6, 12 and 13.
     */
    private static MethodType objectsToBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 6. It is applied first, to the freshly created empty builder.
     */
    private static StringBuilder appendDelayHackType(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7. Its argument is the hack type read from the instance through AccessHelper after
     * super has returned.
     */
    private static String delayHackTypeString(Object target) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8. The result is a primitive double and needs no unboxing.
     */
    private static double getDoubleValue(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToDoubleType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Object arguments and a primitive double result.
     */
    private static MethodType objectsToDoubleType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(double.class, parameters);
    }

    /**
     * Cell 9 is separate from getConfig's cell 2, so linking one does not link the other, even
     * though both share a type.
     */
    private static FileConfiguration getDoubleConfig(Object target) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToConfigType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10. It supplies the plugin whose configuration is read for the ping value.
     */
    private static AACAdditionPro getDoublePlugin() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11. It turns the ping key builder into a String.
     */
    private static String pingPathString(Object target) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12. It appends the ping suffix after the hack type's text.
     */
    private static StringBuilder appendPingSuffix(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13. It is applied first to the empty ping builder.
     */
    private static StringBuilder appendPingHackType(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBuilderType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14. It reads the hack type a second time rather than reusing the first read.
     */
    private static String pingHackTypeString(Object target) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15. The Server it returns supplies the scheduler for the clearing task.
     */
    private static Server getServer(Object target) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToServerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a Server result, used by cells 15, 39 and 47.
     */
    private static MethodType objectToServerType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Server.class, parameters);
    }

    /**
     * Cell 16. It supplies the argument for getServer in the constructor.
     */
    private static AACAdditionPro getServerPlugin() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17. This plugin owns the repeating clear task.
     */
    private static AACAdditionPro getSchedulerPlugin() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19. The UUID is passed as an Object; a null result makes onPacketReceiving return at
     * once.
     */
    private static PlayerCheckData getPlayerData(Object target) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToDataType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (PlayerCheckData) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a PlayerCheckData result.
     */
    private static MethodType objectToDataType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(PlayerCheckData.class, parameters);
    }

    /**
     * Cell 20. Its argument is the PacketEvent itself, and its UUID is used for the data lookup.
     */
    private static Player getEventPlayer(Object target) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a Player result, shared by cells 20, 26, 32, 33, 35, 38, 42 and 44.
     */
    private static MethodType objectToPlayerType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Player.class, parameters);
    }

    /**
     * Cell 21. A false result ends packet handling before any packet field is read.
     */
    private static boolean isCheckable(Object target) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a primitive boolean result.
     */
    private static MethodType objectToBooleanType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 22. Only its getTPS value is used, compared strictly against 19.
     */
    private static AACAPI getAacApi() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", apiType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * No parameters and an AACAPI result, used by cells 22 and 34.
     */
    private static MethodType apiType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(AACAPI.class, parameters);
    }

    /**
     * Cell 23. The index is a primitive int so the call matches objectIntToObjectType exactly.
     */
    private static Object readField(Object target, int index) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToObjectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * An Object and a primitive int in, an Object out, used by cells 23 and 28.
     */
    private static MethodType objectIntToObjectType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 24. The modifier it returns is read at index 0 only for the null test.
     */
    private static StructureModifier getModifier(Object target) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToModifierType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a StructureModifier result, used by cells 24 and 29.
     */
    private static MethodType objectToModifierType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(StructureModifier.class, parameters);
    }

    /**
     * Cell 25. It gives the packet whose modifier is tested for null.
     */
    private static PacketContainer getPacket(Object target) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPacketType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToPacketType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(PacketContainer.class, parameters);
    }

    /**
     * Cell 26. This player's inventory supplies the held slot, the first argument of
     * areSlotsCompatible.
     */
    private static Player getDataPlayer(Object target) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27. The byte is widened to int for areSlotsCompatible, so the packet slot lies between
     * -128 and 127.
     */
    private static byte toByte(Object target) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToByteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a primitive byte result.
     */
    private static MethodType objectToByteType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte.class, parameters);
    }

    /**
     * Cell 28. It reads the same index 0 that readField tested, through a separately linked site.
     */
    private static Object readPacketField(Object target, int index) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntToObjectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29. It serves the slot read, while cell 24 serves the null test.
     */
    private static StructureModifier getPacketModifier(Object target) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToModifierType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30. It supplies the packet for the slot read.
     */
    private static PacketContainer getEventPacket(Object target) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPacketType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31. Its result decides between flagging and recording a player.
     */
    private static boolean containsPlayer(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBooleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Object arguments and a primitive boolean result, used by cells 31, 41 and 43.
     */
    private static MethodType objectsToBooleanType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 32. It supplies the UUID that is tested against the set.
     */
    private static Player getDataPlayerForId(Object target) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33. Its player is passed to the ping lookup, which runs only when the ping value read
     * at the ping id is not negative.
     */
    private static Player getDataPlayerForPing(Object target) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34. Because of the short-circuit order, it is called only when the threshold is zero or
     * more.
     */
    private static AACAPI getPingApi() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", apiType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35. Its player is the first argument passed to flagViolation.
     */
    private static Player getDataPlayerForSlot(Object target) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36. It is called from the first action handed to flagViolation, with the same
     * PacketEvent and true.
     */
    private static void setCancelled(Object target, boolean value) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanToVoidType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * An Object and a primitive boolean in, void out; invokeExact needs the void return to match
     * as well.
     */
    private static MethodType objectBooleanToVoidType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 37. It owns the delayed task that updates the inventory one tick later.
     */
    private static AACAdditionPro getRepeatPlugin() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 38. It is called only when the delayed task runs, one tick after the flag.
     */
    private static Player getDataPlayerForUpdate(Object target) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 39. Its scheduler receives the delayed inventory update.
     */
    private static Server getTaskServer(Object target) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToServerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 40. It supplies the argument for getTaskServer inside the second flag action.
     */
    private static AACAdditionPro getTaskPlugin() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 41. The boolean it returns is ignored by the caller.
     */
    private static boolean addPlayer(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBooleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 42. It supplies the UUID added on a first mismatch.
     */
    private static Player getDataPlayerForAdd(Object target) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 43. As with addPlayer, onPlayerQuit ignores the result.
     */
    private static boolean removePlayer(Object target, Object argument) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToBooleanType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 44. Its argument is the PlayerQuitEvent.
     */
    private static Player getQuitPlayer(Object target) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPlayerType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 45. The ProtocolManager is read from a field of this plugin instance.
     */
    private static AACAdditionPro getProtocolPlugin() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 46. It is passed to registerEvents as the owning plugin.
     */
    private static AACAdditionPro getListenerPlugin() {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 47. It supplies the plugin manager used for event registration.
     */
    private static Server getEventServer(Object target) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToServerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 48 is the highest cell used, which fits the array length of 49.
     */
    private static AACAdditionPro getEventPlugin() {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    //Caches each linked call site, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per trampoline, indexed by the fixed number each trampoline passes. The atomic
         * array lets keep settle a race with compareAndSet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(49);
        /**
         * The linked result, such as a CallSite or MethodHandle. Each keep call in this class
         * passes either a value or an error, with the other left null.
         */
        final Object value;
        /**
         * When not null, get throws this error on every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only into an empty cell and then returns whatever the cell holds. If two threads
         * link at once, both use the first stored entry and the other is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The error is thrown as it is, not wrapped, so callers see the original LinkageError
         * subtype.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, then checks the result before it
         * is cached. arguments[2] must be the MethodType the trampoline will use with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // A non-CallSite result throws a ClassCastException. Being no Error, it is
                    // wrapped into a BootstrapMethodError below.
                    throw new ClassCastException();
                }
                // An exact type match is required because the trampolines use invokeExact, which
                // accepts no conversions.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unwrapped, so a BootstrapMethodError raised by bootstrap is
                // not wrapped a second time.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, otherwise it throws BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] makes invoke convert the
                // bootstrap's result to that class, or throw if it cannot.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError already held as the cause is returned as is. Otherwise the exception maps
         * to a matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's cause when it has one, else the exception
            // itself, so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave without a throws clause. Callers
         * write throw pass(x) only so the compiler sees that the method ends there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
