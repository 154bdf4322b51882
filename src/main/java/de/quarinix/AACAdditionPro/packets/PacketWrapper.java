/*
 * Wraps a ProtocolLib PacketContainer whose packet type is checked when the wrapper is built, and
 * sends it to a player or injects it as if the player had sent it. The private static helpers each
 * link a method handle on first use into their own slot of CallSiteCell.cells and then call its
 * target with invokeExact. A linking failure is stored in the slot and rethrown on every later
 * call. Slot 1 (handle()) supplies the handle that the other slots link through, so it is filled
 * the first time any other slot links.
 */
package de.quarinix.AACAdditionPro.packets;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;

public abstract class PacketWrapper
{
    /**
     * Assigned only by the constructor, after the null and type checks, so a built wrapper holds a
     * packet of the type its subclass asked for.
     */
    protected PacketContainer container;

    protected PacketWrapper(PacketContainer packet, PacketType type)
    {
        // Null is rejected first because packetTypeOf below would otherwise be handed null.
        if (packet == null) {
            throw new IllegalArgumentException(ClassNameDecoder.decode(""));
        }

        if (!matches(packetTypeOf(packet), type)) {
            // The message is built on one StringBuilder in a fixed order: the unwrapped packet,
            // then a fixed text, then the expected type. describe then turns the builder into the
            // exception text.
            throw new IllegalArgumentException(describe(appendPacketType(appendText(appendPacket(new StringBuilder(), unwrap(packet)), ClassNameDecoder.decode("")), type)));
        }

        this.container = packet;
    }

    public PacketContainer getContainer()
    {
        // Reads the container back through ReflectionHelper with a numeric id rather than using
        // the field directly.
        return (PacketContainer) ReflectionHelper.getFieldValue(this, 1014085895);
    }

    public void send(Player player)
    {
        try {
            // sendServerPacket declares the checked InvocationTargetException, and it is wrapped
            // unchecked so callers of send need no handling.
            senderManager().sendServerPacket(player, this.getContainer());
        } catch (InvocationTargetException e) {
            throw new RuntimeException(ClassNameDecoder.decode(""), e);
        }
    }

    public void receive(Player player)
    {
        try {
            // Every Exception from injecting the client packet is wrapped the same way, keeping
            // receive free of checked exceptions.
            receiverManager().recieveClientPacket(player, this.getContainer());
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.decode(""), e);
        }
    }

    /**
     * Bootstrap for the call sites below: resolves the target method from a base-32 id.
     */
    private static Object bootstrap(Object lookup, Object encodedId, Object type)
    {
        try {
            // This branch never runs. It makes the try block able to throw the checked
            // ClassNotFoundException that the catch clause names.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The id is parsed in base 32 (for example "10" gives 32), resolved to a Method,
            // unreflected with the caller's lookup and adapted to the requested call-site type, so
            // a later invokeExact with that type matches. ConstantCallSite fixes the target for
            // good.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(ReflectionHelper.findMethod(Integer.valueOf((String) encodedId, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new BootstrapMethodError(e);
        }
    }

    private static boolean matches(Object object, Object other)
    {
        // A null slot means not yet linked. Linking passes lookup, name and type to site, and a
        // LinkageError is kept in the slot so later calls rethrow it instead of linking again.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(handle(), MethodHandles.lookup(), "", matchesType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static type (Object,Object)boolean, which is why both
            // arguments are Object and the result is cast to primitive boolean.
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(object, other);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, including checked exceptions.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle handle()
    {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // Looks up a static method of this class with the same shape as bootstrap: three
                // Object parameters and an Object result.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PacketWrapper.class, "", handleType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted by failure, because a slot can only hold a
                // LinkageError.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        // If the slot holds an error, get throws it here, so every later call to handle fails the
        // same way.
        return (MethodHandle) cell.get();
    }

    private static MethodType handleType()
    {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType matchesType()
    {
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
        // Boolean.TYPE is primitive boolean, matching the (boolean) cast that matches applies to
        // invokeExact.
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static PacketType packetTypeOf(Object packetObject)
    {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(handle(), MethodHandles.lookup(), "", packetTypeOfType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            // The cast keeps the call's static type at (Object)PacketType, as invokeExact
            // requires.
            return (PacketType) ((CallSite) cell.get()).getTarget().invokeExact(packetObject);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType packetTypeOfType()
    {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(PacketType.class, parameters);
    }

    private static String describe(Object packetTypeObject)
    {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(handle(), MethodHandles.lookup(), "", describeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            // Takes the StringBuilder as an Object and returns its text for the constructor's
            // exception message.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(packetTypeObject);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType describeType()
    {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static StringBuilder appendPacketType(Object sbObject, Object packetTypeObject)
    {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(handle(), MethodHandles.lookup(), "", appendType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(sbObject, packetTypeObject);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType appendType()
    {
        // Shared by slots 4, 5 and 6, whose targets all take two Objects and return the
        // StringBuilder so that calls can be chained.
        Class<?>[] parameters = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendText(Object sbObject, Object textObject)
    {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(handle(), MethodHandles.lookup(), "", appendType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(sbObject, textObject);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static StringBuilder appendPacket(Object sbObject, Object packetObject)
    {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(handle(), MethodHandles.lookup(), "", appendType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(sbObject, packetObject);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static Object unwrap(Object object)
    {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(handle(), MethodHandles.lookup(), "", unwrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }

        try {
            // The redundant (Object) cast pins the static return type that invokeExact checks
            // against unwrapType.
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(object);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType unwrapType()
    {
        Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static ProtocolManager senderManager()
    {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(handle(), MethodHandles.lookup(), "", managerType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }

        try {
            // Zero-argument target returning the manager used by send.
            return (ProtocolManager) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType managerType()
    {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(ProtocolManager.class, parameters);
    }

    private static ProtocolManager receiverManager()
    {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            // Has the same type as senderManager but its own slot 9, so it is linked and cached on
            // its own.
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(handle(), MethodHandles.lookup(), "", managerType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }

        try {
            return (ProtocolManager) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Caches a linked call site (or the error raised while linking it) per slot.
     */
    private static final class CallSiteCell
    {
        /**
         * Ten slots, indexed 0 to 9, one for each helper above.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(10);
        /**
         * Exactly one of value and error is meaningful. When error is set, value was stored as
         * null.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError error)
        {
            this.value = object;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object object, LinkageError error)
        {
            // compareAndSet lets only the first cell stored for a slot stay. A racing thread gets
            // the winner's cell back, and its own result, even an error, is dropped.
            cells.compareAndSet(index, null, new CallSiteCell(object, error));
            return cells.get(index);
        }

        Object get()
        {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle handle, Object... args)
        {
            try {
                Object value = handle.invokeWithArguments(args);
                // args[2] is the MethodType each caller passes. A non-CallSite result, or a target
                // of another type, raises an exception that the Throwable catch wraps in
                // BootstrapMethodError.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                // Errors, including BootstrapMethodError, pass through unwrapped, so callers'
                // LinkageError catch can store them.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args)
        {
            try {
                // Only handles whose first parameter is a Lookup and that take at least two
                // parameters are accepted.
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object v = handle.invokeWithArguments(args);
                    // Passing the result through identity for the class in args[2] casts it to
                    // that type, failing on a mismatch.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(v);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                // Other cases are mapped by exception type: IllegalAccessException to
                // IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
                // NoSuchFieldException to NoSuchFieldError, and anything else to
                // IncompatibleClassChangeError.
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }

                // The cause is the original cause, or the exception itself when there is none. For
                // example, a cause-free NoSuchMethodException becomes a NoSuchMethodError caused
                // by it.
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            // T is inferred as RuntimeException at each call site, so the cast is unchecked and
            // the original throwable is thrown as is. The RuntimeException return type lets
            // callers write throw pass(...) and need no return after it.
            throw (T) throwable;
        }
    }
}
