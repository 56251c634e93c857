package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Manages nation-built transport infrastructure.
 *
 * Nations may build the following transport types:
 * - {@code TELEPORT_PAD}  — A fixed teleport destination.
 * - {@code FAST_TRAVEL}   — A fast-travel node.
 *
 * All transport entries are stored in {@link DataManager} with a name,
 * owner (nation UUID), status (ACTIVE or otherwise) and construction cost.
 */
public class TransportManager {

    /** Supported transport infrastructure types. */
    public static final List<String> TRANSPORT_TYPES = List.of("TELEPORT_PAD", "FAST_TRAVEL");

    /** Construction cost per transport type in nation treasury terms. */
    public static final Map<String, Double> TRANSPORT_COSTS = Map.of(
            "TELEPORT_PAD", 25000.0,
            "FAST_TRAVEL", 50000.0
    );

    /** Cooldown in milliseconds for using a teleport pad (5 minutes). */
    public static final long TELEPORT_COOLDOWN_MS = 5 * 60 * 1000;

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    /** Map of player UUID → timestamp of last teleport pad use by this player. */
    private final Map<UUID, Long> teleportCooldowns = new HashMap<>();

    public TransportManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Build / Use / List / Status
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Builds a new transport infrastructure node owned by a nation treasury.
     *
     * @param nation         the owning nation (its treasury will be charged).
     * @param type           one of {@link #TRANSPORT_TYPES} (case-insensitive).
     * @param transportId    a unique lowercase alphanumeric ID.
     * @param name           a human-readable display name.
     * @param location       the world location for the pad.
     * @return a success or error message.
     */
    public String buildTransport(Nation nation, String type, String transportId, String name, Location location) {
        // Uppercasing with Locale.ROOT keeps validation and the stored keys independent of the
        // server's default locale.
        type = type.toUpperCase(Locale.ROOT);
        if (!TRANSPORT_TYPES.contains(type)) {
            return "§cInvalid type. Use: §e" + String.join(", ", TRANSPORT_TYPES);
        }
        // Only lowercase letters, digits and "_" are allowed. This excludes ".", which separates
        // the segments of the storage key built below.
        if (transportId == null || transportId.isBlank() || !transportId.matches("^[a-z0-9_]+$")) {
            return "§cInvalid ID. Use lowercase letters, numbers, and underscores.";
        }
        // Uniqueness is checked per type, so the same ID may exist once as TELEPORT_PAD and once
        // as FAST_TRAVEL.
        if (dataManager.transportExists(type, transportId)) {
            return "§cTransport §e" + type + ":" + transportId + " §calready exists.";
        }
        // The type was checked against TRANSPORT_TYPES, which has the same keys as
        // TRANSPORT_COSTS, so this lookup has a value to unbox.
        double cost = TRANSPORT_COSTS.get(type);
        // A nation with no account is treated as unable to pay. Nothing is written unless the full
        // cost is available.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", cost) + "§c.";
        }

        String basePath = "server.transport." + type + "." + transportId;
        dataManager.saveTransport(type, transportId, name, nation.getUUID().toString(), "ACTIVE", cost);
        dataManager.setLong(basePath + ".world", location.getWorld().getName().hashCode());
        dataManager.setLong(basePath + ".x", location.getBlockX());
        dataManager.setLong(basePath + ".y", location.getBlockY());
        dataManager.setLong(basePath + ".z", location.getBlockZ());
        nation.getAccount().withdraw(cost, "Build transport: " + name);

        chronicleManager.logEvent("Transport", nation.getName() + " built " + type.toLowerCase() + " §e" + name + "§a (" + transportId + ").");
        return "§aBuilt " + type + " §e" + name + " §a(ID: §e" + transportId + "§a, cost §e$" + String.format("%.2f", cost) + "§a).";
    }

    /**
     * Teleports the player to the pad location, subject to the pad being
     * active and the player's cooldown.
     *
     * @param player      the player activating the pad.
     * @param transportId the transport ID.
     * @return a success or error message.
     */
    public String useTeleport(Player player, String transportId) {
        // Only TELEPORT_PAD entries can be used here; FAST_TRAVEL IDs are reported as not found.
        if (!dataManager.transportExists("TELEPORT_PAD", transportId)) {
            return "§cTeleport pad not found.";
        }
        String status = dataManager.getTransport("TELEPORT_PAD", transportId, "status");
        // Putting the literal first makes a missing (null) status count as inactive instead of
        // throwing.
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis teleport pad is not active.";
        }
        // Cooldowns live only in this manager's map. They are not persisted and start empty
        // whenever the manager is created.
        Long lastUse = teleportCooldowns.get(player.getUniqueId());
        if (lastUse != null && System.currentTimeMillis() - lastUse < TELEPORT_COOLDOWN_MS) {
            // Remaining time is truncated to whole seconds. For example, 90,500 ms after the last
            // use leaves 209,500 ms, shown as 209 seconds.
            long remaining = (TELEPORT_COOLDOWN_MS - (System.currentTimeMillis() - lastUse)) / 1000;
            return "§cTeleport cooldown: §e" + remaining + " §cseconds remaining.";
        }
        // Retrieve the stored pad coordinates.
        int x = (int) dataManager.getLong("server.transport.TELEPORT_PAD." + transportId + ".x", 0);
        int y = (int) dataManager.getLong("server.transport.TELEPORT_PAD." + transportId + ".y", 0);
        int z = (int) dataManager.getLong("server.transport.TELEPORT_PAD." + transportId + ".z", 0);
        // The pad's world is stored as its name's hash, so it is found among the loaded worlds.
        // Any coordinate with no stored value falls back to 0.
        long worldHash = dataManager.getLong("server.transport.TELEPORT_PAD." + transportId + ".world", 0);
        World world = Bukkit.getWorlds().stream().filter(w -> w.getName().hashCode() == worldHash).findFirst().orElse(null);
        if (world == null) {
            return "§cThis teleport pad's world is not loaded.";
        }
        Location dest = new Location(world, x, y, z);
        player.teleport(dest);
        // The cooldown is recorded only after every check has passed, so a rejected attempt never
        // restarts it.
        teleportCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        chronicleManager.logEvent("Transport", player.getName() + " used teleport pad §e" + transportId + "§a.");
        return "§aTeleported to §e" + transportId + "§a.";
    }

    /**
     * Lists all transport infrastructure owned by a nation.
     */
    public String listTransport(Nation nation) {
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Transport Network ===");
        boolean any = false;
        for (String t : TRANSPORT_TYPES) {
            for (String id : dataManager.getTransportIds(t)) {
                String ownerUuid = dataManager.getTransport(t, id, "owner");
                // Ownership is compared as the UUID's string form. Entries with no stored owner
                // are skipped.
                if (!nation.getUUID().toString().equals(ownerUuid)) continue;
                String name = dataManager.getTransport(t, id, "name");
                String status = dataManager.getTransport(t, id, "status");
                double cost = dataManager.getTransportDouble(t, id, "cost");
                // The colour code is "a" for ACTIVE and "c" for any other status, including a
                // missing one.
                lines.add("§e" + t + ":" + id + " §7| §f" + name + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status + " §7| §e$" + String.format("%.2f", cost));
                any = true;
            }
        }
        if (!any) {
            lines.add("§7No transport built by " + nation.getName() + ".");
        }
        return String.join("\n", lines);
    }

    /**
     * Returns the status of a specific transport node.
     */
    public String transportStatus(String type, String transportId) {
        // The type is normalised the same way as in buildTransport so lookups hit the uppercase
        // keys used at build time.
        type = type.toUpperCase(Locale.ROOT);
        if (!dataManager.transportExists(type, transportId)) {
            return "§cTransport not found.";
        }
        String name = dataManager.getTransport(type, transportId, "name");
        String ownerUuid = dataManager.getTransport(type, transportId, "owner");
        String status = dataManager.getTransport(type, transportId, "status");
        double cost = dataManager.getTransportDouble(type, transportId, "cost");
        // The stored owner must be a valid UUID string; UUID.fromString throws on null or
        // malformed input.
        Nation owner = TownyAPI.getInstance().getNation(UUID.fromString(ownerUuid));
        List<String> lines = new ArrayList<>();
        lines.add("§6=== " + type + ": §e" + name + " §6===");
        lines.add("§2ID: §f" + transportId);
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        // If the owning nation no longer exists, the raw owner UUID is shown instead.
        lines.add("§2Owner: §f" + (owner != null ? owner.getName() : ownerUuid));
        lines.add("§2Cost: §e$" + String.format("%.2f", cost));
        return String.join("\n", lines);
    }

    /**
     * Returns true if the given player is on cooldown for teleport pads.
     */
    public boolean isOnCooldown(UUID playerUuid) {
        Long lastUse = teleportCooldowns.get(playerUuid);
        // This uses the same test as useTeleport, so both agree on whether a player may teleport.
        return lastUse != null && System.currentTimeMillis() - lastUse < TELEPORT_COOLDOWN_MS;
    }

}
