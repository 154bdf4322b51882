package de.quarinix.AACAdditionPro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.comphenix.protocol.ProtocolLibrary;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import standin.StandInServer;

/**
 * The start: the stand-in server loads the plug-in from plugin.yml and enables it.
 */
public class StartTest
{
    @Test
    public void onEnableStopsAtTheFirstCheckHiddenLink()
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        final StandInServer server;
        try {
            server = StandInServer.start();
        } finally {
            System.setOut(out);
        }

        final AACAdditionPro plugin = (AACAdditionPro) server.getPlugin();
        assertSame(plugin, AACAdditionPro.getInstance());
        assertSame(ProtocolLibrary.getProtocolManager(), plugin.protocolManager);
        assertFalse(plugin.isStarted());
        // The first check CheckRegistry creates builds its ViolationLevelManager, whose call sites have blank names.
        final String log = printed.toString();
        assertTrue(log, log.contains("Error occurred while enabling AACAdditionPro"));
        assertTrue(log, log.contains("at de.quarinix.AACAdditionPro.reflection2.ViolationLevelManager.<init>"));
        assertTrue(log, log.contains("at de.quarinix.AACAdditionPro.check.CheckRegistry.registerChecks"));
    }
}
