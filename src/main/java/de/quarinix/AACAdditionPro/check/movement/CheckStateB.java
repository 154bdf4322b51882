package de.quarinix.AACAdditionPro.check.movement;

/**
 * Per-player state holder of a check; nothing in the tree reads or writes it.
 */
public final class CheckStateB
{
}
