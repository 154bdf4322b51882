package de.quarinix.AACAdditionPro.data;

import de.quarinix.AACAdditionPro.check.movement.BlockHistory;

/**
 * Block history score: the mean time gap between consecutive placement samples taken off the
 * stack.
 */
final class HistoryCheck extends BlockHistory
{
    HistoryCheck(PlayerCheckData owner)
    {
    }

    @Override
    public double getScore()
    {
        return averageDistance();
    }
}
