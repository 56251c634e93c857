// Stand-in for Bukkit's JavaPlugin: the plug-in's data folder, config.yml, resources from its
// jar, its plugin.yml commands and a logger that prints "[log] LEVEL [Name] message".
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before onEnable, as a server's plug-in loader does. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger("standin." + description.getName() + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Prints the raw message and the throwable's toString only, so {0}-style
                // parameters are not filled in and no stack trace appears, unlike a server's log.
                String text = r.getMessage() + (r.getThrown() != null ? " (" + r.getThrown() + ")" : "");
                server.print("[log]", r.getLevel() + " [" + description.getName() + "] " + text);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public void onEnable() { }
    public void onDisable() { }

    public final String getName() { return description.getName(); }
    public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public PluginDescriptionFile getPluginMeta() { return description; }

    public PluginCommand getCommand(String name) {
        Command c = server.getCommand(name);
        // Only a command whose own name matches, ignoring case, is returned; Bukkit also finds it
        // by an alias or by the plugin-prefixed name.
        return c instanceof PluginCommand pc && pc.getPlugin() == this && pc.getName().equalsIgnoreCase(name) ? pc : null;
    }

    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    public void saveResource(String name, boolean replace) {
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            File out = new File(dataFolder, name);
            out.getParentFile().mkdirs();
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + name, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        config = c;
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
