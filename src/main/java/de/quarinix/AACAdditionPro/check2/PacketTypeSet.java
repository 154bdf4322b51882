package de.quarinix.AACAdditionPro.check2;

import java.util.HashSet;

import de.quarinix.AACAdditionPro.util.packets.PacketKind;

final class PacketTypeSet extends HashSet {
    MovementCheck2 holder;

    /**
     * Fills the set with five packet kinds fetched by numeric id at construction. A kind fetched
     * twice is kept only once, as in any set.
     */
    PacketTypeSet(MovementCheck2 check) {
        this.add((PacketKind) ReflectionLookup.getStaticField(588879793));
        this.add((PacketKind) ReflectionLookup.getStaticField(1369872302));
        this.add((PacketKind) ReflectionLookup.getStaticField(205297583));
        this.add((PacketKind) ReflectionLookup.getStaticField(1265866660));
        this.add((PacketKind) ReflectionLookup.getStaticField(58300325));
    }
}
