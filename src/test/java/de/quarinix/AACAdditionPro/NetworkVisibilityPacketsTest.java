package de.quarinix.AACAdditionPro;

import de.quarinix.AACAdditionPro.network.MetricKind;
import de.quarinix.AACAdditionPro.network.NeuralNetwork;
import de.quarinix.AACAdditionPro.packet.entity.EntityHidingCheck;
import de.quarinix.AACAdditionPro.packet.entity.PacketEntityDestroyer;
import de.quarinix.AACAdditionPro.packets.PositionLookPacket;

import org.junit.Test;

/**
 * The neural network, the visibility strategies and the packet wrappers: where each job stops.
 */
public class NetworkVisibilityPacketsTest
{
    @Test
    public void networkIsBuiltAndStopsAtItsResolverWhenANeuronIsAdded()
    {
        final NeuralNetwork network = new NeuralNetwork();
        Stops.at("de.quarinix.AACAdditionPro.network.MemberAccessor.<clinit>", () -> network.addNeuron("", MetricKind.INPUT));
    }

    @Test
    public void positionPacketStopsAtThePacketsResolver()
    {
        Stops.at("de.quarinix.AACAdditionPro.packets.ReflectionHelper.<clinit>", PositionLookPacket::new);
    }

    @Test
    public void visibilityStrategiesStopBeforeTheyListen()
    {
        Stops.at("de.quarinix.AACAdditionPro.visibility.EntityVisibility.createTable", EntityHidingCheck::new);
        Stops.at("de.quarinix.AACAdditionPro.packet.entity.ReflectiveAccess.<clinit>", PacketEntityDestroyer::new);
    }
}
