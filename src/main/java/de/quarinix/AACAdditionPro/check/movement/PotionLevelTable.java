/*
 * Builds a static int array, stored through MemberAccessor under field id 610921552 and sized by
 * the length of the array getChecks returns. It then writes 1, 2, 3 and 4 at the indexes that the
 * slot 2 to 5 targets compute from four Environment values read by other ids. PotionEffectLookup
 * reads the same field id and switches on these numbers, with an unwritten entry left at 0 and
 * falling to its default branch. Slots 2 to 5 here and slot 0 there all use the id string
 * "polqvq", so they resolve the same method id. Linking goes through the same slot and bootstrap
 * scheme as in PotionEffectLookup, with six slots.
 */
package de.quarinix.AACAdditionPro.check.movement;

import de.quarinix.AACAdditionPro.util.environment.Environment;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Lookup table with constant values for {@link PotionEffectLookup}, indexed by the ordinal of an {@link Environment}.
 */
final class PotionLevelTable
{
    static int[] levels;

    static {
        // The length comes from getChecks, so an index computed below that is at or past this
        // length throws ArrayIndexOutOfBoundsException. That is not a NoSuchFieldError, so no
        // catch below takes it, and it escapes this static block.
        MemberAccessor.setStaticFieldValue(610921552, new int[((Environment[])getChecks()).length]);

        // Only NoSuchFieldError is caught; this entry then stays 0 and the next try still runs.
        // Example: with length 5 and the four values giving 0, 2, 3 and 4, the table becomes [1,
        // 0, 2, 3, 4], and index 1 takes the default branch in findActiveEffect.
        try {
            ((int[]) MemberAccessor.getStaticFieldValue(610921552))[ordinalOf((Environment)MemberAccessor.getStaticFieldValue(1181674487))] = 1;
        } catch (final NoSuchFieldError error) {
        }

        // Slot 3 computes the index; the value 2 lands there, unless the read throws
        // NoSuchFieldError.
        try {
            ((int[]) MemberAccessor.getStaticFieldValue(610921552))[ordinalOf2((Environment)MemberAccessor.getStaticFieldValue(-1561269256))] = 2;
        } catch (final NoSuchFieldError error) {
        }

        // Slot 4 computes the index for value 3.
        try {
            ((int[]) MemberAccessor.getStaticFieldValue(610921552))[ordinalOf3((Environment)MemberAccessor.getStaticFieldValue(-1560548359))] = 3;
        } catch (final NoSuchFieldError error) {
        }

        // Slot 5 computes the index for value 4; since each entry has its own try, this write
        // happens even when the earlier ones failed.
        try {
            ((int[]) MemberAccessor.getStaticFieldValue(610921552))[ordinalOf4((Environment)MemberAccessor.getStaticFieldValue(-600445982))] = 4;
        } catch (final NoSuchFieldError error) {
        }
    }

    // Builds a call site for the method whose id is given as a base-32 string.
    private static Object bootstrap(Object caller, Object name, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            } else {
                String encodedId = (String) name;
                MethodType siteType = (MethodType) type;
                MethodHandles.Lookup lookup = (MethodHandles.Lookup) caller;
                // Radix-32 parse of the name; a leading minus sign gives a negative id, as in the
                // string slot 0 uses.
                Method method = MemberAccessor.findMethod(Integer.valueOf(encodedId, 32));
                // The handle is fixed to the requested type, and the call site never changes
                // target.
                return new ConstantCallSite(lookup.unreflect(method).asType(siteType));
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Reflective checked exceptions leave as BootstrapMethodError, a LinkageError that the
            // slot helpers cache.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Slot 0. The result is declared Object, and the static block casts it to Environment[].
     */
    private static Object getChecks() {
        PotionLevelTable.CallSiteLink linked = PotionLevelTable.CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                // Uses the ()Object site type, so whatever array the target returns reaches the
                // static block untyped.
                linked = PotionLevelTable.CallSiteLink.keep(0, PotionLevelTable.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "-p3250a", checksSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionLevelTable.CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the (Object) cast so the call's return type matches the ()Object
            // site exactly.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw PotionLevelTable.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap used to link every other slot. A failure is cached and
     * rethrown on each call.
     */
    private static MethodHandle getBootstrap() {
        PotionLevelTable.CallSiteLink linked = PotionLevelTable.CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                // The lookup must find bootstrap with exactly the (Object,Object,Object)Object
                // type.
                linked = PotionLevelTable.CallSiteLink.keep(1, MethodHandles.lookup().findStatic(PotionLevelTable.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = PotionLevelTable.CallSiteLink.keep(1, null, PotionLevelTable.CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = PotionLevelTable.CallSiteLink.keep(1, null, error);
            }
        }

        // Rethrows the stored LinkageError when linking the bootstrap failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {Object.class, Object.class, Object.class});
    }

    private static MethodType checksSiteType() {
        return MethodType.methodType(Object.class, new Class[0]);
    }

    private static int ordinalOf(Object receiver) {
        PotionLevelTable.CallSiteLink linked = PotionLevelTable.CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                // The first caller links, and keep lets just the first stored link survive a race
                // between threads.
                linked = PotionLevelTable.CallSiteLink.keep(2, PotionLevelTable.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "polqvq", ordinalSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionLevelTable.CallSiteLink.keep(2, null, error);
            }
        }

        try {
            // site() has already checked that the target type is exactly (Object)int.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionLevelTable.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Shared by slots 2 to 5, each taking an Environment as Object and returning the int used as
     * an index.
     */
    private static MethodType ordinalSiteType() {
        return MethodType.methodType(Integer.TYPE, new Class[] {Object.class});
    }

    private static int ordinalOf2(Object receiver) {
        PotionLevelTable.CallSiteLink linked = PotionLevelTable.CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                // Same id string as slot 2, but linked and cached separately in slot 3.
                linked = PotionLevelTable.CallSiteLink.keep(3, PotionLevelTable.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "polqvq", ordinalSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionLevelTable.CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionLevelTable.CallSiteLink.pass(thrown);
        }
    }

    private static int ordinalOf3(Object receiver) {
        PotionLevelTable.CallSiteLink linked = PotionLevelTable.CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = PotionLevelTable.CallSiteLink.keep(4, PotionLevelTable.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "polqvq", ordinalSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionLevelTable.CallSiteLink.keep(4, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionLevelTable.CallSiteLink.pass(thrown);
        }
    }

    private static int ordinalOf4(Object receiver) {
        PotionLevelTable.CallSiteLink linked = PotionLevelTable.CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = PotionLevelTable.CallSiteLink.keep(5, PotionLevelTable.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "polqvq", ordinalSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionLevelTable.CallSiteLink.keep(5, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionLevelTable.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same per-slot cell as in PotionEffectLookup, with six slots, 0 to 5.
     */
    private static final class CallSiteLink
    {
        static final AtomicReferenceArray<PotionLevelTable.CallSiteLink> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(6);
        }

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static PotionLevelTable.CallSiteLink keep(int cell, Object value, LinkageError error) {
            // The cell is kept only if the slot is still empty; the stored cell is returned either
            // way.
            cells.compareAndSet(cell, null, new PotionLevelTable.CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite callSite = (CallSite) made;
                // arguments[2] is the MethodType the slot asked for; a mismatch becomes
                // WrongMethodTypeException, wrapped below.
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error error) {
                // Errors pass through unwrapped, so a BootstrapMethodError reaches the helpers'
                // LinkageError catch as is.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstrap handles with two or more parameters whose first is
                // Lookup; any other handle gets a BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class returnType = (Class) arguments[2];
                    return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Default for reflective exceptions other than the three tested below.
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

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                // The new error has been given the original cause, or the exception itself when it
                // had none.
                return (LinkageError) error;
            }
        }

        /**
         * Rethrows any throwable without wrapping, since the erased cast to T is unchecked at run
         * time.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
