/*
 * Turns packed integer ids into reflective methods, constructors and fields, then uses them to
 * call methods, create objects and read or write fields. Each lookup unscrambles the id with fixed
 * constants and the two salts into a class part and a member slot. loadClass combines the slot's
 * class offset with the class part to pick one of 17 classes. The member is then found by
 * computing a signature hash for each candidate and comparing it with the hash stored for that
 * slot. Each resolved member is made accessible and cached in cachedMembers under its slot, so
 * later calls skip the search, and failures are rethrown unchecked through rethrow.
 */
package de.quarinix.AACAdditionPro.reflection2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Resolves methods, constructors and fields from packed ids by comparing hashes of their
 * signatures, and caches the resolved members and classes.
 */
final class ReflectiveMemberCache
{
    /**
     * One slot per member index, shared by methods, constructors and fields alike; a null entry
     * means that slot has not been resolved yet.
     */
    private static final Object[] cachedMembers  = new Object[43];
    /**
     * Indexed by the 0..16 value that loadClass computes, and filled lazily on first use of each
     * index.
     */
    private static final Class[]  cachedClasses  = new Class[17];
    /**
     * Expected signature hash for each member slot, compared against the hash computed for every
     * candidate member during lookup.
     */
    private static final int[]    memberHashes   = new int[43];
    /**
     * Per-slot offset that loadClass adds to the class part of an id to choose which class to
     * search.
     */
    private static final short[]  classOffsets   = new short[43];
    /**
     * Both salts are parsed once during class initialization and take part in decoding every
     * packed id.
     */
    private static final int      saltA          = Integer.parseInt(ConfigStrings.decode(""));
    private static final int      saltB          = Integer.parseInt(ConfigStrings.decode(""));

    static {
        // Each hash is packed into two chars: low half first, then high half
        final char[] memberHashesU = ConfigStrings.decode("").toCharArray();
        for (int i = 0; i < 43; i++) {
            // Example: chars 0x1234 and 0xABCD combine to 0xABCD1234.
            memberHashes[i] = memberHashesU[2 * i] | (memberHashesU[2 * i + 1] << 16);
        }
    }

    static {
        final char[] classOffsetsU = ConfigStrings.decode("").toCharArray();
        for (int i = 0; i < 43; i++) {
            // Casting to short keeps all 16 bits; loadClass masks with 0xFFFF to read the value
            // back as 0..65535.
            classOffsets[i] = (short) classOffsetsU[i];
        }
    }

    private static Class loadClass(final int classIndex, final int saltPart) {
        // Offset and class part are both non-negative, so the index is always 0..16; e.g. offset 5
        // with class part 14 gives (5 + 14) % 17 = 2.
        final int i = ((classOffsets[classIndex] & 0xFFFF) + saltPart) % 17;
        final Class cached = cachedClasses[i];
        if (cached != null) return cached;
        final Class loaded = loadClassByIndex(i);
        cachedClasses[i] = loaded;
        return loaded;
    }

    private static Class loadClassByIndex(final int i) {
        try {
            final String name;
            // Maps each class index to its name; an index outside 0..16 raises
            // NoClassDefFoundError carrying the index.
            switch (i) {
                case 0: name = ClassNameResolver.decode(""); break;
                case 1: name = ClassNameResolver.decode(""); break;
                case 2: name = ClassNameResolver.decode(""); break;
                case 3: name = ClassNameResolver.decode(""); break;
                case 4: name = ClassNameResolver.decode(""); break;
                case 5: name = ClassNameResolver.decode(""); break;
                case 6: name = ClassNameResolver.decode(""); break;
                case 7: name = ClassNameResolver.decode(""); break;
                case 8: name = ClassNameResolver.decode(""); break;
                case 9: name = ClassNameResolver.decode(""); break;
                case 10: name = ClassNameResolver.decode(""); break;
                case 11: name = ClassNameResolver.decode(""); break;
                case 12: name = ClassNameResolver.decode(""); break;
                case 13: name = ClassNameResolver.decode(""); break;
                case 14: name = ClassNameResolver.decode(""); break;
                case 15: name = ClassNameResolver.decode(""); break;
                case 16: name = ClassNameResolver.decode(""); break;
                default: throw new NoClassDefFoundError(Integer.toString(i));
            }
            // Class.forName also initializes the class; any failure is rethrown unchecked by the
            // catch below.
            return Class.forName(name);
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Returns the (lazily resolved, cached) method, or {@code null} if it cannot be found.
     */
    static Method findMethod(final int packed)
    {
        // Decode the packed id: high 16 bits select the class, low 16 bits the member slot
        final int enc = packed - 2017747722;
        // The subtraction, XOR with saltA, second subtraction and XOR, and addition of saltB must
        // run in this order, the same as in newInstance and findField, or the id decodes to a
        // different slot.
        final int key = enc ^ saltA;
        final int key2 = (key - 1767774916) ^ 0xEC7C2C0B;
        final int i = key2 + saltB;
        // Example: a decoded value of 0x00030007 gives class part 3 and slot 7.
        final int classPart = i >>> 16;
        final int nameIndex = i & 0xFFFF;

        // The cache is checked before any class is loaded, so a repeat lookup does no reflection.
        final Method cached = (Method) cachedMembers[nameIndex];
        if (cached != null) return cached;

        final Class startClass = loadClass(nameIndex, classPart);
        int memberHash = memberHashes[nameIndex];

        // The first pass walks the class and its superclasses; for an interface it uses
        // getMethods, which also lists inherited public methods.
        for (Class<?> c = startClass; c != null; c = c.getSuperclass()) {
            for (Method m : c.isInterface() ? c.getMethods() : c.getDeclaredMethods()) {
                // The hash is seeded from the method name and class part, folds in each parameter
                // type name with a fixed separator between them, then the return type name; the
                // last step adds the class part again before the comparison.
                int hash = (m.getName().hashCode() + classPart * 31) * 31 + 40;
                final Class<?>[] params = m.getParameterTypes();
                for (int i1 = 0; i1 < params.length; i1++) {
                    final Class<?> p = params[i1];
                    if (i1 != 0) hash = hash * 31 + 44;
                    hash = hash * 31 + p.getName().hashCode();
                }
                hash = (hash * 31 + 41) * 31 + m.getReturnType().getName().hashCode();
                if (memberHash == hash * 31 + classPart) {
                    m.setAccessible(true);
                    cachedMembers[nameIndex] = m;
                    return m;
                }
            }
        }
        // Reached only when no method in the first pass matched; it searches the interfaces
        // directly implemented by each class in the chain.
        for (Class<?> c = startClass; c != null; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                for (Method m : iface.getMethods()) {
                    int hash = (m.getName().hashCode() + classPart * 31) * 31 + 40;
                    final Class<?>[] params = m.getParameterTypes();
                    for (int i1 = 0; i1 < params.length; i1++) {
                        final Class<?> p = params[i1];
                        if (i1 != 0) hash = hash * 31 + 44;
                        hash = hash * 31 + p.getName().hashCode();
                    }
                    hash = (hash * 31 + 41) * 31 + m.getReturnType().getName().hashCode();
                    if (memberHash == hash * 31 + classPart) {
                        m.setAccessible(true);
                        cachedMembers[nameIndex] = m;
                        return m;
                    }
                }
            }
        }
        // Callers turn this null into a NoSuchMethodError naming the packed id.
        return null;
    }

    static Object invokeStatic(final int methodId, final Object[] args)
    {
        // The inner catch unwraps InvocationTargetException so the exception thrown by the target
        // method itself reaches the caller.
        try { try {
            final Method m = findMethod(methodId);
            if (m == null) throw new NoSuchMethodError(Integer.toString(methodId));
            // A null receiver is allowed only because the resolved method is expected to be
            // static.
            return m.invoke(null, args);
        } catch (final InvocationTargetException e) { throw e.getTargetException(); } } catch (Throwable t) { throw rethrow(t); }
    }

    static Object invokeInstance(final Object object, final int methodId, final Object[] args)
    {
        try { try {
            final Method m = findMethod(methodId);
            if (m == null) throw new NoSuchMethodError(Integer.toString(methodId));
            return m.invoke(object, args);
        } catch (final InvocationTargetException e) { throw e.getTargetException(); } } catch (Throwable t) { throw rethrow(t); }
    }

    static Object newInstance(final int packed, final Object[] params)
    {
        try {
            try {
                // Same decoding as findMethod in a single expression; subtraction binds tighter
                // than ^, so the second subtraction runs before the XOR.
                final int classPart = (((packed - 2017747722) ^ saltA) - 1767774916 ^ 0xEC7C2C0B) + saltB;
                final int classPartFixed = classPart >>> 16;
                final int nameIndex = classPart & 0xFFFF;

                // The class is loaded before the cache check, even when the constructor is already
                // cached.
                final Class clazz = loadClass(nameIndex, classPartFixed);

                Constructor c = (Constructor) cachedMembers[nameIndex];
                if (c == null) {
                    int constructorHash = memberHashes[nameIndex];
                    loop:
                    for (final Constructor cc : clazz.getDeclaredConstructors()) {
                        // Constructor hashes contain no name: only the class part, the parameter
                        // type names with separators, a closing constant and the class part again.
                        int hash = classPartFixed * 31 + 40;
                        final Class<?>[] pt = cc.getParameterTypes();
                        for (int i = 0; i < pt.length; i++) {
                            final Class<?> p = pt[i];
                            if (i != 0) hash = hash * 31 + 44;
                            hash = hash * 31 + p.getName().hashCode();
                        }
                        if (constructorHash != (hash * 31 + 41) * 31 + classPartFixed)
                            continue;
                        c = cc;
                        c.setAccessible(true);
                        cachedMembers[nameIndex] = c;
                        break loop;
                    }
                }
                // The error reports the member slot rather than the packed id.
                if (c == null) throw new NoSuchMethodError(Integer.toString(nameIndex));
                return c.newInstance(params);
            } catch (final InvocationTargetException e) { throw e.getTargetException(); } } catch (Throwable t) { throw rethrow(t); }
    }

    private static Field findField(final int packed) throws Throwable
    {
        final int enc = packed - 2017747722;
        final int key = enc ^ saltA;
        final int key2 = (key - 1767774916) ^ 0xEC7C2C0B;
        final int i = key2 + saltB;
        final int classPart = i >>> 16;
        final int nameIndex = i & 0xFFFF;

        // Unlike findMethod, the class is loaded before the cache is consulted.
        final Class startClass = loadClass(nameIndex, classPart);

        final Field cached = (Field) cachedMembers[nameIndex];
        if (cached != null) return cached;

        final int memberHash = memberHashes[nameIndex];

        // 1. Declared fields in hierarchy
        Class<?> c = startClass;
        while (c != null) {
            for (Field f : c.getDeclaredFields()) {
                final int fieldHashBase = classPart;
                // The field hash combines the class part, field name, a fixed separator constant
                // and the field type name, then adds the class part once more below.
                final int fieldHashPreFinal = (((fieldHashBase * 31 + f.getName().hashCode()) * 31 + 58) * 31 + f.getType().getName().hashCode());
                if (memberHash == fieldHashPreFinal * 31 + classPart) {
                    f.setAccessible(true);
                    // Clear the final flag so static final fields can be written
                    if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                        // This runs only on the first successful lookup, because the field is
                        // cached immediately afterwards.
                        final Field modifiersField = Field.class.getDeclaredField(ConfigStrings.decode(""));
                        modifiersField.setAccessible(true);
                        modifiersField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                    }
                    cachedMembers[nameIndex] = f;
                    return f;
                }
            }
            c = c.getSuperclass();
        }

        // 2. Interface fields in hierarchy
        c = startClass;
        while (c != null) {
            for (Class<?> iface : c.getInterfaces()) {
                // getFields on an interface returns its public constants, including those
                // inherited from superinterfaces.
                for (Field f : iface.getFields()) {
                    final int fieldHash = classPart;
                    final int fieldHashPreFinal = (((fieldHash * 31 + f.getName().hashCode()) * 31 + 58) * 31 + f.getType().getName().hashCode());
                    // Matching uses the same field hash as the first pass, so only the search
                    // order differs.
                    if (memberHash == fieldHashPreFinal * 31 + classPart) {
                        f.setAccessible(true);
                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                            final Field modifiersField = Field.class.getDeclaredField(ConfigStrings.decode(""));
                            modifiersField.setAccessible(true);
                            modifiersField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                        }
                        cachedMembers[nameIndex] = f;
                        return f;
                    }
                }
            }
            c = c.getSuperclass();
        }

        // If it reaches this point the field was not found
        return null;
    }

    static Object getFieldValue(final Object object, final int fieldId)
    {
        try {
            final Field f = findField(fieldId);
            if (f == null) throw new NoSuchFieldError(Integer.toString(fieldId));
            // For static fields the null object passed by getStaticFieldValue is ignored by
            // Field.get.
            return f.get(object);
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Unlike the other accessors, this declares Throwable, so callers must handle it;
     * setStaticFieldValue wraps it with rethrow.
     */
    static void setFieldValue(final Object object, final int fieldId, final Object value) throws Throwable
    {
        final Field f = findField(fieldId);
        if (f == null) throw new NoSuchFieldError(Integer.toString(fieldId));
        f.set(object, value);
    }

    static Object getStaticFieldValue(final int fieldId)
    {
        return getFieldValue(null, fieldId);
    }

    static void setStaticFieldValue(final int fieldId, final Object value)
    {
        try { // Non-optional required checked exception Throwable
            setFieldValue(null, fieldId, value);
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * The unchecked cast is erased, so any Throwable, even a checked one, is thrown undeclared;
     * the RuntimeException return type lets callers write "throw rethrow(t)" so the compiler
     * treats that statement as ending the method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }
}
