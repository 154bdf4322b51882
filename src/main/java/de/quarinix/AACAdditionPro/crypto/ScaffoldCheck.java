package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;
import de.quarinix.AACAdditionPro.check.movement.BlockHistory;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.data.PlayerSessionListener;
import de.quarinix.AACAdditionPro.reflection.NeighborChecker;
import de.quarinix.AACAdditionPro.reflection.sample.PlacementSample;

import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Records each placed block in the player's block histories and flags when a full history places too fast.
 */
public final class ScaffoldCheck extends AbstractAdditionCheck
{
    // A history holding more samples than this is scored.
    private static final int HISTORY_SIZE = 3;
    // The least score (mean time between two placements in milliseconds) that is not flagged.
    private static final double MINIMUM_SCORE = 150;

    public ScaffoldCheck()
    {
        super(AdditionHackType.SCAFFOLD, 1, 100L);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(final BlockPlaceEvent event)
    {
        final PlayerCheckData data = PlayerSessionListener.findSession(event.getPlayer().getUniqueId());
        if (data == null) {
            return;
        }

        final PlacementSample sample = new PlacementSample(event.getBlockPlaced(), System.currentTimeMillis(), NeighborChecker.countNeighbors(event.getBlockPlaced(), false));
        for (final BlockHistory history : new BlockHistory[]{data.getSpacingCheck(), data.getHistoryCheck()}) {
            // Only blocks placed side by side with the last one stay in a history; getScore empties it.
            if (history.addAndCheck(sample, HISTORY_SIZE, true) && history.getScore() < MINIMUM_SCORE) {
                this.flagViolation(data.getPlayer(), 1, () -> event.setCancelled(true), () -> {});
            }
        }
    }
}
