/*
 * Looks up methods, constructors and fields by reflection from scrambled int keys and then
 * invokes, constructs, reads or writes them. Each public-facing helper unscrambles its key into an
 * owner value and a member index, maps the index to one of nine lazily loaded classes, then scans
 * that class's hierarchy for a member whose computed signature hash equals the stored hash for
 * that index. Matches are made accessible and kept in a shared per-index cache, so later calls
 * skip the scan. All failures, checked ones included, are rethrown through sneakyThrow without
 * being wrapped.
 */
package de.quarinix.AACAdditionPro.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Resolves methods, constructors and fields from encoded int keys.
 *
 * A decoded key holds an owner value in its upper 16 bits and a member index
 * in its lower 16 bits. The member index selects the expected signature hash
 * and the class slot; members are matched by comparing that hash and are
 * cached once found.
 */
final class MemberResolver
{
    /**
     * Shared cache for all three member kinds, indexed by member index; a slot holds a Method,
     * Constructor or Field depending on which helper filled it, and each reader casts to its own
     * kind.
     */
    private static final Object[] resolvedMembers = new Object[30];
    /**
     * Nine class slots filled on demand by resolveClass; the size matches the modulus in
     * resolveClass and the cases in loadClassByIndex.
     */
    private static final Class[] classCache = new Class[9];

    // Keys used to unscramble an encoded member key:
    // ((((encoded - 796736383) ^ xorKey) + 550320232) ^ 0x1E78D6BB) - addKey
    private static final int xorKey = Integer.parseInt(ObfuscatedStrings.decode(""));
    /**
     * Both keys are parsed once during class initialisation, so text that does not parse as an int
     * makes initialisation of this class fail.
     */
    private static final int addKey = Integer.parseInt(ObfuscatedStrings.decode(""));

    // Pre-computed member hashes indexed by member index.
    private static final int[] memberHashes=new int[30];static{char[]c=ObfuscatedStrings.decode("").toCharArray();for(int i=0;i<30;i++)memberHashes[i] = c[i*2] | (c[i*2+1] << 16);}

    // Class indexes indexed by member index.
    private static final short[] classIndexes=new short[30];static{char[]c=ObfuscatedStrings.decode("").toCharArray();for(int i=0;i<30;i++)classIndexes[i] = (short)c[i];}

    /**
     * Picks the class slot from the member's stored class index plus the owner value, loading and
     * caching the class on first use.
     */
    private static Class resolveClass(final int memberIdx, final int owner)
    {
        // Both terms are non-negative (the mask and the unsigned shift that produced owner), so
        // the slot is always 0 to 8; for example, class index 5 with owner 7 gives (5 + 7) % 9 =
        // 3.
        final int slot = ((classIndexes[memberIdx] & 0xFFFF) + owner) % 9;
        Class c = classCache[slot];
        if (c != null) return c;
        c = loadClassByIndex(slot);
        classCache[slot] = c;
        return c;
    }

    private static Class loadClassByIndex(final int idx)
    {
        try
        {
            // Each slot number maps to one fixed class name; the default case cannot be reached
            // from resolveClass because slots never leave 0 to 8.
            final String name = switch (idx)
            {
                case 0 -> StringDecoder.decode("");
                case 1 -> StringDecoder.decode("");
                case 2 -> StringDecoder.decode("");
                case 3 -> StringDecoder.decode("");
                case 4 -> StringDecoder.decode("");
                case 5 -> StringDecoder.decode("");
                case 6 -> StringDecoder.decode("");
                case 7 -> StringDecoder.decode("");
                case 8 -> StringDecoder.decode("");
                default -> throw new NoClassDefFoundError(Integer.toString(idx));
            };
            // Class.forName loads through this class's own loader and runs the target's static
            // initialisation if that has not happened yet.
            return Class.forName(name);
        }
        catch (Throwable t)
        {
            // ClassNotFoundException and any initialisation error escape unchecked to the caller.
            throw sneakyThrow(t);
        }
    }

    /**
     * The member index must be below 30 or the array reads throw; returns null when neither pass
     * finds a matching hash, which the invoke helpers turn into NoSuchMethodError.
     */
    static Method findMethod(final int encoded) throws ClassNotFoundException
    {
        final int payload = ((((encoded - 796736383) ^ xorKey) + 550320232) ^ 0x1E78D6BB) - addKey;
        final int owner = payload >>> 16;
        final int memberIdx = payload & 0xFFFF;
        final Method cached = (Method) resolvedMembers[memberIdx];
        if (cached != null)
        {
            return cached;
        }
        final Class start = resolveClass(memberIdx, owner);
        Class currentClass = start;
        final int targetHash = memberHashes[memberIdx];

        // First pass: check class hierarchy methods
        while (currentClass != null)
        {
            // Interfaces declare no superclass chain to walk, so their public methods, inherited
            // ones included, are read in one go; classes list only their own methods, and the loop
            // climbs to each superclass.
            final Method[] methods = currentClass.isInterface() ? currentClass.getMethods() : currentClass.getDeclaredMethods();
            for (final Method m : methods)
            {
                final Class[] params = m.getParameterTypes();
                // The hash mixes owner, name, parameter type names and return type name; for owner
                // 0, name a (hash 97), no parameters and return type int (hash 104431) it runs
                // 3047, then 94498, then 3033869, ending at 94049939.
                int hash = 31 * (owner * 31 + m.getName().hashCode()) + '(';
                for (int i = 0; i < params.length; i++)
                {
                    if (i != 0) hash = 31 * hash + ',';
                    hash = 31 * hash + params[i].getName().hashCode();
                }
                hash = 31 * (31 * (31 * hash + ')') + m.getReturnType().getName().hashCode()) + owner;
                // The first method whose hash matches wins, so two members colliding on the same
                // hash resolve to whichever reflection lists first.
                if (targetHash == hash)
                {
                    m.setAccessible(true);
                    resolvedMembers[memberIdx] = m;
                    return m;
                }
            }
            currentClass = currentClass.getSuperclass();
        }

        // Second pass: check interfaces of all classes in hierarchy
        currentClass = start;
        // Only reached when no class in the chain declares a match; it scans the interfaces each
        // class in the chain implements directly, using their public methods.
        while (currentClass != null)
        {
            final Class[] interfaces = currentClass.getInterfaces();
            for (final Class iface : interfaces)
            {
                for (final Method m : iface.getMethods())
                {
                    final Class[] params = m.getParameterTypes();
                    int hash = 31 * (owner * 31 + m.getName().hashCode()) + '(';
                    for (int i = 0; i < params.length; i++)
                    {
                        if (i != 0) hash = 31 * hash + ',';
                        hash = 31 * hash + params[i].getName().hashCode();
                    }
                    hash = 31 * (31 * (31 * hash + ')') + m.getReturnType().getName().hashCode()) + owner;
                    if (targetHash == hash)
                    {
                        m.setAccessible(true);
                        resolvedMembers[memberIdx] = m;
                        return m;
                    }
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Unwraps InvocationTargetException so the caller sees the invoked method's own exception
     * rather than the reflection wrapper.
     */
    static Object invokeStatic(final int encoded, final Object[] args)
    {
        try
        {
            final Method m = findMethod(encoded);
            // This error is thrown inside the try, so the catch-all below rethrows it unchanged.
            if (m == null) throw new NoSuchMethodError(Integer.toString(encoded));
            return m.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            throw sneakyThrow(e.getTargetException());
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same flow as invokeStatic but on the given receiver; a null target only works when the
     * resolved method is static.
     */
    static Object invokeInstance(final Object target, final int encoded, final Object[] args)
    {
        try
        {
            final Method m = findMethod(encoded);
            if (m == null) throw new NoSuchMethodError(Integer.toString(encoded));
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw sneakyThrow(e.getTargetException());
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Constructors are matched only among those declared by the resolved class itself, with no
     * superclass walk.
     */
    static Object newInstance(final int encoded, final Object[] args)
    {
        try
        {
            final int payload = ((((encoded - 796736383) ^ xorKey) + 550320232) ^ 0x1E78D6BB) - addKey;
            final int owner = payload >>> 16;
            final int memberIdx = payload & 0xFFFF;
            final Class c = resolveClass(memberIdx, owner);
            Constructor constructor = (Constructor) resolvedMembers[memberIdx];
            if (constructor == null)
            {
                final int targetHash = memberHashes[memberIdx];
                for (final Constructor candidate : c.getDeclaredConstructors())
                {
                    final Class[] params = candidate.getParameterTypes();
                    // The constructor hash leaves out name and return type: owner and parameter
                    // type names only, wrapped in the same bracket characters as the method hash.
                    int hash = owner * 31 + '(';
                    for (int i = 0; i < params.length; i++)
                    {
                        if (i != 0) hash = 31 * hash + ',';
                        hash = 31 * hash + params[i].getName().hashCode();
                    }
                    hash = 31 * (31 * hash + ')') + owner;
                    if (targetHash == hash)
                    {
                        candidate.setAccessible(true);
                        resolvedMembers[memberIdx] = candidate;
                        constructor = candidate;
                        break;
                    }
                }
            }
            // Unlike the method helpers, the error message carries the decoded member index rather
            // than the encoded key.
            if (constructor == null) throw new NoSuchMethodError(Integer.toString(memberIdx));
            return constructor.newInstance(args);
        }
        catch (InvocationTargetException e)
        {
            throw sneakyThrow(e.getTargetException());
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Resolves the class before checking the cache, so a cached lookup still requires that class
     * to load.
     */
    private static Field findField(final int encoded) throws Throwable
    {
        final int payload = ((((encoded - 796736383) ^ xorKey) + 550320232) ^ 0x1E78D6BB) - addKey;
        final int owner = payload >>> 16;
        final int memberIdx = payload & 0xFFFF;
        final Class start = resolveClass(memberIdx, owner);
        Class currentClass = start;
        final Field cached = (Field) resolvedMembers[memberIdx];
        if (cached != null) return cached;
        final int targetHash = memberHashes[memberIdx];

        // First pass: check class hierarchy fields
        while (currentClass != null)
        {
            for (final Field f : currentClass.getDeclaredFields())
            {
                // Field hash: owner, name, a colon, then the type name and owner again; the same
                // formula is reused in the interface pass.
                final int hash = 31 * (31 * (31 * (31 * owner + f.getName().hashCode()) + ':') + f.getType().getName().hashCode()) + owner;
                if (targetHash == hash)
                {
                    f.setAccessible(true);
                    // A static final field gets FINAL cleared, by writing its modifier bits minus
                    // FINAL into an int field of Field looked up by name, before it is cached, so
                    // later set calls can store into it.
                    if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                    {
                        final Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                        modifiers.setAccessible(true);
                        modifiers.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                    }
                    resolvedMembers[memberIdx] = f;
                    return f;
                }
            }
            currentClass = currentClass.getSuperclass();
        }

        // Second pass: check interfaces of classes in hierarchy
        currentClass = start;
        // Second pass covers public constants of the interfaces each class in the chain implements
        // directly.
        while (currentClass != null)
        {
            final Class[] interfaces = currentClass.getInterfaces();
            for (final Class iface : interfaces)
            {
                for (final Field f : iface.getFields())
                {
                    final int hash = 31 * (31 * (31 * (31 * owner + f.getName().hashCode()) + ':') + f.getType().getName().hashCode()) + owner;
                    if (targetHash == hash)
                    {
                        f.setAccessible(true);
                        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()))
                        {
                            final Field modifiers = Field.class.getDeclaredField(StringDecoder.decode(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                        }
                        resolvedMembers[memberIdx] = f;
                        return f;
                    }
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * For a static field the target is ignored, which is how getStaticField passes null.
     */
    static Object getField(final Object target, final int encoded)
    {
        try
        {
            final Field f = findField(encoded);
            if (f == null) throw new NoSuchFieldError(Integer.toString(encoded));
            return f.get(target);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike getField, this declares Throwable and lets reflection exceptions through unconverted;
     * setStaticField is the wrapped form.
     */
    static void setField(final Object target, final int encoded, final Object value) throws Throwable
    {
        final Field f = findField(encoded);
        if (f == null) throw new NoSuchFieldError(Integer.toString(encoded));
        f.set(target, value);
    }

    static Object getStaticField(final int encoded)
    {
        return getField(null, encoded);
    }

    static void setStaticField(final int encoded, final Object value)
    {
        try
        {
            setField(null, encoded, value);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown as
     * is; the declared RuntimeException return lets callers write throw sneakyThrow(t) to satisfy
     * flow analysis, though it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T
    {
        throw (T) t;
    }
}
