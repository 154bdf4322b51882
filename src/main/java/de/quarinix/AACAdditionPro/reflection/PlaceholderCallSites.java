/*
 * Fills a message's placeholders with the player's name and with values from the AAC API's
 * getTPS() and getPing(player), cutting each replacement to a length limit kept with its
 * placeholder. Every helper call other than the map, loop and API methods goes through a CallSite
 * that is linked lazily on first use. The bootstrap method is reached through a cached method
 * handle, and it resolves the target method from an encoded member id. Each linked site, or the
 * LinkageError from a failed link, is cached in a shared 13-slot AtomicReferenceArray with one
 * slot per helper, so later calls reuse it and a failed link rethrows the same error.
 */
package de.quarinix.AACAdditionPro.reflection;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import me.konsolas.aac.api.AACAPI;

import org.bukkit.entity.Player;

public final class PlaceholderCallSites
{
    /**
     * For each entry, the replacement is cut to its first cutLengthOf(limit) characters when
     * lengthOf(replacement) exceeds maxLengthOf(limit). Then every occurrence of the token is
     * replaced. For example, if both limit helpers returned 5 for an entry, a 7-character
     * replacement would become its first 5 characters. The map is keyed by String[], which hashes
     * by identity, so the three entries never collide and their iteration order is unspecified.
     * Order only matters if one replacement contains another placeholder token.
     */
    public static String replacePlaceholders(String message, final Player player)
    {
        // Placeholders
        final Map<String[], Byte> placeholders = new HashMap<>();
        // Each key array holds the placeholder token at index 0 and the replacement at index 1,
        // the layout the loop reads. player must be non-null.
        placeholders.put(new String[]{AesCipher.decrypt(""), player.getName()}, nameMaxLength((byte) 32));
        // The API instance for TPS comes from its own call site, slot 3, which links independently
        // of the ping lookup in slot 6.
        placeholders.put(new String[]{AesCipher.decrypt(""), formatTps(aacApiForTps().getTPS())}, tpsMaxLength((byte) 5));
        placeholders.put(new String[]{AesCipher.decrypt(""), formatPing(aacApiForPing().getPing(player))}, pingMaxLength((byte) 5));

        // Cut each replacement to its maximum length, then replace the placeholder in the message.
        for (Map.Entry<String[], Byte> placeholder : placeholders.entrySet()) {
            String replacement = placeholder.getKey()[1];
            // The limit is boxed as Byte in the map and passed as Object, matching the
            // (Object)byte and (Object)int types these sites were linked with.
            if (lengthOf(replacement) > maxLengthOf(placeholder.getValue())) {
                final int cuttedLength = cutLengthOf(placeholder.getValue());
                // The cut always starts at index 0, so only the end of the replacement is dropped.
                replacement = substringOf(replacement, 0, cuttedLength);
            }
            // Replacements accumulate in message, so each later entry works on the
            // already-substituted text.
            message = replace(message, placeholder.getKey()[0], replacement);
        }

        return message;
    }

    /**
     * All parameters are typed Object so that CallSiteCell.site can call this through
     * invokeWithArguments with (Lookup, name, MethodType). The name string is parsed as a base-32
     * integer and handed to MemberResolver.findMethod. A NumberFormatException from that parse is
     * not caught here; site wraps it in BootstrapMethodError.
     */
    private static Object bootstrap(final Object lookup, final Object encodedMember, final Object methodType)
    {
        try {
            if (false) {
                throw (ClassNotFoundException) null;
            }
            final java.lang.reflect.Method member = MemberResolver.findMethod(Integer.valueOf((String) encodedMember, 32));
            // The method is unreflected with the caller's lookup, so access is checked against
            // PlaceholderCallSites. asType adapts it to the site's exact type, and the
            // ConstantCallSite pins that target for good.
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(member).asType((MethodType) methodType));
        } catch (final ClassNotFoundException | IllegalAccessException exception) {
            throw new BootstrapMethodError(exception);
        }
    }

    /**
     * Slot 0, type (byte)Byte. The first call links the site; a LinkageError during linking is
     * stored instead, so every later call rethrows that same error rather than retrying.
     */
    private static Byte nameMaxLength(final byte value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", byteBoxType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        // invokeExact needs the symbolic type formed by the (Byte) cast and the byte argument to
        // equal the site type exactly. Anything the target throws is rethrown unchanged through
        // pass.
        try { return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    /**
     * Slot 1 caches the handle to this class's static bootstrap method for all helpers. A
     * ReflectiveOperationException from findStatic is converted by failure into a LinkageError
     * before it is stored.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PlaceholderCallSites.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // A stored failure is thrown on every call, so any helper that is not yet linked fails
        // with this same error.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Three Object parameters returning Object, matching the declared signature of bootstrap.
        final Class<?>[] parameterTypes = new Class<?>[3]; parameterTypes[0] = Object.class; parameterTypes[1] = Object.class; parameterTypes[2] = Object.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (byte)Byte, shared by the limit helpers in slots 0, 4 and 7.
     */
    private static MethodType byteBoxType()
    {
        final Class<?>[] parameterTypes = new Class<?>[1]; parameterTypes[0] = byte.class;
        return MethodType.methodType(Byte.class, parameterTypes);
    }

    /**
     * Slot 2, type (double)String. It is linked and invoked the same way as the other helpers.
     */
    private static String formatTps(final double value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleToStringType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType doubleToStringType()
    {
        final Class<?>[] parameterTypes = new Class<?>[1]; parameterTypes[0] = double.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Slot 3, a no-argument site returning the AACAPI instance that supplies the TPS value.
     */
    private static AACAPI aacApiForTps()
    {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgAacApiType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try { return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact(); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType noArgAacApiType()
    {
        final Class<?>[] parameterTypes = new Class<?>[0];
        return MethodType.methodType(AACAPI.class, parameterTypes);
    }

    /**
     * Slot 4, the TPS entry's limit helper. It has the same type as slot 0 but is linked
     * separately.
     */
    private static Byte tpsMaxLength(final byte value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", byteBoxType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try { return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    /**
     * Slot 5, type (int)String, applied to the int ping value.
     */
    private static String formatPing(final int value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intToStringType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType intToStringType()
    {
        final Class<?>[] parameterTypes = new Class<?>[1]; parameterTypes[0] = int.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Slot 6 has the same type as slot 3 but is a separate site, so a failure in one does not stop
     * the other.
     */
    private static AACAPI aacApiForPing()
    {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgAacApiType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try { return (AACAPI) ((CallSite) linked.get()).getTarget().invokeExact(); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    /**
     * Slot 7, the ping entry's limit helper.
     */
    private static Byte pingMaxLength(final byte value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", byteBoxType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try { return (Byte) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    /**
     * Slot 8, type (Object)int. The String argument is passed as Object, so it matches the exact
     * type.
     */
    private static int lengthOf(final Object value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType objectToIntType()
    {
        final Class<?>[] parameterTypes = new Class<?>[1]; parameterTypes[0] = Object.class;
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Slot 9, type (Object)byte. It yields the threshold that replacePlaceholders compares lengths
     * against.
     */
    private static byte maxLengthOf(final Object value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToByteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try { return (byte) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType objectToByteType()
    {
        final Class<?>[] parameterTypes = new Class<?>[1]; parameterTypes[0] = Object.class;
        return MethodType.methodType(byte.class, parameterTypes);
    }

    /**
     * Slot 10, type (Object,int,int)String. It receives the replacement plus begin and end
     * indices.
     */
    private static String substringOf(final Object value, final int beginIndex, final int endIndex)
    {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", threeArgStringType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, beginIndex, endIndex); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType threeArgStringType()
    {
        final Class<?>[] parameterTypes = new Class<?>[3]; parameterTypes[0] = Object.class; parameterTypes[1] = int.class; parameterTypes[2] = int.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Slot 11 has the same type as slot 9 but its own site. It yields the end index used for the
     * cut.
     */
    private static byte cutLengthOf(final Object value)
    {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToByteType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        try { return (byte) ((CallSite) linked.get()).getTarget().invokeExact(value); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    /**
     * Slot 12, type (Object,Object,Object)String. It is called with the message, the token and the
     * replacement, in that order.
     */
    private static String replace(final Object first, final Object second, final Object third)
    {
        CallSiteCell linked = CallSiteCell.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectsToStringType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteCell.keep(12, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second, third); } catch(final Throwable throwable) { throw CallSiteCell.pass(throwable); }
    }

    private static MethodType objectsToStringType()
    {
        final Class<?>[] parameterTypes = new Class<?>[3]; parameterTypes[0] = Object.class; parameterTypes[1] = Object.class; parameterTypes[2] = Object.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * An immutable result for one slot, holding either the linked value or the LinkageError that
     * linking raised. It never changes once stored.
     */
    private static final class CallSiteCell
    {
        /**
         * Indices 0 to 12 are each used by exactly one helper, and null means not yet linked. A
         * new helper needs a fresh index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the cell only while the slot is empty, then the method returns
         * whatever the slot holds. So when two threads link at once, both get the first thread's
         * cell, even if the loser's own attempt had the opposite outcome.
         */
        static CallSiteCell keep(final int index, final Object value, final LinkageError error)
        {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error if there is one; otherwise it returns the value.
         */
        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments holds (lookup, name, type). The result must be a CallSite whose target type
         * equals arguments[2] exactly, so the invokeExact calls cannot fail on type. Errors pass
         * through as they are, and every other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments)
        {
            try {
                final Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments)
        {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it maps the
         * exception to the matching error class, defaulting to IncompatibleClassChangeError, and
         * sets the original cause, or the exception itself, as the new error's cause.
         */
        static LinkageError failure(final ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) linkageError = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(thrown.getMessage());
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }

        /**
         * T is inferred as RuntimeException at each call, so checked throwables escape without
         * being declared, and the erased cast throws the original object unchanged. The method
         * never returns, and its return type lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T
        {
            throw (T) throwable;
        }
    }
}
