/*
 * Runs a ping-versus-response-time check on players. A repeating sync task picks players whose
 * AACAPI ping is high and who are on the ground. For each, it sets the Boolean flag on the
 * player's checkpoint, stores the player's current Location there and sends them a position
 * packet. onPacketReceiving watches for a packet whose coordinates match that stored Location, and
 * checkPing then compares the time since the checkpoint with the ping. The checkpoint flag and
 * Location are the state shared by the task and the listener: the task clears them when
 * isCheckpointDue fires, the listener clears them on a match. Every outside call goes through a
 * private static wrapper that links a call site once into a fixed CallSiteCache slot and invokes
 * it with invokeExact.
 */
package de.quarinix.AACAdditionPro.check2;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.ViolationListener;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.check.movement.Checkpoint;
import de.quarinix.AACAdditionPro.check.movement.Deadline;
import de.quarinix.AACAdditionPro.check.movement.ExemptionListener;
import de.quarinix.AACAdditionPro.packets.PositionLookPacket;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import me.konsolas.aac.api.AACAPI;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Violation listener combining a Bukkit scheduler task with packet handling. The scheduled task
 * arms a probe per player and onPacketReceiving resolves it, so both halves must agree on the
 * checkpoint's Boolean flag and Location field.
 */
public final class MovementCheck2 extends ViolationListener implements Listener
{
    /**
     * Set once in the constructor from an int configuration value, widened to double.
     */
    private final double timeLimit;
    /**
     * Set once in the constructor the same way as timeLimit, from its own configuration path.
     */
    private final double pingMultiplier;

    /**
     * Builds the listener, reads both configuration values, then registers the repeating probe
     * task. The task is registered last, so it can only start after both fields are assigned.
     */
    public MovementCheck2()
    {
        // The hack type, listener priority and packet type are static values fetched through
        // AccessHelper by numeric id and cast to the parameter types ViolationListener expects.
        // The literals 1 and 500L are passed through unchanged.
        super((AdditionHackType) AccessHelper.getStaticField(-990210052), 1, 500L, (ListenerPriority) AccessHelper.getStaticField(1911265277), (PacketType) AccessHelper.getStaticField(-1912891398));

        // The configuration path is assembled inside out: a new StringBuilder gets the hack type
        // name, read from the instance field with id -1735878655. It then gets the suffix returned
        // by StringCipher, becomes a String, and is looked up with getConfigInt. The int result is
        // widened into this double field.
        this.timeLimit = getConfigInt(getConfig(getInstance()), builderToString(appendSuffix(appendHackName(new StringBuilder(), hackTypeName((AdditionHackType) AccessHelper.getField(this, -1735878655))), StringCipher.decryptString(""))));

        // Same chain as the line above, but every step goes through the second set of wrappers
        // (slots 8 to 14) and its own suffix argument. The two reads therefore link and fail
        // independently of each other.
        this.pingMultiplier = getConfigInt2(getConfig2(getInstance2()), builderToString2(appendSuffix2(appendHackName2(new StringBuilder(), hackTypeName2((AdditionHackType) AccessHelper.getField(this, -1735878655))), StringCipher.decryptString(""))));

        // scheduleSyncRepeatingTask takes its delay and period in server ticks. Here the first run
        // comes after 1000 ticks and then one every 100 ticks, always on the main server thread.
        getServerOf(getPlugin2()).getScheduler()
                            .scheduleSyncRepeatingTask(plugin(),
                                                       () -> {
                                                           // Any Throwable thrown inside the task, including
                                                           // checked ones thrown by invokeExact, is rethrown
                                                           // unchanged through rethrow. A failing player
                                                           // iteration therefore ends this run of the task
                                                           // instead of being swallowed.
                                                           try {
                                                               // Walks the set returned by getCheckDataSet with a
                                                               // raw Iterator, so each element is cast to
                                                               // PlayerCheckData as it is taken.
                                                               Iterator iterator = iteratorOf(getCheckDataSet());
                                                               while (iterator.hasNext()) {
                                                                   // Assigned inside the first condition and reused by
                                                                   // both if blocks. This only works because the
                                                                   // Boolean flag read is the left operand of &&, so
                                                                   // iterator.next() runs exactly once per pass.
                                                                   PlayerCheckData playerData;
                                                                   // Reset a pending target once 1000 ms have passed.
                                                                   if ((Boolean) AccessHelper.getField(getCheckpoint(playerData = (PlayerCheckData) iterator.next()), -687499274) && isCheckpointDue(getCheckpoint2(playerData), 1000L)) {
                                                                       // The stored Location is cleared before the flag.
                                                                       // The flag is what blocks onPacketReceiving, which
                                                                       // tests it first, so clearing the Location first
                                                                       // keeps the listener from matching against a
                                                                       // half-reset checkpoint.
                                                                       AccessHelper.setField(getCheckpoint3(playerData), -1345873929, null);
                                                                       // With the flag false again, the second block below
                                                                       // may re-arm this same player in this same pass,
                                                                       // since it checks the flag afresh.
                                                                       AccessHelper.setField(getCheckpoint4(playerData), -687499274, false);
                                                                   }
                                                                   // Store the current location as target and send a position packet to the player.
                                                                   if (isBypassed2(playerData)
                                                                       && !(Boolean) AccessHelper.getField(getCheckpoint5(playerData), -687499274)
                                                                       && !isExempt(getExemption(playerData))
                                                                       && getPlayer(playerData).isOnGround()
                                                                       && getAacApi().getPing(getPlayer2(playerData)) > (Double) AccessHelper.getField(this, 964270054) * (Double) AccessHelper.getField(this, 20617191)
                                                                       && !isDeadlineExpired(getDeadline(playerData), 10000L)) {
                                                                       // The flag is set before the Location is stored and
                                                                       // the packet sent. This stops the next task run from
                                                                       // arming the player a second time while this probe
                                                                       // is outstanding. Example: with a period of 100
                                                                       // ticks, the next run sees the flag true and skips
                                                                       // this player until the reset block clears it.
                                                                       AccessHelper.setField(getCheckpoint6(playerData), -687499274, true);
                                                                       // Stores the player's current Location on the
                                                                       // checkpoint as the target that onPacketReceiving
                                                                       // compares the incoming X, Y and Z against.
                                                                       AccessHelper.setField(getCheckpoint7(playerData), -1345873929, getPlayer3(playerData).getLocation());
                                                                       // refreshCheckpoint is called after the Location is
                                                                       // stored and before the packet is sent. checkPing
                                                                       // later measures elapsed time from getTimestamp on
                                                                       // this same checkpoint.
                                                                       refreshCheckpoint(getCheckpoint8(playerData));
                                                                       PositionLookPacket packet;
                                                                       // A fresh PositionLookPacket is created per armed
                                                                       // player and initialised with a PacketTypeSet built
                                                                       // from this listener before it is sent.
                                                                       initPacket(packet = new PositionLookPacket(), new PacketTypeSet(this));
                                                                       send(packet, getPlayer4(playerData));
                                                                   }
                                                               }
                                                           } catch (Throwable thrown) {
                                                               // The `throw` keyword lets the compiler see that the
                                                               // lambda cannot complete normally here. rethrow
                                                               // itself always throws, so the call never returns a
                                                               // value.
                                                               throw rethrow(thrown);
                                                           }
                                                       },
                                                       1000L,
                                                       100L
                                              );
    }

    /**
     * Handles each received packet for the listener's packet type. It fires the ping check only
     * when the packet's coordinates match the Location stored by the scheduled task while the
     * checkpoint flag is set. It then disarms the checkpoint and cancels the packet.
     */
    public void onPacketReceiving(PacketEvent event)
    {
        // Everything runs inside one try, so a linking error or a failure from any wrapper is
        // rethrown unchanged via rethrow instead of being wrapped.
        try {
            PlayerCheckData playerData;
            // Players without check data end here before any checkpoint access. The lookup key is
            // the UUID of the player taken from the event.
            if ((playerData = getPlayerCheckData(getPlayerFromEvent(event).getUniqueId())) == null) return;
            // The player reports the stored target position: check the response time.
            if ((Boolean) AccessHelper.getField(getCheckpoint9(playerData), -687499274) && (Location) AccessHelper.getField(getCheckpoint10(playerData), -1345873929) != null && absolute(toDouble((Double) readField(getDoubles(getPacket(event)), 0)) - getX((Location) AccessHelper.getField(getCheckpoint11(playerData), -1345873929))) < 0.5 && toDouble2((Double) readField2(getDoubles2(getPacket2(event)), 1)) == getY((Location) AccessHelper.getField(getCheckpoint12(playerData), -1345873929)) && absolute2(toDouble3((Double) readField3(getDoubles3(getPacket3(event)), 2)) - getZ((Location) AccessHelper.getField(getCheckpoint13(playerData), -1345873929))) < 0.5 && !booleanValue((Boolean) readField4(getBooleans(getPacket4(event)), 0)))
            {
                // checkPing runs before the Location and flag are cleared. It reads only the
                // checkpoint timestamp and the ping, but the order keeps the checkpoint armed for
                // the whole measurement.
                checkPing(playerData);
                // Clearing the Location and then the flag disarms the probe, so a second matching
                // packet is ignored. Without this, each repeated position would flag the player
                // again.
                AccessHelper.setField(getCheckpoint14(playerData), -1345873929, null);
                AccessHelper.setField(getCheckpoint15(playerData), -687499274, false);
                // The matching packet is cancelled, so it does not continue through packet
                // handling after this listener.
                setCancelled(event, true);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Compares the time since the checkpoint with the player's AACAPI ping and raises a violation
     * when the ping is too large for that elapsed time. It returns early when the elapsed time
     * exceeds the Double read from field id 964270054.
     */
    private void checkPing(PlayerCheckData playerData)
    {
        // In ms
        int elapsed = (int) (currentTimeMillis() - getTimestamp(getCheckpoint16(playerData)));
        // The ping is read after the elapsed time, so the two values come from almost the same
        // moment.
        int ping = getAacApi2().getPing(getPlayer6(playerData));

        // Elapsed time above the limit -> nothing to check
        if (elapsed > (Double) AccessHelper.getField(this, 964270054)) return;

        // Check if ping of player is BIGGER than the elapsed time by multiplying it with a config value.
        if (ping > 0 && ping > elapsed * (Double) AccessHelper.getField(this, 20617191))
        {
            // Reports the violation for the player with -1 as the second argument and two empty
            // Runnables, so nothing extra runs when it is recorded.
            flagViolation(getPlayer7(playerData), -1, () -> {}, () -> {});
        }
    }

    /**
     * Parses the name as a base-32 integer, passes it to AccessHelper.findMethod, and unreflects
     * the result through the given Lookup. It adapts the handle to the requested MethodType and
     * wraps it in a ConstantCallSite whose target never changes. Example: a name of "10" parses to
     * 32. A reflective failure is turned into a BootstrapMethodError.
     */
    private static Object makeConstantSite(Object lookup, Object name, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // asType fails with WrongMethodTypeException when the found method cannot be adapted
            // to the requested type. That exception is not in the catch list, so it escapes as is
            // to CallSiteCache.bootstrap, which wraps it.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(AccessHelper.findMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    /**
     * Throws any Throwable without the caller having to declare it. T is inferred as
     * RuntimeException at each call site, so checked exceptions pass through the unchecked cast.
     * The declared return type only lets callers write `throw rethrow(x)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable c) throws T
    {
        throw (T) c;
    }

    /**
     * Slot 0 wrapper with type (Object, Object) int, used for the first configuration read in the
     * constructor. Like every wrapper below, it links once, caches either the CallSite or the
     * LinkageError, and then invokes the target with invokeExact.
     */
    private static int getConfigInt(Object config, Object path) {
        // The slot is read without locking, so several threads may bootstrap the same slot at
        // once. keep stores only the first result, and every thread then uses that one.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The requested MethodType is passed as the third bootstrap argument.
                // CallSiteCache.bootstrap checks that the returned target has exactly this type,
                // so invokeExact below cannot hit a type mismatch.
                linked = CallSiteCache.keep(0, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(int.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                // A LinkageError is cached instead of thrown here. The get() call below then
                // throws it now and again on every later call of this wrapper.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call descriptor (Object, Object) int to equal the target type
            // exactly, which the cast to int and the Object parameters provide.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(config, path);
        } catch (Throwable c) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 1 holds the bootstrap MethodHandle that every other wrapper uses to link its call site.
     * It is found with findStatic on this class with type (Object, Object, Object) Object. All
     * other slots depend on this one, so a failure here makes every other wrapper's first call
     * fail.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // The handle type is the one CallSiteCache.bootstrap calls with
                // invokeWithArguments, passing the Lookup, the name and the MethodType.
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(MovementCheck2.class, "", MethodType.methodType(Object.class, Object.class, Object.class, Object.class)), null);
            } catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException is first turned into a matching LinkageError by
                // failure and then cached like any other linkage failure.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        // get() throws the cached LinkageError if lookup failed, so callers of bootstrapHandle see
        // it inside their own LinkageError catch.
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 2 wrapper with type (Object) FileConfiguration. The constructor uses it to get the
     * configuration from the plugin instance for the first read.
     */
    private static FileConfiguration getConfig(Object p) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(FileConfiguration.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(p);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 3 wrapper with type () AACAdditionPro, taking no arguments. It supplies the plugin
     * instance for the first configuration read.
     */
    private static AACAdditionPro getInstance() {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(AACAdditionPro.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 4 wrapper with type (Object) String. It turns the assembled StringBuilder into the
     * configuration path for the first read.
     */
    private static String builderToString(Object builder) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(String.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 5 wrapper with type (Object, Object) StringBuilder. It appends the StringCipher result
     * after the hack type name and returns the builder so the chain can continue.
     */
    private static StringBuilder appendSuffix(Object builder, Object arg) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(StringBuilder.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 6 wrapper with the same type as slot 5. It appends the hack type name to the empty
     * StringBuilder first, so the name comes before the suffix in the path.
     */
    private static StringBuilder appendHackName(Object builder, Object arg) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(StringBuilder.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 7 wrapper with type (Object) String. It turns the AdditionHackType read from this
     * object into the text used at the start of the first configuration path.
     */
    private static String hackTypeName(Object arg) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(String.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 8 wrapper with type (Object, Object) int. It is the second configuration read, whose
     * result is widened into pingMultiplier. Using its own slot means it links separately from
     * slot 0.
     */
    private static int getConfigInt2(Object config, Object path) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(int.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(config, path);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 9 wrapper with type (Object) FileConfiguration. It gets the configuration for the
     * pingMultiplier read.
     */
    private static FileConfiguration getConfig2(Object p) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                       MethodType.methodType(FileConfiguration.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (FileConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(p);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 10 wrapper with type () AACAdditionPro. It supplies the plugin instance for the
     * pingMultiplier read.
     */
    private static AACAdditionPro getInstance2() {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(AACAdditionPro.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 11 wrapper with type (Object) String. It produces the pingMultiplier configuration path
     * from its builder.
     */
    private static String builderToString2(Object builder) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(String.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 12 wrapper with type (Object, Object) StringBuilder. It appends the suffix in the
     * pingMultiplier path chain.
     */
    private static StringBuilder appendSuffix2(Object builder, Object arg) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(StringBuilder.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 13 wrapper with type (Object, Object) StringBuilder. It appends the hack type name at
     * the start of the pingMultiplier path.
     */
    private static StringBuilder appendHackName2(Object builder, Object arg) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(StringBuilder.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 14 wrapper with type (Object) String. It gives the hack type name for the
     * pingMultiplier path.
     */
    private static String hackTypeName2(Object arg) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(String.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 15 wrapper with type () AACAdditionPro. It supplies the plugin that owns the repeating
     * task passed to scheduleSyncRepeatingTask.
     */
    private static AACAdditionPro plugin() {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(AACAdditionPro.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 16 wrapper with type (Object) Iterator. It turns the set of player check data into the
     * raw Iterator the scheduled task walks.
     */
    private static Iterator iteratorOf(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Iterator.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 17 wrapper with type () HashSet. It supplies the per-player check data the scheduled
     * task visits on each run.
     */
    private static HashSet getCheckDataSet() {
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(17, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(HashSet.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (HashSet) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 18 wrapper with type (Object) Checkpoint. It gives the checkpoint whose Boolean flag
     * the task reads first, before the reset test.
     */
    private static Checkpoint getCheckpoint(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(18, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 19 wrapper with type (Object, long) boolean. The task calls it with 1000L to decide
     * whether an armed checkpoint is reset.
     */
    private static boolean isCheckpointDue(Object cp, long ms) {
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(19, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(boolean.class, Object.class, long.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(cp, ms);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 20 wrapper with type (Object) Checkpoint. It supplies the checkpoint passed to
     * isCheckpointDue.
     */
    private static Checkpoint getCheckpoint2(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(20, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 21 wrapper with type (Object) Checkpoint. The task uses it to null the stored Location
     * during a reset.
     */
    private static Checkpoint getCheckpoint3(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(21, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 22 wrapper with type (Object) Checkpoint. The task uses it to set the Boolean flag back
     * to false during a reset.
     */
    private static Checkpoint getCheckpoint4(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(22, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 23 wrapper with type (Object) boolean. It is the first gate on arming a player, and
     * arming goes ahead only when it returns true.
     */
    private static boolean isBypassed2(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(23, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(boolean.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 24 wrapper with type (Object) Checkpoint. It gives the checkpoint whose flag must be
     * false before a new probe is armed.
     */
    private static Checkpoint getCheckpoint5(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(24, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 25 wrapper with type (Object) boolean. A true result for the player's exemption
     * listener keeps the probe from being armed.
     */
    private static boolean isExempt(Object listener) {
        CallSiteCache linked = CallSiteCache.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(25, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(boolean.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(listener);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 26 wrapper with type (Object) ExemptionListener. It supplies the exemption listener
     * passed to isExempt.
     */
    private static ExemptionListener getExemption(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(26, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(ExemptionListener.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (ExemptionListener) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 27 wrapper with type (Object) Player. Its result is tested with isOnGround, so players
     * in the air are never armed.
     */
    private static Player getPlayer(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(27, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 28 wrapper with type (Object) Player. It gives the player whose AACAPI ping is compared
     * with the product of the two Double fields with ids 964270054 and 20617191. Example: products
     * of 200 and 1.5 give 300, so a ping of 320 passes this gate.
     */
    private static Player getPlayer2(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(28, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 29 wrapper with type () AACAPI. It supplies the API object whose getPing is used in the
     * arming condition.
     */
    private static AACAPI getAacApi() {
        CallSiteCache linked = CallSiteCache.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(29, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(AACAPI.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(29, null, error);
            }
        }
        try {
            return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 30 wrapper with type (Object, long) boolean. The task calls it with 10000L and arms
     * only while it returns false.
     */
    private static boolean isDeadlineExpired(Object deadline, long ms) {
        CallSiteCache linked = CallSiteCache.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(30, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(boolean.class, Object.class, long.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(30, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(deadline, ms);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 31 wrapper with type (Object) Deadline. It supplies the per-player Deadline passed to
     * isDeadlineExpired.
     */
    private static Deadline getDeadline(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(31, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Deadline.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(31, null, error);
            }
        }
        try {
            return (Deadline) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 32 wrapper with type (Object) Checkpoint. It gives the checkpoint whose flag is set to
     * true when a probe is armed.
     */
    private static Checkpoint getCheckpoint6(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(32, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(32, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 33 wrapper with type (Object) Checkpoint. It gives the checkpoint that receives the
     * player's current Location as the target.
     */
    private static Checkpoint getCheckpoint7(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(33, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(33, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 34 wrapper with type (Object) Player. Its getLocation result becomes the stored target
     * Location.
     */
    private static Player getPlayer3(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(34, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(34, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 35 wrapper with type (Object) void. The task calls it on the checkpoint right after
     * storing the Location, and invokeExact here returns nothing.
     */
    private static void refreshCheckpoint(Object cp) {
        CallSiteCache linked = CallSiteCache.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(35, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(void.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cp);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 36 wrapper with type (Object) Checkpoint. It gives the checkpoint passed to
     * refreshCheckpoint.
     */
    private static Checkpoint getCheckpoint8(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(36, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(36, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 37 wrapper with type (Object, Object) void. It initialises the new PositionLookPacket
     * with the PacketTypeSet before sending.
     */
    private static void initPacket(Object packet, Object recipients) {
        CallSiteCache linked = CallSiteCache.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(37, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(void.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(37, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(packet, recipients);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 38 wrapper with type (Object, Object) void. It sends the prepared packet to the player
     * given as the second argument.
     */
    private static void send(Object packet, Object player) {
        CallSiteCache linked = CallSiteCache.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(38, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(void.class, Object.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(38, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(packet, player);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 39 wrapper with type (Object) Player. It gives the recipient of the position packet.
     */
    private static Player getPlayer4(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(39, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(39, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 40 wrapper with type (Object) Server. It gets the server from the plugin so its
     * scheduler can register the repeating task.
     */
    private static Server getServerOf(Object p) {
        CallSiteCache linked = CallSiteCache.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(40, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Server.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(40, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(p);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 41 wrapper with type () AACAdditionPro. It supplies the plugin whose server owns the
     * scheduler.
     */
    private static AACAdditionPro getPlugin2() {
        CallSiteCache linked = CallSiteCache.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(41, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(AACAdditionPro.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(41, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 42 wrapper with type (Object) PlayerCheckData, keyed by the player's UUID. A null
     * result makes onPacketReceiving return at once.
     */
    private static PlayerCheckData getPlayerCheckData(Object uuid) {
        CallSiteCache linked = CallSiteCache.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(42, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(PlayerCheckData.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(42, null, error);
            }
        }
        try {
            return (PlayerCheckData) ((CallSite) linked.get()).getTarget().invokeExact(uuid);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 43 wrapper with type (Object) Player. It gets the player from the PacketEvent, whose
     * UUID is the check data key.
     */
    private static Player getPlayerFromEvent(Object event) {
        CallSiteCache linked = CallSiteCache.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(43, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(43, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(event);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 44 wrapper with type (Object) Checkpoint. It gives the checkpoint whose flag is the
     * first test in onPacketReceiving.
     */
    private static Checkpoint getCheckpoint9(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(44, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(44, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 45 wrapper with type (Object) Checkpoint. Its Location is tested against null before
     * any coordinate is read, and && short-circuits, so the X, Y and Z reads run only with a
     * stored Location.
     */
    private static Checkpoint getCheckpoint10(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(45, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(45, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 46 wrapper with type (double) double. It gives the magnitude of the X difference, which
     * must be below 0.5. Example: stored 10.2 against reported 10.6 gives 0.4 and passes, while
     * 10.8 gives 0.6 and fails.
     */
    private static double absolute(double d) {
        CallSiteCache linked = CallSiteCache.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(46, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, double.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(46, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(d);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 47 wrapper with type (Object) double. It unboxes the packet's first double, the
     * reported X.
     */
    private static double toDouble(Object o) {
        CallSiteCache linked = CallSiteCache.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(47, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(47, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 48 wrapper with type (Object, int) Object. It reads index 0 of the packet's double
     * fields.
     */
    private static Object readField(Object object, int i) {
        CallSiteCache linked = CallSiteCache.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(48, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Object.class, Object.class, int.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(48, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(object, i);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 49 wrapper with type (Object) StructureModifier. It gives the packet's double fields
     * for the X read.
     */
    private static StructureModifier getDoubles(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(49, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(StructureModifier.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(49, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 50 wrapper with type (Object) PacketContainer. It gets the packet from the event for
     * the X read.
     */
    private static PacketContainer getPacket(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(50, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(PacketContainer.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(50, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 51 wrapper with type (Object) double. It reads X of the stored Location.
     */
    private static double getX(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(51, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(51, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 52 wrapper with type (Object) Checkpoint. It gives the checkpoint whose Location
     * supplies the X compared above.
     */
    private static Checkpoint getCheckpoint11(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(52, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(52, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 53 wrapper with type (Object) double. It unboxes the reported Y, which must equal the
     * stored Y exactly with ==, unlike X and Z. Example: 64.0 against 64.0000001 fails.
     */
    private static double toDouble2(Object o) {
        CallSiteCache linked = CallSiteCache.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(53, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(53, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 54 wrapper with type (Object, int) Object. It reads index 1 of the packet's double
     * fields, the Y value.
     */
    private static Object readField2(Object object, int i) {
        CallSiteCache linked = CallSiteCache.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(54, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Object.class, Object.class, int.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(54, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(object, i);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 55 wrapper with type (Object) StructureModifier. It gives the double fields for the Y
     * read.
     */
    private static StructureModifier getDoubles2(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(55, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(StructureModifier.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(55, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 56 wrapper with type (Object) PacketContainer. It gets the packet for the Y read.
     */
    private static PacketContainer getPacket2(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(56, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(PacketContainer.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(56, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 57 wrapper with type (Object) double. It reads Y of the stored Location for the exact
     * comparison.
     */
    private static double getY(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(57, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(57, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 58 wrapper with type (Object) Checkpoint. It gives the checkpoint whose Location
     * supplies the Y.
     */
    private static Checkpoint getCheckpoint12(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(58, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(58, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 59 wrapper with type (double) double. It gives the magnitude of the Z difference, which
     * must be below 0.5 like X.
     */
    private static double absolute2(double d) {
        CallSiteCache linked = CallSiteCache.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(59, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, double.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(59, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(d);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 60 wrapper with type (Object) double. It unboxes the reported Z.
     */
    private static double toDouble3(Object o) {
        CallSiteCache linked = CallSiteCache.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(60, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(60, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(o);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 61 wrapper with type (Object, int) Object. It reads index 2 of the packet's double
     * fields, the Z value.
     */
    private static Object readField3(Object object, int i) {
        CallSiteCache linked = CallSiteCache.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(61, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Object.class, Object.class, int.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(61, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(object, i);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 62 wrapper with type (Object) StructureModifier. It gives the double fields for the Z
     * read.
     */
    private static StructureModifier getDoubles3(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(62, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(StructureModifier.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(62, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 63 wrapper with type (Object) PacketContainer. It gets the packet for the Z read.
     */
    private static PacketContainer getPacket3(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(63);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(63, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(PacketContainer.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(63, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 64 wrapper with type (Object) double. It reads Z of the stored Location.
     */
    private static double getZ(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(64, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(double.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(64, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 65 wrapper with type (Object) Checkpoint. It gives the checkpoint whose Location
     * supplies the Z.
     */
    private static Checkpoint getCheckpoint13(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(65, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(65, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 66 wrapper with type (Object) boolean. It unboxes the packet's first boolean, and a
     * match needs that value to be false.
     */
    private static boolean booleanValue(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(66, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(boolean.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(66, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 67 wrapper with type (Object, int) Object. It reads index 0 of the packet's boolean
     * fields.
     */
    private static Object readField4(Object object, int i) {
        CallSiteCache linked = CallSiteCache.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(67, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Object.class, Object.class, int.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(67, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(object, i);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 68 wrapper with type (Object) StructureModifier. It gives the packet's boolean fields.
     */
    private static StructureModifier getBooleans(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(68, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(StructureModifier.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(68, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 69 wrapper with type (Object) PacketContainer. It gets the packet for the boolean read.
     */
    private static PacketContainer getPacket4(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(69, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(PacketContainer.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(69, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 70 wrapper with type (Object) Checkpoint. After a match it is used to null the stored
     * Location.
     */
    private static Checkpoint getCheckpoint14(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(70, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(70, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 71 wrapper with type (Object) Checkpoint. After a match it is used to set the flag back
     * to false.
     */
    private static Checkpoint getCheckpoint15(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(71, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(71, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 72 wrapper with type (Object, boolean) void. onPacketReceiving calls it with true to
     * cancel the matching packet.
     */
    private static void setCancelled(Object event, boolean arg) {
        CallSiteCache linked = CallSiteCache.cells.get(72);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(72, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(void.class, Object.class, boolean.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(72, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(event, arg);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 73 wrapper with type () long. It gives the current time that checkPing subtracts the
     * checkpoint timestamp from.
     */
    private static long currentTimeMillis() {
        CallSiteCache linked = CallSiteCache.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(73, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(long.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(73, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 74 wrapper with type (Object) long. It reads the checkpoint timestamp used as the start
     * of the elapsed interval.
     */
    private static long getTimestamp(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(74, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(long.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(74, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 75 wrapper with type (Object) Checkpoint. It gives the checkpoint whose timestamp
     * checkPing reads.
     */
    private static Checkpoint getCheckpoint16(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(75, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Checkpoint.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(75, null, error);
            }
        }
        try {
            return (Checkpoint) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 76 wrapper with type (Object) Player. It gives the player whose AACAPI ping checkPing
     * compares.
     */
    private static Player getPlayer6(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(76, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(76, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 77 wrapper with type () AACAPI. It supplies the API object for the ping read in
     * checkPing, linked separately from slot 29.
     */
    private static AACAPI getAacApi2() {
        CallSiteCache linked = CallSiteCache.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(77, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(AACAPI.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(77, null, error);
            }
        }
        try {
            return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    /**
     * Slot 78 wrapper with type (Object) Player. It gives the player passed to flagViolation.
     */
    private static Player getPlayer7(Object object) {
        CallSiteCache linked = CallSiteCache.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(78, CallSiteCache.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                        MethodType.methodType(Player.class, Object.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(78, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (Throwable c) {
            throw CallSiteCache.pass(c);
        }
    }

    // Caches each linked call site (or the error from linking it) per slot.
    private static final class CallSiteCache
    {
        /**
         * Holds 79 slots, indices 0 to 78, one per wrapper above. Each slot starts null and is
         * filled at most once.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(79);

        /**
         * The linked result: a CallSite for most slots and the bootstrap MethodHandle for slot 1.
         * It is null whenever error is set.
         */
        final Object value;
        /**
         * The failure from linking. When it is set, get() throws it on every call, so a slot that
         * failed once never retries.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still null. The slot is then
         * read back, so a thread that lost a race returns the winner's entry and not its own.
         * Example: two threads linking slot 5 at once both end up with whichever entry was stored
         * first.
         */
        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        /**
         * Throws the cached LinkageError directly, keeping its original type and stack, or returns
         * the linked value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with the Lookup, name and MethodType. It rejects a result
         * that is not a CallSite with ClassCastException. It rejects a target whose type differs
         * from args[2] with WrongMethodTypeException. Errors pass through unchanged, and anything
         * else, including those two exceptions, becomes a BootstrapMethodError, which the callers'
         * LinkageError catch then caches.
         */
        static Object bootstrap(MethodHandle boot, Object... args) {
            try {
                final Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError for caching. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError and NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError, all keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                t = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                t = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                t = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when one exists, otherwise the exception
            // itself, so the stack trace still leads to the reflective failure.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by every wrapper so that any
         * Throwable from invokeExact escapes without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }

}
