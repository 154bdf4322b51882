/*
 * Keeps a growable table of rows, where each row is a list and any non-negative row index can be
 * written. The row operations do not call list methods directly. Each one goes through a private
 * helper that builds a call site on first use, stores it in its own slot of LinkageCell.cells, and
 * then calls the target with invokeExact. Every call site comes from bootstrapSite, which resolves
 * its target through Reflector.findMethod. A linking failure is stored in the same slot and thrown
 * again on each later call, so a failed link is never retried.
 */
package de.quarinix.AACAdditionPro.network.invoke;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The outer raw list holds the rows, and each element is itself an ArrayList.
 */
@SuppressWarnings("rawtypes")
public final class CallSiteTable extends ArrayList {

    /**
     * Creates any missing rows first so that get(row) cannot go out of range. It then adds the
     * value and returns {row, index}, where the index is the one indexOfElement reports for that
     * value in the row.
     */
    public int[] appendToRow(int row, Object value) {
        ensureRows(row);
        addElement((ArrayList) get(row), value);
        return new int[]{row, indexOfElement((ArrayList) get(row), value)};
    }

    /**
     * Pads the row with nulls until idx is a valid position, then stores the value there. For
     * example, with a row of size 2 and idx 4, three nulls are added (sizes 3, 4 and 5) and
     * position 4 is then set.
     */
    public int[] setInRow(int row, int idx, Object value) {
        ensureRows(row);
        ArrayList list = (ArrayList) get(row);
        while (idx >= sizeOf(list)) addPadding(list, null);
        setElement(list, idx, value);
        return new int[]{row, idx};
    }

    /**
     * Appends empty rows until size() exceeds row. From an empty table, row 2 adds three rows. A
     * negative row adds nothing.
     */
    private void ensureRows(int row) {
        while (row >= size()) add(new ArrayList());
    }

    // Bootstrap for the dynamic call sites: the call name is read as a base-32 member key.
    @SuppressWarnings("unused")
    private static Object bootstrapSite(Object ccLookup, Object ccName, Object ccType) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            MethodHandles.Lookup lookup = (MethodHandles.Lookup) ccLookup;
            String name = ((String) ccName);
            MethodType type = (MethodType) ccType;
            // The call name must parse as a base-32 integer, otherwise Integer.valueOf throws a
            // NumberFormatException that is not wrapped by the catch below. The Method found is
            // turned into a handle with the caller's lookup.
            MethodHandle handle = lookup.unreflect(Reflector.findMethod(Integer.valueOf(name, 32)));
            // asType adapts the handle to the exact call-site type, which the helpers' invokeExact
            // calls need. A ConstantCallSite keeps that target fixed for good.
            return new ConstantCallSite(handle.asType(type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Uses slot 0. A LinkageError from linking is stored rather than thrown here, so every call,
     * including this first one, reaches it through cell.get().
     */
    private static boolean addElement(Object ccRowList, Object ccValue) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = LinkageCell.keep(0,
                                        LinkageCell.site(
                                                bootstrap,
                                                MethodHandles.lookup(),
                                                "",
                                                booleanPairType()),
                                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            // invokeExact needs the target to be exactly (Object, Object)boolean. LinkageCell.site
            // has already checked that the target's type equals the requested type.
            return (boolean) site.getTarget().invokeExact(ccRowList, ccValue);
        } catch (Throwable t) {
            // pass throws the original Throwable unchanged, even a checked one, instead of
            // wrapping it.
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Slot 1 holds the single bootstrap handle shared by all five helpers, so it is looked up at
     * most once per successful race.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle =
                        MethodHandles.lookup().findStatic(CallSiteTable.class,
                                                          "",
                                                          bootstrapType());
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into a LinkageError so that it can be cached and
                // thrown again like any other linking error.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Object, Object, Object)Object matches the parameters of bootstrapSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Shared by addElement and addPadding, whose call sites both take a row and a value and return
     * a boolean.
     */
    private static MethodType booleanPairType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, params);
    }

    /**
     * Uses slot 2. It follows the same build-once pattern as addElement, but its site returns an
     * int.
     */
    private static int indexOfElement(Object ccRowList, Object ccValue) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = LinkageCell.keep(2,
                                        LinkageCell.site(
                                                bootstrap,
                                                MethodHandles.lookup(),
                                                "",
                                                intPairType()),
                                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (int) site.getTarget().invokeExact(ccRowList, ccValue);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType intPairType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * Uses slot 3, and its site takes only the row.
     */
    private static int sizeOf(Object ccRowList) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = LinkageCell.keep(3,
                                        LinkageCell.site(
                                                bootstrap,
                                                MethodHandles.lookup(),
                                                "",
                                                sizeType()),
                                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (int) site.getTarget().invokeExact(ccRowList);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType sizeType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * Uses slot 4. setInRow calls it with a null value for each padding position it adds.
     */
    private static boolean addPadding(Object ccRowList, Object ccOff) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = LinkageCell.keep(4,
                                        LinkageCell.site(
                                                bootstrap,
                                                MethodHandles.lookup(),
                                                "",
                                                booleanPairType()),
                                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (boolean) site.getTarget().invokeExact(ccRowList, ccOff);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Uses slot 5. The index is passed as a primitive int, so setType declares int in the middle
     * position to keep invokeExact matching.
     */
    private static Object setElement(Object ccRowList, int ccIdx, Object ccValue) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = LinkageCell.keep(5,
                                        LinkageCell.site(
                                                bootstrap,
                                                MethodHandles.lookup(),
                                                "",
                                                setType()),
                                        null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            return (Object) site.getTarget().invokeExact(ccRowList, ccIdx, ccValue);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodType setType() {
        Class<?>[] params = {Object.class, int.class, Object.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Immutable holder for one slot, containing either a linked value or the LinkageError met
     * while linking it.
     */
    private static final class LinkageCell {

        /**
         * Six slots, 0 to 5, each owned by one helper. A new helper needs a slot below this
         * length.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first cell stored wins. The cell returned is
         * whatever the slot holds, which may be another thread's cell, even one holding an error
         * when this thread had succeeded.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error on each call, so a failed link never yields a null value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * xs is the lookup, the name and the MethodType. The result must be a CallSite whose
         * target type equals xs[2]. Errors pass through as they are, and any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... xs) {
            try {
                Object result = bootstrap.invokeWithArguments(xs);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                MethodType mt = ((CallSite) result).getTarget().type();
                if (!mt.equals(xs[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first being a Lookup. Its
         * result is passed through an identity handle of the class in xs[2]. A result that does
         * not convert to that class fails with a ClassCastException, which is wrapped in a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... xs) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>) xs[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(xs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps each reflective exception to its matching LinkageError subtype, and to
         * IncompatibleClassChangeError otherwise. An existing LinkageError cause is returned as it
         * is. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
         * cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * T is inferred as RuntimeException at each call site, so checked exceptions need no
         * declaration. The declared return type lets callers write "throw pass(t)" as a statement
         * that ends the method.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
