/*
 * Tracks, per player, which entity ids have a cell in a Guava table keyed by player entity id and
 * entity id, and lets subclasses query and change those cells and ask ProtocolLib to resend an
 * entity. The constructor registers an inner Bukkit listener that drops a player's row on quit and
 * an entity's column on death, then adds the packet adapter the subclass builds in createListener.
 * The table, the ProtocolManager, the plugin, the server, the table keys and the viewer list come
 * from lazily linked method-handle call sites, one CallSiteCell slot each. refreshEntity is the
 * public entry point: it prepares the pair, deletes any cell and resends only when one was
 * deleted.
 */
package de.quarinix.AACAdditionPro.visibility;

import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import de.quarinix.AACAdditionPro.AACAdditionPro;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * A universal toolkit to handle entity visibility as entity visibility strategy.
 *
 */
public abstract class EntityVisibility
{
    /**
     * This {@link Table} associates each player id, entity id  {@link Integer} tuple with whether the entity is hidden from the player or not.
     */
    private final Table<Integer, Integer, Boolean> hiddenEntities = createTable();
    /**
     * Initialised after the table field and before the constructor body, from the call site cached
     * in CallSiteCell slot 2; subclasses can read it directly.
     */
    protected final ProtocolManager protocolManager = getProtocolManager();
    
    /**
     * Both field initialisers have run by now. createListener is called here, before any subclass
     * field initialiser or constructor body has run, so an implementation must not rely on its own
     * instance fields.
     */
    protected EntityVisibility()
    {
        // The Server comes from call site slot 4, fed with the plugin from slot 5, while the
        // listener itself is registered for the plugin from slot 3; Bukkit's plugin manager then
        // routes quit and death events to EntityTrackerListener.
        getServer(getPluginForServer()).getPluginManager().registerEvents(new EntityTrackerListener(this), getPlugin());
        ((ProtocolManager) ReflectionHelper.getFieldValue(this, 932436842)).addPacketListener(createListener(getPluginForListener()));
    }
    
    /**
     * Builds the adapter that the constructor adds to the ProtocolManager; it receives the plugin
     * from call site slot 6 and is called once per instance, during construction.
     */
    protected abstract PacketAdapter createListener(Plugin plugin);
    
    /**
     * Whether a {@link Player} and a entity id combination has a internal mapping at all.
     */
    private boolean containsEntry(final Player player, final int entityId)
    {
        // Tests only whether a cell exists, never its stored value. The keys come from rowKey on
        // the player's entity id and columnKey on the given id, so these conversions must agree
        // with the ones setEntityHidden uses for put, or lookups miss cells that were stored.
        return ((Table) ReflectionHelper.getFieldValue(this, -622863511)).contains(rowKey(player.getEntityId()), columnKey(entityId));
    }
    
    /**
     * Changes the state of a {@link Player} and an entity id combination.
     *
     * @return If a mapping was set previously.
     */
    private boolean setEntityHidden(final Player player, final int entityId, final boolean hidden)
    {
        // hidden true stores a cell holding boxBoolean(true); hidden false deletes the cell.
        // Either way the result is whether a cell existed before, read from the non-null previous
        // value that put or remove returns. Example: on an empty pair put returns null and the
        // method returns false; a second put returns the earlier value and gives true.
        if (hidden)
        {
            if (((Table) ReflectionHelper.getFieldValue(this, -622863511)).put(rowKeyForPut(player.getEntityId()), columnKeyForPut(entityId), boxBoolean(true)) != null)
            {
                return true;
            }
        }
        else
        {
            if (((Table) ReflectionHelper.getFieldValue(this, -622863511)).remove(rowKeyForRemove(player.getEntityId()), columnKeyForRemove(entityId)) != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Completely removes the {@link Entity entity} from every player's mapping.
     */
    private void removeEntityFromAll(final Entity entity)
    {
        // Rows are copied into a list first so the loop does not iterate a live view that the
        // removals below can change; each row then drops the column for this entity id, and rows
        // without that column are left as they are.
        final int entityId = entity.getEntityId();
        for (Map row : new ArrayList<Map>(((Table) ReflectionHelper.getFieldValue(this, -622863511)).rowMap().values()))
        {
            row.remove(columnKeyForEntity(entityId));
        }
    }

    /**
     * Removes the row of a player from the table.
     */
    private void removePlayer(final Player player)
    {
        ((Table) ReflectionHelper.getFieldValue(this, -622863511)).rowMap().remove(rowKeyForPlayer(player.getEntityId()));
    }

    /**
     * This method allows to adjust the visibility of a {@link Player} to an {@link Entity}.
     */
    public final void refreshEntity(Player player, Entity entity)
    {
        // prepareFor runs before the table is touched, so its call sites see the pair even when
        // nothing is resent.
        this.prepareFor(player, entity);
        // Only update if the action has been adjusted, not if it has stayed the same.
        final boolean changed = !this.trySetEntityHidden(player, entity.getEntityId(), true);
        // trySetEntityHidden with true deletes the pair's cell and returns true only when there
        // was none, so changed is true exactly when a cell was deleted. Example: after
        // setEntityHidden(player, id, true) the deletion succeeds, changed is true and
        // ProtocolLib's updateEntity resends the entity to the players getViewers returns; a
        // second call finds no cell and sends nothing. A null manager skips the resend but the
        // cell is still gone.
        if ((ProtocolManager) ReflectionHelper.getFieldValue(this, 932436842) != null && changed)
        {
            ((ProtocolManager) ReflectionHelper.getFieldValue(this, 932436842)).updateEntity(entity, this.getViewers(player));
        }
    }
    
    /**
     * Whether the {@link Entity} of the entityId is hidden for the {@link Player}.
     */
    protected final boolean isEntityHidden(final Player player, final int entityId)
    {
        // Answers from cell presence alone, through the same key conversions containsEntry uses.
        return this.containsEntry(player, entityId);
    }
    
    /**
     * Tries to set an {@link Entity} hidden or not for a {@link Player}.
     */
    protected final boolean trySetEntityHidden(final Player player, final int entityId, final boolean hidden)
    {
        // The flag is inverted before it reaches setEntityHidden: hidden true deletes the cell and
        // hidden false stores one. The result is true when no cell existed beforehand. Example:
        // hidden true on an empty pair deletes nothing and returns true; hidden false on that pair
        // then stores a cell and also returns true, and repeating it returns false.
        return this.setEntityHidden(player, entityId, !hidden) == false;
    }
    
    /**
     * Hands the player and the entity, each paired with a string from
     * TableInitWorker.decryptString, to the call sites in slots 17 and 18, and drops both results.
     * The first decryption in the process builds its tables on worker threads and blocks until
     * they finish. The decrypted text depends on the class and method found at a recorded stack
     * depth and on that class's constant-pool size, so moving these calls or editing this class
     * can change what the sites receive.
     */
    protected final void prepareFor(final Player player, final Entity entity)
    {
        invokeForPlayer(player, TableInitWorker.decryptString(""));
        invokeForEntity(entity, TableInitWorker.decryptString(""));
    }

    /**
     * Updates the visibility of the {@link Entity} for the {@link Player}.
     */
    public abstract void onEntityUpdate(Player player, Entity entity);

    /**
     * Holds the outcome of linking one call site: the linked object or the LinkageError the
     * attempt ended with. The cells array has one slot per accessor below, 0 to 18; slot 1 holds
     * the bootstrap MethodHandle and each other slot a CallSite. A new accessor needs an unused
     * index and a larger array.
     */
    private static final class CallSiteCell
    {
        /**
         * A null slot means the accessor has not linked yet; a filled slot is never cleared or
         * replaced.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever cell reached the slot first and the method returns that
         * stored cell, so threads that link the same slot at once each build a result but all go
         * on using one of them.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so a slot that failed to link keeps failing
         * for the life of the class instead of retrying.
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
         * Runs the bootstrap handle with lookup, name and expected MethodType (arguments[2]) and
         * accepts the result only if it is a CallSite whose target type equals that MethodType,
         * the type the accessor later uses with invokeExact. Errors pass through as they are; any
         * other throwable, including the ClassCastException and WrongMethodTypeException raised
         * here, is wrapped in BootstrapMethodError, which the accessors catch as a LinkageError
         * and cache.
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
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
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
         * Requires a bootstrap handle that takes at least two parameters with MethodHandles.Lookup
         * first, invokes it, and passes the result through an identity handle for the class in
         * arguments[2], which converts it to that class so a value of another type fails. Failures
         * are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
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
         * Maps a reflective failure to a matching LinkageError: a LinkageError cause is returned
         * as is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError and
         * anything else IncompatibleClassChangeError. The new error's cause is the exception's own
         * cause when present, else the exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws its argument without wrapping: T is inferred as an unchecked type at each call,
         * so checked throwables from invokeExact leave the accessors undeclared. The
         * RuntimeException return type lets callers write throw pass(...) so the compiler sees the
         * branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    /**
     * Links one call site: the name is parsed as a base-32 integer (for example "10" gives 32),
     * the Method that ReflectionHelper.findMethod returns for that number is unreflected with the
     * passed lookup and adapted to the requested type, and the handle is fixed in a
     * ConstantCallSite, so it is never relinked. A name that is not base-32 digits throws
     * NumberFormatException, which site wraps in BootstrapMethodError.
     */
    private static Object bootstrap(Object lookup, Object name, Object type)
    {
        try
        {
            // This branch never runs; it makes the body visibly able to throw
            // ClassNotFoundException, so the catch below may name it.
            if (false)
            {
                throw (ClassNotFoundException) null;
            }
            return new ConstantCallSite(((MethodHandles.Lookup) lookup)
                    .unreflect(ReflectionHelper.findMethod(Integer.valueOf((String) name, 32)))
                    .asType((MethodType) type));
        }
        catch (ClassNotFoundException | IllegalAccessException e)
        {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Slot 0: links on first use, then calls the target with no arguments. The (HashBasedTable)
     * cast and the empty argument list form the type invokeExact checks, so they must stay equal
     * to createTableType or each call throws WrongMethodTypeException.
     */
    private static HashBasedTable createTable()
    {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        // A null read triggers linking; racing threads may each link, and keep decides which
        // result is used.
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", createTableType()), null);
            }
            catch (LinkageError error)
            {
                // Non-Error failures inside site already arrive as BootstrapMethodError, so this
                // catch caches them along with LinkageErrors from bootstrapHandle.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try
        {
            return (HashBasedTable) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to the static method of EntityVisibility with the bootstrapType
     * shape, looked up by name; each accessor passes it to site as the bootstrap. A
     * ReflectiveOperationException here is converted by failure before caching, and an accessor
     * that then tries to link caches the same error in its own slot.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(1, MethodHandles.lookup()
                        .findStatic(EntityVisibility.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic matches the full type, so this must equal the bootstrap method's three Object
     * parameters and Object return exactly.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType createTableType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(HashBasedTable.class, parameters);
    }

    /**
     * Slot 2: the (ProtocolManager) cast gives the call type ()ProtocolManager, matching
     * protocolManagerType.
     */
    private static ProtocolManager getProtocolManager()
    {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", protocolManagerType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try
        {
            return (ProtocolManager) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType protocolManagerType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(ProtocolManager.class, parameters);
    }

    /**
     * Slot 3: the cast gives ()AACAdditionPro, matching pluginType; this is the plugin the
     * listener is registered for.
     */
    private static AACAdditionPro getPlugin()
    {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", pluginType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try
        {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType pluginType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(AACAdditionPro.class, parameters);
    }

    /**
     * Slot 4: plugin is declared Object so the call type is (Object)Server, matching serverType;
     * narrowing the parameter would make invokeExact fail.
     */
    private static Server getServer(Object plugin)
    {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", serverType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try
        {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact(plugin);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType serverType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Server.class, parameters);
    }

    /**
     * Slot 5, linked separately from slots 3 and 6 even though all three use pluginType.
     */
    private static AACAdditionPro getPluginForServer()
    {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", pluginType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try
        {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 6 supplies the plugin passed to createListener.
     */
    private static AACAdditionPro getPluginForListener()
    {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", pluginType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try
        {
            return (AACAdditionPro) ((CallSite) linked.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 7: the int argument and Integer cast give (int)Integer, matching intType. Slots 7 to 10
     * and 12 to 15 share this type but link separately, so the keys used for put, remove, contains
     * and row removal each come from their own site.
     */
    private static Integer rowKey(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Primitive int in, boxed Integer out; invokeExact does not convert between them, so callers
     * must pass an int.
     */
    private static MethodType intType()
    {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Slot 8: column key used by containsEntry.
     */
    private static Integer columnKey(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 9: row key used when setEntityHidden stores a cell.
     */
    private static Integer rowKeyForPut(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 10: column key used when setEntityHidden stores a cell.
     */
    private static Integer columnKeyForPut(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 11: (boolean)Boolean, matching booleanType; produces the value put into the table.
     */
    private static Boolean boxBoolean(boolean value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", booleanType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try
        {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType booleanType()
    {
        Class<?>[] parameters = {boolean.class};
        return MethodType.methodType(Boolean.class, parameters);
    }

    /**
     * Slot 12: row key used when setEntityHidden deletes a cell.
     */
    private static Integer rowKeyForRemove(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 13: column key used when setEntityHidden deletes a cell.
     */
    private static Integer columnKeyForRemove(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(13, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 14: column key removed from each row in removeEntityFromAll.
     */
    private static Integer columnKeyForEntity(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(14, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 15: row key removed from the row map in removePlayer.
     */
    private static Integer rowKeyForPlayer(int entityId)
    {
        CallSiteCell linked = CallSiteCell.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(15, null, error);
            }
        }
        try
        {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(entityId);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 16: (Object)List, matching viewersType; the list is handed to ProtocolLib's
     * updateEntity as the players to resend to.
     */
    private static List getViewers(Object player)
    {
        CallSiteCell linked = CallSiteCell.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", viewersType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(16, null, error);
            }
        }
        try
        {
            return (List) ((CallSite) linked.get()).getTarget().invokeExact(player);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType viewersType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * Slot 17: both parameters are Object and the result is cast to (Object), giving
     * (Object,Object)Object to match objectPairType; the cast looks redundant but invokeExact
     * needs it.
     */
    private static Object invokeForPlayer(Object player, Object value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(17);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectPairType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(17, null, error);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(player, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType objectPairType()
    {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 18: same type as slot 17 but a separate site, used for the entity in prepareFor.
     */
    private static Object invokeForEntity(Object entity, Object value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(18);
        if (linked == null)
        {
            try
            {
                linked = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", objectPairType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteCell.keep(18, null, error);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(entity, value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Drops the mappings of players that quit and of entities that die.
     */
    private static final class EntityTrackerListener implements Listener
    {
        /**
         * Kept so the handlers can call the private removal methods of the instance that
         * registered this listener.
         */
        private final EntityVisibility visibility;

        EntityTrackerListener(final EntityVisibility visibility)
        {
            this.visibility = visibility;
        }

        @EventHandler
        public void onQuit(final PlayerQuitEvent event)
        {
            // Drops the quitting player's whole row; cells in other rows whose column is this
            // player's id are not touched here.
            visibility.removePlayer(event.getPlayer());
        }

        @EventHandler
        public void onDeath(final EntityDeathEvent event)
        {
            // Removes the dead entity's id from each player's row; players who die are also
            // entities, so their column goes too.
            visibility.removeEntityFromAll(event.getEntity());
        }
    }
}
