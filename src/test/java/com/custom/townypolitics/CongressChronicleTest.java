/*
 * Checks the World Congress, the chronicle screen and book, the pre-election warning and ideology
 * events by scripting players' commands and GUI clicks on a TestServer. The tests then search the
 * returned transcript for expected lines. The congress test goes through a whole session:
 * permissions, saving the assembly zone, the voting rules, closing early, and the settings shown
 * on the congress screen. In the last test the server is stopped, config.yml is edited and the
 * server is started again, so the changed setting is read on start.
 */
package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CongressChronicleTest {
    /**
     * JUnit injects a fresh directory per test, so the server's files start empty each time.
     */
    @TempDir
    Path dir;

    @Test
    void congressSessionsAreProposedVotedInTheAssemblyAndEnded() {
        try (TestServer server = new TestServer(dir)) {
            // The corners 0 64 0 and 10 70 10 bound the assembly, and 5 65 5 is its spawn. "NONE"
            // is refused as an effect, while the 10m session opens. bob at 100 64 100 is outside
            // the box. Slot 22 of the congress screen takes him to the spawn, where his vote
            // counts. carol is a resident but not a leader.
            String out = server.runInWorld("op alice", "join carol Alpha",
                    "bob /congress admin propose PEACEKEEPING", "alice /congress vote aye",
                    "alice at world 0 64 0", "alice /congress admin pos1", "alice at world 10 70 10", "alice /congress admin pos2",
                    "alice /congress admin setassembly", "alice at world 5 65 5", "alice /congress admin setspawn",
                    "alice /congress admin propose NONE", "alice /congress admin propose PEACEKEEPING 10m",
                    "bob at world 100 64 100", "bob /congress vote aye", "carol /congress vote aye",
                    "bob /congress", "bob click 22", "bob /congress vote aye", "alice /congress", "alice click 11",
                    "tick");
            assertTrue(out.contains("[bob] You lack permission (townypolitics.admin)."), out);
            assertTrue(out.contains("[alice] There is no active World Congress resolution on the floor right now."), out);
            assertTrue(out.contains("[alice] [World Congress] Protected UN Assembly 3D zone saved!"), out);
            assertTrue(out.contains("[alice] Please pick a valid resolution effect"), out);
            assertTrue(out.contains("Voting closes in 10 minute(s)."), out);
            assertTrue(out.contains("[bob] [UN Protocol] You must physically travel to the United Nations Assembly Building"), out);
            assertTrue(out.contains("[carol] Only a Nation Leader can vote in the World Congress."), out);
            assertTrue(out.contains("[bob] (teleported to world 5 65 5)"), out);
            assertTrue(out.contains("[bob] [World Congress] Southland has officially voted AYE (SUPPORT)"), out);
            assertTrue(out.contains("[alice] [World Congress] Northland has officially voted AYE (SUPPORT)"), out);
            // One vote per nation: Southland and Northland give 2 Aye, and carol's refused vote
            // adds nothing.
            assertTrue(out.contains("Current Tally: 2 Aye | 0 Nay"), out);
            // The single tick does not close the vote, because the 10-minute window is still open.
            assertFalse(out.contains("Resolution PASSED"), out); // the timer keeps the 10-minute session open

            // An admin end closes the session at once and applies the passed resolution, after
            // which alice's stability reads 85.0%.
            out = server.run("alice /congress admin end", "papi alice townypolitics_stability");
            assertTrue(out.contains("[broadcast] 🌐 [WORLD CONGRESS] Resolution PASSED (2 Aye vs 0 Nay): UN Peacekeeping Mandate"), out);
            assertTrue(out.contains("%townypolitics_stability% = 85.0%"), out);

            // A lone Nay rejects the resolution. 999 is outside the 1 to 365 range and is refused,
            // while 3 is kept. The congress screen then shows the effect, the 3-day cycle and the
            // 2-hour window in slot 4.
            out = server.run("alice /congress admin propose ARMS_CONTROL", "bob /congress vote nay", "alice /congress admin end",
                    "alice /congress admin seteffect FREE_TRADE", "alice /congress admin schedule UPKEEP_REFORM",
                    "alice /congress admin duration 2h", "alice /congress admin interval 999", "alice /congress admin interval 3",
                    "tick", "bob /congress");
            assertTrue(out.contains("Resolution REJECTED (0 Aye vs 1 Nay): Global Arms Control."), out);
            assertTrue(out.contains("[alice] Resolution cycle interval must be between 1 and 365 real-life days!"), out);
            assertTrue(out.contains("[bob]   4: Active UN Resolution: Global Free Trade | Cuts all political & stability deposit taxes by 50% globally."
                    + " | Cycle Interval: 3 real-life day(s) | Voting Window: 2 hour(s)"), out);
            // With no session open, slot 13 says nothing is on the floor.
            assertTrue(out.contains("[bob]   13: No Resolution Currently on the Floor"), out);
        }
    }

    @Test
    void chronicleScreenFiltersAndPrintsTheNewspaper() {
        try (TestServer server = new TestServer(dir)) {
            // Clicks on screen slots switch the filter and hand out the book. The book here has 2
            // pages, numbered from 1, so page 9 fails the range check and "x" fails to parse, each
            // with its own message.
            String out = server.runInWorld("alice /chronicle", "alice click 47", "alice click 46", "alice click 0", "alice click 51",
                    "bob /chronicle filter", "bob /chronicle filter nope", "bob /chronicle book 2", "bob /chronicle book 9",
                    "bob /chronicle book x");
            // Each screen's title names the active filter, and entries begin at slot 0.
            assertTrue(out.contains("[alice] === The World Chronicle: all ===\n[alice]   0: Chronicle Entry | "), out);
            assertTrue(out.contains("[alice] === The World Chronicle: election ===\n[alice]   45: Filter: all"), out);
            assertTrue(out.contains("[alice] === The World Chronicle: nation ===\n[alice]   0: Chronicle Entry | "), out);
            // A headline carries a click action that reopens the screen filtered to its category.
            assertTrue(out.contains("[Empire] The nation of Southland was proclaimed! <click: /chronicle filter nation>"), out);
            assertTrue(out.contains("[alice] (book) The World Chronicle by TownyPolitics Press\n[alice]   page 1: THE WORLD CHRONICLE"), out);
            assertTrue(out.contains("[alice] [Chronicle] You received a fresh copy of The World Chronicle!"), out);
            assertTrue(out.contains("[bob] Usage: /chronicle filter <all|nation|election|war|law|treaty>"), out);
            assertTrue(out.contains("[bob] Unknown chronicle filter."), out);
            assertTrue(out.contains("[bob] Page 2 of 2\n[bob] [Chronicle] Page 2 of 2 received!"), out);
            assertTrue(out.contains("[bob] Invalid page. The chronicle has 2 pages (1-2)."), out);
            assertTrue(out.contains("[bob] Invalid page number."), out);
        }
    }

    @Test
    void theTimerWarnsOnceAnHourBeforeAScheduledElection() {
        try (TestServer server = new TestServer(dir)) {
            // alice's first schedule is refused under her nation's starting ideology. After both
            // leaders pick new ideologies (slots 4 and 22), both elections are scheduled and the
            // timer runs twice.
            String out = server.runInWorld("alice /politics election schedule 1", "alice /ideology", "alice click 4",
                    "bob /ideology", "bob click 22", "alice /politics election schedule 1", "bob /politics election schedule 2",
                    "tick", "tick");
            assertTrue(out.contains("[alice] Your nation's current ideology does not use leadership elections."), out);
            // The −1 limit keeps trailing empty pieces, so length − 1 counts matches even at the
            // very end. Two ticks still give one warning.
            assertEquals(1, out.split("begins within one hour", -1).length - 1, out);
            // Only Northland's election, scheduled with 1, is announced; bob's, scheduled with 2,
            // gets no warning in these two ticks.
            assertTrue(out.contains("[broadcast] [TownyPolitics] Leadership election for Northland begins within one hour."), out);
        }
    }

    @Test
    void ideologyEventsScaleEachNationsStabilityByItsIdeology() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // bob is not op. A missing type prints the usage and FOO is not a type. /ievent is
            // accepted as a short form, and the lowercase type still matches.
            String out = server.runInWorld("op alice", "alice /ideology", "alice click 8",
                    "bob /ideologyevent trigger GLOBAL_DEPRESSION", "alice /ideologyevent trigger", "alice /ievent trigger FOO",
                    "papi alice townypolitics_stability", "papi bob townypolitics_stability",
                    "alice /ievent trigger global_depression",
                    "papi alice townypolitics_stability", "papi bob townypolitics_stability");
            assertTrue(out.contains("[bob] You lack permission (townypolitics.admin)."), out);
            assertTrue(out.contains("[alice] Usage: /ideologyevent trigger <type>"), out);
            assertTrue(out.contains("[alice] Invalid event type."), out);
            assertTrue(out.contains("[bob] [Ideology Event] GLOBAL_DEPRESSION has occurred! Affected: Northland (x0.8), Southland (x1.0)"), out);
            assertTrue(out.contains("[alice] Triggered GLOBAL_DEPRESSION for 2 nations."), out);
            // Ultranationalist Northland loses 15 x 0.8 = 12, Southland the full 15.
            assertTrue(out.contains("%townypolitics_stability% = 70.0%\n[papi] %townypolitics_stability% = 75.0%"), out);
            // 70 − 12 = 58 for Northland and 75 − 15 = 60 for Southland.
            assertTrue(out.contains("%townypolitics_stability% = 58.0%\n[papi] %townypolitics_stability% = 60.0%"), out);

            // Switched off in config.yml, the command says so.
            server.stop();
            // Swaps the enabled flag under ideology-events from true to false.
            server.edit("config.yml", "ideology-events:\n  enabled: true", "ideology-events:\n  enabled: false");
            server.start();
            out = server.runInWorld("op alice", "alice /ievent trigger GLOBAL_DEPRESSION");
            assertTrue(out.contains("[alice] This event type is disabled in config."), out);
        }
    }
}
