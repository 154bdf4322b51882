/*
 * Every 20 ticks, checks each flagged player entry and teleports the player to their own location
 * when all of the tick's conditions hold. The private static accessors each link a CallSite the
 * first time they are used: bootstrap resolves a method from a base-32 key through CallDispatcher,
 * Linkage.site checks the result, and Linkage.keep stores either the site or the linking error in
 * one of 19 shared atomic cells. Later calls reuse the stored site and call its target with
 * invokeExact. Each accessor's argument types and result cast must therefore match its MethodType
 * exactly.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AdditionCheck;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.check.movement.ExemptionListener;
import de.quarinix.AACAdditionPro.check.movement.MovementListener;
import de.quarinix.AACAdditionPro.util.environment.Environment;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * Runs as an AdditionCheck. Its hack type and flagged entries come from dispatched constants and
 * linked calls, not from fields of this class.
 */
public final class CursorTeleportTask implements AdditionCheck
{
    /**
     * Every call schedules one more repeating task on the Bukkit scheduler, and the returned task
     * id is discarded. The getPlugin instance owns the task, and the server comes from the
     * getPluginInstance result.
     */
    @Override
    public void reset()
    {
        // A delay of 0 and a period of 20 ticks means the first run happens on the next tick and
        // then repeats every 20 ticks on the main server thread.
        getServer(getPluginInstance()).getScheduler().scheduleSyncRepeatingTask(getPlugin(), () ->
        {
            // The set returned by the linked call is iterated directly. A change to that set from
            // inside the loop would break the iterator.
            final Iterator iterator = iteratorOf(getFlaggedPlayers());
            while (iterator.hasNext()) {
                // Every element must be a PlayerCheckData, or this cast throws ClassCastException
                // and ends the current run.
                final PlayerCheckData playerData = (PlayerCheckData) iterator.next();
                // The && chain short-circuits left to right, so an entry in a vehicle never
                // reaches the later linked calls. Those cells are linked only when their call is
                // first evaluated. The teleport runs only when the entry is not in a vehicle, both
                // boolean calls return false, and both enum values are identical to the two
                // dispatched constants. The enum values are compared with ==.
                if(!getPlayer(playerData).isInsideVehicle() && !isExemptionActive(getExemption(playerData)) && getOpenInventoryType(getInventoryHolder(playerData).getOpenInventory()) == (InventoryType) CallDispatcher.getField(-1914723522) &&
                        getCursorMaterial(getCursorHolder(playerData).getItemOnCursor()) == (Material) CallDispatcher.getField(-1304976522) && !wasRecentlyMoved(getMovementListener(playerData), false))
                    getTeleportPlayer(playerData).teleport(getLocationPlayer(playerData).getLocation());
            }
        }, 0, 20);
    }
    
    /**
     * Looks up the constant for one fixed key on each call. It throws ClassCastException if the
     * stored value is not an AdditionHackType.
     */
    @Override
    public AdditionHackType getHackType()
    {
        return (AdditionHackType) CallDispatcher.getField(2087953216);
    }
    
    /**
     * getCheckArray (cell 18) is evaluated before toList (cell 17), so a linking failure in cell
     * 18 stops the call before cell 17 is ever linked.
     */
    @Override
    public HashSet getFlaggedEntries()
    {
        // A new set is built on every call, so callers may change it freely. Duplicate entries in
        // the array collapse to one. The array must be an Environment[] or the cast throws
        // ClassCastException.
        return new HashSet<>(toList((Environment[]) getCheckArray()));
    }
    
    
    /**
     * Parses p1 as a base-32 integer key; for example "10" gives 32. It passes the key to
     * CallDispatcher.findMethod, unreflects the returned method through the caller's Lookup, and
     * adapts it with asType to the requested type p2. The result is wrapped in a ConstantCallSite,
     * so its target never changes after linking.
     */
    private static Object bootstrap(Object p0, Object p1, Object p2) { try { if (false) { throw (ClassNotFoundException) null; } return new ConstantCallSite(((MethodHandles.Lookup) p0).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) p1, 32))).asType((MethodType) p2)); } catch (ClassNotFoundException | IllegalAccessException e) { throw new BootstrapMethodError(e); } }

    /**
     * Shares its name key and type with getPluginInstance but caches in its own cell 0, so each
     * accessor links once on its own. invokeExact with no arguments and an AACAdditionPro cast
     * needs the target type ()AACAdditionPro, which matches pluginMethodType.
     */
    private static AACAdditionPro getPlugin() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A linking failure is caught and stored, so the same LinkageError is thrown again
                // on every later call instead of linking being retried.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-9lqn4g", pluginMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // Throwables from the target, checked ones included, are rethrown unchanged through
            // Linkage.pass.
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap that every other accessor passes to Linkage.site. A
     * failure here is therefore stored once and surfaces through whichever accessor runs first.
     * The local lookup is needed because bootstrap is private to this class.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The type given here must stay (Object, Object, Object)Object to match the
                // signature of bootstrap. Otherwise findStatic fails and the failure is cached in cell 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CursorTeleportTask.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before being
                // stored, so Linkage.get only ever throws Errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * A new MethodType is built on every call. Linkage.site compares types with equals, so
     * identity does not matter.
     */
    private static java.lang.invoke.MethodType bootstrapMethodType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] {Object.class, Object.class, Object.class}); }
    private static java.lang.invoke.MethodType pluginMethodType() { return java.lang.invoke.MethodType.methodType(AACAdditionPro.class, new Class<?>[] {}); }

    /**
     * The argument is typed Object and the result is cast to Iterator, which gives the exact call
     * type (Object)Iterator that iteratorMethodType declares.
     */
    private static Iterator iteratorOf(Object p0) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "18m38q4", iteratorMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType iteratorMethodType() { return java.lang.invoke.MethodType.methodType(java.util.Iterator.class, new Class<?>[] {Object.class}); }

    private static HashSet getFlaggedPlayers() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-bbun55", hashSetMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (HashSet) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType hashSetMethodType() { return java.lang.invoke.MethodType.methodType(java.util.HashSet.class, new Class<?>[] {}); }

    /**
     * Links the same name key and type as getInventoryHolder, getCursorHolder, getLocationPlayer
     * and getTeleportPlayer, so all five resolve the same method. Each keeps its own cell, 4, 8,
     * 10, 13 and 14.
     */
    private static Player getPlayer(Object p0) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9br8s3", playerMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType playerMethodType() { return java.lang.invoke.MethodType.methodType(org.bukkit.entity.Player.class, new Class<?>[] {Object.class}); }

    /**
     * Because the result is cast to boolean and the argument is typed Object, the call type is
     * (Object)boolean. Changing either cast makes invokeExact throw WrongMethodTypeException.
     */
    private static boolean isExemptionActive(Object p0) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-dq4nil", booleanMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType booleanMethodType() { return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] {Object.class}); }

    private static ExemptionListener getExemption(Object p0) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1uh8rt", exemptionMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (ExemptionListener) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType exemptionMethodType() { return java.lang.invoke.MethodType.methodType(ExemptionListener.class, new Class<?>[] {Object.class}); }

    private static InventoryType getOpenInventoryType(Object p0) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-8jmn63", inventoryTypeMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (InventoryType) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType inventoryTypeMethodType() { return java.lang.invoke.MethodType.methodType(org.bukkit.event.inventory.InventoryType.class, new Class<?>[] {Object.class}); }

    private static Player getInventoryHolder(Object p0) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9br8s3", playerMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Material getCursorMaterial(Object p0) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1ump8sp", materialMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Material) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType materialMethodType() { return java.lang.invoke.MethodType.methodType(org.bukkit.Material.class, new Class<?>[] {Object.class}); }

    private static Player getCursorHolder(Object p0) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9br8s3", playerMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * p1 must stay a primitive boolean, because the target type (Object, boolean)boolean does not
     * accept a boxed Boolean under invokeExact. In reset it is always passed false.
     */
    private static boolean wasRecentlyMoved(Object p0, boolean p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "rn8qo", wasRecentlyMovedMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType wasRecentlyMovedMethodType() { return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[] {Object.class, boolean.class}); }

    private static MovementListener getMovementListener(Object p0) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-m4in61", movementMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (MovementListener) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType movementMethodType() { return java.lang.invoke.MethodType.methodType(MovementListener.class, new Class<?>[] {Object.class}); }

    private static Player getLocationPlayer(Object p0) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9br8s3", playerMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Player getTeleportPlayer(Object p0) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9br8s3", playerMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Server getServer(Object p0) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-ja6n3e", serverMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType serverMethodType() { return java.lang.invoke.MethodType.methodType(org.bukkit.Server.class, new Class<?>[] {Object.class}); }

    /**
     * Cell 16 is separate from cell 0 even though the name key and type are the same, so a failure
     * stored in one cell does not affect the other.
     */
    private static AACAdditionPro getPluginInstance() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-9lqn4g", pluginMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static List toList(Object[] p0) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-17pen56", listMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType listMethodType() { return java.lang.invoke.MethodType.methodType(java.util.List.class, new Class<?>[] {Object[].class}); }

    /**
     * The explicit (Object) cast fixes the invokeExact return type to Object, which matches
     * objectMethodType. Callers cast the result themselves.
     */
    private static Object getCheckArray() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "qhl8qp", objectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType objectMethodType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] {}); }

    /**
     * Holds one linked outcome: either a value or a LinkageError, never replaced once stored.
     */
    private static final class Linkage {
        /**
         * The size of 19 covers cells 0 through 18, the highest cell an accessor uses. A new
         * accessor needs a new cell index, and the size must grow if that index is 19 or more, or
         * get throws IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds on an empty cell, so when two threads link the same cell at
         * once, the first store wins. Reading the cell back makes both threads use that same
         * Linkage, even if one of them computed a different value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call. The value is returned only when no error
         * was stored.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap with (lookup, name key, type). It rejects a result that is not a
         * CallSite, or a site whose target type is not equal to the requested type, which is
         * args[2].
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                Object site = bootstrap.<Object>invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // This check is what makes invokeExact in the accessors safe to rely on: a type
                // mismatch fails once at link time and is cached, instead of failing on every
                // call.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error thrown) { throw thrown; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) { throw thrown; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default, which covers ClassNotFoundException, and the checks below replace it for the
         * three specific subtypes. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveFailure) {
            if (reflectiveFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveFailure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveFailure.getMessage());
            if (reflectiveFailure instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveFailure.getMessage());
            }
            // The cause is the original cause when one exists, otherwise the reflective exception
            // itself, so the stack trace leads back to the first failure.
            error.<ReflectiveOperationException>initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so any Throwable, checked or not,
         * is rethrown without wrapping. The method never returns normally. The RuntimeException
         * return type lets callers write throw Linkage.pass(t), so the compiler sees that the path
         * ends.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
