/*
 * Runs nation propaganda campaigns. Each campaign is stored through DataManager under a generated
 * ID, with string fields nation, target-nation, type and status plus long fields started-at and
 * expires-at. launchCampaign checks the type and the treasury, resolves the target, saves the
 * record, withdraws the cost and announces it. counterPropaganda lets the targeted nation mark a
 * campaign COUNTERED. The query methods scan every stored campaign on each call and count only
 * those whose status is ACTIVE and whose expiry time has not passed. User-facing results are
 * returned as strings with § colour codes, and failures start with §c.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

/**
 * Propaganda campaigns — nations launch propaganda to boost own stability, reduce target stability,
 * or influence elections. Cost treasury funds; campaigns last for duration.
 */
public class PropagandaManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public static final List<String> PROPAGANDA_TYPES = List.of(
        "BOOST_STABILITY",
        "REDUCE_STABILITY",
        "INTERFERE_ELECTION"
    );

    /**
     * Status strings are compared case-insensitively when read back.
     */
    public static final List<String> PROPAGANDA_STATUSES = List.of(
        "ACTIVE",
        "EXPIRED",
        "COUNTERED"
    );

    /**
     * The costs are in treasury currency, and each campaign type has its own cost.
     */
    public static final double PROPAGANDA_COST_BOOST = 25000.0;
    public static final double PROPAGANDA_COST_REDUCE = 50000.0;
    public static final double PROPAGANDA_COST_INTERFERE = 75000.0;

    /**
     * The value is 259,200,000 ms. It is computed in int arithmetic and stays below
     * Integer.MAX_VALUE.
     */
    public static final long PROPAGANDA_DURATION_MS = 3 * 24 * 60 * 60 * 1000; // 3 days

    public PropagandaManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Checks run in a fixed order: type, then treasury balance, then target, so an unaffordable
     * campaign is refused before the target name is looked up.
     */
    public String launchCampaign(Nation nation, String type, String targetNationName) {
        String upperType = type.toUpperCase(Locale.ROOT);
        if (!PROPAGANDA_TYPES.contains(upperType)) {
            return "§cInvalid type. Use: §e" + String.join(", ", PROPAGANDA_TYPES);
        }

        double cost = switch (upperType) {
            case "BOOST_STABILITY" -> PROPAGANDA_COST_BOOST;
            case "REDUCE_STABILITY" -> PROPAGANDA_COST_REDUCE;
            case "INTERFERE_ELECTION" -> PROPAGANDA_COST_INTERFERE;
            // This branch cannot be reached, because the type was checked against PROPAGANDA_TYPES
            // above.
            default -> 0;
        };

        // This only compares the balance with the cost; the withdrawal happens later, after the
        // record is saved.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", cost) + "§c.";
        }

        Nation targetNation = null;
        String targetUuid = null;
        // A BOOST_STABILITY campaign has no target, so targetUuid stays null; listings then show
        // "Self", and only the launching nation gets the boost.
        if (!upperType.equals("BOOST_STABILITY")) {
            if (targetNationName == null || targetNationName.isBlank()) {
                // The usage hint repeats the type the caller typed, lowercased.
                return "§cUsage: /propaganda " + type.toLowerCase(Locale.ROOT) + " <target-nation>";
            }
            targetNation = TownyAPI.getInstance().getNation(targetNationName);
            if (targetNation == null) {
                return "§cTarget nation not found: §e" + targetNationName + "§c.";
            }
            if (targetNation.equals(nation)) {
                return "§cCannot target your own nation.";
            }
            targetUuid = targetNation.getUUID().toString();
        }

        // The ID is "prop_" followed by the first 8 characters of a random UUID.
        String propagandaId = "prop_" + UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();
        long expiresAt = now + PROPAGANDA_DURATION_MS;

        dataManager.savePropaganda(propagandaId, nation.getUUID().toString(), targetUuid,
            upperType, "ACTIVE", now, expiresAt);
        nation.getAccount().withdraw(cost, "Propaganda campaign: " + upperType);

        // For the two targeted types, targetNation is non-null here because the branch above
        // returned early if it could not be resolved.
        String effect = switch (upperType) {
            case "BOOST_STABILITY" -> "§aYour nation's stability is temporarily boosted.";
            case "REDUCE_STABILITY" -> "§c" + targetNation.getName() + "'s stability is under attack!";
            case "INTERFERE_ELECTION" -> "§cElections in " + targetNation.getName() + " may be disrupted!";
            default -> "";
        };

        chronicleManager.logEvent("Propaganda", nation.getName() + " launched a §e" + upperType + " §apropaganda campaign" + 
            (targetNation != null ? " against " + targetNation.getName() : "") + "§a.");

        // Every online player receives the announcement, not just members of the two nations.
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(
            Component.text("§6[Propaganda] §a" + nation.getName() + " §alaunched a §e" + upperType + " §acampaign! " + effect)
        ));

        return "§aLaunched §e" + upperType + " §apropaganda campaign (cost §e$" + String.format("%.2f", cost) +
            "§a, duration 3 days). ID: §e" + propagandaId + "§a.";
    }

    /**
     * Only the target nation may counter a campaign, so BOOST_STABILITY campaigns, which have a
     * null target, are refused for every nation.
     */
    public String counterPropaganda(Nation nation, String propagandaId) {
        if (!dataManager.propagandaExists(propagandaId)) {
            return "§cPropaganda campaign not found.";
        }
        String targetUuid = dataManager.getPropaganda(propagandaId, "target-nation");
        if (targetUuid == null || !nation.getUUID().toString().equals(targetUuid)) {
            return "§cYou can only counter propaganda targeting your nation.";
        }

        String status = dataManager.getPropaganda(propagandaId, "status");
        // Only the stored status is checked here, not expires-at.
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis propaganda campaign is not active.";
        }

        dataManager.setPropaganda(propagandaId, "status", "COUNTERED");
        chronicleManager.logEvent("Propaganda", nation.getName() + " countered a propaganda campaign (§e" + propagandaId + "§a).");
        return "§aCountered propaganda campaign §e" + propagandaId + "§a.";
    }

    /**
     * Builds one heading line and then one line per campaign ID returned for this nation, joined
     * with newlines.
     */
    public String listPropaganda(Nation nation) {
        List<String> ids = dataManager.getPropagandaForNation(nation.getUUID().toString());
        if (ids.isEmpty()) {
            return "§7Your nation has not launched any propaganda campaigns.";
        }
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Propaganda Campaigns: §e" + nation.getName() + " §6===");
        for (String id : ids) {
            String type = dataManager.getPropaganda(id, "type");
            String status = dataManager.getPropaganda(id, "status");
            String targetUuid = dataManager.getPropaganda(id, "target-nation");
            Nation target = targetUuid != null ? TownyAPI.getInstance().getNation(UUID.fromString(targetUuid)) : null;
            long expires = dataManager.getPropagandaLong(id, "expires-at");
            long remaining = Math.max(0, expires - System.currentTimeMillis());
            // Whole days remaining are rounded down and a past expiry shows 0, so 2.9 days left
            // shows "2d".
            long days = remaining / (86400000L);
            
            lines.add("§e" + id + " §7| §f" + type + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + 
                status + " §7| §7Target: " + (target != null ? target.getName() : "Self") +
                " §7| §e" + days + "d remaining");
        }
        return String.join("\n", lines);
    }

    /**
     * Counts the nation's own campaigns still running: ACTIVE and not past their expiry.
     */
    public int countActiveCampaigns(Nation nation) {
        long now = System.currentTimeMillis();
        return (int) dataManager.getPropagandaForNation(nation.getUUID().toString()).stream()
                .filter(id -> "ACTIVE".equalsIgnoreCase(dataManager.getPropaganda(id, "status"))
                        && now <= dataManager.getPropagandaLong(id, "expires-at"))
                .count();
    }

    public String propagandaStatus(String propagandaId) {
        if (!dataManager.propagandaExists(propagandaId)) {
            return "§cPropaganda campaign not found.";
        }
        String nationUuid = dataManager.getPropaganda(propagandaId, "nation");
        String type = dataManager.getPropaganda(propagandaId, "type");
        String status = dataManager.getPropaganda(propagandaId, "status");
        String targetUuid = dataManager.getPropaganda(propagandaId, "target-nation");
        long started = dataManager.getPropagandaLong(propagandaId, "started-at");
        long expires = dataManager.getPropagandaLong(propagandaId, "expires-at");

        // If the launching nation no longer resolves, its raw UUID is shown instead of a name.
        Nation nation = TownyAPI.getInstance().getNation(UUID.fromString(nationUuid));
        Nation target = targetUuid != null ? TownyAPI.getInstance().getNation(UUID.fromString(targetUuid)) : null;

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Propaganda: §e" + type + " §6===");
        lines.add("§2ID: §f" + propagandaId);
        lines.add("§2Nation: §f" + (nation != null ? nation.getName() : nationUuid));
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        lines.add("§2Target: §f" + (target != null ? target.getName() : "Self"));
        // The dates use the server's default time zone and show only the day.
        lines.add("§2Started: §f" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(started)));
        lines.add("§2Expires: §f" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expires)));
        return String.join("\n", lines);
    }

    /**
     * Returns the net stability impact of active propaganda on this nation.
     */
    public double getStabilityImpact(String nationUuid) {
        // Each campaign still running adds +5 to the nation that launched a boost, −10 to a
        // REDUCE_STABILITY target and −5 to an INTERFERE_ELECTION target. Effects stack, so one
        // boost plus two reductions against the same nation gives 5 − 20 = −15.
        double impact = 0;
        long now = System.currentTimeMillis();
        for (String id : dataManager.getPropagandaIds()) {
            String type = dataManager.getPropaganda(id, "type");
            String status = dataManager.getPropaganda(id, "status");
            String targetUuid = dataManager.getPropaganda(id, "target-nation");
            long expires = dataManager.getPropagandaLong(id, "expires-at");
            // The expiry time itself still counts as active here (now <= expires).
            if ("ACTIVE".equalsIgnoreCase(status) && now <= expires) {
                if ("BOOST_STABILITY".equals(type) && nationUuid.equals(dataManager.getPropaganda(id, "nation"))) {
                    impact += 5.0;
                } else if ("REDUCE_STABILITY".equals(type) && nationUuid.equals(targetUuid)) {
                    impact -= 10.0;
                } else if ("INTERFERE_ELECTION".equals(type) && nationUuid.equals(targetUuid)) {
                    impact -= 5.0;
                }
            }
        }
        return impact;
    }

    /**
     * Check if election interference is active against this nation.
     */
    public boolean isElectionInterfered(String nationUuid) {
        // Returns at the first ACTIVE INTERFERE_ELECTION campaign against this nation; expiry is
        // exclusive here, so a campaign stops counting at the exact millisecond it expires.
        long now = System.currentTimeMillis();
        for (String id : dataManager.getPropagandaIds()) {
            String type = dataManager.getPropaganda(id, "type");
            String status = dataManager.getPropaganda(id, "status");
            String targetUuid = dataManager.getPropaganda(id, "target-nation");
            long expires = dataManager.getPropagandaLong(id, "expires-at");
            if ("INTERFERE_ELECTION".equals(type) && "ACTIVE".equalsIgnoreCase(status) &&
                nationUuid.equals(targetUuid) && now < expires) {
                return true;
            }
        }
        return false;
    }
}
