package de.quarinix.AACAdditionPro.crypto;

import de.quarinix.AACAdditionPro.AdditionHackType;
import de.quarinix.AACAdditionPro.check.AbstractAdditionCheck;

/**
 * Created and registered by CheckRegistry like the other checks; the tree holds no detection for it.
 */
public final class ClimbCheck extends AbstractAdditionCheck
{
    public ClimbCheck()
    {
        super(AdditionHackType.CLIMB, 1, 100L);
    }
}
