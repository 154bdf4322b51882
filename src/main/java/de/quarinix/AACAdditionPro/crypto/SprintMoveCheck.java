package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;

/**
 * Created and registered by CheckRegistry like the other checks; the tree holds no detection for it.
 */
public final class SprintMoveCheck extends AbstractAdditionCheck
{
    public SprintMoveCheck()
    {
        super(AdditionHackType.SPRINT_MOVE, 1, 100L);
    }
}
