/*
 * Holds a position, an active flag and a refresh timestamp, and tells whether a given duration
 * since the last refresh has not yet run out. Both reading the time in isDue and stamping it in
 * refresh go through call sites linked lazily on first use. getHandle finds the static bootstrap
 * method, bootstrap resolves a target through MemberAccessor and fixes it in a ConstantCallSite
 * typed ()long, and each result or linkage error is cached in a shared three-cell array: cell 0
 * for currentTime, cell 1 for the bootstrap handle and cell 2 for refreshTime.
 */
package de.quarinix.AACAdditionPro.check.movement;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;

/**
 * A checkpoint stores a player's position together with the time it was last refreshed.
 */
public final class Checkpoint {
    public Location location;
    private long timestamp;
    public boolean active;

    /**
     * Determines whether the passed {@code durationMS} plus the time,
     * when the checkpoint was last refreshed,
     * is greater than or equal to the current time.
     *
     * @param durationMS The duration in milliseconds.
     * @return Whether the duration has not yet passed since the last refresh.
     */
    public boolean isDue(long durationMS) {
        // With timestamp 1000 and durationMS 500 this stays true while the time read is at most
        // 1500 and turns false at 1501; an unrefreshed checkpoint has timestamp 0, so it is due
        // only while the time read is at most durationMS.
        return this.timestamp + durationMS >= currentTime();
    }

    /**
     * Refresh the timestamp.
     * Use it when e.g. the checkpoint location was changed to mark it as up-to-date.
     */
    public void refresh() throws Throwable {
        // refreshTime links its own call site in cell 2, apart from the cell 0 site isDue uses,
        // though both are bootstrapped with the same name and type.
        this.timestamp = refreshTime();
    }

    public long getTimestamp() {
        return timestamp;
    }

    // Caches the lazily linked call sites and method handles per cell, including linkage failures.
    private static final class Linkage {
        private final Object value;
        private final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Shared by all threads; a null cell means that slot has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored in a cell is kept; a thread that loses the race gets the
            // winner back, so every caller sees the same value or the same failure afterwards.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every use rather than retrying the link.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle meth, Object... arguments) {
            try {
                Object callSite = meth.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType, and the target must match it exactly
                // because callers use invokeExact with a ()long signature.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle meth, Object... arguments) {
            try {
                // Needs a handle taking at least two parameters with a Lookup first; the result
                // then goes through an identity handle of the class in arguments[2], which casts
                // it to that class.
                if (meth.type().parameterCount() < 2 || meth.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(meth.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective failure to the matching LinkageError subtype, reusing a cause that
            // already is one; a NoSuchMethodException from findStatic becomes a NoSuchMethodError
            // with the same message.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            // Throws any Throwable, checked or not, without wrapping; the RuntimeException return
            // type lets callers write throw pass(e) so the compiler sees the path end.
            throw (T) x;
        }
    }

    // Bootstrap: resolves the target method by its base-32 encoded id and binds it to a constant call site.
    private static Object bootstrap(Object lookup, Object name, Object type) {
        // The name string is parsed as a base-32 integer, MemberAccessor.findMethod maps that
        // number to a Method, and the unreflected handle is adapted to the requested type.
        try {
            //noinspection ConstantConditions
            if (true)
                return new ConstantCallSite(((MethodHandles.Lookup) lookup)
                        .unreflect(MemberAccessor.findMethod(Integer.valueOf((String) name, 32)))
                        .asType((MethodType) type));
            throw new ClassNotFoundException();
        } catch (ClassNotFoundException | IllegalAccessException ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    private static MethodHandle getHandle() {
        // Lookup failures are cached just like successes, so a missing bootstrap method raises the
        // same error on every later call.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Checkpoint.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Object, Object, Object)Object has to match the bootstrap method's declared signature
        // for findStatic to find it.
        final Class<?>[] bootstrapType = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, bootstrapType);
    }

    private static MethodType timeType() {
        final Class<?>[] nullType = new Class<?>[]{};
        // ()long is the type both time call sites must have for the (long) invokeExact calls
        // below.
        return MethodType.methodType(long.class, nullType);
    }

    private static long currentTime() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A linkage error is cached in cell 0 and rethrown on later calls; two threads can
                // both link here, but keep retains only the first result.
                linked = Linkage.keep(0, Linkage.site(getHandle(), MethodHandles.lookup(), "1o47r26", timeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The (long) cast makes the call-site descriptor ()long, which invokeExact requires;
            // anything the target throws is rethrown unchanged through pass.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static long refreshTime() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Same linking as currentTime, but cached in cell 2 so refresh and isDue never
                // share a call site.
                linked = Linkage.keep(2, Linkage.site(getHandle(), MethodHandles.lookup(), "1o47r26", timeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
}
