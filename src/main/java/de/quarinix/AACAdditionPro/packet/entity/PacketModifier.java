/*
 * Watches outgoing packets of the types it was registered for and reads the first integer field of
 * each one as an entity id. When a check on a handler object reports that entity as hidden from
 * the receiving player, the packet is not cancelled. Instead, the container returned by
 * clonePacket gets 0 written into its first integer field and is handed back to the event through
 * setPacket. Each library call goes through a private static wrapper that links once through
 * bootstrap and CallSiteCache.link and then keeps the call site, or the LinkageError, in a fixed
 * slot of CallSiteCache.cells. Slot 1 holds the bootstrap handle, and slots 0 and 2 to 11 hold one
 * call site each. A stored error is thrown again on every later call instead of linking being
 * retried.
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
 * ProtocolLib listener that rewrites the packets it matches and cancels none of them.
 */
final class PacketModifier extends PacketAdapter
{
    /**
     * Set once by the constructor. onPacketSending takes its handler from
     * ReflectiveAccess.getFieldValue instead of from this field.
     */
    final EntityHidingCheck handler;

    PacketModifier(final EntityHidingCheck handler, final Plugin plugin, final ListenerPriority listenerPriority, final PacketType... packets)
    {
        // Only packets of the listed types, sent after this listener is registered with
        // ProtocolLib, reach onPacketSending.
        super(plugin, listenerPriority, packets);
        this.handler = handler;
    }

    /**
     * The nested calls run from the inside out: event to packet, packet to integer modifier,
     * modifier to the value at index 0, value to int.
     */
    public void onPacketSending(final PacketEvent event)
    {
        // Get the Entity which is spawned.
        int spawnedEntityID = PacketModifier.unboxInt((Integer) readValue(PacketModifier.getIntegers(PacketModifier.getPacket(event)), 0));

        // When the check returns false, the packet goes out exactly as it was.
        if (checkHidden((EntityHidingCheck) ReflectiveAccess.getFieldValue(this, -1719521720), getPlayer(event), spawnedEntityID)) {
            // Modify fields
            PacketContainer changed = PacketModifier.clonePacket(PacketModifier.getPacketForWrite(event));
            // Index 0 is the same field the entity id was read from, so afterwards that field
            // holds 0 in place of the spawned entity's id.
            writeValue(PacketModifier.getIntegersForWrite(changed), 0, Integer.valueOf(0));
            // setPacket receives the changed container, so the event now carries it.
            setPacket(event, changed);
        }
    }

    /** Bootstrap for the linked call sites; looked up by its name. */
    private static Object bootstrap(final Object caller, final Object specifier, final Object type) {
        try {
            //noinspection ConstantConditions
            if (false) { throw new ClassNotFoundException(); }
            // If asType cannot convert, the resulting WrongMethodTypeException escapes here, and
            // link wraps it as a BootstrapMethodError.
            return new ConstantCallSite(((MethodHandles.Lookup) caller).unreflect(ReflectiveAccess.findMethod(Integer.valueOf((String) specifier, 32))).asType(
                    (MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException exc) {
            // Wrapping the exception as a LinkageError lets each wrapper's catch block store it.
            throw new BootstrapMethodError(exc);
        }
    }

    /**
     * Slot 0, call type (Object)int. The slot is read, linked only when it is null, and then
     * invoked exactly.
     */
    private static int unboxInt(final Object arg) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                // The order of the arguments matters: link hands them to bootstrap as (caller,
                // specifier, type) and compares the third against the target's type.
                cached = CallSiteCache.keep(0, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "m2ubid", PacketModifier.unboxType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // The Object parameter and the int cast make the call type (Object)int, which
            // invokeExact needs to match exactly.
            return (int) ((CallSite) cached.get()).getTarget().invokeExact(arg);
        } catch (Throwable t) {
            // Any throwable from the target, checked or not, is rethrown unchanged.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Shared by all wrappers. Its slot holds the handle to bootstrap, or the error from looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                // findStatic looks bootstrap up by name and exact type in this class.
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketModifier.class, "bootstrap", PacketModifier.bootstrapType()), null);
            } catch (ReflectiveOperationException exc) {
                // A ReflectiveOperationException cannot be stored directly, so failure converts it
                // first.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(exc));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        // A stored error thrown here lands in the calling wrapper's LinkageError catch, and that
        // wrapper's slot keeps it too.
        return (MethodHandle) cached.get();
    }

    /**
     * This must match bootstrap's declared parameters and return type, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType unboxType() {
        Class<?>[] params = {Object.class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * Slot 2, call type (Object,int)Object. The caller unboxes the result, and it is read only at
     * index 0.
     */
    private static Object readValue(final Object self, final int index) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "1duebh8", PacketModifier.readType()), null);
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
     * Slot 3, which yields the integer StructureModifier of the event's packet for reading.
     */
    private static StructureModifier getIntegers(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "5e0bh7", PacketModifier.structureType()), null);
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
     * Slot 4, which yields the event's PacketContainer for reading the entity id.
     */
    private static PacketContainer getPacket(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "-rb5kem", PacketModifier.packetType()), null);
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
     * Slot 5, call type (Object,Object,int)boolean. A true result is the only thing that triggers
     * the rewrite.
     */
    private static boolean checkHidden(final Object handler, final Object player, final int entityID) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                // This specifier differs from the one PacketCanceller links in its own slot 5.
                cached = CallSiteCache.keep(5, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "tfc9fd", PacketModifier.checkType()), null);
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
     * Slot 6, which yields the receiving player for the check.
     */
    private static Player getPlayer(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "1sjebir", PacketModifier.playerType()), null);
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
     * Slot 7, call type (Object,int,Object)StructureModifier. onPacketSending ignores the returned
     * modifier.
     */
    private static StructureModifier writeValue(final Object self, final int index, final Object value) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "-1ddlkd9", PacketModifier.writeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            // A boxed Integer is passed as the Object value, because the call type takes Object
            // rather than int.
            return (StructureModifier) ((CallSite) cached.get()).getTarget().invokeExact(self, index, value);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * The value parameter is Object, so primitives must be boxed before they are passed.
     */
    private static MethodType writeType() {
        Class<?>[] params = {Object.class, int.class, Object.class};
        return MethodType.methodType(StructureModifier.class, params);
    }

    /**
     * Slot 8 is linked with a specifier of its own but with the same type as getIntegers,
     * structureType().
     */
    private static StructureModifier getIntegersForWrite(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                // The type is reused from getIntegers, while the specifier is distinct.
                cached = CallSiteCache.keep(8, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "1fso9fr", PacketModifier.structureType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 9, call type (Object)PacketContainer. Its result is the container that is written to
     * and then set on the event.
     */
    private static PacketContainer clonePacket(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(9, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "38u9fe", PacketModifier.packetType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 10 links the same specifier and type as getPacket. Because it has its own slot, it is
     * linked separately on first use.
     */
    private static PacketContainer getPacketForWrite(final Object self) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                // The specifier and type match getPacket's slot 4, but the stored result is kept
                // apart from slot 4.
                cached = CallSiteCache.keep(10, CallSiteCache.link(PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "-rb5kem", PacketModifier.packetType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (PacketContainer) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 11, call type (Object,Object)void. It takes the event and the changed container.
     */
    private static void setPacket(final Object self, final Object value) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(11, CallSiteCache.link(
                        PacketModifier.bootstrapHandle(), MethodHandles.lookup(), "-147lmg4", PacketModifier.setPacketType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, value);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Both parameters are Object, so invokeExact needs the arguments typed exactly as Object,
     * which the method's parameters already are.
     */
    private static MethodType setPacketType() {
        Class<?>[] params = {Object.class, Object.class};
        return MethodType.methodType(void.class, params);
    }

    /**
     * Per-slot holder that keeps either a linked value or the LinkageError from linking it.
     */
    private static final class CallSiteCache
    {
        /**
         * Twelve slots, indexed 0 to 11, one for each wrapper. Adding a wrapper means enlarging
         * this array.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry to win compareAndSet is kept; a thread that loses a race gets back
         * the winner's entry, not its own.
         */
        static CallSiteCache keep(final int index, final Object value, final LinkageError error)
        {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on each call, and a value is returned only when there is no
         * error.
         */
        Object get()
        {
            if (error != null) { throw error; }
            return value;
        }

        /**
         * Calls bootstrap with (lookup, specifier, type). The result must be a CallSite whose
         * target type equals the requested type, or linking fails.
         */
        static Object link(MethodHandle method, Object... arguments)
        {
            try {
                Object result = method.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                // arguments[2] is the MethodType the wrapper asked for. A mismatch here makes the
                // wrapper cache a BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or without a Lookup first. It returns the
         * handle's result checked against the class in arguments[2].
         */
        static Object constant(MethodHandle method, Object... arguments)
        {
            try {
                // Sanity check
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the result through identity of that class makes a wrong-class result
                // throw, and the throwable is then wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * For example, an IllegalAccessException from findStatic becomes an IllegalAccessError
         * carrying the same message.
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
            // The original cause is kept when there is one, so the root failure stays visible in
            // stack traces.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast lets the wrappers rethrow a caught Throwable without declaring it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
