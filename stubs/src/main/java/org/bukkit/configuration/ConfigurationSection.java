// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Values by dotted path ("a.b.c"); a missing path gives 0, false or null. */
public interface ConfigurationSection
{
    /** The keys of this section; with deep also the dotted paths of everything below. */
    Set<String> getKeys(boolean deep);

    int getInt(String path);

    boolean getBoolean(String path);

    double getDouble(String path);

    String getString(String path);

    List<?> getList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
