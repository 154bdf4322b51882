package de.quarinix.AACAdditionPro.checks.visibility;

/**
 * How the visibility check hides a player; crypto/IndyBridge maps them to switch cases 1 to 3.
 * EQUIPMENT: packet/entity/EntityHidingCheck, DESTROY: packet/entity/PacketEntityDestroyer, NONE: nothing is hidden.
 */
public enum CheckType
{
    EQUIPMENT,
    DESTROY,
    NONE
}
