package de.quarinix.AACAdditionPro.crypto;

import java.lang.reflect.Method;

/**
 * Resolves the fields, methods and constructors this package reaches by int key.
 * Stand-in: the resolver and its key tables are not in the tree, so every lookup throws an error naming the key.
 */
final class CallDispatcher
{
    static Object getField(final int key)
    {
        throw new NoSuchFieldError(Integer.toString(key));
    }

    static Object getField(final Object instance, final int key)
    {
        throw new NoSuchFieldError(Integer.toString(key));
    }

    static void setField(final int key, final Object value)
    {
        throw new NoSuchFieldError(Integer.toString(key));
    }

    static void setField(final Object instance, final int key, final Object value)
    {
        throw new NoSuchFieldError(Integer.toString(key));
    }

    static Method findMethod(final int key)
    {
        throw new NoSuchMethodError(Integer.toString(key));
    }

    static Object invokeStatic(final int key, final Object[] arguments)
    {
        throw new NoSuchMethodError(Integer.toString(key));
    }

    static Object invokeVirtual(final Object instance, final int key, final Object[] arguments)
    {
        throw new NoSuchMethodError(Integer.toString(key));
    }

    static Object newInstance(final int key, final Object[] arguments)
    {
        throw new NoSuchMethodError(Integer.toString(key));
    }
}
