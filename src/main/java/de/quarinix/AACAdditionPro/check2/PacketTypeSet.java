/*
 * Holds five RelativeFlag values in a HashSet, filled by the constructor from static fields that
 * AccessHelper finds by numeric id; a field of another type fails the cast with
 * ClassCastException.
 */
package de.quarinix.AACAdditionPro.check2;

import java.util.HashSet;

import de.quarinix.AACAdditionPro.packets.RelativeFlag;

final class PacketTypeSet extends HashSet {
    MovementCheck2 holder;

    PacketTypeSet(MovementCheck2 check) {
        this.add((RelativeFlag) AccessHelper.getStaticField(588879793));
        this.add((RelativeFlag) AccessHelper.getStaticField(1369872302));
        this.add((RelativeFlag) AccessHelper.getStaticField(205297583));
        this.add((RelativeFlag) AccessHelper.getStaticField(1265866660));
        this.add((RelativeFlag) AccessHelper.getStaticField(58300325));
    }
}
