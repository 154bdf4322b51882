/*
 * Holds a fixed start value and reports whether a duration measured from it has passed the current
 * time. The time comes from a call site linked lazily the first time isExpired runs: getHandle
 * finds the static bootstrap method, bootstrap resolves a target through MemberAccessor from the
 * base-32 name and fixes it in a ConstantCallSite typed ()long, and currentTime invokes its
 * target. Results and linkage errors are cached in a shared two-cell array, cell 0 for the call
 * site and cell 1 for the bootstrap handle, so a failure is rethrown on every later call rather
 * than retried.
 */
package de.quarinix.AACAdditionPro.check.movement;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class Deadline {
    /**
     * Stored as passed to the constructor and read by isExpired as a start point in the same units
     * currentTime returns.
     */
    final private long deadline;

    public Deadline(long length) {
        this.deadline = length;
    }

    public boolean isExpired(long duration) {
        // Strictly after: with deadline 1000 and duration 500, a time of 1500 is not expired but
        // 1501 is, the opposite of Checkpoint.isDue for the same numbers.
        return deadline + duration < currentTime();
    }

    // Caches the lazily linked call sites and method handles per cell, including linkage failures.
    private static final class Linkage {
        private final Object value;
        private final LinkageError error;
        Linkage(Object salt0, LinkageError salt1) {
            this.value = salt0;
            this.error = salt1;
        }
        /**
         * Cell 0 holds the currentTime call site and cell 1 the bootstrap handle; null means not
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage cached = new Linkage(value, error);
            Linkage current;
            // When compareAndSet fails, the cell already holds another thread's entry and that
            // entry is returned instead; the loop only repeats if the cell still reads null.
            do {
                if (cells.compareAndSet(cell, null, cached)) {
                    current = cached;
                    break;
                }
                current = cells.get(cell);
            } while (current == null);
            return current;
        }

        /**
         * A cached failure is rethrown on each use instead of retrying the link.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object constant(MethodHandle meth, Object... arguments) {
            try {
                // Needs a handle taking at least two parameters with a Lookup first; the identity
                // handle of the class in arguments[2] casts the result to that class.
                if (meth.type().parameterCount() < 2 || meth.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle lookup = MethodHandles.identity((Class<?>) arguments[2]);
                return lookup.invoke(meth.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object site(MethodHandle meth, Object lookup, Object name, Object type) {
            try {
                Object callSite = meth.invokeWithArguments(lookup, name, type);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                // The target must match the requested type exactly, because currentTime calls it
                // with invokeExact as ()long.
                if (!((CallSite) callSite).getTarget().type().equals(type))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that already is a LinkageError is returned directly; otherwise the exception
            // type picks the subtype, for example NoSuchFieldException becomes NoSuchFieldError.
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
            throw (T) x;
        }
    }

    private static MethodType timeType() {
        final Class<?>[] nullType = new Class<?>[]{};
        return MethodType.methodType(long.class, nullType);
    }

    private static MethodType bootstrapType() {
        final Class<?>[] bootstrapType = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, bootstrapType);
    }

    /**
     * Cell 1 caches the handle to bootstrap. If two threads race here, both may do the lookup, but only
     * the first result is kept.
     */
    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            // The lookup alone is guarded; if it fails, the failure is cached and handle stays
            // null, so the success branch below is skipped.
            MethodHandle handle = null;
            try {
                final MethodType bootstrapType = bootstrapType();
                handle = MethodHandles.lookup().findStatic(Deadline.class, "bootstrap", bootstrapType);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
            if (handle != null) {
                linked = Linkage.keep(1, handle, null);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Bootstrap: resolves the target method by its base-32 encoded id and binds it to a constant call site.
    private static Object bootstrap(Object lookup, Object name, Object type) {
        // The name is parsed as a base-32 integer, MemberAccessor.findMethod maps it to a Method,
        // and the unreflected handle is adapted to the requested type.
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

    private static long currentTime() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            // As in getHandle, a failed link is cached in cell 0, leaving callSite null so only
            // the success branch or the error branch stores an entry.
            CallSite callSite = null;
            try {
                Object site = Linkage.site(getHandle(), MethodHandles.lookup(), "1o47r26", timeType());
                callSite = (CallSite) site;
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
            if (callSite != null) {
                linked = Linkage.keep(0, callSite, null);
            }
        }
        try {
            // The (long) cast makes the descriptor ()long, which invokeExact requires; anything
            // the target throws is rethrown unchanged through pass.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
}
