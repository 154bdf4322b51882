/*
 * Turns an encoded int route key into a reflective method, constructor or field, then invokes,
 * instantiates, reads or writes it. Each key is unscrambled with the two offsets into an ordinal
 * and a route index. The index picks an owner class slot, a cache entry and an expected signature
 * hash. Candidate members are hashed from their names and type names, with the ordinal mixed in,
 * and the first match is made accessible and cached in memberCache. The caches are shared static
 * arrays, filled lazily and never cleared. A route index must always be used for one member kind,
 * because its cache entry is cast to Method, Constructor or Field.
 */
package de.quarinix.AACAdditionPro.packet.entity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Resolves methods, constructors and fields from an encoded {@code int} route key by
 * matching a hash of each candidate's signature, caches what it finds, and reads,
 * writes or invokes it reflectively.
 */
final class ReflectiveAccess {

    /** Cache of resolved {@link Method}, {@link Field} or {@link Constructor} per route index. */
    private static final Object[] memberCache = new Object[50];
    /** Cache of loaded owner classes per class slot. */
    private static final Class[] classCache = new Class[14];
    /** Expected signature hash per route index, packed as two chars each. */
    private static final int[] signatureHashes;
    /**
     * Base class slot per route index; resolveClass adds the ordinal to it, modulo 14.
     */
    private static final short[] classIndexes;
    /**
     * Both offsets enter every route-key decoding, so every lookup depends on this class
     * initialising without a parse failure.
     */
    private static final int offsetA = Integer.parseInt(CipherTableBuilder.decryptCallerA(""));
    private static final int offsetB = Integer.parseInt(CipherTableBuilder.decryptCallerA(""));

    static {
        // Needs at least 100 chars; each pair gives the low then the high 16 bits, e.g. chars
        // 0x1234 and 0x0001 pack to 0x00011234.
        char[] sigChars = CipherTableBuilder.decryptCallerA("").toCharArray();
        signatureHashes = new int[50];
        for (int i = 0; i < signatureHashes.length; i++) {
            signatureHashes[i] = sigChars[ 2 * i ] | sigChars[ 2 * i + 1 ] << 16;
        }

        // Needs at least 50 chars; the short cast can make values negative, which is why
        // resolveClass masks them with 0xFFFF.
        char[] classChars = CipherTableBuilder.decryptCallerA("").toCharArray();
        classIndexes = new short[50];
        for (int i = 0; i < classIndexes.length; i++) {
            classIndexes[ i ] = (short) classChars[ i ];
        }
    }

    private static Class resolveClass(int routeIndex, int ordinal) {
        // Both terms are non-negative, so the slot is always 0..13; e.g. a base of 12 and an
        // ordinal of 5 give (12 + 5) % 14 = 3.
        int slot = ((classIndexes[ routeIndex ] & 0xFFFF) + ordinal) % 14;
        Class cached = classCache[ slot ];
        if (cached != null) {
            return cached;
        }

        Class loaded = loadClass(slot);
        classCache[ slot ] = loaded;
        return loaded;
    }

    private static Class loadClass(int slot) {
        try {
            // Each slot names one owner class.
            String fqcn;
            // The default branch cannot be reached from resolveClass, since its slot is always
            // within 0..13.
            switch (slot) {
                case 0:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 1:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 2:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 3:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 4:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 5:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 6:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 7:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 8:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 9:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 10:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 11:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 12:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                case 13:
                    fqcn = CipherWorker.decryptStringFromCaller("");
                    break;
                default:
                    throw new NoClassDefFoundError(Integer.toString(slot));
            }
            return Class.forName(fqcn);
        } catch (Throwable t) {
            // Any failure, such as ClassNotFoundException or an initialiser error, escapes
            // unchecked to the caller.
            throw sneakyThrow(t);
        }
    }

    /**
     * Resolves the indexed {@link Method}: first through the class and its superclasses,
     * then through their interfaces, and caches it. Returns null when no member matches
     * the signature hash.
     */
    static Method findMethod(int routeKey) {
        // Decode the route key into the class ordinal (high 16 bits) and member slot (low 16 bits).
        int reversed = ((routeKey - 24158749 ^ offsetA) + 475948422 ^ 0x4ffe4105) - offsetB;
        // Unsigned shift keeps the ordinal in 0..65535; the index must be below 50 or the array
        // reads throw.
        int ordinal = reversed >>> 16;
        int routeIndex = reversed & 0xFFFF;

        // The cache is checked before the class is resolved, so the owner class is loaded only on
        // the first lookup of an index.
        Method cached = (Method) memberCache[ routeIndex ];
        if (cached != null) {
            return cached;
        }

        Class origin;
        int expectedSignature;
        {
            Class owner = resolveClass(routeIndex, ordinal);
            origin = owner;
            expectedSignature = signatureHashes[ routeIndex ];

            // Search the class and its superclasses: all public methods for interfaces,
            // declared methods otherwise.
            while (owner != null) {
                // For an interface, getSuperclass returns null, so the loop makes a single pass,
                // using getMethods to include inherited interface methods.
                Method[] members = owner.isInterface() ? owner.getMethods() : owner.getDeclaredMethods();
                for (Method method : members) {
                    // Hashes the text name(type,type)return in the style of String.hashCode,
                    // seeded with the ordinal, which is mixed in again at the end. For a method
                    // with no parameters: 31 * (31 * (31 * (ordinal * 31 + nameHash) + '(') + ')')
                    // + returnHash, then times 31 plus ordinal.
                    int hash = 31 * (ordinal * 31 + method.getName().hashCode()) + '(';
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; i++) {
                        Class<?> type = parameterTypes[ i ];
                        if (i != 0) {
                            hash = hash * 31 + ',';
                        }
                        hash = hash * 31 + type.getName().hashCode();
                    }

                    hash = 31 * (31 * hash + ')') + method.getReturnType().getName().hashCode();
                    // The first match wins, so a subclass method is found before one with the same
                    // signature in a superclass.
                    if (expectedSignature == hash * 31 + ordinal) {
                        return cache(routeIndex, method);
                    }
                }

                owner = owner.getSuperclass();
            }
        }

        // Then search the interfaces of the class and its superclasses.
        Class walker = origin;
        // Reached only when no class in the chain matched. Only each class's direct interfaces are
        // walked, but getMethods on them also covers their superinterfaces.
        while (walker != null) {
            for (Class<?> iface : walker.getInterfaces()) {
                for (Method method : iface.getMethods()) {
                    int hash = 31 * (ordinal * 31 + method.getName().hashCode()) + '(';
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; i++) {
                        Class<?> type = parameterTypes[ i ];
                        if (i != 0) {
                            hash = hash * 31 + ',';
                        }
                        hash = hash * 31 + type.getName().hashCode();
                    }

                    hash = 31 * (31 * hash + ')') + method.getReturnType().getName().hashCode();
                    if (expectedSignature == hash * 31 + ordinal) {
                        return cache(routeIndex, method);
                    }
                }
            }

            walker = walker.getSuperclass();
        }
        // Callers turn this null into NoSuchMethodError.
        return null;
    }

    private static Method cache(int routeIndex, Method method) {
        // Accessibility is set before caching, so every cached method can be invoked even if it is
        // private or protected.
        method.setAccessible(true);
        memberCache[ routeIndex ] = method;
        return method;
    }

    /** Resolves the indexed {@link Method} and invokes it {@code static}, unwrapping any member exception. */
    static Object invokeStatic(int routeKey, Object[] args) {
        try {
            try {
                Method method = findMethod(routeKey);
                if (method == null) {
                    throw new NoSuchMethodError(Integer.toString(routeKey));
                }
                // A null receiver is used for static methods; a wrong argument count or type
                // raises IllegalArgumentException, which is rethrown unchecked.
                return method.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Rethrow the member's own exception instead of the reflective wrapper.
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Resolves the indexed {@link Method} and invokes it against {@code target}, unwrapping any member exception. */
    static Object invokeVirtual(Object target, int routeKey, Object[] args) {
        try {
            try {
                Method method = findMethod(routeKey);
                if (method == null) {
                    throw new NoSuchMethodError(Integer.toString(routeKey));
                }
                // Target must be an instance of the declaring class; a null target on an instance
                // method throws NullPointerException.
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrow the member's own exception instead of the reflective wrapper.
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Resolves the indexed constructor and instantiates it, unwrapping any member exception. */
    static Object newInstance(int routeKey, Object[] args) {
        try {
            try {
                // Same key decoding as in findMethod.
                int reversed = ((routeKey - 24158749 ^ offsetA) + 475948422 ^ 0x4ffe4105) - offsetB;
                int ordinal = reversed >>> 16;
                int routeIndex = reversed & 0xFFFF;
                // Unlike findMethod, the owner class is resolved even when the constructor is
                // already cached.
                Class owner = resolveClass(routeIndex, ordinal);

                Constructor constructor = (Constructor) memberCache[ routeIndex ];
                if (constructor == null) {
                    int expectedSignature = signatureHashes[ routeIndex ];

                    // Only the owner's own constructors are scanned, since constructors are not
                    // inherited.
                    for (Constructor candidate : owner.getDeclaredConstructors()) {
                        // Constructor hashes omit the name and return type: the ordinal seed, '(',
                        // the parameter type names, ')', then times 31 plus the ordinal.
                        int hash = ordinal * 31 + '(';
                        Class<?>[] parameterTypes = candidate.getParameterTypes();
                        for (int i = 0; i < parameterTypes.length; i++) {
                            Class<?> type = parameterTypes[ i ];
                            if (i != 0) {
                                hash = hash * 31 + ',';
                            }
                            hash = hash * 31 + type.getName().hashCode();
                        }

                        if (expectedSignature == (31 * hash + ')') * 31 + ordinal) {
                            constructor = candidate;
                            constructor.setAccessible(true);
                            memberCache[ routeIndex ] = constructor;
                            break;
                        }
                    }
                }

                if (constructor == null) {
                    // The error message carries the decoded route index, not the raw key.
                    throw new NoSuchMethodError(Integer.toString(routeIndex));
                }
                // A constructor's own exception arrives wrapped in InvocationTargetException and
                // is unwrapped below.
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Checked reflection exceptions propagate through the throws clause; callers decide whether to
     * rethrow them unchecked.
     */
    private static Field findField(int routeKey) throws Throwable {
        int reversed = ((routeKey - 24158749 ^ offsetA) + 475948422 ^ 0x4ffe4105) - offsetB;
        int ordinal = reversed >>> 16;
        int routeIndex = reversed & 0xFFFF;
        Class origin;
        int expectedSignature;
        {
            Class owner = resolveClass(routeIndex, ordinal);
            origin = owner;

            // Here the cache is checked only after resolveClass, so the owner class is loaded even
            // on a cache hit.
            Field cached = (Field) memberCache[ routeIndex ];
            if (cached != null) {
                return cached;
            }

            expectedSignature = signatureHashes[ routeIndex ];

            while (owner != null) {
                for (Field candidate : owner.getDeclaredFields()) {
                    // The field hash covers the text name:type, with the ordinal as both seed and
                    // suffix.
                    int hash = ordinal * 31 + candidate.getName().hashCode();
                    hash = 31 * (31 * hash + ':') + candidate.getType().getName().hashCode();
                    if (expectedSignature == 31 * hash + ordinal) {
                        candidate.setAccessible(true);
                        // Clear the final flag of static final fields so they can be written.
                        if (Modifier.isStatic(candidate.getModifiers()) && Modifier.isFinal(candidate.getModifiers())) {
                            // Looks up a private member of Field by a decoded name and rewrites
                            // the candidate's modifier bits. This happens once per field, because
                            // the result is cached.
                            Field modifiers = Field.class.getDeclaredField(CipherWorker.decryptStringFromCaller(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(candidate, candidate.getModifiers() & ~Modifier.FINAL);
                        }
                        memberCache[ routeIndex ] = candidate;
                        return candidate;
                    }
                }

                owner = owner.getSuperclass();
            }
        }

        Class walker = origin;
        while (walker != null) {
            for (Class<?> iface : walker.getInterfaces()) {
                // getFields on an interface returns its public constants, including those of
                // superinterfaces.
                for (Field candidate : iface.getFields()) {
                    int hash = ordinal * 31 + candidate.getName().hashCode();
                    hash = 31 * (31 * hash + ':') + candidate.getType().getName().hashCode();
                    if (expectedSignature == 31 * hash + ordinal) {
                        candidate.setAccessible(true);
                        if (Modifier.isStatic(candidate.getModifiers()) && Modifier.isFinal(candidate.getModifiers())) {
                            Field modifiers = Field.class.getDeclaredField(CipherWorker.decryptStringFromCaller(""));
                            modifiers.setAccessible(true);
                            modifiers.setInt(candidate, candidate.getModifiers() & ~Modifier.FINAL);
                        }
                        memberCache[ routeIndex ] = candidate;
                        return candidate;
                    }
                }
            }

            walker = walker.getSuperclass();
        }
        return null;
    }

    static Object getFieldValue(Object target, int routeKey) {
        try {
            Field field = findField(routeKey);
            if (field == null) {
                throw new NoSuchFieldError(Integer.toString(routeKey));
            }
            // The target is ignored for static fields; for an instance field a null target throws
            // NullPointerException.
            return field.get(target);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike the getter, this declares Throwable instead of rethrowing unchecked;
     * setStaticFieldValue adds that wrapping.
     */
    static void setFieldValue(Object target, int routeKey, Object value) throws Throwable {
        Field field = findField(routeKey);
        if (field == null) {
            throw new NoSuchFieldError(Integer.toString(routeKey));
        }
        // Primitive fields are unboxed from value; a type mismatch raises
        // IllegalArgumentException.
        field.set(target, value);
    }

    static Object getStaticFieldValue(int routeKey) {
        // A null target only works when the route key resolves to a static field.
        return getFieldValue(null, routeKey);
    }

    static void setStaticFieldValue(int routeKey, Object value) {
        try {
            setFieldValue(null, routeKey, value);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows {@code t} without a declared checked-exception wrap; never returns. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased, so no check runs and a checked exception passes through
        // undeclared. The RuntimeException return type lets callers write throw sneakyThrow(t),
        // which ends their control flow.
        throw (T) t;
    }
}
