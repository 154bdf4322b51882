package de.quarinix.AACAdditionPro.network;

/**
 * Whether a neuron added to a {@link NeuralNetwork} is fed with values or gives out results.
 */
public enum MetricKind {
    INPUT,
    OUTPUT
}
