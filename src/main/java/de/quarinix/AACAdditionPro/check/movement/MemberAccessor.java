package de.quarinix.AACAdditionPro.check.movement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection registry.
 *
 */
final class MemberAccessor
{
    private static final Object[] memberCache = new Object[56];
    private static final Class[] classCache = new Class[31];

    private static final int[] memberHashes;
    private static final short[] classOffsets;
    private static final int keyA = Integer.parseInt(StringDecoder.decode(""));
    private static final int keyB = Integer.parseInt(StringDecoder.decode(""));

    static
    {
        final char[] chars = StringDecoder.decode("").toCharArray();
        memberHashes = new int[56];
        for (int i = 0; i < 56; i = i + 1)
        {
            memberHashes[i] = (chars[i*2   ] & 0x0000FFFF)
                             |(chars[i*2 + 1] << 16);
        }
    }

    static
    {
        final char[] chars = StringDecoder.decode("").toCharArray();
        classOffsets = new short[56];
        for(int i = 0; i < 56; i = i + 1)
        {
            classOffsets[i] = (short)chars[i];
        }
    }

    private static Class loadClass(int memberIndex, final int classIndex)
    {
        Class cls = classCache[
                  ((char)classOffsets[memberIndex] + classIndex) % 31];

        if(cls != null) return cls;

        cls = resolveClass(((char)classOffsets[memberIndex] + classIndex) % 31);
        classCache[
                  ((char)classOffsets[memberIndex] + classIndex) % 31] = cls;

        return cls;
    }

    private static Class resolveClass(final int i)
    {try {final String s;switch(i){
        case 0:s=StringDecryptor.decrypt("");break;
        case 1:s=StringDecryptor.decrypt("");break;
        case 2:s=StringDecryptor.decrypt("");break;
        case 3:s=StringDecryptor.decrypt("");break;
        case 4:s=StringDecryptor.decrypt("");break;
        case 5:s=StringDecryptor.decrypt("");break;
        case 6:s=StringDecryptor.decrypt("");break;
        case 7:s=StringDecryptor.decrypt("");break;
        case 8:s=StringDecryptor.decrypt("");break;
        case 9:s=StringDecryptor.decrypt("");break;
        case 10:s=StringDecryptor.decrypt("");break;
        case 11:s=StringDecryptor.decrypt("");break;
        case 12:s=StringDecryptor.decrypt("");break;
        case 13:s=StringDecryptor.decrypt("");break;
        case 14:s=StringDecryptor.decrypt("");break;
        case 15:s=StringDecryptor.decrypt("");break;
        case 16:s=StringDecryptor.decrypt("");break;
        case 17:s=StringDecryptor.decrypt("");break;
        case 18:s=StringDecryptor.decrypt("");break;
        case 19:s=StringDecryptor.decrypt("");break;
        case 20:s=StringDecryptor.decrypt("");break;
        case 21:s=StringDecryptor.decrypt("");break;
        case 22:s=StringDecryptor.decrypt("");break;
        case 23:s=StringDecryptor.decrypt("");break;
        case 24:s=StringDecryptor.decrypt("");break;
        case 25:s=StringDecryptor.decrypt("");break;
        case 26:s=StringDecryptor.decrypt("");break;
        case 27:s=StringDecryptor.decrypt("");break;
        case 28:s=StringDecryptor.decrypt("");break;
        case 29:s=StringDecryptor.decrypt("");break;
        case 30:s=StringDecryptor.decrypt("");break;
        default:throw new NoClassDefFoundError(Integer.toString(i));
        }return Class.forName(s);
    } catch(Throwable t) {throw rethrow(t);}}

    static Method findMethod(int id)
    {
        // The id encodes the member index in the low 16 bits and the class offset in the high 16 bits.
        final int helpHash = ((((id ) -  -457577120) ^ keyA)  +  1791757802  ^  0xE05346F4)  -  keyB;

        final int memberIndex =  helpHash & 0xFFFF;
        final int classIndex =  helpHash >>> 16;

        Method result = (Method) memberCache[memberIndex];
        if (result != null) return result;

        final Class clasz = loadClass(memberIndex, classIndex);
        Class inclass = clasz;

        int testHash = memberHashes[memberIndex];

        Method[] ms;

        while (inclass != null)
        {
            ms = inclass.isInterface()? inclass.getMethods()
                                      : inclass.getDeclaredMethods();

            inclass = inclass.getSuperclass();

            for (Method m : ms)
            {
                int hash = 31 * classIndex;

                hash = hash + m.getName().hashCode();
                hash = 31 * hash + (40);

                final Class[] pT = m.getParameterTypes();
                for (int i = 0; i < pT.length; i++)
                {
                    final Class c = pT[i];
                    if (i != 0) hash = 31 * hash + (44);
                    hash = 31 * hash + c.getName().hashCode();
                }
                hash = 31 * hash + (41);
                hash = 31 * hash + m.getReturnType().getName().hashCode();

                hash = 31 * hash + classIndex;

                if (testHash == hash)
                {
                    m.setAccessible(true);
                    memberCache[memberIndex] = m;
                    result = m;
                    return result;
                }
            }
        }
        inclass = clasz;
        while (inclass != null)
        {
            final Class[] interfaces = inclass.getInterfaces();

            for (Class interface_ : interfaces)
            {
                ms = interface_.getMethods();

                for (Method m : ms)
                {
                    int hash = 31 * classIndex;
                    hash = hash + m.getName().hashCode();
                    hash = 31 * hash + (40);

                    final Class[] pT = m.getParameterTypes();
                    for (int i = 0; i < pT.length; i++)
                    {
                        final Class c = pT[i];
                        if (i != 0) hash = 31 * hash + (44);
                        hash = 31 * hash + c.getName().hashCode();
                    }
                    hash = 31 * hash + (41);
                    hash = 31 * hash + m.getReturnType().getName().hashCode();

                    hash = 31 * hash + classIndex;

                    if (testHash == hash)
                    {
                        m.setAccessible(true);
                        memberCache[memberIndex] = m;
                        result = m;
                        return result;
                    }
                }
            }
            inclass = inclass.getSuperclass();
        }

        return null;
    }

    static Object invokeStatic(int id, Object[] args)
    {try {
        try
        {
            Method m = findMethod(id);
            if (m != null) return m.invoke( null, args);
            throw new NoSuchMethodError(Integer.toString(id));
        }
        catch(InvocationTargetException ex)
        {
            throw ex.getTargetException();
        }
    } catch(Throwable t) {throw rethrow(t);}}

    static Object invokeVirtual(Object obj, int id, Object[] args)
    {try {
        try
        {
            Method m = findMethod(id);
            if (m != null) return m.invoke( obj, args);
            throw new NoSuchMethodError(Integer.toString(id));
        }
        catch(InvocationTargetException ex)
        {
            throw ex.getTargetException();
        }
    } catch(Throwable t) {throw rethrow(t);}}

    static Object newInstance(int id, Object[] args)
    {try {
        try
        {
            final int helpHash = ((((id ) -  -457577120) ^ keyA)  +  1791757802  ^  0xE05346F4)  -  keyB;

            final int memberIndex =  helpHash & 0xFFFF;
            final int classIndex =  helpHash >>> 16;

            final Class clasz = loadClass(memberIndex, classIndex);

            Constructor result = (Constructor) memberCache[memberIndex];
            if (result == null)
            {
                int testHash = memberHashes[memberIndex];
                for (Constructor m : clasz.getDeclaredConstructors())
                {
                    int hash = 31 * classIndex;
                    hash = hash + (40);

                    final Class[] pT = m.getParameterTypes();
                    for (int i = 0; i < pT.length; i++)
                    {
                        final Class c = pT[i];
                        if (i != 0) hash = 31 * hash + (44);
                        hash = 31 * hash + c.getName().hashCode();
                    }
                    hash = 31 * hash + (41);
                    hash = 31 * hash + classIndex;

                    if (testHash == hash)
                    {
                        m.setAccessible(true);
                        memberCache[memberIndex] = m;
                        result = m;
                        break;
                    }
                }
            }
            if (result != null) return result.newInstance(args);
            throw new NoSuchMethodError(Integer.toString(memberIndex));
        }
        catch(InvocationTargetException ex)
        {
            throw ex.getTargetException();
        }
    } catch(Throwable t) {throw rethrow(t);}}

    private static Field findField(int id) throws Throwable
    {
        final int helpHash = ((((id ) -  -457577120) ^ keyA)  +  1791757802  ^  0xE05346F4)  -  keyB;

        final int memberIndex =  helpHash & 0xFFFF;
        final int classIndex =  helpHash >>> 16;

        final Class clasz = loadClass(memberIndex, classIndex);
        Class inclass = clasz;

        Field result = (Field) memberCache[memberIndex];
        if (result != null) return result;

        int testHash = memberHashes[memberIndex];
        while (inclass != null)
        {
            for (Field field : inclass.getDeclaredFields())
            {
                int hash = classIndex;
                hash = 31 * hash + field.getName().hashCode();
                hash = 31 * hash + (58);
                hash = 31 * hash + field.getType().getName().hashCode();
                hash = 31 * hash + classIndex;

                if (testHash == hash)
                {
                    field.setAccessible(true);

                    // Strip the final modifier so static final fields can be written.
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
                    {
                        Field modifiers = Field.class.getDeclaredField(StringDecryptor.decrypt(""));
                        modifiers.setAccessible(true);
                        modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }

                    memberCache[memberIndex] = field;
                    result = field;
                    return result;
                }
            }
            inclass = inclass.getSuperclass();
        }
        inclass = clasz;
        while (inclass != null)
        {
            final Class[] interfaces = inclass.getInterfaces();

            for (Class interface_ : interfaces)
            {
                for (Field field : interface_.getFields())
                {
                    int hash = classIndex;
                    hash = 31 * hash + field.getName().hashCode();
                    hash = 31 * hash + (58);
                    hash = 31 * hash + field.getType().getName().hashCode();
                    hash = 31 * hash + classIndex;
                    if (testHash == hash)
                    {
                        field.setAccessible(true);

                        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
                        {
                            Field modifiers = Field.class.getDeclaredField(StringDecryptor.decrypt(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                        }

                        memberCache[memberIndex] = field;
                        result = field;
                        return result;
                    }
                }
            }
            inclass = inclass.getSuperclass();
        }
        return result;
    }

    static Object getFieldValue(Object obj, int id)
    {try {
        final Field f = findField(id);
        if (f != null) return f.get(obj);
        throw new NoSuchFieldError(Integer.toString(id));
    } catch(Throwable t) {throw rethrow(t);}}

    static void setFieldValue(Object obj, int id, Object value)
    {try {
        final Field f = findField(id);
        if (f != null) f.set(obj, value);
        else throw new NoSuchFieldError(Integer.toString(id));
    } catch(Throwable t) {throw rethrow(t);}}

    static Object getStaticFieldValue(int id) {return getFieldValue(null, id);}

    static void setStaticFieldValue(int id, Object value)
    {try {setFieldValue(null, id, value);
    } catch(Throwable t) {throw rethrow(t);}}

    /**
     * Throws any checked and unchecked exceptions without requiring to declare them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
