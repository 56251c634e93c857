// A plug-in of the stand-in server itself (Towny, Vault, PlaceholderAPI and the like): present
// and enabled under its name, so look-ups by name find it.
package standin;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class HostPlugin extends JavaPlugin {
    /** Registers the plug-in with the server under its name and enables it. */
    public static <T extends JavaPlugin> T install(Server server, T plugin, String name) {
        plugin.init(server, new PluginDescriptionFile(name, "stand-in"), null, HostPlugin.class.getClassLoader());
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }
}
