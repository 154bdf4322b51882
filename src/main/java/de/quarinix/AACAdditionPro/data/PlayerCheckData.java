/*
 * Holds one player's check state: the Player, a fixed set of check components and a bypass flag
 * that is computed once, at construction. The constructor and the accessors get their values
 * through CallDispatcher.readField with numeric ids instead of reading the fields directly. The
 * permission lookup, the API checks and the comparison in isPlayer go through static helpers that
 * link a method-handle call site on first use. Each helper caches that site, or its LinkageError,
 * in a slot of CallSiteCell.cells, and slot 1 holds the bootstrap handle they share. isBypassed2
 * and isPlayer query this state each time they are called, while bypassed keeps its constructor
 * value unless other code assigns the public field.
 */
package de.quarinix.AACAdditionPro.data;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.check.movement.BlockHistory;
import de.quarinix.AACAdditionPro.check.movement.CheckSettings;
import de.quarinix.AACAdditionPro.check.movement.CheckStateA;
import de.quarinix.AACAdditionPro.check.movement.CheckStateB;
import de.quarinix.AACAdditionPro.check.movement.CheckWindow;
import de.quarinix.AACAdditionPro.check.movement.Checkpoint;
import de.quarinix.AACAdditionPro.check.movement.Deadline;
import de.quarinix.AACAdditionPro.check.movement.ExemptionListener;
import de.quarinix.AACAdditionPro.check.movement.MovementListener;
import de.quarinix.AACAdditionPro.check.movement.PotionEffectLookup;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import me.konsolas.aac.api.AACAPI;

import org.bukkit.entity.Player;

public final class PlayerCheckData {

    private final Player                player;
    /**
     * Field initializers run in declaration order before the constructor body, so the components
     * that receive this here are built while player and timer are still null.
     */
    private final BlockHistory          spacingCheck = new AverageSpacingCheck(this);
    private final BlockHistory          historyCheck = new HistoryCheck(this);
    private final CheckStateA           stateA       = new CheckStateA();
    private final CheckStateB           stateB       = new CheckStateB();
    private final ExemptionListener     stateC       = new ExemptionListener(this);
    /**
     * Assigned in the constructor from the deadline argument, after player; it is the only
     * component built in the constructor body.
     */
    private final Deadline              timer;
    private final Checkpoint            history      = new Checkpoint();
    private final MovementListener      counter      = new MovementListener(this);
    private final PotionEffectLookup    limiter      = new PotionEffectLookup(this);
    private final CheckWindow           window       = new CheckWindow();
    private final CheckSettings         settings     = new CheckSettings(this);
    /**
     * Public and not final: set by the permission check in the constructor and open to later
     * writes from other code.
     */
    public        boolean               bypassed;

    public PlayerCheckData(final Player player, final long deadline)
    {
        this.player = player;
        this.timer = new Deadline(deadline);
        // Reads a Player through readField rather than the parameter, gets an object with
        // CallDispatcher.getStatic, links slot 0 to get a permission string from it, and stores
        // the answer from hasPermission. A failed link, or a failing call to the platform,
        // propagates out of the constructor.
        this.bypassed = ((Player) CallDispatcher.readField(this, -82424663)).hasPermission(getPluginBypassPermission((AACAdditionPro) CallDispatcher.getStatic(-930788180)));
    }

    public Player getPlayer()
    {
        // Every accessor below works this way: a fixed id is passed to CallDispatcher.readField
        // and the result is cast to the return type, so the id and the cast must agree or the cast
        // throws ClassCastException.
        return (Player) CallDispatcher.readField(this, -82424663);
    }

    public BlockHistory getSpacingCheck()
    {
        return (BlockHistory) CallDispatcher.readField(this, -551334694);
    }

    public BlockHistory getHistoryCheck()
    {
        return (BlockHistory) CallDispatcher.readField(this, 1387678933);
    }

    public CheckStateA getStateA()
    {
        return (CheckStateA) CallDispatcher.readField(this, -1856353064);
    }

    public CheckStateB getStateB()
    {
        return (CheckStateB) CallDispatcher.readField(this, -1628615469);
    }

    public ExemptionListener getStateC()
    {
        return (ExemptionListener) CallDispatcher.readField(this, 355486934);
    }

    public Deadline getTimer()
    {
        return (Deadline) CallDispatcher.readField(this, 1753959633);
    }

    public Checkpoint getHistory()
    {
        return (Checkpoint) CallDispatcher.readField(this, -1060877100);
    }

    public MovementListener getCounter()
    {
        return (MovementListener) CallDispatcher.readField(this, -1775350561);
    }

    public PotionEffectLookup getLimiter()
    {
        return (PotionEffectLookup) CallDispatcher.readField(this, -2077733662);
    }

    public CheckWindow getWindow()
    {
        return (CheckWindow) CallDispatcher.readField(this, -2132718371);
    }

    public CheckSettings getSettings()
    {
        return (CheckSettings) CallDispatcher.readField(this, -461222688);
    }

    /**
     * Asks the AAC API about the player.
     *
     * @return true if the API is enabled and does not report the player as bypassed
     */
    public boolean isBypassed2()
    {
        // && short-circuits, so the API object is fetched and asked only when isApiEnabled returns
        // true; the bypassed field plays no part in the result.
        if (isApiEnabled() && !getApi().isBypassed((Player) CallDispatcher.readField(this, -82424663))) {
            return true;
        }
        return false;
    }

    /**
     * Gets if the player instance is the player.
     *
     * @param playerUUID the player UUID.
     *
     * @return true if the player UUID is the player's uuid.
     */
    public boolean isPlayer(final UUID playerUUID)
    {
        // Compares through the slot 4 call site with both values passed as Object; the player
        // comes from getPlayer, which uses readField like the other accessors.
        return uuidEquals(playerUUID, getPlayer().getUniqueId());
    }

    // Bootstrap: resolves the target method from its base-32 id and adapts it to the call site type.
    private static Object bootstrap(Object lookup, Object name, Object type)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The id is decoded from base 32 before it is passed to resolveMethod, and asType
            // adapts the unreflected target to the requested type, so the target type matches what
            // CallSiteCell.site compares.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(CallDispatcher.resolveMethod(Integer.valueOf((String) name, 32)))
                    .asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException exception) {
            // IllegalAccessException from unreflect, or ClassNotFoundException, becomes
            // BootstrapMethodError, a LinkageError that the helpers store in their slot.
            throw new BootstrapMethodError(exception);
        }
    }

    /**
     * Slot 0; plugin is typed Object so that the invokeExact call matches permissionType, (Object)
     * returning String. The constructor is its only caller here, so linking happens while the
     * first instance is being built.
     */
    private static String getPluginBypassPermission(Object plugin)
    {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "go4j6n", permissionType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                // The handle is found only while bootstrapType matches the declared parameters and
                // return type of bootstrap.
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PlayerCheckData.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to a LinkageError so it can be cached like
                // the other link errors.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // Rethrows the cached error if the lookup failed; each helper catches it as a LinkageError
        // and caches it in its own slot as well.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType permissionType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; the call passes no arguments, and because asType cannot drop parameters, the
     * resolved method must be static and take none.
     */
    private static boolean isApiEnabled()
    {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "-b8pcp5", apiEnabledType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType apiEnabledType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 3; the target is invoked on every call, so each isBypassed2 call with the API enabled
     * fetches the API object again.
     */
    private static AACAPI getApi()
    {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "-3v1cp2", apiType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType apiType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(AACAPI.class, parameters);
    }

    /**
     * Slot 4; with two Object parameters the unreflected target must take two arguments, either as
     * a static method with two parameters or as an instance method with one.
     */
    private static boolean uuidEquals(Object first, Object second)
    {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "-1ee3cp7", uuidEqualsType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType uuidEqualsType()
    {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Lazily linked call site (or the linkage error) per slot.
    private static final class CallSiteCell
    {
        /**
         * Five slots, 0 to 4, one per helper, with the bootstrap handle in slot 1; they are
         * separate from the cells of other classes.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error)
        {
            // Only the first cell stored in a null slot is kept; the value read back afterwards is
            // that first cell, which every racing thread then uses.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // An error in the cell wins over the value and is thrown again on each access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // The arguments are passed to bootstrap in order as lookup, name and type;
                // arguments[2] is the MethodType that the result must match.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target type that differs from the requested type is refused here rather than
                // left to fail later at invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other Throwable, such as a
                // NumberFormatException from parsing the id, is wrapped in BootstrapMethodError.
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
            // A cause that is already a LinkageError is reused directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError; the checks below replace it with
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError for those exception types.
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
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // Throws the Throwable unchanged; since T is inferred as RuntimeException at the call
            // sites, checked exceptions need no declaration, and the return type exists only so
            // callers can write throw.
            throw (T) thrown;
        }
    }
}
