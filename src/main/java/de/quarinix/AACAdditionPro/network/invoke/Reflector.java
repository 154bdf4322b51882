/*
 * Resolves methods, constructors and fields from an integer seed instead of a name. The seed is
 * mixed with two keys into a packed int: the high 16 bits act as a salt and class offset, and the
 * low 16 bits index memberHashes, classIndexes and methodCache. A lookup hashes each candidate's
 * name and signature and compares the result with the stored hash for that index. The first match
 * is made accessible and cached under that index. The invoke, construct and field accessors wrap
 * this lookup and rethrow all failures unchecked.
 */
package de.quarinix.AACAdditionPro.network.invoke;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class Reflector {

    /**
     * One slot per member index, shared by methods, constructors and fields. Any index of 4 or
     * more makes the array accesses throw.
     */
    private static final Object[] methodCache = new Object[4];
    private static final Class[] classCache = new Class[1];
    private static final int[] memberHashes = new int[4];
    /**
     * Parsed as decimal integers. A non-numeric decoded string makes class initialisation fail.
     */
    private static final int keyA = Integer.parseInt(StringDecoder.decode(""));
    private static final int keyB = Integer.parseInt(StringDecoder.decode(""));

    static {
        char[] raw = StringDecoder.decode("").toCharArray();
        // Each hash is built from two chars, with the even one as the low 16 bits and the odd one
        // as the high 16 bits. For example, chars 0x0001 and 0x0002 give 0x00020001.
        for (int i = 0; i < 4; i++) memberHashes[i] = raw[i * 2] | (raw[i * 2 + 1] << 16);
    }

    /**
     * Declared before the static block below because static initialisers run in textual order, so
     * the array must exist before the block fills it.
     */
    private static final short[] classIndexes = new short[4];

    static {
        char[] raw = StringDecoder.decode("").toCharArray();
        // Each char is narrowed to a short. loadClass masks the value with 0xffff to read it back
        // as unsigned.
        for (int i = 0; i < 4; i++) classIndexes[i] = (short) raw[i];
    }

    private static Class loadClass(int idx, int offset) {
        // The class index plus offset is reduced modulo the size of classCache. Both terms are
        // non-negative, because offset comes from an unsigned shift.
        int pos = ((classIndexes[idx] & 0xffff) + offset) % 1;
        Class cls = classCache[pos];
        // A class is loaded only on a cache miss and is then kept. The cache has no locking, so
        // concurrent misses may each load the class.
        if (cls != null) return cls;
        cls = loadClassByIndex(pos);
        classCache[pos] = cls;
        return cls;
    }

    private static Class loadClassByIndex(int clsIdx) {
        try {
            switch (clsIdx) {
                case 0: return Class.forName(StringDecoder.decode(""));
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
        // Reached for any index without a case, reporting the index in the error.
        throw new NoClassDefFoundError(Integer.toString(clsIdx));
    }

    // Members are found by comparing a hash of their name and signature with memberHashes.
    static Method findMethod(int seed)  {
        // For example, a packed value of 0x00050002 gives per 5 and idx 2.
        int packed = ((seed + 1598800095 ^ keyA) - 1578015491 ^ 0x83faae12) + keyB;
        int per = packed >>> 16;
        int idx = packed & 0xffff;
        Method cached = (Method) methodCache[idx];
        if (cached != null) return cached;
        Class cls = loadClass(idx, per);
        Class start = cls;
        int target = memberHashes[idx];
        Class cursor = cls;
        while (cursor != null) {
            // For an interface, getMethods includes inherited public methods, and getSuperclass
            // then returns null, so the loop makes only one pass. A class uses its declared
            // methods, including non-public ones.
            Method[] arg = cursor.isInterface() ? cursor.getMethods() : cursor.getDeclaredMethods();
            for (Method method : arg) {
                // The hash starts from the salt and folds in the name, fixed separator constants,
                // each parameter type name and the return type name, using factor 31.
                int h = per * 31 + method.getName().hashCode();
                h = h * 31 + 40;
                Class<?>[] params = method.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    Class<?> clazz = params[i];
                    h = i == 0 ? h : h * 31 + 44;
                    h = h * 31 + clazz.getName().hashCode();
                }
                h = h * 31 + 41;
                h = h * 31 + method.getReturnType().getName().hashCode();
                // The final value mixes in the salt once more before it is compared.
                if (target == 31 * h + per) {
                    method.setAccessible(true);
                    methodCache[idx] = method;
                    return method;
                }
            }
            cursor = cursor.getSuperclass();
        }
        // The second pass searches only the public methods of the interfaces of the class and of
        // each superclass, and runs only if no declared method matched.
        cursor = start;
        while (cursor != null) {
            Class[] ifaces = cursor.getInterfaces();
            int len = ifaces.length;
            for (int i = 0; i < len; i++) {
                Method[] methodList = ifaces[i].getMethods();
                for (Method method : methodList) {
                    int h = per * 31 + method.getName().hashCode();
                    h = h * 31 + 40;
                    Class<?>[] params = method.getParameterTypes();
                    for (int j = 0; j < params.length; j++) {
                        Class<?> clazz = params[j];
                        h = j == 0 ? h : h * 31 + 44;
                        h = h * 31 + clazz.getName().hashCode();
                    }
                    h = h * 31 + 41;
                    h = h * 31 + method.getReturnType().getName().hashCode();
                    if (target == 31 * h + per) {
                        method.setAccessible(true);
                        methodCache[idx] = method;
                        return method;
                    }
                }
            }
            cursor = cursor.getSuperclass();
        }
        // A miss is not cached, so each later call repeats the full search. The callers turn null
        // into a NoSuchMethodError.
        return null;
    }

    static Object invokeStatic(int seed, Object[] args) {
        try {
            try {
                Method m = findMethod(seed);
                if (m == null) throw new NoSuchMethodError(Integer.toString(seed));
                // The receiver is null, so a found instance method fails inside Method.invoke.
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Unwrapping InvocationTargetException lets the caller see the invoked method's
                // own exception.
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    static Object invokeVirtual(Object target, int seed, Object[] args) {
        try {
            try {
                Method m = findMethod(seed);
                if (m == null) throw new NoSuchMethodError(Integer.toString(seed));
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Constructors are not inherited, so only the loaded class's declared constructors are
     * searched.
     */
    static Object newInstance(int seed, Object[] args) {
        try {
            try {
                int packed = ((seed + 1598800095 ^ keyA) - 1578015491 ^ 0x83faae12) + keyB;
                int per = packed >>> 16;
                int idx = packed & 0xffff;
                Class cls = loadClass(idx, per);
                // The class is loaded before the cache is checked, so that step runs even on a
                // cache hit.
                Constructor cached = (Constructor) methodCache[idx];
                if (cached == null) {
                    int target = memberHashes[idx];
                    Constructor[] ctors = cls.getDeclaredConstructors();
                    for (Constructor ctor : ctors) {
                        // Constructors have no name in the hash: it covers only the salt, the
                        // parameter type names and the separators.
                        int h = per * 31 + 40;
                        Class<?>[] params = ctor.getParameterTypes();
                        for (int i = 0; i < params.length; i++) {
                            Class<?> clazz = params[i];
                            h = i == 0 ? h : h * 31 + 44;
                            h = h * 31 + clazz.getName().hashCode();
                        }
                        h = h * 31 + 41;
                        if (target == 31 * h + per) {
                            ctor.setAccessible(true);
                            methodCache[idx] = ctor;
                            cached = ctor;
                            break;
                        }
                    }
                }
                // The message reports the member index, where the method accessors report the
                // seed.
                if (cached == null) throw new NoSuchMethodError(Integer.toString(idx));
                return cached.newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static Field findField(int seed) throws Throwable {
        int packed = ((seed + 1598800095 ^ keyA) - 1578015491 ^ 0x83faae12) + keyB;
        int per = packed >>> 16;
        int idx = packed & 0xffff;
        Class cls = loadClass(idx, per);
        Class start = cls;
        Field cached = (Field) methodCache[idx];
        if (cached != null) return cached;
        int target = memberHashes[idx];
        Class cursor = cls;
        while (cursor != null) {
            Field[] arg = cursor.getDeclaredFields();
            for (Field field : arg) {
                int h = per * 31 + field.getName().hashCode();
                h = h * 31 + 58;
                // A field's hash covers its name, a separator constant and its type name. The
                // return type and parameters play no part.
                h = h * 31 + field.getType().getName().hashCode();
                if (target == 31 * h + per) {
                    field.setAccessible(true);
                    // For a static final field, the FINAL bit is cleared in a field of the Field
                    // object found by a decoded name, so that a later set call is not refused
                    // because of the modifier.
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                        Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                        modifiers.setAccessible(true);
                        modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }
                    methodCache[idx] = field;
                    return field;
                }
            }
            cursor = cursor.getSuperclass();
        }
        cursor = start;
        while (cursor != null) {
            Class[] ifaces = cursor.getInterfaces();
            int len = ifaces.length;
            for (int i = 0; i < len; i++) {
                // Interface fields come from getFields, so only public constants of the interfaces
                // are matched.
                Field[] phantomFields = ifaces[i].getFields();
                for (Field phantomField : phantomFields) {
                    int h = per * 31 + phantomField.getName().hashCode();
                    h = h * 31 + 58;
                    h = h * 31 + phantomField.getType().getName().hashCode();
                    if (target == 31 * h + per) {
                        phantomField.setAccessible(true);
                        if (Modifier.isStatic(phantomField.getModifiers()) && Modifier.isFinal(phantomField.getModifiers())) {
                            Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(phantomField, phantomField.getModifiers() & ~Modifier.FINAL);
                        }
                        methodCache[idx] = phantomField;
                        return phantomField;
                    }
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    static Object getField(Object target, int seed) {
        try {
            Field f = findField(seed);
            if (f == null) throw new NoSuchFieldError(Integer.toString(seed));
            // The target is null for static fields, as getStatic passes.
            return f.get(target);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Unlike the other accessors, this declares Throwable. setStatic is the wrapper that rethrows
     * unchecked.
     */
    static void setField(Object target, int seed, Object value) throws Throwable {
        Field f = findField(seed);
        if (f == null) throw new NoSuchFieldError(Integer.toString(seed));
        f.set(target, value);
    }

    static Object getStatic(int seed) {
        return getField(null, seed);
    }

    static void setStatic(int seed, Object value) {
        try {
            setField(null, seed, value);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * T is inferred as RuntimeException, which lets checked exceptions leave methods that do not
     * declare them, and callers write "throw rethrowUnchecked(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
