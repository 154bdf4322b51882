/*
 * Resolves classes, methods, constructors and fields by reflection from integer ids, then invokes,
 * constructs, reads or writes them. Each entry point scrambles its id with xorKey and addKey. It
 * then splits the result into a high half, used as a hash seed, and a low half, used as a table
 * slot that also selects a class through classSlots and findClass. Members of that class, its
 * superclasses and their interfaces are hashed from name and signature and compared with
 * memberHashes. A match is made accessible and stored in methodCache, so later calls for the same
 * slot skip the search, and failures leave through sneakyThrow as unchecked throws.
 */
package de.quarinix.AACAdditionPro.visibility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectionHelper
{
    // Hash-based member lookup table:
    // - Members are resolved by index via matching hashes of their names and signatures
    // - Reflection objects cached after first successful lookup

    private static final int xorKey = Integer.parseInt(TableInitWorker.decryptString(""));
    /**
     * xorKey and addKey are parsed from decrypted strings during class initialization and feed the
     * id transform shared by findMethod, newInstance and findField; text that is not a decimal int
     * makes parseInt throw and class initialization fail.
     */
    private static final int addKey = Integer.parseInt(TableInitWorker.decryptString(""));
    /**
     * One slot table shared by methods, constructors and fields, indexed by the low half of the
     * transformed id; each slot holds whichever member type was resolved for it, and readers cast
     * it to the type they expect.
     */
    private static final Object[] methodCache = new Object[32];

    /**
     * Maps a member slot to one of 17 class slots and loads that class at most once, keeping it in
     * classCache.
     */
    private static Class findClass(int encMethodId, int localKeyModifier)
    {
        // Both operands are non-negative (masked short plus an unsigned shift result), so the
        // index is always 0 to 16; for example slot value 20 with modifier 3 gives (20 + 3) % 17 =
        // 6.
        final int classIndex = ((classSlots[encMethodId] & 0xFFFF) + localKeyModifier) % 17;
        final var cachedClass = classCache[classIndex];
        if (cachedClass != null)
        {
            return cachedClass;
        }

        final var clazz = loadClassByIndex(classIndex);
        classCache[classIndex] = clazz;
        return clazz;
    }

    /**
     * Called only from findClass, so index is always in 0..16 and the default branch is not
     * reached from this class.
     */
    private static Class loadClassByIndex(int index)
    {
        try
        {
            return switch (index)
            {
                case 0 -> Class.forName(TableInitWorker.decryptString(""));
                case 1 -> Class.forName(TableInitWorker.decryptString(""));
                case 2 -> Class.forName(TableInitWorker.decryptString(""));
                case 3 -> Class.forName(TableInitWorker.decryptString(""));
                case 4 -> Class.forName(TableInitWorker.decryptString(""));
                case 5 -> Class.forName(TableInitWorker.decryptString(""));
                case 6 -> Class.forName(TableInitWorker.decryptString(""));
                case 7 -> Class.forName(TableInitWorker.decryptString(""));
                case 8 -> Class.forName(TableInitWorker.decryptString(""));
                case 9 -> Class.forName(TableInitWorker.decryptString(""));
                case 10 -> Class.forName(TableInitWorker.decryptString(""));
                case 11 -> Class.forName(TableInitWorker.decryptString(""));
                case 12 -> Class.forName(TableInitWorker.decryptString(""));
                case 13 -> Class.forName(TableInitWorker.decryptString(""));
                case 14 -> Class.forName(TableInitWorker.decryptString(""));
                case 15 -> Class.forName(TableInitWorker.decryptString(""));
                case 16 -> Class.forName(TableInitWorker.decryptString(""));
                default -> throw new NoClassDefFoundError(Integer.toString(index));
            };
        }
        catch (final Throwable e)
        {
            // Class.forName's checked ClassNotFoundException is rethrown unchanged but without a
            // throws clause, so findClass and its callers need no checked handling.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the cached Method for the id's slot, or searches the chosen class hierarchy for a
     * method whose signature hash matches memberHashes for that slot; returns null when nothing
     * matches.
     */
    static Method findMethod(int methodId)
    {
        // Plain int arithmetic, so overflow wraps silently; subtracting the negative constant is
        // the same as adding 395325943.
        final var transformedMethodId = (((methodId + 7114528) ^ xorKey) - -395325943) ^ 0x965741A7;
        final var encMethodId = transformedMethodId + addKey;
        final var localKeyModifier = encMethodId >>> 16; // shift by 16 bits to get the higher half
        // The low half indexes arrays of length 32, so any id whose low half is 32 or more ends in
        // ArrayIndexOutOfBoundsException.
        final var encMethodIdLower = encMethodId & 0xFFFF; // mask to get the lower half

        // Checked before findClass, so a cached method never triggers class loading.
        final var cachedMethod = methodCache[encMethodIdLower];
        if (cachedMethod != null)
        {
            return (Method) cachedMethod;
        }

        var clazz = findClass(encMethodIdLower, localKeyModifier);
        Class originalClazz = clazz;

        int targetHash = memberHashes[encMethodIdLower];

        while (clazz != null)
        {
            // Interfaces are scanned with getMethods (public, including inherited ones); classes
            // with getDeclaredMethods, which includes private members but not inherited ones,
            // hence the superclass walk below.
            for (final Method method : clazz.isInterface() ? clazz.getMethods() : clazz.getDeclaredMethods())
            {
                // The hash is seeded with the high half, then folds in name, "(", parameter type
                // names separated by ",", ")" and the return type name with the multiplier 31; two
                // parameters contribute "(", first, ",", second, ")".
                int hash = localKeyModifier;
                hash = hash * 31 + method.getName().hashCode();

                hash = hash * 31 + '(';
                final Class<?>[] parameterTypes = method.getParameterTypes();
                for (int i = 0; i < parameterTypes.length; i++)
                {
                    final Class<?> parameterType = parameterTypes[i];
                    if (i != 0)
                    {
                        hash = hash * 31 + ',';
                    }
                    hash = hash * 31 + parameterType.getName().hashCode();
                }
                hash = hash * 31 + ')';


                hash = hash * 31 + method.getReturnType().getName().hashCode();

                // One more round adding the seed again; the stored value must equal this final
                // form, not the intermediate hash.
                if (targetHash == (hash * 31 + localKeyModifier))
                {
                    method.setAccessible(true);
                    methodCache[encMethodIdLower] = method;
                    return method;
                }
            }

            // For an interface getSuperclass is null, so the loop ends after one pass.
            clazz = clazz.getSuperclass();
        }

        // try again to find a hidden interface method
        clazz = originalClazz;
        // Second pass over the interfaces directly implemented by each class in the chain, finding
        // methods that were not reached through getDeclaredMethods.
        while (clazz != null)
        {
            for (final Class<?> interfce : clazz.getInterfaces())
            {
                for (final Method method : interfce.getMethods())
                {
                    int hash = localKeyModifier;
                    hash = hash * 31 + method.getName().hashCode();

                    hash = hash * 31 + '(';
                    final Class<?>[] parameterTypes = method.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; i++)
                    {
                        final Class<?> parameterType = parameterTypes[i];
                        if (i != 0)
                        {
                            hash = hash * 31 + ',';
                        }
                        hash = hash * 31 + parameterType.getName().hashCode();
                    }
                    hash = hash * 31 + ')';

                    hash = hash * 31 + method.getReturnType().getName().hashCode();

                    if (targetHash == (hash * 31 + localKeyModifier))
                    {
                        method.setAccessible(true);
                        methodCache[encMethodIdLower] = method;
                        return method;
                    }
                }
            }

            clazz = clazz.getSuperclass();
        }

        // Callers turn null into NoSuchMethodError; nothing is cached on a miss, so a failed
        // lookup repeats the full search.
        return null;
    }

    /**
     * Calls a static method by id; args go to Method.invoke as given, so their count and types
     * must match the resolved signature.
     */
    static Object invokeStatic(int methodId, Object[] args)
    {
        try
        {
            try
            {
                final var method = findMethod(methodId);
                if (method == null)
                {
                    throw new NoSuchMethodError(Integer.toString(methodId));
                }
                return method.invoke(null, args);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflective wrapper so callers see the exception thrown by the target
                // method itself.
                throw e.getTargetException();
            }
        }
        catch (final Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    static Object invokeInstance(Object instance, int methodId, Object[] args)
    {
        try
        {
            try
            {
                final var method = findMethod(methodId);
                if (method == null)
                {
                    throw new NoSuchMethodError(Integer.toString(methodId));
                }
                return method.invoke(instance, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getTargetException();
            }
        }
        catch (final Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Creates an object through the declared constructor whose parameter list hashes to the slot's
     * memberHashes entry.
     */
    static Object newInstance(int constructorId, Object[] args)
    {
        try
        {
            try
            {
                final var transformedMethodId = (((constructorId + 7114528) ^ xorKey) - -395325943) ^ 0x965741A7;
                final var encMethodId = transformedMethodId + addKey;
                final var localKeyModifier = encMethodId >>> 16; // shift by 16 bits to get the higher half
                final var encMethodIdLower = encMethodId & 0xFFFF; // mask to get the lower half

                // Loaded before the cache check, because the search below needs the class.
                var clazz = findClass(encMethodIdLower, localKeyModifier);

                // The slot must hold a Constructor or be empty; a Method or Field cached in the
                // same slot would make this cast throw ClassCastException.
                var constructor = (Constructor<?>) methodCache[encMethodIdLower];
                if (constructor == null)
                {
                    int targetHash = memberHashes[encMethodIdLower];

                    for (final var tmpConstructor : clazz.getDeclaredConstructors())
                    {
                        int hash = localKeyModifier;
                        // Constructors hash only the seed and the parameter list, with no name or
                        // return type, and only the class's own constructors are searched.
                        hash = hash * 31 + '(';
                        final Class<?>[] parameterTypes = tmpConstructor.getParameterTypes();
                        for (int i = 0; i < parameterTypes.length; i++)
                        {
                            final Class<?> parameterType = parameterTypes[i];
                            if (i != 0)
                            {
                                hash = hash * 31 + ',';
                            }
                            hash = hash * 31 + parameterType.getName().hashCode();
                        }
                        hash = hash * 31 + ')';

                        if (targetHash == (hash * 31 + localKeyModifier))
                        {
                            tmpConstructor.setAccessible(true);
                            methodCache[encMethodIdLower] = tmpConstructor;
                            constructor = tmpConstructor;
                            break;
                        }
                    }
                }

                if (constructor == null)
                {
                    // Reports the table slot rather than the caller's constructorId.
                    throw new NoSuchMethodError(Integer.toString(encMethodIdLower));
                }
                return constructor.newInstance(args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getTargetException();
            }
        }
        catch (final Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Field counterpart of findMethod: hashes name, ":" and type name, searches declared fields up
     * the superclass chain, then public interface fields.
     */
    private static Field findField(int fieldId) throws Throwable
    {
        final var transformedFieldId = (((fieldId + 7114528) ^ xorKey) - -395325943) ^ 0x965741A7;
        final var encFieldId = transformedFieldId + addKey;
        final var localKeyModifier = encFieldId >>> 16; // shift by 16 bits to get the higher half
        final var encFieldIdLower = encFieldId & 0xFFFF; // mask to get the lower half

        var clazz = findClass(encFieldIdLower, localKeyModifier);
        Class originalClazz = clazz;
        // Unlike findMethod, the class is resolved before the cache is consulted, so a cache hit
        // still ensures the class is loaded.
        final var cachedClazz = methodCache[encFieldIdLower];

        if (cachedClazz != null)
        {
            return (Field) cachedClazz;
        }

        int targetHash = memberHashes[encFieldIdLower];

        while (clazz != null)
        {
            for (final Field field : clazz.getDeclaredFields())
            {
                int hash = localKeyModifier;
                hash = hash * 31 + field.getName().hashCode();

                hash = hash * 31 + ':';

                hash = hash * 31 + field.getType().getName().hashCode();

                if (targetHash == (hash * 31 + localKeyModifier))
                {
                    field.setAccessible(true);

                    // Clear the final modifier so that static final fields can be set
                    if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
                    {
                        // Reads a declared field of Field whose name comes from decryptString and
                        // writes the field's modifiers without FINAL into it, done before caching
                        // so a cached field has already been through this step.
                        Field modifiersField = Field.class.getDeclaredField(TableInitWorker.decryptString(""));
                        modifiersField.setAccessible(true);
                        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                    }

                    methodCache[encFieldIdLower] = field;
                    return field;
                }
            }

            clazz = clazz.getSuperclass();
        }

        // try again to find an interface field
        clazz = originalClazz;
        // getFields on an interface returns its public constants, including those inherited from
        // superinterfaces.
        while (clazz != null)
        {
            for (final Class<?> interfce : clazz.getInterfaces())
            {
                for (final Field field : interfce.getFields())
                {
                    int hash = localKeyModifier;
                    hash = hash * 31 + field.getName().hashCode();

                    hash = hash * 31 + ':';

                    hash = hash * 31 + field.getType().getName().hashCode();

                    if (targetHash == (hash * 31 + localKeyModifier))
                    {
                        field.setAccessible(true);

                        // Clear the final modifier so that static final fields can be set
                        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
                        {
                            Field modifiersField = Field.class.getDeclaredField(TableInitWorker.decryptString(""));
                            modifiersField.setAccessible(true);
                            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                        }

                        methodCache[encFieldIdLower] = field;
                        return field;
                    }
                }
            }

            clazz = clazz.getSuperclass();
        }

        // Null is turned into NoSuchFieldError by the getters and setters.
        return null;
    }

    /**
     * Passing null as instance reads a static field; an instance of the wrong type makes Field.get
     * throw, rethrown unchecked.
     */
    static Object getFieldValue(Object instance, int fieldId)
    {
        try
        {
            final var field = findField(fieldId);
            if (field == null)
            {
                throw new NoSuchFieldError(Integer.toString(fieldId));
            }
            return field.get(instance);
        }
        catch (final Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike the other entry points this declares Throwable instead of using sneakyThrow, so
     * direct callers must handle it; setStaticField wraps it.
     */
    static void setFieldValue(Object instance, int fieldId, Object newValue) throws Throwable
    {
        final var field = findField(fieldId);
        if (field == null)
        {
            throw new NoSuchFieldError(Integer.toString(fieldId));
        }

        field.set(instance, newValue);
    }

    static Object getStaticField(int fieldId)
    {
        return getFieldValue(null, fieldId);
    }

    static void setStaticField(int fieldId, Object newValue)
    {
        try
        {
            setFieldValue(null, fieldId, newValue);
        }
        catch (final Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so no checked exception needs
     * declaring; the erased cast does nothing at runtime and the original throwable is thrown as
     * is. The return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

    /**
     * Declared after the earlier statics but before the static blocks; initializers run in textual
     * order, so these arrays exist before the blocks below fill them.
     */
    private static final Class[] classCache = new Class[17];
    private static final int[] memberHashes = new int[32];
    private static final short[] classSlots = new short[32];

    static
    {
        final char[] hashEncoded = TableInitWorker.decryptString("").toCharArray();
        for (int i = 0; i < 32; i++)
        {
            // Each entry joins two 16-bit chars, low then high; chars 0x1234 and 0xABCD give
            // 0xABCD1234. The decrypted string needs at least 64 chars or indexing throws.
            memberHashes[i] = hashEncoded[2 * i] | (hashEncoded[(2 * i) + 1] << 16);
        }
    }

    static
    {
        final char[] staticEncoded = TableInitWorker.decryptString("").toCharArray();
        for (int i = 0; i < 32; i++)
        {
            // Each char is narrowed to short, so values above 0x7FFF become negative; findClass
            // masks with 0xFFFF to restore the unsigned value.
            classSlots[i] = (short) staticEncoded[i];
        }
    }
}
