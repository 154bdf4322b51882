// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section over a map of string keys; nested maps are sub-sections. */
public class MemorySection implements ConfigurationSection
{
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /** Copies a map read from YAML, turning every key (YAML allows numbers) into a string. */
    protected static void copyInto(Map<?, ?> from, Map<String, Object> to)
    {
        for (Map.Entry<?, ?> entry : from.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                MemorySection child = new MemorySection();
                copyInto((Map<?, ?>) value, child.map);
                value = child;
            }
            to.put(String.valueOf(entry.getKey()), value);
        }
    }

    private Object get(String path)
    {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            Object next = section.map.get(path.substring(start, dot));
            if (!(next instanceof MemorySection)) {return null;}
            section = (MemorySection) next;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    @Override
    public Set<String> getKeys(boolean deep)
    {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String sub : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + '.' + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public int getInt(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path)
    {
        Object value = get(path);
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public double getDouble(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public String getString(String path)
    {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? null : value.toString();
    }

    @Override
    public List<?> getList(String path)
    {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path)
    {
        Object value = get(path);
        return value instanceof MemorySection ? (MemorySection) value : null;
    }
}
