/*
 * Exercises nation and town commands against a scripted TestServer, with one fresh server per test
 * in its own JUnit temporary directory. Each test runs a batch of player commands in the seeded
 * world, where alice leads Northland from Alpha and bob leads Southland from Beta, and then checks
 * the bracketed reply lines. Several checks confirm that one nation's or town's records never
 * appear in the other's listings.
 */
package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cabinet, /charter, /towncouncil, /relocatecapital, /justice, /research, /achievements. */
class NationCommandsTest {
    /**
     * JUnit injects a new temporary directory for each test, so the servers share no files.
     */
    @TempDir
    Path dir;

    @Test
    void cabinetAppointsAndListsMinisters() {
        try (TestServer server = new TestServer(dir)) {
            // Ministry names match without regard to case and are shown in upper case, so "WAR
            // dave" replaces carol as war minister. The bare /cabinet falls through to the usage
            // reply.
            String out = server.runInWorld("join carol Alpha", "join dave Alpha", "alice /cabinet appoint war carol",
                    "alice /cabinet appoint finance alice", "alice /cabinet appoint WAR dave", "alice /cabinet appoint health nobody",
                    "carol /cabinet appoint war carol", "alice /cabinet", "carol /cabinet list", "bob /cabinet list");
            assertTrue(out.contains("[alice] Appointed carol as war Minister."), out);
            assertTrue(out.contains("[alice] Unknown resident."), out);
            assertTrue(out.contains("[carol] Only the nation leader can do that."), out);
            assertTrue(out.contains("[alice] Usage: /cabinet appoint <ministry> <player>|list"), out);
            assertTrue(out.contains("[carol] FINANCE - alice"), out);
            assertTrue(out.contains("[carol] WAR - dave"), out);
            assertFalse(out.contains("WAR - carol"), out);
            assertTrue(out.contains("[bob] === Cabinet ==="), out);
            // Bob leads Southland, so Northland's ministers must not appear in his listing.
            assertFalse(out.contains("[bob] WAR") || out.contains("[bob] FINANCE"), out);
        }
    }

    @Test
    void mayorsAdoptChartersAndHoldCouncilElections() {
        try (TestServer server = new TestServer(dir)) {
            // The charter list keeps adoption order, and Beta has none.
            String out = server.runInWorld("join carol Alpha", "alice /charter create Magna Carta",
                    "alice /charter create Bill of Rights", "carol /charter create Coup", "alice /charter", "carol /charter list",
                    "bob /charter list", "alice /towncouncil elect carol", "bob /towncouncil elect bob",
                    "alice /towncouncil elect nobody", "carol /towncouncil elect carol", "alice /towncouncil");
            assertTrue(out.contains("[alice] Charter Magna Carta adopted for Alpha."), out);
            assertTrue(out.contains("[carol] Only the mayor can do that."), out);
            assertTrue(out.contains("[alice] Usage: /charter create <name>|list"), out);
            assertTrue(out.contains("[carol] === Charters of Alpha ===\n[carol] - Magna Carta\n[carol] - Bill of Rights\n"), out);
            assertTrue(out.contains("[bob] === Charters of Beta ===\n[bob] None."), out);
            // Alpha's mayor is now carol, yet alice's "elect nobody" still answers Unknown
            // resident, so the player name is resolved before any mayor check.
            assertTrue(out.contains("[alice] carol elected mayor of Alpha."), out);
            assertTrue(out.contains("[bob] bob elected mayor of Beta."), out);
            assertTrue(out.contains("[alice] Unknown resident."), out);
            assertTrue(out.contains("[alice] Usage: /towncouncil elect <player>"), out);
        }
    }

    @Test
    void relocatingTheCapitalChargesTheTreasury() {
        try (TestServer server = new TestServer(dir)) {
            // Northland pays 5000 out of 100000, leaving 95000. Southland's 500000 request is
            // refused and its 100000 stays untouched. "lots" fails number parsing, and the bare
            // command falls through to usage.
            String out = server.runInWorld("join carol Alpha", "alice /relocatecapital Alpha 5000", "balance nation:Northland",
                    "bob /relocatecapital Beta 500000", "balance nation:Southland", "alice /relocatecapital Nowhere 10",
                    "alice /relocatecapital Alpha lots", "alice /relocatecapital", "carol /relocatecapital Alpha 1");
            assertTrue(out.contains("[alice] Capital relocated to Alpha."), out);
            assertTrue(out.contains("nation:Northland holds 95000.0"), out);
            assertTrue(out.contains("[bob] Nation cannot afford $500000.0"), out);
            assertTrue(out.contains("nation:Southland holds 100000.0"), out);
            assertTrue(out.contains("[alice] Town not found."), out);
            assertTrue(out.contains("[alice] Invalid number."), out);
            assertTrue(out.contains("[alice] Usage: /relocatecapital <town> <cost>"), out);
            assertTrue(out.contains("[carol] Only the nation leader can do that."), out);
        }
    }

    @Test
    void justiceFilesSentencesAndParoles() {
        try (TestServer server = new TestServer(dir)) {
            // The reason is every word after the player, as in "theft of bread". Filing without
            // any reason gives the usage reply.
            String out = server.runInWorld("join carol Alpha", "alice /justice file carol theft of bread",
                    "alice /justice file dave treason", "alice /justice sentence carol 3 jail", "alice /justice parole carol",
                    "alice /justice sentence carol x jail", "alice /justice file carol", "carol /justice file alice fraud",
                    "carol /justice list", "bob /justice list");
            assertTrue(out.contains("[alice] Case filed against carol for theft of bread."), out);
            assertTrue(out.contains("[broadcast] [Justice] carol sentenced to 3 days jail by Northland"), out);
            assertTrue(out.contains("[alice] Parole granted to carol."), out);
            assertTrue(out.contains("[alice] Invalid number."), out);
            assertTrue(out.contains("[alice] Usage: /justice file"), out);
            assertTrue(out.contains("[carol] Only the nation leader can do that."), out);
            // Parole leaves carol's case in the list.
            assertTrue(out.contains("[carol] - carol - theft of bread\n[carol] - dave - treason\n"), out);
            assertTrue(out.contains("[bob] === Cases ===\n[bob] None."), out);
        }
    }

    @Test
    void researchBuysTechsWithTreasuryFunds() {
        try (TestServer server = new TestServer(dir)) {
            // Southland's treasury is set to 100, so its 5000 civic_i purchase is refused.
            // Northland spends 5000 on military_i and the remaining 15000 of its 20000 drop on
            // economy_ii, going from 100000 to 80000. A repeat purchase and an unknown name are
            // both refused without charging.
            String out = server.runInWorld("join carol Alpha", "money nation:Southland 100", "alice /research military_i",
                    "alice /research economy_ii", "alice /research military_i", "alice /research warp_drive",
                    "bob /research civic_i", "carol /research civic_i", "carol /research list", "bob /research list",
                    "balance nation:Northland");
            assertTrue(out.contains("[alice] Researched military_i for $5000.0."), out);
            assertTrue(out.contains("[alice] Already researched."), out);
            assertTrue(out.contains("[alice] Unknown technology: warp_drive"), out);
            assertTrue(out.contains("[bob] Nation cannot afford $5000.0"), out);
            assertTrue(out.contains("[carol] Only the nation leader can do that."), out);
            assertTrue(out.contains("[carol] - military_i") && out.contains("[carol] - economy_ii"), out);
            assertTrue(out.contains("[bob] === Technologies ===\n[bob] None."), out);
            assertTrue(out.contains("nation:Northland holds 80000.0"), out);
        }
    }

    @Test
    void achievementsCheckMilestonesBeforeAnswering() {
        try (TestServer server = new TestServer(dir)) {
            // Forty-nine joins plus alice make fifty residents. The broadcast shows up in the next
            // run's output, when citizen3 asks for achievements, because the milestone is checked
            // as that command is answered.
            server.runInWorld(IntStream.range(0, 49).mapToObj(i -> "join citizen" + i + " Alpha").toArray(String[]::new));
            String out = server.run("citizen3 /achievements", "alice /achievements title", "bob /achievements list");
            assertTrue(out.contains("[broadcast] [Achievement] Northland earned FIFTY_CITIZENS!"), out);
            assertTrue(out.contains("[citizen3] === Achievements ===\n[citizen3] - FIFTY_CITIZENS"), out);
            assertTrue(out.contains("[alice] Title: None"), out);
            assertTrue(out.contains("[bob] === Achievements ===\n[bob] None."), out);
        }
    }
}
