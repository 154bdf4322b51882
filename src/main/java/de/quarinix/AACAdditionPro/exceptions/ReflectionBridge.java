package de.quarinix.AACAdditionPro.exceptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectionBridge
{
    private static final int xorKey = Integer.parseInt(StringDecoder.decode(""));
    private static final int addKey = Integer.parseInt(StringDecoder.decode(""));
    private static final Object[] memberCache = new Object[12];
    private static final Class[] classCache = new Class[4];

    // Expected signature hash for each member slot, packed as two chars per entry
    private static final int[] signatureHashes = new int[12];

    static {
        char[] raw = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 12; i++) {signatureHashes[i] = raw[i * 2] | (raw[i * 2 + 1] << 16);}
    }

    // Per-slot offsets used to pick the owning class of each member
    private static final short[] nameOffsets = new short[12];

    static {
        char[] nameChars = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < 12; i++) {nameOffsets[i] = (short) nameChars[i];}
    }

    // Pick the owning class of a member slot and cache it
    private static Class resolveClass(int d, int s) {
        int slot = ((nameOffsets[d] & 0xFFFF) + s) % 4;
        Class cached = classCache[slot];
        if (cached != null) return cached;
        cached = loadClass(slot);
        classCache[slot] = cached;
        return cached;
    }

    private static Class loadClass(int slot) {
        try {
            switch (slot) {
                case 0: return Class.forName(StringDecoder.decode(""));
                case 1: return Class.forName(StringDecoder.decode(""));
                case 2: return Class.forName(StringDecoder.decode(""));
                case 3: return Class.forName(StringDecoder.decode(""));
            }
        } catch (Throwable e) {throw sneakyThrow(e);}
        throw new NoClassDefFoundError(Integer.toString(slot));
    }

    static Method findMethod(int encoded) {
        // Decode the member id: the high 16 bits shift the class choice, the low 16 bits are the cache slot
        int x = encoded - 770290330;
        int a = x ^ xorKey;
        int i = a + 382336368;
        int b = i ^ 0xe5767ce5;
        int c = b + addKey;
        int s = c >>> 16;
        int d = c & 0xFFFF;
        Method cached = (Method) memberCache[d];
        if (cached != null) return cached;
        Class cls = resolveClass(d, s);
        final Class startClass = cls;
        int sig = signatureHashes[d];
        // Search the class hierarchy for a matching method
        while (cls != null)
        {
            Method[] methods = cls.isInterface() ? cls.getMethods() : cls.getDeclaredMethods();
            for (Method m : methods)
            {
                int hash = (s * 31 + m.getName().hashCode()) * 31 + 40;
                Class[] params = m.getParameterTypes();
                for (int j = 0; j < params.length; j++)
                {
                    Class p = params[j];
                    if (j != 0) hash = hash * 31 + 44;
                    hash = hash * 31 + p.getName().hashCode();
                }
                hash = hash * 31 + 41;
                hash = hash * 31 + m.getReturnType().getName().hashCode();
                if (sig == hash * 31 + s)
                {
                    m.setAccessible(true);
                    memberCache[d] = m;
                    return m;
                }
            }
            cls = cls.getSuperclass();
        }
        // Then search the interfaces implemented along the hierarchy
        Class ci = startClass;
        while (ci != null)
        {
            for (Class iface : ci.getInterfaces())
            {
                Method[] methods = iface.getMethods();
                for (Method m : methods)
                {
                    int hash = (s * 31 + m.getName().hashCode()) * 31 + 40;
                    Class[] params = m.getParameterTypes();
                    for (int j = 0; j < params.length; j++)
                    {
                        Class p = params[j];
                        if (j != 0) hash = hash * 31 + 44;
                        hash = hash * 31 + p.getName().hashCode();
                    }
                    hash = hash * 31 + 41;
                    hash = hash * 31 + m.getReturnType().getName().hashCode();
                    if (sig == hash * 31 + s)
                    {
                        m.setAccessible(true);
                        memberCache[d] = m;
                        return m;
                    }
                }
            }
            ci = ci.getSuperclass();
        }
        return null;
    }

    static Object invokeStatic(int encoded, Object[] args)
    {
        try {
            Method m = findMethod(encoded);
            if (m != null) return m.invoke(null, args);
            throw new NoSuchMethodError(Integer.toString(encoded));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    static Object invokeMethod(Object obj, int encoded, Object[] args)
    {
        try {
            Method m = findMethod(encoded);
            if (m != null) return m.invoke(obj, args);
            throw new NoSuchMethodError(Integer.toString(encoded));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    static Object newInstance(int encoded, Object[] args)
    {
        try {
            int x = encoded - 770290330;
            int a = x ^ xorKey;
            int i = a + 382336368;
            int b = i ^ 0xe5767ce5;
            int c = b + addKey;
            int s = c >>> 16;
            int d = c & 0xFFFF;
            Class cls;
            cls = resolveClass(d, s);
            Constructor cl = (Constructor) memberCache[d];
            if (cl == null)
            {
                int sig = signatureHashes[d];
                // Find the constructor with the right signature
                Constructor[] ctors = cls.getDeclaredConstructors();
                for (Constructor ctor : ctors)
                {
                    int hash = s * 31 + 40;
                    Class[] params = ctor.getParameterTypes();
                    for (int j = 0; j < params.length; j++)
                    {
                        Class p = params[j];
                        if (j != 0) hash = hash * 31 + 44;
                        hash = hash * 31 + p.getName().hashCode();
                    }
                    hash = hash * 31 + 41;
                    if (sig == hash * 31 + s)
                    {
                        ctor.setAccessible(true);
                        cl = ctor;
                        memberCache[d] = cl;
                        break;
                    }
                }
            }
            if (cl != null) return cl.newInstance(args);
            throw new NoSuchMethodError(Integer.toString(d));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Field search — same compact approach as findMethod
    private static Field findField(int encoded) throws Throwable
    {
        int x = encoded - 770290330;
        int a = x ^ xorKey;
        int i = a + 382336368;
        int b = i ^ 0xe5767ce5;
        int c = b + addKey;
        int s = c >>> 16;
        int d = c & 0xFFFF;
        Class cls = resolveClass(d, s);
        final Class startClass = cls;
        Field cached = (Field) memberCache[d];
        if (cached != null) return cached;
        int sig = signatureHashes[d];
        while (cls != null)
        {
            Field[] fields = cls.getDeclaredFields();
            for (Field f : fields)
            {
                int hash = s * 31 + f.getName().hashCode();
                hash = hash * 31 + 58;
                hash = hash * 31 + f.getType().getName().hashCode();
                if (sig == hash * 31 + s)
                {
                    f.setAccessible(true);
                    if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                    {
                        Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                        modifiers.setAccessible(true);
                        modifiers.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                    }
                    memberCache[d] = f;
                    return f;
                }
            }
            cls = cls.getSuperclass();
        }
        cls = startClass;
        while (cls != null)
        {
            for (Class iface : cls.getInterfaces())
            {
                Field[] fields = iface.getFields();
                for (Field f : fields)
                {
                    int hash = s * 31 + f.getName().hashCode();
                    hash = hash * 31 + 58;
                    hash = hash * 31 + f.getType().getName().hashCode();
                    if (sig == hash * 31 + s)
                    {
                        f.setAccessible(true);
                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                        {
                            Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                        }
                        memberCache[d] = f;
                        return f;
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    static Object getFieldValue(Object obj, int encoded)
    {
        try {
            Field f = findField(encoded);
            if (f != null) return f.get(obj);
            throw new NoSuchFieldError(Integer.toString(encoded));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    static void setFieldValue(Object obj, int encoded, Object value) throws Throwable
    {
        Field f = findField(encoded);
        if (f != null)
        {
            f.set(obj, value);
            return;
        }
        throw new NoSuchFieldError(Integer.toString(encoded));
    }

    static Object getStaticValue(int encoded)
    {
        return getFieldValue(null, encoded);
    }

    static void setStaticValue(int encoded, Object value)
    {
        try {setFieldValue(null, encoded, value);} catch (Throwable e) {throw sneakyThrow(e);}
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
