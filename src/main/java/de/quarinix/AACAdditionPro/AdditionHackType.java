package de.quarinix.AACAdditionPro;

/**
 * The kinds of checks; each check names its own. The other checks read theirs through hidden keys.
 */
public enum AdditionHackType
{
    INVENTORY,
    SPEED,
    SPRINT_MOVE,
    CLIMB,
    SCAFFOLD,
    VISIBILITY;

    /**
     * @return the name of this type as the config uses it.
     */
    public String getConfigString()
    {
        return this.name().toLowerCase();
    }
}
