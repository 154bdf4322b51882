/*
 * Provides two queries on Bukkit locations. raycastDistance walks a BlockIterator from a location
 * along a direction and returns the distance to the first block whose type passes both isSolid and
 * isOccluding, or 0.0. isSolidAtOffset samples the single block reached by moving offset units
 * along the direction. Each private helper invokes its target through a ConstantCallSite rather
 * than calling it directly. On first use, the helper links that call site through bootstrap, which
 * resolves a member from a base-32 id via MemberResolver. It then keeps either the linked site or
 * the LinkageError in its own slot of CallSiteCache.cells, so later calls reuse the same outcome.
 */
package de.quarinix.AACAdditionPro.crypto4;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.Vector;

public final
class BlockRaycast
{
    /**
     * Both "no qualifying block within range" and "range truncates to zero" return 0.0. For
     * example, a scaleLength result of 0.9 becomes maxRange 0, and the method returns before any
     * block is visited.
     */
    public static
    double raycastDistance(final Location location, final Vector direction)
    {
        final double dirLength = vectorLength(direction);
        final int    maxRange  = (int) scaleLength(dirLength);
        if (maxRange <= 0) return 0.0D;

        // The iterator starts at the vector form of the location, with a yOffset of 0.0, and stops
        // after maxRange blocks.
        final BlockIterator iterator = new BlockIterator(getWorld(location), toVector(location), direction, 0.0D, maxRange);
        while (hasNext(iterator)) {
            final Block block = nextBlock(iterator);
            // The first block passing both checks ends the scan, so blocks further along the ray
            // are never examined. The distance is taken from that block's location to the original
            // start location.
            if (isSolid(block.getType()) && isOccluding(block.getType())) return distance(block.getLocation(), location);
        }

        // Reached only when the iterator runs out without a qualifying block.
        return 0.0D;
    }

    /**
     * The direction goes through cloneVector, then normalizeVector, then scaleVector by offset.
     * The location goes through cloneLocation before addVector applies that vector. The sampled
     * block's type is then tested.
     */
    public static
    boolean isSolidAtOffset(final Location location, final Vector direction, final double offset)
    {
        final Location sampleLoc = addVector(cloneLocation(location), scaleVector(normalizeVector(cloneVector(direction)), offset));
        final Material type      = getBlock(sampleLoc).getType();

        // isSolid2 and isOccluding2 link with the same encoded names as isSolid and isOccluding,
        // but in separate slots (10 and 17). Each pair is therefore linked and cached
        // independently.
        return isSolid2(type) && isOccluding2(type);
    }

    // Bootstrap method: resolves the member encoded as a base-32 id and binds it as a constant call site.
    private static
    Object bootstrap(final Object lookup, final Object owner, final Object type)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The name argument is parsed as a base-32 int, so a leading "-" yields a negative id.
            // asType adapts the resolved handle to the requested call-site type, which link later
            // requires to match exactly.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(MemberResolver.findMethod(Integer.valueOf((String) owner, 32)))
                                                                       .asType((MethodType) type));
        }
        catch (ClassNotFoundException | IllegalAccessException e) {
            // Wrapping in BootstrapMethodError, itself a LinkageError, lets the helpers'
            // LinkageError handlers cache this failure like any other link error.
            throw new BootstrapMethodError(e);
        }
    }

    private static
    double scaleLength(final double length)
    {
        // Slot 0 belongs to this helper alone. A null slot means linking has not been attempted
        // yet.
        CallSiteCache callSite = CallSiteCache.cells.get(0);
        if (callSite == null) {
            try {
                // The arguments reach bootstrap in the order lookup, name, type. The type
                // doubleToDouble must equal the exact signature used by invokeExact below.
                callSite = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-6qab1o", doubleToDouble()), null);
            }
            catch (LinkageError error) {
                // A link failure is stored instead of a site, so every later call rethrows the
                // same error from get without relinking.
                callSite = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (double) cast and the primitive double argument to match the
            // site type (double)double exactly. Otherwise it throws WrongMethodTypeException.
            return (double) ((CallSite) callSite.get()).getTarget().invokeExact(length);
        }
        catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged and unwrapped, including checked
            // exceptions.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodHandle bootstrapHandle()
    {
        // Slot 1 holds the MethodHandle for bootstrap itself, not a call site, and every other
        // helper shares it.
        CallSiteCache callSite = CallSiteCache.cells.get(1);
        if (callSite == null) {
            try {
                // The lookup type must match bootstrap's signature exactly (Object, Object, Object) to
                // Object, or findStatic fails.
                callSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BlockRaycast.class, "bootstrap", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError so they can be cached like
                // link errors. For example, a NoSuchMethodException is stored as a
                // NoSuchMethodError.
                callSite = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(1, null, error);
            }
        }
        // Returns the cached handle, or throws the cached error on every call after a failed
        // lookup.
        return (MethodHandle) callSite.get();
    }

    private static
    MethodType bootstrapType()
    {
        // Mirrors bootstrap's (Object, Object, Object) to Object signature. The lookup, encoded
        // name and MethodType therefore pass through link's Object varargs unchanged.
        return MethodType.methodType(Object.class, new Class<?>[] {Object.class, Object.class, Object.class});
    }

    private static
    MethodType doubleToDouble()
    {
        return MethodType.methodType(double.class, new Class<?>[] {double.class});
    }

    private static
    double vectorLength(final Object vector)
    {
        // Slot 2. The parameter is typed Object so that the call matches objectToDouble under
        // invokeExact.
        CallSiteCache callSite = CallSiteCache.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-gu2b1j", objectToDouble()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (double) ((CallSite) callSite.get()).getTarget().invokeExact(vector);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectToDouble()
    {
        return MethodType.methodType(double.class, new Class<?>[] {Object.class});
    }

    private static
    World getWorld(final Object location)
    {
        // Slot 3. The result is cast to World, matching the return type declared by objectToWorld.
        CallSiteCache callSite = CallSiteCache.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "dqrkuf", objectToWorld()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (World) ((CallSite) callSite.get()).getTarget().invokeExact(location);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectToWorld()
    {
        return MethodType.methodType(World.class, new Class<?>[] {Object.class});
    }

    private static
    Vector toVector(final Object location)
    {
        // Slot 4. It shares objectToVector with normalizeVector and cloneVector, but each of the
        // three keeps its own slot.
        CallSiteCache callSite = CallSiteCache.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-1u1ub1m", objectToVector()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (Vector) ((CallSite) callSite.get()).getTarget().invokeExact(location);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectToVector()
    {
        return MethodType.methodType(Vector.class, new Class<?>[] {Object.class});
    }

    private static
    boolean hasNext(final Object iterator)
    {
        // Slot 5. The boolean result type comes from objectToBoolean, which isSolid, isOccluding
        // and their duplicates also use.
        CallSiteCache callSite = CallSiteCache.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-1d42b1n", objectToBoolean()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(iterator);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectToBoolean()
    {
        return MethodType.methodType(boolean.class, new Class<?>[] {Object.class});
    }

    private static
    boolean isSolid(final Object type)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(6, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "b51kub", objectToBoolean()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(type);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    Block nextBlock(final Object iterator)
    {
        // Slot 7. raycastDistance calls this only after hasNext returned true for the same
        // iterator.
        CallSiteCache callSite = CallSiteCache.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(7, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-tqb1c", objectToBlock()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (Block) ((CallSite) callSite.get()).getTarget().invokeExact(iterator);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectToBlock()
    {
        return MethodType.methodType(Block.class, new Class<?>[] {Object.class});
    }

    private static
    boolean isOccluding(final Object type)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(8, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "1qpkvm", objectToBoolean()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(type);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    double distance(final Object a, final Object b)
    {
        // Slot 9. It is the only two-argument double site. Arguments are passed in the order
        // given, and raycastDistance supplies the block location first.
        CallSiteCache callSite = CallSiteCache.cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(9, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "1ibvkvl", objectPairToDouble()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (double) ((CallSite) callSite.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectPairToDouble()
    {
        return MethodType.methodType(double.class, new Class<?>[] {Object.class, Object.class});
    }

    private static
    boolean isSolid2(final Object type)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(10, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "b51kub", objectToBoolean()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(type);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    Block getBlock(final Object location)
    {
        // Slot 11. It shares objectToBlock with nextBlock but links a different encoded name.
        CallSiteCache callSite = CallSiteCache.cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(11, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "1ng3kvj", objectToBlock()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (Block) ((CallSite) callSite.get()).getTarget().invokeExact(location);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    Location addVector(final Object location, final Object vector)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(12);
        if (callSite == null) {
            try {
                // Slot 12. It takes two Object arguments, location then vector, and returns a
                // Location.
                callSite = CallSiteCache.keep(12, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-1edkb14", objectPairToLocation()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (Location) ((CallSite) callSite.get()).getTarget().invokeExact(location, vector);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectPairToLocation()
    {
        return MethodType.methodType(Location.class, new Class<?>[] {Object.class, Object.class});
    }

    private static
    Location cloneLocation(final Object location)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(13);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(13, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "-16hub0g", objectToLocation()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (Location) ((CallSite) callSite.get()).getTarget().invokeExact(location);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectToLocation()
    {
        return MethodType.methodType(Location.class, new Class<?>[] {Object.class});
    }

    private static
    Vector scaleVector(final Object direction, final double offset)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(14);
        if (callSite == null) {
            try {
                // Slot 14. The second parameter stays a primitive double, because
                // objectDoubleToVector declares double and invokeExact does not box.
                callSite = CallSiteCache.keep(14, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "607kvh", objectDoubleToVector()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (Vector) ((CallSite) callSite.get()).getTarget().invokeExact(direction, offset);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    MethodType objectDoubleToVector()
    {
        return MethodType.methodType(Vector.class, new Class<?>[] {Object.class, double.class});
    }

    private static
    Vector normalizeVector(final Object direction)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(15);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(15, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "10hkvi", objectToVector()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (Vector) ((CallSite) callSite.get()).getTarget().invokeExact(direction);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    Vector cloneVector(final Object direction)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(16);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(16, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "kd1kvn", objectToVector()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (Vector) ((CallSite) callSite.get()).getTarget().invokeExact(direction);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static
    boolean isOccluding2(final Object type)
    {
        CallSiteCache callSite = CallSiteCache.cells.get(17);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(17, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "1qpkvm", objectToBoolean()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) callSite.get()).getTarget().invokeExact(type);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Each immutable cell holds either a linked value or the LinkageError from linking it, never a
     * mix that changes later.
     */
    private static final class CallSiteCache
    {
        /**
         * There are 18 slots, indexes 0 through 17, one per helper, with slot 1 reserved for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(18);
        final         Object                             value;
        final         LinkageError                       error;

        CallSiteCache(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static
        CallSiteCache keep(final int index, final Object value, final LinkageError error)
        {
            // compareAndSet installs a cell only if the slot is still empty. When two threads link
            // at once, the first stored cell wins, and both callers receive it because the slot is
            // re-read rather than the new cell returned.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get()
        {
            // A stored error is rethrown on every access, so a call site that failed to link stays
            // failed.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static
        Object link(final MethodHandle bootstrap, final Object... args)
        {
            try {
                // args must hold the lookup, the encoded name and the MethodType in that order,
                // since args[2] is compared against the target type next.
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // An exact type match is required here because every caller uses invokeExact on
                // the target.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                // Errors, including LinkageErrors from bootstrap, pass through unchanged so the
                // callers' LinkageError handlers can cache them.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static
        Object linkConstant(final MethodHandle bootstrap, final Object... args)
        {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static
        LinkageError failure(final ReflectiveOperationException exception)
        {
            // If the reflective exception already wraps a LinkageError, that error is returned
            // unchanged.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // The exception types tested here are distinct, so at most one override applies.
            // Anything else stays IncompatibleClassChangeError.
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T
        {
            // T is inferred as an unchecked type at each call site, so no checked exception has to
            // be declared. Callers write "throw pass(...)" only to satisfy flow analysis, because
            // this method never returns normally.
            throw (T) throwable;
        }
    }
}
