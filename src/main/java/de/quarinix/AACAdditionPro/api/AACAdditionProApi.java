/*
 * Exposes a static API for other plugins: whether the plugin is started, and reading or changing a
 * player's violation level for one hack type. Each internal call goes through a private helper
 * that, on first use, builds a call site by running this class's bootstrap method and expects back
 * a call site of a fixed method type. The helper caches the result in a numbered cell of
 * Linkage.cells and then invokes the target with invokeExact. A linking failure is cached too and
 * rethrown on every later call through that cell.
 */
package de.quarinix.AACAdditionPro.api;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AdditionCheck;
import de.quarinix.AACAdditionPro.check.ViolationCheck;
import de.quarinix.AACAdditionPro.exceptions.NoViolationLevelException;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;

import org.bukkit.entity.Player;

/**
 * Holds only static members; all state lives in the shared Linkage.cells array, so each internal
 * call is linked at most once per class load.
 */
public final class AACAdditionProApi
{

    /**
     * @return if AACAdditionPro ist started.
     */
    public static boolean isLoaded()
    {
        // Resolves the plugin instance first (cell 2), then passes it to the started check (cell
        // 0); if either cell failed to link, its cached LinkageError is thrown here.
        return invokeIsStarted(
                getInstance()
        );
    }

    /**
     * Returns the current violationLevel from a player for one hackType.
     * WARNING: Every call is O(n) with a relatively low n. If you need performance, use something else.
     *
     * @param player the player from which the vl is needed.
     * @param type   the type of hack.
     *
     * @return the current violationLevel from a player.
     *
     * @throws NoViolationLevelException if there is no check with this hacktype.
     */
    public static int getVL(@Nonnull final Player player, @Nonnull final AdditionHackType type)
    {
        // reportNull always throws, so the loop below never runs with a null player or type; the
        // indices 0 and 1 tell reportNull which parameter of getVL was null.
        if (player == null) reportNull(0);
        if (type == null) reportNull(1);
        // A new iterator over the check set is built on every call, which is where the O(n) cost
        // comes from.
        final Iterator                                          iterator = iterateChecks(
            getChecks()
        );
        AdditionCheck                                           check;
        // Returns on the first check that both matches the type and is a ViolationCheck. A
        // matching check that is not a ViolationCheck is skipped and the search goes on. Because
        // the set is a HashSet, iteration order is unspecified, so with several matching
        // ViolationChecks the one that answers is not fixed.
        while (iterator.hasNext())
        {
            if (matchesHackType(
                (check = (AdditionCheck) iterator.next()).getHackType(),
                type
            ))
            {
                if (check instanceof ViolationCheck)
                {
                    // The level is looked up by the player's UUID, not by the Player object.
                    return ((ViolationCheck) check).getViolationLevel(player.getUniqueId());
                }
            }
        }
        // Reached when the set is empty or no matching ViolationCheck exists.
        throw new NoViolationLevelException(type);
    }

    /**
     * Sets the current violationLevel from a player for one hackType.
     * WARNING: Every call is O(n) with a relatively low n. If you need performance, use something else.
     *
     * @param player the player, whose vl be set
     * @param type   the type of hack.
     * @param vl     the vl which will be set.
     */
    public static void setVl(@Nonnull final Player player, @Nonnull final AdditionHackType type, final int vl)
    {
        // Indices 2 and 3 mark setVl's parameters, keeping them apart from getVL's 0 and 1 in
        // reportNull.
        if (player == null) reportNull(2);
        if (type == null) reportNull(3);
        // Uses its own cells (6, 7 and 8) instead of those used by getVL, so the two methods link
        // and cache independently.
        final Iterator                                          iterator = iterateChecksAgain(
            getChecksAgain()
        );
        AdditionCheck                                           check;
        while (iterator.hasNext())
        {
            if (matchesHackTypeAgain(
                (check = (AdditionCheck) iterator.next()).getHackType(),
                type
            ))
            {
                // The value is handed to addViolations of the first matching ViolationCheck, and
                // the method returns at once, so at most one check receives it.
                if (check instanceof ViolationCheck)
                {
                    ((ViolationCheck) check).addViolations(player, vl);
                    return;
                }
            }
        }
        // As in getVL, an empty set or no matching ViolationCheck ends in this exception.
        throw new NoViolationLevelException(type);
    }

    /**
     * Builds the message from three decrypted strings and always throws, so callers never continue
     * after it.
     */
    private static void reportNull(int i)
    {
        final String                                            format          = AesStringDecryptor
            .decryptString("");
        final Object[]                                          arguments       = new Object[3];
        // The first argument is picked by which parameter was null: i of 1 or 3 (the type
        // parameter) takes the first string, 0 or 2 (the player) the second. For i = 2 the first
        // slot gets the second string.
        arguments[0] = i == 1 || i == 3 ? AesStringDecryptor.decryptString("") : AesStringDecryptor
            .decryptString("");
        arguments[1] = AesStringDecryptor.decryptString("");
        // The third argument is picked by which method was called: i of 2 or 3 (setVl) takes the
        // first string, 0 or 1 (getVL) the second. For i = 2 this is the first string.
        arguments[2] = i == 2 || i == 3 ? AesStringDecryptor.decryptString("") : AesStringDecryptor
            .decryptString("");
        // The format and arguments are combined through the linked call in cell 9, so a linking
        // failure there is thrown instead of this IllegalArgumentException.
        IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
            formatMessage(
                format,
                arguments
            )
        );
        throw illegalArgumentException;
    }

    // Bootstrap method: resolves the target method from its base-32 encoded index.
    private static Object linkCallSite(Object lookupObject, Object encodedIndex, Object type)
    {
        // Only the two named checked exceptions are wrapped here; runtime exceptions, such as a
        // malformed index string, escape and are wrapped by Linkage.site instead.
        try
        {
            if (false)
            {
                throw (ClassNotFoundException) null;
            }
            MethodHandles.Lookup lookup          = (MethodHandles.Lookup) lookupObject;
            // The index string is parsed in radix 32 before lookup. For example, "1f" gives 1*32 +
            // 15 = 47, and that integer is what ReflectionLookup.findMethod receives.
            Method               method          = ReflectionLookup.findMethod(
                Integer.valueOf(
                    (String) encodedIndex,
                    32
                )
            );
            MethodHandle         methodHandle    = lookup.unreflect(
                method
            );
            // asType adapts the reflected method to the exact type the call site demands. Without
            // it, the invokeExact calls in the helpers would fail whenever the reflected signature
            // differs.
            MethodHandle         typedHandle     = methodHandle.asType(
                (MethodType) type
            );
            // A ConstantCallSite is returned, so its target never changes after linking, which
            // makes caching it in a cell sound.
            return new ConstantCallSite(
                typedHandle
            );
        } catch (ClassNotFoundException | IllegalAccessException throwable)
        {
            throw new BootstrapMethodError(
                throwable
            );
        }
    }

    /**
     * The parameter is declared as Object rather than AACAdditionPro because invokeExact needs the
     * static call type to equal isStartedType exactly; a narrower parameter type would throw
     * WrongMethodTypeException.
     */
    private static boolean invokeIsStarted(Object instance)
    {
        int             linkageCellsIndex   = 0;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        // Only the first caller to see an empty cell links. Concurrent first callers may each run
        // the bootstrap, but Linkage.keep makes them all use whichever result was stored first.
        if (linkage == null) try
        {
            // Linkage.site receives the lookup, a name and the expected type, in that order,
            // because site compares the call site's target type against its third argument.
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    isStartedType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        // get throws the cached error if linking failed; otherwise the cached value is a CallSite
        // built by site.
        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (boolean) methodHandle.invokeExact(
                instance
            );
        } catch (Throwable throwable)
        {
            // pass rethrows the target's exception unchanged, even a checked one, instead of
            // wrapping it; the throw keyword only tells the compiler this path ends.
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Finds the bootstrap method as a static method of this class with linkCallSite's type and
     * caches it in cell 1. Every other helper calls this while linking, so a failure here is also
     * cached into the cell of each helper that links afterwards.
     */
    private static MethodHandle bootstrapHandle()
    {
        int             linkageCellsIndex   = 1;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            MethodHandles.Lookup lookup          = MethodHandles.lookup();
            Class                apiClass        = AACAdditionProApi.class;
            MethodType           methodType      = linkCallSiteType();
            // findStatic needs both the name and the exact type; the type (Object, Object, Object)
            // returning Object is the shape Linkage.site invokes with its three arguments.
            MethodHandle         methodHandle    = lookup.findStatic(
                (Class) apiClass,
                "",
                methodType
            );
            linkage = Linkage.keep(
                linkageCellsIndex,
                (Object) methodHandle,
                null
            );
        } catch (ReflectiveOperationException reflectiveOperationException)
        {
            // Reflection exceptions are converted to a LinkageError so they fit the Linkage cell
            // and the LinkageError catches in the other helpers.
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                Linkage.failure(
                    reflectiveOperationException
                )
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Three Object parameters match the lookup, name and type arguments that Linkage.site passes
     * through invokeWithArguments.
     */
    private static MethodType linkCallSiteType()
    {
        return MethodType.methodType(
            Object.class,
            new Class[]{
                Object.class,
                Object.class,
                Object.class
            }
        );
    }

    /**
     * Takes one Object and returns a primitive boolean; invokeIsStarted must call with exactly
     * this shape.
     */
    private static MethodType isStartedType()
    {
        return MethodType.methodType(
            Boolean.TYPE,
            new Class[]{
                Object.class
            }
        );
    }

    /**
     * Uses cell 2; the returned instance is only passed on to invokeIsStarted.
     */
    private static AACAdditionPro getInstance()
    {
        int             linkageCellsIndex   = 2;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    instanceType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            // Called with no arguments, matching instanceType, which has an empty parameter list.
            return (AACAdditionPro) methodHandle.invokeExact();
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    private static MethodType instanceType()
    {
        return MethodType.methodType(
            AACAdditionPro.class,
            new Class[]{

            }
        );
    }

    /**
     * The parameter stays Object although a HashSet is passed, so that invokeExact matches
     * iteratorType exactly.
     */
    private static Iterator iterateChecks(Object checks)
    {
        int             linkageCellsIndex   = 3;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    iteratorType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (Iterator) methodHandle.invokeExact(
                checks
            );
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Shared by cells 3 and 6; each cell still links its own call site.
     */
    private static MethodType iteratorType()
    {
        return MethodType.methodType(
            Iterator.class,
            new Class[]{
                Object.class
            }
        );
    }

    /**
     * Uses cell 4 and returns the set that getVL walks.
     */
    private static HashSet getChecks()
    {
        int             linkageCellsIndex   = 4;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    checksType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (HashSet) methodHandle.invokeExact();
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    private static MethodType checksType()
    {
        return MethodType.methodType(
            HashSet.class,
            new Class[]{

            }
        );
    }

    /**
     * The comparison rule between the two hack types is whatever the linked target does; getVL
     * acts only on its boolean result.
     */
    private static boolean matchesHackType(Object hackType, Object otherHackType)
    {
        int             linkageCellsIndex   = 5;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    hackTypeMatchType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (boolean) methodHandle.invokeExact(
                hackType,
                otherHackType
            );
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Two Object parameters returning a primitive boolean; used by cells 5 and 8.
     */
    private static MethodType hackTypeMatchType()
    {
        return MethodType.methodType(
            Boolean.TYPE,
            new Class[]{
                Object.class,
                Object.class
            }
        );
    }

    /**
     * Same shape as iterateChecks but cached in cell 6, for use by setVl.
     */
    private static Iterator iterateChecksAgain(Object checks)
    {
        int             linkageCellsIndex   = 6;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    iteratorType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (Iterator) methodHandle.invokeExact(
                checks
            );
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Same shape as getChecks but cached in cell 7, for use by setVl.
     */
    private static HashSet getChecksAgain()
    {
        int             linkageCellsIndex   = 7;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    checksType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (HashSet) methodHandle.invokeExact();
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Same shape as matchesHackType but cached in cell 8, for use by setVl.
     */
    private static boolean matchesHackTypeAgain(Object hackType, Object otherHackType)
    {
        int             linkageCellsIndex   = 8;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    hackTypeMatchType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            return (boolean) methodHandle.invokeExact(
                hackType,
                otherHackType
            );
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Uses cell 9 and is reached only from reportNull.
     */
    private static String formatMessage(Object format, Object[] arguments)
    {
        int             linkageCellsIndex   = 9;
        Linkage         linkage             = Linkage.cells.get(
            linkageCellsIndex
        );
        if (linkage == null) try
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    formatType()
                ),
                null
            );
        } catch (LinkageError linkageError)
        {
            linkage = Linkage.keep(
                linkageCellsIndex,
                null,
                linkageError
            );
        }

        MethodHandle methodHandle = ((CallSite) linkage.get()).getTarget();
        try
        {
            // The arguments array is passed as a single Object[] value, matching formatType, not
            // spread into separate arguments.
            return (String) methodHandle.invokeExact(
                format,
                arguments
            );
        } catch (Throwable throwable)
        {
            throw Linkage.pass(
                throwable
            );
        }
    }

    /**
     * Object for the format and Object[] for the arguments, returning String.
     */
    private static MethodType formatType()
    {
        return MethodType.methodType(
            String.class,
            new Class[]{
                Object.class,
                Object[].class
            }
        );
    }

    // Caches the linked call site (or the linkage error) of every dynamic call site by its index.
    private static final class Linkage
    {

        /**
         * Ten cells, indexed 0 to 9, one for each helper that links a call site or the bootstrap
         * handle. A helper added with a new index needs this size raised, or get and compareAndSet
         * will throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
            10
        );
        /**
         * The linked CallSite, or for cell 1 the bootstrap MethodHandle; null when linking failed.
         */
        final         Object                       value;
        /**
         * Non-null only when linking failed; get checks it first.
         */
        final         LinkageError                 error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int linkageCellsIndex, Object value, LinkageError error)
        {
            Linkage linkage            = new Linkage(
                value,
                error
            );
            // Only the first stored linkage of a cell is kept.
            cells.compareAndSet(
                linkageCellsIndex,
                null,
                linkage
            );
            // Returns the stored entry rather than the new one, so a thread that lost the race
            // uses the winner's call site or error.
            return cells.get(
                linkageCellsIndex
            );
        }

        Object get()
        {
            // The same error object is rethrown on every call through a failed cell.
            if (this.error != null) throw this.error;
            Object value = this.value;
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments, spread as separate parameters, and accepts
         * the result only if it is a CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object       callSite           = bootstrap.invokeWithArguments(
                    arguments
                );
                if (callSite instanceof CallSite)
                {
                    // For cell 0 the target type must be exactly boolean(Object); any difference,
                    // even boxed Boolean, throws WrongMethodTypeException.
                    if (((CallSite) callSite).getTarget().type().equals(
                        arguments[2]
                    ))
                    {
                        return callSite;
                    }
                    WrongMethodTypeException wrongMethodTypeException =
                        new WrongMethodTypeException();
                    throw wrongMethodTypeException;
                }
                ClassCastException classCastException = new ClassCastException();
                throw classCastException;
            } catch (Error t)
            {
                throw t;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(
                    t
                );
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2)
                    throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(
                    0
                ) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles.identity(
                    (Class) arguments[2]
                );
                Object constant = bootstrap.invokeWithArguments(
                    arguments
                );
                return identity.invoke(
                    constant
                );
            } catch (Error t)
            {
                throw t;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(
                    t
                );
            }
        }

        /**
         * Maps a reflection exception to the matching LinkageError subtype. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException)
        {
            // A cause that is already a LinkageError is returned as-is, without another wrapping
            // layer.
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(
                reflectiveOperationException.getMessage()
            );
            // The checks run in sequence, so an exception that is none of the three listed kinds
            // stays an IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(
                    reflectiveOperationException.getMessage()
                );
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(
                    reflectiveOperationException.getMessage()
                );
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(
                    reflectiveOperationException.getMessage()
                );
            // The original cause is preferred when present; otherwise the reflection exception
            // itself becomes the cause.
            linkageError.initCause(
                reflectiveOperationException.getCause() != null ?
                reflectiveOperationException.getCause() :
                (Throwable) reflectiveOperationException
            );
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            throw (T) throwable;
        }
    }
}
