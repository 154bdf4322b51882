/*
 * Base class for packet-driven checks: it registers with ProtocolLib as a PacketAdapter, keeps
 * per-player violation levels in a ViolationLevelManager and, when a check flags a player, fires a
 * PlayerAdditionViolationEvent before changing the level. Fields are read back through
 * ReflectionHelper by numeric ids. Most outside calls go through private static accessors that
 * link a ConstantCallSite through bootstrap on first use and cache it, or the linking error, in
 * one cell of Linkage.cells. flagViolation, getViolationLevel and addViolations all route through
 * these cells, so a cell that failed to link makes every later call through it fail with the same
 * error.
 */
package de.quarinix.AACAdditionPro.check;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;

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

/**
 * Subclasses choose the packet types, the listener priority and the threshold through the
 * constructor.
 */
public abstract class ViolationListener extends PacketAdapter implements ViolationCheck
{
    /**
     * The {@link AdditionHackType} of this check
     */
    protected final AdditionHackType hackType;
    /**
     * Holds the violation levels of the players
     */
    private final ViolationLevelManager violations;
    /**
     * Threshold of this check
     */
    private final int threshold;

    /**
     * super runs first, so the plugin instance comes from call-site cell 0 before any field is
     * set. The manager is created after hackType is assigned and receives an AdditionHackType that
     * is read from this through ReflectionHelper, together with managerThresholdReset unchanged.
     */
    protected ViolationListener(final AdditionHackType hackType, final int threshold, final long managerThresholdReset, final ListenerPriority listenerPriority, final PacketType... types)
    {
        super(getPluginInstance(), listenerPriority, types);
        this.hackType = hackType;
        this.violations = new ViolationLevelManager((AdditionHackType) ReflectionHelper.getField(this, -1258462624), managerThresholdReset);
        this.threshold = threshold;
    }

    /**
     * Delegates to the five-argument overload: an Integer read from this through ReflectionHelper
     * becomes the level argument, and violationLevelThreshold is passed on unchanged as the
     * threshold.
     */
    protected void flagViolation(final Player player, final int violationLevelThreshold, final Runnable thresholdVersion, final Runnable flagAction)
    {
        // Use the normal threshold
        flagViolation(player, (Integer) ReflectionHelper.getField(this, -1866112413), violationLevelThreshold, thresholdVersion, flagAction);
    }

    /**
     * Calls the {@link PlayerAdditionViolationEvent} and, unless it was cancelled,
     * adds the violation level and runs the given actions.
     */
    protected void flagViolation(final Player player, final int level, final int violationLevelThreshold, final Runnable thresholdVersion, final Runnable flagAction)
    {
        // Call Event
        final PlayerAdditionViolationEvent pave = new PlayerAdditionViolationEvent(player, (AdditionHackType) ReflectionHelper.getField(this, -1258462624), unboxInt(levelOf((ViolationLevelManager) ReflectionHelper.getField(this, -272866718), player.getUniqueId())) + level, messageFor((AdditionHackType) ReflectionHelper.getField(this, -1258462624)));
        // The event carries the level read through cells 3 and 2 plus level, and it is fired
        // through the server's plugin manager before anything changes, so a listener that cancels
        // it leaves the level and both actions untouched.
        getServer(getPlugin2()).getPluginManager().callEvent(pave);

        // The threshold test below reads the level again through cells 11 and 10 after the add
        // call, so it sees the value the manager holds at that point.
        if (!isCancelled(pave)) {
            // Add the violation level
            invokeAddViolationLevel((ViolationLevelManager) ReflectionHelper.getField(this, -272866718), player, boxInt(level));

            // Run the threshold action once the violation level exceeds the threshold
            if (violationLevelThreshold > 0 && violationLevelThreshold < unboxInt2(levelOf2((ViolationLevelManager) ReflectionHelper.getField(this, -272866718), player.getUniqueId()))) {
                // Runs only when violationLevelThreshold is above 0 and strictly below that level.
                // For example, with threshold 10, a level of 8 before the call and level 3, the
                // event shows 11; if the manager then reports 11, 10 < 11 runs thresholdVersion,
                // then flagAction. flagAction runs in every case that is not cancelled.
                thresholdVersion.run();
            }

            // Run the flag action
            flagAction.run();
        }
    }

    /**
     * Looks the level up through cell 13 and unboxes it through cell 12; these cells are separate
     * from those that flagViolation uses, so each one links on its own first call.
     */
    @Override
    public int getViolationLevel(final UUID playerUUID)
    {
        return unboxInt3(levelOf3((ViolationLevelManager) ReflectionHelper.getField(this, -272866718), playerUUID));
    }

    /**
     * VLDifference is boxed through cell 15 and passed with the manager and the player to the
     * target linked in cell 14, which is linked under a different name from the add call in cell
     * 8.
     */
    @Override
    public void addViolations(final Player player, final int VLDifference)
    {
        invokeSetViolationLevel((ViolationLevelManager) ReflectionHelper.getField(this, -272866718), player, boxInt2(VLDifference));
    }

    /**
     * Read through ReflectionHelper, like every field read in this class.
     */
    @Override
    public AdditionHackType getHackType()
    {
        return (AdditionHackType) ReflectionHelper.getField(this, -1258462624);
    }

    /**
     * Adds this adapter as a packet listener on the ProtocolManager read, through
     * ReflectionHelper, from the plugin instance taken from cell 16.
     */
    @Override
    public void reset()
    {
        ((ProtocolManager) ReflectionHelper.getField(getPlugin3(), 1944085098)).addPacketListener(this);
    }

    /**
     * Each call builds a new HashSet from the array returned through cell 18, viewed as a list
     * through cell 17, so duplicates collapse; the cast throws ClassCastException if that array's
     * runtime type is not Environment[].
     */
    @Override
    public HashSet getFlaggedEntries()
    {
        return new HashSet<>(asList((Environment[]) getChecks()));
    }

    // Bootstrap for the call sites below; the name encodes the target method id in base 32
    private static Object bootstrap(Object lookup, Object name, Object type)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // unreflect gives a handle with the method's own type; asType adapts it to the
            // requested call-site type, and ConstantCallSite fixes that target permanently. A name
            // that is not valid base 32, or types that asType cannot convert, throw exceptions
            // that createCallSite wraps in BootstrapMethodError.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup)
                    .unreflect(ReflectionHelper.findMethod(Integer.valueOf((String) name, 32).intValue())).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // BootstrapMethodError is a LinkageError, so the calling accessor caches it in its
            // cell.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Pattern shared by each accessor down to getChecks: read the cell, and on first use link a
     * call site and store either it or the LinkageError with compareAndSet, so racing threads all
     * use whichever entry landed first. get then returns the site or rethrows the cached error, so
     * a failed link is never retried.
     */
    private static AACAdditionPro getPluginInstance()
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Cells 0, 6 and 16 use the same name and type but are linked separately, each on
                // its own first call.
                linked = Linkage.store(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "85koji", pluginType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type, here () returning AACAdditionPro as
            // fixed by the cast, to equal pluginType() exactly, or it throws
            // WrongMethodTypeException; rethrow passes on anything the target throws, checked
            // exceptions included.
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 caches the handle to bootstrap that every accessor passes to createCallSite. If this
        // lookup fails, the converted error is cached, and every accessor that still needs linking
        // then fails with it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic looks bootstrap up by name and by bootstrapType, so renaming the
                // method or changing its signature breaks every accessor.
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(ViolationListener.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // This must match the signature of bootstrap exactly, (Object, Object, Object) returning Object,
        // or findStatic fails.
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType pluginType()
    {
        Class<?>[] parameters = {};
        // Shared by cells 0, 6 and 16.
        return MethodType.methodType(AACAdditionPro.class, parameters);
    }

    private static int unboxInt(Object value)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Cells 2, 10 and 12 share this name and objectToIntType; the int return is fixed
                // by the (int) cast on invokeExact.
                linked = Linkage.store(2, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-p3n7dc", objectToIntType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType objectToIntType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static Integer levelOf(Object manager, Object uuid)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Cells 3, 11 and 13 share this name and type; the manager and UUID are passed as
                // Object, and asType in bootstrap adapts them to the target's parameter types.
                linked = Linkage.store(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-c9t7db", twoObjectsToIntegerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(3, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(manager, uuid);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType twoObjectsToIntegerType()
    {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    private static String messageFor(Object hackType)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Links once; the hack type is passed as Object, and the String result becomes the
                // event's message argument.
                linked = Linkage.store(4, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1fnsoin", objectToStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hackType);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType objectToStringType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static Server getServer(Object plugin)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1vh2ojc", objectToServerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(5, null, error);
            }
        }
        try {
            // The result is used at once for getPluginManager, so a null return here throws
            // NullPointerException in flagViolation.
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType objectToServerType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Server.class, parameters);
    }

    private static AACAdditionPro getPlugin2()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.store(6, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "85koji", pluginType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(6, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static boolean isCancelled(Object event)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.store(7, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "lgooim", objectToBooleanType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(7, null, error);
            }
        }
        try {
            // The (boolean) cast gives the call a primitive return, which must equal
            // objectToBooleanType exactly.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(event);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType objectToBooleanType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * The target type returns void, so invokeExact is called as a statement; adding a cast would
     * change the call type and make invokeExact throw WrongMethodTypeException.
     */
    private static void invokeAddViolationLevel(Object manager, Object player, Object level)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.store(8, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1olsoj8", threeObjectsToVoidType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(8, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(manager, player, level);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType threeObjectsToVoidType()
    {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Integer boxInt(int value)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                // Cells 9 and 15 share this name and the int-to-Integer type.
                linked = Linkage.store(9, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-ph17cn", intToIntegerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(9, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType intToIntegerType()
    {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    private static int unboxInt2(Object value)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.store(10, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-p3n7dc", objectToIntType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(10, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static Integer levelOf2(Object manager, Object uuid)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.store(11, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-c9t7db", twoObjectsToIntegerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(11, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(manager, uuid);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static int unboxInt3(Object value)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.store(12, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-p3n7dc", objectToIntType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(12, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static Integer levelOf3(Object manager, Object uuid)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.store(13, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-c9t7db", twoObjectsToIntegerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(13, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(manager, uuid);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static void invokeSetViolationLevel(Object manager, Object player, Object level)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                // Linked under its own name in cell 14 with the same three-Object void type as
                // cell 8.
                linked = Linkage.store(14, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "fe6ojb", threeObjectsToVoidType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(14, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(manager, player, level);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static Integer boxInt2(int value)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.store(15, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "-ph17cn", intToIntegerType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(15, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static AACAdditionPro getPlugin3()
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.store(16, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "85koji", pluginType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(16, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static List asList(Object[] array)
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.store(17, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "1cmkois", objectArrayToListType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(17, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(array);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType objectArrayToListType()
    {
        Class<?>[] parameters = {Object[].class};
        return MethodType.methodType(List.class, parameters);
    }

    private static Object getChecks()
    {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                // The returned Object is cast to Environment[] by getFlaggedEntries.
                linked = Linkage.store(18, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "imqoit", noArgObjectType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(18, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType noArgObjectType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One immutable link result for each cell, with value set on success or error set on failure.
     */
    private static final class Linkage
    {
        /**
         * Nineteen cells, indexes 0 to 18, one for each accessor; a new accessor needs a new index
         * and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int cell, Object value, LinkageError error)
        {
            // compareAndSet stores only into an empty cell, and the get that follows returns
            // whatever is there, so a thread whose own link failed may receive another thread's
            // success, and the other way round.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, name and type that bootstrap takes, and the target's type
         * must equal arguments[2] exactly. Errors pass through unchanged; the ClassCastException,
         * WrongMethodTypeException and any other non-Error are wrapped in BootstrapMethodError, so
         * callers that catch only LinkageError still cache them.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments)
        {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object invokeMethodHandle(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type chooses the
         * error, with IncompatibleClassChangeError as the default (for example,
         * NoSuchMethodException gives NoSuchMethodError). The new error has no cause yet, so
         * initCause accepts the original cause or the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown)
        {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * At each call site T is inferred as RuntimeException, so no throws clause is needed, and
         * the erased cast does no runtime check, so checked exceptions leave unchanged. The method
         * never returns; its return type lets callers write throw, so the compiler sees the path
         * end.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
