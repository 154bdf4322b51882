package de.quarinix.AACAdditionPro.check.movement;

/**
 * Holds one per-player integer taken from a packet; 0 means nothing is stored yet.
 */
public final class CheckWindow
{
    public int value;
}
