// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface PacketListener
{
    void onPacketReceiving(PacketEvent event);

    void onPacketSending(PacketEvent event);

    Plugin getPlugin();

    ListenerPriority getPriority();

    /**
     * The packet types this listener is handed.
     */
    Set<PacketType> getTypes();
}
