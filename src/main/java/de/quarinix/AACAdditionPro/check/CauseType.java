package de.quarinix.AACAdditionPro.check;

/**
 * The damage causes a check tells apart; crypto/CauseIndexTable maps them to switch cases 1 and 2.
 * The constants are reached only through hidden keys, so their names are not in the tree.
 */
public enum CauseType
{
    FIRST,
    SECOND
}
