// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.reflect;

import java.util.Map;

/**
 * Reads and writes the values of one value type of a packet by index.
 */
public class StructureModifier<T>
{
    private final Map<Integer, Object> values;

    public StructureModifier(Map<Integer, Object> values)
    {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public T read(int index)
    {
        synchronized (this.values)
        {
            return (T) this.values.get(index);
        }
    }

    public StructureModifier<T> write(int index, T value)
    {
        synchronized (this.values)
        {
            this.values.put(index, value);
        }
        return this;
    }
}
