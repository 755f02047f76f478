// Stand-in of Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final Set<String> commands;

    public PluginDescriptionFile(InputStream pluginYml) {
        Map<?, ?> yaml = new Yaml().load(pluginYml);
        // A missing key becomes the text "null" here, whereas Bukkit rejects a plugin.yml without
        // a name, main or version.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        if (yaml.get("author") != null) {
            authors.add(String.valueOf(yaml.get("author")));
        }
        if (yaml.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        commands = yaml.get("commands") instanceof Map<?, ?> map ? Set.copyOf(map.keySet().stream().map(String::valueOf).toList()) : Set.of();
    }

    /** A built-in plug-in of the stand-in server, with no main class nor commands. */
    public PluginDescriptionFile(String name) {
        this.name = name;
        this.main = null;
        this.version = "1.0";
        this.commands = Set.of();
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
        return authors;
    }

    public Set<String> getCommands() {
        return commands;
    }
}
