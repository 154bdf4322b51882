package de.quarinix.AACAdditionPro.network;

/**
 * The activation applied to the values a {@link NeuralNetwork} gives out; the function itself is reached through a call site.
 */
public enum ActivationType {
    DEFAULT
}
