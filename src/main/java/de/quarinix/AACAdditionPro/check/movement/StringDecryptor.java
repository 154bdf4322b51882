package de.quarinix.AACAdditionPro.check.movement;

final class StringDecryptor {

    // Stand-in: the real decoder of this package is not in the tree; gives back its argument unchanged.
    static String decrypt(String s) {
        return s;
    }
}
