package de.quarinix.AACAdditionPro.check2;

final class TextHelper {

    // Stand-in: the real decoder of AccessHelper is not in the tree (StringCipher builds its tables through AccessHelper); gives back its argument unchanged.
    static String decode(String s) {
        return s;
    }
}
