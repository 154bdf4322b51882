/*
 * Watches outgoing packets of the types it was registered for, reads the first integer field of
 * each one as an entity id, and cancels the packet when a check on a handler object reports that
 * entity as hidden from the receiving player. Every call onPacketSending makes, apart from
 * ReflectiveAccess.getFieldValue, goes through a private static wrapper. On first use the wrapper
 * links a method handle through bootstrap and CallSiteCache.link, stores the call site or the
 * LinkageError in a fixed slot of CallSiteCache.cells, and then invokes that call site. Slot 1
 * holds the bootstrap handle itself, which every other wrapper needs while linking. A failed link
 * is stored just like a success, so later calls throw the same error again instead of retrying.
 */
package de.quarinix.AACAdditionPro.packet.entity;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * ProtocolLib listener that only ever cancels packets and never changes their contents.
 */
final class PacketCanceller extends PacketAdapter
{
    final PacketEntityDestroyer owner;

    PacketCanceller(final PacketEntityDestroyer owner, final Plugin plugin, final ListenerPriority listenerPriority, final PacketType... packets)
    {
        // The varargs packet types given to PacketAdapter decide which outgoing packets reach
        // onPacketSending at all.
        super(plugin, listenerPriority, packets);
        this.owner = owner;
    }

    /**
     * The calls nest, so they run from the inside out: the event's packet, then its integer
     * modifier, then the value at index 0, then the unboxing to int.
     */
    public void onPacketSending(final PacketEvent event)
    {
        // Get the Entity which is spawned.
        int spawnedEntityID = PacketCanceller.unboxInt((Integer) readValue(PacketCanceller.getIntegers(PacketCanceller.getPacket(event)), 0));

        // The handler passed to checkHidden comes from ReflectiveAccess.getFieldValue rather than
        // from the owner field. A true result cancels the event, so this player never receives the
        // packet; a false result leaves the event untouched.
        if (checkHidden((PacketEntityDestroyer) ReflectiveAccess.getFieldValue(this, 897068622), getPlayer(event), spawnedEntityID)) { setCancelled(event, true); }
    }

    /** Bootstrap for the linked call sites; looked up by its name. */
    private static Object bootstrap(final Object caller, final Object specifier, final Object type) {
        try {
            //noinspection ConstantConditions
            if (false) { throw new ClassNotFoundException(); }
            // asType adapts the handle to the exact type the wrapper later calls with invokeExact.
            // If no such conversion exists it throws WrongMethodTypeException, which is not caught
            // here and reaches link, where it becomes a BootstrapMethodError.
            return new ConstantCallSite(((MethodHandles.Lookup) caller).unreflect(ReflectiveAccess.findMethod(Integer.valueOf((String) specifier, 32))).asType(
                    (MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException exc) {
            // BootstrapMethodError is a LinkageError, so the calling wrapper's catch block stores
            // it in that wrapper's slot.
            throw new BootstrapMethodError(exc);
        }
    }

    /**
     * Slot 0, call type (Object)int. All the wrappers follow the same pattern: read the slot, link
     * and keep it if the slot is empty, then invoke the stored call site.
     */
    private static int unboxInt(final Object arg) {
        // A null slot means no thread has linked this call yet.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                // link passes these three arguments to bootstrap in this order, and it checks the
                // target's type against the third argument, unboxType().
                cached = CallSiteCache.keep(0, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "m2ubid", PacketCanceller.unboxType()), null);
            } catch (LinkageError error) {
                // Keeping the error means every later call fails at cached.get() with this same
                // error.
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call site's type to be exactly (Object)int. The Object
            // parameter and the int cast supply that type, and link has already checked the target
            // against it.
            return (int) ((CallSite) cached.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked or not. The throw keyword here only satisfies the
            // compiler, because pass never returns.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Holds the handle to bootstrap, found by name with the type from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle rather than a call site.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                // findStatic succeeds only if bootstrapType() matches bootstrap's declared
                // signature, (Object,Object,Object)Object.
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketCanceller.class, "bootstrap", PacketCanceller.bootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                // failure turns the reflective exception into a LinkageError so that it fits in
                // the slot.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(exc));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        // If the lookup failed, this throws inside each wrapper's linking try block, so each
        // wrapper then caches that error in its own slot as well.
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType unboxType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * Slot 2, call type (Object,int)Object. onPacketSending always passes index 0.
     */
    private static Object readValue(final Object self, final int index) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "1duebh8", PacketCanceller.readType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cached.get()).getTarget().invokeExact(self, index);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType readType() {
        Class<?>[] params = {Object.class, int.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Slot 3, which yields the packet's integer StructureModifier.
     */
    private static StructureModifier getIntegers(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "5e0bh7", PacketCanceller.structureType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType structureType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(StructureModifier.class, params);
    }

    /**
     * Slot 4, which yields the event's PacketContainer.
     */
    private static PacketContainer getPacket(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "-rb5kem", PacketCanceller.packetType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType packetType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(PacketContainer.class, params);
    }

    /**
     * Slot 5, call type (Object,Object,int)boolean. The result alone decides whether the packet is
     * cancelled.
     */
    private static boolean checkHidden(final Object handler, final Object player, final int entityID) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "-1ko7kd4", PacketCanceller.checkType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cached.get()).getTarget().invokeExact(handler, player, entityID);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType checkType() {
        Class<?>[] params = {Object.class, Object.class, int.class};
        return MethodType.methodType(boolean.class, params);
    }

    /**
     * Slot 6, which yields the player the packet is being sent to.
     */
    private static Player getPlayer(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "1sjebir", PacketCanceller.playerType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (Player) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType playerType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(Player.class, params);
    }

    /**
     * Slot 7, a void call, so there is no result to return.
     */
    private static void setCancelled(final Object self, final boolean value) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.link(PacketCanceller.bootstrapHandle(), MethodHandles.lookup(), "rqubih", PacketCanceller.cancelType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, value);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodType cancelType() {
        Class<?>[] params = {Object.class, boolean.class};
        return MethodType.methodType(void.class, params);
    }


    /**
     * Immutable holder for either a linked value or the LinkageError from linking it, never
     * replaced once it is stored in a slot.
     */
    private static final class CallSiteCache
    {
        /**
         * Eight slots, indexed 0 to 7, one for each wrapper. A new wrapper needs a larger array,
         * because index 8 would throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * If two threads link the same slot at once, compareAndSet installs only the first entry.
         * Both threads then read back that entry, so every caller sees one value per slot.
         */
        static CallSiteCache keep(final int index, final Object value, final LinkageError error)
        {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error if there is one, so a failed slot fails the same way on every
         * call.
         */
        Object get()
        {
            if (error != null) { throw error; }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, specifier, type). It accepts the result only
         * if it is a CallSite whose target type equals arguments[2].
         */
        static Object link(MethodHandle method, Object... arguments)
        {
            try {
                Object result = method.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. It invokes the handle and passes
         * the result through an identity handle of the class in arguments[2]; a result of the
         * wrong class throws and ends up as BootstrapMethodError.
         */
        static Object constant(MethodHandle method, Object... arguments)
        {
            try {
                // Sanity check
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception is mapped to a
         * matching error; for example, findStatic's NoSuchMethodException becomes
         * NoSuchMethodError, and any unmatched kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) { error = new IllegalAccessError(exception.getMessage()); }
            if (exception instanceof NoSuchMethodException) { error = new NoSuchMethodError(exception.getMessage()); }
            if (exception instanceof NoSuchFieldException) { error = new NoSuchFieldError(exception.getMessage()); }
            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Because the cast to T is erased, checked throwables pass through methods that do not
         * declare them.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
