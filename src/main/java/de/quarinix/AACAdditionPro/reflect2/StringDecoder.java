package de.quarinix.AACAdditionPro.reflect2;

final class StringDecoder
{
    // Stand-in: ReflectionBridge's own decoder is not in the tree (AesCipher runs through ReflectionBridge); gives back its argument unchanged.
    static String decode(String s)
    {
        return s;
    }
}
