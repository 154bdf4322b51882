/*
 * Finds methods, constructors and fields on one of two classes by an int code instead of by name,
 * caches them and uses them, rethrowing every checked exception unchecked. Each entry point turns
 * the code into a 16-bit slot and a 16-bit salt through fixed add/xor/subtract steps with two
 * seeds read at class init. The slot selects the cache entry in methodCache and the expected hash
 * in memberHashes. Together with nameOffsets, the salt picks one of the two classes. A member is
 * found by recomputing a salted 31-multiplier hash over its name and signature and comparing it
 * with the expected value. Matches are made accessible and cached by slot, with methods,
 * constructors and fields sharing the one array.
 */
package de.quarinix.AACAdditionPro.reflection.access;

import de.quarinix.AACAdditionPro.reflection.access.CipherStrings;
import de.quarinix.AACAdditionPro.reflection.access.ObfuscatedNames;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectiveAccessor
{

    // Resolved methods, constructors and fields, indexed by slot
    private static final Object[]                  methodCache  = new Object[5];
    /**
     * Two resolved classes, filled lazily by cachedClass.
     */
    private static final Class[]                   classCache   = new Class[2];
    /**
     * Expected member hash per slot, built in the static block.
     */
    private static final int[]                     memberHashes = new int[5];
    /**
     * Per-slot values added to the salt to choose between the two classes.
     */
    private static final short[]                   nameOffsets  = new short[5];
    private static final int seedA = Integer.parseInt(CipherStrings.decode(""));

    private static final int seedB = Integer.parseInt(CipherStrings.decode(""));

    static {
        char[] hashData = CipherStrings.decode("").toCharArray();
        for (int i = 0; i < 5; i++) {
            // Each hash is made of two chars, the even one as the low 16 bits and the odd one as
            // the high 16, e.g. chars 0x1234 and 0x0001 give 0x00011234.
            memberHashes[i] = hashData[i * 2] | (hashData[i * 2 + 1] << 16);
        }

        char[] nameData = CipherStrings.decode("").toCharArray();
        for (int i = 0; i < 5; i++) {
            // Only the first five chars are used, one per slot.
            nameOffsets[i] = (short) nameData[i];
        }
    }

    private static Class cachedClass(int index, int salt)
    {
        // Both terms are in 0..65535, so the sum is non-negative and the result is 0 or 1, e.g.
        // offset 3 with salt 4 gives (3+4)%2 = 1.
        int offset = ((nameOffsets[index] & 0xFFFF) + salt) % 2;
        Class cls = classCache[offset];
        if (cls != null) return cls;

        cls = resolveClass(offset);
        classCache[offset] = cls;
        return cls;
    }

    private static Class resolveClass(int index)
    {
        try {
          return Class.forName(switch (index) {
            case 0 -> CipherStrings.decode("");
            case 1 -> CipherStrings.decode("");
            // Unreachable from cachedClass, which only passes 0 or 1.
            default -> throw new NoClassDefFoundError(Integer.toString(index));
          });
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    // Members are matched by a salted hash of their name and signature
    static Method findMethod(int hash)
    {
        // + and - bind tighter than ^, so this is (hash+1270164636)^seedA and then
        // (x-943503055)^0x50679859.
        int lookupHash = hash + 1270164636 ^ seedA;
        lookupHash = lookupHash - 943503055 ^ 0x50679859;
        int mix = lookupHash - seedB;
        // The high half becomes the salt and the low half the slot, e.g. mix 0x00030002 gives salt
        // 3 and slot 2. A slot of 5 or more throws ArrayIndexOutOfBoundsException on the arrays.
        int salt = mix >>> 16;
        int slot = mix & 0xFFFF;
        Method m = (Method) methodCache[slot];
        // A cache hit skips resolving the class.
        if (m != null) return m;

        Class root = cachedClass(slot, salt);
        Class current = root;
        int target = memberHashes[slot];
        while (current != null) {
            // For an interface, getMethods covers its public and inherited methods. For a class,
            // only declared methods are seen here, and superclasses are reached by the loop.
            Method[] candidates = current.isInterface() ? current.getMethods() : current.getDeclaredMethods();
            for (Method candidate : candidates) {
                // The hash covers the salt, the name, '(', the parameter type names separated by
                // ',', ')', the return type and the salt again, so overloads with different
                // parameters get different hashes.
                int h = salt;
                h = 31 * h + candidate.getName().hashCode();
                h = 31 * h + '(';
                Class[] params = candidate.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    if (i != 0) h = 31 * h + ',';
                    h = 31 * h + params[i].getName().hashCode();
                }
                h = 31 * h + ')';
                h = 31 * h + candidate.getReturnType().getName().hashCode();
                h = 31 * h + salt;
                if (target == h) {
                    // Allows private and protected matches to be invoked.
                    candidate.setAccessible(true);
                    methodCache[slot] = candidate;
                    return candidate;
                }
            }
            current = current.getSuperclass();
        }
        // A second pass checks the interfaces of each class in the superclass chain, for methods
        // that the class walk above does not find.
        current = root;
        while (current != null) {
            for (Class iface : current.getInterfaces()) {
                for (Method candidate : iface.getMethods()) {
                    int h = salt;
                    h = 31 * h + candidate.getName().hashCode();
                    h = 31 * h + '(';
                    Class[] params = candidate.getParameterTypes();
                    for (int i = 0; i < params.length; i++) {
                        if (i != 0) h = 31 * h + ',';
                        h = 31 * h + params[i].getName().hashCode();
                    }
                    h = 31 * h + ')';
                    h = 31 * h + candidate.getReturnType().getName().hashCode();
                    h = 31 * h + salt;
                    if (target == h) {
                        candidate.setAccessible(true);
                        methodCache[slot] = candidate;
                        return candidate;
                    }
                }
            }
            current = current.getSuperclass();
        }
        // No match gives null, which invokeStatic and invokeVirtual turn into NoSuchMethodError.
        return null;
    }

    static Object invokeStatic(int hash, Object[] args)
    {
        try {
          Method m = findMethod(hash);
          if (m == null) throw new NoSuchMethodError(Integer.toString(hash));
          return m.invoke(null, args);
        } catch (InvocationTargetException e) {
          // Unwrapping the target exception lets callers see the invoked method's own exception
          // instead of the reflective wrapper.
          throw rethrow(e.getTargetException());
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    static Object invokeVirtual(Object instance, int hash, Object[] args)
    {
        try {
          Method m = findMethod(hash);
          if (m == null) throw new NoSuchMethodError(Integer.toString(hash));
          return m.invoke(instance, args);
        } catch (InvocationTargetException e) {
          throw rethrow(e.getTargetException());
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    static Object construct(int hash, Object[] args)
    {
        try {
        int lookupHash = hash + 1270164636 ^ seedA;
        lookupHash = lookupHash - 943503055 ^ 0x50679859;
        int mix = lookupHash - seedB;
        int salt = mix >>> 16;
        int slot = mix & 0xFFFF;
        Class cls = cachedClass(slot, salt);
        Constructor c = (Constructor) methodCache[slot];
        if (c == null) {
            // Constructor hashes leave out the name and the return type and hash only the
            // parameter list between the two salts.
            int target = memberHashes[slot];
            for (Constructor candidate : cls.getDeclaredConstructors()) {
                int h = salt;
                h = 31 * h + '(';
                Class[] params = candidate.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    if (i != 0) h = 31 * h + ',';
                    h = 31 * h + params[i].getName().hashCode();
                }
                h = 31 * h + ')';
                h = 31 * h + salt;
                if (target == h) {
                    candidate.setAccessible(true);
                    methodCache[slot] = candidate;
                    c = candidate;
                    break;
                }
            }
        }
        // Unlike the method paths, the error message here carries the slot, not the original code.
        if (c == null) throw new NoSuchMethodError(Integer.toString(slot));
        return c.newInstance(args);
        } catch (InvocationTargetException e) {
          throw rethrow(e.getTargetException());
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    private static Field findField(int hash) throws Throwable
    {
        int lookupHash = hash + 1270164636 ^ seedA;
        lookupHash = lookupHash - 943503055 ^ 0x50679859;
        int mix = lookupHash - seedB;
        int salt = mix >>> 16;
        int slot = mix & 0xFFFF;
        Class root = cachedClass(slot, salt);
        Class current = root;
        // Unlike findMethod, the class is resolved before the cache is checked.
        Field f = (Field) methodCache[slot];
        if (f != null) return f;

        int target = memberHashes[slot];
        while (current != null) {
            for (Field candidate : current.getDeclaredFields()) {
                int h = salt;
                h = 31 * h + candidate.getName().hashCode();
                // Fields hash as name ':' type name, with the salt at both ends.
                h = 31 * h + ':';
                h = 31 * h + candidate.getType().getName().hashCode();
                h = 31 * h + salt;
                if (target == h) {
                    candidate.setAccessible(true);
                    // static final fields have FINAL cleared through a modifiers field on Field
                    // itself, so a later set on them can succeed.
                    if (Modifier.isStatic(candidate.getModifiers()) &&
                        Modifier.isFinal(candidate.getModifiers())) {
                        Field modifiers = Field.class.getDeclaredField(
                          ObfuscatedNames.decodeName(""));
                        modifiers.setAccessible(true);
                        modifiers.setInt(candidate, candidate.getModifiers() & ~Modifier.FINAL);
                    }
                    methodCache[slot] = candidate;
                    return candidate;
                }
            }
            current = current.getSuperclass();
        }
        current = root;
        while (current != null) {
            for (Class iface : current.getInterfaces()) {
                // getFields on each interface also includes public constants inherited from its
                // superinterfaces.
                for (Field candidate : iface.getFields()) {
                    int h = salt;
                    h = 31 * h + candidate.getName().hashCode();
                    h = 31 * h + ':';
                    h = 31 * h + candidate.getType().getName().hashCode();
                    h = 31 * h + salt;
                    if (target == h) {
                        candidate.setAccessible(true);
                        if (Modifier.isStatic(candidate.getModifiers()) &&
                            Modifier.isFinal(candidate.getModifiers())) {
                            Field modifiers = Field.class.getDeclaredField(
                              ObfuscatedNames.decodeName(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(candidate, candidate.getModifiers() & ~Modifier.FINAL);
                        }
                        methodCache[slot] = candidate;
                        return candidate;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    static Object getField(Object instance, int hash)
    {
        try {
          Field f = findField(hash);
          if (f == null) throw new NoSuchFieldError(Integer.toString(hash));
          // A null instance reads a static field.
          return f.get(instance);
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    /**
     * Unlike the other entry points, this one declares Throwable. setStaticField is the wrapper
     * that rethrows unchecked.
     */
    static void setField(Object instance, int hash, Object value) throws Throwable
    {
        Field f = findField(hash);
        if (f == null) throw new NoSuchFieldError(Integer.toString(hash));
        f.set(instance, value);
    }

    static Object getStaticField(int hash)
    {
        return ReflectiveAccessor.getField(null, hash);
    }

    static void setStaticField(int hash, Object value)
    {
      try {
        ReflectiveAccessor.setField(null, hash, value);
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
