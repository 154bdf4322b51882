/*
 * Looks up classes, methods, constructors and fields by integer code instead of by name, then
 * invokes, constructs or reads and writes them through reflection. Each public entry point turns
 * its code into a 32-bit key using two seeds and fixed constants. The high 16 bits of the key
 * become a hash salt, and the low 16 bits index the member tables and select the owning class
 * through classIndices. A member matches when its salted signature hash equals the stored one.
 * Matches are made accessible and cached, and every failure leaves as an unchecked throw through
 * rethrow.
 */
package de.quarinix.AACAdditionPro.packets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * All state is static and filled during class initialization, so the tables are ready before any
 * lookup runs.
 */
final class ReflectionHelper {

    /**
     * Holds one resolved Method, Constructor or Field per slot. The casts in the lookups require
     * that each slot is only ever used for one kind of member.
     */
    private static final Object[]   memberCache    = new Object[54];
    /**
     * Caches classes by their reduced index (0 to 20), so each class is loaded at most once unless
     * two threads race to fill the same slot.
     */
    private static final Class[]    classCache     = new Class[21];
    private static final int[]      memberHashes   = new int[54];
    private static final short[]    classIndices   = new short[54];
    /**
     * Both seeds are parsed once and used by every code-to-key computation, so changing either one
     * changes which member every code resolves to.
     */
    private static final int        seedA          = Integer.parseInt(StringDecoder.decode(""));
    private static final int        seedB          = Integer.parseInt(StringDecoder.decode(""));

    static {
        // Each member hash is packed into two chars (low half, high half)
        char[] data1 = StringDecoder.decode("").toCharArray();
        // Slot i is rebuilt from chars 2i and 2i+1, so the decoded string must hold at least 108
        // chars.
        for (int i = 0; i < 54; i++) {
            int a = data1[i * 2];
            int b = data1[i * 2 + 1];
            // The second char supplies the high half. For example, a = 0x1234 and b = 0xABCD give
            // 0xABCD1234, which can come out negative as an int.
            memberHashes[i] = a | (b << 16);
        }

        char[] data2 = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 54; i++) {
            // Each char is stored as a short. findClass masks it with 0xffff again, so values
            // above 32767 still come back positive.
            classIndices[i] = (short) data2[i];
        }
    }

    private static Class findClass(final int cid, final int xorKey) {
        // Both addends are non-negative, so the index is always between 0 and 20. For example, a
        // stored index of 30 with a salt of 5 gives (30 + 5) % 21 = 14.
        final int idx = ((classIndices[cid] & 0xffff) + xorKey) % 21;
        Class clazz = classCache[idx];
        if (clazz != null) return clazz;
        // Any index outside 0 to 20 would reach the default branch, but the modulo above keeps
        // that from happening through this path.
        clazz = loadClass(idx);
        classCache[idx] = clazz;
        return clazz;
    }

    private static Class loadClass(final int idx) {
        try {
            final String name;
            switch (idx) {
                case  0: name = ClassNameDecoder.decode(""); break;
                case  1: name = ClassNameDecoder.decode(""); break;
                case  2: name = ClassNameDecoder.decode(""); break;
                case  3: name = ClassNameDecoder.decode(""); break;
                case  4: name = ClassNameDecoder.decode(""); break;
                case  5: name = ClassNameDecoder.decode(""); break;
                case  6: name = ClassNameDecoder.decode(""); break;
                case  7: name = ClassNameDecoder.decode(""); break;
                case  8: name = ClassNameDecoder.decode(""); break;
                case  9: name = ClassNameDecoder.decode(""); break;
                case 10: name = ClassNameDecoder.decode(""); break;
                case 11: name = ClassNameDecoder.decode(""); break;
                case 12: name = ClassNameDecoder.decode(""); break;
                case 13: name = ClassNameDecoder.decode(""); break;
                case 14: name = ClassNameDecoder.decode(""); break;
                case 15: name = ClassNameDecoder.decode(""); break;
                case 16: name = ClassNameDecoder.decode(""); break;
                case 17: name = ClassNameDecoder.decode(""); break;
                case 18: name = ClassNameDecoder.decode(""); break;
                case 19: name = ClassNameDecoder.decode(""); break;
                case 20: name = ClassNameDecoder.decode(""); break;
                default: throw new NoClassDefFoundError(Integer.toString(idx));
            }
            // Any failure here, such as ClassNotFoundException, is rethrown unchanged rather than
            // wrapped.
            return Class.forName(name);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    static Method findMethod(final int mid) {
        // Builds the key from the code. The seeds and constants must match the ones used to
        // produce memberHashes and classIndices.
        int key_ = (((mid + 1144663166) ^ seedA) - 1807858399) ^ 0xda59245e;
        final int key = key_ + seedB;
        // The unsigned shift keeps the salt non-negative. For example, key 0x0003002A gives salt 3
        // and slot 42.
        final int cid = key >>> 16;
        final int mid_ = key & 0xFFFF;
        Method method = (Method) memberCache[mid_];
        if (method != null) return method;

        // Passes the slot as the table index and the salt as the offset, which is the opposite of
        // the parameter names in findClass.
        Class clazz = findClass(mid_, cid);
        Class startClass = clazz;

        // Expected hash of name, parameter types and return type
        final int hash = memberHashes[mid_];

        do {
            // For interfaces, getMethods is used so that inherited public methods are seen. For
            // classes, getDeclaredMethods is used so that private and protected methods are found,
            // and the loop then climbs through the superclasses.
            Method[] methods = clazz.isInterface() ? clazz.getMethods() : clazz.getDeclaredMethods();
            for (Method m : methods) {
                candidate:
                {
                    // The salt is mixed in first and last, so the same signature hashes
                    // differently under different salts.
                    int h = cid;
                    h = (h * 31) + m.getName().hashCode();
                    h *= 31;
                    // The constants 40, 44 and 41 are mixed in before, between and after the
                    // parameter type names. This makes f(int, long) and f(long, int) hash
                    // differently.
                    h += 40;
                    Class[] classes = m.getParameterTypes();
                    for (int i = 0; i < classes.length; ++i) {
                        Class cl = classes[i];
                        if (i != 0) h = (h * 31) + 44;
                        h = (h * 31) + cl.getName().hashCode();
                    }
                    h = (h * 31) + 41;
                    h = (h * 31) + m.getReturnType().getName().hashCode();
                    h = (h * 31) + cid;
                    // Breaking out of the labelled block skips to the next candidate in the same
                    // way a continue would.
                    if (hash != h) break candidate;
                    m.setAccessible(true);
                    memberCache[mid_] = m;
                    return m;
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        // A second pass covers methods declared on the interfaces of each class in the chain,
        // which the declared-methods walk above does not see.
        clazz = startClass;
        do {
            for (Class cl : clazz.getInterfaces()) {
                Method[] methods = cl.getMethods();
                for (Method m : methods) {
                    int h = cid;
                    h = (h * 31) + m.getName().hashCode();
                    h *= 31;
                    h += 40;
                    Class[] classes = m.getParameterTypes();
                    for (int i = 0; i < classes.length; ++i) {
                        Class cl2 = classes[i];
                        if (i != 0) h = (h * 31) + 44;
                        h = (h * 31) + cl2.getName().hashCode();
                    }
                    h = (h * 31) + 41;
                    h = (h * 31) + m.getReturnType().getName().hashCode();
                    h = (h * 31) + cid;
                    if (hash != h) continue;
                    m.setAccessible(true);
                    memberCache[mid_] = m;
                    return m;
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        // Returning null rather than throwing leaves it to the callers to raise NoSuchMethodError
        // with the code.
        return null;
    }

    static Object invokeStatic(final int code, final Object[] args) {
        try {
            final Method method = findMethod(code);
            if (method == null) {
                throw new NoSuchMethodError(Integer.toString(code));
            } else {
                // A null target fits only static methods. For an instance method, Method.invoke
                // throws NullPointerException, which is rethrown below.
                return method.invoke(null, args);
            }
        } catch (InvocationTargetException ex) {
            try {
                // Throwing the wrapped cause again means callers see the invoked method's own
                // exception instead of InvocationTargetException.
                throw ex.getTargetException();
            } catch (Throwable ex2) {
                throw rethrow(ex2);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    static Object invokeVirtual(final Object on, final int code, final Object[] args) {
        try {
            final Method method = findMethod(code);
            if (method == null) {
                throw new NoSuchMethodError(Integer.toString(code));
            } else {
                // The args array is passed straight through, so its length and element types must
                // fit the resolved method exactly.
                return method.invoke(on, args);
            }
        } catch (InvocationTargetException ex) {
            try {
                throw ex.getTargetException();
            } catch (Throwable ex2) {
                throw rethrow(ex2);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    static Object newInstance(final int cid, final Object[] args) {
        try {
            // Same key derivation as findMethod, so methods and constructors draw their slots from
            // the same tables.
            int key_ = (((cid + 1144663166) ^ seedA) - 1807858399) ^ 0xda59245e;
            final int key = key_ + seedB;
            final int cid_ = key >>> 16;
            final int xorKey = key & 0xffff;

            final Class clazz = findClass(xorKey, cid_);

            Constructor constructor = (Constructor) memberCache[xorKey];

            if (constructor == null) {
                final int hash = memberHashes[xorKey];

                Constructor[] constructors = clazz.getDeclaredConstructors();
                constructor_search:
                for (Constructor con : constructors) {
                    // The constructor hash leaves out a name and a return type and keeps only the
                    // salt and the parameter type names. A stored constructor hash therefore
                    // cannot match a method signature by accident of structure.
                    int h = cid_;
                    h *= 31;
                    h += 40;
                    Class[] classes = con.getParameterTypes();
                    for (int i = 0; i < classes.length; ++i) {
                        Class cl = classes[i];
                        if (i != 0) h = (h * 31) + 44;
                        h = (h * 31) + cl.getName().hashCode();
                    }
                    h = (h * 31) + 41;
                    h = (h * 31) + cid_;
                    // Only the first declared constructor whose hash matches is used, since the
                    // search stops at that point.
                    if (hash == h) {
                        constructor = con;
                        break constructor_search;
                    }
                }

                if (constructor == null) {
                    throw new NoSuchMethodError(Integer.toString(xorKey));
                } else {
                    constructor.setAccessible(true);
                    memberCache[xorKey] = constructor;
                }
            }

            try {
                // Checked reflective failures from construction are caught separately and passed
                // through rethrow unchanged.
                return constructor.newInstance(args);
            } catch (InstantiationException ex) {
                try {
                    throw ex;
                } catch (Throwable ex2) {
                    throw rethrow(ex2);
                }
            } catch (IllegalAccessException ex) {
                try {
                    throw ex;
                } catch (Throwable ex2) {
                    throw rethrow(ex2);
                }
            }
        } catch (InvocationTargetException ex) {
            try {
                throw ex.getTargetException();
            } catch (Throwable ex2) {
                throw rethrow(ex2);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The class is resolved before the cache check, so findClass runs on every call, even when the
     * field is already cached.
     */
    private static Field findField(final int fid) throws Throwable {
        int key_ = (((fid + 1144663166) ^ seedA) - 1807858399) ^ 0xda59245e;
        final int key = key_ + seedB;
        final int cid_ = key >>> 16;
        final int fid_ = key & 0xFFFF;
        Class clazz = findClass(fid_, cid_);
        Class startClass = clazz;
        Field field = (Field) memberCache[fid_];
        if (field != null) return field;
        final int hash = memberHashes[fid_];
        do {
            Field[] fields = clazz.getDeclaredFields();
            for (Field fl : fields) {
                candidate:
                {
                    // Full field hash (field name, field type)
                    int h = cid_;
                    h = (h * 31) + fl.getName().hashCode();
                    h *= 31;
                    // A field hash mixes in 58 between the name and the type name, which sets its
                    // layout apart from method and constructor hashes.
                    h += 58;
                    h = (h * 31) + fl.getType().getName().hashCode();
                    h = (h * 31) + cid_;
                    if (hash != h) break candidate;
                    fl.setAccessible(true);
                    // Only fields that are both static and final need the modifier change, because
                    // Field.set refuses to write them otherwise.
                    if (Modifier.isStatic(fl.getModifiers()) && Modifier.isFinal(fl.getModifiers())) {
                        Field self_modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                        self_modifiers.setAccessible(true);
                        // Clear the final flag so the field can be written
                        self_modifiers.setInt(fl, fl.getModifiers() - 16);
                    }
                    memberCache[fid_] = fl;
                    return fl;
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        clazz = startClass;
        do {
            Class[] interfaces = clazz.getInterfaces();
            for (int length = interfaces.length, i = 0; i < length; ++i) {
                // getFields returns only public fields, which covers the constants that interfaces
                // declare.
                Field[] fields = interfaces[i].getFields();
                for (Field fl2 : fields) {
                    int h = cid_;
                    h = (h * 31) + fl2.getName().hashCode();
                    h *= 31;
                    h += 58;
                    h = (h * 31) + fl2.getType().getName().hashCode();
                    h = (h * 31) + cid_;
                    if (hash != h) continue;
                    fl2.setAccessible(true);
                    if (Modifier.isStatic(fl2.getModifiers()) && Modifier.isFinal(fl2.getModifiers())) {
                        Field self_modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                        self_modifiers.setAccessible(true);
                        self_modifiers.setInt(fl2, fl2.getModifiers() - 16);
                    }
                    memberCache[fid_] = fl2;
                    return fl2;
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        return null;
    }

    static Object getFieldValue(final Object on, final int code) {
        try {
            final Field field = findField(code);
            if (field == null) {
                throw new NoSuchFieldError(Integer.toString(code));
            } else {
                // Pass null for on to read a static field. An instance field needs an object of
                // the owning class.
                return field.get(on);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Unlike getFieldValue, this declares Throwable and lets failures escape directly.
     * setStaticFieldValue wraps it for callers that cannot declare checked exceptions.
     */
    static void setFieldValue(final Object on, final int code, final Object value) throws Throwable {
        final Field field = findField(code);
        if (field == null) {
            throw new NoSuchFieldError(Integer.toString(code));
        } else {
            field.set(on, value);
        }
    }

    static Object getStaticFieldValue(final int code) {
        return getFieldValue(null, code);
    }

    static void setStaticFieldValue(final int code, final Object value) {
        try {
            setFieldValue(null, code, value);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The unchecked cast to T lets any checked Throwable be thrown without being declared. Because
     * the return type is RuntimeException, callers can write throw rethrow(ex), and the compiler
     * knows control ends there, even though this method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
