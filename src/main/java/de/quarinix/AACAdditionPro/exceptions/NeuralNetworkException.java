/*
 * Unchecked exception that only passes its message on to RuntimeException.
 */
package de.quarinix.AACAdditionPro.exceptions;

public class NeuralNetworkException extends RuntimeException
{
    public NeuralNetworkException(final String message)
    {
        super(message);
    }
}
