// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.events;

/**
 * Order in which listeners see a packet: LOWEST first, MONITOR last.
 */
public enum ListenerPriority
{
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
