package de.quarinix.AACAdditionPro.crypto3;

import java.lang.reflect.Method;

/**
 * Resolves the methods this package reaches by int key.
 * Stand-in: the resolver and its key tables are not in the tree, so every lookup throws an error naming the key.
 */
final class MemberResolver
{
    static Method resolve(final int key)
    {
        throw new NoSuchMethodError(Integer.toString(key));
    }
}
