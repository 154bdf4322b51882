/*
 * Keeps a stack of PlacementSample objects and a timestamp, and reaches every helper it needs (the
 * time source, the stack operations, the sample accessors and the block comparison) through call
 * sites it links lazily itself rather than through direct calls. Each private static helper owns
 * one slot of CallSiteLinker.cells. On first use the helper asks bootstrap, via bootstrapHandle,
 * for a ConstantCallSite built from a base-32 member index and a MethodType, and caches that site
 * or the linkage failure. Later calls invoke the cached target with invokeExact. addAndCheck grows
 * the stack, averageDistance drains it, and getScore is left to subclasses.
 */
package de.quarinix.AACAdditionPro.check.movement;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReferenceArray;

import de.quarinix.AACAdditionPro.reflection.sample.PlacementSample;
import org.bukkit.block.Block;

/**
 * This class represents a stack of {@link PlacementSample} together with a timestamp.
 */
public abstract class BlockHistory
{
    /**
     * Raw Stack, protected so subclasses can reach it; every access in this class goes through the
     * linked helpers, which receive it as a plain Object.
     */
    protected final Stack history = new Stack();
    /**
     * Zero until resetTimer first runs, so before that isTimedOut compares the threshold alone
     * against currentTime().
     */
    private long timestamp;

    /**
     * Compares the stored timestamp plus the given threshold with the current time.
     *
     * @param timeThreshold the value added to the stored timestamp
     *
     * @return true if the stored timestamp plus the threshold is before the current time
     */
    public boolean isTimedOut(long timeThreshold)
    {
        // Example: timestamp 1000 and threshold 500 give true only once currentTime() returns more
        // than 1500; a result of exactly 1500 still counts as not timed out.
        return this.timestamp + timeThreshold < currentTime();
    }

    /**
     * This method resets the timer to now.
     */
    public void resetTimer()
    {
        // Uses cell 13 rather than cell 0, although both link the same name and type, so the two
        // time reads keep separately cached call sites.
        this.timestamp = currentTimeForReset();
    }

    /**
     * This method adds the given sample to history if the history is empty or the block check passes,
     * and checks whether the history is above a certain threshold
     *
     * @param placementSample     to add to the history
     * @param thresholdValue      for the size of the history
     * @param sameAndOppositeFace passed on to the block check
     *
     * @return true if the history is above the limit, else false
     */
    public boolean addAndCheck(PlacementSample placementSample, int thresholdValue, boolean sameAndOppositeFace)
    {
        // The first sample is pushed unconditionally. After that, the block from the top sample
        // and the block from the new one go to isDuplicate, and the new sample is pushed only when
        // it returns true. Because || short-circuits, peek runs only when isEmpty returned false.
        // A rejected sample is dropped without touching the stack.
        if (isEmpty(this.history) || isDuplicate(blockOf((PlacementSample) peek(this.history)), blockOfSample(placementSample), sameAndOppositeFace)) {push(this.history, placementSample);}

        // Strictly greater: with threshold 3 the result turns true once four samples are held. The
        // size is also read after a rejected sample, so a call can return true without adding
        // anything.
        return size(this.history) > thresholdValue;
    }

    public abstract double getScore();

    /**
     * Empties the history and returns the mean time difference between consecutive samples.
     */
    protected double averageDistance()
    {
        PlacementSample lastSample  = null;
        int             amounts     = 0;
        double          sumDistance = 0;

        // Each pass takes one sample through pop. Only the first pass has no lastSample, so n
        // passes add n - 1 differences to sumDistance.
        while (!isEmptyAgain(this.history)) {
            PlacementSample poppedSample = (PlacementSample) pop(this.history);
            if (lastSample != null) {
                // Subtracts the just-popped sample's value from the previously popped one's.
                // Example: values 300, then 200, then 50 add 100 + 150 = 250 over two pairs.
                sumDistance += timeOf(lastSample) - timeOfNext(poppedSample);
                amounts++;
            }
            lastSample = poppedSample;
        }

        // amounts counts pairs, not samples, so this is the mean difference; for the example
        // above, 250 / 2 = 125.0.
        return (sumDistance / amounts);
    }

    /**
     * Bootstrap for every call site in this class. caller must be a Lookup, name a base-32 integer
     * handed to MemberAccessor.findMethod, and type the exact MethodType the call site will be
     * invoked with. The ConstantCallSite fixes the target after the first link.
     */
    private static Object bootstrap(Object caller, Object name, Object type) {
        try {
            if (false) {
                throw new ClassNotFoundException();
            }
            // The name is parsed in radix 32 to pick the member, unreflect makes a handle through
            // the caller's Lookup, and asType adapts it to the call site's exact type so
            // invokeExact in the helpers matches. A NumberFormatException or a failing asType
            // escapes here and is wrapped by CallSiteLinker.link.
            return new ConstantCallSite(MethodHandles.Lookup.class.cast(caller).unreflect(MemberAccessor.findMethod(Integer.parseInt(String.class.cast(name), 32))).asType(MethodType.class.cast(type)));
        } catch (ClassNotFoundException | IllegalAccessException reason) {
            throw new BootstrapMethodError(reason);
        }
    }

    private static long currentTime() {
        // Cell 0 is read without a lock; two threads may both link, but keep stores only the first
        // result and both continue with the stored one.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are the Lookup, the name and the MethodType, in the order
                // bootstrap expects; link checks the returned target's type against the third.
                linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longNoArgsType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached too, so every later call rethrows that same error
                // instead of linking again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the symbolic type to match longNoArgsType exactly, which the
            // (long) cast and the empty argument list provide; changing either makes the call fail
            // with WrongMethodTypeException.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            // pass rethrows any Throwable, checked or not, unchanged; the throw keyword only tells
            // the compiler that control ends here.
            throw CallSiteLinker.pass(error);

        }
    }

    /**
     * The single bootstrap handle is shared by all call sites through cell 1. findStatic must name
     * bootstrap with exactly bootstrapType's signature, so renaming bootstrap or changing its parameters breaks
     * every call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // The Lookup is created in this class, which is what lets findStatic reach the
                // private bootstrap.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BlockHistory.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // Returns the cached handle, or get throws the stored error.
        return MethodHandle.class.cast(linked.get());
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType longNoArgsType() {
        final Class<?>[] parameters = { };
        return MethodType.methodType(long.class, parameters);
    }

    private static long currentTimeForReset() {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "1o47r26", longNoArgsType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    /**
     * Cells 2 and 3 pass the same name and type, so timeOf and timeOfNext bootstrap with identical
     * arguments yet cache separately.
     */
    private static long timeOf(Object sample) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-joe4th", objectToLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            // sample is declared Object so the call matches objectToLongType's (Object)long
            // exactly; a PlacementSample-typed parameter here would not.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToLongType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(long.class, parameters);
    }

    private static long timeOfNext(Object sample) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-joe4th", objectToLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    /**
     * antiLinear carries addAndCheck's sameAndOppositeFace flag; it must stay a primitive boolean
     * to match objectObjectBooleanToBooleanType.
     */
    private static boolean isDuplicate(Object first, Object second, boolean antiLinear) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-bv44ud", objectObjectBooleanToBooleanType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, antiLinear);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectObjectBooleanToBooleanType() {
        final Class<?>[] parameters = { Object.class, Object.class, boolean.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * The stack goes in as Object and the result comes back as Object, so averageDistance casts it
     * to PlacementSample, and any other type fails there with ClassCastException.
     */
    private static Object pop(Object stack) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-1fdi4ti", objectToObjectType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(stack));
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToObjectType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * isEmptyAgain and isEmpty (cell 11) pass the same name and type; averageDistance uses this
     * one and addAndCheck the other.
     */
    private static boolean isEmptyAgain(Object stack) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-ere4to", objectToBooleanType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(stack);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToBooleanType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    private static Object peek(Object stack) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "1sdvr29", objectToObjectType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(stack));
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    /**
     * addAndCheck ignores the returned Object.
     */
    private static Object push(Object stack, Object value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-e3u4uc", objectObjectToObjectType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(stack, value));
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectObjectToObjectType() {
        final Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int size(Object stack) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-1u5u4ub", objectToIntType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            // The (int) cast fixes the symbolic return type to int, matching objectToIntType.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(stack);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToIntType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * blockOf and blockOfSample (cell 12) link the same name and type; addAndCheck uses one for
     * the stacked sample and the other for the new one.
     */
    private static Block blockOf(Object sample) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "1d73r1i", objectToBlockType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (Block) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToBlockType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Block.class, parameters);
    }

    private static boolean isEmpty(Object stack) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-ere4to", objectToBooleanType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(stack);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static Block blockOfSample(Object sample) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "1d73r1i", objectToBlockType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (Block) ((CallSite) linked.get()).getTarget().invokeExact(sample);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    /**
     * Holds one cached link result or linkage failure per cell. A cell never changes after its
     * first successful compareAndSet, so callers see each call site linked once.
     */
    private static final class CallSiteLinker {

        /**
         * Fourteen cells cover indices 0 to 13, each owned by exactly one helper above; a new
         * helper needs a new index and a larger array, or the index lookup fails.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);

        final Object value;

        /**
         * Non-null only for a failed link, in which case value is null.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {

            // compareAndSet succeeds only on an empty cell, so a losing thread's value or error is
            // discarded and the winner's entry is returned.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));

            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Throws the same error instance on every call, so a failed cell never retries.
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // Failed checks here throw RuntimeExceptions, which the Throwable catch below
                // wraps in BootstrapMethodError; Errors thrown by bootstrap pass through
                // unwrapped.
                if (!(CallSite.class.isInstance(made))) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the helper passed; for example, currentTime's
                // site must come back with a ()long target.
                if (!((CallSite) CallSite.class.cast(made)).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error bsme) {
                throw bsme; } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(Class.class.cast(arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bsme) {
                throw bsme; } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception. A reason whose cause is already a LinkageError returns that cause
         * unchanged. Any other type becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            error.initCause((reason.getCause() == null) ? reason : reason.getCause());
            return error;
        }

        /**
         * The cast to the erased type parameter does nothing at run time, so a checked Throwable
         * leaves without being declared. No RuntimeException is ever returned; the return type
         * exists only so callers can write throw.
         */
        static <Thrown extends Throwable> RuntimeException pass(Throwable reason) throws Thrown {
            throw (Thrown) reason;
        }
    }
}
