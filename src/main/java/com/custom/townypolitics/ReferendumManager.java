/*
 * Runs each nation's referendums on top of DataManager, which holds every referendum as string
 * fields (status, end-time, pass-threshold, question, type, proposer) plus a vote map, keyed by
 * nation UUID and referendum id. The command methods return colour-coded chat replies instead of
 * throwing. A referendum stays ACTIVE until the leader concludes it by counting votes against its
 * stored threshold, or until a vote or tickReferendums finds it past its end time and closes it as
 * failed. Starts and results are also written to the chronicle and broadcast server-wide.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ReferendumManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public ReferendumManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ─── Start Referendum ───

    public String startReferendum(Nation nation, Resident proposer, String type, String question, long durationHours) {
        // The leader check comes first, so a non-leader gets this reply even when the question or
        // duration is also invalid.
        if (!proposer.isKing()) {
            return "§cOnly the Nation Leader can call a referendum.";
        }

        // Check for existing active referendum
        boolean hasActive = dataManager.getReferendumIds(nation.getUUID()).stream()
                .anyMatch(id -> "ACTIVE".equalsIgnoreCase(dataManager.getReferendum(nation.getUUID(), id, "status")));
        if (hasActive) {
            return "§cYour nation already has an active referendum.";
        }

        // A whitespace-only question is rejected, but the trim is used only for this check; the
        // untrimmed question is what gets stored and broadcast.
        if (question == null || question.trim().isEmpty()) {
            return "§cReferendum question cannot be empty.";
        }

        // Caps a referendum at one week; with the 1-hour minimum, the end time is always at least
        // an hour away.
        if (durationHours < 1 || durationHours > 168) {
            return "§cDuration must be between 1 and 168 hours.";
        }

        // Base pass threshold adjusted by sub-ideology, clamped to 10–90%
        double passThreshold = 50.0;
        // The sub-ideology shifts the 50% base. For example, a delta of +45 gives 95, which the
        // clamp lowers to 90.
        SubIdeology sub = dataManager.getSubIdeology(nation.getUUID());
        passThreshold += sub.getReferendumPassThresholdDelta();
        passThreshold = Math.max(10.0, Math.min(90.0, passThreshold));

        // A short id taken from the first eight characters of a random UUID; players type it in
        // the vote and conclude commands.
        String referendumId = UUID.randomUUID().toString().substring(0, 8);
        // durationHours is a long, so the product is computed as a long; 24 hours gives 86,400,000
        // ms after now.
        long endTime = System.currentTimeMillis() + (durationHours * 60 * 60 * 1000);

        // The threshold is stored with the referendum, so a later sub-ideology change does not
        // move the bar for one already running; concludeReferendum reads it back.
        dataManager.startReferendum(nation.getUUID(), referendumId, question, type, proposer.getUUID(), endTime, passThreshold);

        chronicleManager.logEvent("Politics", nation.getName() + " referendum (§e" + type + "§a): " + question);
        Bukkit.broadcastMessage("§6[Referendum] §e" + nation.getName() + " §ahas called a referendum: §f" + question + " §7(ends in " + durationHours + "h)");

        return "§aReferendum started (§e" + referendumId + "§a). Vote with §e/referendum vote " + referendumId + " <yes|no>§a.";
    }

    // ─── Vote in Referendum ───

    public String voteReferendum(Player voter, Nation nation, String referendumId, boolean support) {
        if (!dataManager.referendumExists(nation.getUUID(), referendumId)) {
            return "§cReferendum not found.";
        }

        String status = dataManager.getReferendum(nation.getUUID(), referendumId, "status");
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis referendum is no longer active.";
        }

        // Check if expired
        long endTime = Long.parseLong(dataManager.getReferendum(nation.getUUID(), referendumId, "end-time"));
        // A vote that arrives after the end time closes the referendum as failed on the spot,
        // whatever the earlier votes were, because tickReferendums may not have run yet.
        if (System.currentTimeMillis() > endTime) {
            dataManager.concludeReferendum(nation.getUUID(), referendumId, false);
            return "§cThis referendum has expired.";
        }

        // The tallies read votes back as a Map keyed by voter UUID, so each voter counts at most
        // once there.
        dataManager.castReferendumVote(nation.getUUID(), referendumId, voter.getUniqueId(), support);

        return support
                ? "§aYou voted YES on referendum §e" + referendumId + "§a."
                : "§cYou voted NO on referendum §e" + referendumId + "§a.";
    }

    // ─── Conclude Referendum ───

    public String concludeReferendum(Nation nation, Resident actor, String referendumId) {
        if (!actor.isKing()) {
            return "§cOnly the Nation Leader can conclude a referendum.";
        }

        if (!dataManager.referendumExists(nation.getUUID(), referendumId)) {
            return "§cReferendum not found.";
        }

        String status = dataManager.getReferendum(nation.getUUID(), referendumId, "status");
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis referendum is already concluded.";
        }

        Map<UUID, Boolean> votes = dataManager.getReferendumVotes(nation.getUUID(), referendumId);
        int yes = 0;
        int no = 0;
        for (boolean v : votes.values()) {
            if (v) yes++; else no++;
        }

        int total = yes + no;
        double passThreshold = Double.parseDouble(dataManager.getReferendum(nation.getUUID(), referendumId, "pass-threshold"));
        // The counts are cast to double before dividing. With 3 yes and 2 no the share is 60.0,
        // which passes a 50 threshold but fails 65. An exact match passes because of >=. With no
        // votes, total is 0, the division is skipped and the result is FAILED.
        boolean passed = total > 0 && ((double) yes / total * 100) >= passThreshold;

        // No end-time check is made here, so the leader can close a referendum early with the
        // votes cast so far.
        dataManager.concludeReferendum(nation.getUUID(), referendumId, passed);

        String result = passed ? "PASSED" : "FAILED";
        chronicleManager.logEvent("Politics", nation.getName() + " referendum §e" + referendumId + " §a" + result + " (§a" + yes + " §7yes §c" + no + " §7no, threshold §e" + passThreshold + "%§a).");
        Bukkit.broadcastMessage("§6[Referendum] §e" + referendumId + " §a" + result + " in " + nation.getName() + " (§a" + yes + " §7| §c" + no + "§a).");

        return "§aReferendum §e" + referendumId + " §a" + result.toLowerCase(Locale.ROOT) + "! (§a" + yes + " yes §7| §c" + no + " no)";
    }

    // ─── Get Status ───

    public String referendumStatus(Nation nation, String referendumId) {
        if (!dataManager.referendumExists(nation.getUUID(), referendumId)) {
            return "§cReferendum not found.";
        }

        String question = dataManager.getReferendum(nation.getUUID(), referendumId, "question");
        String type = dataManager.getReferendum(nation.getUUID(), referendumId, "type");
        String status = dataManager.getReferendum(nation.getUUID(), referendumId, "status");
        String proposerId = dataManager.getReferendum(nation.getUUID(), referendumId, "proposer");
        long endTime = Long.parseLong(dataManager.getReferendum(nation.getUUID(), referendumId, "end-time"));
        double threshold = Double.parseDouble(dataManager.getReferendum(nation.getUUID(), referendumId, "pass-threshold"));

        // The proposer UUID is resolved through Towny on each call; if the stored field is
        // missing, the name shows as Unknown.
        Resident proposer = proposerId != null ? com.palmergames.bukkit.towny.TownyAPI.getInstance().getResident(java.util.UUID.fromString(proposerId)) : null;

        Map<UUID, Boolean> votes = dataManager.getReferendumVotes(nation.getUUID(), referendumId);
        int yes = 0;
        int no = 0;
        for (boolean v : votes.values()) {
            if (v) yes++; else no++;
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Referendum §e" + referendumId + " §6===");
        lines.add("§2Type: §f" + type);
        lines.add("§2Question: §f" + question);
        lines.add("§2Status: §f" + status);
        lines.add("§2Proposer: §f" + (proposer != null ? proposer.getName() : "Unknown"));
        lines.add("§2Pass threshold: §e" + String.format(java.util.Locale.ROOT, "%.0f", threshold) + "%");
        lines.add("§2Votes: §a" + yes + " yes §7| §c" + no + " no");
        // Integer division floors the hours, so 5,400,000 ms shows as 1h. Past the end time it
        // shows Expired even while the status is still ACTIVE.
        long remaining = endTime - System.currentTimeMillis();
        lines.add("§2Time remaining: §f" + (remaining > 0 ? (remaining / (60 * 60 * 1000)) + "h" : "Expired"));

        return String.join("\n", lines);
    }

    // ─── List Active Referendums ───

    public List<String> listActiveReferendums(Nation nation) {
        // Returns "id: question" entries for ACTIVE referendums only; an empty list means none is
        // running.
        List<String> active = new ArrayList<>();
        for (String id : dataManager.getReferendumIds(nation.getUUID())) {
            String status = dataManager.getReferendum(nation.getUUID(), id, "status");
            if ("ACTIVE".equalsIgnoreCase(status)) {
                String question = dataManager.getReferendum(nation.getUUID(), id, "question");
                active.add(id + ": " + question);
            }
        }
        return active;
    }

    // ─── Referendum Tick ───

    public void tickReferendums() {
        long now = System.currentTimeMillis();
        // Sweeps every Towny nation and closes expired ACTIVE referendums as failed without
        // counting their votes, so a referendum that nobody concludes or votes on still ends.
        for (Nation nation : com.palmergames.bukkit.towny.TownyAPI.getInstance().getNations()) {
            for (String id : dataManager.getReferendumIds(nation.getUUID())) {
                String status = dataManager.getReferendum(nation.getUUID(), id, "status");
                if (!"ACTIVE".equalsIgnoreCase(status)) continue;

                long endTime = Long.parseLong(dataManager.getReferendum(nation.getUUID(), id, "end-time"));
                if (now > endTime) {
                    // Auto-conclude expired referendums
                    dataManager.concludeReferendum(nation.getUUID(), id, false);
                    chronicleManager.logEvent("Politics", nation.getName() + " referendum §e" + id + " §aexpired without resolution.");
                }
            }
        }
    }
}
