/*
 * Checks and records import tariffs that one nation sets on another, plus a per-nation global
 * tariff, storing rates through DataManager under the UUID strings of both nations and logging
 * each change to the ChronicleManager. The set and remove methods resolve a typed nation name
 * through the Towny API, validate it, write the rate, log the change and return a color-coded chat
 * message instead of throwing. Queries combine the two stored rates, so the effective rate for an
 * importer and exporter pair is the larger of the pair's rate and the importer's global rate.
 * hasTariff, tariffStatus and EconomyHookManager all read that combined value.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Manages customs tariffs on imports between nations.
 *
 * <p>Tariffs are stored as a percentage (0.0 - 50.0) per nation-pair,
 * plus an optional global tariff applied to all imports.</p>
 *
 * <h3>Key Methods</h3>
 * <ul>
 *   <li>{@link #setTariff(Nation, String, double)} — set a tariff on imports from a specific nation</li>
 *   <li>{@link #removeTariff(Nation, String)} — remove a specific tariff</li>
 *   <li>{@link #setGlobalTariff(Nation, double)} — set a tariff for all nations</li>
 *   <li>{@link #getTariffRate(String, String)} — get effective tariff rate (the higher of specific and global)</li>
 *   <li>{@link #hasTariff(String, String)} — check if a tariff exists</li>
 * </ul>
 */
public class CustomsManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    /** Maximum allowed tariff rate. */
    public static final double MAX_TARIFF_RATE = 50.0;

    public CustomsManager(TownyPolitics plugin, DataManager dataManager,
                          ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ═══════════════════════════════════════════════════════
    // SET / REMOVE TARIFF (nation-specific)
    // ═══════════════════════════════════════════════════════

    /**
     * Sets a tariff on imports from a specific nation.
     *
     * @param nation       the importing nation
     * @param targetNation the nation whose exports are taxed
     * @param rate         the tariff rate (0.0 - 50% range)
     * @return result message
     */
    public String setTariff(Nation nation, String targetNation, double rate) {
        // The name is upper-cased with the root locale, so both the lookup and the not-found
        // message use one locale-independent form.
        targetNation = targetNation.toUpperCase(Locale.ROOT);

        // Valid rates run from 0 to 50 inclusive: 50.0 is accepted and 50.1 is rejected.
        if (rate < 0) return "§cTariff rate cannot be negative.";
        if (rate > MAX_TARIFF_RATE) return "§cMaximum tariff rate is " + MAX_TARIFF_RATE + "%.";

        Nation target = TownyAPI.getInstance().getNation(targetNation);
        if (target == null) return "§cNation not found: §e" + targetNation + "§c.";
        // A nation cannot put a tariff on its own exports.
        if (target.equals(nation)) return "§cCannot set tariffs on your own nation.";

        // Rates are stored under UUID strings rather than names, so a later rename of either
        // nation still finds the tariff.
        dataManager.setCustomsTariff(nation.getUUID().toString(), target.getUUID().toString(), rate);

        // The log and reply show the rate rounded to one decimal, so 12.34 appears as 12.3%, while
        // the stored rate keeps full precision.
        chronicleManager.logEvent("Customs",
                nation.getName() + " set a §e" + String.format("%.1f%%", rate)
                        + " §atariff on imports from " + target.getName() + "§a.");

        return "§aSet §e" + String.format("%.1f%%", rate)
                + " §atariff on imports from §e" + target.getName() + "§a.";
    }

    /**
     * Removes a tariff on imports from a specific nation.
     */
    public String removeTariff(Nation nation, String targetNation) {
        targetNation = targetNation.toUpperCase(Locale.ROOT);

        Nation target = TownyAPI.getInstance().getNation(targetNation);
        if (target == null) return "§cNation not found: §e" + targetNation + "§c.";

        double current = dataManager.getCustomsTariff(nation.getUUID().toString(), target.getUUID().toString());
        // A stored rate of zero counts as no tariff, so a tariff set to exactly 0 is reported as
        // missing and is left in place.
        if (current == 0) {
            return "§cNo tariff exists on " + target.getName() + "§c.";
        }

        dataManager.removeCustomsTariff(nation.getUUID().toString(), target.getUUID().toString());

        chronicleManager.logEvent("Customs",
                nation.getName() + " removed the tariff on imports from "
                        + target.getName() + "§a.");

        return "§aRemoved tariff on imports from §e" + target.getName() + "§a.";
    }

    // ═══════════════════════════════════════════════════════
    // GLOBAL TARIFF (applies to all nations)
    // ═══════════════════════════════════════════════════════

    /**
     * Sets a global tariff rate applied to all imports; a higher
     * nation-specific tariff takes precedence.
     *
     * @param nation the nation setting the global tariff
     * @param rate   the tariff rate (0.0 - 50% range)
     * @return result message
     */
    public String setGlobalTariff(Nation nation, double rate) {
        // Uses the same 0 to 50 bounds as setTariff, and needs no target nation because it covers
        // every exporter.
        if (rate < 0) return "§cTariff rate cannot be negative.";
        if (rate > MAX_TARIFF_RATE) return "§cMaximum tariff rate is " + MAX_TARIFF_RATE + "%.";

        dataManager.setGlobalCustomsTariff(nation.getUUID().toString(), rate);

        chronicleManager.logEvent("Customs",
                nation.getName() + " set a global §e" + String.format("%.1f%%", rate)
                        + " §atariff on all imports.");

        return "§aSet global §e" + String.format("%.1f%%", rate)
                + " §atariff on all imports.";
    }

    /**
     * Removes the global tariff.
     */
    public String removeGlobalTariff(Nation nation) {
        double current = dataManager.getGlobalCustomsTariff(nation.getUUID().toString());
        if (current == 0) {
            return "§cNo global tariff is set.";
        }

        // Removal writes 0 instead of deleting the entry. Since getTariffRate takes a maximum, a
        // zero global rate has no effect.
        dataManager.setGlobalCustomsTariff(nation.getUUID().toString(), 0);

        chronicleManager.logEvent("Customs",
                nation.getName() + " removed the global tariff§a.");

        return "§aRemoved global tariff.";
    }

    // ═══════════════════════════════════════════════════════
    // QUERIES
    // ═══════════════════════════════════════════════════════

    /**
     * Lists all tariffs set by a nation (both global and nation-specific).
     *
     * @param nation the nation to query
     * @return formatted tariff list
     */
    public String listTariffs(Nation nation) {
        // The targets are the UUID strings of the nations this importer has nation-specific
        // tariffs on.
        var targets = dataManager.getCustomsTariffTargets(nation.getUUID().toString());
        double globalRate = dataManager.getGlobalCustomsTariff(nation.getUUID().toString());

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Customs Tariffs: §e" + nation.getName() + " §6===");
        lines.add("§2Global Tariff: §e" + String.format("%.1f%%", globalRate));

        if (targets.isEmpty()) {
            lines.add("§7No nation-specific tariffs set.");
        } else {
            for (String targetUuid : targets) {
                double rate = dataManager.getCustomsTariff(nation.getUUID().toString(), targetUuid);
                // If a target nation no longer exists, the line shows the raw UUID string instead
                // of a name.
                Nation target = TownyAPI.getInstance().getNation(UUID.fromString(targetUuid));
                String name = target != null ? target.getName() : targetUuid;
                lines.add("§e" + name + " §7| §e" + String.format("%.1f%%", rate));
            }
        }

        return String.join("\n", lines);
    }

    /**
     * Gets the effective tariff rate for imports from a specific nation:
     * the higher of the nation-specific rate and the global rate.
     */
    public double getTariffRate(String importerUuid, String exporterUuid) {
        double specific = dataManager.getCustomsTariff(importerUuid, exporterUuid);
        double global = dataManager.getGlobalCustomsTariff(importerUuid);
        // For example, a specific rate of 5 and a global rate of 10 give 10. A pair with no
        // specific entry falls back to the global rate.
        return Math.max(specific, global);
    }

    /**
     * Checks if a tariff exists for imports from a specific nation.
     */
    public boolean hasTariff(String importerUuid, String exporterUuid) {
        // True only for a strictly positive effective rate, whether it comes from the specific
        // tariff or the global one.
        return getTariffRate(importerUuid, exporterUuid) > 0;
    }

    /**
     * Returns a tariff status summary between two nations.
     */
    public String tariffStatus(Nation nation, String targetNation) {
        // The name is looked up exactly as passed, without the upper-casing used in setTariff and
        // removeTariff.
        Nation target = TownyAPI.getInstance().getNation(targetNation);
        if (target == null) return "§cNation not found: §e" + targetNation + "§c.";

        double rate = getTariffRate(nation.getUUID().toString(), target.getUUID().toString());
        if (rate == 0) {
            return "§7No tariff on imports from §e" + target.getName() + "§7.";
        }
        return "§6Tariff on §e" + target.getName() + " §6: §e" + String.format("%.1f%%", rate);
    }
}
