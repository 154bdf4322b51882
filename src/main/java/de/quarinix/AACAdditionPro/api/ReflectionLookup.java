/*
 * Resolves classes, methods, constructors and fields from integer keys rather than names, then
 * invokes, constructs, reads or writes them through reflection. Each key is scrambled with two
 * seeds read at class load into a 16-bit salt and a cache slot. The slot selects a stored expected
 * hash and, through a class-index table, one of seven classes loaded on demand. Candidate members
 * are hashed from their name and type names plus the salt; the first match is made accessible and
 * cached per slot in one array shared by all member kinds. Reflective and checked exceptions are
 * rethrown unchecked.
 */
package de.quarinix.AACAdditionPro.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectionLookup
{
    /**
     * Both seeds feed the key mixing in findMethod, newInstance and findField, so they must be set
     * before any lookup; static initialisers run before those methods can be called.
     */
    private static final int decodeSeedA = Integer.parseInt(StringTable$Decoder.decode(""));
    private static final int decodeSeedB = Integer.parseInt(StringTable$Decoder.decode(""));
    /**
     * Seven lazily filled class slots, indexed 0 to 6 by resolveClass; null means not yet loaded.
     */
    private static final Class[] cachedClasses = new Class[7];
    /**
     * One cache entry per slot, holding a Method, Constructor or Field; each lookup casts to its
     * own kind, so a slot must only be reached by one kind of lookup.
     */
    private static final Object[] cachedMembers = new Object[17];
    /**
     * Expected member hash per slot, compared against the hash computed for each candidate member.
     */
    private static final int[] memberHashes = new int[17];
    private static final short[] classIndexes = new short[17];

    static {
        // Each member hash is stored as two 16-bit chars, low half first.
        final char[] hashChars = StringTable$Decoder.decode("").toCharArray();
        // Two chars per entry, so 34 chars are read for 17 hashes; chars widen to int without sign
        // extension, so the low half fills bits 0 to 15 cleanly.
        for (int i = 0; i < 17; i++) {
            memberHashes[i] = hashChars[i * 2] | hashChars[i * 2 + 1] << 16;
        }
        final char[] indexChars = StringTable$Decoder.decode("").toCharArray();
        for (int i = 0; i < 17; i++) {
            // Each char's 16 bits are kept in a short; resolveClass masks with 65535 to read the
            // value back unsigned.
            classIndexes[i] = (short) indexChars[i];
        }
    }

    /**
     * Maps a member slot to its class: the unsigned class index plus the salt, modulo 7, picks a
     * class slot. Example: index 6 and salt 3 give (6 + 3) % 7 = 2. Both terms are non-negative,
     * so the remainder is always 0 to 6. Each class is loaded once, then reused from
     * cachedClasses.
     */
    private static Class resolveClass(final int slot, final int salt)
    {
        final int classSlot = ((classIndexes[slot] & 65535) + salt) % 7;
        Class loadedClass = cachedClasses[classSlot];
        if (loadedClass != null) {
            return loadedClass;
        }
        loadedClass = loadClassByIndex(classSlot);
        cachedClasses[classSlot] = loadedClass;
        return loadedClass;
    }

    /**
     * Loads one of seven classes with Class.forName, which also initialises it; an index outside 0
     * to 6 raises NoClassDefFoundError carrying the index, and every failure is rethrown unchecked
     * through sneakyThrow.
     */
    private static Class loadClassByIndex(final int index)
    {
        try {
            final String className;
            switch (index) {
                case 0: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                case 1: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                case 2: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                case 3: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                case 4: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                case 5: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                case 6: {
                    className = StringTable$Decoder.decode("");
                    break;
                }
                default: {
                    throw new NoClassDefFoundError(Integer.toString(index));
                }
            }
            return Class.forName(className);
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Returns the method for a key, or null when neither search pass finds a hash match; a cached
     * hit returns before the class is resolved.
     */
    static Method findMethod(final int key)
    {
        // The upper 16 bits of the mixed key are the salt, the lower 16 bits the cache slot.
        final int mixed = ((((key + 441491903) ^ decodeSeedA) + 1847577067) ^ 0xAB6A9CCD) + decodeSeedB;
        // Example: a mixed value of 0x00030005 gives salt 3 and slot 5; the slot must be below 17
        // to index the per-slot arrays.
        final int salt = mixed >>> 16;
        final int slot = mixed & 65535;
        Method cachedMethod = (Method) cachedMembers[slot];
        if (cachedMethod != null) {
            return cachedMethod;
        }
        Class currentClass = resolveClass(slot, salt);
        final Class startClass = currentClass;
        final int expectedHash = memberHashes[slot];
        // First pass walks the start class and each superclass, using declared methods of any
        // visibility for classes and the public methods, inherited ones included, for an
        // interface.
        while (currentClass != null) {
            for (final Method method : currentClass.isInterface() ? currentClass.getMethods() : currentClass.getDeclaredMethods()) {
                // The hash folds in the salt, the name, each parameter type name with a separator
                // constant between parameters, and finally the return type name, all with
                // multiplier 31, so overloads hash differently. With no parameters the loop is
                // skipped and hash stays 31 * (31 * salt + name hash) + 40.
                int hash = 31 * (salt * 31 + method.getName().hashCode()) + 40;
                final Class[] parameters = method.getParameterTypes();
                for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {
                    final Class parameter = parameters[parameterIndex];
                    if (parameterIndex != 0) {
                        hash *= 31;
                        hash += 44;
                    }
                    hash = 31 * hash + parameter.getName().hashCode();
                }
                if (expectedHash == 31 * (31 * (31 * hash + 41) + method.getReturnType().getName().hashCode()) + salt) {
                    // Made accessible before caching so later invoke calls succeed on non-public
                    // methods.
                    method.setAccessible(true);
                    cachedMembers[slot] = method;
                    return method;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        // Second pass, reached only when no class method matched: the public methods of the
        // interfaces each class in the chain directly implements, hashed the same way.
        currentClass = startClass;
        while (currentClass != null) {
            for (final Class iface : currentClass.getInterfaces()) {
                for (final Method method : iface.getMethods()) {
                    int hash = 31 * (salt * 31 + method.getName().hashCode()) + 40;
                    final Class[] parameters = method.getParameterTypes();
                    for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {
                        final Class parameter = parameters[parameterIndex];
                        if (parameterIndex != 0) {
                            hash *= 31;
                            hash += 44;
                        }
                        hash = 31 * hash + parameter.getName().hashCode();
                    }
                    if (expectedHash == 31 * (31 * (31 * hash + 41) + method.getReturnType().getName().hashCode()) + salt) {
                        method.setAccessible(true);
                        cachedMembers[slot] = method;
                        return method;
                    }
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Calls the keyed method with a null receiver, so it suits static methods. An exception thrown
     * inside the method is unwrapped from InvocationTargetException and rethrown as is, so callers
     * see its original type.
     */
    static Object invokeStatic(final int key, final Object[] args)
    {
        try {
            final Method method = findMethod(key);
            if (method == null) {
                throw new NoSuchMethodError(Integer.toString(key));
            }
            return method.invoke(null, args);
        } catch (final InvocationTargetException exception) {
            throw sneakyThrow(exception.getTargetException());
        } catch (final IllegalAccessException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Same as invokeStatic but with owner as receiver; the resolved method must belong to owner's
     * class or a supertype, otherwise Method.invoke rejects the call with an exception that is not
     * caught here.
     */
    static Object invokeVirtual(final Object owner, final int key, final Object[] args)
    {
        try {
            final Method method = findMethod(key);
            if (method == null) {
                throw new NoSuchMethodError(Integer.toString(key));
            }
            return method.invoke(owner, args);
        } catch (final InvocationTargetException exception) {
            throw sneakyThrow(exception.getTargetException());
        } catch (final IllegalAccessException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Finds a declared constructor of the keyed class by hash and creates an instance with args.
     * Only the class itself is scanned, not its superclasses, and unlike findMethod the class is
     * resolved before the cache is read.
     */
    static Object newInstance(final int key, final Object[] args)
    {
        try {
            final int mixed = ((((key + 441491903) ^ decodeSeedA) + 1847577067) ^ 0xAB6A9CCD) + decodeSeedB;
            final int salt = mixed >>> 16;
            final int slot = mixed & 65535;
            final Class targetClass = resolveClass(slot, salt);
            Constructor cachedConstructor = (Constructor) cachedMembers[slot];
            if (cachedConstructor == null) {
                final int expectedHash = memberHashes[slot];
                for (final Constructor constructor : targetClass.getDeclaredConstructors()) {
                    // Constructors have no name or return type to hash, so the seed is salt * 31 +
                    // 40 and the final step 31 * (31 * hash + 41) + salt leaves out the return
                    // type term.
                    int hash = salt * 31 + 40;
                    final Class[] parameters = constructor.getParameterTypes();
                    for (int parameterIndex = 0; parameterIndex < parameters.length; parameterIndex++) {
                        final Class parameter = parameters[parameterIndex];
                        if (parameterIndex != 0) {
                            hash *= 31;
                            hash += 44;
                        }
                        hash = 31 * hash + parameter.getName().hashCode();
                    }
                    if (expectedHash == 31 * (31 * hash + 41) + salt) {
                        cachedConstructor = constructor;
                        constructor.setAccessible(true);
                        cachedMembers[slot] = constructor;
                        break;
                    }
                }
            }
            if (cachedConstructor == null) {
                // The error text carries the slot, whereas the other lookups report the key.
                throw new NoSuchMethodError(Integer.toString(slot));
            }
            return cachedConstructor.newInstance(args);
        } catch (final InvocationTargetException exception) {
            throw sneakyThrow(exception.getTargetException());
        } catch (final IllegalAccessException | InstantiationException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Returns the field for a key: declared fields up the superclass chain first, then public
     * fields of the interfaces each class directly implements; null when nothing matches.
     */
    private static Field findField(final int key) throws Throwable
    {
        final int mixed = ((((key + 441491903) ^ decodeSeedA) + 1847577067) ^ 0xAB6A9CCD) + decodeSeedB;
        final int salt = mixed >>> 16;
        final int slot = mixed & 65535;
        Class currentClass = resolveClass(slot, salt);
        final Class startClass = currentClass;
        Field cachedField = (Field) cachedMembers[slot];
        if (cachedField != null) {
            return cachedField;
        }
        final int expectedHash = memberHashes[slot];
        while (currentClass != null) {
            for (final Field field : currentClass.getDeclaredFields()) {
                // Field hash: salt, name, a separator constant, then the type name, each step
                // times 31, plus the salt at the end; there are no parameters to fold in.
                if (expectedHash == 31 * (31 * (31 * (31 * salt + field.getName().hashCode()) + 58) + field.getType().getName().hashCode()) + salt) {
                    field.setAccessible(true);
                    // Strip the final modifier so static final fields can be written.
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                        final Field modifiersField = Field.class.getDeclaredField(StringTable$Decoder.decode(""));
                        modifiersField.setAccessible(true);
                        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }
                    // Cached after the modifier change, so the change runs once per slot.
                    cachedMembers[slot] = field;
                    return field;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        currentClass = startClass;
        while (currentClass != null) {
            for (final Class iface : currentClass.getInterfaces()) {
                for (final Field field : iface.getFields()) {
                    if (expectedHash == 31 * (31 * (31 * (31 * salt + field.getName().hashCode()) + 58) + field.getType().getName().hashCode()) + salt) {
                        field.setAccessible(true);
                        // Interface fields are implicitly static and final, so every match in this
                        // pass takes this branch.
                        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                            final Field modifiersField = Field.class.getDeclaredField(StringTable$Decoder.decode(""));
                            modifiersField.setAccessible(true);
                            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                        }
                        cachedMembers[slot] = field;
                        return field;
                    }
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Reads the keyed field from owner; a null owner works only for static fields. Every failure,
     * a missing field included, is rethrown unchecked.
     */
    static Object getFieldValue(final Object owner, final int key)
    {
        try {
            final Field field = findField(key);
            if (field == null) {
                throw new NoSuchFieldError(Integer.toString(key));
            }
            return field.get(owner);
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Writes the keyed field; unlike getFieldValue it lets failures propagate under its declared
     * Throwable.
     */
    static void setFieldValue(final Object owner, final int key, final Object value) throws Throwable
    {
        final Field field = findField(key);
        if (field == null) {
            throw new NoSuchFieldError(Integer.toString(key));
        }
        field.set(owner, value);
    }

    static Object getStaticField(final int key)
    {
        return getFieldValue(null, key);
    }

    /**
     * Wraps setFieldValue with a null owner so callers need not handle Throwable.
     */
    static void setStaticField(final int key, final Object value)
    {
        try {
            setFieldValue(null, key, value);
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Rethrows any throwable undeclared: the cast to E is erased at runtime and E is inferred as
     * RuntimeException at call sites, so checked exceptions pass the compiler. The return type
     * lets callers write throw sneakyThrow(...) so the path ends; it never returns normally.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable exception) throws E
    {
        throw (E) exception;
    }
}
