/*
 * Checks national holidays, exile and defection, and town zoning laws by scripting commands on a
 * TestServer and asserting lines in the returned transcript. Placeholder values are read with papi
 * commands. One holiday test stops and starts the server to show that an active holiday survives
 * the restart and can still be ended. Defection depends on a random roll, so its test accepts
 * either outcome and retries new members until one succeeds.
 */
package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /holiday, /exile and /defect, /zonelaws. */
class HolidayExileZoningTest {
    /**
     * Each test gets a new JUnit directory, so no holiday, exile or zoning data carries over.
     */
    @TempDir
    Path dir;

    @Test
    void holidayDeclaredIsActiveAndItsBoostsApply() {
        try (TestServer server = new TestServer(dir)) {
            // Southland's treasury is cut to 100, below the 20000 price. carol is not the leader.
            // The lowercase type is accepted, and its 30000 cost leaves Northland 70000. A second
            // holiday is refused while one is active.
            String out = server.runInWorld("join carol Alpha", "money nation:Southland 100",
                    "alice /holiday declare FOO", "bob /holiday declare CELEBRATION", "carol /holiday declare CELEBRATION",
                    "alice /holiday declare stability_boost", "alice /holiday status", "balance nation:Northland",
                    "papi alice townypolitics_holiday_stability_boost", "papi alice townypolitics_holiday_upkeep_reduction",
                    "alice /holiday declare CELEBRATION");
            assertTrue(out.contains("[alice] Invalid holiday type."), out);
            assertTrue(out.contains("[bob] Nation treasury cannot afford $20000.00."), out);
            assertTrue(out.contains("[carol] Only the nation leader can declare holidays."), out);
            assertTrue(out.contains("[alice] Declared STABILITY_BOOST holiday! (cost $30000.00, duration 1 day). Holidays this term: 1/3."), out);
            assertTrue(out.contains("[alice] Type: STABILITY_BOOST"), out);
            assertTrue(out.contains("nation:Northland holds 70000.0"), out);
            assertTrue(out.contains("%townypolitics_holiday_stability_boost% = 10.0"), out);
            assertTrue(out.contains("%townypolitics_holiday_upkeep_reduction% = 0%"), out);
            assertTrue(out.contains("[alice] Your nation already has an active holiday"), out);

            // A stop and start with no edits shows that the active holiday is reloaded from disk.
            server.stop();
            server.start();
            server.run(TestServer.WORLD);
            // /fest is a second name for /holiday. The first end closes alice's holiday, and the
            // second finds none, so the boost reads 0.0 and the list marks it ENDED.
            out = server.run("bob /fest declare UPKEEP_REDUCTION",
                    "papi bob townypolitics_holiday_upkeep_reduction", "alice /holiday status", "alice /holiday end",
                    "alice /holiday end", "papi alice townypolitics_holiday_stability_boost", "alice /holiday list");
            assertTrue(out.contains("%townypolitics_holiday_upkeep_reduction% = 25%"), out);
            assertTrue(out.contains("[alice] Type: STABILITY_BOOST"), out);
            assertTrue(out.contains("[alice] Your nation's holiday has ended."), out);
            assertTrue(out.contains("[alice] Your nation has no active holiday."), out);
            assertTrue(out.contains("%townypolitics_holiday_stability_boost% = 0.0"), out);
            assertTrue(out.contains("| STABILITY_BOOST | ENDED |"), out);
        }
    }

    @Test
    void holidayLimitCountsEndedHolidays() {
        try (TestServer server = new TestServer(dir)) {
            // Three holidays are declared and ended, and the fourth is refused: ended holidays
            // still count toward the limit of 3.
            String out = server.runInWorld("alice /holiday declare CELEBRATION", "alice /holiday end",
                    "alice /holiday declare CELEBRATION", "alice /holiday end", "alice /holiday declare CELEBRATION",
                    "alice /holiday end", "alice /holiday declare CELEBRATION");
            assertTrue(out.contains("Holidays this term: 3/3."), out);
            assertTrue(out.contains("[alice] Your nation has reached the holiday limit for this term (3)."), out);
        }
    }

    @Test
    void leaderExilesMemberAndMembersDefect() {
        try (TestServer server = new TestServer(dir)) {
            // carol gets 20000 for the defection fee. Exile needs the leader, a member of the
            // leader's nation and a numeric day count. An exiled member cannot defect, only the
            // leader can lift exile, and afterwards status reports carol not exiled.
            String out = server.runInWorld("join carol Alpha", "join dave Beta", "money carol 20000",
                    "carol /exile alice 3", "alice /exile bob 3", "alice /exile carol x", "alice /exile carol 3",
                    "alice /exile status carol", "papi carol townypolitics_exile_is_exiled", "carol /defect Southland",
                    "bob /exile unexile carol", "alice /exile unexile carol", "alice /exile status carol");
            assertTrue(out.contains("[carol] Only the nation leader can exile players."), out);
            assertTrue(out.contains("[alice] bob is not a member of your nation."), out);
            assertTrue(out.contains("[alice] Days must be a number."), out);
            assertTrue(out.contains("[alice] Exiled carol from Northland for 3 days."), out);
            assertTrue(out.contains("[alice] Exiled by: Northland"), out);
            assertTrue(out.contains("%townypolitics_exile_is_exiled% = true"), out);
            assertTrue(out.contains("[carol] You are exiled from Northland and cannot defect."), out);
            assertTrue(out.contains("[bob] Only "), out);
            assertTrue(out.contains("[alice] Unexiled carol."), out);
            assertTrue(out.contains("[alice] carol is not exiled."), out);

            // dave never got money, so the 10000 check fails before any roll is made.
            out = server.run("carol /defect Nowhere", "dave /defect Northland", "carol /defect Southland", "balance carol");
            assertTrue(out.contains("[carol] Nation not found."), out);
            assertTrue(out.contains("[dave] You cannot afford the $10000.00 defection cost."), out);
            // The roll decides; only a successful defection takes the fee.
            boolean defected = out.contains("[carol] Successfully defected to Southland");
            assertTrue(defected || out.contains("[carol] Defection failed!"), out);
            // A success costs the 10000 fee (20000 → 10000). A failure leaves 20000.
            assertTrue(out.contains(defected ? "carol holds 10000.0" : "carol holds 20000.0"), out);
            // Whole days left, truncated: 6 once a millisecond of the 7-day wait has passed (a defector waits to go back).
            out = server.run("carol /exile " + (defected ? "Northland" : "Southland"));
            assertTrue(out.matches("(?s).*\\[carol\\] You must wait [67] days before defecting again.*"), out);
            // A defection that goes through moves the member into Southland, whose leader can then exile him.
            String moved = "";
            // Up to 20 new Alpha members, each given 20000, try to defect until one succeeds. The
            // last transcript then holds bob's exile of that member.
            for (int i = 0; !moved.contains("Successfully defected") && i < 20; i++)
                moved = server.run("join d" + i + " Alpha", "money d" + i + " 20000", "d" + i + " /defect Southland", "bob /exile d" + i + " 3");
            // (?s) is needed because matches must cover the whole multi-line transcript.
            assertTrue(moved.matches("(?s).*\\[bob\\] Exiled d\\d+ from Southland for 3 days.*"), moved);
        }
    }

    @Test
    void mayorsSetZoningLawsForTheirOwnTown() {
        try (TestServer server = new TestServer(dir)) {
            // Zone names and restrictions are matched in any case. "moon" is no zone, "colour" is
            // no restriction, and a missing value prints the usage. bob sets a law in his own
            // town, Beta.
            String out = server.runInWorld("join carol Alpha", "alice /zonelaws set residential max_height 64",
                    "alice /zonelaws set RESIDENTIAL build_material stone", "alice /zonelaws set moon max_height 3",
                    "alice /zonelaws set residential colour 3", "alice /zonelaws set residential", "carol /zonelaws list",
                    "bob /zonelaws set GOVERNMENT max_height 100", "alice /zonelaws list", "alice /zonelaws get residential max_height",
                    "alice /zonelaws get residential min_lot_size", "papi alice townypolitics_zoning_get_residential_max_height");
            assertTrue(out.contains("[alice] Set zoning law for RESIDENTIAL in town Alpha: MAX_HEIGHT = 64."), out);
            assertTrue(out.contains("[alice] Invalid zone type."), out);
            assertTrue(out.contains("[alice] Invalid restriction."), out);
            assertTrue(out.contains("[alice] Usage: /zonelaws set <zone-type> <restriction> <value>"), out);
            assertTrue(out.contains("[carol] Only the town mayor can set zoning laws."), out);
            // BUILD_MATERIAL is listed before MAX_HEIGHT although it was set second.
            assertTrue(out.contains("[alice] RESIDENTIAL | BUILD_MATERIAL = stone\n[alice] RESIDENTIAL | MAX_HEIGHT = 64\n"), out);
            // bob's GOVERNMENT law belongs to Beta, so it never appears in Alpha's list.
            assertFalse(out.contains("[alice] GOVERNMENT"), out);
            assertTrue(out.contains("[alice] Zoning: RESIDENTIAL MAX_HEIGHT = 64."), out);
            assertTrue(out.contains("[alice] No MIN_LOT_SIZE set for RESIDENTIAL."), out);
            assertTrue(out.contains("%townypolitics_zoning_get_residential_max_height% = 64"), out);

            // A remove clears every restriction of the zone at once, so the second finds none and
            // Alpha's list is empty. Beta's law stays.
            out = server.run("alice /zonelaws remove residential", "alice /zonelaws remove residential",
                    "alice /zonelaws list", "bob /zonelaws list");
            assertTrue(out.contains("[alice] Removed zoning law for RESIDENTIAL."), out);
            assertTrue(out.contains("[alice] No zoning law exists for RESIDENTIAL in this town."), out);
            assertTrue(out.contains("[alice] No zoning laws set for Alpha."), out);
            assertTrue(out.contains("[bob] GOVERNMENT | MAX_HEIGHT = 100"), out);
        }
    }
}
