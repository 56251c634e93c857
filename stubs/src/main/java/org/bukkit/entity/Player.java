// Stand-in for Bukkit's Player: an online player whose messages, titles, books and screens are
// printed as "[name] ..." lines.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Messages;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

import net.kyori.adventure.text.Component;

public class Player implements HumanEntity, CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Location location;
    private Inventory openInventory;
    private boolean op;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = new Location(server.getWorld("world"), 0.5, 64, 0.5);
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    /**
     * Always true in this stub; in Bukkit only while the player is connected.
     */
    public boolean isOnline() { return true; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * Grants any permission exactly when op is set, unlike Bukkit, which also weighs permission
     * defaults and attachments.
     */
    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(String message) { server.print("[" + name + "]", message); }
    public void sendMessage(Component message) { sendMessage(Messages.plain(message)); }
    public void sendActionBar(String message) { server.print("[" + name + " action bar]", message); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + " title]", title + " | " + subtitle);
    }

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public void setLocation(Location location) { this.location = location; }

    /** As Paper: a PlayerTeleportEvent first; cancelled, the player stays. */
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, to);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sendMessage("(teleport cancelled)");
            return false;
        }
        this.location = to.clone();
        server.print("[" + name + "]", "(teleported to " + to.getWorld().getName() + " " + to.getBlockX() + " " + to.getBlockY() + " " + to.getBlockZ() + ")");
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }

    public Inventory getOpenInventory() { return openInventory; }

    /**
     * Fires no InventoryOpenEvent, unlike Bukkit, where a cancelled open leaves the screen shut.
     */
    public void openInventory(Inventory inv) {
        if (openInventory != null) closeInventory();
        openInventory = inv;
        inv.print(this);
    }

    public void closeInventory() {
        Inventory inv = openInventory;
        if (inv == null) return;
        openInventory = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, inv));
    }

    /**
     * Empty body: no particle is shown or printed.
     */
    public void spawnParticle(org.bukkit.Particle particle, Location l, int count, double dx, double dy, double dz, double speed) { }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
}
