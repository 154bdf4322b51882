package de.quarinix.AACAdditionPro;

import de.quarinix.AACAdditionPro.check2.HeldItemPacketListener;
import de.quarinix.AACAdditionPro.check2.MovementCheck;
import de.quarinix.AACAdditionPro.check2.MovementCheck2;
import de.quarinix.AACAdditionPro.check2.SprintSneakPacketCheck;
import de.quarinix.AACAdditionPro.data.PlayerSessionListener;

import org.junit.Test;

/**
 * Player data and the packet checks: where each job stops.
 */
public class PlayerDataAndPacketChecksTest
{
    @Test
    public void sessionListenerStopsAtTheDataResolver()
    {
        Stops.at("de.quarinix.AACAdditionPro.data.CallDispatcher.<clinit>", PlayerSessionListener::new);
    }

    @Test
    public void heldItemSprintSneakAndProbeChecksStopAtTheCheck2Resolver()
    {
        Stops.at("de.quarinix.AACAdditionPro.check2.AccessHelper.<clinit>", HeldItemPacketListener::new);
        Stops.at("de.quarinix.AACAdditionPro.check2.AccessHelper.<clinit>", SprintSneakPacketCheck::new);
        Stops.at("de.quarinix.AACAdditionPro.check2.AccessHelper.<clinit>", MovementCheck2::new);
    }

    @Test
    public void positionCheckStopsAtThePluginCallSiteOfItsBase()
    {
        Stops.at("de.quarinix.AACAdditionPro.check.ViolationListener.getPluginInstance", MovementCheck::new);
    }
}
