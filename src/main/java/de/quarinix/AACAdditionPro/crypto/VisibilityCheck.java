package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AACAdditionPro;
import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;
import de.quarinix.AACAdditionPro.checks.visibility.CheckType;
import de.quarinix.AACAdditionPro.crypto4.BlockRaycast;
import de.quarinix.AACAdditionPro.data.PlayerCheckData;
import de.quarinix.AACAdditionPro.data.PlayerSessionListener;
import de.quarinix.AACAdditionPro.packet.entity.EntityHidingCheck;
import de.quarinix.AACAdditionPro.packet.entity.PacketEntityDestroyer;
import de.quarinix.AACAdditionPro.visibility.EntityVisibility;

import java.util.HashSet;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Hides from each player the other players it cannot see and shows them again when it can, with the strategy the setting
 * {@code <config name>.strategy} chooses.
 */
public final class VisibilityCheck extends AbstractAdditionCheck
{
    private EntityVisibility strategy;

    public VisibilityCheck()
    {
        super(AdditionHackType.VISIBILITY, 1, 100L);
    }

    @Override
    public void reset()
    {
        switch (IndyBridge.ordinals[CheckType.valueOf(AACAdditionPro.getInstance().getConfig().getString(this.getConfigName() + ".strategy")).ordinal()]) {
            case 1:
                this.strategy = new EntityHidingCheck();
                break;
            case 2:
                this.strategy = new PacketEntityDestroyer();
                break;
            default:
                return;
        }
        AACAdditionPro.getInstance().getServer().getScheduler().scheduleSyncRepeatingTask(AACAdditionPro.getInstance(), this::updateVisibility, 0L, 1L);
    }

    private void updateVisibility()
    {
        // Line of sight goes both ways, so each pair of players is looked at once.
        final HashSet<PlayerPair> pairs = new HashSet<>();
        for (final Object first : PlayerSessionListener.getSessions()) {
            for (final Object second : PlayerSessionListener.getSessions()) {
                if (first != second && pairs.add(new PlayerPair((PlayerCheckData) first, (PlayerCheckData) second))) {
                    final Player one = ((PlayerCheckData) first).getPlayer();
                    final Player other = ((PlayerCheckData) second).getPlayer();
                    final boolean visible = canSee(one.getLocation(), other.getLocation());
                    this.update(one, other, visible);
                    this.update(other, one, visible);
                }
            }
        }
    }

    private void update(final Player observer, final Player watched, final boolean visible)
    {
        if (visible) {
            this.strategy.refreshEntity(observer, watched);
        } else {
            this.strategy.onEntityUpdate(observer, watched);
        }
    }

    /**
     * @return whether no solid, occluding block stands between the two locations.
     */
    private static boolean canSee(final Location from, final Location to)
    {
        return from.getWorld() == to.getWorld()
               && BlockRaycast.raycastDistance(from, new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ())) == 0.0D;
    }
}
