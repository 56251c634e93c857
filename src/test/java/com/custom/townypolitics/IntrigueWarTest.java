/*
 * Exercises the covert and military commands on a temporary TestServer: spy recruiting and
 * missions, propaganda campaigns, scandal investigations, scandal trials, the draft and civil war.
 * Each test runs a command script and checks the transcript. IDs the plugin generates for spies,
 * campaigns, scandals and rebel nations are pulled out with find, then fed into follow-up
 * commands. Random outcomes are handled by branching on which result appeared, or by retrying a
 * bounded number of times.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.DiplomacyTest.GAMMA;
import static com.custom.townypolitics.DiplomacyTest.find;
import static com.custom.townypolitics.TestServer.has;
import static com.custom.townypolitics.TestServer.hasMatch;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Spies, propaganda, scandals, trials, the draft and civil war. */
class IntrigueWarTest {
    @TempDir
    Path dir;

    @Test
    void spiesAreRecruitedSentAndRetired() {
        try (TestServer server = new TestServer(dir)) {
            // Rank names are accepted in lower case, as "initiate" shows, and CAPTAIN is rejected.
            // Setting Southland's treasury to 100 makes the $50000 MASTER cost unaffordable.
            String out = server.runInWorld("alice /spy recruit Shadow AGENT", "alice /spy recruit Ghost initiate",
                    "alice /spy recruit Bad CAPTAIN", "money nation:Southland 100", "bob /spy recruit Rich MASTER", "alice /spy list");
            has(out, "[alice] Recruited AGENT spy Shadow (cost $15000).", "[alice] Recruited INITIATE spy Ghost (cost $5000).",
                    "[alice] Invalid rank. Use: INITIATE, AGENT, MASTER", "[bob] Nation treasury cannot afford $50000.",
                    "| Shadow | AGENT | ACTIVE |", "| Ghost | INITIATE | ACTIVE |");
            // Spy IDs come from the list lines, where each ID directly precedes its name.
            String shadow = find(out, "(spy_\\w+) \\| Shadow"), ghost = find(out, "(spy_\\w+) \\| Ghost");

            // Shadow is sent twice to exercise cooldown and capture. The rest checks ownership
            // (bob using Northland's Ghost), an unknown target, the invalid BRIBE type, retirement
            // and a mission for a retired spy.
            out = server.run("alice /spy mission " + shadow + " Southland INTEL", "alice /spy mission " + shadow + " Southland INTEL",
                    "bob /spy mission " + ghost + " Northland INTEL", "alice /spy mission " + ghost + " Nowhere INTEL",
                    "alice /spy mission " + ghost + " Southland BRIBE", "alice /spy retire " + ghost,
                    "alice /spy status " + ghost, "alice /spy mission " + ghost + " Southland INTEL", "alice /spy list");
            // The roll decides; each outcome is counted, and the second mission finds the spy resting or caught.
            if (out.contains("[alice] Mission successful! Gathered intel on Southland")) {
                // A success leaves Shadow active with one win and no losses, so the repeat mission
                // hits the cooldown.
                has(out, "[alice] Spy is on cooldown.", "| Shadow | AGENT | ACTIVE | ✓1 ✗0");
            } else if (out.contains("[alice] Mission failed! Spy Shadow was caught!")) {
                // A caught spy is listed as CAUGHT with one failure. The second attempt reports
                // that status instead of a cooldown.
                has(out, "(status: CAUGHT)", "| Shadow | AGENT | CAUGHT | ✓0 ✗1");
            } else {
                // An escape counts as a failure but keeps Shadow active, so the cooldown still
                // applies.
                has(out, "[alice] Mission failed, but the spy escaped.", "[alice] Spy is on cooldown.", "| Shadow | AGENT | ACTIVE | ✓0 ✗1");
            }
            has(out, "[bob] This spy does not belong to your nation.", "[alice] Target nation not found.",
                    "[alice] Invalid mission type.", "[alice] Spy Ghost has been retired.", "[alice] Status: RETIRED",
                    "[alice] Spy is not available for mission (status: RETIRED).");
            // Retired Ghost no longer counts toward the cap of five.
            has(server.run("alice /spy recruit A initiate", "alice /spy recruit B initiate", "alice /spy recruit C initiate",
                    "alice /spy recruit D initiate"), "[alice] Recruited INITIATE spy D (cost $5000).");
        }
    }

    @Test
    void propagandaMovesTheTargetsStabilityUntilCountered() {
        try (TestServer server = new TestServer(dir)) {
            // FAKE_NEWS is not a valid campaign type. Dave joins Beta but is not its leader, so
            // his list request is refused. Bob sees Southland drop from 75% to 65%.
            String out = server.runInWorld("alice /propaganda launch Southland REDUCE_STABILITY",
                    "alice /propaganda launch Southland FAKE_NEWS", "alice /propaganda launch Nowhere REDUCE_STABILITY",
                    "join dave Beta", "dave /propaganda list", "bob /stability", "alice /propaganda list");
            has(out, "[bob] [Propaganda] Northland launched a REDUCE_STABILITY campaign! Southland's stability is under attack!",
                    "[alice] Invalid type.", "[alice] Target nation not found.",
                    "[dave] Only the nation leader can use propaganda.", "[bob]   13: Nation Stability: 65.0%");
            // The campaign lasts about three days, so the whole days shown are 3 or, once time has
            // passed, 2.
            hasMatch(out, "\\| REDUCE_STABILITY \\| ACTIVE \\| Target: Southland \\| [23]d remaining");
            String id = find(out, "ID: (prop_\\w+)\\.");

            // Alice's BOOST_STABILITY lifts Northland from 75% to 80%. Only the target nation may
            // counter, so Alice is refused, and bob's second counter finds the campaign no longer
            // active. Countering returns Southland to 75%.
            out = server.run("alice /propaganda launch Northland BOOST_STABILITY", "alice /stability",
                    "alice /propaganda counter " + id, "bob /propaganda counter " + id, "bob /propaganda counter " + id,
                    "bob /stability", "bob /propaganda status " + id);
            has(out, "[alice]   13: Nation Stability: 80.0%",
                    "[alice] You can only counter propaganda targeting your nation.",
                    "[bob] Countered propaganda campaign " + id + ".", "[bob] This propaganda campaign is not active.",
                    "[bob]   13: Nation Stability: 75.0%", "[bob] Status: COUNTERED", "[bob] Target: Southland");
        }
    }

    @Test
    void investigationsUncoverScandalsThatCostStability() {
        try (TestServer server = new TestServer(dir)) {
            // The million in funds pays for the MASTER spy. GOSSIP is not a scandal type,
            // Northland is Alice's own nation, and Nowhere does not exist.
            String out = server.runInWorld("money nation:Northland 1000000", "alice /spy recruit Eye MASTER",
                    "alice /investigate Southland GOSSIP", "alice /investigate Northland CORRUPTION", "alice /investigate Nowhere CORRUPTION");
            has(out, "[alice] Invalid scandal type.", "[alice] Cannot investigate your own nation.", "[alice] Target nation not found.");
            // With a master spy each try succeeds at 70% or better.
            String id = null;
            // Twelve tries at 70% or better make a run with no success very unlikely. The loop
            // also stops at the first scandal ID found.
            for (int i = 0; i < 12 && id == null; i++) {
                out = server.run("alice /investigate Southland CORRUPTION");
                if (out.contains("Investigation successful")) id = find(out, "ID: (scandal_\\w+)\\.");
            }
            assertTrue(id != null, "no investigation succeeded");
            out = server.run("bob /stability", "alice /investigate list", "bob /investigate status " + id,
                    "alice /investigate suppress " + id, "bob /investigate expose " + id, "bob /investigate suppress " + id,
                    "bob /stability", "alice /investigate expose " + id);
            // The CORRUPTION scandal costs 15 stability, taking Southland from 75% to 60%. Only
            // the target may suppress it and only the uncovering nation may expose it. Bob's
            // suppression restores 75%, so Alice's later expose finds it inactive.
            has(out, "[bob]   13: Nation Stability: 60.0%", "| CORRUPTION | ACTIVE | Target: Southland | -15 stability",
                    "[bob] Uncovered by: Northland", "[alice] You can only suppress scandals targeting your nation.",
                    "[bob] You can only expose scandals your nation uncovered.", "[bob] Scandal " + id + " has been suppressed.",
                    "[bob]   13: Nation Stability: 75.0%", "[alice] This scandal is not active.");
        }
    }

    @Test
    void scandalTrialsMoveReputation() {
        try (TestServer server = new TestServer(dir)) {
            // The reputations fit one score per nation starting at 50: Northland falls 10 per
            // guilty verdict (40, then 30) and gains 5 for an acquittal (35). Southland gains 5
            // for innocent (55). A missing verdict prints usage, and Dave, a resident, is refused.
            String out = server.runInWorld("alice /scandaltrial mallory guilty", "alice /scandaltrial mallory guilty",
                    "alice /scandaltrial trent acquitted", "bob /scandaltrial eve innocent", "alice /scandaltrial mallory",
                    "join dave Alpha", "dave /scandaltrial alice guilty");
            has(out, "[alice] Trial concluded: mallory - guilty. Reputation: 40", "Reputation: 30",
                    "[alice] Trial concluded: trent - acquitted. Reputation: 35", "[bob] Trial concluded: eve - innocent. Reputation: 55",
                    "[alice] Usage: /scandaltrial <accused> <verdict>", "[dave] Only the nation leader can do that.");
        }
    }

    @Test
    void theDraftRaisesCombatDamageUntilDemobilized() {
        try (TestServer server = new TestServer(dir)) {
            // The limit is 50 conscripts and "ten" is not a number. Ten conscripts cost $500 a
            // day, $50 each. While mobilized, Alice's hit deals 5.75 instead of bob's base 5.0, a
            // 15% rise.
            String out = server.runInWorld("alice /draft mobilize 51", "alice /draft mobilize ten", "alice /draft mobilize 10",
                    "alice /draft mobilize 5", "alice /draft status", "alice hit bob", "bob hit alice");
            has(out, "[alice] Maximum conscripts is 50.", "[alice] Invalid count.",
                    "[alice] Mobilized 10 conscripts! Daily upkeep: $500.", "[alice] Your nation is already mobilized.",
                    "[alice] Conscripts: 10", "alice hits bob: damage 5.75", "bob hits alice: damage 5.0");
            // The second demobilize fails because the first ended the mobilization, and Alice's
            // damage drops back to 5.0.
            out = server.run("alice /draft demobilize", "alice /draft demobilize", "alice hit bob", "alice /draft status");
            has(out, "[alice] Demobilized 10 conscripts.", "[alice] Your nation is not currently mobilized.",
                    "alice hits bob: damage 5.0", "[alice] Northland is not currently mobilized.");
        }
    }

    @Test
    void collapsedStabilityOnNewDayStartsACivilWar() {
        try (TestServer server = new TestServer(dir)) {
            // Gamma adds carol's Eastland to the world.
            server.runInWorld(GAMMA);
            // Alice, a mayor, owns a plot too, but keeps Alpha, so dave leads the rebels.
            String out = server.run("join dave Alpha", "claim Alpha world 1 0", "claim Alpha world 2 0", "claim Alpha world 3 0",
                    "plot dave world 1 0", "plot dave world 2 0", "plot alice world 3 0", "alice /stability", "alice click 15", "newday");
            // 32.5% is above the threshold: no civil war yet.
            assertFalse(out.contains("CIVIL WAR"), out);
            // Both residents lower Northland to 0.0% before the next day. Dave's own plots let him
            // secede as Free_Northland_ followed by a number.
            out = server.run("dave /stability", "dave click 15", "carol /stability", "carol click 15", "newday");
            has(out, "[dave]   13: Nation Stability: 0.0%",
                    "[broadcast] ⚔ [CIVIL WAR] Stability in Northland collapsed (0.0%)! dave formed Free_Northland_");
            // Carol has no plot of her own to secede with, so Eastland holds together.
            assertFalse(out.contains("Stability in Eastland"), out);
            // The number after the rebel name is read back so that the rebel nation, its Rebel_
            // town and the mutual enemy entries can be named.
            String suffix = find(out, "formed Free_Northland_(\\d+)!");
            out = server.run("dave /stability", "dave /townrules", "alice /townrules", "alice /stability",
                    "status nation Northland", "status nation Free_Northland_" + suffix);
            // Dave now belongs to the rebel nation and its town, while Alice stays in Alpha.
            // Northland is back at 75%, and each side lists the other as an enemy.
            has(out, "[dave] === Stability: Free_Northland_" + suffix + " ===", "[dave] === Rebel_Northland_" + suffix + " Rules ===",
                    "[alice] === Alpha Rules ===", "[alice]   13: Nation Stability: 75.0%",
                    "[towny]   Enemies: Free_Northland_" + suffix, "[towny]   Enemies: Northland");
            // A long nation name keeps its suffix, so its second civil war takes new names.
            out = server.run("town Delta erin", "nation Kingdom_of_the_Northern_Isles Delta", "claim Delta world 30 0",
                    "claim Delta world 31 0", "claim Delta world 32 0", "join frank Delta", "plot frank world 31 0",
                    "erin /stability", "erin click 15", "frank /stability", "frank click 15", "newday", "join gus Delta",
                    "plot gus world 32 0", "erin /stability", "erin click 15", "gus /stability", "gus click 15", "newday");
            // A long name gets a second civil war under a new rebel name, as both frank's and
            // gus's secessions show.
            has(out, "frank formed Free_Kingdom_of_the_", "gus formed Free_Kingdom_of_the_");
        }
    }
}
