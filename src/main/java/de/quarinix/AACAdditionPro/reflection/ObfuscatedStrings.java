package de.quarinix.AACAdditionPro.reflection;

final class ObfuscatedStrings
{
    // Stand-in: MemberResolver's own decoder is not in the tree (AesCipher runs through MemberResolver); gives back its argument unchanged.
    static String decode(String s)
    {
        return s;
    }
}
