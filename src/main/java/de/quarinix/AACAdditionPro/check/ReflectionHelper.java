/*
 * Resolves methods, constructors and fields by a salted signature hash instead of by name, then
 * calls, creates or reads and writes them through reflection. Each entry point turns an int key
 * into a salt and a slot. resolveClass maps that pair to one of 20 classes, and the members of
 * that class and its supertypes are searched for one whose hash equals nameHashes at that slot.
 * Matches are stored in methodCache under the same slot, so the searches run only once per slot.
 * All failures are rethrown unchecked through rethrow.
 */
package de.quarinix.AACAdditionPro.check;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectionHelper
{
    /**
     * Shared by methods, constructors and fields, so any one slot must only ever be looked up as
     * one kind of member, or the cast on a cache hit fails.
     */
    private static final Object[] methodCache = new Object[49];
    /**
     * Holds classes loaded by lookupClass, indexed by the reduced slot in the range 0 to 19.
     */
    private static final Class[] classCache = new Class[20];
    /**
     * Holds the expected signature hash for each of the 49 slots, built in the static initializer.
     */
    private static final int[] nameHashes = new int[49];
    private static final short[] classIndexes = new short[49];
    /**
     * keyA and keyB are the two constants folded into every key when it is split into a salt and a
     * slot.
     */
    private static final int keyA = Integer.parseInt(TextLookup.decryptString(""));
    private static final int keyB = Integer.parseInt(TextLookup.decryptString(""));

    static {
        char[] chars = TextLookup.decryptString("").toCharArray();
        for (int i = 0; i < 49; i++) {
            // Packs two chars into one int, the first in the low 16 bits and the second in the
            // high 16 bits. For example, chars 0x1234 and 0x0001 give 0x00011234.
            nameHashes[i] = chars[2 * i] | (chars[2 * i + 1] << 16);
        }
        char[] shortChars = TextLookup.decryptString("").toCharArray();
        for (int i = 0; i < 49; i++) {
            // Takes one char per slot, and resolveClass reads it back unsigned through the 0xffff
            // mask.
            classIndexes[i] = (short) shortChars[i];
        }
    }

    private static Class resolveClass(final int index, final int seed) {
        // Adds the salt to the stored index and reduces modulo 20. For example, index 7 with salt
        // 15 gives 22 % 20 = 2, so different slots can share one cached class.
        final int slot = ((classIndexes[index] & 0xffff) + seed) % 20;
        final Class cached = classCache[slot];
        if (cached != null) {
            return cached;
        }
        final Class loaded = lookupClass(slot);
        classCache[slot] = loaded;
        return loaded;
    }

    /**
     * Only indexes 0 to 19 name a class. Any other index throws NoClassDefFoundError, and a failed
     * Class.forName is rethrown unchecked.
     */
    private static Class lookupClass(final int index) {
        try {
            String className;
            switch (index) {
                case 0:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 1:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 2:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 3:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 4:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 5:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 6:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 7:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 8:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 9:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 10:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 11:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 12:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 13:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 14:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 15:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 16:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 17:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 18:
                    className = TextLookup.decryptStringAlt("");
                    break;
                case 19:
                    className = TextLookup.decryptStringAlt("");
                    break;
                default:
                    throw new NoClassDefFoundError(Integer.toString(index));
            }
            return Class.forName(className);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Looks first at the declared methods of the class and each superclass, or all public methods
     * when the class is an interface. It then looks at the interfaces of each class in that chain,
     * and it returns null when nothing matches.
     */
    static Method findMethod(final int key) throws ClassNotFoundException {
        // The decoded key holds the hash salt in its high 16 bits and the cache slot in its low 16 bits.
        final int mixed = keyB + ((((key - 292817108) ^ keyA) - 1569230332) ^ 0x506ae8a8);
        final int salt = mixed >>> 16;
        // For example, mixed 0x00030005 gives salt 3 and slot 5. The slot must be below 49 to
        // index methodCache and nameHashes.
        final int slot = mixed & 0xffff;
        final Method method = (Method) methodCache[slot];
        if (method != null) {
            return method;
        }
        Class clazz = resolveClass(slot, salt);
        Class originalClass = clazz;
        final int expectedHash = nameHashes[slot];
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            for (final Method m : clazz.isInterface() ? clazz.getMethods() : clazz.getDeclaredMethods()) {
                // Builds the hash by folding the salt, the method name, each parameter type name,
                // the return type name and the salt again with factor 31. Fixed constants separate
                // the parts, and 44 goes only between parameters, so two overloads with different
                // parameter lists give different hashes.
                int h = 31 * (31 * salt + m.getName().hashCode()) + 40;
                final Class[] parameterTypes = m.getParameterTypes();
                for (int p = 0; p < parameterTypes.length; p++) {
                    final Class paramType = parameterTypes[p];
                    if (p != 0) {
                        h = 31 * h + 44;
                    }
                    h = 31 * h + paramType.getName().hashCode();
                }
                if (expectedHash == 31 * (31 * (31 * h + 41) + m.getReturnType().getName().hashCode()) + salt) {
                    // Opens the method for reflective calls even when it is private, so the invoke
                    // methods can reach it.
                    m.setAccessible(true);
                    methodCache[slot] = m;
                    return m;
                }
            }
        }
        for (Class current = originalClass; current != null; current = current.getSuperclass()) {
            final Class[] interfaces = current.getInterfaces();
            for (int length = interfaces.length, i = 0; i < length; ++i) {
                Method[] methods;
                for (int length2 = (methods = interfaces[i].getMethods()).length, j = 0; j < length2; ++j) {
                    final Method m = methods[j];
                    int h = 31 * (31 * salt + m.getName().hashCode()) + 40;
                    final Class[] parameterTypes = m.getParameterTypes();
                    for (int p = 0; p < parameterTypes.length; p++) {
                        final Class paramType = parameterTypes[p];
                        if (p != 0) {
                            h = 31 * h + 44;
                        }
                        h = 31 * h + paramType.getName().hashCode();
                    }
                    if (expectedHash == 31 * (31 * (31 * h + 41) + m.getReturnType().getName().hashCode()) + salt) {
                        m.setAccessible(true);
                        methodCache[slot] = m;
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unwraps InvocationTargetException so the caller sees the exception the target method threw
     * itself, not the reflection wrapper.
     */
    static Object invokeStatic(final int key, final Object[] args) {
        try {
            try {
                final Method method = findMethod(key);
                if (method == null) {
                    throw new NoSuchMethodError(Integer.toString(key));
                }
                return method.invoke(null, args);
            } catch (final InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same as invokeStatic but calls the method on target, so the key must resolve to an instance
     * method of the target's type.
     */
    static Object invokeVirtual(final Object target, final int key, final Object[] args) {
        try {
            try {
                final Method method = findMethod(key);
                if (method == null) {
                    throw new NoSuchMethodError(Integer.toString(key));
                }
                return method.invoke(target, args);
            } catch (final InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    static Object newInstance(final int key, final Object[] args) {
        try {
            try {
                // Splits the key the same way findMethod does, but the class is resolved before
                // the cache check, so every call still goes through resolveClass.
                final int mixed = keyB + ((((key - 292817108) ^ keyA) - 1569230332) ^ 0x506ae8a8);
                final int salt = mixed >>> 16;
                final int slot = mixed & 0xffff;
                final Class clazz = resolveClass(slot, salt);
                Constructor constructor = (Constructor) methodCache[slot];
                if (constructor == null) {
                    final int expectedHash = nameHashes[slot];
                    for (final Constructor candidate : clazz.getDeclaredConstructors()) {
                        // A constructor hash has no name or return type, only the salt, the
                        // parameter type names and a closing constant. Only the class's own
                        // declared constructors are searched, not those of its superclasses.
                        int h = 31 * salt + 40;
                        final Class[] parameterTypes = candidate.getParameterTypes();
                        for (int p = 0; p < parameterTypes.length; p++) {
                            final Class paramType = parameterTypes[p];
                            if (p != 0) {
                                h = 31 * h + 44;
                            }
                            h = 31 * h + paramType.getName().hashCode();
                        }
                        if (expectedHash == 31 * (31 * h + 41) + salt) {
                            candidate.setAccessible(true);
                            // Stores the match in the shared cache and keeps it as the local in
                            // one step. The break ends the search at the first constructor whose
                            // hash matches.
                            constructor = (Constructor) (methodCache[slot] = candidate);
                            break;
                        }
                    }
                }
                if (constructor == null) {
                    // Reports the slot instead of the key, unlike the method and field paths.
                    throw new NoSuchMethodError(Integer.toString(slot));
                }
                return constructor.newInstance(args);
            } catch (final InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Searches the declared fields of the class and each superclass, then the public fields of
     * each interface in that chain. The field hash folds the salt, the field name, the field type
     * name and the salt again with factor 31.
     */
    private static Field findField(final int key) throws Throwable {
        final int mixed = keyB + ((((key - 292817108) ^ keyA) - 1569230332) ^ 0x506ae8a8);
        final int salt = mixed >>> 16;
        final int slot = mixed & 0xffff;
        Class clazz = resolveClass(slot, salt);
        Class originalClass = clazz;
        final Field field = (Field) methodCache[slot];
        if (field != null) {
            return field;
        }
        final int expectedHash = nameHashes[slot];
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            for (final Field f : clazz.getDeclaredFields()) {
                if (expectedHash == 31 * (31 * (31 * (31 * salt + f.getName().hashCode()) + 58) + f.getType().getName().hashCode()) + salt) {
                    f.setAccessible(true);
                    // For a static final field, clears bit 0x10, which is Modifier.FINAL, through
                    // a Field member whose name comes from TextLookup. Later set calls through
                    // setField can then change the field.
                    if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                        final Field declaredField = Field.class.getDeclaredField(TextLookup.decryptStringAlt(""));
                        declaredField.setAccessible(true);
                        declaredField.setInt(f, f.getModifiers() & 0xFFFFFFEF);
                    }
                    // Cached only after the modifier change, so a cache hit always returns the
                    // field already prepared.
                    methodCache[slot] = f;
                    return f;
                }
            }
        }
        Class current = originalClass;
        while (current != null) {
            final Class[] interfaces = current.getInterfaces();
            for (int length = interfaces.length, i = 0; i < length; ++i) {
                Field[] fields;
                for (int length2 = (fields = interfaces[i].getFields()).length, k = 0; k < length2; ++k) {
                    final Field f = fields[k];
                    if (expectedHash == 31 * (31 * (31 * (31 * salt + f.getName().hashCode()) + 58) + f.getType().getName().hashCode()) + salt) {
                        f.setAccessible(true);
                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                            final Field declaredField = Field.class.getDeclaredField(TextLookup.decryptStringAlt(""));
                            declaredField.setAccessible(true);
                            declaredField.setInt(f, f.getModifiers() & 0xFFFFFFEF);
                        }
                        methodCache[slot] = f;
                        return f;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Pass null as target to read a static field, as getStaticField does.
     */
    static Object getField(final Object target, final int key) {
        try {
            final Field field = findField(key);
            if (field == null) {
                throw new NoSuchFieldError(Integer.toString(key));
            }
            return field.get(target);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Unlike getField, this lets the Throwable escape as declared, so wrappers such as
     * setStaticField must convert it.
     */
    static void setField(final Object target, final int key, final Object value) throws Throwable {
        final Field field = findField(key);
        if (field == null) {
            throw new NoSuchFieldError(Integer.toString(key));
        }
        field.set(target, value);
    }

    static Object getStaticField(final int key) {
        return getField(null, key);
    }

    static void setStaticField(final int key, final Object value) {
        try {
            setField(null, key, value);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws the given Throwable as it stands while the compiler treats it as unchecked, so
     * checked exceptions pass without being wrapped. The RuntimeException return type is never
     * produced. It only lets callers write throw rethrow(e) so that the compiler sees the branch
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
