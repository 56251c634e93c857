/*
 * Runs the scandal mechanic between Towny nations. An investigating nation pays from its treasury
 * for a random roll; on success a scandal against another nation is stored through DataManager,
 * chronicled and broadcast to every online player. Each stored scandal holds its uncovering
 * nation, target nation, type, status, start and expiry times, and a negative stability impact.
 * The uncovering nation may move an ACTIVE scandal to EXPOSED for free, while the target may pay
 * to move it to SUPPRESSED, so each scandal changes status at most once. getStabilityImpact totals
 * the live impact against a nation, and the list and status methods render stored fields as chat
 * text.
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
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class ScandalManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;
    private final SpyManager spyManager;

    /**
     * Input is upper-cased before it is matched against these names, so investigate accepts any
     * casing; the switch in investigate gives each type its own stability impact.
     */
    public static final List<String> SCANDAL_TYPES = List.of("CORRUPTION", "ELECTION_FRAUD", "EMBEZZLEMENT", "ABUSE_OF_POWER");
    /**
     * Status values written to storage. Only ACTIVE scandals can be exposed or suppressed, and
     * only ACTIVE ones count toward getStabilityImpact.
     */
    public static final List<String> SCANDAL_STATUSES = List.of("ACTIVE", "EXPOSED", "SUPPRESSED");
    /**
     * Both costs are withdrawn from the nation's Towny account.
     */
    public static final int INVESTIGATE_COST = 10000;
    public static final int SUPPRESS_COST = 20000;
    /**
     * Added to the start time to give expires-at: 7 × 24 × 60 × 60 × 1000 = 604800000.
     */
    public static final long SCANDAL_DURATION_MS = 604800000L; // 7 days

    public ScandalManager(TownyPolitics plugin, DataManager dataManager,
                          ChronicleManager chronicleManager, SpyManager spyManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
        this.spyManager = spyManager;
    }

    // ─── Core Methods ───────────────────────────────────────────────

    public String investigate(Nation nation, String targetNationName, String scandalType) {
        // Every outcome is returned as a chat message, and validation failures return before any
        // money moves. The checks run in the order type, target existence, self-target, funds, so
        // the first one that fails decides the message.
        String typeUpper = scandalType.toUpperCase(Locale.ROOT);
        if (!SCANDAL_TYPES.contains(typeUpper)) {
            return "§cInvalid scandal type. Use: §e" + String.join(", ", SCANDAL_TYPES);
        }

        Nation target = TownyAPI.getInstance().getNation(targetNationName);
        if (target == null) {
            return "§cTarget nation not found: §e" + targetNationName + "§c.";
        }

        if (target.equals(nation)) {
            return "§cCannot investigate your own nation.";
        }

        // A nation without an account is refused here, which lets the later withdraw call rely on
        // the account being present.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < INVESTIGATE_COST) {
            return "§cNation treasury cannot afford §e$" + INVESTIGATE_COST + "§c investigation cost.";
        }

        // Success chance starts at 40% and gains 30 points when the investigating nation has an
        // ACTIVE MASTER spy, plus 20 more when the target's stability is below 50. For example,
        // with a master spy the chance is 0.4 + 0.3 = 0.7, so a roll of 0.65 succeeds.
        double baseChance = 0.4;

        boolean hasMasterSpy = false;
        List<String> spyIds = dataManager.getSpiesForNation(nation.getUUID().toString());
        // Rank and status come back from DataManager as strings and are compared ignoring case.
        // The loop stops at the first qualifying spy because one is enough.
        for (String spyId : spyIds) {
            String rank = dataManager.getSpy(spyId, "rank");
            String status = dataManager.getSpy(spyId, "status");
            if ("MASTER".equalsIgnoreCase(rank) && "ACTIVE".equalsIgnoreCase(status)) {
                hasMasterSpy = true;
                break;
            }
        }
        if (hasMasterSpy) {
            baseChance += 0.3;
        }

        double targetStability = getTargetStability(target);
        if (targetStability < 50) {
            baseChance += 0.2;
        }

        // nextDouble lies in [0, 1), so the comparison succeeds with probability baseChance, and
        // it always succeeds once the chance reaches 1.
        boolean success = ThreadLocalRandom.current().nextDouble() < baseChance;

        // The fee is taken after the roll whatever its result, so a failed investigation still
        // costs the full amount.
        nation.getAccount().withdraw(INVESTIGATE_COST, "Investigation: " + typeUpper);

        if (success) {
            // The id uses the first 8 characters of a random UUID, giving scandal_ followed by 8
            // hex digits.
            String scandalId = "scandal_" + UUID.randomUUID().toString().substring(0, 8);
            double stabilityImpact;
            // Impacts are stored as negatives so getStabilityImpact can simply add them. The
            // default branch cannot be reached because typeUpper was already checked against
            // SCANDAL_TYPES.
            switch (typeUpper) {
                case "CORRUPTION": stabilityImpact = -15; break;
                case "ELECTION_FRAUD": stabilityImpact = -20; break;
                case "EMBEZZLEMENT": stabilityImpact = -10; break;
                case "ABUSE_OF_POWER": stabilityImpact = -12; break;
                default: stabilityImpact = -10; break;
            }

            long now = System.currentTimeMillis();
            // Nothing here changes the status when this time passes; expiry matters only to
            // getStabilityImpact.
            long expiresAt = now + SCANDAL_DURATION_MS;

            // The investigating nation is stored under nation and the target under target-nation,
            // the keys the other methods read back.
            dataManager.saveScandal(scandalId, nation.getUUID().toString(), target.getUUID().toString(),
                    typeUpper, "ACTIVE", now, expiresAt, stabilityImpact);

            // %.0f drops the fraction, so -15.0 prints as -15.
            chronicleManager.logEvent("Scandal", nation.getName() + " uncovered a §e" + typeUpper
                    + " §ascandal in " + target.getName() + "§a. Stability impact: §c"
                    + String.format("%.0f", stabilityImpact) + "§a.");

            Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(
                    Component.text("§6[Scandal] §a" + nation.getName() + " §auncovered a §e"
                            + typeUpper + " §ascandal in " + target.getName() + "§a!")));

            return "§aInvestigation successful! Uncovered §e" + typeUpper + " §ainside "
                    + target.getName() + "§a. Stability impact: §c" + String.format("%.0f", stabilityImpact)
                    + "§a. ID: §e" + scandalId + "§a.";
        } else {
            // A failed investigation is chronicled but, unlike a success, not broadcast.
            chronicleManager.logEvent("Scandal", nation.getName() + "'s investigation into "
                    + target.getName() + " §eyielded no evidence§a.");
            return "§cInvestigation failed. No evidence found in " + target.getName() + "§c.";
        }
    }

    public String exposeScandal(Nation nation, String scandalId) {
        // Only the nation that uncovered the scandal may expose it, and exposing costs nothing.
        // The ACTIVE check stops an exposed or suppressed scandal from being exposed again.
        if (!dataManager.scandalExists(scandalId)) {
            return "§cScandal not found.";
        }

        String nationUuid = dataManager.getScandal(scandalId, "nation");
        if (!nation.getUUID().toString().equals(nationUuid)) {
            return "§cYou can only expose scandals your nation uncovered.";
        }

        String status = dataManager.getScandal(scandalId, "status");
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis scandal is not active.";
        }

        dataManager.setScandal(scandalId, "status", "EXPOSED");

        chronicleManager.logEvent("Scandal", nation.getName() + " publicly exposed scandal §e"
                + scandalId + "§a.");

        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(
                Component.text("§6[Scandal] §a" + nation.getName() + " §ahas publicly exposed a scandal!")));

        return "§aScandal §e" + scandalId + " §ahas been exposed to the world.";
    }

    public String suppressScandal(Nation nation, String scandalId) {
        // Only the target nation may suppress, at SUPPRESS_COST. The money is taken only after the
        // ownership, funds and status checks all pass, so a refused suppression costs nothing.
        if (!dataManager.scandalExists(scandalId)) {
            return "§cScandal not found.";
        }

        String targetUuid = dataManager.getScandal(scandalId, "target-nation");
        if (targetUuid == null || !nation.getUUID().toString().equals(targetUuid)) {
            return "§cYou can only suppress scandals targeting your nation.";
        }

        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < SUPPRESS_COST) {
            return "§cNation treasury cannot afford §e$" + SUPPRESS_COST + "§c suppression cost.";
        }

        String status = dataManager.getScandal(scandalId, "status");
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis scandal is not active.";
        }

        // Suppression drops the scandal from getStabilityImpact, which counts only ACTIVE entries.
        // Unlike expose, it sends no broadcast.
        dataManager.setScandal(scandalId, "status", "SUPPRESSED");
        nation.getAccount().withdraw(SUPPRESS_COST, "Scandal suppression: " + scandalId);

        chronicleManager.logEvent("Scandal", nation.getName() + " suppressed scandal §e"
                + scandalId + "§a.");

        return "§aScandal §e" + scandalId + " §ahas been suppressed.";
    }

    public String listScandals(Nation nation) {
        // Covers only the scandals this nation uncovered. Each line shows the id, type, coloured
        // status, target name and impact.
        List<String> ids = dataManager.getScandalsForNation(nation.getUUID().toString());
        if (ids.isEmpty()) {
            return "§7Your nation has not uncovered any scandals.";
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Scandals Uncovered: §e" + nation.getName() + " §6===");
        for (String id : ids) {
            String type = dataManager.getScandal(id, "type");
            String status = dataManager.getScandal(id, "status");
            String targetUuid = dataManager.getScandal(id, "target-nation");
            // A missing target-nation field, or a target that no longer resolves to a nation,
            // prints as Unknown.
            Nation target = targetUuid != null ? TownyAPI.getInstance().getNation(UUID.fromString(targetUuid)) : null;
            double impact = dataManager.getScandalDouble(id, "stability-impact");

            // §a marks ACTIVE in green and §c marks any other status in red.
            lines.add("§e" + id + " §7| §f" + type + " §7| §" +
                    ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status +
                    " §7| §7Target: " + (target != null ? target.getName() : "Unknown") +
                    " §7| §c" + String.format("%.0f", impact) + " stability");
        }
        return String.join("\n", lines);
    }

    /**
     * No nation is passed in, so any scandal can be viewed by id. The uncovering nation falls back
     * to its raw UUID when it no longer resolves, while the target falls back to Unknown.
     */
    public String scandalStatus(String scandalId) {
        if (!dataManager.scandalExists(scandalId)) {
            return "§cScandal not found.";
        }

        String nationUuid = dataManager.getScandal(scandalId, "nation");
        String targetUuid = dataManager.getScandal(scandalId, "target-nation");
        String type = dataManager.getScandal(scandalId, "type");
        String status = dataManager.getScandal(scandalId, "status");
        double impact = dataManager.getScandalDouble(scandalId, "stability-impact");
        long started = dataManager.getScandalLong(scandalId, "started-at");

        Nation nation = TownyAPI.getInstance().getNation(UUID.fromString(nationUuid));
        Nation target = targetUuid != null ? TownyAPI.getInstance().getNation(UUID.fromString(targetUuid)) : null;

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Scandal: §e" + type + " §6===");
        lines.add("§2ID: §f" + scandalId);
        lines.add("§2Uncovered by: §f" + (nation != null ? nation.getName() : nationUuid));
        lines.add("§2Target: §f" + (target != null ? target.getName() : "Unknown"));
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        lines.add("§2Stability Impact: §c" + String.format("%.0f", impact));
        // started-at is epoch milliseconds, shown as a date only, in the JVM's default time zone.
        lines.add("§2Started: §f" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(started)));

        return String.join("\n", lines);
    }

    /**
     * Sums the impacts of scandals that target this nation, are ACTIVE, and are not yet past
     * expires-at. For example, two such scandals of -15 and -20 give -35, and none gives 0. Every
     * stored scandal is scanned on each call.
     */
    public double getStabilityImpact(String nationUuid) {
        double impact = 0;
        long now = System.currentTimeMillis();
        for (String id : dataManager.getScandalIds()) {
            String targetUuid = dataManager.getScandal(id, "target-nation");
            String status = dataManager.getScandal(id, "status");
            long expires = dataManager.getScandalLong(id, "expires-at");
            if ("ACTIVE".equalsIgnoreCase(status) && nationUuid.equals(targetUuid) && now < expires) {
                impact += dataManager.getScandalDouble(id, "stability-impact");
            }
        }
        return impact;
    }

    private double getTargetStability(Nation nation) {
        return plugin.getStabilityManager().getNationStability(nation);
    }
}
