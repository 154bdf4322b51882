package de.quarinix.AACAdditionPro.reflect2;

import de.quarinix.AACAdditionPro.Stops;

import org.junit.Test;

/**
 * The daily log: its file is named at class load from hidden strings.
 */
public class DailyLogWriterTest
{
    @Test
    public void logStopsAtTheLogPackageResolver()
    {
        Stops.at("de.quarinix.AACAdditionPro.reflect2.ReflectionBridge.<clinit>", () -> DailyLogWriter.log(""));
    }
}
