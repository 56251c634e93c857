/*
 * Lets a nation pay from its treasury to register named railways, roads and bridges, and later
 * demolish, list or inspect them. Each record lives in DataManager under a type plus ID key and
 * holds a name, the builder nation's UUID as text, a status and a cost; every method looks records
 * up through that key and reads fields by name. Building checks inputs and funds before saving,
 * withdrawing and broadcasting. Demolishing only changes the status, and getTradeRouteBonus
 * returns a fixed bonus per type.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class InfrastructureManager {
    public static final List<String> INFRA_TYPES = List.of("RAILWAY", "ROAD", "BRIDGE");
    /**
     * Has a cost for each entry of INFRA_TYPES, so once a type passes that membership check, the
     * lookup in buildInfrastructure cannot return null.
     */
    public static final Map<String, Double> INFRA_COSTS = Map.of("RAILWAY", 50000.0, "ROAD", 10000.0, "BRIDGE", 25000.0);

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public InfrastructureManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    public String buildInfrastructure(Nation nation, String type, String infraId, String name) {
        type = type.toUpperCase(Locale.ROOT);
        if (!INFRA_TYPES.contains(type)) {
            return "§cInvalid type. Use: §e" + String.join(", ", INFRA_TYPES);
        }
        // The regex needs at least one character from a-z, 0-9 or underscore, so "north_line"
        // passes while "North-Line" or an empty ID fails.
        if (infraId == null || infraId.isBlank() || !infraId.matches("^[a-z0-9_]+$")) {
            return "§cInvalid ID. Use lowercase letters, numbers, and underscores.";
        }
        // Uniqueness is per type, so the same ID may be used once as a RAILWAY and again as a
        // ROAD.
        if (dataManager.infrastructureExists(type, infraId)) {
            return "§cInfrastructure §e" + type + ":" + infraId + " §calready exists.";
        }

        double cost = INFRA_COSTS.get(type);
        // A nation without an account is refused the same way as one that is short of funds; for
        // example, a ROAD needs a holding balance of at least 10000.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", cost) + "§c.";
        }

        // The record is saved before the withdrawal, and both happen only after every check above
        // has passed.
        dataManager.saveInfrastructure(type, infraId, name, nation.getUUID().toString(), "ACTIVE", cost);
        nation.getAccount().withdraw(cost, "Build infrastructure: " + name);
        chronicleManager.logEvent("Infrastructure", nation.getName() + " built " + type.toLowerCase() + " §e" + name + "§a (" + infraId + ").");

        // type was reassigned above, so the lambda needs this effectively final copy.
        String displayType = type;
        String displayNation = nation.getName();
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[Infrastructure] §a" + displayNation + " §abuilt " + displayType + " §e" + name + "§a!")));
        return "§aBuilt " + type + " §e" + name + " §a(ID: §e" + infraId + "§a, cost §e$" + String.format("%.2f", cost) + "§a).";
    }

    public String demolishInfrastructure(String type, String infraId, Nation nation) {
        type = type.toUpperCase(Locale.ROOT);
        if (!dataManager.infrastructureExists(type, infraId)) {
            return "§cInfrastructure not found.";
        }
        String builder = dataManager.getInfrastructure(type, infraId, "builder");
        // Ownership compares the stored builder string with this nation's UUID text.
        if (!nation.getUUID().toString().equals(builder)) {
            return "§cOnly the building nation can demolish this infrastructure.";
        }
        // The record is kept with status DEMOLISHED rather than removed, and no refund is paid.
        dataManager.setInfrastructure(type, infraId, "status", "DEMOLISHED");
        chronicleManager.logEvent("Infrastructure", nation.getName() + " demolished " + type.toLowerCase() + " §e" + infraId + "§a.");
        return "§a" + type + " §e" + infraId + " §ahas been demolished.";
    }

    public String listInfrastructure(Nation nation) {
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Infrastructure ===");
        boolean any = false;
        // Scans every ID of each type in INFRA_TYPES order and keeps those whose builder matches,
        // so the output is grouped as railways, then roads, then bridges.
        for (String type : INFRA_TYPES) {
            for (String id : dataManager.getInfrastructureIds(type)) {
                String builderUuid = dataManager.getInfrastructure(type, id, "builder");
                if (!nation.getUUID().toString().equals(builderUuid)) continue;
                String name = dataManager.getInfrastructure(type, id, "name");
                String status = dataManager.getInfrastructure(type, id, "status");
                double cost = dataManager.getInfrastructureDouble(type, id, "cost");
                // The status is shown green when ACTIVE and red otherwise, as for DEMOLISHED.
                lines.add("§e" + type + ":" + id + " §7| §f" + name + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status + " §7| §e$" + String.format("%.2f", cost));
                any = true;
            }
        }
        if (!any) {
            lines.add("§7No infrastructure built by " + nation.getName() + ".");
        }
        return String.join("\n", lines);
    }

    public String infrastructureStatus(String type, String infraId) {
        type = type.toUpperCase(Locale.ROOT);
        if (!dataManager.infrastructureExists(type, infraId)) {
            return "§cInfrastructure not found.";
        }
        String name = dataManager.getInfrastructure(type, infraId, "name");
        String builderUuid = dataManager.getInfrastructure(type, infraId, "builder");
        String status = dataManager.getInfrastructure(type, infraId, "status");
        double cost = dataManager.getInfrastructureDouble(type, infraId, "cost");
        // If no nation is found for the stored UUID, the raw UUID text is shown as the builder
        // below.
        Nation builder = TownyAPI.getInstance().getNation(UUID.fromString(builderUuid));

        List<String> lines = new ArrayList<>();
        lines.add("§6=== " + type + ": §e" + name + " §6===");
        lines.add("§2ID: §f" + infraId);
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        lines.add("§2Builder: §f" + (builder != null ? builder.getName() : builderUuid));
        lines.add("§2Cost: §e$" + String.format("%.2f", cost));
        return String.join("\n", lines);
    }

    /**
     * Matches uppercase type names only; any other string, including a lowercase type, gives 0.0.
     */
    public double getTradeRouteBonus(String type) {
        return switch (type) {
            case "RAILWAY" -> 0.15;
            case "ROAD" -> 0.05;
            case "BRIDGE" -> 0.10;
            default -> 0.0;
        };
    }
}
