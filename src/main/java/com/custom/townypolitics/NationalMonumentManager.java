/*
 * Handles national monuments for Towny nations. It reads config for the on/off switch, per-type
 * prices and per-type toggles. It builds a monument by checking rules, saving a record through
 * DataManager and charging the nation's treasury, and it can also remove, list and describe
 * monuments. Each record stores the owner as the nation UUID and is found by that UUID and its
 * type, so a renamed nation keeps its monument. The constructor loads config once and reload
 * re-reads it. Every bonus getter asks hasMonument, so bonuses depend only on stored records.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

public class NationalMonumentManager {

    /**
     * Ordered list of valid type keys, used to validate input, to list choices in the error
     * message and to fill enabledTypes.
     */
    public static final List<String> MONUMENT_TYPES = List.of(
            "STATUE_OF_LIBERTY", "WAR_MEMORIAL", "GRAND_UNIVERSITY",
            "CENTRAL_BANK", "SUPREME_COURT", "OLYMPIC_STADIUM",
            "INTERNATIONAL_AIRPORT", "SPACE_PORT"
    );

    /**
     * Baseline prices that loadConfig copies into costs before config entries override them.
     */
    public static final Map<String, Double> DEFAULT_COSTS = Map.of(
            "STATUE_OF_LIBERTY", 50000.0,
            "WAR_MEMORIAL", 75000.0,
            "GRAND_UNIVERSITY", 100000.0,
            "CENTRAL_BANK", 125000.0,
            "SUPREME_COURT", 75000.0,
            "OLYMPIC_STADIUM", 60000.0,
            "INTERNATIONAL_AIRPORT", 150000.0,
            "SPACE_PORT", 200000.0
    );

    /**
     * Text shown by monumentInfo; the percentages and stability points match the constants
     * returned by the bonus getters below.
     */
    public static final Map<String, String> MONUMENT_DESCRIPTIONS = Map.of(
            "STATUE_OF_LIBERTY", "Increases resident immigration chance by 10% and grants +5 stability.",
            "WAR_MEMORIAL", "Grants +15% military damage to all nation towns and reduces upkeep by 5%.",
            "GRAND_UNIVERSITY", "Improves election candidate quality by 20% and grants +10 stability.",
            "CENTRAL_BANK", "Increases tax income by 10% and reduces deposit tax by 5%.",
            "SUPREME_COURT", "Increases law effectiveness by 10% and reduces referendum cooldown by 10%.",
            "OLYMPIC_STADIUM", "Boosts mob drop rates by 15% and crop growth by 5%.",
            "INTERNATIONAL_AIRPORT", "Increases trade route volume by 25% and grants +10 stability.",
            "SPACE_PORT", "Accelerates World Wonder contributions by 50% and grants +20 stability."
    );

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;
    /**
     * costs and enabledTypes are only rebuilt when the config section exists and enabled is true;
     * on any other path they keep whatever they held before.
     */
    private boolean enabled;
    private Map<String, Double> costs;
    private Map<String, Boolean> enabledTypes;

    public NationalMonumentManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
        loadConfig();
    }

    /**
     * Returns early when the section is missing or disabled, so only the enabled path fills the
     * cost and toggle maps.
     */
    private void loadConfig() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("national-monuments");
        if (section == null) {
            enabled = false;
            return;
        }

        enabled = section.getBoolean("enabled", false);
        if (!enabled) return;

        costs = new HashMap<>(DEFAULT_COSTS);
        if (section.isConfigurationSection("costs")) {
            // Every key under costs overrides or adds a price, even keys not in MONUMENT_TYPES.
            for (String key : section.getConfigurationSection("costs").getKeys(false)) {
                costs.put(key, section.getDouble("costs." + key));
            }
        }

        enabledTypes = new HashMap<>();
        for (String type : MONUMENT_TYPES) {
            // Each type is on unless types.<TYPE> is set to false.
            enabledTypes.put(type, section.getBoolean("types." + type, true));
        }
    }

    /**
     * Checks run in order: valid type, type enabled, duplicate, one-per-nation cap, affordability.
     * Only then does it save, withdraw, log and broadcast, and it returns the message for the
     * caller to show.
     */
    public String startMonument(com.palmergames.bukkit.towny.object.Nation nation, String type, String location) {
        // Locale.ROOT keeps the upper-casing independent of the server locale, so input like
        // "war_memorial" always matches "WAR_MEMORIAL".
        type = type.toUpperCase(Locale.ROOT);
        if (!MONUMENT_TYPES.contains(type)) {
            return "§cInvalid monument type. Use: §e" + String.join(", ", MONUMENT_TYPES);
        }
        if (!enabledTypes.getOrDefault(type, false)) {
            return "§cThis monument type is disabled in config.";
        }

        if (hasMonument(nation, type)) {
            return "§cYour nation already has a §e" + type + "§c.";
        }

        // The duplicate check above runs first only to give a more specific message. A nation
        // holding WAR_MEMORIAL that asks for WAR_MEMORIAL gets "already has", while asking for
        // SPACE_PORT gets the one-monument message.
        if (getMonumentCount(nation) >= 1) {
            return "§cYour nation can only have one national monument.";
        }

        Double cost = costs.get(type);
        // A type with no price entry is built for 0.0.
        if (cost == null) cost = 0.0;
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", cost) + "§c.";
        }

        // hasMonument found no record, so this is a new ID built from the nation UUID and type.
        String monumentId = monumentId(nation, type);
        long now = System.currentTimeMillis();
        // The record stores the nation UUID, type, free-text location and build time in epoch
        // milliseconds.
        dataManager.saveNationalMonument(monumentId, nation.getUUID().toString(), type, location, now);
        nation.getAccount().withdraw(cost, "National Monument: " + type);

        chronicleManager.logEvent("Monument", nation.getName() + " constructed the §e" + type + "§a!");
        // type was reassigned above, so the lambda needs this effectively final copy.
        final String typeFinal = type;
        Bukkit.getOnlinePlayers().forEach(p ->
                p.sendMessage(Component.text("§6[Monument] §a" + nation.getName() + " §abuilt the §e" + typeFinal + "§a!")));

        return "§aStarted construction of §e" + type + " §a(cost §e$" + String.format("%.2f", cost) + "§a).";
    }

    /**
     * Finds the record by this nation's UUID and the type, then confirms the stored owner UUID
     * matches before deleting. No money is returned here.
     */
    public String removeMonument(com.palmergames.bukkit.towny.object.Nation nation, String type) {
        type = type.toUpperCase(Locale.ROOT);
        String monumentId = monumentId(nation, type);

        if (!dataManager.nationalMonumentExists(monumentId)) {
            return "§cMonument not found.";
        }

        String ownerUuid = dataManager.getNationalMonument(monumentId, "nation");
        if (!nation.getUUID().toString().equals(ownerUuid)) {
            return "§cYou can only remove your own nation's monuments.";
        }

        dataManager.removeNationalMonument(monumentId);
        chronicleManager.logEvent("Monument", nation.getName() + " demolished their §e" + type + "§a.");
        return "§aDemolished §e" + type + "§a.";
    }

    /**
     * Looks up records by nation UUID rather than by name, and prints one line per record with the
     * build date formatted in the JVM default time zone.
     */
    public String listMonuments(com.palmergames.bukkit.towny.object.Nation nation) {
        List<String> ids = dataManager.getNationalMonumentsForNation(nation.getUUID().toString());
        if (ids.isEmpty()) return "§7Your nation has no national monuments.";

        List<String> lines = new ArrayList<>();
        lines.add("§6=== National Monuments: §e" + nation.getName() + " §6===");
        for (String id : ids) {
            String type = dataManager.getNationalMonument(id, "type");
            String location = dataManager.getNationalMonument(id, "location");
            long built = dataManager.getNationalMonumentLong(id, "built-at");
            lines.add("§e" + type + " §7| §f" + location + " §7| §fBuilt: §e" +
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date(built)));
        }
        return String.join("\n", lines);
    }

    /**
     * Shows the description, location and build time for one type. A type with no description
     * falls back to "No description.".
     */
    public String monumentInfo(com.palmergames.bukkit.towny.object.Nation nation, String type) {
        type = type.toUpperCase(Locale.ROOT);
        String monumentId = monumentId(nation, type);

        if (!dataManager.nationalMonumentExists(monumentId)) {
            return "§cYour nation does not have a §e" + type + "§c.";
        }

        String location = dataManager.getNationalMonument(monumentId, "location");
        long built = dataManager.getNationalMonumentLong(monumentId, "built-at");
        String desc = MONUMENT_DESCRIPTIONS.getOrDefault(type, "No description.");

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Monument: §e" + type + " §6===");
        lines.add("§7Description: §f" + desc);
        lines.add("§7Location: §f" + location);
        lines.add("§7Built: §f" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(built)));
        return String.join("\n", lines);
    }

    /**
     * The type is matched ignoring case, so callers may pass any case and still find the record.
     */
    public boolean hasMonument(com.palmergames.bukkit.towny.object.Nation nation, String type) {
        String monumentId = monumentId(nation, type);
        return dataManager.nationalMonumentExists(monumentId);
    }

    /**
     * The ID of the nation's record of this type, looked up by the nation UUID, since older IDs
     * hold the nation's name at build time. With no record it is a new ID, for example
     * "monument_<nation uuid>_war_memorial", which no other nation can share.
     */
    private String monumentId(com.palmergames.bukkit.towny.object.Nation nation, String type) {
        for (String id : dataManager.getNationalMonumentsForNation(nation.getUUID().toString())) {
            if (type.equalsIgnoreCase(dataManager.getNationalMonument(id, "type"))) return id;
        }
        return "monument_" + nation.getUUID() + "_" + type.toLowerCase(Locale.ROOT);
    }

    /**
     * Counts every record stored under the nation's UUID. startMonument relies on this for its cap
     * of one.
     */
    public int getMonumentCount(com.palmergames.bukkit.towny.object.Nation nation) {
        return dataManager.getNationalMonumentsForNation(nation.getUUID().toString()).size();
    }

    /**
     * The bonus getters return fractions, so 0.1 means 10%, and return 0.0 when the monument is
     * absent. Each one makes its own data lookup.
     */
    public double getImmigrationBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "STATUE_OF_LIBERTY") ? 0.1 : 0.0;
    }

    public double getMilitaryDamageBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "WAR_MEMORIAL") ? 0.15 : 0.0;
    }

    public double getUpkeepReduction(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "WAR_MEMORIAL") ? 0.05 : 0.0;
    }

    public double getElectionQualityBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "GRAND_UNIVERSITY") ? 0.2 : 0.0;
    }

    /**
     * Stability is additive points, not a fraction. SPACE_PORT alone gives 20, and
     * STATUE_OF_LIBERTY plus GRAND_UNIVERSITY would give 15 if both records existed.
     */
    public double getStabilityBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        double bonus = 0;
        if (hasMonument(nation, "STATUE_OF_LIBERTY")) bonus += 5;
        if (hasMonument(nation, "GRAND_UNIVERSITY")) bonus += 10;
        if (hasMonument(nation, "INTERNATIONAL_AIRPORT")) bonus += 10;
        if (hasMonument(nation, "SPACE_PORT")) bonus += 20;
        return bonus;
    }

    public double getTaxIncomeBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "CENTRAL_BANK") ? 0.1 : 0.0;
    }

    public double getDepositTaxReduction(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "CENTRAL_BANK") ? 0.05 : 0.0;
    }

    public double getLawEffectivenessBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "SUPREME_COURT") ? 0.1 : 0.0;
    }

    public double getReferendumCooldownReduction(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "SUPREME_COURT") ? 0.1 : 0.0;
    }

    public double getMobDropBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "OLYMPIC_STADIUM") ? 0.15 : 0.0;
    }

    public double getCropGrowthBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "OLYMPIC_STADIUM") ? 0.05 : 0.0;
    }

    public double getTradeVolumeBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "INTERNATIONAL_AIRPORT") ? 0.25 : 0.0;
    }

    public double getWonderContributionSpeedBonus(com.palmergames.bukkit.towny.object.Nation nation) {
        return hasMonument(nation, "SPACE_PORT") ? 0.5 : 0.0;
    }

    /**
     * Reflects the last loadConfig call; the bonus getters and startMonument do not consult it.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Re-reads config in place. If the feature is now disabled, the previous costs and toggles
     * stay in memory.
     */
    public void reload() {
        loadConfig();
    }
}
