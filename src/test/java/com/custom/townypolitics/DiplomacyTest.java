/*
 * Checks diplomacy and war: treaties, vassals, embargoes, wars, conquest, occupation, alliances
 * and embassies. Each test first runs GAMMA, which adds Eastland as a third nation led by carol
 * with its own claim and money. It then scripts leaders' commands and requires lines in the
 * transcript with TestServer.has. find pulls generated ids out of the output so later commands can
 * name them. restartWith rewrites stored values in data.yml while the server is stopped, so
 * time-based rules fire on the next tick without any waiting.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.TestServer.has;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Diplomacy and war: treaties, vassals, embargoes, wars, occupations, alliances, embassies. */
class DiplomacyTest {
    /** A third town and nation beside TestServer.WORLD. */
    static final String[] GAMMA = {"town Gamma carol", "nation Eastland Gamma", "claim Gamma world 20 20",
        "money nation:Eastland 100000", "money carol 10000"};

    /**
     * JUnit makes a new directory for each test, so data.yml starts fresh every time.
     */
    @TempDir
    Path dir;

    /**
     * Returns group 1 of the first match, so every pattern passed in needs one capture group. With
     * no match, the assertion fails and shows the whole transcript.
     */
    static String find(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), "no " + regex + " in:\n" + out);
        return m.group(1);
    }

    /** Stands for days gone by: rewrites the saved data while the server is stopped, then starts it again. */
    void restartWith(TestServer server, String regex, String replacement) throws IOException {
        // data.yml is edited only while the server is stopped, so the following start loads the
        // rewritten values.
        server.stop();
        server.edit("data.yml", regex, replacement);
        server.start();
        // GAMMA is run again after the restart, through runInWorld, just as each test begins.
        server.runInWorld(GAMMA);
    }

    @Test
    void treatiesBlockHostilityAndMutualDefenseJoinsWars() throws IOException {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // The enemy status set beforehand is cleared when the pact is signed, so the status
            // lists no Enemies line.
            String out = server.run("enemy Northland Southland", "alice /treaty propose Southland NAP 5", "bob /treaty accept",
                    "status nation Northland");
            has(out, "[towny] Northland now counts Southland as an enemy",
                    "[bob] [Treaty] Nation Northland proposes a Non-Aggression Pact for 5 days!",
                    "[alice] [Treaty Signed] Northland and Southland have signed a binding Non-Aggression Pact for 5 days!");
            // The pact ends the enmity in Towny.
            assertFalse(out.contains("Enemies:"), out);
            // The pact blocks alice's own declaration and the direct enmity. 91 is over the 90-day
            // limit, and 10 is accepted. The second accept finds nothing pending. Once Northland
            // makes Eastland an enemy, Southland, bound by its defense treaty with Eastland, joins
            // against Northland.
            out = server.run("alice /n enemy Southland", "enemy Northland Southland",
                    "carol /treaty propose Nowhere MDT 5",
                    "carol /treaty propose Southland FOO 5", "carol /treaty propose Southland MDT 91",
                    "carol /treaty propose Southland MDT 10", "bob /treaty accept", "bob /treaty accept",
                    "enemy Northland Eastland", "status nation Southland", "status nation Northland");
            has(out, "[alice] [Treaty] Hostile action blocked by active Non-Aggression Pact with Southland.",
                    "[towny] Enemy declaration refused: Active Non-Aggression Pact forbids declaring war on Southland!",
                    "[carol] Invalid target nation.",
                    "[carol] Unknown treaty type.", "[carol] Treaty duration must be between 1 and 90 days.",
                    "[bob] You have no pending treaty proposals.",
                    "[bob] [Mutual Defense] Southland has joined the war against Northland to defend Eastland.",
                    "[towny] Northland now counts Eastland as an enemy", "[towny]   Enemies: Northland",
                    "[towny]   Enemies: Southland, Eastland");
            // The Non-Aggression Pact still stops Northland and Southland from becoming enemies
            // directly.
            assertFalse(out.contains("Northland now counts Southland"), out);

            // An alliance needs a majority of the receiving nation's residents.
            out = server.run("join dave Gamma", "alice /treaty propose Eastland ALLIANCE 3", "carol /treaty vote yes",
                    "carol /treaty accept", "dave /treaty vote yes", "carol /treaty accept",
                    "status nation Eastland", "status nation Northland");
            has(out, "[carol] Your vote supports the alliance proposal.",
                    "[carol] The alliance proposal needs support from a majority of your nation's residents.",
                    "[carol] [Treaty Signed] Northland and Eastland have signed a binding Alliance for 3 days!",
                    "[towny]   Allies: Northland", "[towny]   Allies: Eastland");

            // Five days on, the timer ends the pact and war may be declared again.
            restartWith(server, "NAP: \\d+", "NAP: 1000");
            out = server.run("tick", "enemy Northland Southland");
            has(out, "[alice] [Treaty Expired] The Non-Aggression Pact between",
                    "[towny] Northland now counts Southland as an enemy");
        }
    }

    @Test
    void vassalsPayTributeAndObeyTheirOverlord() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // bob's first accept finds no demand. A cap of 150 is outside 0 to 100, and Eastland
            // is no vassal, so only 10 is kept. Across the two ticks one tribute of 10% is paid,
            // 10000, taking Southland to 90000 and Northland to 110000.
            String out = server.run("bob /vassal accept", "alice /vassal subjugate Southland", "bob /vassal accept",
                    "alice /vassal cap Southland 150", "alice /vassal cap Eastland 5", "alice /vassal cap Southland 10",
                    "alice /vassal autonomy Southland DIRECT", "bob /vassal list", "bob /n enemy Eastland",
                    "tick", "tick", "balance nation:Southland", "balance nation:Northland");
            // A vassal's own enemy declaration is refused, which is why Eastland never becomes
            // Southland's enemy here.
            has(out, "[bob] No pending demands.", "[bob] [Vassalage] Northland demands subjugation! King: /vassal accept",
                    "[bob] [Vassalage] Now a vassal of Northland.",
                    "[alice] Tribute cap must be between 0 and 100 percent.", "[alice] That nation is not your vassal.",
                    "[bob] Overlord: Northland | Autonomy: DIRECT | Tribute cap: 10.0%",
                    "[bob] [Vassalage] Vassal states cannot declare independent wars or sieges!",
                    "[alice] [Vassalage] Received daily tribute of $10000.00 from vassal Southland.",
                    "nation:Southland holds 90000.0", "nation:Northland holds 110000.0");

            // Once released, Southland lists no overlord. Eastland is subjugated and then revolts,
            // declaring independence by itself with no overlord's consent.
            out = server.run("alice /vassal release Southland", "bob /vassal list",
                    "alice /vassal subjugate Eastland", "carol /vassal accept", "carol /vassal revolt", "carol /vassal list");
            has(out, "[alice] Released Southland.", "[bob] Overlord: None", "[carol] [Vassalage] Declared independence!",
                    "[carol] Overlord: None");
        }
    }

    @Test
    void feudalVassalChainsListTheirVassals() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // The tier must be a whole number and the nation must exist, and with no subcommand
            // the usage is printed. dave, a plain member of Alpha, may list the chain but not add
            // to it. Southland has no vassals, so bob sees None.
            String out = server.run("alice /feudalvassal add Southland 2", "alice /feudalvassal add Eastland 3",
                    "alice /feudalvassal add Nowhere 1", "alice /feudalvassal add Eastland x", "alice /feudalvassal",
                    "join dave Alpha", "dave /feudalvassal add Eastland 1", "dave /feudalvassal list", "bob /feudalvassal list");
            has(out, "[alice] Southland is now a tier-2 vassal of Northland.", "[alice] Nation not found.",
                    "[alice] Invalid number.", "[alice] Usage: /feudalvassal add <vassal> <tier>|list",
                    "[dave] Only the nation leader can do that.", "[dave] === Vassal Chain ===",
                    "[dave] - Southland (tier 2)", "[dave] - Eastland (tier 3)", "[bob] None.");
        }
    }

    @Test
    void embargoesCloseShopsAndTeleportsUnlessBordersAreOpen() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // Only Southland's embargo affects the shop block test: at 165 64 165 in Southland,
            // chests and signs are blocked for alice but stone is not. carol is not embargoed, so
            // she may use the sign. 325 64 325 lies inside Eastland's claimed chunk 20 20 (blocks
            // 320–335), so Eastland's embargo blocks the teleport.
            String out = server.run("bob /embargo add Nowhere", "bob /embargo add Northland", "carol /embargo add Northland",
                    "alice interact world 165 64 165 chest", "alice interact world 166 64 165 oak_sign",
                    "alice interact world 167 64 165 stone", "carol interact world 166 64 165 oak_sign",
                    "alice teleport world 325 64 325");
            has(out, "[bob] Invalid target nation.", "[bob] Placed trade embargo on Northland.",
                    "[world] alice cannot use CHEST", "[world] alice cannot use OAK_SIGN", "[world] alice uses STONE",
                    "[world] carol uses OAK_SIGN",
                    "[alice] [Embargo] Trade sanctions prevent you from teleporting into embargoed territory!");

            // The open-borders treaty lets alice past Southland's embargo. Eastland has no such
            // treaty, so its embargo has to be lifted before the teleport goes through.
            out = server.run("alice /treaty propose Southland OPEN_BORDERS 5", "bob /treaty accept",
                    "alice interact world 165 64 165 chest", "carol /embargo remove Northland", "alice teleport world 325 64 325");
            has(out, "[world] alice uses CHEST", "[carol] Lifted trade embargo on Northland.", "[alice] (teleported to world 325");
        }
    }

    @Test
    void warsAreDeclaredListedAndEnded() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // The second declaration against Southland is refused as a duplicate. bob gives no
            // target, so the usage is printed. Ending the war drops the count from 2 to 1, and
            // ending it again is refused.
            String out = server.run("alice /war declare Southland", "alice /war declare Eastland", "alice /war declare Southland",
                    "alice /war declare Nowhere", "bob /war declare", "alice /war status",
                    "alice /war end Southland", "alice /war end Southland", "alice /war status");
            has(out, "[broadcast] [War] Northland has declared war on Southland!", "[alice] War declared on Eastland!",
                    "[alice] Northland is already at war with Southland.", "[alice] Invalid target nation.",
                    "[bob] Usage: /war declare <nation> (King only)", "[alice] At War: Yes (2)", "[alice]   - Eastland",
                    "[broadcast] [War] The war between Northland and Southland has ended.",
                    "[alice] Northland is not at war with Southland.", "[alice] At War: Yes (1)");
        }
    }

    @Test
    void conquestOccupiesAndTheOccupiedPayTheTax() throws IOException {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // Once Northland occupies Southland, Eastland cannot occupy it too, nor liberate it,
            // since only the occupier may.
            String out = server.run("alice /conquest occupy Southland", "carol /conquest occupy Southland",
                    "alice /conquest occupy Nowhere", "bob /conquest status Southland", "carol /conquest liberate Southland");
            has(out, "[broadcast] [Conquest] Southland has been occupied by Northland!",
                    "[carol] Southland is already occupied.", "[alice] Invalid target nation.",
                    "[bob] Occupied by: Northland", "[bob] Occupation tax: 25.0%",
                    "[carol] Southland is not occupied by your nation.");

            // A day on, the timer levies the 25% occupation tax on the occupied treasury.
            restartWith(server, "start-time: \\d+", "start-time: 1000");
            has(server.run("tick", "balance nation:Southland", "balance alice", "alice /conquest liberate Southland",
                    "bob /conquest status Southland"),
                    "nation:Southland holds 75000.0", "alice holds 35000.0",
                    "[broadcast] [Conquest] Southland has been liberated!", "[bob] Southland is not occupied.");
        }
    }

    @Test
    void occupiedLoyaltyDecaysOnTheTimer() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // After two ticks both occupied nations read 96.0 from 100. Liberation puts the value
            // back to 100.0. bob may occupy Northland even while Southland is itself occupied.
            String out = server.run("alice /occupation occupy Southland", "alice /occupation occupy Eastland", "tick", "tick",
                    "bob /occupation loyalty Southland", "carol /occupation loyalty Eastland",
                    "alice /occupation governor Southland dave", "alice /occupation liberate Southland",
                    "alice /occupation loyalty Southland", "alice /occupation loyalty Nowhere", "alice /occupation",
                    "bob /occupation occupy Northland");
            has(out, "[alice] Occupied Southland. Loyalty will decay over time.", "[bob] Loyalty of Southland: 96.0",
                    "[carol] Loyalty of Eastland: 96.0", "[alice] Set puppet governor dave for Southland.",
                    "[alice] Liberated Southland.", "[alice] Loyalty of Southland: 100.0", "[alice] Nation not found.",
                    "[alice] Usage: /occupation occupy <nation>", "[bob] Occupied Northland.");
        }
    }

    @Test
    void alliancesFormGrowAndDissolve() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // Eastland's treasury is cut to 100, below the 25000 founding fee. The second name is
            // two words, and it is read in full.
            String out = server.run("money nation:Eastland 100", "carol /alliance create Poor", "alice /alliance create Iron Pact");
            has(out, "[carol] Nation treasury cannot afford $25000.00.");
            String id = find(out, "ID: (alliance_\\w+)\\.");
            // carol cannot join before an invite. The count reads 3 of 10 once Southland and
            // Eastland join. The founder cannot leave but may dissolve, after which the list shows
            // the alliance with only its founder.
            out = server.run("carol /alliance accept " + id, "alice /alliance invite Eastland", "alice /alliance invite Southland",
                    "alice /alliance invite Nowhere", "carol /alliance accept " + id, "bob /alliance accept " + id,
                    "bob /alliance my", "alice /alliance kick Eastland", "bob /alliance leave", "alice /alliance leave",
                    "alice /alliance dissolve", "alice /alliance list", "alice /alliance status nope");
            has(out, "[carol] You have not been invited to this alliance.", "[alice] Nation not found.",
                    "[carol] Your nation joined alliance Iron Pact.", "[bob] Members: 3/10", "[bob]   - Eastland",
                    "[alice] Kicked Eastland from the alliance.", "[bob] You left alliance Iron Pact.",
                    "[alice] The founder cannot leave.", "[alice] Alliance Iron Pact has been dissolved.",
                    id + " | Iron Pact | DISSOLVED | 1 members", "[alice] Alliance not found.");
        }
    }

    @Test
    void embassiesAreBuiltListedAndClosed() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld(GAMMA);
            // Each embassy costs 10000, so two built take Northland from 100000 to 80000. A second
            // embassy between the same pair, an unknown nation and Northland's own territory are
            // all refused.
            String out = server.run("alice /embassy build Southland House North", "alice /embassy build Southland Again",
                    "alice /embassy build Eastland East Office", "alice /embassy build Nowhere X", "alice /embassy build Northland X",
                    "bob /embassy list", "balance nation:Northland");
            has(out, "[alice] Embassy House North built in Southland (cost $10000.00).",
                    "[alice] An active embassy already exists between Southland and Northland.",
                    "[alice] Embassy East Office built in Eastland", "[alice] Nation not found.",
                    "[alice] Cannot build an embassy in your own nation.", "[bob] === Embassies for Southland ===",
                    "| House North | ACTIVE | Northland", "nation:Northland holds 80000.0");
            // The bracket is escaped in the pattern. The id is read from bob's list line for the
            // embassy named House North.
            String id = find(out, "\\[bob] (embassy_\\w+) \\| House North");
            // carol's Eastland is neither host nor guest, so she cannot close it, while bob, the
            // host, can. After that its status reads CLOSED.
            out = server.run("carol /embassy close " + id, "bob /embassy close " + id, "alice /embassy status " + id,
                    "alice /embassy close nope");
            has(out, "[carol] Only the host or guest nation can close this embassy.",
                    "[bob] Embassy " + id + " has been closed.", "[alice] Status: CLOSED", "[alice] Host: Southland",
                    "[alice] Guest: Northland", "[alice] Embassy not found.");
        }
    }
}
