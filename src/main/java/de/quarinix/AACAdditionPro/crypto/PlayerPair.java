/*
 * Gives a pair of PlayerCheckData values equals and hashCode, so two pairs can be compared and
 * hashed. equals and hashCode never read the fields directly: each value comes from
 * CallDispatcher.getField with a numeric id and then goes through small static helpers that each
 * call a method linked at run time. On its first call, each helper gets the bootstrap handle from
 * bootstrapHandle and links a ConstantCallSite through CallSiteLinkage.site and bootstrap. It then
 * caches the site or the LinkageError in its own cell of CallSiteLinkage.cells, and later calls
 * reuse that outcome. bootstrap picks the linked method by giving a base-32 id to
 * CallDispatcher.findMethod.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.data.PlayerCheckData;

import org.bukkit.entity.Player;

final class PlayerPair
{
    /**
     * Both fields are final and package-private, and the constructor sets them once. equals and
     * hashCode reach them only through CallDispatcher.getField, never by name.
     */
    final PlayerCheckData first;
    final PlayerCheckData second;

    /**
     * The arguments are stored as given, with no null check.
     */
    PlayerPair(final PlayerCheckData first, final PlayerCheckData second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object another)
    {
        // A pair always equals itself, even before any call site is linked, because this reference
        // check comes first.
        if (this == another) return true;
        // Null is never equal, which keeps equals from passing null to the linked helpers below.
        if (another == null) return false;
        // classOf and classOfOther link the same id and method type, and their results are
        // compared by reference. They use separate cache cells, 0 and 2, so each links on its own
        // first call.
        if (classOf(this) != classOfOther(another)) return false;
        // This cast is reached only after the class check above has passed.
        final PlayerPair that = (PlayerPair) another;
        // Equal if both pairs hold the same two players, in either order.
        return (sameId(playerOfFirst((PlayerCheckData) CallDispatcher.getField(this, 1706143392)).getUniqueId(), playerOfOtherFirst((PlayerCheckData) CallDispatcher.getField(that, 1706143392)).getUniqueId())
                ||
                sameIdSecond(playerOfFirstB((PlayerCheckData) CallDispatcher.getField(this, 1706143392)).getUniqueId(), playerOfOtherSecond((PlayerCheckData) CallDispatcher.getField(that, 957591225)).getUniqueId()))
               && (sameIdThird(playerOfSecond((PlayerCheckData) CallDispatcher.getField(this, 957591225)).getUniqueId(), playerOfOtherSecondB((PlayerCheckData) CallDispatcher.getField(that, 957591225)).getUniqueId())
                   ||
                   sameIdFourth(playerOfSecondC((PlayerCheckData) CallDispatcher.getField(this, 957591225)).getUniqueId(), playerOfOtherFirstC((PlayerCheckData) CallDispatcher.getField(that, 1706143392)).getUniqueId()));
    }

    @Override
    public int hashCode()
    {
        // Both sides link the same player id and the same hash id, so swapping the two stored
        // values gives the same sum, and that sum does not depend on order. Overflow wraps in int
        // arithmetic: 2000000000 + 1000000000 yields -1294967296, which is still a valid hash.
        return hashFirst(playerOfFirstD((PlayerCheckData) CallDispatcher.getField(this, 1706143392)).getUniqueId()) + hashSecond(playerOfSecondD((PlayerCheckData) CallDispatcher.getField(this, 957591225)).getUniqueId());
    }

    /**
     * Caches one link outcome per call-site helper. The outcome is either the linked value or the
     * LinkageError that linking raised, so a failed link is never retried.
     */
    private static final class CallSiteLinkage
    {
        /**
         * There are 19 cells, indices 0 to 18, and each belongs to exactly one helper below. A new
         * helper needs an unused index and a larger array, or AtomicReferenceArray.get throws
         * IndexOutOfBoundsException.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(19);
        final Object value;
        /**
         * Only one of value and error is set by the callers below; the other is null.
         */
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {this.value = value; this.error = error;}

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error)
        {
            // compareAndSet installs the entry only while the cell is still null. If two threads
            // link at once, the first write wins and the other thread's result is dropped.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            // The cell is read back rather than returning the new entry, so every racing thread
            // gets the same winning outcome.
            return cells.get(cell);
        }

        Object get()
        {
            // The cached error is thrown again on every call, always the same instance, so a
            // helper whose link failed keeps failing the same way.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the lookup, the base-32 id and the expected MethodType,
         * in that order, and returns the CallSite it produces.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                final Object result = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite is rejected here. The catch below
                // turns the ClassCastException into a BootstrapMethodError.
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // arguments[2] is the expected MethodType. The target must match it exactly, or
                // the later invokeExact calls could not succeed.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (final Error throwable)
            {
                // Errors, LinkageError included, pass through unchanged, so callers can cache them
                // as they are.
                throw throwable;
            } catch (final Throwable throwable)
            {
                // Any other throwable is wrapped, so every failure reaches the caller as an Error
                // that the helpers' LinkageError catch can cache.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap handle and returns its result after checking it against the class in
         * arguments[2].
         */
        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                // The bootstrap must take at least two parameters, the first being a Lookup.
                // Otherwise it is refused before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // identity of the class in arguments[2], called through invoke, converts the
                // bootstrap result to that class. A mismatch raises ClassCastException, which
                // becomes a BootstrapMethodError below.
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error throwable)
            {
                throw throwable;
            } catch (final Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError so that it can be
         * cached like any other link failure.
         */
        static LinkageError failure(final ReflectiveOperationException throwable)
        {
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (throwable.getCause() instanceof LinkageError) return (LinkageError) throwable.getCause();
            // IncompatibleClassChangeError is the fallback. The checks below replace it for the
            // three specific exception types; for example, NoSuchMethodException becomes
            // NoSuchMethodError with the same message.
            LinkageError replacement = new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof IllegalAccessException) replacement = new IllegalAccessError(throwable.getMessage());
            if (throwable instanceof NoSuchMethodException) replacement = new NoSuchMethodError(throwable.getMessage());
            if (throwable instanceof NoSuchFieldException) replacement = new NoSuchFieldError(throwable.getMessage());
            // The underlying cause, or the exception itself when it has no cause, becomes the
            // cause of the new error, so the original stack trace is kept.
            replacement.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return replacement;
        }

        /**
         * T is inferred as RuntimeException at each call site, so checked throwables are rethrown
         * unchanged without a throws clause. Returning RuntimeException lets callers write throw
         * pass(...) so the compiler sees that the method ends there.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {throw (T) throwable;}

    }
    // Bootstrap: links a call site to the method identified by a base-32 id.
    private static Object bootstrap(Object owner,Object identity,Object type) {try {if(false)throw (ClassNotFoundException) null;return new java.lang.invoke.ConstantCallSite(((java.lang.invoke.MethodHandles.Lookup)owner).unreflect(CallDispatcher.findMethod(Integer.valueOf((String)identity,32))).asType((java.lang.invoke.MethodType)type));}catch(ClassNotFoundException|IllegalAccessException exception){throw new BootstrapMethodError(exception);}}private static Class classOf(Object target)
    {
        // Cell 0 is null until the first call. After that the cached outcome is reused without
        // linking again.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments are the lookup, the base-32 id and the expected type, in the order
                // bootstrap takes them. Cells 0 and 2 link the same id but cache it separately.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-dnukaf", classOfType()), null);
            } catch (LinkageError error) {
                // A failed link is stored as well, so later calls rethrow this error from get
                // instead of linking again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to equal classOfType, which is
            // (Object)Class. The Object parameter and the (Class) cast are both required; changing
            // either throws WrongMethodTypeException.
            return (Class) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            // Whatever the linked target throws reaches the caller of classOf unchanged, whether
            // it is checked or not.
            throw CallSiteLinkage.pass(throwable);
        }
    }private static java.lang.invoke.MethodHandle bootstrapHandle()
    {
        // Cell 1 holds the handle to bootstrap. Every other helper calls this method before
        // linking, so the first helper to run resolves it for all of them.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrap is looked up by name and by the exact type from bootstrapType. Renaming bootstrap or
                // changing its parameters caches a NoSuchMethodError here for good.
                linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(PlayerPair.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                // A reflective failure, such as NoSuchMethodException for a missing bootstrap, is
                // turned into a LinkageError by failure and cached.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(throwable));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // If this cell holds an error, get throws it here, and the calling helper then caches the
        // same error in its own cell.
        return (java.lang.invoke.MethodHandle) linkage.get();
    }private static java.lang.invoke.MethodType bootstrapType()
    {
        // Must match bootstrap's signature (Object, Object, Object) returning Object.
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }private static java.lang.invoke.MethodType classOfType()
    {
        // This is the type shared by classOf and classOfOther: one Object argument and a Class
        // result.
        Class<?>[] parameters = {Object.class};
        return java.lang.invoke.MethodType.methodType(Class.class, parameters);
    }private static Class classOfOther(Object target)
    {
        // Cell 2 links the same id and type as cell 0 but keeps its own cached outcome.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-dnukaf", classOfType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (Class) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static boolean sameId(Object first,Object second)
    {
        // Cells 3, 6, 9 and 12 all link the same id with equalityType, each cached separately.
        // Those four helpers serve the four comparisons in equals.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-112kn4o", equalityType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            // The two Object parameters and the boolean cast match equalityType exactly, as
            // invokeExact requires; UUID arguments are seen as Object here.
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(first, second);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static java.lang.invoke.MethodType equalityType()
    {
        // This type is two Object arguments with a boolean result.
        Class<?>[] parameters = {Object.class, Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }private static Player playerOfFirst(Object check)
    {
        // This id and playerType are shared by ten helpers, in cells 4, 5, 7, 8, 10, 11, 13, 14,
        // 16 and 18. Eight serve equals and two serve hashCode.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            // A null result from the linked target makes the getUniqueId call in equals or
            // hashCode throw NullPointerException.
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static java.lang.invoke.MethodType playerType()
    {
        // This type is one Object argument with a Player result, matching the (Player) casts in
        // the player helpers.
        Class<?>[] parameters = {Object.class};
        return java.lang.invoke.MethodType.methodType(Player.class, parameters);
    }private static Player playerOfOtherFirst(Object check)
    {
        // Cell 5 takes the value read from the other pair in equals, so it never runs when the
        // reference, null or class checks settle the result first.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static boolean sameIdSecond(Object first,Object second)
    {
        // Cell 6 links only when sameId has returned false, because || skips the right side
        // otherwise.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-112kn4o", equalityType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(first, second);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfFirstB(Object check)
    {
        // Cell 7 sits on the right side of the first ||, so it links only when that side is
        // evaluated.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfOtherSecond(Object check)
    {
        // Cell 8 reads from the other pair on the right side of the first ||.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static boolean sameIdThird(Object first,Object second)
    {
        // Cell 9 is reached only when the first bracket of equals is true, because && stops at a
        // false left side.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-112kn4o", equalityType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(first, second);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfSecond(Object check)
    {
        // Cell 10 supplies this pair's value for the left side of the second bracket.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfOtherSecondB(Object check)
    {
        // Cell 11 supplies the other pair's value for the left side of the second bracket.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static boolean sameIdFourth(Object first,Object second)
    {
        // Cell 12 is the last comparison in equals and is reached only when sameIdThird returned
        // false.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-112kn4o", equalityType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(first, second);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfSecondC(Object check)
    {
        // Cell 13 supplies this pair's value for the final comparison.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfOtherFirstC(Object check)
    {
        // Cell 14 supplies the other pair's value for the final comparison.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static int hashFirst(Object id)
    {
        // Cells 15 and 17 link the same id with intType, one for each term of the sum in hashCode.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "1uh7bli", intType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            // The (int) cast and the Object parameter match intType exactly; a different static
            // type makes invokeExact fail.
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(id);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static java.lang.invoke.MethodType intType()
    {
        // This type is one Object argument with an int result.
        Class<?>[] parameters = {Object.class};
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }private static Player playerOfFirstD(Object check)
    {
        // Cell 16 is used only by hashCode, so calling equals never links it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static int hashSecond(Object id)
    {
        // Cell 17 links the second hash term separately from cell 15, although both use the same
        // id.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "1uh7bli", intType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(id);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }private static Player playerOfSecondD(Object check)
    {
        // Cell 18 is the highest index and uses up the 19 cells allocated in CallSiteLinkage.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "9br8s3", playerType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            // As in every helper, the target is invoked only after get has returned a linked site;
            // a cached error is thrown before any call is made.
            return (Player) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(check);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
