// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A packet of a type with its values kept per value type by index; an index never written reads as null.
 */
public class PacketContainer
{
    private final PacketType type;
    private final Map<String, Map<Integer, Object>> values = new LinkedHashMap<>();

    public PacketContainer(PacketType type)
    {
        this.type = type;
    }

    public PacketType getType()
    {
        return this.type;
    }

    private <T> StructureModifier<T> modifier(String name)
    {
        synchronized (this.values)
        {
            return new StructureModifier<>(this.values.computeIfAbsent(name, n -> new TreeMap<>()));
        }
    }

    public StructureModifier<Double> getDoubles()
    {
        return this.modifier("doubles");
    }

    public StructureModifier<Float> getFloat()
    {
        return this.modifier("floats");
    }

    public StructureModifier<Integer> getIntegers()
    {
        return this.modifier("integers");
    }

    public StructureModifier<Boolean> getBooleans()
    {
        return this.modifier("booleans");
    }

    /**
     * The type followed by every value type that holds values, e.g. "POSITION doubles={0=1.0, 1=64.0, 2=3.0}".
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(String.valueOf(this.type));
        synchronized (this.values)
        {
            for (Map.Entry<String, Map<Integer, Object>> entry : this.values.entrySet())
            {
                synchronized (entry.getValue())
                {
                    if (!entry.getValue().isEmpty()) builder.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
        }
        return builder.toString();
    }
}
