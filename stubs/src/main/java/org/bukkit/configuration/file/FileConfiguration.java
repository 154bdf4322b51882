// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from YAML text. */
public class FileConfiguration extends MemorySection
{
    /** Replaces the contents with the YAML read from the reader (an empty text gives an empty configuration). */
    public void load(Reader reader)
    {
        map.clear();
        Object root = new Yaml().load(reader);
        if (root instanceof Map) {copyInto((Map<?, ?>) root, map);}
    }
}
