// Stand-in for the Paper/Bukkit API class org.bukkit.plugin.PluginDescriptionFile (only the members RelishEconomy
// and the stand-ins call): what plugin.yml says.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /** yaml: plugin.yml as SnakeYAML read it. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yaml) {
        Object rawName = yaml.get("name");
        Object rawMain = yaml.get("main");
        if (rawName == null || rawMain == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.name = rawName.toString();
        this.main = rawMain.toString();
        // A plugin.yml without a version gives the string "null" here, whereas Bukkit rejects such
        // a description as invalid.
        this.version = String.valueOf(yaml.get("version"));
        if (yaml.get("author") != null) {
            authors.add(yaml.get("author").toString());
        }
        if (yaml.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        } else if (yaml.get("authors") != null) {
            authors.add(yaml.get("authors").toString());
        }
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((command, properties) -> commands.put(String.valueOf(command),
                    properties instanceof Map<?, ?> p ? (Map<String, Object>) p : Map.of()));
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    /** Each command's name with its properties (description, usage, aliases, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}
