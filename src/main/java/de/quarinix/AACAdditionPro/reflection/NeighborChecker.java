/*
 * Answers block adjacency questions. It tests whether block2 is one step from block1 along a
 * listed face, and counts the non-empty blocks around one block. The face lists and both block
 * predicates come from call sites built lazily by bootstrap. bootstrap asks MemberResolver for the
 * target method by a base-32 id taken from the site name. CallSiteCache keeps each built site, or
 * the LinkageError from building it, in one of five atomic cells, so every later call reuses the
 * first outcome.
 */
package de.quarinix.AACAdditionPro.reflection;

import com.google.common.collect.ImmutableList;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Block adjacency helpers. The face lists are built once in the static block and read back through
 * MemberResolver slots.
 */
public final class NeighborChecker
{
    private static List horizontalFaces;
    private static List neighborFaces;

    static {
        // Runs at class initialisation, so the first use of the class bootstraps cells 0, 1 and 2.
        // An error raised while building the lists makes initialisation fail. The six-face list
        // reuses the same four faces after two others.
        MemberResolver.setStaticField(-1382726319,
                siteHorizontalFaces((BlockFace) MemberResolver.getStaticField(-1711913649), (BlockFace) MemberResolver.getStaticField(1443186000), (BlockFace) MemberResolver.getStaticField(-179681955),
                (BlockFace) MemberResolver.getStaticField(-703904418)));
        MemberResolver.setStaticField(-1292024494,
                siteNeighborFaces((BlockFace) MemberResolver.getStaticField(-1411824292), (BlockFace) MemberResolver.getStaticField(787301721), (BlockFace) MemberResolver.getStaticField(-1711913649),
                (BlockFace) MemberResolver.getStaticField(1443186000), (BlockFace) MemberResolver.getStaticField(-179681955), (BlockFace) MemberResolver.getStaticField(-703904418)));
    }

    /**
     * Returns false at once when the first resolved predicate rejects the two worlds. Otherwise it
     * returns true if one step from block1 along any face of the chosen list lands on a block the
     * second predicate matches with block2. horiz selects the four-face list, otherwise the
     * six-face one.
     */
    public static boolean isConnected(final Block block1, final Block block2, final boolean horiz) {
        if (!siteSameWorld(block1.getWorld(), block2.getWorld())) return false;
        final List<BlockFace> directions = (List<BlockFace>) (horiz ? MemberResolver.getStaticField(-1382726319) : MemberResolver.getStaticField(-1292024494));
        for (final BlockFace dir : directions) {
            if (siteSameBlock(block1.getRelative(dir), block2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts listed faces whose adjacent block is not empty, giving 0-4 with horiz and 0-6
     * without, so the byte cannot overflow.
     */
    public static byte countNeighbors(final Block block, final boolean horiz) {
        byte neighbors = 0;
        final List<BlockFace> directions = (List<BlockFace>) (horiz ? MemberResolver.getStaticField(-1382726319) : MemberResolver.getStaticField(-1292024494));
        for (final BlockFace dir : directions) {
            if (!block.getRelative(dir).isEmpty())
                neighbors++;
        }
        return neighbors;
    }

    /**
     * Shared bootstrap for every site. It parses the site name as a base-32 int (a leading '-' is
     * allowed), has MemberResolver.findMethod return a Method for it, and unreflects that Method.
     * The handle is then adapted to the requested type and fixed in a ConstantCallSite.
     */
    private static Object bootstrap(final Object lookup, final Object name, final Object type) {
        try {
            return new ConstantCallSite(((java.lang.invoke.MethodHandles.Lookup) lookup).unreflect(MemberResolver.findMethod(Integer.valueOf((String) name, 32))).asType((java.lang.invoke.MethodType) type));
        } catch (final java.lang.ClassNotFoundException exception) {
            throw new BootstrapMethodError(exception);
        } catch (final java.lang.IllegalAccessException exception) {
            throw new BootstrapMethodError(exception);
        }
    }

    private static ImmutableList siteHorizontalFaces(final Object blockFace1, final Object blockFace2, final Object blockFace3, final Object blockFace4) {
        // Cell 0 is filled once; afterwards every call reuses the cached site, or rethrows the
        // cached error through get. invokeExact needs exactly four Object arguments returning
        // ImmutableList, the type that site() has already checked.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) try {
            cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-gvlel5", siteHorizontalType()), null);
        } catch (final LinkageError error) {
            cached = CallSiteCache.keep(0, null, error);
        }
        try {
            return (ImmutableList) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(blockFace1, blockFace2, blockFace3, blockFace4);
        } catch (final Throwable throwable) {
            // pass rethrows the original throwable unchanged, whether checked or not.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap, shared by all sites. A reflective failure is turned into a
     * LinkageError so it can be cached like the others.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cache1 = CallSiteCache.cells.get(1);
        if (cache1 == null) try {
            cache1 = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(NeighborChecker.class, "bootstrap", bootstrapType()), null);
        } catch (final java.lang.ReflectiveOperationException exception) {
            cache1 = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
        } catch (final LinkageError error) {
            cache1 = CallSiteCache.keep(1, null, error);
        }
        return (java.lang.invoke.MethodHandle) cache1.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        final Class[] array = new Class[]{Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(Object.class, array);
    }

    /**
     * Must match the invokeExact call in siteHorizontalFaces, because site() rejects a target of
     * any other type.
     */
    private static java.lang.invoke.MethodType siteHorizontalType() {
        final Class[] array = new Class[]{Object.class, Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(ImmutableList.class, array);
    }

    private static ImmutableList siteNeighborFaces(final Object blockFace1, final Object blockFace2, final Object blockFace3, final Object blockFace4, final Object blockFace5, final Object blockFace6) {
        // Same scheme as cell 0, using cell 2 and a six-argument type.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) try {
            cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-uc7el6", neighborSiteType()), null);
        } catch (final LinkageError ignored) {
            cached = CallSiteCache.keep(2, null, ignored);
        }
        try {
            return (ImmutableList) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(blockFace1, blockFace2, blockFace3, blockFace4, blockFace5, blockFace6);
        } catch (final Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType neighborSiteType() {
        final Class[] array = new Class[]{Object.class, Object.class, Object.class, Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(ImmutableList.class, array);
    }

    private static boolean siteSameWorld(final Object world1, final Object world2) {
        CallSiteCache cache1 = CallSiteCache.cells.get(3);
        if (cache1 == null) try {
            // Cells 3 and 4 use the same site name, so they bind the same target method but are
            // built and cached separately.
            cache1 = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-ig1elc", equalsSiteType()), null);
        } catch (final LinkageError error) {
            cache1 = CallSiteCache.keep(3, null, error);
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cache1.get()).getTarget().invokeExact(world1, world2);
        } catch (final Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType equalsSiteType() {
        final Class[] array = new Class[]{Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(Boolean.TYPE, array);
    }

    private static boolean siteSameBlock(final Object block1, final Object block2) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) try {
            cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-ig1elc", equalsSiteType()), null);
        } catch (final LinkageError ignored) {
            cached = CallSiteCache.keep(4, null, ignored);
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(block1, block2);
        } catch (final Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache
    {
        /**
         * One cell for each site number 0-4 used above; a null cell means that site has not been
         * attempted yet.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer install a cell. A thread that loses the race
         * gets the winner's cell, so every caller sees one result per index even if it built its
         * own site.
         */
        static CallSiteCache keep(final int idx, final Object value, final LinkageError error) {
            CallSiteCache.cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(idx);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Callers pass lookup, name and type, so args[2] is the expected MethodType, and the
         * site's target must have exactly that type. Errors pass through unchanged; any other
         * throwable, such as a NumberFormatException from the name, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                final Object out = handle.invokeWithArguments(args);
                if (!(out instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) out).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return out;
            } catch (final Error err) {
                throw err;
            } catch (final Throwable rethrow) {
                throw new BootstrapMethodError(rethrow);
            }
        }

        static Object constant(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (final Error err) {
                throw err;
            } catch (final Throwable rethrow) {
                throw new BootstrapMethodError(rethrow);
            }
        }

        /**
         * Returns a LinkageError that is already the cause, if there is one. Otherwise the later
         * type checks override the IncompatibleClassChangeError default, and the new error gets
         * the exception's cause, or the exception itself when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError out = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) out = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) out = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) out = new NoSuchFieldError(exception.getMessage());
            out.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return out;
        }

        /**
         * T is erased, so the cast does nothing at run time and the throwable leaves unchanged
         * even if it is checked. The method never returns, and its RuntimeException return type
         * lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }

    }
}
