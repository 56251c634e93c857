/*
 * Runs per-nation capital projects: a fixed catalogue of five projects, each with a funding target
 * and bonus text, that a nation pays for from its treasury over any number of contributions.
 * contributeToProject creates the DataManager record as PLANNED on first use, adds to its running
 * total and withdraws the money. Once the total reaches the target it calls completeProject, which
 * marks the project COMPLETE and records the builder and completion time. The status and list
 * methods read these records for display, and the bonus getters return fixed fractions only while
 * the matching project is COMPLETE.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

public class CapitalProjectManager {

    /**
     * Catalogue entry holding the display name, the funding target in treasury currency and the
     * bonus text shown on completion and in status output.
     */
    public static class CapitalProjectDefinition {
        final String name;
        final double targetContribution;
        final String bonusDescription;

        CapitalProjectDefinition(String name, double targetContribution, String bonusDescription) {
            this.name = name;
            this.targetContribution = targetContribution;
            this.bonusDescription = bonusDescription;
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so the unknown-project hint and listProjects show
     * projects in the order declared below; keys are upper case to match normalised IDs.
     */
    public static final Map<String, CapitalProjectDefinition> PROJECTS = new LinkedHashMap<>();

    static {
        PROJECTS.put("NATIONAL_BANK", new CapitalProjectDefinition(
                "National Bank", 75_000, "§aNation treasury gains passive daily interest."));
        PROJECTS.put("WAR_ACADEMY", new CapitalProjectDefinition(
                "War Academy", 100_000, "§cAll towns gain +5% SiegeWar/PvP military damage."));
        PROJECTS.put("GRAND_BAZAAR", new CapitalProjectDefinition(
                "Grand Bazaar", 125_000, "§eTrade route volume increased by 20% for all towns."));
        PROJECTS.put("MONUMENT", new CapitalProjectDefinition(
                "Monument", 50_000, "§fStability decay reduced by 25% for the nation."));
        PROJECTS.put("INTELLIGENCE_BUREAU", new CapitalProjectDefinition(
                "Intelligence Bureau", 90_000, "§bSpy cooldown reduced by 30% for the nation."));
    }

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public CapitalProjectManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Contributes money from the nation toward a capital project.
     * Creates the project if it doesn't exist yet.
     * Returns a status message.
     */
    public String contributeToProject(Nation nation, String projectId, double amount) {
        // IDs are upper-cased with the root locale, so "monument" matches MONUMENT whatever the
        // server locale is.
        projectId = projectId.toUpperCase(Locale.ROOT);
        if (!PROJECTS.containsKey(projectId)) {
            return "§cUnknown project. Use: §e" + String.join(", ", PROJECTS.keySet());
        }

        CapitalProjectDefinition def = PROJECTS.get(projectId);
        String nationUuid = nation.getUUID().toString();

        // Create project if it doesn't exist
        if (!dataManager.capitalProjectExists(nationUuid, projectId)) {
            // The record is created before the status and amount checks, so even a rejected
            // contribution leaves a PLANNED record with a total of zero.
            dataManager.saveCapitalProject(nationUuid, projectId,
                    def.name, def.targetContribution, 0.0, "PLANNED", null);
        }

        String status = dataManager.getCapitalProject(nationUuid, projectId, "status");
        // A completed project refuses further money; the status is compared ignoring case.
        if ("COMPLETE".equalsIgnoreCase(status)) {
            return "§cThe " + def.name + " has already been completed.";
        }

        if (amount <= 0) {
            return "§cContribution amount must be positive.";
        }

        // A null account is treated like an unaffordable amount, and nothing is recorded or
        // withdrawn.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < amount) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", amount) + "§c.";
        }

        // Add contribution
        double current = dataManager.getCapitalProjectDouble(nationUuid, projectId, "current-contribution");
        // Overshoot is kept, for example 25,000 already in MONUMENT plus 30,000 gives a total of
        // 55,000, above the 50,000 target.
        double newContribution = current + amount;
        dataManager.setCapitalProjectDouble(nationUuid, projectId, "current-contribution", newContribution);

        // Record the contribution under the contributor
        dataManager.addCapitalProjectContribution(nationUuid, projectId, nation.getUUID().toString(), amount);

        // Withdraw from nation treasury
        nation.getAccount().withdraw(amount, "Contribution to " + def.name);

        chronicleManager.logEvent("Capital", nation.getName() + " contributed §e$"
                + String.format("%.2f", amount) + " §ato " + def.name + ".");

        // Check if project is now complete
        if (newContribution >= def.targetContribution) {
            // Completion is tested on the updated total (55,000 ≥ 50,000 in the example above),
            // and the contributing nation becomes the builder.
            completeProject(nationUuid, projectId, nation);
            return "§aContribution accepted! The " + def.name + " §ais now COMPLETE! §e"
                    + nation.getName() + " §ais the builder!";
        }

        // For example, a first 20,000 toward NATIONAL_BANK leaves 75,000 − 20,000 = 55,000, shown
        // as 55000.00.
        double remaining = def.targetContribution - newContribution;
        return "§aContributed §e$" + String.format("%.2f", amount) + " §ato " + def.name
                + " §a(§e$" + String.format("%.2f", remaining) + " §aremaining).";
    }

    /**
     * Called only from contributeToProject once the target is met. It writes the status, builder
     * UUID and epoch-millisecond completion time, then chronicles and broadcasts the bonus text.
     */
    private void completeProject(String nationUuid, String projectId, Nation nation) {
        CapitalProjectDefinition def = PROJECTS.get(projectId);
        dataManager.setCapitalProject(nationUuid, projectId, "status", "COMPLETE");
        dataManager.setCapitalProject(nationUuid, projectId, "builder", nation.getUUID().toString());
        dataManager.setCapitalProject(nationUuid, projectId, "completed-at", System.currentTimeMillis());

        chronicleManager.logEvent("Capital", "The " + def.name + " has been completed by "
                + nation.getName() + "! " + def.bonusDescription);

        Bukkit.getOnlinePlayers().forEach(p ->
                p.sendMessage(net.kyori.adventure.text.Component.text(
                        "§6[Capital] §aThe " + def.name + " §ahas been completed by §e"
                                + nation.getName() + "§a! " + def.bonusDescription)));
    }

    /**
     * Returns the status of a single project.
     */
    public String projectStatus(String nationUuid, String projectId) {
        projectId = projectId.toUpperCase(Locale.ROOT);
        if (!PROJECTS.containsKey(projectId)) {
            return "§cUnknown project: §e" + projectId + "§c.";
        }

        CapitalProjectDefinition def = PROJECTS.get(projectId);
        // A project with no record is reported as not started, so the field reads below always
        // refer to an existing record.
        if (!dataManager.capitalProjectExists(nationUuid, projectId)) {
            return "§cThe " + def.name + " has not been started yet.";
        }

        double current = dataManager.getCapitalProjectDouble(nationUuid, projectId, "current-contribution");
        String status = dataManager.getCapitalProject(nationUuid, projectId, "status");

        String builderUuid = dataManager.getCapitalProject(nationUuid, projectId, "builder");
        // The builder is set only on completion, so unfinished projects get no Builder line.
        Nation builder = builderUuid != null
                ? TownyAPI.getInstance().getNation(UUID.fromString(builderUuid)) : null;

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Capital Project: §e" + def.name + " §6===");
        // COMPLETE is coloured a, and any other status, such as PLANNED, is coloured e.
        lines.add("§2Status: §" + ("COMPLETE".equalsIgnoreCase(status) ? "a" : "e") + status);
        lines.add("§2Contribution: §e$" + String.format("%.2f", current)
                + " §7/ §e$" + String.format("%.2f", def.targetContribution));
        lines.add("§2Bonus: " + def.bonusDescription);
        if (builder != null) {
            lines.add("§2Builder: §f" + builder.getName());
        }

        return String.join("\n", lines);
    }

    /**
     * Lists all projects for a nation with status and contributions.
     */
    public String listProjects(Nation nation) {
        String nationUuid = nation.getUUID().toString();
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Capital Projects for §e" + nation.getName() + " §6===");

        for (Map.Entry<String, CapitalProjectDefinition> entry : PROJECTS.entrySet()) {
            String id = entry.getKey();
            CapitalProjectDefinition def = entry.getValue();

            // Projects without a record are listed as "Not started" instead of reading fields that
            // do not exist.
            if (!dataManager.capitalProjectExists(nationUuid, id)) {
                lines.add("§e" + id + " §7| §f" + def.name + " §7| §cNot started");
                continue;
            }

            double current = dataManager.getCapitalProjectDouble(nationUuid, id, "current-contribution");
            String status = dataManager.getCapitalProject(nationUuid, id, "status");

            lines.add("§e" + id + " §7| §f" + def.name + " §7| §"
                    + ("COMPLETE".equalsIgnoreCase(status) ? "a" : "e") + status
                    + " §7| §e$" + String.format("%.2f", current) + " / §e$"
                    + String.format("%.2f", def.targetContribution));
        }

        return String.join("\n", lines);
    }

    // ---- Project bonus getters -------------------------------------------------

    public double getTreasuryInterestBonus(String nationUuid) {
        // Each bonus getter returns its fixed fraction only for a completed project and 0.0
        // otherwise; for example, a completed NATIONAL_BANK yields 0.02.
        if (!hasCompletedProject(nationUuid, "NATIONAL_BANK")) return 0.0;
        return 0.02; // 2% interest
    }

    public double getMilitaryDamageBonus(String nationUuid) {
        if (!hasCompletedProject(nationUuid, "WAR_ACADEMY")) return 0.0;
        return 0.05; // 5%
    }

    public double getTradeVolumeBonus(String nationUuid) {
        if (!hasCompletedProject(nationUuid, "GRAND_BAZAAR")) return 0.0;
        return 0.20; // 20%
    }

    public double getStabilityDecayReduction(String nationUuid) {
        if (!hasCompletedProject(nationUuid, "MONUMENT")) return 0.0;
        return 0.25; // 25% reduction
    }

    public double getSpyCooldownReduction(String nationUuid) {
        if (!hasCompletedProject(nationUuid, "INTELLIGENCE_BUREAU")) return 0.0;
        return 0.30; // 30% reduction
    }

    /**
     * A missing record counts as not completed, so nations that never contributed get 0.0 from
     * every getter.
     */
    private boolean hasCompletedProject(String nationUuid, String projectId) {
        if (!dataManager.capitalProjectExists(nationUuid, projectId)) return false;
        return "COMPLETE".equalsIgnoreCase(
                dataManager.getCapitalProject(nationUuid, projectId, "status"));
    }
}
