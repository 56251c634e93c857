/*
 * Runs a nation's spy roster. recruitSpy charges the nation treasury and stores a new spy record.
 * sendMission checks ownership, status and a rank-based cooldown, then rolls for success and
 * capture with ThreadLocalRandom. retireSpy, listSpies and spyStatus read or update the same
 * records. All spy state lives in DataManager and is read and written one field at a time under
 * the spy ID. Recruitment, mission outcomes and retirement are logged to ChronicleManager under
 * "Espionage", and every method returns a §-coloured message for the player instead of throwing.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class SpyManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    // ── Ranks ────────────────────────────────────────────────────────────

    public static final List<String> SPY_RANKS = List.of("INITIATE", "AGENT", "MASTER");
    /**
     * The values this class writes to a spy's status field: recruitment and finished missions
     * leave ACTIVE, a mission sets ON_MISSION before its roll, capture sets CAUGHT and retirement
     * sets RETIRED.
     */
    public static final List<String> SPY_STATUSES = List.of("ACTIVE", "ON_MISSION", "RETIRED", "CAUGHT");
    /**
     * Mission types accepted after upper-casing; getSuccessChance and the result text in
     * sendMission switch over these same names.
     */
    public static final List<String> MISSION_TYPES = List.of(
            "INTEL", "SABOTAGE", "COUNTER_ESPIONAGE",
            "ASSASSINATION", "PROPAGANDA_PLANT", "SABOTAGE_WONDER"
    );

    /**
     * Treasury cost per rank, chosen by recruitSpy; the whole amount must be in the holding
     * balance before anything is saved.
     */
    public static final int RECRUIT_COST_INITIATE = 5_000;
    public static final int RECRUIT_COST_AGENT = 15_000;
    public static final int RECRUIT_COST_MASTER = 50_000;

    public SpyManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ── Recruitment ──────────────────────────────────────────────────────

    public String recruitSpy(Nation nation, String name, String rank) {
        // Upper-casing with Locale.ROOT keeps the match independent of the server locale, so
        // "agent" and "Agent" both resolve to AGENT.
        rank = rank.toUpperCase(Locale.ROOT);
        if (!SPY_RANKS.contains(rank)) {
            return "§cInvalid rank. Use: §e" + String.join(", ", SPY_RANKS);
        }

        int cost = switch (rank) {
            case "INITIATE" -> RECRUIT_COST_INITIATE;
            case "AGENT" -> RECRUIT_COST_AGENT;
            case "MASTER" -> RECRUIT_COST_MASTER;
            // Not reachable, because the SPY_RANKS check above already rejects any other rank.
            default -> 0;
        };

        // A nation without an account is refused the same way as one that is short of funds.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            return "§cNation treasury cannot afford §e$" + cost + "§c.";
        }

        // Check max spies (5)
        List<String> spies = dataManager.getSpiesForNation(nation.getUUID().toString());
        // The cap counts this nation's spies that are not RETIRED or CAUGHT, so a nation with five
        // in service is refused before an ID is generated.
        if (spies.stream().filter(id -> !List.of("RETIRED", "CAUGHT").contains(dataManager.getSpy(id, "status"))).count() >= 5) {
            return "§cYour nation already has the maximum number of spies (5).";
        }

        // IDs are "spy_" plus the first eight hex characters of a random UUID, twelve characters
        // in all; every later call uses this key.
        String spyId = "spy_" + java.util.UUID.randomUUID().toString().substring(0, 8);
        // New spies start ACTIVE with zero successes and zero failures, and the record is written
        // before the cost is withdrawn.
        dataManager.saveSpy(spyId, name, nation.getUUID().toString(), rank, "ACTIVE", 0, 0);
        nation.getAccount().withdraw(cost, "Recruit spy: " + name);

        chronicleManager.logEvent("Espionage",
                nation.getName() + " recruited a §e" + rank + " §aspy named " + name + "§a.");

        return "§aRecruited §e" + rank + " §aspy §f" + name + " §a(cost §e$" + cost + "§a). ID: §e" + spyId + "§a.";
    }

    // ── Mission ──────────────────────────────────────────────────────────

    public String sendMission(String spyId, Nation nation, Nation targetNation, String missionType) {
        missionType = missionType.toUpperCase(Locale.ROOT);
        if (!MISSION_TYPES.contains(missionType)) {
            return "§cInvalid mission type. Use: §e" + String.join(", ", MISSION_TYPES);
        }
        if (!dataManager.spyExists(spyId)) {
            return "§cSpy not found.";
        }

        String spyNation = dataManager.getSpy(spyId, "nation");
        // Ownership compares the string form of the nation UUID with the stored nation field, so a
        // spy ID belonging to another nation stops here.
        if (!nation.getUUID().toString().equals(spyNation)) {
            return "§cThis spy does not belong to your nation.";
        }

        String status = dataManager.getSpy(spyId, "status");
        // Only ACTIVE spies can be sent; CAUGHT, RETIRED and ON_MISSION spies are turned away with
        // their current status.
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cSpy is not available for mission (status: §e" + status + "§c).";
        }

        // Cooldown check
        long lastAction = dataManager.getSpyLastAction(spyId);
        // Cooldown in milliseconds from the stored rank; for example, an AGENT's 30 minutes
        // becomes 1,800,000 ms.
        long cooldown = getCooldownMinutes(dataManager.getSpy(spyId, "rank")) * 60 * 1000L;
        if (System.currentTimeMillis() - lastAction < cooldown) {
            // Integer division rounds the remaining time down: 12.5 minutes after an AGENT's last
            // action it reports 17 minutes, and under a minute left shows 0.
            long remaining = (cooldown - (System.currentTimeMillis() - lastAction)) / 60_000;
            return "§cSpy is on cooldown. §e" + remaining + " §cminutes remaining.";
        }

        // Roll for success
        String rank = dataManager.getSpy(spyId, "rank");
        double successChance = getSuccessChance(rank, missionType);
        // nextDouble lies in [0, 1), so a chance of 0.325 succeeds on about a third of rolls.
        boolean success = ThreadLocalRandom.current().nextDouble() < successChance;

        // The timestamp is written before the outcome is known, so the cooldown starts after
        // failed and caught missions as well.
        dataManager.setSpyLastAction(spyId, System.currentTimeMillis());
        // ON_MISSION holds only inside this call; every branch below overwrites it with ACTIVE or
        // CAUGHT before returning.
        dataManager.setSpy(spyId, "status", "ON_MISSION");

        if (success) {
            // The counter is raised by reading the stored value and writing it back plus one.
            dataManager.setSpyInt(spyId, "success-count",
                    dataManager.getSpyInt(spyId, "success-count") + 1);
            dataManager.setSpy(spyId, "status", "ACTIVE");

            // Builds the report shown to the player and appended to the chronicle entry; INTEL is
            // the only case that computes a value, through estimateStability.
            String result = switch (missionType) {
                case "INTEL" -> "Gathered intel on " + targetNation.getName() +
                        ": stability estimate §e" + estimateStability(targetNation) + "%§a.";
                case "SABOTAGE" -> "Sabotaged " + targetNation.getName() + "'s infrastructure.";
                case "COUNTER_ESPIONAGE" -> "Thwarted an enemy spy operation in " + targetNation.getName() + ".";
                case "ASSASSINATION" -> "Assassinated a key figure in " + targetNation.getName() + ".";
                case "PROPAGANDA_PLANT" -> "Planted false propaganda in " + targetNation.getName() + ".";
                case "SABOTAGE_WONDER" -> "Sabotaged " + targetNation.getName() + "'s World Wonder construction.";
                default -> "Mission completed.";
            };

            chronicleManager.logEvent("Espionage",
                    "Spy §e" + dataManager.getSpy(spyId, "name") +
                            " §asuccessfully completed §e" + missionType + " §amission against " +
                            targetNation.getName() + "§a. " + result);

            return "§aMission §esuccessful! §a" + result;
        } else {
            dataManager.setSpyInt(spyId, "failure-count",
                    dataManager.getSpyInt(spyId, "failure-count") + 1);

            // 30% chance spy is caught on failure
            boolean caught = ThreadLocalRandom.current().nextDouble() < 0.30;
            if (caught) {
                // A caught spy stays CAUGHT and is refused by the ACTIVE check on any later
                // mission.
                dataManager.setSpy(spyId, "status", "CAUGHT");
                chronicleManager.logEvent("Espionage",
                        "Spy §e" + dataManager.getSpy(spyId, "name") +
                                " §awas §ccaught §aduring §e" + missionType +
                                " §amission against " + targetNation.getName() + "§a!");
                return "§cMission failed! Spy §e" + dataManager.getSpy(spyId, "name") + " §cwas caught!";
            }

            dataManager.setSpy(spyId, "status", "ACTIVE");
            chronicleManager.logEvent("Espionage",
                    "Spy §e" + dataManager.getSpy(spyId, "name") +
                            " §afailed §e" + missionType + " §amission against " +
                            targetNation.getName() + "§a.");
            return "§cMission failed, but the spy escaped.";
        }
    }

    // ── Retirement ───────────────────────────────────────────────────────

    public String retireSpy(String spyId, Nation nation) {
        if (!dataManager.spyExists(spyId)) return "§cSpy not found.";
        // Retirement needs only existence and ownership, so a spy of any current status can be set
        // to RETIRED.
        if (!nation.getUUID().toString().equals(dataManager.getSpy(spyId, "nation"))) {
            return "§cThis spy does not belong to your nation.";
        }

        dataManager.setSpy(spyId, "status", "RETIRED");
        chronicleManager.logEvent("Espionage",
                "Spy §e" + dataManager.getSpy(spyId, "name") + " §aretired.");

        return "§aSpy §e" + dataManager.getSpy(spyId, "name") + " §ahas been retired.";
    }

    // ── Query ────────────────────────────────────────────────────────────

    public String listSpies(Nation nation) {
        // Each returned ID is looked up field by field, giving one line per spy with ID, name,
        // rank, status and success/failure tallies.
        List<String> spies = dataManager.getSpiesForNation(nation.getUUID().toString());
        if (spies.isEmpty()) {
            return "§7No spies recruited by " + nation.getName() + ".";
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Spies of §e" + nation.getName() + " §6===");
        for (String id : spies) {
            String name = dataManager.getSpy(id, "name");
            String rank = dataManager.getSpy(id, "rank");
            String status = dataManager.getSpy(id, "status");
            int success = dataManager.getSpyInt(id, "success-count");
            int failure = dataManager.getSpyInt(id, "failure-count");
            // rankColor and statusColor return only the code character; the § is added here.
            lines.add("§e" + id + " §7| §f" + name + " §7| §" + rankColor(rank) + rank +
                    " §7| §" + statusColor(status) + status + " §7| §a✓" + success + " §c✗" + failure);
        }
        return String.join("\n", lines);
    }

    public String spyStatus(String spyId) {
        if (!dataManager.spyExists(spyId)) return "§cSpy not found.";

        String name = dataManager.getSpy(spyId, "name");
        String nationUuid = dataManager.getSpy(spyId, "nation");
        String rank = dataManager.getSpy(spyId, "rank");
        String status = dataManager.getSpy(spyId, "status");
        int success = dataManager.getSpyInt(spyId, "success-count");
        int failure = dataManager.getSpyInt(spyId, "failure-count");

        // The stored nation field must parse as a UUID; when Towny has no nation with that UUID,
        // the raw UUID is shown in place of a name.
        Nation nation = TownyAPI.getInstance().getNation(UUID.fromString(nationUuid));

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Spy: §e" + name + " §6===");
        lines.add("§2Nation: §f" + (nation != null ? nation.getName() : nationUuid));
        lines.add("§2Rank: §" + rankColor(rank) + rank);
        lines.add("§2Status: §" + statusColor(status) + status);
        lines.add("§2Successes: §a" + success);
        lines.add("§2Failures: §c" + failure);
        return String.join("\n", lines);
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private int getCooldownMinutes(String rank) {
        // Unknown ranks fall back to the INITIATE cooldown of 60 minutes; higher ranks recover
        // faster.
        return switch (rank) {
            case "INITIATE" -> 60;
            case "AGENT" -> 30;
            case "MASTER" -> 10;
            default -> 60;
        };
    }

    private double getSuccessChance(String rank, String missionType) {
        // The rank sets a base chance, which mission difficulty then scales: an AGENT on
        // ASSASSINATION gets 0.65 × 0.50 = 0.325, and a MASTER on SABOTAGE gets 0.90 × 0.85 =
        // 0.765.
        double base = switch (rank) {
            case "INITIATE" -> 0.40;
            case "AGENT" -> 0.65;
            case "MASTER" -> 0.90;
            default -> 0.40;
        };
        // Some missions are harder
        return switch (missionType) {
            case "INTEL" -> base;
            case "SABOTAGE" -> base * 0.85;
            case "COUNTER_ESPIONAGE" -> base * 0.75;
            case "ASSASSINATION" -> base * 0.50;
            case "PROPAGANDA_PLANT" -> base * 0.70;
            case "SABOTAGE_WONDER" -> base * 0.60;
            default -> base;
        };
    }

    /**
     * Returns the nation's stability plus a uniform offset from [-20, 20), and the INTEL report
     * prints it with full double precision.
     */
    private double estimateStability(Nation nation) {
        // Intel report: a random estimate around the nation's stability
        return plugin.getStabilityManager().getNationStability(nation) + ThreadLocalRandom.current().nextDouble(-20, 20);
    }

    /**
     * Returns a bare chat colour code character for the rank; anything unrecognised shows gray.
     */
    private String rankColor(String rank) {
        return switch (rank) {
            case "INITIATE" -> "7";  // gray
            case "AGENT" -> "e";     // yellow
            case "MASTER" -> "6";    // gold
            default -> "7";
        };
    }

    private String statusColor(String status) {
        // Status colour code: green for ACTIVE, yellow for ON_MISSION, red for CAUGHT, and gray
        // for RETIRED or any unknown status.
        return switch (status) {
            case "ACTIVE" -> "a";
            case "ON_MISSION" -> "e";
            case "RETIRED" -> "7";
            case "CAUGHT" -> "c";
            default -> "7";
        };
    }
}
