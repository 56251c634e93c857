/*
 * Tabulates a single-winner instant-runoff election. Each round gives every ballot to its
 * highest-ranked candidate still in the race and stops on a strict majority of the ballots still
 * active. Otherwise it eliminates one lowest-scoring candidate and repeats, returning every
 * round's counts.
 */
package com.custom.townypolitics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Single-winner instant-runoff tabulation for ranked ballots.
 */
public final class RankedChoiceElection {
    /**
     * One round's tally per continuing candidate, plus the candidate dropped after it, or null
     * when that round ended the count.
     */
    public record Round(Map<UUID, Integer> counts, UUID eliminated) {}
    /**
     * winner is null whenever tied is true.
     */
    public record Result(UUID winner, boolean tied, List<Round> rounds) {}
    private RankedChoiceElection() {}

    public static Result count(List<UUID> candidates, List<List<UUID>> ballots) {
        // Candidates keep their input order, and a repeated candidate appears once.
        LinkedHashSet<UUID> continuing = new LinkedHashSet<>(candidates);
        List<Round> rounds = new ArrayList<>();
        while (!continuing.isEmpty()) {
            Map<UUID, Integer> counts = new LinkedHashMap<>();
            continuing.forEach(candidate -> counts.put(candidate, 0));
            // A ballot counts only toward its first preference still continuing; ballots naming
            // only eliminated or unknown candidates add to no one.
            for (List<UUID> ballot : ballots) {
                for (UUID preference : ballot) {
                    if (continuing.contains(preference)) {
                        counts.merge(preference, 1, Integer::sum);
                        break;
                    }
                }
            }
            int activeVotes = counts.values().stream().mapToInt(Integer::intValue).sum();
            if (continuing.size() == 1) {
                UUID winner = continuing.iterator().next();
                // The last remaining candidate wins only if some ballot still reaches them;
                // otherwise the result is a tie with no winner.
                rounds.add(new Round(Map.copyOf(counts), null));
                return new Result(activeVotes > 0 ? winner : null, activeVotes == 0, List.copyOf(rounds));
            }
            if (activeVotes == 0) {
                rounds.add(new Round(Map.copyOf(counts), null));
                return new Result(null, true, List.copyOf(rounds));
            }
            for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
                // The majority is strict over active votes. With 5 active votes a candidate needs
                // 3, since 3*2=6>5 while 2*2=4 is not.
                if (entry.getValue() * 2 > activeVotes) {
                    rounds.add(new Round(Map.copyOf(counts), null));
                    return new Result(entry.getKey(), false, List.copyOf(rounds));
                }
            }
            int lowest = counts.values().stream().min(Comparator.naturalOrder()).orElse(0);
            List<UUID> lowestCandidates = continuing.stream()
                    .filter(candidate -> counts.get(candidate) == lowest).sorted().toList();
            // A dead heat between the last two ends as a tie: 2 votes each with 4 active fails the
            // majority test, and the counts are equal.
            if (continuing.size() == 2 && counts.values().stream().distinct().count() == 1) {
                rounds.add(new Round(Map.copyOf(counts), null));
                return new Result(null, true, List.copyOf(rounds));
            }
            // Ties for last place go by UUID natural order, and the greatest UUID in the tied
            // group is eliminated.
            UUID eliminated = lowestCandidates.get(lowestCandidates.size() - 1);
            rounds.add(new Round(Map.copyOf(counts), eliminated));
            continuing.remove(eliminated);
        }
        // Reached only when candidates is empty: a tie with no rounds.
        return new Result(null, true, List.copyOf(rounds));
    }
}
