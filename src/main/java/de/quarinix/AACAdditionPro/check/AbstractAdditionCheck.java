/*
 * Base class for checks that keep a violation level per player. A detection builds a cancellable
 * event carrying the projected level and fires it through the server's plugin manager. Only if no
 * listener cancels it does the level grow, the punishment run once the level is above the
 * threshold, and the message callback run. Every use of another component goes through a private
 * static helper: it links its target once, keeps the result in its own slot of a shared 20-slot
 * atomic array, then invokes it with exact types. A link that failed is kept and thrown again on
 * each later call.
 */
package de.quarinix.AACAdditionPro.check;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.events.PlayerAdditionViolationEvent;
import de.quarinix.AACAdditionPro.reflection2.ViolationLevelManager;
import de.quarinix.AACAdditionPro.util.environment.Environment;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Implements Listener so that reset can hand this instance to the plugin manager, and
 * ViolationCheck for the level queries and updates below.
 */
public abstract class AbstractAdditionCheck implements ViolationCheck, Listener
{
    /**
     * Given to every violation event and returned by getHackType; it is also passed to the level
     * store at construction.
     */
    protected final AdditionHackType hackType;
    /**
     * Built once per check from the hack type and reset time; it is the first argument of every
     * helper that reads or writes a level.
     */
    private final ViolationLevelManager   violationData;
    /**
     * Used by flagViolation as the amount added per detection, not as the punishment threshold.
     */
    private final int limit;

    /**
     * The reset time only goes to the level store; this class never reads it again.
     */
    protected AbstractAdditionCheck(final AdditionHackType hackType, final int limit, final long resetTimeMillis)
    {
        this.hackType = hackType;
        this.violationData = new ViolationLevelManager(hackType, resetTimeMillis);
        this.limit = limit;
    }

    /**
     * Manage a detection for an said {@link Player}. <br>
     * Will call a PlayerViolationEvent and increment the Violation counter by the amount stored in this check when the
     * given Event isn't cancelled, otherwise it will do nothing. Will apply the given punishment when the vls exceed the given limit.
     *
     * @param player       The given Player
     * @param limit        The VL limit, when 0 or below the limit gets not reached.
     * @param strategy     The strategy to punish the player when the limit is reached.
     * @param messageQueue Runs whenever the event was not cancelled.
     */
    protected void flagViolation(final Player player, final int limit, final Runnable strategy, final Runnable messageQueue)
    {
        // The field limit becomes the increment and the parameter limit becomes the threshold.
        // With a field value of 2 and a parameter of 10, each uncancelled flag adds 2, and the
        // strategy runs from the sixth flag on, when the level reaches 12.
        flagViolationAt(player, this.limit, limit, strategy, messageQueue);
    }

    /**
     * Manage a detection for an said {@link Player}. <br>
     * Will call a PlayerViolationEvent and increment the Violation counter when the given Event isn't cancelled,
     * otherwise it will do nothing. Will apply the given punishment when the vls exceed the given limit.
     *
     * @param player          The given Player
     * @param increment       The amount you want to increment the vl by.
     * @param vlsBeforeAction The Buffer, for example 5 => When abc exceeds 5 vl, the action against him will be executed
     * @param strategy        The strategy to punish the player when the limit is reached.
     * @param messageQueue    Runs whenever the event was not cancelled.
     */
    protected void flagViolationAt(final Player player, final int increment, final int vlsBeforeAction, final Runnable strategy, final Runnable messageQueue)
    {
        // The event carries the stored level plus the increment, so listeners see the level this
        // flag would produce before anything is written. The read uses the player's UUID, while
        // the write below takes the Player itself.
        final PlayerAdditionViolationEvent playerViolationEvent = new PlayerAdditionViolationEvent(player, this.hackType, unboxInt(violationLevelOf(this.violationData, player.getUniqueId())) + increment, hackTypeName(this.hackType));
        // The event is fired synchronously through the plugin manager of the server reached from
        // the plugin, so every listener has run before the cancelled check.
        getServer(getPlugin()).getPluginManager().callEvent(playerViolationEvent);

        // Nothing happens if the event was cancelled
        if (isCancelled(playerViolationEvent)) {
            // A cancelled event leaves the stored level unchanged, and neither the strategy nor
            // the message callback runs.
            return;
        }

        // Increment the vls
        setLevel(this.violationData, player, boxInt(increment));

        // If this limit is reached punish the player
        if (vlsBeforeAction > 0 && vlsBeforeAction < unboxIntCheck(violationLevelCheck(this.violationData, player.getUniqueId())))
            strategy.run();

        // Runs on every uncancelled flag, after the strategy if that ran.
        messageQueue.run();
    }

    /**
     * Reads the level by UUID through slots 12 and 11; no event is fired.
     */
    @Override
    public int getViolationLevel(final UUID uuid)
    {
        return unboxIntResult(violationLevelByUuid(this.violationData, uuid));
    }

    /**
     * Writes the value through slots 14 and 13 with no event, no threshold check and no strategy,
     * unlike flagViolationAt.
     */
    @Override
    public void addViolations(final Player player, final int value)
    {
        setLevelChecked(this.violationData, player, boxIntLimit(value));
    }

    @Override
    public AdditionHackType getHackType()
    {
        return this.hackType;
    }

    /**
     * Fetches the plugin from slot 17 for the server and from slot 15 as the owner of the
     * registration.
     */
    @Override
    public void reset()
    {
        getServerFor(getPluginRef()).getPluginManager().registerEvents(this, getPluginInstance());
    }

    /**
     * @return the entries
     */
    @Override
    public HashSet getFlaggedEntries()
    {
        // The loaded value is cast to Environment[], so a value of any other array type throws
        // ClassCastException. Copying into a new HashSet collapses duplicate entries and gives the
        // caller its own set.
        return new HashSet<>(asList((Environment[]) loadEntries()));
    }

    /**
     * Bootstrap method of the call sites below; the name carries the radix-32 id of the target method.
     */
    private static Object createCallSite(final Object caller, final Object name, final Object type)
    {
        // The name is parsed as a radix-32 integer and handed to findMethod. The method found is
        // turned into a handle through the caller's lookup and adapted to the requested type. A
        // ConstantCallSite is used, so its target never changes after linking. Class-not-found and
        // access failures become BootstrapMethodError.
        try {
            return new ConstantCallSite(((MethodHandles.Lookup) caller).unreflect(ReflectionHelper.findMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
        } catch (final ClassNotFoundException | IllegalAccessException e) {
            throw new BootstrapMethodError(e);
        }
    }

    private static int unboxInt(final Object value)
    {
        // Each helper follows this pattern. An empty slot means not linked yet. Linking calls the
        // bootstrap with the lookup, a name and the exact type, and keep stores the first outcome.
        // Threads racing on the same slot therefore end up using the same call site, and a
        // LinkageError is stored in place of a target.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the caller's static types to match the target type exactly, here
            // (Object)int. link has already checked that the target has the requested type.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            // Whatever the target throws, checked exceptions included, is rethrown as it is,
            // without wrapping.
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 holds the bootstrap handle shared by all other helpers. A reflective failure is
        // turned into a LinkageError by failure, so it is stored and rethrown just like a link
        // error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractAdditionCheck.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get throws the stored error on every call, so one failed lookup makes every later helper
        // call fail.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Matches the shape of createCallSite: a lookup, a name and a type, each passed as Object,
        // returning the call site as Object.
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType objectToIntType()
    {
        return MethodType.methodType(int.class, Object.class);
    }

    private static Integer violationLevelOf(final Object data, final Object uuid)
    {
        // Slot 2 reads the level that flagViolationAt puts into the event before it is fired.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", integerOfTwoType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(data, uuid);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType integerOfTwoType()
    {
        return MethodType.methodType(Integer.class, Object.class, Object.class);
    }

    private static String hackTypeName(final Object hackType)
    {
        // Slot 3 supplies the last constructor argument of the violation event.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hackType);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType stringOfObjectType()
    {
        return MethodType.methodType(String.class, Object.class);
    }

    private static Server getServer(final Object plugin)
    {
        // Slot 4 takes the plugin from slot 5 and yields the server whose plugin manager fires the
        // event.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", serverOfObjectType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType serverOfObjectType()
    {
        return MethodType.methodType(Server.class, Object.class);
    }

    private static AACAdditionPro getPlugin()
    {
        // Slot 5 takes no arguments, so the target's type must be exactly ()AACAdditionPro.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType pluginType()
    {
        return MethodType.methodType(AACAdditionPro.class);
    }

    private static boolean isCancelled(final Object event)
    {
        // Slot 6 decides whether flagViolationAt returns early.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(event);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType booleanOfObjectType()
    {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static void setLevel(final Object data, final Object player, final Object amount)
    {
        // Slot 7 performs the write in flagViolationAt. A void target must be invoked as a
        // statement, because an assignment would change the symbolic return type.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOfThreeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(data, player, amount);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType voidOfThreeType()
    {
        return MethodType.methodType(void.class, Object.class, Object.class, Object.class);
    }

    private static Integer boxInt(final int amount)
    {
        // Slot 8 boxes the increment before it is passed to the write in slot 7.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", integerOfIntType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(amount);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType integerOfIntType()
    {
        return MethodType.methodType(Integer.class, int.class);
    }

    private static int unboxIntCheck(final Object value)
    {
        // This has the same type as slot 0 but its own slot, so each call point is linked and
        // stored on its own.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static Integer violationLevelCheck(final Object data, final Object uuid)
    {
        // Slot 10 reads the level after the write, for the threshold test.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", integerOfTwoType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(data, uuid);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static int unboxIntResult(final Object value)
    {
        // Slot 11 unboxes the level read by slot 12 for getViolationLevel.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static Integer violationLevelByUuid(final Object data, final Object uuid)
    {
        // Slot 12 has the same shape as slots 2 and 10, but is linked on its own.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", integerOfTwoType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(data, uuid);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static void setLevelChecked(final Object data, final Object player, final Object limit)
    {
        // Slot 13 is the write used by addViolations.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidOfThreeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(data, player, limit);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static Integer boxIntLimit(final int limit)
    {
        // Slot 14 boxes the value given to addViolations.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", integerOfIntType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(limit);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static AACAdditionPro getPluginInstance()
    {
        // Slot 15 supplies the plugin that owns the listener registration in reset.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static Server getServerFor(final Object plugin)
    {
        // Slot 16 yields the server used in reset.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", serverOfObjectType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static AACAdditionPro getPluginRef()
    {
        // Slot 17 supplies the plugin from which reset reaches the server.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pluginType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static List asList(final Object[] entries)
    {
        // Slot 18 turns the loaded array into a List for getFlaggedEntries.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", listOfArrayType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(entries);
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType listOfArrayType()
    {
        return MethodType.methodType(List.class, Object[].class);
    }

    private static Object loadEntries()
    {
        // Slot 19 loads the entries that getFlaggedEntries casts to Environment[].
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            // The cast to Object keeps the symbolic return type Object, which invokeExact needs to
            // match objectType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodType objectType()
    {
        return MethodType.methodType(Object.class);
    }

    /**
     * Holds one linking outcome: a value, or the error that linking raised.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Twenty slots, one for each helper from 0 to 19; null means that slot has not been linked
         * yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
        final Object         value;
        final LinkageError   error;

        CallSiteLinkage(Object $value, LinkageError $error)
        {
            this.value = $value;
            this.error = $error;
        }

        static CallSiteLinkage keep(int $slot, Object $v, LinkageError $e)
        {
            // compareAndSet only fills an empty slot. When two threads link slot 4 at the same
            // time, the second result is discarded and both get the first one back from cells.get.
            cells.compareAndSet($slot, null, new CallSiteLinkage($v, $e));
            return cells.get($slot);
        }

        Object get()
        {
            // The same error instance is thrown each time, keeping its first stack trace.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... args)
        {
            try {
                // The arguments are the lookup, the name and the type, in the order the bootstrap
                // expects.
                Object x = bootstrap.invokeWithArguments(args);
                if (!(x instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A call site whose target has any other type
                // is rejected, so the later invokeExact cannot fail on a type mismatch.
                if (!((java.lang.invoke.CallSite) x).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return x;
            } catch (Error ex) { throw ex; } catch (final Throwable $t) { throw new BootstrapMethodError($t); }
        }

        static Object constant(MethodHandle handle, Object... args)
        {
            try {
                // The handle must take at least two parameters, and the first must be a Lookup.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                MethodHandle h = MethodHandles.identity((Class<?>) args[2]);
                Object p = handle.invokeWithArguments(args);
                // The handle's result is passed through an identity handle for the class in
                // args[2], which casts it to that class.
                return h.invoke(p);
            } catch (Error ex) { throw ex; } catch (final Throwable $t) { throw new BootstrapMethodError($t); }
        }

        static LinkageError failure(ReflectiveOperationException $e)
        {
            // A LinkageError cause is returned as it is; otherwise the error subclass is picked
            // from the exception type, for example NoSuchMethodException to NoSuchMethodError,
            // with IncompatibleClassChangeError for other types.
            if (($e.getCause() instanceof LinkageError)) return (LinkageError) $e.getCause();
            LinkageError z = new IncompatibleClassChangeError($e.getMessage());
            if (($e instanceof IllegalAccessException)) z = new IllegalAccessError($e.getMessage());
            if (($e instanceof NoSuchMethodException)) z = new NoSuchMethodError($e.getMessage());
            if (($e instanceof NoSuchFieldException)) z = new NoSuchFieldError($e.getMessage());
            // The cause is the original cause if there is one, else the exception itself.
            z.initCause(($e.getCause() == null ? $e : $e.getCause()));
            return z;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable $t) throws T
        {
            // The cast to T is erased, so any throwable leaves unchecked. The RuntimeException
            // return type lets callers write throw sneakyThrow(x) and so end the method.
            throw (T) $t;
        }
    }
}
