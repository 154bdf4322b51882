/*
 * Checks each received packet of one type against a value stored per player, and flags a violation
 * when the player is sneaking, or is sprinting while isBypassed is true, and a changed value
 * arrives. The value lives in a field of a CheckWindow taken from the player's check data, read
 * and written through AccessHelper by numeric id. Each lookup of check data, player, packet,
 * integers or CheckWindow goes through a private static helper that links a call site once through
 * bootstrap, keeps it in its own slot of CallSiteLinkage.cells, and invokes its target with
 * invokeExact. A linkage failure is kept in the slot too and is thrown again on every later call.
 * The first path and the mismatch path in onPacketReceiving call separate helpers, so each of
 * those call sites is linked on its own.
 */
package de.quarinix.AACAdditionPro.check2;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;

import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.ViolationListener;
import de.quarinix.AACAdditionPro.check.movement.CheckWindow;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;

public final class SprintSneakPacketCheck extends ViolationListener
{
    public SprintSneakPacketCheck()
    {
        // The hack type, listener priority and packet type come from static fields found by
        // numeric id; the literals 1 and 100L go to the ViolationListener constructor unchanged.
        super((AdditionHackType) AccessHelper.getStaticField(810588087), 1, 100L, (ListenerPriority) AccessHelper.getStaticField(1911265277), (PacketType) AccessHelper.getStaticField(-686385236));
    }

    @Override
    public void onPacketReceiving(PacketEvent event)
    {
        try
        {
            // The player's unique id keys the lookup; a null result means no check data for this
            // player, and the packet is dropped before any counter work.
            final PlayerCheckData checkData = findCheckData(getPlayer(event).getUniqueId());
            if (checkData == null) {
                return;
            }

            // Java precedence groups this as (isBypassed and sprinting) or sneaking, so sneaking
            // alone reaches the counter logic whatever isBypassed returns.
            if (isBypassed(checkData) && getCheckPlayer(checkData).isSprinting() ||
                getSneakingPlayer(checkData).isSneaking()) {
                // A stored 0 is treated as unset: index 1 of the packet's integers is stored and
                // no violation is raised, so with stored 0 and a packet value of 7 the field
                // becomes 7.
                if (((Integer) AccessHelper.getField(getCounterWindow(checkData), -1299474518)).intValue() == 0) {
                    AccessHelper.setField(getWriteCounterWindow(checkData), -1299474518, toInt((Integer) readValue(getIntegers(getPacket(event)), 1)));
                } else if (toIntSecond((Integer) readValueSecond(getIntegersSecond(getPacketSecond(event)), 1)) != ((Integer) AccessHelper.getField(getCounterWindowSecond(checkData), -1299474518)).intValue()) {
                    // Flags with -1 and two empty callbacks; the new packet value is stored right
                    // after, so one changed value flags once and then becomes the value the next
                    // packet is compared with.
                    flagViolation(getCheckPlayerSecond(checkData), -1, () -> {}, () -> {});
                    AccessHelper.setField(getWriteCounterWindowSecond(checkData), -1299474518, toIntThird((Integer) readValueThird(getIntegersThird(getPacketThird(event)), 1)));
                }
            }
        }
        catch (Throwable thrown)
        {
            // Any Throwable, checked ones included, leaves the method unwrapped even though
            // onPacketReceiving declares none.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the call sites: resolves an encoded method id into a constant call site.
    private static Object bootstrap(final Object caller, final Object name, final Object type)
    {
        try
        {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // The name is parsed as a base-32 integer and passed to AccessHelper.findMethod; the
            // method found is turned into a handle with the caller's lookup and adapted by asType,
            // which throws WrongMethodTypeException when the types cannot be converted.
            return new ConstantCallSite(((MethodHandles.Lookup) caller).unreflect(AccessHelper.findMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
        }
        catch (ClassNotFoundException | IllegalAccessException e)
        {
            // Only these two checked exceptions are wrapped here; others, such as a
            // NumberFormatException from the name, propagate and are wrapped by
            // CallSiteLinkage.site.
            throw new BootstrapMethodError(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original object is thrown; the
        // RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
        // that the path ends.
        throw (T) thrown;
    }

    private static PlayerCheckData findCheckData(Object uniqueId)
    {
        // Slot 0 holds the linked call site for check data; null means no thread has linked it
        // yet.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                // The arguments reach bootstrap as (lookup, name, type), and site also checks that
                // the returned target type equals playerCheckDataType(); a LinkageError from
                // bootstrapHandle lands in the catch below as well.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1kaq08", playerCheckDataType()), null);
            }
            catch (LinkageError error)
            {
                // Keeping the error means later calls throw it from get() and never retry linking.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact needs the call shape (Object)PlayerCheckData to equal the target type
            // exactly; the cast on the result is part of that shape, and without it the call
            // throws WrongMethodTypeException.
            return (PlayerCheckData) ((CallSite) linked.get()).getTarget().invokeExact(uniqueId);
        }
        catch (Throwable thrown)
        {
            // pass throws whatever the target threw without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Returns the handle for bootstrap, passed to site by every slot from 0 and 2 to 22.
     */
    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the handle to bootstrap itself, shared by every other slot's linking.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                // findStatic needs bootstrapType() to match the signature of bootstrap exactly.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SprintSneakPacketCheck.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                // failure turns the reflective exception into the matching LinkageError, so a slot
                // only ever keeps LinkageErrors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the kept error if finding bootstrap failed, so every slot that links later fails
        // with that same error.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Three Object parameters, matching bootstrap(caller, name, type).
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * Target type for slot 0; site compares the linked target against this exact type.
     */
    private static MethodType playerCheckDataType()
    {
        return MethodType.methodType(PlayerCheckData.class, Object.class);
    }

    private static Player getPlayer(Object event)
    {
        // Slot 2 links the player lookup for the event and keeps it for every later packet.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "kd55vj", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try
        {
            // The (Player) cast fixes the call shape as (Object)Player, which must match
            // playerType() for invokeExact.
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(event);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType playerType()
    {
        return MethodType.methodType(Player.class, Object.class);
    }

    private static boolean isBypassed(Object checkData)
    {
        // Slot 3; the (boolean) cast gives the primitive result type that booleanType() requires
        // for invokeExact.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-18d2q15", booleanType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType booleanType()
    {
        return MethodType.methodType(boolean.class, Object.class);
    }

    private static Player getCheckPlayer(Object checkData)
    {
        // Slot 4 serves the sprint test; slots 5 and 17 use the same encoded name and type but are
        // linked and cached apart from it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-tbkq0n", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try
        {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Player getSneakingPlayer(Object checkData)
    {
        // Slot 5 gives the Player whose isSneaking is read in onPacketReceiving.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-tbkq0n", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try
        {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static CheckWindow getCounterWindow(Object checkData)
    {
        // Slot 6 gives the CheckWindow whose numeric field onPacketReceiving reads; slots 7, 16
        // and 18 use the same name and type for the other reads and writes.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-7liq2j", checkWindowType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try
        {
            return (CheckWindow) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType checkWindowType()
    {
        return MethodType.methodType(CheckWindow.class, Object.class);
    }

    private static CheckWindow getWriteCounterWindow(Object checkData)
    {
        // Slot 7 serves only the first store, when the stored value is 0.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-7liq2j", checkWindowType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try
        {
            return (CheckWindow) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static int toInt(Object value)
    {
        // Slot 8; the Integer from readValue is passed as Object, and the result comes back as a
        // primitive int because the target type is (Object)int.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "h9d5tg", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType intType()
    {
        return MethodType.methodType(int.class, Object.class);
    }

    private static Object readValue(Object modifier, int index)
    {
        // Slot 9; index stays a primitive int in the call shape (Object,int)Object, and each
        // caller in onPacketReceiving passes 1.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9oj5va", readValueType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(modifier, index);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType readValueType()
    {
        return MethodType.methodType(Object.class, Object.class, int.class);
    }

    private static StructureModifier getIntegers(Object packet)
    {
        // Slot 10 gives the StructureModifier that readValue reads index 1 from.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-18eiq2l", integersType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try
        {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(packet);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType integersType()
    {
        return MethodType.methodType(StructureModifier.class, Object.class);
    }

    private static PacketContainer getPacket(Object event)
    {
        // Slot 11 gives the PacketContainer of the event, the start of the chain packet, integers,
        // value, int.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "k9d5vc", packetType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try
        {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(event);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType packetType()
    {
        return MethodType.methodType(PacketContainer.class, Object.class);
    }

    private static int toIntSecond(Object value)
    {
        // Slot 12 turns the value compared on the mismatch path into an int.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "h9d5tg", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Object readValueSecond(Object modifier, int index)
    {
        // Slot 13 reads the value compared with the stored one.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9oj5va", readValueType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(modifier, index);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StructureModifier getIntegersSecond(Object packet)
    {
        // Slot 14 gives the integers for the comparison read.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-18eiq2l", integersType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try
        {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(packet);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static PacketContainer getPacketSecond(Object event)
    {
        // Slot 15 gives the packet for the comparison read.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "k9d5vc", packetType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try
        {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(event);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static CheckWindow getCounterWindowSecond(Object checkData)
    {
        // Slot 16 gives the CheckWindow whose field is compared with the packet value.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-7liq2j", checkWindowType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try
        {
            return (CheckWindow) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Player getCheckPlayerSecond(Object checkData)
    {
        // Slot 17 gives the Player passed to flagViolation.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-tbkq0n", playerType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try
        {
            return (Player) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static CheckWindow getWriteCounterWindowSecond(Object checkData)
    {
        // Slot 18 gives the CheckWindow that takes the new value after a flag.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-7liq2j", checkWindowType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try
        {
            return (CheckWindow) ((CallSite) linked.get()).getTarget().invokeExact(checkData);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static int toIntThird(Object value)
    {
        // Slot 19 converts the value stored after a flag.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "h9d5tg", intType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Object readValueThird(Object modifier, int index)
    {
        // Slot 20 reads the value stored after a flag.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9oj5va", readValueType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(modifier, index);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static StructureModifier getIntegersThird(Object packet)
    {
        // Slot 21 gives the integers for the value stored after a flag.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "-18eiq2l", integersType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try
        {
            return (StructureModifier) ((CallSite) linked.get()).getTarget().invokeExact(packet);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static PacketContainer getPacketThird(Object event)
    {
        // Slot 22 is the last index that cells can hold.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null)
        {
            try
            {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "k9d5vc", packetType()), null);
            }
            catch (LinkageError error)
            {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try
        {
            return (PacketContainer) ((CallSite) linked.get()).getTarget().invokeExact(event);
        }
        catch (Throwable thrown)
        {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one slot each, keeping either the linked value or the linkage error.
    private static final class CallSiteLinkage {

        /**
         * The linked CallSite, or in slot 1 the bootstrap MethodHandle; it is null when error is
         * set.
         */
        final Object value;
        /**
         * Non-null only when linking failed; get() throws it before value is looked at.
         */
        final LinkageError error;
        /**
         * Holds 23 slots, 0 to 22, one per helper; a new helper needs a new index and a larger
         * array, since indexes past 22 throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(23);

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static CallSiteLinkage keep(final int n, final Object o, final LinkageError error) {
            // compareAndSet from null lets the first writer win a race; a later writer's entry is
            // dropped and the winner's is returned, so all threads share one linkage per slot even
            // if linking ran twice.
            cells.compareAndSet(n, null, new CallSiteLinkage(o, error));
            return (CallSiteLinkage) cells.get(n);
        }

        Object get() {
            // A kept error is thrown again on every call, so a failed slot never links a second
            // time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The first argument is the bootstrap handle; o carries (lookup, encoded name, expected
         * type), and o[2] is the type the call site must match.
         */
        static Object site(final MethodHandle methodHandle, final Object... o) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(o);
                // A result that is not a CallSite is rejected before its target type is checked.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, since every caller
                // invokes it with invokeExact.
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(o[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle constant, final Object... array) {
            try {
                if (constant.type().parameterCount() < 2 || constant.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) array[2]).invoke(constant.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError that the reflective exception already wraps is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The default is IncompatibleClassChangeError; the tests below replace it with
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError for those exception kinds.
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(cause.getMessage());
            }
            // The cause chain keeps the original failure: the inner cause when there is one, else
            // the reflective exception itself.
            incompatibleClassChangeError.initCause((Throwable) ((cause.getCause() != null) ? cause.getCause() : cause));
            return incompatibleClassChangeError;
        }
    }
}
