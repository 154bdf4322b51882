// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol;

public class ProtocolLibrary
{
    private static final StandInProtocolManager manager = new StandInProtocolManager();

    /**
     * The one manager shared by every caller.
     */
    public static ProtocolManager getProtocolManager()
    {
        return manager;
    }
}
