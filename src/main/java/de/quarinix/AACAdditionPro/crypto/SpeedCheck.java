package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;

/**
 * Created and registered by CheckRegistry like the other checks; the tree holds no detection for it.
 */
public final class SpeedCheck extends AbstractAdditionCheck
{
    public SpeedCheck()
    {
        super(AdditionHackType.SPEED, 1, 100L);
    }
}
