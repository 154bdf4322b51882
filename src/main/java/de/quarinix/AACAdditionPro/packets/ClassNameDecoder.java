package de.quarinix.AACAdditionPro.packets;

final class ClassNameDecoder {

    // Stand-in: the real decoder of this package is not in the tree; gives back its argument unchanged.
    static String decode(String s) {
        return s;
    }
}
