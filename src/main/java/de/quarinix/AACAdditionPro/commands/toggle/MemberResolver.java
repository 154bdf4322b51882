package de.quarinix.AACAdditionPro.commands.toggle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class MemberResolver {
    // ── Key derivation constants ────────
    // XOR key is parsed from an encoded string via StringDecoder at class-init.
    private static final int keyXor = Integer.parseInt(StringDecoder.decode(""));
    // Subtract key is parsed from an encoded string via StringDecoder at class-init.
    private static final int keySub = Integer.parseInt(StringDecoder.decode(""));

    // ── Class cache (18 slots for unified class indices) ──
    private static final Class<?>[] classCache = new Class<?>[18]; // one lazily filled slot per unified class index

    // ── Method/constructor/field cache (lazily populated) ──────
    private static final Object[] memberCache = new Object[40]; // one lazily filled slot per member index

    // ── Signature hashes ──────────────────────────────────────────────────
    private static final int[] signatureHashes = new int[40]; // signatureHashes[i] is the expected signature hash for member index i

    static {
        char[] cs = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 40; i++) {
            // Each hash is stored as two chars: low word, then high word.
            signatureHashes[i] = (int) cs[i * 2] | ((int) cs[i * 2 + 1] << 16);
        }
    }

    // ── Unified name key lookup ───────────────────────────────────────────
    private static final short[] nameKeys = new short[40]; // nameKeys[i] is the offset used to derive the owning class index of member i

    static {
        // Encoded char array decoded by StringDecoder.decode, one char per member index.
        char[] keys = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 40; i++) {
            nameKeys[i] = (short) keys[i];
        }
    }

    private static Class<?> loadClass(final int ki, final int sig) {
        final int ci = ((nameKeys[ki] & 0xFFFF) + sig) % 18;
        final Class<?> cached = classCache[ci];
        if (cached != null) return cached;
        final Class<?> resolved = loadClassByIndex(ci);
        classCache[ci] = resolved;
        return resolved;
    }

    private static Class<?> loadClassByIndex(final int index) {
        try {
            return switch (index) {
                case 0 -> Class.forName(StringDecoder.decode(""));
                case 1 -> Class.forName(StringDecoder.decode(""));
                case 2 -> Class.forName(StringDecoder.decode(""));
                case 3 -> Class.forName(StringDecoder.decode(""));
                case 4 -> Class.forName(StringDecoder.decode(""));
                case 5 -> Class.forName(StringDecoder.decode(""));
                case 6 -> Class.forName(StringDecoder.decode(""));
                case 7 -> Class.forName(StringDecoder.decode(""));
                case 8 -> Class.forName(StringDecoder.decode(""));
                case 9 -> Class.forName(StringDecoder.decode(""));
                case 10 -> Class.forName(StringDecoder.decode(""));
                case 11 -> Class.forName(StringDecoder.decode(""));
                case 12 -> Class.forName(StringDecoder.decode(""));
                case 13 -> Class.forName(StringDecoder.decode(""));
                case 14 -> Class.forName(StringDecoder.decode(""));
                case 15 -> Class.forName(StringDecoder.decode(""));
                case 16 -> Class.forName(StringDecoder.decode(""));
                case 17 -> Class.forName(StringDecoder.decode(""));
                default -> throw new NoClassDefFoundError(Integer.toString(index));
            };
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    static Method findMethod(final int methodKey) {
        final int h = ((methodKey + 244141027 ^ keyXor) + 11063680 ^ 0x2472eed8) - keySub;

        // Recover index and salt from decrypted key: low 16 bits = actual index, high 16 bits = salt
        final int sig = h >>> 16;
        final int ki = h & 0xFFFF;

        // ── Cached method lookup ───────────────────────
        final Method cached = (Method) memberCache[ki];
        if (cached != null) return cached;

        // ── Lookup ─────────────────────────────────────────────
        final Class<?> owner = loadClass(ki, sig);
        Class<?> s = owner;
        final int expected = signatureHashes[ki];
        while (s != null) {
            // getMethods() for interfaces to get public inherited methods; getDeclaredMethods() for classes
            for (final Method m : s.isInterface() ? s.getMethods() : s.getDeclaredMethods()) {
                int hash = sig * 31 + m.getName().hashCode();
                final Class<?>[] params = m.getParameterTypes();
                hash = hash * 31 + 40;
                for (int p = 0; p < params.length; p++) {
                    if (p != 0) hash = hash * 31 + 44;
                    hash = hash * 31 + params[p].getName().hashCode();
                }
                hash = hash * 31 + 41;
                hash = hash * 31 + m.getReturnType().getName().hashCode();
                if (expected == hash * 31 + sig) {
                    m.setAccessible(true);
                    memberCache[ki] = m;
                    return m;
                }
            }
            s = s.getSuperclass();
        }
        // Phase 2: search interfaces of the owner class and its superclasses
        Class<?> si = owner;
        while (si != null) {
            final Class<?>[] ifaces = si.getInterfaces();
            for (final Class<?> iface : ifaces) {
                for (final Method m : iface.getMethods()) {
                    int hash = sig * 31 + m.getName().hashCode();
                    final Class<?>[] params = m.getParameterTypes();
                    hash = hash * 31 + 40;
                    for (int p = 0; p < params.length; p++) {
                        if (p != 0) hash = hash * 31 + 44;
                        hash = hash * 31 + params[p].getName().hashCode();
                    }
                    hash = hash * 31 + 41;
                    hash = hash * 31 + m.getReturnType().getName().hashCode();
                    if (expected == hash * 31 + sig) {
                        m.setAccessible(true);
                        memberCache[ki] = m;
                        return m;
                    }
                }
            }
            si = si.getSuperclass();
        }
        return null;
    }

    /**
     * Invoke static method.
     */
    static Object invokeStatic(
            final int methodKey,
            final Object[] args) {
        try {
            try {
                final Method m = findMethod(methodKey);
                if (m == null) throw new NoSuchMethodError(Integer.toString(methodKey));
                return m.invoke(null, args);
            } catch (final java.lang.reflect.InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    static Object invokeMethod(
            final Object instance,
            final int methodKey,
            final Object[] args) {
        try {
            try {
                final Method m = findMethod(methodKey);
                if (m == null) throw new NoSuchMethodError(Integer.toString(methodKey));
                return m.invoke(instance, args);
            } catch (final java.lang.reflect.InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    static Object newInstance(
            final int classKey,
            final Object[] args) {
        try {
            try {
                // Decrypt the constructor key, extract index and salt
                final int d = ((classKey + 244141027 ^ keyXor) + 11063680 ^ 0x2472eed8) - keySub;
                final int sig = d >>> 16;
                final int ki = d & 0xFFFF;
                final Class<?> clazz = loadClass(ki, sig);
                // Look up constructor by signature hash
                Constructor<?> matchedCtor;
                final Constructor<?> cachedCtor = (Constructor<?>) memberCache[ki];
                if (cachedCtor != null) {
                    matchedCtor = cachedCtor;
                } else {
                    final int expectedHash = signatureHashes[ki];
                    matchedCtor = null;
                    for (final Constructor<?> ctor : clazz.getDeclaredConstructors()) {
                        int h2 = sig * 31 + 40;
                        final Class<?>[] params2 = ctor.getParameterTypes();
                        for (int p2 = 0; p2 < params2.length; p2++) {
                            if (p2 != 0) h2 = h2 * 31 + 44;
                            h2 = h2 * 31 + params2[p2].getName().hashCode();
                        }
                        h2 = h2 * 31 + 41;
                        if (expectedHash == h2 * 31 + sig) {
                            ctor.setAccessible(true);
                            memberCache[ki] = ctor;
                            matchedCtor = ctor;
                            break;
                        }
                    }
                }
                if (matchedCtor == null) throw new NoSuchMethodError(Integer.toString(ki));
                return matchedCtor.newInstance(args);
            } catch (final java.lang.reflect.InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Resolve a {@code Field} by its encoded key.
     * <p>
     * Static final fields are made writable by clearing their final modifier.
     */
    private static Field findField(final int fieldKey) throws Throwable {
        final int h = ((fieldKey + 244141027 ^ keyXor) + 11063680 ^ 0x2472eed8) - keySub;

        // Recover index and salt from decrypted key: low 16 bits = actual index, high 16 bits = salt
        final int sig = h >>> 16;
        final int ki = h & 0xFFFF;

        final int expectedHash = signatureHashes[ki];

        // ── Cached field lookup ────────────────────────
        final Class<?> owner = loadClass(ki, sig);
        Class<?> s = owner;
        final Field cachedField = (Field) memberCache[ki];
        if (cachedField != null) return cachedField;

        while (s != null) {
            for (final Field f : s.getDeclaredFields()) {
                final int fh = (31 * sig + f.getName().hashCode());
                final int ext = 31 * (31 * fh + 58) + f.getType().getName().hashCode();
                if (expectedHash != (31 * ext + sig)) continue;
                f.setAccessible(true);
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) &&
                        java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    final java.lang.reflect.Field mf = Field.class.getDeclaredField(ReflectStrings.decode(""));
                    mf.setAccessible(true);
                    mf.setInt(f, f.getModifiers() & ~0x10);
                }
                memberCache[ki] = f;
                return f;
            }
            s = s.getSuperclass();
        }
        // Phase 2: search interfaces
        Class<?> ci = owner;
        while (ci != null) {
            final Class<?>[] ifaces = ci.getInterfaces();
            for (final Class<?> iface : ifaces) {
                for (final Field f : iface.getFields()) {
                    final int fh = (31 * sig + f.getName().hashCode());
                    final int ext = 31 * (31 * fh + 58) + f.getType().getName().hashCode();
                    if (expectedHash != (31 * ext + sig)) continue;
                    f.setAccessible(true);
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) &&
                            java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                        final java.lang.reflect.Field mf = Field.class.getDeclaredField(ReflectStrings.decode(""));
                        mf.setAccessible(true);
                        mf.setInt(f, f.getModifiers() & ~0x10);
                    }
                    memberCache[ki] = f;
                    return f;
                }
            }
            ci = ci.getSuperclass();
        }
        return null;

    }

    /**
     * Get the value of a field by {@code fieldKey} on the given {@code instance}.
     */
    static Object getFieldValue(final Object instance, final int fieldKey) {
        try {
            final Field f = findField(fieldKey);
            if (f == null) throw new NoSuchFieldError(Integer.toString(fieldKey));
            return f.get(instance);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Set the value of a field by {@code fieldKey} on the given {@code instance}.
     */
    static void setFieldValue(final Object instance,
                              final int fieldKey,
                              final Object value) throws Throwable {
        final Field f = findField(fieldKey);
        if (f == null) throw new NoSuchFieldError(Integer.toString(fieldKey));
        f.set(instance, value);
    }

    /**
     * Read a static field value by key (no instance needed).
     */
    static Object getStaticFieldValue(final int fieldKey) {
        return getFieldValue(null, fieldKey);
    }

    /**
     * Set a static field value by key.
     */
    static void setStaticFieldValue(final int fieldKey, final Object value) {
        // Resolve the field and set static value
        try {
            setFieldValue(null, fieldKey, value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
