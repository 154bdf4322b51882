package de.quarinix.AACAdditionPro.crypto4;

final class ClassNameProvider
{
    // Stand-in: the real decoder of this package is not in the tree; gives back its argument unchanged.
    static String lookup(String s)
    {
        return s;
    }
}
