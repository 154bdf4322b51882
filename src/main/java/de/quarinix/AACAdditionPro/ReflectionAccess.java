package de.quarinix.AACAdditionPro;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Resolves classes, methods, constructors and fields by hashed keys and caches the results.
 */
final class ReflectionAccess
{
    /**
     * Used to cache reflection lookups.
     */
    private static final Object[] memberCache;
    private static final Class[] classCache;
    private static final int[] memberHashes;
    private static final short[] classOffsets;

    private static final int seedA = Integer.parseInt(Strings2.decode(""));
    private static final int seedB = Integer.parseInt(Strings2.decode(""));

    static {
        memberCache = new Object[80];
        // Class cache initializer
        classCache = new Class[29];
        memberHashes = new int[80];
        char[] hashChars = Strings2.decode("").toCharArray();
        for (int i = 0; i < 80; i++) memberHashes[i] = (hashChars[i * 2] | (hashChars[i * 2 + 1] << 16));
        classOffsets = new short[80];
        char[] offsetChars = Strings2.decode("").toCharArray();
        for (int i = 0; i < 80; i++) classOffsets[i] = (short) offsetChars[i];
    }

    private static Class loadClass(int index, int salt)
    {
        int slot = (((int) classOffsets[index] & 0xFFFF) + salt) % 29;
        Class cls = classCache[slot];
        if (cls != null)
            return cls;
        cls = forNameByIndex(slot);
        classCache[slot] = cls;
        return cls;
    }

    private static Class forNameByIndex(int index)
    {
        try {
            String name;
            switch (index) {
                case 0:
                    name = Strings2.decode("");
                    break;
                case 1:
                    name = Strings2.decode("");
                    break;
                case 2:
                    name = Strings2.decode("");
                    break;
                case 3:
                    name = Strings2.decode("");
                    break;
                case 4:
                    name = Strings2.decode("");
                    break;
                case 5:
                    name = Strings2.decode("");
                    break;
                case 6:
                    name = Strings2.decode("");
                    break;
                case 7:
                    name = Strings2.decode("");
                    break;
                case 8:
                    name = Strings2.decode("");
                    break;
                case 9:
                    name = Strings2.decode("");
                    break;
                case 10:
                    name = Strings2.decode("");
                    break;
                case 11:
                    name = Strings2.decode("");
                    break;
                case 12:
                    name = Strings2.decode("");
                    break;
                case 13:
                    name = Strings2.decode("");
                    break;
                case 14:
                    name = Strings2.decode("");
                    break;
                case 15:
                    name = Strings2.decode("");
                    break;
                case 16:
                    name = Strings2.decode("");
                    break;
                case 17:
                    name = Strings2.decode("");
                    break;
                case 18:
                    name = Strings2.decode("");
                    break;
                case 19:
                    name = Strings2.decode("");
                    break;
                case 20:
                    name = Strings2.decode("");
                    break;
                case 21:
                    name = Strings2.decode("");
                    break;
                case 22:
                    name = Strings2.decode("");
                    break;
                case 23:
                    name = Strings2.decode("");
                    break;
                case 24:
                    name = Strings2.decode("");
                    break;
                case 25:
                    name = Strings2.decode("");
                    break;
                case 26:
                    name = Strings2.decode("");
                    break;
                case 27:
                    name = Strings2.decode("");
                    break;
                case 28:
                    name = Strings2.decode("");
                    break;
                default:
                    throw new NoClassDefFoundError(Integer.toString(index));
            }
            return Class.forName(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Method lookup
    static Method findMethod(int key)
    {
        int mixed = (((key + 1276926241 ^ seedA) - 857584564 ^ 0x371a455d) + seedB);
        int salt = mixed >>> 16;
        int index = mixed & 0xFFFF;
        Method cached = (Method) memberCache[index];
        if (cached != null) return cached;
        Class origin, cls = (origin = loadClass(index, salt));
        int expectedHash = memberHashes[index];
        // Try to search in the class hierarchy
        while (cls != null) {
            Method[] methods = cls.isInterface() ? cls.getMethods() : cls.getDeclaredMethods();
            for (Method method : methods) {
                int h = 31 * (salt * 31 + method.getName().hashCode()) + 40;
                Class[] pTypes = method.getParameterTypes();
                for (int p = 0; p < pTypes.length; p++) {
                    Class pt = pTypes[p];
                    if (p != 0) h = 31 * h + 44;
                    h = 31 * h + pt.getName().hashCode();
                }
                int thisHash = 31 * (31 * (31 * h + 41) + method.getReturnType().getName().hashCode()) + salt;
                if (expectedHash == thisHash) {
                    method.setAccessible(true);
                    memberCache[index] = method;
                    return method;
                }
            }
            cls = cls.getSuperclass();
        }
        // Try interfaces
        cls = origin;
        while (cls != null) {
            Class[] interfaces = cls.getInterfaces();
            for (Class ifc : interfaces) {
                for (Method iMethod : ifc.getMethods()) {
                    int ih = 31 * (salt * 31 + iMethod.getName().hashCode()) + 40;
                    Class[] ifcParams = iMethod.getParameterTypes();
                    for (int p = 0; p < ifcParams.length; p++) {
                        Class pt = ifcParams[p];
                        if (p != 0) ih = 31 * ih + 44;
                        ih = 31 * ih + pt.getName().hashCode();
                    }
                    int ihThisHash = 31 * (31 * (31 * ih + 41) + iMethod.getReturnType().getName().hashCode()) + salt;
                    if (expectedHash == ihThisHash) {
                        iMethod.setAccessible(true);
                        memberCache[index] = iMethod;
                        return iMethod;
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    // Method invocation
    static Object invokeStatic(int key, Object[] args)
    {
        try {
            Method method = findMethod(key);
            if (method == null) {
                throw new NoSuchMethodError(Integer.toString(key));
            }
            try {
                return method.invoke(null, args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Object invokeVirtual(Object target, int key, Object[] args)
    {
        try {
            Method method = findMethod(key);
            if (method == null) {
                throw new NoSuchMethodError(Integer.toString(key));
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Constructor creation
    static Object newInstance(int key, Object[] args)
    {
        try {
            int mixed = (((key + 1276926241 ^ seedA) - 857584564 ^ 0x371a455d) + seedB);
            int salt = mixed >>> 16;
            int index = mixed & 0xFFFF;
            Class cls = loadClass(index, salt);
            Constructor constructor = (Constructor) memberCache[index];
            if (constructor == null) {
                int expectedHash = memberHashes[index];
                for (Constructor ctor : cls.getDeclaredConstructors()) {
                    int ch = salt * 31 + 40;
                    Class[] cTypes = ctor.getParameterTypes();
                    for (int p = 0; p < cTypes.length; p++) {
                        Class ct = cTypes[p];
                        if (p != 0) ch = 31 * ch + 44;
                        ch = 31 * ch + ct.getName().hashCode();
                    }
                    int chHash = 31 * (31 * ch + 41) + salt;
                    if (expectedHash == chHash) {
                        ctor.setAccessible(true);
                        memberCache[index] = ctor;
                        constructor = ctor;
                        break;
                    }
                }
            }
            if (constructor == null) {
                throw new NoSuchMethodError(Integer.toString(index));
            }
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Field
    private static Field findField(int key) throws Throwable
    {
        int mixed = (((key + 1276926241 ^ seedA) - 857584564 ^ 0x371a455d) + seedB);
        int salt = mixed >>> 16;
        int index = mixed & 0xFFFF;
        Class cls = loadClass(index, salt);
        Class origin = cls;
        Field cached = (Field) memberCache[index];
        if (cached != null) return cached;
        int expectedHash = memberHashes[index];
        // Try to search in the class hierarchy
        while (cls != null) {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                int h = salt * 31 + field.getName().hashCode();
                h = 31 * h + 58;
                h = 31 * h + field.getType().getName().hashCode();
                int hashValue = 31 * h + salt;
                if (expectedHash == hashValue) {
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                        Field modifiersField = Field.class.getDeclaredField(Strings2.decode(""));
                        modifiersField.setAccessible(true);
                        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }
                    memberCache[index] = field;
                    return field;
                }
            }
            cls = cls.getSuperclass();
        }
        // Try interfaces
        cls = origin;
        while (cls != null) {
            Class[] interfaces = cls.getInterfaces();
            for (Class ifc : interfaces) {
                Field[] ifFields = ifc.getFields();
                for (Field field : ifFields) {
                    int h = salt * 31 + field.getName().hashCode();
                    h = 31 * h + 58;
                    h = 31 * h + field.getType().getName().hashCode();
                    int ifHashValue = 31 * h + salt;
                    if (expectedHash == ifHashValue) {
                        field.setAccessible(true);
                        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                            Field modifiersField = Field.class.getDeclaredField(Strings2.decode(""));
                            modifiersField.setAccessible(true);
                            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                        }
                        memberCache[index] = field;
                        return field;
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    static Object getFieldValue(Object target, int key)
    {
        try {
            Field field = findField(key);
            if (field == null) {
                throw new NoSuchFieldError(Integer.toString(key));
            }
            return field.get(target);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void setFieldValue(Object target, int key, Object value) throws Throwable
    {
        Field field = findField(key);
        if (field == null) {
            throw new NoSuchFieldError(Integer.toString(key));
        }
        field.set(target, value);
    }

    static Object getStaticField(int key)
    {
        return getFieldValue(null, key);
    }

    static void setStaticField(int key, Object value)
    {
        try {
            setFieldValue(null, key, value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        throw ((T) thrown);
    }
}
