/*
 * Hides an entity from one player by sending that player a destroy packet for the entity's id, and
 * supplies the packet listener for the visibility base class. Packet types, the listener priority
 * and the protocol manager are all read through ReflectiveAccess by numeric id. The two
 * packet-modifier calls go through lazily linked call sites. On first use a bootstrap method on
 * this class is looked up and invoked to build a constant call site, and the result, or the
 * linkage error, is cached in one of three BootstrapLinkage cells. Every later call uses that
 * cached entry, so a failed link is rethrown and not retried.
 */
package de.quarinix.AACAdditionPro.packet.entity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;

import de.quarinix.AACAdditionPro.visibility.EntityVisibility;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PacketEntityDestroyer extends EntityVisibility
{
    // The packet types the listener is registered for
    private static PacketType[] listenedPackets;

    static {
        // Collects sixteen packet types and stores the array under id 582037060, the same id
        // createListener reads back, so this block must finish before any listener is created.
        ReflectiveAccess.setStaticFieldValue(582037060, new PacketType[]{
                (PacketType) ReflectiveAccess.getStaticFieldValue(-26792369),
                (PacketType) ReflectiveAccess.getStaticFieldValue(1728327229),
                (PacketType) ReflectiveAccess.getStaticFieldValue(1579626046),
                (PacketType) ReflectiveAccess.getStaticFieldValue(2077699659),
                (PacketType) ReflectiveAccess.getStaticFieldValue(1860251212),
                (PacketType) ReflectiveAccess.getStaticFieldValue(663105089),
                (PacketType) ReflectiveAccess.getStaticFieldValue(-270848446),
                (PacketType) ReflectiveAccess.getStaticFieldValue(1728458303),
                (PacketType) ReflectiveAccess.getStaticFieldValue(1602367040),
                (PacketType) ReflectiveAccess.getStaticFieldValue(-590336443),
                (PacketType) ReflectiveAccess.getStaticFieldValue(-914149818),
                (PacketType) ReflectiveAccess.getStaticFieldValue(-134928909),
                (PacketType) ReflectiveAccess.getStaticFieldValue(-1920981516),
                (PacketType) ReflectiveAccess.getStaticFieldValue(-1531564471),
                (PacketType) ReflectiveAccess.getStaticFieldValue(744435274),
                (PacketType) ReflectiveAccess.getStaticFieldValue(1747725895)
        });
    }

    /**
     * Initialize the {@link PacketAdapter} to listen to the listed packets
     *
     * @param plugin the plugin instance
     */
    @Override
    protected PacketAdapter createListener(final Plugin plugin)
    {
        // Builds the listener from this instance, the plugin, a priority and the packet types
        // stored by the static block; the ids here must match the ones used there.
        return new PacketCanceller(
                this,
                plugin,
                (ListenerPriority) ReflectiveAccess.getStaticFieldValue(-653709742),
                (PacketType[]) ReflectiveAccess.getStaticFieldValue(582037060)
        );
    }

    /**
     * Tries to hide the entity by sending a destroy packet to the player.
     *
     * @param player    the player
     * @param entity    the entity which should get destroyed for the player
     */
    @Override
    public void onEntityUpdate(Player player, Entity entity)
    {
        prepareFor(player, entity);
        // The destroy packet is built and sent only when trySetEntityHidden returns true for this
        // player and entity id.
        if (trySetEntityHidden(player, entity.getEntityId(), false)) {
            final PacketContainer destroyPacket = new PacketContainer((PacketType) ReflectiveAccess.getStaticFieldValue(883306073));
            // Passes the packet's modifier, index 0 and a one-element array holding the entity id
            // to the linked int-modifier call; the modifier it returns is not used.
            linkedIntModifier(linkedPacketModifier(destroyPacket), 0,
                                             new int[]{entity.getEntityId()});
            try {
                ((ProtocolManager) ReflectiveAccess.getFieldValue(this, -457429416)).sendServerPacket(player, destroyPacket);
            } catch (InvocationTargetException e) {
                // A failed send is rethrown unchecked, keeping the original exception as its
                // cause.
                throw new RuntimeException(CipherTableBuilder.decryptCallerA(""),
                                           e);
            }
        }
    }

    /**
     * Bootstrap for the lazily linked calls; lookup, name and type arrive as Object to match
     * bootstrapType. The name is parsed as a base-32 integer id for ReflectiveAccess.findMethod.
     * The method is then unreflected through the given lookup and adapted to the requested type.
     * Because the result is a ConstantCallSite, its target never changes after linking.
     */
    private static Object createConstantCallSite(Object lookup, Object encodedId, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            Method method = ReflectiveAccess.findMethod(Integer.valueOf((String) encodedId, 32));
            MethodHandle target = ((MethodHandles.Lookup) lookup).unreflect(method);
            // A WrongMethodTypeException from asType is not caught here; BootstrapLinkage.site
            // wraps it in a BootstrapMethodError.
            return new ConstantCallSite(target.asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // Reporting the failure as a BootstrapMethodError lets site pass it through as an
            // Error.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Calls through cell 0. Concurrent first calls may both link, but keep installs only the first
     * result, and every caller then uses that result.
     */
    private static StructureModifier linkedIntModifier(Object packet, int index, Object values) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intModifierType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to equal intModifierType exactly: packet and
            // values as Object, index as int, and the cast making the return type
            // StructureModifier. Any mismatch throws WrongMethodTypeException.
            return (StructureModifier) (((CallSite) linked.get()).getTarget().invokeExact(packet, index, values));
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw unchanged, checked or not.
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap on this class once and caches it in cell 1. A reflective
     * failure is cached as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(PacketEntityDestroyer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter and return types of createConstantCallSite; site invokes a handle of
     * this type with exactly three arguments: lookup, name and type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type the int-modifier call site must have; site checks the linked target against it.
     */
    private static MethodType intModifierType() {
        Class<?>[] parameters = new Class<?>[]{Object.class, Integer.TYPE, Object.class};
        return MethodType.methodType(StructureModifier.class, parameters);
    }

    /**
     * Same lazy linking as linkedIntModifier, using cell 2 and a one-argument
     * (Object)StructureModifier call.
     */
    private static StructureModifier linkedPacketModifier(Object packet) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", packetModifierType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(2, null, error);
            }
        }
        try {
            return (StructureModifier) (((CallSite) linked.get()).getTarget().invokeExact(packet));
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static MethodType packetModifierType() {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(StructureModifier.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. Cell 0 is the
     * int-modifier call site, cell 1 the bootstrap handle and cell 2 the packet-modifier call
     * site.
     */
    private static final class BootstrapLinkage {
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, and reading the cell back returns
            // whichever entry won, so racing threads all use the same one.
            cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every use.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are (lookup, name, type). The result must be a CallSite whose target
                // type equals the requested type in arguments[2], as invokedynamic linkage
                // requires.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as it is; otherwise the subclass is chosen below, so NoSuchMethodException
         * becomes NoSuchMethodError, and other types become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            // If we encounter an exception, we wrap it in an LinkageError
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The generic cast is erased, so a checked Throwable is thrown without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
