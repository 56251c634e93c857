/*
 * Runs server-wide wonder projects that nations fund from their treasuries until a fixed target is
 * reached. The static WONDERS table fixes each wonder's display name, target and bonus text, while
 * DataManager holds the changing per-wonder record: status, current contribution, builder,
 * completion time and per-nation contributions. contributeToWonder validates input, creates the
 * stored record if needed, adds the amount, withdraws from the treasury and calls completeWonder
 * once the total reaches the target. The status and list methods and the bonus getters only read
 * that record; each getter returns a fixed value when its wonder's stored status is COMPLETE and
 * zero otherwise.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * WorldWonderManager: Handles Global World Wonders Quests.
 *
 * Wonders:
 * - Great Library: +5 stability for all nations
 * - Colossus: +10% military damage bonus for all nations
 * - Internet: +25% trade route volume for all nations
 * - Space Elevator: 25% faster election cycles server-wide
 */
public class WorldWonderManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    /**
     * Receives a "Wonder" log entry for each contribution and completion.
     */
    private final ChronicleManager chronicleManager;

    /** Wonder definitions: id -> definition */
    public static final Map<String, WonderDefinition> WONDERS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so listing and initialization walk the wonders in
        // this order; keys are upper case, which is why lookups upper-case the caller's id.
        WONDERS.put("GREAT_LIBRARY", new WonderDefinition("Great Library", 50000.0,
            "§aAll nations gain +5 stability bonus."));
        WONDERS.put("COLOSSUS", new WonderDefinition("Colossus", 75000.0,
            "§cAll nations gain +10% military damage bonus."));
        WONDERS.put("INTERNET", new WonderDefinition("Internet", 100000.0,
            "§eAll nations gain +25% trade route volume bonus."));
        WONDERS.put("SPACE_ELEVATOR", new WonderDefinition("Space Elevator", 150000.0,
            "§bAll nations gain 25% faster election cycles."));
    }

    public WorldWonderManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Save any wonders that are not stored yet.
     */
    public void initializeWonders() {
        // Creates records only for missing ids, so existing progress and status survive repeated
        // calls; new records start at 0.0 contribution, PLANNED status and a null final argument.
        for (var entry : WONDERS.entrySet()) {
            String id = entry.getKey();
            if (!dataManager.worldWonderExists(id)) {
                dataManager.saveWorldWonder(id, entry.getValue().name, entry.getValue().targetContribution, 0.0, "PLANNED", null);
            }
        }
    }

    /**
     * Contribute money to a wonder from a nation's treasury.
     * @return result message
     */
    public String contributeToWonder(Nation nation, String wonderId, double amount) {
        // Locale.ROOT makes the case change locale-independent, so "great_library" becomes
        // "GREAT_LIBRARY" on any server locale.
        wonderId = wonderId.toUpperCase(Locale.ROOT);
        if (!WONDERS.containsKey(wonderId)) {
            return "§cUnknown wonder: §e" + wonderId + "§c.";
        }

        WonderDefinition def = WONDERS.get(wonderId);

        // Ensure wonder exists in storage
        if (!dataManager.worldWonderExists(wonderId)) {
            // Creating the record here lets contributions work even if initializeWonders was never
            // called.
            dataManager.saveWorldWonder(wonderId, def.name, def.targetContribution, 0.0, "PLANNED", null);
        }

        String status = dataManager.getWorldWonder(wonderId, "status");
        // A completed wonder is rejected before the amount and treasury checks run.
        if ("COMPLETE".equalsIgnoreCase(status)) {
            return "§cThe " + def.name + " has already been completed.";
        }

        // Zero and negative amounts are refused, so a contribution can never raise a treasury.
        if (amount <= 0) {
            return "§cContribution amount must be positive.";
        }

        // Check if nation can afford
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < amount) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", amount) + "§c.";
        }

        // Record contribution
        double current = Double.parseDouble(dataManager.getWorldWonder(wonderId, "current-contribution"));
        // The stored total is read as a string and parsed; with 48,000 stored and 5,000 given, the
        // new total is 53,000.
        double newContribution = current + amount;
        // The new total and the contributor entry are stored before the treasury withdrawal.
        dataManager.setWorldWonder(wonderId, "current-contribution", newContribution);

        // Track contributor
        dataManager.addWorldWonderContribution(wonderId, nation.getUUID(), amount);

        // Deduct money
        nation.getAccount().withdraw(amount, "Contribution to " + def.name);

        chronicleManager.logEvent("Wonder", nation.getName() + " contributed §e$" + String.format("%.2f", amount) + " §ato " + def.name + ".");

        // Check completion
        if (newContribution >= def.targetContribution) {
            // The nation whose contribution crosses the target becomes the builder; in the
            // example, 53,000 reaches 50,000 and the extra 3,000 stays in the stored total.
            completeWonder(wonderId, nation);
            return "§aContribution accepted! The " + def.name + " §ais now COMPLETE! §e" + nation.getName() + " §ais the builder!";
        }

        // Example: a 50,000 target with 48,000 contributed leaves 2,000 remaining.
        double remaining = def.targetContribution - newContribution;
        return "§aContributed §e$" + String.format("%.2f", amount) + " §ato " + def.name + " §a(§e$" + String.format("%.2f", remaining) + " §aremaining).";
    }

    /**
     * Mark a wonder as complete and announce it.
     */
    private void completeWonder(String wonderId, Nation builderNation) {
        WonderDefinition def = WONDERS.get(wonderId);

        // Once COMPLETE is stored, later contributions are refused and this wonder's bonus getter
        // returns its value.
        dataManager.setWorldWonder(wonderId, "status", "COMPLETE");
        dataManager.setWorldWonder(wonderId, "builder-nation", builderNation.getUUID().toString());
        // Stored as epoch milliseconds.
        dataManager.setWorldWonder(wonderId, "completed-at", System.currentTimeMillis());

        chronicleManager.logEvent("Wonder", "The " + def.name + " has been completed by " + builderNation.getName() + "! " + def.bonusDescription);

        // Broadcast to all online players
        org.bukkit.Bukkit.getOnlinePlayers().forEach(p ->
            p.sendMessage(net.kyori.adventure.text.Component.text(
                "§6[Wonder] §aThe " + def.name + " §ahas been completed by §e" + builderNation.getName() + "§a! " + def.bonusDescription)));
    }

    /**
     * Get wonder status for display.
     */
    public String wonderStatus(String wonderId) {
        wonderId = wonderId.toUpperCase(Locale.ROOT);
        if (!WONDERS.containsKey(wonderId)) {
            return "§cUnknown wonder: §e" + wonderId + "§c.";
        }

        WonderDefinition def = WONDERS.get(wonderId);
        // Unlike contributeToWonder, this only reads and never creates the record.
        if (!dataManager.worldWonderExists(wonderId)) {
            return "§cThe " + def.name + " has not been started yet.";
        }

        double current = Double.parseDouble(dataManager.getWorldWonder(wonderId, "current-contribution"));
        String status = dataManager.getWorldWonder(wonderId, "status");
        String builderId = dataManager.getWorldWonder(wonderId, "builder-nation");
        // The builder is null when no builder is stored or Towny no longer knows that nation, and
        // then its line is left out.
        Nation builder = builderId != null ? com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(UUID.fromString(builderId)) : null;

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Wonder: §e" + def.name + " §6===");
        // Status shows in colour code a when COMPLETE and e otherwise.
        lines.add("§2Status: §" + ("COMPLETE".equalsIgnoreCase(status) ? "a" : "e") + status);
        lines.add("§2Contribution: §e$" + String.format("%.2f", current) + " §7/ §e$" + String.format("%.2f", def.targetContribution));
        lines.add("§2Bonus: " + def.bonusDescription);
        if (builder != null) {
            lines.add("§2Builder: §f" + builder.getName());
        }
        return String.join("\n", lines);
    }

    /**
     * List all wonders and their status.
     */
    public String listWonders() {
        List<String> lines = new ArrayList<>();
        lines.add("§6=== World Wonders ===");
        for (var entry : WONDERS.entrySet()) {
            String id = entry.getKey();
            WonderDefinition def = entry.getValue();
            // Wonders without a stored record are listed as not started rather than created.
            if (!dataManager.worldWonderExists(id)) {
                lines.add("§e" + id + " §7| §f" + def.name + " §7| §cNot started");
                continue;
            }
            double current = Double.parseDouble(dataManager.getWorldWonder(id, "current-contribution"));
            String status = dataManager.getWorldWonder(id, "status");
            lines.add("§e" + id + " §7| §f" + def.name + " §7| §" + ("COMPLETE".equalsIgnoreCase(status) ? "a" : "e") + status + " §7| §e$" + String.format("%.2f", current) + " / §e$" + String.format("%.2f", def.targetContribution));
        }
        return String.join("\n", lines);
    }

    // ================================================================
    // Wonder Bonus Getters
    // ================================================================

    public double getStabilityBonus() {
        double bonus = 0;
        // Each getter checks one wonder, so bonuses are fixed amounts: 5 stability points here.
        if (isWonderComplete("GREAT_LIBRARY")) bonus += 5.0;
        return bonus;
    }

    public double getMilitaryDamageBonus() {
        double bonus = 0;
        // Returned as a fraction: 0.10 means 10% extra damage.
        if (isWonderComplete("COLOSSUS")) bonus += 0.10;
        return bonus;
    }

    public double getTradeVolumeBonus() {
        double bonus = 0;
        if (isWonderComplete("INTERNET")) bonus += 0.25;
        return bonus;
    }

    /**
     * A fraction of the interval: 0.25 means election cycles are 25% shorter.
     */
    public double getElectionIntervalReduction() {
        double reduction = 0;
        if (isWonderComplete("SPACE_ELEVATOR")) reduction += 0.25;
        return reduction;
    }

    private boolean isWonderComplete(String wonderId) {
        // A missing record counts as incomplete, so the status field is read only for wonders that
        // exist.
        if (!dataManager.worldWonderExists(wonderId)) return false;
        return "COMPLETE".equalsIgnoreCase(dataManager.getWorldWonder(wonderId, "status"));
    }

    // ================================================================
    // Wonder Definition
    // ================================================================

    public static class WonderDefinition {
        /**
         * Fields are final and package-private, so definitions cannot change after the static
         * table is built.
         */
        final String name;
        final double targetContribution;
        final String bonusDescription;

        WonderDefinition(String name, double targetContribution, String bonusDescription) {
            this.name = name;
            this.targetContribution = targetContribution;
            this.bonusDescription = bonusDescription;
        }
    }
}
