/*
 * Unchecked exception that records which AdditionHackType it concerns; its message comes from
 * decrypt. getAdditionHackType returns whatever a ReflectionBridge field lookup on this instance
 * yields, cast to that type.
 */
package de.quarinix.AACAdditionPro.exceptions;

import de.quarinix.AACAdditionPro.AdditionHackType;

public class NoViolationLevelException extends RuntimeException
{
    private final AdditionHackType additionHackType;

    public NoViolationLevelException(final AdditionHackType additionHackType)
    {
        super(NoViolationLevelException$NeuralNetworkException.decrypt(""));
        this.additionHackType = additionHackType;
    }

    public AdditionHackType getAdditionHackType()
    {
        return (AdditionHackType) ReflectionBridge.getFieldValue(this, 429192887);
    }
}
