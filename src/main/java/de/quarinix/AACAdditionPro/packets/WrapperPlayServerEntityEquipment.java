/*
 * Wraps a ProtocolLib PacketContainer of one packet type and exposes typed getters and setters for
 * the entity id (index 0), a slot short (index 1) and an ItemStack (index 0). Each accessor
 * fetches the container through ReflectionHelper and passes it through small private helpers. Each
 * helper calls a method chosen at run time by a base-32 key, linked once through bootstrap and
 * kept in its own cell of CallSiteLinkage.cells. Cell 1 holds the shared bootstrap handle. Every
 * other cell holds either a linked call site or the LinkageError its linking threw, and that error
 * is rethrown on every later use.
 */
package de.quarinix.AACAdditionPro.packets;

import com.comphenix.protocol.PacketType;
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

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class WrapperPlayServerEntityEquipment extends PacketWrapper {
    static {
        // Copies one static value, read under one key, into the static slot under another key.
        // Both constructors read that second key, so this copy has to happen at class
        // initialisation, before either constructor can run.
        ReflectionHelper.setStaticFieldValue(-945047287, (PacketType) ReflectionHelper.getStaticFieldValue(1788131598));
    }

    /**
     * Nothing in this class reads or assigns this field by name; the constructors get their packet
     * type through ReflectionHelper instead.
     */
    public static PacketType TYPE;

    /**
     * Builds a fresh container for the packet type stored during static initialisation and hands
     * it to the superclass with the same type. Then it passes that container, read back through
     * ReflectionHelper, through the helper in cell 2 and then the one in cell 0. The
     * StructureModifier those return is dropped.
     */
    public WrapperPlayServerEntityEquipment() {
        super(new PacketContainer((PacketType) ReflectionHelper.getStaticFieldValue(-945047287)), (PacketType) ReflectionHelper.getStaticFieldValue(-945047287));
        initModifier(containerModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)));
    }

    /**
     * Wraps an existing container, passing the stored packet type along to the superclass; unlike
     * the no-argument constructor it runs no helper on the container.
     */
    public WrapperPlayServerEntityEquipment(final PacketContainer packet) { super(packet, (PacketType) ReflectionHelper.getStaticFieldValue(-945047287)); }

    /**
     * Reads field 0 from the modifier in cell 5 using the read in cell 4, then turns the Object
     * result into an int through cell 3.
     */
    public int getEntityId() { return toInt(readEntityId(entityModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)), 0)); }

    /**
     * Gets a world-bound modifier from cell 7 with the container and the world, and returns its
     * value at index 0, cast to Entity.
     */
    public Entity getEntity(final World world) { return (Entity) readEntity(worldModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410), world), 0); }

    /**
     * Resolves the player of the event through cell 8 and uses that player's world, so the entity
     * is looked up in the world the event's player is in.
     */
    public Entity getEntity(final PacketEvent event) { return this.getEntity(getPlayer(event).getWorld()); }

    /**
     * The int is boxed through cell 11 before it is written, because the write helper takes its
     * value as an Object at index 0.
     */
    public void setEntityId(int value) { writeEntityId(entityWriteModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)), 0, boxInt(value)); }

    /**
     * Slot data sits at index 1, not 0; the read value is narrowed to a short by the helper in
     * cell 12.
     */
    public short getSlot() { return toShort(readSlot(equipmentModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)), 1)); }

    /**
     * The short widens to an int to fit boxSlot's parameter, and is written back to index 1, the
     * same index getSlot reads.
     */
    public void setSlot(short value) { writeSlot(equipmentWriteModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)), 1, boxSlot(value)); }

    /**
     * Reads index 0 of the modifier from cell 19 and casts the result to ItemStack; the result is
     * unchecked beyond that cast.
     */
    public ItemStack getItemStack() { return (ItemStack) readItemStack(itemModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)), 0); }

    /**
     * Writes the given ItemStack unchanged to index 0 of the modifier from cell 21 through the
     * write in cell 20.
     */
    public void setItemStack(ItemStack value) { writeItemStack(itemWriteModifier((PacketContainer) ReflectionHelper.getFieldValue(this, -104220410)), 0, value); }

    // Call site bootstrap: the method key arrives as a base-32 string and is bound as a constant call site.
    private static Object bootstrap(Object lookup, Object method, Object type) {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // asType adapts the found method to the type requested by the caller, so the constant
            // call site reports exactly that type. CallSiteLinkage.site checks for that exact
            // type, and any conversion asType cannot make fails here before the site is cached.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(ReflectionHelper.findMethod(Integer.valueOf((String) method, 32))).asType((MethodType) type));
        } catch (ClassNotFoundException | IllegalAccessException exception) {
            throw new BootstrapMethodError(exception);
        }
    }

    /**
     * Links and calls one helper method. The first call finds cell 0 empty, builds a call site
     * through the bootstrap handle and caches it, or caches the LinkageError if linking fails.
     * Later calls reuse the cell without linking again. Every helper below follows this same shape
     * with its own cell, key and type.
     */
    private static StructureModifier initModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow the order that bootstrap expects: the lookup, the name key,
                // then the call type, here one Object in and a StructureModifier out.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-r8uhot", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static shape to match the target's type exactly, here
            // (Object)StructureModifier. That is why the result is cast to the declared type
            // directly on the call.
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw without wrapping it, including checked
            // exceptions; the throw in front only satisfies the compiler, since pass never
            // returns.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Returns the handle for bootstrap, found once and cached in cell 1; a lookup failure is
     * stored there too, so each later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // One bootstrap handle, cached in cell 1, serves every other cell. The lookup must
                // find bootstrap with exactly three Object parameters and an Object result, as
                // bootstrapType builds it.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(WrapperPlayServerEntityEquipment.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is not a LinkageError, so it is converted first, keeping
                // the stored failure in the form CallSiteLinkage can hold.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get throws the stored error if linking failed; otherwise the cached value is the handle
        // itself, not a call site.
        return (MethodHandle) linked.get();
    }

    /**
     * Describes (Object, Object, Object)Object, the exact shape findStatic needs to match the
     * bootstrap declaration.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * (Object)StructureModifier, shared by every helper that turns a container into a modifier:
     * cells 0, 2, 5, 10, 14, 16, 19 and 21.
     */
    private static MethodType modifierType() {
        Class<?>[] classes = {Object.class};
        return MethodType.methodType(StructureModifier.class, classes);
    }

    /**
     * Same linking pattern in cell 2; the no-argument constructor passes its result on to the
     * helper in cell 0.
     */
    private static StructureModifier containerModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1em0hoq", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3 returns a primitive int, so its call type is (Object)int and the call is cast to int
     * to keep invokeExact's shape.
     */
    private static int toInt(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-87uhno", intType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Integer.TYPE is the primitive int class, unlike Integer.class used as boxType's return.
     */
    private static MethodType intType() {
        Class<?>[] classes = {Object.class};
        return MethodType.methodType(Integer.TYPE, classes);
    }

    /**
     * Reads one value by index from a modifier; cells 4, 6, 13 and 18 pass the same key and type
     * but each links and caches on its own.
     */
    private static Object readEntityId(Object p0, int p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-vp6hor", readType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * (Object, int)Object: the modifier, then the index to read at.
     */
    private static MethodType readType() {
        Class<?>[] classes = {Object.class, Integer.TYPE};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Shares its key with cells 10, 14 and 16 yet keeps its own cell, so a failure in one of them
     * doesn't stop the others from linking.
     */
    private static StructureModifier entityModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-10qahnt", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same key as readEntityId; getEntity casts the Object it returns to Entity.
     */
    private static Object readEntity(Object p0, int p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-vp6hor", readType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Takes two arguments, the container and the world, so it needs worldType rather than
     * modifierType.
     */
    private static StructureModifier worldModifier(Object p0, Object p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "1711e85", worldType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * (Object, Object)StructureModifier, matching worldModifier's two arguments.
     */
    private static MethodType worldType() {
        Class<?>[] classes = {Object.class, Object.class};
        return MethodType.methodType(StructureModifier.class, classes);
    }

    /**
     * Cell 8 takes the event as a plain Object and must return a Player, since getEntity calls
     * getWorld on the result straight away.
     */
    private static Player getPlayer(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-14aihnu", playerType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * (Object)Player; the target has to adapt to exactly this type or linking fails in
     * CallSiteLinkage.site.
     */
    private static MethodType playerType() {
        Class<?>[] classes = {Object.class};
        return MethodType.methodType(Player.class, classes);
    }

    /**
     * Writes a value at an index and returns a StructureModifier. The accessors ignore that return
     * value, so only the write itself matters.
     */
    private static StructureModifier writeEntityId(Object p0, int p1, Object p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "jq7e74", writeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * (Object, int, Object)StructureModifier: the modifier, the index, then the value to write.
     */
    private static MethodType writeType() {
        Class<?>[] classes = {Object.class, Integer.TYPE, Object.class};
        return MethodType.methodType(StructureModifier.class, classes);
    }

    /**
     * Supplies the modifier that setEntityId writes through; it uses the same key as
     * entityModifier, so reads and writes pass the same key.
     */
    private static StructureModifier entityWriteModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-10qahnt", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Turns a primitive int into an Integer so it can go into writeEntityId's Object parameter.
     */
    private static Integer boxInt(int p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1pv8hnh", boxType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * (int)Integer, shared by cells 11 and 17.
     */
    private static MethodType boxType() {
        Class<?>[] classes = {Integer.TYPE};
        return MethodType.methodType(Integer.class, classes);
    }

    /**
     * Its primitive short result must match shortType exactly, or linking fails with
     * WrongMethodTypeException wrapped in a BootstrapMethodError.
     */
    private static short toShort(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "23fe84", shortType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (short) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Short.TYPE is the primitive short class, matching toShort's return.
     */
    private static MethodType shortType() {
        Class<?>[] classes = {Object.class};
        return MethodType.methodType(Short.TYPE, classes);
    }

    /**
     * Same read key as cell 4; getSlot passes index 1.
     */
    private static Object readSlot(Object p0, int p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-vp6hor", readType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Gives getSlot its modifier through the same key as cells 5, 10 and 16.
     */
    private static StructureModifier equipmentModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-10qahnt", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same write key as cells 9 and 20; setSlot passes index 1.
     */
    private static StructureModifier writeSlot(Object p0, int p1, Object p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "jq7e74", writeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Gives setSlot its modifier; its own cell keeps its cached state apart from
     * equipmentModifier's.
     */
    private static StructureModifier equipmentWriteModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-10qahnt", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Shares boxInt's key and type. setSlot's short arrives here already widened to int.
     */
    private static Integer boxSlot(int p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1pv8hnh", boxType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * getItemStack passes index 0 and casts the result to ItemStack.
     */
    private static Object readItemStack(Object p0, int p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-vp6hor", readType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Has a key of its own, unlike the entity and slot modifiers, which share one; cell 21 uses
     * the same key for writing.
     */
    private static StructureModifier itemModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-cu4hnf", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Passes the ItemStack straight on as the Object value; no boxing step is needed.
     */
    private static StructureModifier writeItemStack(Object p0, int p1, Object p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "jq7e74", writeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1, p2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Gives setItemStack its modifier, linked apart from itemModifier in cell 21.
     */
    private static StructureModifier itemWriteModifier(Object p0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-cu4hnf", modifierType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Caches each linked call site (or its linkage failure) once per cell.
    private static final class CallSiteLinkage {
        /**
         * 22 cells, one for each index from 0 to 21 used above; an index of 22 or more would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(22);

        /**
         * Either the linked call site or, for cell 1, the bootstrap handle; null whenever error is
         * set.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get rethrows this same instance on every call.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores a result only if the cell is still empty, so the first result kept
         * wins. A thread that loses the race gets the winner's entry back, even if it linked
         * something different itself.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link never retries: the same stored error is rethrown to every caller of this
         * cell.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Expects its arguments in the order lookup, name key, type, matching the parameters of
         * bootstrap. Errors pass through as they are. Any other throwable becomes a BootstrapMethodError,
         * including a NumberFormatException from a key that doesn't parse.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that isn't a CallSite fails here, and the catch below wraps
                // it in a BootstrapMethodError.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // For example, modifierType needs a target of type (Object)StructureModifier; any
                // other target type raises WrongMethodTypeException, which is wrapped below.
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a handle with fewer than two parameters or whose first parameter isn't a Lookup.
         * Otherwise it runs the handle and converts the result, through an identity handle, to the
         * class passed as the third argument.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. If its cause is already one, that cause
         * is returned as it is. Otherwise the default is IncompatibleClassChangeError, replaced by
         * a narrower error for the three named exception types, which are distinct so at most one
         * applies.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // The new error's cause is the exception's own cause if it has one, else the exception
            // itself; for example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError caused by that exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type at each call, so this throws any throwable unwrapped
         * while the compiler sees only a RuntimeException return.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
