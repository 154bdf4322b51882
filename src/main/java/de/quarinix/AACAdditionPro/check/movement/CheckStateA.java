/*
 * Listens for player quits and, for each one, hands the quitting player's UUID and the entries map
 * to removeEntry. The constructor registers the instance with Bukkit's plugin manager, so
 * constructing it is enough for onPlayerQuit to be called. Every call it makes to the plugin, the
 * server, the map and the event goes through a private helper. Each helper links a call site once
 * through bootstrap, caches it or its failure in one slot of CallSiteLinker.cells, and then
 * invokes it with invokeExact.
 */
package de.quarinix.AACAdditionPro.check.movement;

import de.quarinix.AACAdditionPro.AACAdditionPro;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class CheckStateA implements Listener
{
    /**
     * Public raw map; within this class it is only the target of removeEntry, keyed by player
     * UUID.
     */
    public final HashMap entries = new HashMap();

    public CheckStateA()
    {
        // getInstance (cell 3) supplies the plugin whose server is asked for the plugin manager,
        // while plugin (cell 0) supplies the owner passed to registerEvents. Both link the same
        // name and type but cache separately. A linking failure in either escapes the constructor.
        getServer(getInstance()).getPluginManager().registerEvents(this, plugin());
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event)
    {
        // The event reaches getPlayer as a plain Object. The returned Player's UUID is the key,
        // and removeEntry's result is discarded.
        removeEntry(this.entries, getPlayer(event).getUniqueId());
    }

    /**
     * Bootstrap for every call site in this class. caller must be a Lookup, name a base-32 integer
     * for MemberAccessor.findMethod, and type the exact MethodType of the call. The result is a
     * ConstantCallSite.
     */
    private static Object bootstrap(Object caller, Object name, Object type) {
        try {
            if (false) {
                throw new ClassNotFoundException();
            }
            // Parses the name in radix 32, unreflects the member through the caller's Lookup, then
            // applies asType for the helper's exact type. Failures other than the two caught kinds
            // are wrapped later by CallSiteLinker.link.
            return new ConstantCallSite(MethodHandles.Lookup.class.cast(caller).unreflect(MemberAccessor.findMethod(Integer.parseInt(String.class.cast(name), 32))).asType(MethodType.class.cast(type)));
        } catch (ClassNotFoundException | IllegalAccessException reason) {
            throw new BootstrapMethodError(reason);
        }
    }

    private static AACAdditionPro plugin() {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Cell 0 is filled on the first call; a race between threads may link twice, but
                // keep keeps only the first result.
                linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "16ppr1g", pluginNoArgsType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // The (AACAdditionPro) cast fixes the symbolic return type to match pluginNoArgsType,
            // as invokeExact requires.
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    /**
     * Cell 1 holds the shared bootstrap handle. findStatic needs bootstrap to keep exactly
     * bootstrapType's signature.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                // The Lookup belongs to this class, which is what lets findStatic reach the
                // private bootstrap.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CheckStateA.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return MethodHandle.class.cast(linked.get());
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType pluginNoArgsType() {
        final Class<?>[] parameters = { };
        return MethodType.methodType(AACAdditionPro.class, parameters);
    }

    private static Server getServer(Object plugin) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-1nfo4uf", objectToServerType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            // plugin is typed Object so the call matches objectToServerType exactly.
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToServerType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Server.class, parameters);
    }

    private static AACAdditionPro getInstance() {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "16ppr1g", pluginNoArgsType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static Object removeEntry(Object map, Object key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-1v5s4t4", objectObjectToObjectType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            // Both arguments are Object so the call matches objectObjectToObjectType; a typed map
            // or key would fail with WrongMethodTypeException.
            return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(map, key));
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectObjectToObjectType() {
        final Class<?>[] parameters = { Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static Player getPlayer(Object event) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "-13dc4t5", objectToPlayerType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(event);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);

        }
    }

    private static MethodType objectToPlayerType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Player.class, parameters);
    }

    private static final class CallSiteLinker {

        /**
         * Six cells cover indices 0 to 5, one per helper, with the bootstrap handle in cell 1;
         * adding a helper means adding an index and growing this array.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {

            // Only the first store into a cell wins; a later thread's value or error is thrown
            // away and the stored entry is returned.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));

            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every call, so a cell that failed to link never
                // links again.
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // These RuntimeExceptions fall into the Throwable catch and become
                // BootstrapMethodError, which the helpers then cache as a LinkageError.
                if (!(CallSite.class.isInstance(made))) {
                    throw new ClassCastException();
                }
                if (!((CallSite) CallSite.class.cast(made)).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error bsme) {
                throw bsme; } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(Class.class.cast(arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bsme) {
                throw bsme; } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        /**
         * Maps the reflective exception to the matching LinkageError, with later checks overriding
         * earlier ones. The cause is set to the original cause if there is one, otherwise to the
         * reason itself.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            error.initCause((reason.getCause() == null) ? reason : reason.getCause());
            return error;
        }

        static <Thrown extends Throwable> RuntimeException pass(Throwable reason) throws Thrown {
            // The cast to the erased type parameter lets any Throwable leave without a throws
            // clause; the return type only lets callers write throw.
            throw (Thrown) reason;
        }
    }
}
