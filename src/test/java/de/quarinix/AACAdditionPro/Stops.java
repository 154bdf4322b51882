package de.quarinix.AACAdditionPro;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Runs a job and asserts where it stops: the frame (class.method) its failure passes through. A class whose
 * initializer failed before fails again with NoClassDefFoundError naming it, so that counts as the same stop.
 */
public final class Stops
{
    public interface Job
    {
        void run() throws Throwable;
    }

    public static Throwable at(final String frame, final Job job)
    {
        try {
            job.run();
        } catch (final Throwable thrown) {
            final StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            final String owner = frame.substring(0, frame.lastIndexOf('.'));
            assertTrue(trace.toString(), trace.toString().contains("at " + frame + "(")
                                         || frame.endsWith(".<clinit>") && thrown instanceof NoClassDefFoundError && trace.toString().contains(owner));
            return thrown;
        }
        fail("the job ran past " + frame);
        return null;
    }
}
