package de.quarinix.AACAdditionPro.reflection;

final class StringDecoder
{
    // Stand-in: MemberResolver's own decoder is not in the tree (AesCipher runs through MemberResolver); gives back its argument unchanged.
    static String decode(String s)
    {
        return s;
    }
}
