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
    private final List<String> depend;
    private final List<String> softDepend;
    /** Command name to its aliases. */
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    /** Permission name to its default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.main = null;
        this.version = version;
        this.depend = List.of();
        this.softDepend = List.of();
    }

    public PluginDescriptionFile(YamlConfiguration yml) {
        this.name = yml.getString("name");
        this.main = yml.getString("main");
        this.version = yml.getString("version");
        if (yml.getString("author") != null) authors.add(yml.getString("author"));
        authors.addAll(yml.getStringList("authors"));
        this.depend = yml.getStringList("depend");
        this.softDepend = yml.getStringList("softdepend");
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) {
            for (String c : cmds.getKeys(false)) {
                Object aliases = cmds.get(c + ".aliases");
                commands.put(c, aliases instanceof List<?> ? cmds.getStringList(c + ".aliases")
                        : aliases == null ? List.of() : List.of(aliases.toString()));
            }
        }
        ConfigurationSection perms = yml.getConfigurationSection("permissions");
        if (perms != null) {
            for (String p : perms.getKeys(false)) permissionDefaults.put(p, perms.getString(p + ".default", "op"));
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, List<String>> getCommands() { return commands; }
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
