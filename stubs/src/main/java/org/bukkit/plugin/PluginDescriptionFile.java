/*
 * A missing name, version or main gives the text null, where Bukkit throws.
 */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's PluginDescriptionFile: the name, version, main class and commands of a
 * plugin.yml.
 */
public class PluginDescriptionFile {

    private final Map<?, ?> map;

    public PluginDescriptionFile(Reader reader) {
        map = new Yaml().load(reader);
    }

    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public Map<?, ?> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<?, ?>) commands : Map.of();
    }
}
