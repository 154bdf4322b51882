/*
 * Resolves classes, methods, constructors and fields from integer identities and exposes them for
 * calls and field access through reflection. Each access path turns an identity into a key (upper
 * 16 bits) and a slot (lower 16 bits) with the same mixing of seedA and seedB. It then loads the
 * owning class through classIndexes and classCache, and scans members for one whose computed hash
 * equals memberHashes[slot]. A match is made accessible and stored in memberCache, so later calls
 * for that slot skip the scan. Failures leave through rethrow as unchecked throws, with reflective
 * call wrappers unwrapped first.
 */
package de.quarinix.AACAdditionPro.reflect2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectionBridge
{
    // ═══════════════════════════════════════════════════════════════
    //  PRE-COMPUTED TABLES
    // ═══════════════════════════════════════════════════════════════

    private static final int[] memberHashes;
    /**
     * One entry per slot, holding a Method, Constructor or Field once found; each reader casts the
     * entry to its own member type, so a slot must only ever be used for one kind of member.
     */
    private static final Object[] memberCache = new Object[53];
    /**
     * Resolved classes by index 0 to 19, matching the cases in resolveClassName; filled lazily by
     * loadClass.
     */
    private static final Class[] classCache = new Class[20];

    /**
     * If the decoded text is not a valid decimal int, parseInt throws and the whole class fails to
     * initialize.
     */
    private static final int seedA = Integer.parseInt(StringDecoder.decode(""));
    private static final int seedB = Integer.parseInt(StringDecoder.decode(""));

    static
    {
        memberHashes = new int[53];
        final char[] a0 = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 53; i++) {
            // Each hash is packed from two chars, low half first, since << binds tighter than |;
            // chars 0x1234 then 0xABCD give 0xABCD1234, so the decoded text needs at least 106
            // chars.
            memberHashes[i] = a0[i * 2] | a0[i * 2 + 1] << 16;
        }
    }

    private static final short[] classIndexes;

    static
    {
        classIndexes = new short[53];
        final char[] a1 = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 53; i++) {
            // One char per slot, narrowed to short; loadClass masks with 0xFFFF so values above
            // 0x7FFF come back non-negative.
            classIndexes[i] = (short) a1[i];
        }
    }

    /**
     * Maps a slot and key to one of 20 class indexes; for example classIndexes[slot] = 7 and key =
     * 15 give (7 + 15) % 20 = 2. Both terms are at most 65535, so the sum stays positive and the
     * index is always 0 to 19.
     */
    private static Class loadClass(final int slot, final int key)
    {
        // Actual index = (precomputed + key) % 20
        final int idx = ((classIndexes[slot] & 0xFFFF) + key) % 20;

        // Check cache
        Class cached = classCache[idx];
        if (cached != null) return cached;

        // First access: resolve and cache
        final Class result = resolveClassName(idx);
        classCache[idx] = result;
        return result;
    }

    private static Class resolveClassName(final int idx)
    {
        try {
            // The single-argument Class.forName uses the class loader of ReflectionBridge and
            // initializes the class it loads.
            return Class.forName(switch (idx) {
                case 0 -> StringResolver.resolve("");
                case 1 -> StringResolver.resolve("");
                case 2 -> StringResolver.resolve("");
                case 3 -> StringResolver.resolve("");
                case 4 -> StringResolver.resolve("");
                case 5 -> StringResolver.resolve("");
                case 6 -> StringResolver.resolve("");
                case 7 -> StringResolver.resolve("");
                case 8 -> StringResolver.resolve("");
                case 9 -> StringResolver.resolve("");
                case 10 -> StringResolver.resolve("");
                case 11 -> StringResolver.resolve("");
                case 12 -> StringResolver.resolve("");
                case 13 -> StringResolver.resolve("");
                case 14 -> StringResolver.resolve("");
                case 15 -> StringResolver.resolve("");
                case 16 -> StringResolver.resolve("");
                case 17 -> StringResolver.resolve("");
                case 18 -> StringResolver.resolve("");
                case 19 -> StringResolver.resolve("");
                // loadClass never produces an index outside 0 to 19, but any other value fails
                // with the index as the message.
                default -> throw new NoClassDefFoundError(Integer.toString(idx));
            });
        } catch (final Throwable t) {
            // ClassNotFoundException is checked, so it goes out through rethrow instead of being
            // declared.
            throw rethrow(t);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  METHOD RESOLUTION (cached per slot)
    // ═══════════════════════════════════════════════════════════════

    static Method findMethod(final int identity)
    {
        // The identity encodes the hash key (upper 16 bits) and the table slot (lower 16 bits)
        final int resolved = (identity + 0x23059F46 ^ seedA) - 0x5F67BBC1 ^ 0x8B1A96BD;
        final int key = (resolved - seedB) >>> 16;
        final int slot = (resolved - seedB) & 0xFFFF;

        // The cache is checked before loadClass, so a known slot costs no class lookup.
        final Method cached = (Method) memberCache[slot];
        if (cached != null) return cached;

        final Class owner = loadClass(slot, key);

        // phase 1: search declared methods
        for (Class c = owner; c != null; c = c.getSuperclass()) {
            for (final Method m : (c.isInterface() ? c.getMethods() : c.getDeclaredMethods())) {
                // The hash chains name, '(' as 40, parameter type names separated by ',' as 44,
                // ')' as 41 and the return type name with multiplier 31, with key mixed in at both
                // ends. A no-argument method with key 0 gives (((h(name) * 31 + 40) * 31 + 41) *
                // 31 + h(return)) * 31.
                int s = key * 31 + m.getName().hashCode();
                s = s * 31 + 40;

                Class<?>[] ptypes = m.getParameterTypes();
                for (int i = 0; i < ptypes.length; i++) {
                    if (i != 0) s = s * 31 + 44;
                    s = s * 31 + ptypes[i].getName().hashCode();
                }
                s = s * 31 + 41;
                s = s * 31 + m.getReturnType().getName().hashCode();
                s = s * 31 + key;

                if (memberHashes[slot] == s) {
                    // Any exception from setAccessible, such as a module refusing access, leaves
                    // findMethod unchanged and is rethrown by the invoking caller.
                    m.setAccessible(true);
                    memberCache[slot] = m;
                    return m;
                }
            }
        }

        // phase 2: search interface methods
        for (Class c2 = owner; c2 != null; c2 = c2.getSuperclass()) {
            for (final Class iface : c2.getInterfaces()) {
                for (final Method m : iface.getMethods()) {
                    int s = key * 31 + m.getName().hashCode();
                    s = s * 31 + 40;

                    Class<?>[] ptypes = m.getParameterTypes();
                    for (int i = 0; i < ptypes.length; i++) {
                        if (i != 0) s = s * 31 + 44;
                        s = s * 31 + ptypes[i].getName().hashCode();
                    }
                    s = s * 31 + 41;
                    s = s * 31 + m.getReturnType().getName().hashCode();
                    s = s * 31 + key;

                    if (memberHashes[slot] == s) {
                        m.setAccessible(true);
                        memberCache[slot] = m;
                        return m;
                    }
                }
            }
        }

        // Callers turn null into NoSuchMethodError carrying the identity.
        return null;
    }

    // ═══════════════════════════════════════════════════════════════
    //  ACCESS METHODS
    // ═══════════════════════════════════════════════════════════════

    static Object invokeStatic(final int id, final Object[] args)
    {
        try {
            Method m = findMethod(id);
            if (m == null) throw new NoSuchMethodError(Integer.toString(id));
            // The null receiver is ignored for static methods; for an instance method
            // Method.invoke throws NullPointerException.
            return m.invoke(null, args);
        } catch (final InvocationTargetException e) {
            // Unwrapping means callers see the target method's own exception and not the
            // reflective wrapper.
            throw rethrow(e.getTargetException());
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    static Object invokeVirtual(final Object obj, final int id, final Object[] args)
    {
        try {
            Method m = findMethod(id);
            if (m == null) throw new NoSuchMethodError(Integer.toString(id));
            // Method.invoke dispatches virtually, so an override in obj's runtime class runs.
            return m.invoke(obj, args);
        } catch (final InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    static Object newInstance(final int id, final Object[] args)
    {
        try {
            final int resolved = (id + 0x23059F46 ^ seedA) - 0x5F67BBC1 ^ 0x8B1A96BD;
            final int key = (resolved - seedB) >>> 16;
            final int slot = (resolved - seedB) & 0xFFFF;
            // Unlike findMethod, the class is loaded before the cache check, so every call goes
            // through loadClass.
            Class owner = loadClass(slot, key);

            Constructor ctor = (Constructor) memberCache[slot];
            if (ctor == null) {
                int target = memberHashes[slot];
                // Only the owner's own constructors are scanned, since constructors are not
                // inherited.
                for (final Constructor c : owner.getDeclaredConstructors()) {
                    // Constructor hashes leave out name and return type; a no-argument constructor
                    // with key k gives ((k * 31 + 40) * 31 + 41) * 31 + k.
                    int s = key * 31 + 40;
                    Class<?>[] ptypes = c.getParameterTypes();
                    for (int i = 0; i < ptypes.length; i++) {
                        if (i != 0) s = s * 31 + 44;
                        s = s * 31 + ptypes[i].getName().hashCode();
                    }
                    s = s * 31 + 41;
                    s = s * 31 + key;
                    if (target == s) {
                        c.setAccessible(true);
                        ctor = c;
                        memberCache[slot] = c;
                        break;
                    }
                }
            }
            if (ctor == null) throw new NoSuchMethodError(Integer.toString(slot));
            return ctor.newInstance(args);
        } catch (final InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    private static Field findField(final int identity) throws Throwable
    {
        final int resolved = (identity + 0x23059F46 ^ seedA) - 0x5F67BBC1 ^ 0x8B1A96BD;
        final int key = (resolved - seedB) >>> 16;
        final int slot = (resolved - seedB) & 0xFFFF;
        final Class owner = loadClass(slot, key);

        return searchField(owner, key, slot);
    }

    private static Field searchField(final Class owner, final int key, final int slot) throws Throwable
    {
        final Field cached = (Field) memberCache[slot];
        if (cached != null) return cached;

        final int target = memberHashes[slot];

        // search declared fields
        for (Class c = owner; c != null; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                // The field hash chains key, name, ':' as 58, type name and key again.
                int s = key * 31 + f.getName().hashCode();
                s = s * 31 + 58;
                s = s * 31 + f.getType().getName().hashCode();
                s = s * 31 + key;
                if (target == s) {
                    f.setAccessible(true);

                    // Clear the final modifier so static final fields can be written
                    if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                        final Field mf = Field.class.getDeclaredField(StringResolver.resolve(""));
                        mf.setAccessible(true);
                        mf.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                    }

                    memberCache[slot] = f;
                    return f;
                }
            }
        }

        // search interface fields
        for (Class c2 = owner; c2 != null; c2 = c2.getSuperclass()) {
            for (final Class iface : c2.getInterfaces()) {
                for (final Field f : iface.getFields()) {
                    int s = key * 31 + f.getName().hashCode();
                    s = s * 31 + 58;
                    s = s * 31 + f.getType().getName().hashCode();
                    s = s * 31 + key;
                    if (target == s) {
                        f.setAccessible(true);

                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                            final Field mf = Field.class.getDeclaredField(StringResolver.resolve(""));
                            mf.setAccessible(true);
                            mf.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                        }

                        memberCache[slot] = f;
                        return f;
                    }
                }
            }
        }

        // Callers turn null into NoSuchFieldError carrying the identity.
        return null;
    }

    static Object getField(final Object obj, final int identity)
    {
        try {
            Field f = findField(identity);
            if (f == null) throw new NoSuchFieldError(Integer.toString(identity));
            // Field.get boxes primitive values; obj is ignored for static fields.
            return f.get(obj);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws exceptions out unchanged; Field.set unboxes or widens the value and throws
     * IllegalArgumentException when the value does not fit the field type.
     */
    static void setField(final Object obj, final int identity, final Object value)
            throws Throwable
    {
        final Field f = findField(identity);
        if (f == null) throw new NoSuchFieldError(Integer.toString(identity));
        f.set(obj, value);
    }

    static Object getStaticField(final int identity)
    {
        // Only fits static fields; for an instance field Field.get with a null object throws
        // NullPointerException.
        return getField(null, identity);
    }

    static void setStaticField(final int identity, final Object value)
    {
        try {
            // Wrapping here lets static writes go without a throws clause, unlike setField.
            setField(null, identity, value);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as is.
     * The RuntimeException return type only lets callers write throw rethrow(t) so the compiler
     * sees the path end; it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
    {
        throw (T) t;
    }
}
