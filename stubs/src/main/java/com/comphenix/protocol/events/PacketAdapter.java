// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * A listener that knows its plug-in, priority and packet types; subclasses override the handlers they need.
 */
public abstract class PacketAdapter implements PacketListener
{
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types)
    {
        this.plugin = plugin;
        this.priority = priority;
        this.types = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(types)));
    }

    @Override
    public void onPacketReceiving(PacketEvent event)
    {
    }

    @Override
    public void onPacketSending(PacketEvent event)
    {
    }

    @Override
    public Plugin getPlugin()
    {
        return this.plugin;
    }

    @Override
    public ListenerPriority getPriority()
    {
        return this.priority;
    }

    @Override
    public Set<PacketType> getTypes()
    {
        return this.types;
    }
}
