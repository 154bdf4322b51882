package de.quarinix.AACAdditionPro.crypto3;

final class StringDecryptor
{
    // Stand-in: the real decoder of this package is not in the tree; gives back its argument unchanged.
    static String decrypt(String s)
    {
        return s;
    }
}
