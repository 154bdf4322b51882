/*
 * Resolves classes, methods, constructors and fields by integer keys instead of names, then
 * invokes, constructs or reads and writes them reflectively. Each key is scrambled with two salts
 * parsed in the static block, then split into a cache slot (the low 16 bits) and an offset (the
 * high 16 bits). The slot chooses a class through classOffsets and a target hash from hashes. The
 * lookup then walks the class, its superclasses and their interfaces, hashing each member's
 * signature together with the offset until one matches. Resolved members and loaded classes are
 * kept in static arrays, so later calls with the same key skip the search.
 */
package de.quarinix.AACAdditionPro.commands.inventory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectionHelper
{
    /*
     * Caches and lookup tables
     */
    private static final Object[] memberCache = new Object[29];
    /**
     * Holds classes already loaded by classForIndex, indexed by the class number 0 to 11 that
     * loadClass computes.
     */
    private static final Class[] classCache = new Class[12];
    /**
     * Target signature hash for each slot, compared with the hash computed for each candidate
     * member.
     */
    private static final int[] hashes = new int[29];
    /**
     * Per-slot base class number; loadClass adds the key's offset to it and wraps the sum into 0
     * to 11.
     */
    private static final short[] classOffsets;
    /*
     * Salts used to decode member indices
     */
    private static final int saltA;
    private static final int saltB;

    static
    {
        // Decode salts
        saltA = Integer.parseInt(StringDecoder.decode(""));
        saltB = Integer.parseInt(StringDecoder.decode(""));

        // Initialize hashes
        final char[] chars = StringDecoder.decode("").toCharArray();
        for (int x = 0; x < 29; ++x) {
            // Packs two chars into one int, low half first: chars 0x1234 and 0xABCD give
            // 0xABCD1234, so the decoded text needs at least 58 chars.
            hashes[x] = (chars[x * 2]) | (chars[x * 2 + 1] << 16);
        }
        
        // Initialize class offsets
        classOffsets = new short[29];
        final char[] chars1 = StringDecoder.decode("").toCharArray();

        for (int x = 0; x < 29; ++x)
            classOffsets[x] = (short) chars1[x];
    }

    private static Class loadClass(final int index, final int offset)
    {
        // The mask reads the short as unsigned before the sum wraps into the 12 classes: base 10
        // plus offset 5 gives class 3.
        final int value = ((classOffsets[index] & 0xffff) + offset) % 12;

        Class out = classCache[value];
        if (out != null)
            return out;

        out = classForIndex(value);
        classCache[value] = out;
        return out;
    }

    private static Class classForIndex(final int index)
    {
        try {
            String clazz;
            switch (index) {
                case 0:
                    clazz = StringDecoder.decode("");
                    break;
                case 1:
                    clazz = StringDecoder.decode("");
                    break;
                case 2:
                    clazz = StringDecoder.decode("");
                    break;
                case 3:
                    clazz = StringDecoder.decode("");
                    break;
                case 4:
                    clazz = StringDecoder.decode("");
                    break;
                case 5:
                    clazz = StringDecoder.decode("");
                    break;
                case 6:
                    clazz = StringDecoder.decode("");
                    break;
                case 7:
                    clazz = StringDecoder.decode("");
                    break;
                case 8:
                    clazz = StringDecoder.decode("");
                    break;
                case 9:
                    clazz = StringDecoder.decode("");
                    break;
                case 10:
                    clazz = StringDecoder.decode("");
                    break;
                case 11:
                    clazz = StringDecoder.decode("");
                    break;
                default:
                    // Only class numbers 0 to 11 exist, matching the size of classCache.
                    throw new NoClassDefFoundError(Integer.toString(index));
            }
            return Class.forName(clazz);
        } catch (Throwable t) {
            // Passes Class.forName's checked exceptions up unwrapped.
            throw rethrow(t);
        }
    }

    static Method findMethod(int index)
    {
        // Unscrambles the key with the same steps that newInstance and findField use. For a result
        // of 0x00030005, the offset is 3 and the slot is 5, and the slot must be below 29 to index
        // the arrays.
        index += 1355803971;
        index ^= saltA;
        index -= 177897014;
        index ^= 0xab39c4a1;
        index += saltB;

        final int offset = index >>> 16;

        index &= 0xffff;

        Method method = (Method) memberCache[index];

        if (method != null)
            return method;

        Class clazz = loadClass(index, offset);

        Class originalClass = clazz;

        final int hash = hashes[index];

        // The first pass covers declared methods of any visibility, walking up the superclass
        // chain.
        method = searchSuperclasses(offset, hash, clazz);

        if (method != null) {
            memberCache[index] = method;
            return method;
        }

        // Re-initialize clazz with the original class after previous search through superclass hierarchy (not found)
        clazz = originalClass;

        // Second pass over the interfaces each class in the chain implements directly.
        // searchInterface caches its own hit, and if nothing matches, method is still null and the
        // caller raises NoSuchMethodError.
        outer:
        while (clazz != null) {
            // Find method from interface
            for (Class iface : clazz.getInterfaces()) {
                method = searchInterface(index, offset, hash, iface);
                if (method != null)
                    break outer;
            }

            clazz = clazz.getSuperclass();
        }

        return method;
    }

    private static Method searchInterface(int index, int offset, int hash, Class clazz)
    {
        for (Method m : clazz.getMethods()) {
            // The hash mixes the offset, the name, each parameter type name with a separator
            // between them, and the return type name, then the offset again. Two methods differ in
            // hash unless every one of these parts agrees.
            int h = 31 * (offset * 31 + m.getName().hashCode()) + 40;

            Class[] types = m.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                final Class type = types[i];

                if (i != 0)
                    h = 31 * h + 44;
                h = 31 * h + type.getName().hashCode();
            }

            h = 31 * h + 41;
            h = 31 * h + m.getReturnType().getName().hashCode();
            h = 31 * h + offset;

            if (hash == h) {
                // Needed so non-public matches can be invoked.
                m.setAccessible(true);
                memberCache[index] = m;
                return m;
            }
        }

        return null;
    }

    private static Method searchSuperclasses(int offset, int hash, Class clazz)
    {
        while (clazz != null) {
            // Interfaces report their public methods, including inherited ones, while classes
            // report only their own declared methods, so the loop must climb to each superclass
            // itself.
            for (Method m : (clazz.isInterface() ? clazz.getMethods() : clazz.getDeclaredMethods())) {
                int h = 31 * (offset * 31 + m.getName().hashCode()) + 40;

                Class[] types = m.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    final Class type = types[i];
                    if (i != 0)
                        h = 31 * h + 44;
                    h = 31 * h + type.getName().hashCode();
                }

                h = 31 * h + 41;
                h = 31 * h + m.getReturnType().getName().hashCode();
                h = 31 * h + offset;

                if (hash == h) {
                    m.setAccessible(true);
                    // Returns without caching; findMethod stores the result in memberCache.
                    return m;
                }
            }

            clazz = clazz.getSuperclass();
        }

        return null;
    }

    static Object invokeStatic(int index, Object args[])
    {
        try {
            try {
                final Method m = findMethod(index);
                if (m == null)
                    throw new NoSuchMethodError(Integer.toString(index));

                // A null instance only works for static methods, and args must match the parameter
                // list.
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception the target method
                // threw.
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Object invokeMethod(Object instance, int index, Object args[])
    {
        try {
            try {
                final Method m = findMethod(index);
                if (m == null)
                    throw new NoSuchMethodError(Integer.toString(index));

                return m.invoke(instance, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Object newInstance(int index, Object args[])
    {
        try {
            try {
                index += 1355803971;
                index ^= saltA;
                index -= 177897014;
                index ^= 0xab39c4a1;
                index += saltB;

                final int offset = index >>> 16;
                index &= 0xffff;

                // The class is resolved before the cache check, so a hit still costs a classCache
                // read.
                final Class clazz = loadClass(index, offset);
                Constructor c = (Constructor) memberCache[index];

                if (c == null) {
                    final int hash = hashes[index];

                    // Only the declared constructors of the chosen class itself are searched, not
                    // its superclass's.
                    for (Constructor m : clazz.getDeclaredConstructors()) {
                        // Constructor hashes leave out the name and return type and cover only the
                        // offset and the parameter types.
                        int h = offset * 31 + 40;

                        Class[] types = m.getParameterTypes();
                        for (int i = 0; i < types.length; i++) {
                            final Class type = types[i];
                            if (i != 0)
                                h = 31 * h + 44;
                            h = 31 * h + type.getName().hashCode();
                        }

                        h = 31 * h + 41;
                        h = 31 * h + offset;

                        // The first match wins and is cached, so later calls skip the scan.
                        if (hash == h) {
                            m.setAccessible(true);
                            c = m;
                            memberCache[index] = c;
                            break;
                        }
                    }
                }

                if (c == null)
                    throw new NoSuchMethodError(Integer.toString(index));
                return c.newInstance(args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Unlike the other lookups, this one throws Throwable itself and leaves the wrapping to its
     * callers.
     */
    private static Field findField(int index) throws Throwable
    {
        index += 1355803971;
        index ^= saltA;
        index -= 177897014;
        index ^= 0xab39c4a1;
        index += saltB;

        final int offset = index >>> 16;
        index &= 0xffff;

        Class clazz = loadClass(index, offset);
        Class originalClass = clazz;

        Field field = (Field) memberCache[index];
        if (field != null)
            return field;

        final int hash = hashes[index];

        while (clazz != null) {
            for (Field f : clazz.getDeclaredFields()) {
                // The hash covers the offset, the name, a fixed separator value and the type name,
                // then the offset again.
                int h = offset;
                h = 31 * h + f.getName().hashCode();
                h = 31 * h + 58;
                h = 31 * h + f.getType().getName().hashCode();
                h = 31 * h + offset;

                if (hash == h) {
                    f.setAccessible(true);
                    // The modifier bit is cleared only for static final fields, which lets set
                    // write to them.
                    if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                        removeFinal(f);
                    memberCache[index] = f;
                    return f;
                }
            }
            clazz = clazz.getSuperclass();
        }

        clazz = originalClass;

        while (clazz != null) {
            // Find fields from interfaces
            for (Class intrf : clazz.getInterfaces()) {
                // getFields on an interface yields its public constants, including inherited ones.
                for (Field f : intrf.getFields()) {
                    int h = offset;
                    h = 31 * h + f.getName().hashCode();
                    h = 31 * h + 58;
                    h = 31 * h + f.getType().getName().hashCode();
                    h = 31 * h + offset;

                    if (hash == h) {
                        f.setAccessible(true);
                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                            removeFinal(f);
                        memberCache[index] = f;
                        return f;
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }

        return null;
    }

    static Object getFieldValue(Object instance, int index)
    {
        try {
            final Field f = findField(index);
            if (f == null) {
                throw new NoSuchFieldError(Integer.toString(index));
            }
            // A null instance reads a static field.
            return f.get(instance);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void setFieldValue(Object instance, int index, Object value) throws Throwable
    {
        final Field f = findField(index);
        if (f == null)
            throw new NoSuchFieldError(Integer.toString(index));
        // Throws IllegalArgumentException if the instance or value does not fit the field's
        // declaring class or type.
        f.set(instance, value);
    }

    static Object getStaticFieldValue(int index)
    {
        // Passes a null instance, so the key must resolve to a static field, or the read fails.
        return getFieldValue(null, index);
    }

    static void setStaticFieldValue(int index, Object value)
    {
        try {
            setFieldValue(null, index, value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void removeFinal(final Field field) throws Throwable
    {
        // Looks up a declared field of java.lang.reflect.Field by decoded name and writes the
        // target's modifiers into it with the FINAL bit cleared, so that Field.set accepts the
        // write.
        Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
        modifiers.setAccessible(true);
        modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
    }

    /**
     * The unchecked cast to T lets a checked Throwable pass out undeclared. The return type lets
     * callers write throw rethrow(t), so Java sees that the method ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
    {  //declared throws T but thrown undeclared
        throw (T) t;
    }
}
