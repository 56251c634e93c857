// Stand-in for Paper/Bukkit's static server access: every call goes to the one running Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import net.kyori.adventure.text.Component;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    /**
     * This replaces any server already set, whereas Bukkit throws once its server is set.
     */
    public static void setServer(Server s) { server = s; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    /**
     * The holder is dropped and the inventory is built here, not asked of the server as Bukkit
     * does.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(size, title); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    /**
     * Through this stub's server an unknown name creates a new world, where Bukkit gives null.
     */
    public static World getWorld(String name) { return server.getWorld(name); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}
