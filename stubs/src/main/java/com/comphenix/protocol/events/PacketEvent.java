// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;

/**
 * A packet on its way to or from a player; listeners may replace or cancel it.
 */
public class PacketEvent
{
    private PacketContainer packet;
    private final Player player;
    private boolean cancelled;

    public PacketEvent(PacketContainer packet, Player player)
    {
        this.packet = packet;
        this.player = player;
    }

    public Player getPlayer()
    {
        return this.player;
    }

    public PacketContainer getPacket()
    {
        return this.packet;
    }

    public void setPacket(PacketContainer packet)
    {
        this.packet = packet;
    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
}
