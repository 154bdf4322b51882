/*
 * Scores a player's block placements by draining a stack of placement samples and averaging the
 * weighted differences between the timestamps of consecutive samples. getScore reads the stack
 * through CallDispatcher.readField and reaches each sample operation through a static helper that
 * links a method-handle call site the first time it is used. Each helper gets the bootstrap handle
 * from bootstrapHandle, builds the site with CallSiteCell.site, and stores the site, or the
 * LinkageError it threw, in its own slot of CallSiteCell.cells. Slot 1 holds the bootstrap handle
 * that all helpers share, and slots 0 and 2 to 5 each hold one call site. Later calls reuse the
 * stored site, or rethrow the stored error, without linking again.
 */
package de.quarinix.AACAdditionPro.data;

import de.quarinix.AACAdditionPro.check.movement.BlockHistory;
import de.quarinix.AACAdditionPro.reflection.sample.PlacementSample;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class AverageSpacingCheck extends BlockHistory
{
    PlayerCheckData owner;

    AverageSpacingCheck(PlayerCheckData owner)
    {
    }

    @Override
    public double getScore()
    {
        double sum = 0.0;
        // amount counts pairs, not samples: n popped samples give n - 1 terms. With zero or one
        // sample amount stays 0, and 0.0 / 0 yields NaN.
        int amount = 0;
        // Holds the sample popped in the previous iteration; null marks the first iteration, which
        // only stores the sample and adds no term.
        PlacementSample placementSample = null;
        // Drains the stack: every sample is popped, so the history is empty after a call and a
        // second call sees no samples.
        while (!isEmpty((Stack) CallDispatcher.readField(this, -932952316))) {
            PlacementSample placementSample2 = (PlacementSample) pop((Stack) CallDispatcher.readField(this, -932952316));
            if (placementSample != null) {
                double weight = 1.0;
                // The spacing is a byte, so adding 1 gives i in the range -127 to 128, which fits
                // a short. Example: spacing 0 gives i = 1 and weight 1.01; spacing 3 gives i = 4
                // and weight 1.5; spacing 7 gives i = 8 and weight 2.3; a negative spacing gives i
                // = 0 or less, matches no branch and keeps weight 1.0.
                short i = (short) (getSpacing(placementSample2) + 1);
                if (i == 1) {
                    // With a timestamp difference of 50, this branch adds 50 * 1.01 = 50.5 to sum.
                    weight = 1.01;
                } else if (i >= 2 && i <= 6) {
                    weight = 1.5;
                } else if (i == 7) {
                    weight = 1.55;
                } else if (i == 8) {
                    weight = 2.3;
                } else if (i > 8) {
                    // Any i from 9 up to 128 uses the top weight 3.0.
                    weight = 3.0;
                }

                // Multiply the difference between the timestamps with the weight
                sum += (previousTimestamp(placementSample) - currentTimestamp(placementSample2)) * weight;
                // Add one to the amount
                amount++;
            }
            // The sample just popped becomes the earlier side of the next pair, so every sample
            // except the first and last popped takes part in two terms.
            placementSample = placementSample2;
        }
        // Return the mathematical mean value
        return sum / amount;
    }

    // Bootstrap: resolves the target method from its base-32 id and adapts it to the call site type.
    private static Object bootstrap(Object lookup, Object name, Object type)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // name is parsed as a base-32 integer; a malformed id throws NumberFormatException,
            // which this catch does not handle and CallSiteCell.site wraps. The resolved Method is
            // unreflected with the caller's lookup and adapted by asType, so the target's type
            // equals the type that site checks.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.resolveMethod(Integer.valueOf((String) name, 32)))
                    .asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException exception) {
            // BootstrapMethodError is a LinkageError, so site rethrows it unchanged and the
            // calling helper stores it in its slot.
            throw new BootstrapMethodError(exception);
        }
    }

    /**
     * Slot 0. invokeExact needs the static types to match isEmptyType exactly, so the argument
     * must stay typed Object and the result must be cast to boolean, or the call throws
     * WrongMethodTypeException.
     */
    private static boolean isEmpty(Object stack)
    {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same time, both may run the bootstrap, but keep
                // stores only the first cell and both go on with that one.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "-dsje5h", isEmptyType()), null);
            } catch (LinkageError error) {
                // A failed link is remembered, so every later call rethrows the same error instead
                // of linking again.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(stack);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                // findStatic succeeds only while bootstrapType matches the declared signature of
                // bootstrap, (Object, Object, Object) returning Object.
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AverageSpacingCheck.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure,
                // so they can be stored like other link errors.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // Throws the stored error when the lookup failed; helpers call this inside their
        // LinkageError catch, so the error is then also stored in the helper's own slot.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType isEmptyType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 2; the target's result is returned as Object, and getScore casts it to PlacementSample.
     */
    private static Object pop(Object stack)
    {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "-1e6le5e", popType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(stack);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType popType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 3; after asType the target must return a byte, and getScore widens it to compute i.
     */
    private static byte getSpacing(Object sample)
    {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "-1tu5e5j", spacingType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (byte) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType spacingType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(byte.class, parameters);
    }

    /**
     * Slot 4; its long result is the left side of the difference in getScore.
     */
    private static long previousTimestamp(Object sample)
    {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "1upmhqg", timestampType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType timestampType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Slot 5 passes the same id and type as previousTimestamp but is linked and cached separately.
     */
    private static long currentTimestamp(Object sample)
    {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "1upmhqg", timestampType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Lazily linked call site (or the linkage error) per slot.
    private static final class CallSiteCell
    {
        /**
         * Six slots, indexed 0 to 5 by the helpers above; a null slot means the helper has not
         * linked yet.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet from null makes the first stored cell win for good; reading the slot
            // again returns that winner, which may not be the cell built by this call.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // The error takes precedence over the value and is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // arguments are the lookup, the name and the type, in that order, matching the
                // parameters of bootstrap; arguments[2] is the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, because
                // invokeExact in the helpers would otherwise fail on every call.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors such as BootstrapMethodError pass through unchanged; any other Throwable,
                // including a NumberFormatException from bootstrap, is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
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

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError that is already the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below pick a closer subtype for
            // access, missing-method and missing-field failures.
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
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // Rethrows any Throwable without wrapping it: at the call sites T is inferred as
            // RuntimeException, so checked exceptions from invokeExact escape unchecked. The
            // declared return type lets callers write throw pass(...), although the method never
            // returns normally.
            throw (T) thrown;
        }
    }
}
