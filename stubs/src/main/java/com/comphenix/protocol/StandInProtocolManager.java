// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Keeps packet listeners by packet type and hands packets to them; packets sent to a player are printed
 * and kept per player, so a test can read them back.
 */
public class StandInProtocolManager implements ProtocolManager
{
    private final Map<PacketType, List<PacketListener>> listeners = new ConcurrentHashMap<>();
    private final Map<UUID, List<PacketContainer>> sentPackets = new ConcurrentHashMap<>();
    private final Map<UUID, List<Entity>> entityUpdates = new ConcurrentHashMap<>();

    @Override
    public void addPacketListener(PacketListener listener)
    {
        for (PacketType type : listener.getTypes())
        {
            this.listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    /**
     * The listeners of a type, in priority order (LOWEST first, MONITOR last; equal priorities in the order added).
     */
    public List<PacketListener> getListeners(PacketType type)
    {
        List<PacketListener> ordered = new ArrayList<>(this.listeners.getOrDefault(type, Collections.emptyList()));
        ordered.sort(Comparator.comparing(PacketListener::getPriority));
        return ordered;
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet)
    {
        PacketEvent event = new PacketEvent(packet, receiver);
        for (PacketListener listener : this.getListeners(packet.getType()))
        {
            listener.onPacketSending(event);
        }
        if (event.isCancelled()) return;

        PacketContainer delivered = event.getPacket();
        System.out.println("[ProtocolLib] -> " + receiver.getName() + ": " + delivered);
        this.sentPackets.computeIfAbsent(receiver.getUniqueId(), u -> Collections.synchronizedList(new ArrayList<>())).add(delivered);
    }

    @Override
    public void recieveClientPacket(Player sender, PacketContainer packet)
    {
        PacketEvent event = new PacketEvent(packet, sender);
        for (PacketListener listener : this.getListeners(packet.getType()))
        {
            listener.onPacketReceiving(event);
        }
    }

    @Override
    public void updateEntity(Entity entity, List<Player> observers)
    {
        for (Player observer : observers)
        {
            System.out.println("[ProtocolLib] -> " + observer.getName() + ": UPDATE_ENTITY " + entity.getEntityId());
            this.entityUpdates.computeIfAbsent(observer.getUniqueId(), u -> Collections.synchronizedList(new ArrayList<>())).add(entity);
        }
    }

    /**
     * The packets delivered to a player so far, oldest first.
     */
    public List<PacketContainer> getSentPackets(Player player)
    {
        List<PacketContainer> sent = this.sentPackets.getOrDefault(player.getUniqueId(), Collections.emptyList());
        synchronized (sent)
        {
            return new ArrayList<>(sent);
        }
    }

    /**
     * The entities re-sent to a player through updateEntity so far, oldest first.
     */
    public List<Entity> getEntityUpdates(Player player)
    {
        List<Entity> updates = this.entityUpdates.getOrDefault(player.getUniqueId(), Collections.emptyList());
        synchronized (updates)
        {
            return new ArrayList<>(updates);
        }
    }
}
