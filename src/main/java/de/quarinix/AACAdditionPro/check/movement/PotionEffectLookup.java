/*
 * Reports the level of a player's active potion effect of a given type, as amplifier plus one, or
 * -1 when none is found. getEffectLevel calls findActiveEffect, which switches on an int table
 * read through MemberAccessor and indexed by getIndex of the current Environment, then either
 * scans the player's active effects or asks the player for the effect directly. Every static
 * helper that reaches another member goes through a call site linked on first use and kept in one
 * slot of CallSiteLink.cells. Slot 1 holds the bootstrap handle that the other slots link through,
 * and a link failure stays in its slot and is rethrown on every later call.
 */
package de.quarinix.AACAdditionPro.check.movement;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PotionEffectLookup
{
    /**
     * Set once by the constructor and never reassigned; a null argument is kept as is.
     */
    private final PlayerCheckData playerData;

    public PotionEffectLookup(PlayerCheckData playerData)
    {
        this.playerData = playerData;
    }

    /**
     * Finds a {@link PotionEffect} by its {@link PotionEffectType} and null if not present.
     */
    private PotionEffect findActiveEffect(PotionEffectType type)
    {
        // Branches on the table entry for the current Environment. PotionLevelTable fills the
        // entries with 1 to 4, and any entry it leaves unset stays 0 and falls to default. So
        // default returns null, and getEffectLevel then reports -1.
        switch (((int[]) MemberAccessor.getStaticFieldValue(610921552))[getIndex(getAdditionCheck(getPlugin()))])
        {
            case 1:
            case 2:
                // Linear scan that returns the first effect whose type is the same object as type
                // (reference equality, not equals). If several match, the first in iteration order
                // wins, and an empty collection ends at the null below.
                for (final PotionEffect potionEffect : resolvePlayer((PlayerCheckData) MemberAccessor.getFieldValue(this, -1743655941)).getActivePotionEffects()) {
                    if (getEffectType(potionEffect) == type) {
                        return potionEffect;
                    }
                }
                return null;
            case 3:
            case 4:
                // Uses slot 6, whose id string equals slot 4's, so it resolves the same method id
                // but links and caches on its own. The player's own lookup by type supplies the
                // result, which is null when the effect is absent.
                return resolvePlayerAgain((PlayerCheckData) MemberAccessor.getFieldValue(this, -1743655941)).getPotionEffect(type);
            default:
                return null;
        }
    }

    /**
     * Gets the level of the {@link PotionEffect} returned by {@link PotionEffectLookup#findActiveEffect(PotionEffectType)}
     *
     * @param potionEffectType The {@link PotionEffectType} which is looked for
     * @return the level or -1 if no level of that type was found
     */
    public byte getEffectLevel(PotionEffectType potionEffectType)
    {
        final PotionEffect potionEffect = findActiveEffect(potionEffectType);
        if (potionEffect == null) {
            // Chosen because no amplifier from 0 to 126 can produce it.
            return -1;
        } else {
            // Amplifier 0 gives level 1 and amplifier 2 gives 3. The byte cast wraps, so amplifier
            // 127 gives 128, stored as -128.
            return (byte) (getAmplifier(potionEffect) + 1);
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
                // The name string is parsed in radix 32 (digits 0-9 and a-v) and may carry a
                // leading minus sign. A bad digit or an out-of-int value throws
                // NumberFormatException, which is not caught here, and site() wraps it in a
                // BootstrapMethodError.
                Method method = MemberAccessor.findMethod(Integer.valueOf(encodedId, 32));
                // asType adapts the unreflected handle to the site's exact type. A
                // ConstantCallSite never changes its target, so each slot binds once.
                return new ConstantCallSite(lookup.unreflect(method).asType(siteType));
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Checked reflective failures become a LinkageError subtype, so the helpers'
            // LinkageError catch can store them.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Slot 0: returns an int computed from the receiver, used as the index into the table in
     * findActiveEffect.
     */
    private static int getIndex(Object receiver) {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(0);
        // Links on the first call only. Two threads may both link, but keep lets just the first
        // stored link survive, and both then use it.
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(0, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "polqvq", intSiteType()), null);
            } catch (LinkageError error) {
                // Storing the error means later calls rethrow it instead of retrying the link.
                linked = PotionEffectLookup.CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call shape (Object)int to match exactly; site() has already
            // checked the target type against intSiteType.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included. The throw keyword only
            // satisfies the compiler, since pass never returns.
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap that every other slot uses to link. Reflective failures are
     * cached as the matching LinkageError.
     */
    private static MethodHandle getBootstrap() {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                // findStatic needs the exact (Object,Object,Object)Object type from bootstrapType.
                linked = PotionEffectLookup.CallSiteLink.keep(1, MethodHandles.lookup().findStatic(PotionEffectLookup.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to a matching LinkageError, so this slot
                // caches it like the others.
                linked = PotionEffectLookup.CallSiteLink.keep(1, null, PotionEffectLookup.CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {Object.class, Object.class, Object.class});
    }

    /**
     * Shared by slots 0 and 7, both of which take one Object and return int.
     */
    private static MethodType intSiteType() {
        return MethodType.methodType(Integer.TYPE, new Class[] {Object.class});
    }

    /**
     * Slot 2: its Environment result is the receiver that findActiveEffect passes to getIndex.
     */
    private static de.quarinix.AACAdditionPro.util.environment.Environment getAdditionCheck(Object receiver) {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(2, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "1pudr2h", checkSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(2, null, error);
            }
        }

        try {
            return (de.quarinix.AACAdditionPro.util.environment.Environment) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    private static MethodType checkSiteType() {
        return MethodType.methodType(de.quarinix.AACAdditionPro.util.environment.Environment.class, new Class[] {Object.class});
    }

    /**
     * Slot 3: the target takes no arguments, so invokeExact is called with none.
     */
    private static AACAdditionPro getPlugin() {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(3, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "16ppr1g", pluginSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    private static MethodType pluginSiteType() {
        return MethodType.methodType(AACAdditionPro.class, new Class[0]);
    }

    /**
     * Slot 4: turns the PlayerCheckData read in findActiveEffect into the Player whose effects are
     * scanned.
     */
    private static Player resolvePlayer(Object receiver) {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(4, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "12i1r24", playerSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(4, null, error);
            }
        }

        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    private static MethodType playerSiteType() {
        return MethodType.methodType(Player.class, new Class[] {Object.class});
    }

    /**
     * Slot 5: gives each scanned effect's type for the reference comparison.
     */
    private static PotionEffectType getEffectType(Object receiver) {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(5, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "-1m3m504", effectTypeSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(5, null, error);
            }
        }

        try {
            return (PotionEffectType) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    private static MethodType effectTypeSiteType() {
        return MethodType.methodType(PotionEffectType.class, new Class[] {Object.class});
    }

    private static Player resolvePlayerAgain(Object receiver) {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(6, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "12i1r24", playerSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(6, null, error);
            }
        }

        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    /**
     * Slot 7: the int it returns is the amplifier that getEffectLevel adds one to.
     */
    private static int getAmplifier(Object receiver) {
        PotionEffectLookup.CallSiteLink linked = PotionEffectLookup.CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = PotionEffectLookup.CallSiteLink.keep(7, PotionEffectLookup.CallSiteLink.site(getBootstrap(), MethodHandles.lookup(), "-avm503", intSiteType()), null);
            } catch (LinkageError error) {
                linked = PotionEffectLookup.CallSiteLink.keep(7, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw PotionEffectLookup.CallSiteLink.pass(thrown);
        }
    }

    /**
     * One immutable cell per slot, holding either a linked value or the LinkageError raised while
     * linking.
     */
    private static final class CallSiteLink
    {
        /**
         * Eight slots, 0 to 7, each index fixed in its helper; the array is shared by all
         * instances.
         */
        static final AtomicReferenceArray<CallSiteLink> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(8);
        }

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static PotionEffectLookup.CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, and the stored cell is returned either
            // way. A success is therefore never replaced by a later failure, nor a failure by a
            // success.
            cells.compareAndSet(cell, null, new PotionEffectLookup.CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error always wins, so a failed slot never yields a value.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are (lookup, name string, MethodType), in the order the bootstrap expects.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite callSite = (CallSite) made;
                // arguments[2] is the requested MethodType. A target of any other type raises
                // WrongMethodTypeException, which the catch below wraps.
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes the bootstrap and passes its result through an identity handle of the class in
         * arguments[2], which casts or unboxes it. A handle with fewer than two parameters, or
         * whose first is not Lookup, gets a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // A LinkageError cause is returned itself, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // Fallback for other reflective exceptions, such as ClassNotFoundException. The
                // three checks below pick the matching Error; the exception types they test are
                // disjoint, so at most one applies.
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
                // Its cause is the original exception's cause, or the exception itself when it has
                // none. Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError
                // whose cause is that exception.
                return (LinkageError) error;
            }
        }

        /**
         * T is erased, so the cast does nothing at run time and the original throwable escapes as
         * is. Callers need no throws clause because T is inferred as RuntimeException.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
