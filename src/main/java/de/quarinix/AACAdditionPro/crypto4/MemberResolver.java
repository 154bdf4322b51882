package de.quarinix.AACAdditionPro.crypto4;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class MemberResolver {

    // ---- Member resolution ----
    private static final Object[] memberCache;
    private static final Class[] classCache;
    private static final int[] memberHashes;
    private static final short[] classSeeds;
    private static final int xorKey, addKey;

    static {
        xorKey = Integer.parseInt(StringDecoder.decode(""));
        addKey = Integer.parseInt(StringDecoder.decode(""));
        memberCache = new Object[37];
        classCache = new Class[11];
        memberHashes = new int[37];
        char[] mh = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 37; i++) {
            memberHashes[i] = mh[i * 2] | mh[i * 2 + 1] << 16;
        }
        classSeeds = new short[37];
        char[] cs = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 37; i++) {
            classSeeds[i] = (short) cs[i];
        }
    }

    private static Class resolveClass(int memberIdx, int scrambled) {
        int ci = ((classSeeds[memberIdx] & 0xFFFF) + scrambled) % 11;
        Class c = classCache[ci];
        if (c == null) {
            c = loadClass(ci);
            classCache[ci] = c;
        }
        return c;
    }

    private static Class loadClass(int id) {
        try {
            String name;
            switch (id) {
                case 0:
                    name = ClassNameProvider.lookup("");
                    break;
                case 1:
                    name = ClassNameProvider.lookup("");
                    break;
                case 2:
                    name = ClassNameProvider.lookup("");
                    break;
                case 3:
                    name = ClassNameProvider.lookup("");
                    break;
                case 4:
                    name = ClassNameProvider.lookup("");
                    break;
                case 5:
                    name = ClassNameProvider.lookup("");
                    break;
                case 6:
                    name = ClassNameProvider.lookup("");
                    break;
                case 7:
                    name = ClassNameProvider.lookup("");
                    break;
                case 8:
                    name = ClassNameProvider.lookup("");
                    break;
                case 9:
                    name = ClassNameProvider.lookup("");
                    break;
                case 10:
                    name = ClassNameProvider.lookup("");
                    break;
                default:
                    throw new NoClassDefFoundError(Integer.toString(id));
            }
            return Class.forName(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Method findMethod(int key) {
        // High half selects the class seed offset, low half the member index
        int decoded = ((key - 1331313080 ^ xorKey) - -1803074295 ^ 0xc7cd44b1) + addKey;
        int scrambled = decoded >>> 16;
        int memberIdx = decoded & 0xFFFF;
        Method m = (Method) memberCache[memberIdx];
        if (m != null) return m;
        Class cl = resolveClass(memberIdx, scrambled);
        int hash = memberHashes[memberIdx];
        Class origClass = cl;
        while (cl != null) {
            Method[] methods = cl.isInterface() ? cl.getMethods() : cl.getDeclaredMethods();
            for (Method method : methods) {
                int h = 31 * (scrambled * 31 + method.getName().hashCode()) + '(';
                Class[] pts = method.getParameterTypes();
                for (int j = 0; j < pts.length; j++) {
                    Class pt = pts[j];
                    if (j != 0) h = 31 * h + ',';
                    h = 31 * h + pt.getName().hashCode();
                }
                if (hash == (31 * (31 * (31 * h + ')') + method.getReturnType().getName().hashCode())) + scrambled) {
                    method.setAccessible(true);
                    memberCache[memberIdx] = method;
                    return method;
                }
            }
            cl = cl.getSuperclass();
        }
        cl = origClass;
        while (cl != null) {
            Class[] ifaces = cl.getInterfaces();
            for (Class iface : ifaces) {
                Method[] methods = iface.getMethods();
                for (Method method : methods) {
                    int h = 31 * (scrambled * 31 + method.getName().hashCode()) + '(';
                    Class[] pts = method.getParameterTypes();
                    for (int j = 0; j < pts.length; j++) {
                        Class pt = pts[j];
                        if (j != 0) h = 31 * h + ',';
                        h = 31 * h + pt.getName().hashCode();
                    }
                    if (hash == (31 * (31 * (31 * h + ')') + method.getReturnType().getName().hashCode())) + scrambled) {
                        method.setAccessible(true);
                        memberCache[memberIdx] = method;
                        return method;
                    }
                }
            }
            cl = cl.getSuperclass();
        }
        return null;
    }

    static Object invokeStatic(int key, Object[] args) {
        try {
            try {
                Method m = findMethod(key);
                if (m == null) throw new NoSuchMethodError(Integer.toString(key));
                return m.invoke(null, args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static Object invokeInstance(Object target, int key, Object[] args) {
        try {
            try {
                Method m = findMethod(key);
                if (m == null) throw new NoSuchMethodError(Integer.toString(key));
                return m.invoke(target, args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ---- Constructor invocation ----
    static Object newInstance(int key, Object[] args) {
        try {
            try {
            int decoded = ((key - 1331313080 ^ xorKey) - -1803074295 ^ 0xc7cd44b1) + addKey;
            int scrambled = decoded >>> 16;
            int memberIdx = decoded & 0xFFFF;
            Class cl = resolveClass(memberIdx, scrambled);
            Constructor c = (Constructor) memberCache[memberIdx];
            if (c == null) {
                int hash = memberHashes[memberIdx];
                for (Constructor ct : cl.getDeclaredConstructors()) {
                    int h = scrambled * 31 + '(';
                    Class[] pts = ct.getParameterTypes();
                    for (int j = 0; j < pts.length; j++) {
                        Class pt = pts[j];
                        if (j != 0) h = 31 * h + ',';
                        h = 31 * h + pt.getName().hashCode();
                    }
                    if (hash == (31 * (31 * h + ')')) + scrambled) {
                        ct.setAccessible(true);
                        memberCache[memberIdx] = ct;
                        c = ct;
                        break;
                    }
                }
            }
            if (c == null) throw new NoSuchMethodError(Integer.toString(memberIdx));
            return c.newInstance(args);
            } catch (InvocationTargetException ite) {
                throw ite.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Field findField(int key) throws Throwable {
        int decoded = ((key - 1331313080 ^ xorKey) - -1803074295 ^ 0xc7cd44b1) + addKey;
        int scrambled = decoded >>> 16;
        int memberIdx = decoded & 0xFFFF;
        Class cl = resolveClass(memberIdx, scrambled);
        Class origClass = cl;
        Field f = (Field) memberCache[memberIdx];
        if (f != null) return f;
        int hash = memberHashes[memberIdx];
        while (cl != null) {
            Field[] fields = cl.getDeclaredFields();
            for (Field field : fields) {
                int h = (31 * (31 * (31 * (31 * scrambled + field.getName().hashCode()) + ':')
                        + field.getType().getName().hashCode()) + scrambled);
                if (hash == h) {
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                        Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                        modifiers.setAccessible(true);
                        modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }
                    memberCache[memberIdx] = field;
                    return field;
                }
            }
            cl = cl.getSuperclass();
        }
        cl = origClass;
        while (cl != null) {
            Class[] ifaces = cl.getInterfaces();
            for (Class iface : ifaces) {
                Field[] fields = iface.getFields();
                for (Field field : fields) {
                    int h = (31 * (31 * (31 * (31 * scrambled + field.getName().hashCode()) + ':')
                            + field.getType().getName().hashCode()) + scrambled);
                    if (hash == h) {
                        field.setAccessible(true);
                        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                            Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                        }
                        memberCache[memberIdx] = field;
                        return field;
                    }
                }
            }
            cl = cl.getSuperclass();
        }
        return null;
    }

    static Object getFieldValue(Object target, int key) {
        try {
            Field f = findField(key);
            if (f == null) throw new NoSuchFieldError(Integer.toString(key));
            return f.get(target);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static void setFieldValue(Object target, int key, Object value) throws Throwable {
        Field f = findField(key);
        if (f == null) throw new NoSuchFieldError(Integer.toString(key));
        f.set(target, value);
    }

    static Object getStaticFieldValue(int key) {
        return getFieldValue(null, key);
    }

    static void setStaticFieldValue(int key, Object value) {
        try {
            setFieldValue(null, key, value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
