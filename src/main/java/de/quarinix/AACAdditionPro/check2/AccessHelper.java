package de.quarinix.AACAdditionPro.check2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class AccessHelper
{
    private static final int keyA = Integer.parseInt(TextHelper.decode(""));
    private static final int keyB = Integer.parseInt(TextHelper.decode(""));

    private static final Object[] cachedMembers = new Object[115];
    private static final Class[] cachedClasses = new Class[42];

    private static final int[] signatureHashes;
    private static final short[] classOffsets;

    static
    {
        char[] chars;
        chars = TextHelper.decode("").toCharArray();
        signatureHashes = new int[115];
        for (int i = 0; i < 115; i++) {
            signatureHashes[i] = (chars[i * 2] | ((chars[i * 2 + 1]) << 16));
        }
        chars = TextHelper.decode("").toCharArray();
        classOffsets = new short[115];
        for (int i = 0; i < 115; i++) classOffsets[i] = (short) chars[i];
    }

    private static Class resolveClass(int idx, int hash)
    {
        idx = ((0xFFFF & classOffsets[idx]) + hash) % 42;
        Class clazz = cachedClasses[idx];
        if (clazz != null) return clazz;

        clazz = loadClassByIndex(idx);
        cachedClasses[idx] = clazz;
        return clazz;
    }

    private static Class loadClassByIndex(int idx)
    {
        try
        {
            final String name = switch (idx) {
                case 0 -> TextHelper.decode("");
                case 1 -> TextHelper.decode("");
                case 2 -> TextHelper.decode("");
                case 3 -> TextHelper.decode("");
                case 4 -> TextHelper.decode("");
                case 5 -> TextHelper.decode("");
                case 6 -> TextHelper.decode("");
                case 7 -> TextHelper.decode("");
                case 8 -> TextHelper.decode("");
                case 9 -> TextHelper.decode("");
                case 10 -> TextHelper.decode("");
                case 11 -> TextHelper.decode("");
                case 12 -> TextHelper.decode("");
                case 13 -> TextHelper.decode("");
                case 14 -> TextHelper.decode("");
                case 15 -> TextHelper.decode("");
                case 16 -> TextHelper.decode("");
                case 17 -> TextHelper.decode("");
                case 18 -> TextHelper.decode("");
                case 19 -> TextHelper.decode("");
                case 20 -> TextHelper.decode("");
                case 21 -> TextHelper.decode("");
                case 22 -> TextHelper.decode("");
                case 23 -> TextHelper.decode("");
                case 24 -> TextHelper.decode("");
                case 25 -> TextHelper.decode("");
                case 26 -> TextHelper.decode("");
                case 27 -> TextHelper.decode("");
                case 28 -> TextHelper.decode("");
                case 29 -> TextHelper.decode("");
                case 30 -> TextHelper.decode("");
                case 31 -> TextHelper.decode("");
                case 32 -> TextHelper.decode("");
                case 33 -> TextHelper.decode("");
                case 34 -> TextHelper.decode("");
                case 35 -> TextHelper.decode("");
                case 36 -> TextHelper.decode("");
                case 37 -> TextHelper.decode("");
                case 38 -> TextHelper.decode("");
                case 39 -> TextHelper.decode("");
                case 40 -> TextHelper.decode("");
                case 41 -> TextHelper.decode("");
                default -> throw new NoClassDefFoundError(Integer.toString(idx));
            };
            return Class.forName(name);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }


    static Method findMethod(int methodId)
    {
        // The decoded id carries a hash seed in the upper 16 bits and the table slot in the lower 16 bits.
        int id = ((((methodId - 1325737338) ^ keyA) - -886236544) ^ 0x3ff59c0f) + keyB;
        int hash = (id >>> 16);
        int idx = id & 0xFFFF;

        Method method = (Method) cachedMembers[idx];
        if (method != null) return method;

        Class c = resolveClass(idx, hash);
        final Class clazz = c;

        final int signatureHash = signatureHashes[idx];

        while (c != null)
        {
            final boolean isInterface = c.isInterface();
            for (final Method m : isInterface ? c.getMethods() : c.getDeclaredMethods())
            {
                int result = hash;
                result = result * 31 + m.getName().hashCode();
                result = result * 31 + 40;
                
                Class[] parameterTypes = m.getParameterTypes();
                for (int i = 0; i < parameterTypes.length; i++)
                {
                    Class paramType = parameterTypes[i];
                    if (i != 0) result = result * 31 + 44;
                    result = result * 31 + paramType.getName().hashCode();
                }
                result = result * 31 + 41;
                result = result * 31 + m.getReturnType().getName().hashCode();
                final int computedSignatureHash = result * 31;
                if (signatureHash == computedSignatureHash + hash)
                {
                    m.setAccessible(true);
                    cachedMembers[idx] = m;
                    return m;
                }
            }
            c = c.getSuperclass();
        }

        c = clazz;
        while (c != null)
        {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0, length = interfaces.length; i < length; i++)
            {
                Class interf = interfaces[i];

                for (final Method m : interf.getMethods())
                {
                    int result = hash;
                    result = result * 31 + m.getName().hashCode();
                    result = result * 31 + 40;
                    
                    Class[] parameterTypes = m.getParameterTypes();
                    for (int i2 = 0; i2 < parameterTypes.length; i2++)
                    {
                        Class paramType = parameterTypes[i2];
                        if (i2 != 0) result = result * 31 + 44;
                        result = result * 31 + paramType.getName().hashCode();
                    }
                    result = result * 31 + 41;
                    result = result * 31 + m.getReturnType().getName().hashCode();
                    final int computedSignatureHash = result * 31;
                    if (signatureHash == computedSignatureHash + hash)
                    {
                        m.setAccessible(true);
                        cachedMembers[idx] = m;
                        return m;
                    }
                }
            }
            c = c.getSuperclass();
        }

        return null;
    }

    static Object invokeStatic(int methodId, Object[] arguments)
    {
        try
        {
            Method m = findMethod(methodId);
            if (m == null) throw new NoSuchMethodError(Integer.toString(methodId));
            return m.invoke(null, arguments);
        }
        catch (InvocationTargetException e)
        {
            throw rethrow(e.getTargetException());
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    static Object invokeInstance(Object object, int methodId, Object[] arguments)
    {
        try
        {
            Method m = findMethod(methodId);
            if (m == null) throw new NoSuchMethodError(Integer.toString(methodId));
            return m.invoke(object, arguments);
        }
        catch (InvocationTargetException e)
        {
            throw rethrow(e.getTargetException());
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    static Object newInstance(int classId, Object[] arguments)
    {
        try
        {
            int id = ((((classId - 1325737338) ^ keyA) - -886236544) ^ 0x3ff59c0f) + keyB;
            int hash = (id >>> 16);
            int idx = id & 0xFFFF;

            final Class clazz = resolveClass(idx, hash);
            
            Constructor c = (Constructor) cachedMembers[idx];

            if (c == null)
            {
                final int signatureHash = signatureHashes[idx];
                for (final Constructor ci : clazz.getDeclaredConstructors())
                {
                    int result = hash;
                    result = result * 31 + 40;
                    
                    Class[] parameterTypes = ci.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; i++)
                    {
                        Class paramType = parameterTypes[i];
                        if (i != 0) result = result * 31 + 44;
                        result = result * 31 + paramType.getName().hashCode();
                    }
                    result = result * 31 + 41;
                    final int computedSignatureHash = result * 31;
                    if (signatureHash == computedSignatureHash + hash)
                    {
                        ci.setAccessible(true);
                        cachedMembers[idx] = ci;
                        c = ci;
                        break;
                    }
                }
            }
            if (c == null) throw new NoSuchMethodError(Integer.toString(idx));
            return c.newInstance(arguments);
        }
        catch (InvocationTargetException e)
        {
            throw rethrow(e.getTargetException());
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static Field findField(int fieldId) throws Throwable
    {
        int id = ((((fieldId - 1325737338) ^ keyA) - -886236544) ^ 0x3ff59c0f) + keyB;
        int hash = (id >>> 16);
        int idx = id & 0xFFFF;

        Class clazz = resolveClass(idx, hash);
        Class c = clazz;
        Field f = (Field) cachedMembers[idx];
        if (f != null)
        {
            return f;
        }

        final int signatureHash = signatureHashes[idx];
        while (c != null)
        {
            for (Field field : c.getDeclaredFields())
            {
                int result = hash;
                result = result * 31 + field.getName().hashCode();
                result = result * 31 + 58;
                result = result * 31 + field.getType().getName().hashCode();
                final int computedSignatureHash = result * 31;
                if (signatureHash == computedSignatureHash + hash)
                {
                    field.setAccessible(true);
                    // Strip the final flag so static final fields can be written.
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
                    {
                        Field modifiersField = Field.class.getDeclaredField(LiteralDecoder.decode(""));
                        modifiersField.setAccessible(true);
                        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }
                    cachedMembers[idx] = field;
                    return field;
                }
            }
            c = c.getSuperclass();
        }

        c = clazz;
        while (c != null)
        {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0, length = interfaces.length; i < length; i++)
            {
                Class interf = interfaces[i];

                for (Field field : interf.getFields())
                {
                    int result = hash;
                    result = result * 31 + field.getName().hashCode();
                    result = result * 31 + 58;
                    result = result * 31 + field.getType().getName().hashCode();
                    final int computedSignatureHash = result * 31;
                    if (signatureHash == computedSignatureHash + hash)
                    {
                        field.setAccessible(true);
                        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
                        {
                            Field modifiersField = Field.class.getDeclaredField(LiteralDecoder.decode(""));
                            modifiersField.setAccessible(true);
                            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                        }
                        cachedMembers[idx] = field;
                        return field;
                    }
                }
            }
            c = c.getSuperclass();
        }

        return null;
    }

    static Object getField(Object object, int fieldId)
    {
        try
        {
            Field f = findField(fieldId);
            if (f == null) throw new NoSuchFieldError(Integer.toString(fieldId));
            return f.get(object);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    static void setField(Object object, int fieldId, Object value) throws Throwable
    {
        Field f = findField(fieldId);
        if (f == null) throw new NoSuchFieldError(Integer.toString(fieldId));
        f.set(object, value);
    }

    static Object getStaticField(int fieldId)
    {
        return getField(null, fieldId);
    }

    static void setStaticField(int fieldId, Object value)
    {
        try
        {
            setField(null, fieldId, value);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
