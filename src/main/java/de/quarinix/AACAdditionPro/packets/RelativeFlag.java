package de.quarinix.AACAdditionPro.packets;

/**
 * The values of a position-look packet that are relative to the player's current position and look
 * instead of absolute ones.
 */
public enum RelativeFlag
{
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
