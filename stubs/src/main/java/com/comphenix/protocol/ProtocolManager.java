// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface ProtocolManager
{
    void addPacketListener(PacketListener listener);

    void sendServerPacket(Player receiver, PacketContainer packet) throws InvocationTargetException;

    void recieveClientPacket(Player sender, PacketContainer packet) throws IllegalAccessException, InvocationTargetException;

    void updateEntity(Entity entity, List<Player> observers);
}
