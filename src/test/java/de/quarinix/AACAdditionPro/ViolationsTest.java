package de.quarinix.AACAdditionPro;

import de.quarinix.AACAdditionPro.api.AACAdditionProApi;
import de.quarinix.AACAdditionPro.exceptions.NoViolationLevelException;
import de.quarinix.AACAdditionPro.reflect.ViolationCommandRunner;
import de.quarinix.AACAdditionPro.reflection.PlaceholderCallSites;

import org.junit.Test;

import standin.StandInServer;

/**
 * Violation commands, the public API and the placeholders: where each job stops.
 */
public class ViolationsTest
{
    @Test
    public void violationCommandRunnerStopsAtItsPattern()
    {
        Stops.at("de.quarinix.AACAdditionPro.reflect.ViolationCommandRunner.compilePattern", ViolationCommandRunner::new);
    }

    @Test
    public void apiStopsAtItsFirstCallSite()
    {
        final StandInServer server = StandInServer.start();
        Stops.at("de.quarinix.AACAdditionPro.api.AACAdditionProApi.bootstrapHandle", () -> AACAdditionProApi.getVL(server.join("Alice"), AdditionHackType.SPEED));
        Stops.at("de.quarinix.AACAdditionPro.exceptions.ReflectionBridge.<clinit>", () -> new NoViolationLevelException(AdditionHackType.SPEED));
    }

    @Test
    public void placeholdersStopAtTheReflectionResolver()
    {
        final StandInServer server = StandInServer.start();
        Stops.at("de.quarinix.AACAdditionPro.reflection.MemberResolver.<clinit>", () -> PlaceholderCallSites.replacePlaceholders("", server.join("Alice")));
    }
}
