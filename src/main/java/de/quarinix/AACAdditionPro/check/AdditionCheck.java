package de.quarinix.AACAdditionPro.check;

import de.quarinix.AACAdditionPro.AdditionHackType;

import java.util.HashSet;

public interface AdditionCheck
{
    /**
     * @return the name of this check used in the config.
     */
    default String getConfigName()
    {
        return getHackType().getConfigString();
    }

    /**
     * Gets the type of this check.
     *
     * @return the {@link de.quarinix.AACAdditionPro.AdditionHackType} of this check.
     */
    AdditionHackType getHackType();

    void reset();

    HashSet getFlaggedEntries();
}
