/*
 * Listens for player movement and raises a violation when a chain of per-player conditions all
 * hold, with every lookup done through a private static helper instead of a direct call. Each
 * helper owns one slot in Linkage.cells. On first use it builds a CallSite by invoking bootstrap
 * through a handle, then calls the site's target with invokeExact. The bootstrap resolves its
 * target with CallDispatcher.findMethod from a base-32 number parsed from the site name. Linkage
 * caches either the built site or the LinkageError it failed with, so later calls to a helper
 * reuse that outcome.
 */
package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.check.movement.CheckSettings;
import de.quarinix.AACAdditionPro.check.movement.ExemptionListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Apart from the constructor, only onPlayerMove is public; each static helper uses its own cell
 * index from 0 to 19, matching the 20-slot array, so no two helpers share a cached result.
 */
public final class FlyCheck extends AbstractAdditionCheck
{
    public FlyCheck()
    {
        // The hack type is fetched by numeric id through CallDispatcher.getField and cast; the 1
        // and 50L go to AbstractAdditionCheck unchanged.
        super((AdditionHackType) CallDispatcher.getField(-1171020909), 1, 50L);
    }

    @EventHandler
    public void onPlayerMove(final PlayerMoveEvent event)
    {
        // Player data is looked up by the mover's UUID, and a null result ends the handler without
        // flagging.
        final PlayerCheckData data = lookupData(eventPlayer(event).getUniqueId());
        if (data == null) return;

        // Check if any condition for flagging is not met.
        if (!(isBypassed(data) && !dataPlayer(data).getAllowFlight() &&
              (floatOfFromA(eventFrom(event)) != floatOfToA(eventTo(event)) || floatOfFromB(eventFrom2(event)) != floatOfToB(eventTo2(event))) &&
              withinLimit(settingsOf(data), 1000L) &&
              exemptCheck(listenerOf(data)) && hasExpired(listenerOf2(data), 1000L)))
        {
            // Flagging needs every part of the chain to be true: isBypassed must return true, the
            // player must not have flight allowed, at least one of the two float pairs read from
            // the from and to locations must differ, withinLimit and exemptCheck must pass, and
            // hasExpired must report true for 1000. Because && short-circuits, the later lookups
            // are skipped once one part fails.
            return;
        }

        // Both callbacks handed to flagViolation are no-ops, and the player is fetched again
        // through a separate call site (cell 19) rather than reusing the lookup from cell 2.
        flagViolation(eventPlayer2(event), -1, () -> { }, () -> { });
    }

    // Bootstrap for the dynamic call sites below: resolves the target method from an encoded id.
    private static Object bootstrap(Object lookup, Object name, Object type)
    {
        try
        {
            if (false)
            {
                throw (ClassNotFoundException) null;
            }
            // The site name is parsed as a base-32 integer, e.g. "v" gives 31 and "10" gives 32.
            // CallDispatcher.findMethod turns it into a reflective method, and the unreflected
            // handle is adapted with asType to the requested MethodType so invokeExact at the call
            // site matches exactly.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.findMethod(Integer.valueOf((String) name, 32)))
                                                                      .asType((MethodType) type));
        }
        catch (ClassNotFoundException | IllegalAccessException e)
        {
            // Reflection failures surface as BootstrapMethodError, which Linkage.site passes
            // through unchanged because it is an Error.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * This shape is shared by every call-site helper below: read the cell, and on first use build
     * the site and store it with keep. If two threads race, keep's compareAndSet lets only the
     * first result stick, and both continue with that stored Linkage.
     */
    private static PlayerCheckData lookupData(Object p0)
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                // The bootstrap receives this class's own Lookup, the name string and the expected
                // type (Object) -> PlayerCheckData; site rejects any CallSite whose target type
                // differs.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dataLookupType()), null);
            }
            catch (LinkageError error)
            {
                // A failed link is cached as well, so later calls rethrow the same LinkageError
                // from get() instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact requires the static call types to match the site type exactly, which is
            // why the argument is typed Object and the result is cast to PlayerCheckData.
            return (PlayerCheckData) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            // pass rethrows whatever the target threw, checked or not, without wrapping; the throw
            // keyword only satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the handle to the static bootstrap method in cell 1. Every other helper calls this
     * first, so a failure here arrives as a LinkageError that each caller catches and stores in
     * its own cell.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FlyCheck.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                // A ReflectiveOperationException from findStatic is turned by failure into the
                // matching LinkageError subtype before caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Object, Object, Object) -> Object is the shape bootstrap is declared with, and findStatic
     * needs it to locate that method.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Site type for the data lookup: one Object argument and a PlayerCheckData result.
     */
    private static MethodType dataLookupType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(PlayerCheckData.class, parameters);
    }

    /**
     * Returns the Player behind the event through cell 2; the (Object) -> Player type is also used
     * by dataPlayer and eventPlayer2, each with its own cell.
     */
    private static Player eventPlayer(Object p0)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType playerType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Player.class, parameters);
    }

    /**
     * Reads a boolean from the player data through cell 3; the (Object) -> boolean type is shared
     * with exemptCheck.
     */
    private static boolean isBypassed(Object p0)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            // Casting to primitive boolean rather than Boolean keeps the call type
            // (Object)boolean, so invokeExact does not throw WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 4; the player taken from the data object is the one whose getAllowFlight is tested in
     * onPlayerMove.
     */
    private static Player dataPlayer(Object p0)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; together with floatOfToA (cell 7), this forms the first pair of floats compared
     * between the from and to locations.
     */
    private static float floatOfFromA(Object p0)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType floatType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(float.class, parameters);
    }

    /**
     * Cell 6; locationType is shared by the four location helpers eventFrom, eventTo, eventFrom2
     * and eventTo2.
     */
    private static Location eventFrom(Object p0)
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", locationType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (Location) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType locationType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Location.class, parameters);
    }

    /**
     * Cell 7; its result is compared with != against floatOfFromA, so any difference, e.g. 64.0
     * versus 64.5, satisfies that half of the movement test.
     */
    private static float floatOfToA(Object p0)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(7, null, error);
            }
        }
        try
        {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; it is fetched separately from eventTo2 even though both receive the same event.
     */
    private static Location eventTo(Object p0)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", locationType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(8, null, error);
            }
        }
        try
        {
            return (Location) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; this second float pair is read only when the first pair compares equal, because ||
     * short-circuits.
     */
    private static float floatOfFromB(Object p0)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(9, null, error);
            }
        }
        try
        {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10, giving the from location for floatOfFromB.
     */
    private static Location eventFrom2(Object p0)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", locationType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(10, null, error);
            }
        }
        try
        {
            return (Location) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, giving the float compared against floatOfFromB.
     */
    private static float floatOfToB(Object p0)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", floatType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(11, null, error);
            }
        }
        try
        {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12, giving the to location for floatOfToB.
     */
    private static Location eventTo2(Object p0)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", locationType()),
                                      null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(12, null, error);
            }
        }
        try
        {
            return (Location) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; it takes the settings object and the 1000L from onPlayerMove, so its site type
     * carries a primitive long second parameter.
     */
    private static boolean withinLimit(Object p0, long p1)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanWithLongType()),
                                      null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(13, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, long) -> boolean is shared by withinLimit and hasExpired; the long must stay
     * primitive for invokeExact to match.
     */
    private static MethodType booleanWithLongType()
    {
        Class<?>[] parameters = {Object.class, long.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 14, giving the settings object passed to withinLimit.
     */
    private static CheckSettings settingsOf(Object p0)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", settingsType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(14, null, error);
            }
        }
        try
        {
            return (CheckSettings) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType settingsType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(CheckSettings.class, parameters);
    }

    /**
     * Cell 15; its argument is the listener returned by listenerOf.
     */
    private static boolean exemptCheck(Object p0)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(15, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16, giving the listener passed to exemptCheck.
     */
    private static ExemptionListener listenerOf(Object p0)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listenerType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(16, null, error);
            }
        }
        try
        {
            return (ExemptionListener) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType listenerType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(ExemptionListener.class, parameters);
    }

    /**
     * Cell 17; it receives the listener from listenerOf2 and the 1000L limit.
     */
    private static boolean hasExpired(Object p0, long p1)
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanWithLongType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(17, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; this is a separate site from listenerOf, although both are handed the same data
     * object.
     */
    private static ExemptionListener listenerOf2(Object p0)
    {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listenerType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(18, null, error);
            }
        }
        try
        {
            return (ExemptionListener) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19, giving the player passed to flagViolation.
     */
    private static Player eventPlayer2(Object p0)
    {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(19, null, error);
            }
        }
        try
        {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage
    {
        /**
         * One slot per helper, filled at most once; AtomicReferenceArray supplies the cross-thread
         * visibility and compare-and-set that keep relies on.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        /**
         * Only one of value and error carries meaning: keep is called either with a result and
         * null, or with null and the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a Linkage only if the cell is still empty, then returns whatever the cell
         * holds. For example, if two threads link cell 3 at once, the loser's object is dropped
         * and it receives the winner's.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error every time it is present; otherwise returns the cached value.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * arguments arrive as (lookup, name, type), mirroring the parameters of the bootstrap
         * method.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller will use with invokeExact, so a
                // mismatched target fails here at link time rather than at call time.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error)
            {
                // Errors pass through unchanged. Any other throwable, including the
                // ClassCastException and WrongMethodTypeException raised above, is wrapped in
                // BootstrapMethodError, so callers only need to catch LinkageError.
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers a LinkageError already present as the cause. Otherwise it picks the subtype by
         * exception class, e.g. NoSuchMethodException becomes NoSuchMethodError, with
         * IncompatibleClassChangeError for any type not listed.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error keeps the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The generic cast is erased at run time, so the throwable is thrown as it is while the
         * compiler sees only an unchecked type; the RuntimeException return type lets callers
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
