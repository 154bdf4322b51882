// Stand-in for the Bukkit server API, written from the plug-in's callers.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of a plugin.yml: name, version, main class, dependencies and commands. */
public class PluginDescriptionFile
{
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream)
    {
        Map<?, ?> yaml = new Yaml().load(stream);
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        depend = new ArrayList<>();
        if (yaml.get("depend") instanceof List) {
            for (Object dependency : (List<?>) yaml.get("depend")) {depend.add(String.valueOf(dependency));}
        }
        if (yaml.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> command : ((Map<?, ?>) yaml.get("commands")).entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (command.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> property : ((Map<?, ?>) command.getValue()).entrySet()) {
                        properties.put(String.valueOf(property.getKey()), property.getValue());
                    }
                }
                commands.put(String.valueOf(command.getKey()), properties);
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getMain()
    {
        return main;
    }

    public List<String> getDepend()
    {
        return depend;
    }

    /** Command name to its properties (description, usage, permission, aliases). */
    public Map<String, Map<String, Object>> getCommands()
    {
        return commands;
    }
}
