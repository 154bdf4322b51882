package de.quarinix.AACAdditionPro.data;

final class NameDecoder {

    // Stand-in: the real decoder of this package is not in the tree; gives back its argument unchanged.
    static String decode(String s) {
        return s;
    }
}
