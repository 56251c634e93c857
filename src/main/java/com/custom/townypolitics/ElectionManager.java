/*
 * Runs leadership elections for Towny nations: scheduling or cancelling a future start, a periodic
 * tick that ends expired elections and starts due ones, and counting the result by plurality or by
 * ranked choice. All election state (active flag, start, scheduled and last-election times,
 * candidates, votes) lives in DataManager, which this class reads and updates. Concluding an
 * election either restarts voting as a runoff among tied candidates, or allocates party seats,
 * ends the election and makes the winner nation leader with setKing. Players hear of each step
 * through broadcastNation, and notable events go to the chronicle.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.exceptions.TownyException;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ElectionManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final LawManager lawManager;
    private ChronicleManager chronicleManager;
    private final PoliticalManager politicalManager;

    public ElectionManager(TownyPolitics plugin, DataManager dataManager, LawManager lawManager, ChronicleManager chronicleManager,
                           PoliticalManager politicalManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.lawManager = lawManager;
        this.chronicleManager = chronicleManager;
        this.politicalManager = politicalManager;
    }

    /**
     * Checks run in order (ideology, range, then active election), and the first failure's message
     * is returned; success stores an absolute start time that tickElections acts on.
     */
    public String scheduleElection(Nation nation, int hours) {
        if (!dataManager.getIdeology(nation.getUUID()).hasElections()) {
            return "§cYour nation's current ideology does not use leadership elections.";
        }
        // The range 1 to 720 hours is at most 30 days.
        if (hours < 1 || hours > 720) {
            return "§cElection scheduling must be between 1 and 720 hours.";
        }
        if (dataManager.isElectionActive(nation.getUUID())) {
            return "§cAn election is already active.";
        }
        // The long literal makes the product a long; 720 hours is 2,592,000,000 ms, which would
        // overflow int arithmetic. For example, 3 hours sets the start to now plus 10,800,000 ms.
        long startAt = System.currentTimeMillis() + (hours * 3_600_000L);
        dataManager.setScheduledElectionTime(nation.getUUID(), startAt);
        chronicleManager.logEvent("Election", nation.getName() + " scheduled a leadership election in " + hours + " hour(s).");
        broadcastNation(nation, "§b[Elections] §eA leadership election has been scheduled to begin in §b" + hours + " hour(s)§e.");
        return "§aElection scheduled in §e" + hours + " hour(s)§a.";
    }

    public String cancelScheduledElection(Nation nation) {
        // A scheduled time of 0 means nothing is scheduled, so cancelling just resets it to 0;
        // unlike scheduling, this is logged but not broadcast.
        if (dataManager.getScheduledElectionTime(nation.getUUID()) == 0L) {
            return "§cThere is no scheduled election to cancel.";
        }
        dataManager.setScheduledElectionTime(nation.getUUID(), 0L);
        chronicleManager.logEvent("Election", nation.getName() + " cancelled its scheduled leadership election.");
        return "§aScheduled election cancelled.";
    }

    /**
     * Concludes elections whose voting period has elapsed and starts scheduled
     * or interval-due elections for every nation whose ideology uses them.
     */
    public void tickElections() {
        // With the default of 24 hours this is 86,400,000 ms of voting.
        long durationMs = plugin.getConfig().getLong("elections.voting-duration-hours", 24L) * 3_600_000L;
        int minResidents = plugin.getConfig().getInt("elections.minimum-residents", 2);
        long now = System.currentTimeMillis();

        for (Nation nation : TownyAPI.getInstance().getNations()) {
            UUID uuid = nation.getUUID();

            Ideology ideology = dataManager.getIdeology(uuid);
            if (!ideology.hasElections()) continue;
            // Under martial law even an active election is left open; because elapsed time keeps
            // counting, it concludes on the first tick after martial law ends.
            if (lawManager.isMartialLawActive(uuid)) continue;

            // The cast to long comes before the multiply; a 7-day interval is 604,800,000 ms.
            long intervalMs = (long) dataManager.getElectionIntervalDays(uuid) * 86_400_000L;

            // An active election blocks any new start; it is concluded once the start time is at
            // least the voting duration in the past.
            if (dataManager.isElectionActive(uuid)) {
                if ((now - dataManager.getElectionStartTime(uuid)) >= durationMs) {
                    concludeElection(nation);
                }
                continue;
            }

            long scheduledElection = dataManager.getScheduledElectionTime(uuid);
            // A pending schedule takes priority over the interval rule. If the nation is still
            // below the resident minimum when it falls due, the schedule is kept and retried each
            // tick.
            if (scheduledElection > 0L) {
                if (now >= scheduledElection && nation.getNumResidents() >= minResidents) {
                    // The schedule is cleared before starting so the election starts only once.
                    dataManager.setScheduledElectionTime(uuid, 0L);
                    dataManager.startElection(uuid);
                    broadcastNation(nation, "§b[" + ideology.getDisplayName() + "] §eThe scheduled leadership election has begun! Use §a/nationvote §eto cast your ballot.");
                }
                continue;
            }

            // Interval-based start, measured from the last election time stored for the nation.
            if (nation.getNumResidents() >= minResidents
                    && (now - dataManager.getLastElectionTime(uuid)) >= intervalMs) {
                dataManager.startElection(uuid);
                broadcastNation(nation, "§b[" + ideology.getDisplayName() + "] §eLeadership elections have begun! Use §a/nationvote §eto cast your ballot!");
            }
        }
    }

    /**
     * Counts the votes in the mode set by elections.ranked-voting, then resolves to a runoff, a
     * new leader, or no change. finalRoundVotes carries the counts used for seat allocation.
     */
    public void concludeElection(Nation nation) {
        UUID winnerUuid = null;
        int winningVotes = 0;
        List<UUID> tied = new ArrayList<>();
        Map<UUID, Integer> finalRoundVotes = Map.of();

        if (plugin.getConfig().getBoolean("elections.ranked-voting", false)) {
            // Only registered candidates who are still members of this nation count. If none
            // qualify, every resident becomes a candidate.
            List<UUID> candidates = new ArrayList<>();
            for (UUID candidate : dataManager.getCandidates(nation.getUUID()).keySet()) {
                Resident resident = TownyAPI.getInstance().getResident(candidate);
                if (resident != null && resident.hasNation() && nation.equals(resident.getNationOrNull())) {
                    candidates.add(candidate);
                }
            }
            if (candidates.isEmpty()) {
                nation.getResidents().forEach(member -> candidates.add(member.getUUID()));
            }

            List<List<UUID>> ballots = new ArrayList<>(dataManager.getRankedVotes(nation.getUUID()).values());
            RankedChoiceElection.Result result = RankedChoiceElection.count(candidates, ballots);

            int roundNumber = 1;
            // Each round is broadcast, e.g. "Round 1: A 5, B 3, eliminated C", with the raw UUID
            // shown when a resident can't be resolved.
            for (RankedChoiceElection.Round round : result.rounds()) {
                StringBuilder summary = new StringBuilder("Round ").append(roundNumber++).append(": ");
                round.counts().forEach((candidateId, votes) -> {
                    Resident candidateResident = TownyAPI.getInstance().getResident(candidateId);
                    summary.append(candidateResident == null ? candidateId : candidateResident.getName())
                            .append(" ").append(votes).append(", ");
                });
                if (round.eliminated() != null) {
                    Resident eliminated = TownyAPI.getInstance().getResident(round.eliminated());
                    summary.append("eliminated ").append(eliminated == null ? round.eliminated() : eliminated.getName());
                }
                broadcastNation(nation, "§b[Ranked Election] §e" + summary);
            }

            winnerUuid = result.winner();
            // In a reported tie, the tied set is every candidate sharing the highest final-round
            // count. If that count is 0 the set stays empty, so no runoff starts.
            if (result.tied()) {
                Map<UUID, Integer> lastRound = result.rounds().isEmpty() ? Map.of()
                        : result.rounds().get(result.rounds().size() - 1).counts();
                finalRoundVotes = lastRound;
                int highest = lastRound.values().stream().mapToInt(Integer::intValue).max().orElse(0);
                if (highest > 0) {
                    for (Map.Entry<UUID, Integer> entry : lastRound.entrySet()) {
                        if (entry.getValue() == highest) tied.add(entry.getKey());
                    }
                }
            }
            if (winnerUuid != null && !result.rounds().isEmpty()) {
                finalRoundVotes = result.rounds().get(result.rounds().size() - 1).counts();
                winningVotes = finalRoundVotes.getOrDefault(winnerUuid, 0);
            }
        } else {
            // Plurality scan: a strictly higher count resets the tied list to the new leader, and
            // an equal count appends. For {A:3, B:5, C:5}, tied becomes [A], then [B], then [B,
            // C], so a runoff follows. With no votes, winnerUuid stays null.
            Map<UUID, Integer> counts = dataManager.getVoteCounts(nation.getUUID());
            finalRoundVotes = counts;
            int maxVotes = -1;
            for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
                if (entry.getValue() > maxVotes) {
                    maxVotes = entry.getValue();
                    winnerUuid = entry.getKey();
                    tied.clear();
                    tied.add(entry.getKey());
                } else if (entry.getValue() == maxVotes) {
                    tied.add(entry.getKey());
                }
            }
            if (winnerUuid != null) winningVotes = maxVotes;
        }

        // Manifestos are read before clearCandidates wipes them, then re-registered so only the
        // tied candidates stand again. Returning here skips endElection and setKing.
        if (tied.size() > 1) {
            Map<UUID, String> manifests = new LinkedHashMap<>();
            for (UUID tiedUuid : tied) {
                manifests.put(tiedUuid, dataManager.getCandidateManifesto(nation.getUUID(), tiedUuid));
            }
            dataManager.clearCandidates(nation.getUUID());
            for (Map.Entry<UUID, String> entry : manifests.entrySet()) {
                dataManager.registerCandidate(nation.getUUID(), entry.getKey(), entry.getValue());
            }
            dataManager.startElection(nation.getUUID());
            chronicleManager.logEvent("Election", nation.getName() + " produced a tie and entered a runoff.");
            broadcastNation(nation, "§b[Election] §eThe election tied. A runoff has begun for the tied candidates.");
            return;
        }

        // Seats are allocated whenever there is a winner, even if the winner later fails the
        // membership check below.
        if (winnerUuid != null) {
            politicalManager.allocatePartySeats(nation, finalRoundVotes);
            broadcastNation(nation, "§b[Legislature] §eElection seat allocation: §f" + politicalManager.formatPartySeats(nation));
        }

        // Runs for both the winner and the no-winner outcomes, before leadership is applied.
        dataManager.endElection(nation.getUUID());

        if (winnerUuid != null) {
            Resident winner = TownyAPI.getInstance().getResident(winnerUuid);
            // The winner must still belong to this nation to become leader.
            if (winner != null && winner.hasNation() && winner.getNationOrNull().equals(nation)) {
                try {
                    nation.setKing(winner);
                } catch (TownyException e) {
                    // On failure the election has already ended, but no chronicle entry is
                    // written.
                    plugin.getLogger().severe("Could not apply election result for nation " + nation.getName() + ": " + e.getMessage());
                    broadcastNation(nation, "§c[Election] The election winner could not be made Nation Leader. Check the server log.");
                    return;
                }
                String method = plugin.getConfig().getBoolean("elections.ranked-voting", false) ? " final-round votes" : " votes";
                broadcastNation(nation, "§b[Election] §a" + winner.getName() + " §ehas won the election with §b" + winningVotes + method + " and is now the Nation Leader!");
                // In the chronicle entry "votes" becomes "vote(s)", giving e.g. "with 5
                // final-round vote(s).".
                chronicleManager.logEvent("Election", winner.getName() + " won the " + nation.getName() + " leadership election with " + winningVotes + method.replace("votes", "vote(s)") + ".");
                return;
            }
        }

        // Reached both when no winner was counted and when the winner is no longer a member.
        broadcastNation(nation, "§b[Election] §eThe election ended with no valid votes cast. Leadership remains unchanged.");
    }

    /** Sends a chat message to every Bukkit-online player who is a resident of the given nation. */
    public void broadcastNation(Nation nation, String message) {
        for (Resident res : nation.getResidents()) {
            Player p = Bukkit.getPlayer(res.getUUID());
            // Members without an online player are skipped.
            if (p != null && p.isOnline()) {
                p.sendMessage(Component.text(message));
            }
        }
    }
}
