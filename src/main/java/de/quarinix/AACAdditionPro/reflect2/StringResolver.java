package de.quarinix.AACAdditionPro.reflect2;

final class StringResolver
{
    // Stand-in: ReflectionBridge's own decoder is not in the tree (AesCipher runs through ReflectionBridge); gives back its argument unchanged.
    static String resolve(String s)
    {
        return s;
    }
}
