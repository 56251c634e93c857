// Stand-in for Bukkit's PluginDescriptionFile (and Paper's PluginMeta): what plugin.yml declares.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    /** Command name to its aliases. */
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.main = null;
        this.version = version;
    }

    /**
     * No required-field checks: a missing name, main or version gives null, where Bukkit throws
     * InvalidDescriptionException.
     */
    public PluginDescriptionFile(YamlConfiguration yml) {
        this.name = yml.getString("name");
        this.main = yml.getString("main");
        this.version = yml.getString("version");
        if (yml.getString("author") != null) authors.add(yml.getString("author"));
        authors.addAll(yml.getStringList("authors"));
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) {
            for (String c : cmds.getKeys(false)) {
                Object aliases = cmds.get(c + ".aliases");
                commands.put(c, aliases instanceof List<?> ? cmds.getStringList(c + ".aliases")
                        : aliases == null ? List.of() : List.of(aliases.toString()));
            }
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public List<String> getAuthors() { return authors; }
    public Map<String, List<String>> getCommands() { return commands; }
}
