package de.quarinix.AACAdditionPro.reflection.access;

final class ObfuscatedNames
{
    // Stand-in: the real decoder of this package is not in the tree; gives back its argument unchanged.
    static String decodeName(String s)
    {
        return s;
    }
}
