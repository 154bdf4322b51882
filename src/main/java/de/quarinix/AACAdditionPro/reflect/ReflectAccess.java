package de.quarinix.AACAdditionPro.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Encoded reflection bridge. Targets are stored as hashed signatures
 * rather than as strings; call sites reference them by integer IDs.
 */
final class ReflectAccess
{
    private static final int TOTAL = 47;

    private static final int mixKey = Integer.parseInt(StringDecoder.decode(""));
    private static final int mixOffset = Integer.parseInt(StringDecoder.decode(""));

    private static final Class[] classCache = new Class[18];
    private static final Object[] memberCache = new Object[TOTAL];

    private static final int[] signatureHashes = new int[TOTAL];

    static {
        final char[] buf = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < TOTAL; i++) signatureHashes[i] = buf[i * 2] | (buf[i * 2 + 1] << 16);
    }

    private static final short[] classIndexes = new short[TOTAL];

    static
    {
        final char[] buf = StringDecoder.decode("").toCharArray();
        for (int i = 0; i < TOTAL; i++) classIndexes[i] = (short) buf[i];
    }

    /**
     * Maps the encoded class selector to its entry in classCache, resolving
     * (and caching) the class via its Class.forName name id on first use.
     */
    private static Class resolveClass(final int cid, final int classHash)
    {
        final int slot = ((classIndexes[cid] & 0xFFFF) + classHash) % 18;
        Class reg = classCache[slot];
        if (reg == null) classCache[slot] = reg = loadClassByName(slot);
        return reg;
    }

    private static Class loadClassByName(final int id)
    {
        try
        {
            final String name;
            switch (id)
            {
                case 0:
                    name = TextDecoder.decode("");
                    break;
                case 1:
                    name = TextDecoder.decode("");
                    break;
                case 2:
                    name = TextDecoder.decode("");
                    break;
                case 3:
                    name = TextDecoder.decode("");
                    break;
                case 4:
                    name = TextDecoder.decode("");
                    break;
                case 5:
                    name = TextDecoder.decode("");
                    break;
                case 6:
                    name = TextDecoder.decode("");
                    break;
                case 7:
                    name = TextDecoder.decode("");
                    break;
                case 8:
                    name = TextDecoder.decode("");
                    break;
                case 9:
                    name = TextDecoder.decode("");
                    break;
                case 10:
                    name = TextDecoder.decode("");
                    break;
                case 11:
                    name = TextDecoder.decode("");
                    break;
                case 12:
                    name = TextDecoder.decode("");
                    break;
                case 13:
                    name = TextDecoder.decode("");
                    break;
                case 14:
                    name = TextDecoder.decode("");
                    break;
                case 15:
                    name = TextDecoder.decode("");
                    break;
                case 16:
                    name = TextDecoder.decode("");
                    break;
                case 17:
                    name = TextDecoder.decode("");
                    break;
                default:
                    throw new NoClassDefFoundError(Integer.toString(id));
            }
            return Class.forName(name);
        }
        catch (final Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    static Method findMethod(final int mid)
    {
        final int raw = 0x7ce7b0f7 ^ (((mid + 183636804) ^ mixKey) - 1323239806);
        final int classHash = (raw + mixOffset) >>> 16;
        final int cid = (raw + mixOffset) & 0xFFFF;
        Method method = (Method) memberCache[cid];
        if (method != null)
            return method;
        final Class type = resolveClass(cid, classHash);
        Class t = type;
        final int expected = signatureHashes[cid];
        while (t != null)
        {
            final Method[] methods = t.isInterface() ? t.getMethods() : t.getDeclaredMethods();
            for (final Method m : methods)
            {
                int h = classHash * 31 + m.getName().hashCode();
                h = h * 31 + 40;
                final Class<?>[] params = m.getParameterTypes();
                for (int i = 0; i < params.length; i++)
                {
                    final Class<?> p = params[i];
                    if (i != 0)
                        h = h * 31 + 44;
                    h = h * 31 + p.getName().hashCode();
                }
                h = h * 31 + 41;
                h = h * 31 + m.getReturnType().getName().hashCode();
                if (h * 31 + classHash == expected)
                {
                    m.setAccessible(true);
                    memberCache[cid] = m;
                    return m;
                }
            }
            t = t.getSuperclass();
        }
        t = type;
        while (t != null)
        {
            final Class[] ifaces = t.getInterfaces();
            for (int k = 0, L = ifaces.length; k < L; k++)
            {
                final Method[] methods = ifaces[k].getMethods();
                for (final Method m : methods)
                {
                    int h = classHash * 31 + m.getName().hashCode();
                    h = h * 31 + 40;
                    final Class<?>[] params = m.getParameterTypes();
                    for (int i = 0; i < params.length; i++)
                    {
                        final Class<?> p = params[i];
                        if (i != 0)
                            h = h * 31 + 44;
                        h = h * 31 + p.getName().hashCode();
                    }
                    h = h * 31 + 41;
                    h = h * 31 + m.getReturnType().getName().hashCode();
                    if (h * 31 + classHash == expected)
                    {
                        m.setAccessible(true);
                        memberCache[cid] = m;
                        return m;
                    }
                }
            }
            t = t.getSuperclass();
        }
        return null;
    }

    static Object invokeStatic(final int mid, final Object[] args)
    {
        try
        {
            try
            {
                final Method m = findMethod(mid);
                if (m == null) throw new NoSuchMethodError(Integer.toString(mid));
                return m.invoke(null, args);
            }
            catch (final java.lang.reflect.InvocationTargetException e)
            {
                throw e.getTargetException();
            }
        }
        catch (final Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    static Object invokeInstance(final Object self, final int mid, final Object[] args)
    {
        try
        {
            try
            {
                final Method m = findMethod(mid);
                if (m == null) throw new NoSuchMethodError(Integer.toString(mid));
                return m.invoke(self, args);
            }
            catch (final java.lang.reflect.InvocationTargetException e)
            {
                throw e.getTargetException();
            }
        }
        catch (final Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    static Object newInstance(final int mid, final Object[] args)
    {
        try
        {
            try
            {
                final int raw = 0x7ce7b0f7 ^ (((mid + 183636804) ^ mixKey) - 1323239806);
                final int classHash = (raw + mixOffset) >>> 16;
                final int cid = (raw + mixOffset) & 0xFFFF;
                final Class t = resolveClass(cid, classHash);
                Constructor ctor = (Constructor) memberCache[cid];
                if (ctor == null)
                {
                    final int expected = signatureHashes[cid];
                    for (final Constructor c : t.getDeclaredConstructors())
                    {
                        int h = classHash * 31 + 40;
                        final Class<?>[] params = c.getParameterTypes();
                        for (int i = 0; i < params.length; i++)
                        {
                            final Class<?> p = params[i];
                            if (i != 0)
                                h = h * 31 + 44;
                            h = h * 31 + p.getName().hashCode();
                        }
                        h = h * 31 + 41;
                        if (h * 31 + classHash == expected)
                        {
                            c.setAccessible(true);
                            memberCache[cid] = c;
                            ctor = c;
                            break;
                        }
                    }
                }
                if (ctor == null) throw new NoSuchMethodError(Integer.toString(cid));
                return ctor.newInstance(args);
            }
            catch (final java.lang.reflect.InvocationTargetException e)
            {
                throw e.getTargetException();
            }
        }
        catch (final Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    private static Field findField(final int fid) throws Throwable
    {
        final int raw = 0x7ce7b0f7 ^ (((fid + 183636804) ^ mixKey) - 1323239806);
        final int classHash = (raw + mixOffset) >>> 16;
        final int cid = (raw + mixOffset) & 0xFFFF;
        final Class type = resolveClass(cid, classHash);
        Class t = type;
        Field field = (Field) memberCache[cid];
        if (field != null)
            return field;
        final int expected = signatureHashes[cid];
        while (t != null)
        {
            for (final Field f : t.getDeclaredFields())
            {
                int h = classHash * 31 + f.getName().hashCode();
                h = h * 31 + 58;
                h = h * 31 + f.getType().getName().hashCode();
                if (h * 31 + classHash == expected)
                {
                    f.setAccessible(true);
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && java.lang.reflect.Modifier.isFinal(f.getModifiers()))
                    {
                        final Field mField = Field.class.getDeclaredField(TextDecoder.decode(""));
                        mField.setAccessible(true);
                        mField.setInt(f, f.getModifiers() & ~java.lang.reflect.Modifier.FINAL);
                    }
                    memberCache[cid] = f;
                    return f;
                }
            }
            t = t.getSuperclass();
        }
        t = type;
        while (t != null)
        {
            final Class[] ifaces = t.getInterfaces();
            for (int k = 0, L = ifaces.length; k < L; k++)
            {
                final Field[] fields = ifaces[k].getFields();
                for (final Field f : fields)
                {
                    int h = classHash * 31 + f.getName().hashCode();
                    h = h * 31 + 58;
                    h = h * 31 + f.getType().getName().hashCode();
                    if (h * 31 + classHash == expected)
                    {
                        f.setAccessible(true);
                        if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && java.lang.reflect.Modifier.isFinal(f.getModifiers()))
                        {
                            final Field mField = Field.class.getDeclaredField(TextDecoder.decode(""));
                            mField.setAccessible(true);
                            mField.setInt(f, f.getModifiers() & ~java.lang.reflect.Modifier.FINAL);
                        }
                        memberCache[cid] = f;
                        return f;
                    }
                }
            }
            t = t.getSuperclass();
        }
        return null;
    }

    static Object getField(final Object self, final int fid)
    {
        try
        {
            final Field f = findField(fid);
            if (f == null) throw new NoSuchFieldError(Integer.toString(fid));
            return f.get(self);
        }
        catch (final Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    static void setField(final Object self, final int fid, final Object value) throws Throwable
    {
        final Field f = findField(fid);
        if (f == null) throw new NoSuchFieldError(Integer.toString(fid));
        f.set(self, value);
    }

    static Object getStaticField(final int fid)
    {
        return getField(null, fid);
    }

    static void setStaticField(final int fid, final Object value)
    {
        try
        {
            setField(null, fid, value);
        }
        catch (final Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
