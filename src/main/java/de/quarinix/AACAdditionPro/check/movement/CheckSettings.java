package de.quarinix.AACAdditionPro.check.movement;

import de.quarinix.AACAdditionPro.data.PlayerCheckData;

/**
 * Tells whether a player's data has existed for longer than a given time.
 */
public final class CheckSettings
{
    private final PlayerCheckData checkData;

    public CheckSettings(PlayerCheckData checkData)
    {
        this.checkData = checkData;
    }

    /**
     * @param time time span added to the time the player's data was created (the join time).
     *
     * @return true if that sum lies before the current time
     */
    public boolean isPastJoin(final long time)
    {
        // The timer is read here, not in the constructor, which runs before PlayerCheckData sets it.
        return checkData.getTimer().isExpired(time);
    }
}
