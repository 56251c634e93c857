/*
 * Drives trade routes, tariffs, trade blocs, the item market, infrastructure, transport, capital
 * projects, wonders, monuments and foreign aid through TestServer console lines, checking the chat
 * lines and treasury balances they print. Each test opens a server on its own temporary folder,
 * runs the shared WORLD setup plus player commands, and matches expected text with has. id pulls
 * generated bloc and market IDs out of the output so later commands can name them. age stops the
 * server, edits data.yml and restarts it, so timed payouts and saved records can be checked after
 * a restart. Each run returns only what was printed since the previous call, so each has checks
 * just the lines since the last read.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.TestServer.has;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trade, customs, blocs, market, building projects and foreign aid. */
class TradeTest {
    /**
     * JUnit makes a new test instance per method, so each test gets an empty folder and no saved
     * data.yml or balance carries over from another test.
     */
    @TempDir
    Path dir;

    /**
     * The pattern must hold one capturing group; group 1 of the first match is returned, e.g.
     * "bloc_…" from a founding line, and a missing match fails the test with the whole output as
     * its message.
     */
    private static String id(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** Stops the server, rewrites the saved data as if time had passed, starts it again on the same world. */
    static String age(TestServer server, Path dir, String regex, String replacement) throws Exception {
        // The edit falls between stop and start, so the restarted plug-in loads the rewritten
        // data.yml rather than the state it had in memory.
        server.stop();
        server.edit("data.yml", regex, replacement);
        server.start();
        // With no extra lines this only replays WORLD, which sets every listed balance back to its
        // start (alice 10000, each nation 100000), so balances after age count from those sums.
        return server.runInWorld();
    }

    @Test
    void tradeRoutesAndTariffPayoutOnTimer() throws Exception {
        // try-with-resources calls close, which stops the server only if the plug-in is still
        // enabled, so a test may stop it itself without a second stop.
        try (TestServer server = new TestServer(dir)) {
            // Northland's global tariff is 10% and Southland's 5%, set before the first tick; the
            // route's volume is 200.
            String out = server.runInWorld("alice /trade establish Southland silk:road 200", "alice /trade establish Nowhere x 5",
                    "bob /trade establish Northland wool 10", "bob /trade list",
                    "alice /customs global 10", "bob /customs global 5", "tick", "balance nation:Northland");
            // bob's reverse establish is refused because a route already joins the two nations,
            // whichever side set it up, and bob's list shows the same route from Southland's side,
            // naming Northland.
            has(out, "[alice] Trade route silk:road established between Northland and Southland (volume 200.0).",
                    "[alice] Invalid target nation.", "[bob] A trade route already exists between these nations.",
                    "[bob] Trade routes: silk:road → Northland (volume 200.0)", "[towny] nation:Northland holds 100000.0");
            // A day later (the saved last payout moved back), one pass pays each side volume x its global tariff.
            age(server, dir, "last-tick: \\d+", "last-tick: 0");
            out = server.run("tick", "balance nation:Northland", "balance nation:Southland", "tick", "balance nation:Northland",
                    "alice /trade remove Southland silk:road", "alice /trade remove Southland silk:road", "bob /trade list");
            // After aging, one tick pays Northland 200 × 10% = 20, giving 100020.0, and Southland
            // 200 × 5% = 10, giving 100010.0; the tick before aging left Northland at 100000.0.
            // The second remove fails because the first one already deleted the route.
            has(out, "[towny] nation:Northland holds 100020.0", "[towny] nation:Southland holds 100010.0",
                    "[alice] Trade route silk:road removed.", "[bob] No trade routes for Southland.",
                    "[alice] No trade route silk:road with Southland.");
            // 100040.0 would mean the second tick in the same run paid Northland again; the saved
            // last payout is now recent, so it must not.
            assertFalse(out.contains("holds 100040.0"), out);
        }
    }

    @Test
    void customs() {
        try (TestServer server = new TestServer(dir)) {
            // A nation-specific tariff (Southland on Northland, 20%) sits beside Southland's 5%
            // global one; removing the specific tariff makes status fall back to the global rate.
            String out = server.runInWorld("bob /customs set Northland 20", "bob /customs global 5", "alice /customs global 10",
                    "bob /customs list", "bob /customs status Northland", "alice /customs status Southland",
                    "bob /customs remove Northland", "bob /customs remove Northland", "bob /customs status Northland",
                    "alice /customs global remove", "alice /customs status Southland",
                    "alice /customs set Nowhere 5", "alice /customs set Southland 60");
            // Status shows 20.0% while the specific tariff exists and 5.0% once it is gone; with
            // Northland's global tariff removed too, status on Southland reports no tariff. The
            // unknown name is echoed upper-cased (NOWHERE), and 60 is over the 50.0% cap.
            has(out, "[bob] Set 20.0% tariff on imports from Northland.", "[bob] Global Tariff: 5.0%", "[bob] Northland | 20.0%",
                    "[bob] Tariff on Northland : 20.0%", "[alice] Tariff on Southland : 10.0%",
                    "[bob] Removed tariff on imports from Northland.", "[bob] No tariff exists on Northland.",
                    "[bob] Tariff on Northland : 5.0%", "[alice] Removed global tariff.",
                    "[alice] No tariff on imports from Southland.", "[alice] Nation not found: NOWHERE.",
                    "[alice] Maximum tariff rate is 50.0%.");
        }
    }

    @Test
    void tradeBlocs() {
        try (TestServer server = new TestServer(dir)) {
            String out = server.runInWorld("bob /tradebloc create Southern Pact", "alice /tradebloc create North Pact");
            // Each founding line carries the new bloc's ID; both are read from output because they
            // are generated.
            String south = id(out, "\\[bob\\] Trade bloc Southern Pact founded!.*ID: (bloc_\\w+)");
            String north = id(out, "\\[alice\\] Trade bloc North Pact founded!.*ID: (bloc_\\w+)");
            // bob's first accept fails because Southland still belongs to its own bloc; only after
            // dissolving it can he join North Pact, and after leaving he needs a fresh invite to
            // rejoin.
            out = server.run("bob /tradebloc accept " + north, "bob /tradebloc dissolve", "alice /tradebloc invite Southland",
                    "bob /tradebloc accept " + north, "bob /tradebloc my", "bob /tradebloc leave", "alice /tradebloc invite Southland",
                    "bob /tradebloc accept " + north, "bob /tradebloc kick Northland", "alice /tradebloc kick Southland",
                    "alice /tradebloc list", "alice /tradebloc dissolve", "alice /tradebloc status " + north, "alice /tradebloc my",
                    "balance nation:Northland");
            // A dissolved bloc still lists with its last member count (1), and North Pact drops to
            // 1 member after the kick. Northland's treasury ends at 50000.0 of its 100000 start,
            // and only bloc commands ran for Northland in this test.
            has(out, "[bob] Your nation is already in a trade bloc: " + south, "[bob] Trade bloc Southern Pact has been dissolved.",
                    "[alice] Invited Southland to join trade bloc North Pact. They must use /tradebloc accept " + north,
                    "[bob] Your nation joined trade bloc North Pact.", "[bob] === Trade Bloc: North Pact ===", "[bob] Members: 2/15",
                    "[bob] You left trade bloc North Pact.", "[bob] Only the trade bloc founder can kick nations.",
                    "[alice] Kicked Southland from the trade bloc.", "[alice] " + south + " | Southern Pact | DISSOLVED | 1 members",
                    "[alice] " + north + " | North Pact | ACTIVE | 1 members", "[alice] Trade bloc North Pact has been dissolved.",
                    "[alice] Status: DISSOLVED", "[alice] Your nation is not in a trade bloc.", "[towny] nation:Northland holds 50000.0");
        }
    }

    @Test
    void market() {
        try (TestServer server = new TestServer(dir)) {
            // The third listing fails because all five diamonds already sit in the first listing,
            // leaving none in alice's inventory.
            String out = server.runInWorld("give alice diamond 5", "give alice emerald 2", "alice /market list diamond 5 100",
                    "alice /market list emerald 2 50000", "alice /market list diamond 1 10");
            has(out, "[alice] You do not have 1x diamond.");
            // The dollar sign is escaped so the pattern matches the literal price text.
            String diamond = id(out, "Listed 5x diamond for \\$100.00 on the market. ID: (market_\\w+)");
            String emerald = id(out, "Listed 2x emerald for \\$50000.00 on the market. ID: (market_\\w+)");
            // bob, holding 10000, cannot afford the 50000 emerald listing; alice may not buy her
            // own diamonds; bob's second diamond buy hits a sold listing.
            out = server.run("bob /market", "bob /market browse", "bob /market buy " + emerald, "alice /market buy " + diamond,
                    "bob /market buy " + diamond, "bob /market buy " + diamond, "balance alice", "balance bob", "alice /market my",
                    "bob /market cancel " + emerald, "alice /market cancel " + emerald, "bob /market browse", "bob /market buy nope",
                    "bob /market list diamond 5 1", "alice /market list emerald 2 1");
            // The 100 sale carries a $5.00 fee (5%), so alice gets 95 → 10095.0 and bob pays the
            // full 100 → 9900.0. The last two lines succeed because bob now holds the five
            // diamonds he bought and cancelling returned alice's two emeralds.
            has(out, "[bob] /market browse - Browse the market", "[bob] " + diamond + " | 5x diamond | $100.00 | alice | 0h ago", "[bob] You cannot afford $50000.00.",
                    "[alice] You cannot buy your own listing.", "[bob] Purchased 5x diamond for $100.00 ($5.00 market fee).",
                    "[bob] This item has already been sold.", "[towny] alice holds 10095.0", "[towny] bob holds 9900.0",
                    "[alice] " + diamond + " | 5x diamond | $100.00 | SOLD", "[alice] " + emerald + " | 2x emerald | $50000.00 | ACTIVE",
                    "[bob] You can only cancel your own listings.", "[alice] Listing " + emerald + " has been cancelled.",
                    "[bob] No active listings.", "[bob] Listing not found.",
                    "[bob] Listed 5x diamond for $1.00", "[alice] Listed 2x emerald for $1.00");
        }
    }

    @Test
    void infrastructure() {
        try (TestServer server = new TestServer(dir)) {
            // Costs: railway 50000, road 10000, bridge 25000; canal is not a valid type, and a
            // second road_1 is refused even with another name.
            String out = server.runInWorld("alice /infrastructure build railway rail_1 North Line",
                    "bob /infrastructure build bridge b_1 Span", "alice /infrastructure build canal c_1 X",
                    "alice /infrastructure build road road_1 Kings Road", "alice /infrastructure build road road_1 Again",
                    "bob /infrastructure demolish road road_1", "alice /infrastructure demolish road road_1",
                    "alice /infrastructure list", "bob /infrastructure status railway rail_1", "balance nation:Northland",
                    "money nation:Southland 0", "bob /infrastructure build road r_2 Dirt");
            // Northland spends 50000 + 10000 = 60000 of 100000, leaving 40000.0; the demolished
            // road stays listed as DEMOLISHED with its cost. Southland, set to 0, cannot pay the
            // 10000 road.
            has(out, "[alice] Built RAILWAY North Line (ID: rail_1, cost $50000.00).", "[bob] Built BRIDGE Span (ID: b_1, cost $25000.00).",
                    "[alice] Invalid type. Use: RAILWAY, ROAD, BRIDGE", "[alice] Infrastructure ROAD:road_1 already exists.",
                    "[bob] Only the building nation can demolish this infrastructure.", "[alice] ROAD road_1 has been demolished.",
                    "[alice] RAILWAY:rail_1 | North Line | ACTIVE | $50000.00", "[alice] ROAD:road_1 | Kings Road | DEMOLISHED | $10000.00",
                    "[bob] Builder: Northland", "[towny] nation:Northland holds 40000.0", "[bob] Nation treasury cannot afford $10000.00.");
            // alice's list shows only her own nation's works, so Southland's bridge must not
            // appear.
            assertFalse(out.contains("[alice] BRIDGE:b_1"), out);
        }
    }

    @Test
    void transport() {
        try (TestServer server = new TestServer(dir)) {
            // alice's position is set first; the pad is then built where she stands, and using it
            // moves the user to 100 70 -50.
            String out = server.runInWorld("alice at world 100 70 -50", "alice /transport build teleport_pad pad_1 Harbour Pad",
                    "alice /transport build fast_travel ft_1 Node", "alice /transport build teleport_pad pad_1 Dup",
                    "bob /transport use pad_1", "bob /transport use pad_1", "bob /transport use ft_1", "alice /transport list",
                    "bob /transport status teleport_pad pad_1", "balance nation:Northland", "bob /transport build ship s_1 Boat",
                    "join erin Beta", "erin at world_nether 1 64 1", "erin /transport use pad_1");
            // Northland pays 25000 + 50000 = 75000, leaving 25000.0. bob's second use hits the
            // cooldown, and ft_1 is not a pad, so "use" cannot find it. erin, in another world and
            // town, still reaches the pad in world.
            has(out, "[alice] Built TELEPORT_PAD Harbour Pad (ID: pad_1, cost $25000.00).",
                    "[alice] Built FAST_TRAVEL Node (ID: ft_1, cost $50000.00).", "[alice] Transport TELEPORT_PAD:pad_1 already exists.",
                    "[bob] (teleported to world 100 70 -50)", "[bob] Teleported to pad_1.", "[bob] Teleport cooldown: ",
                    "[bob] Teleport pad not found.", "[alice] FAST_TRAVEL:ft_1 | Node | ACTIVE | $50000.00",
                    "[bob] Owner: Northland", "[towny] nation:Northland holds 25000.0",
                    "[bob] Invalid type. Use: TELEPORT_PAD, FAST_TRAVEL", "[erin] (teleported to world 100 70 -50)");
        }
    }

    @Test
    void capitalProjects() {
        try (TestServer server = new TestServer(dir)) {
            // Capital projects are per nation: Monument costs 50000, so 20000 leaves 30000, and
            // 35000 more completes it at 55000, overshoot accepted.
            String out = server.runInWorld("alice /capital contribute monument 20000", "bob /capital contribute national_bank 1000",
                    "alice /capital contribute monument 35000", "alice /capital contribute monument 1", "alice /capital contribute palace 1",
                    "alice /capital contribute war_academy 999999", "alice /capital status monument", "bob /capital status monument",
                    "bob /capital list", "balance nation:Northland");
            // bob's status shows Southland's own, unstarted Monument, not Northland's. Northland
            // spent 20000 + 35000 = 55000, ending at 45000.0; refused contributions cost nothing.
            has(out, "[alice] Contributed $20000.00 to Monument ($30000.00 remaining).",
                    "[bob] Contributed $1000.00 to National Bank ($74000.00 remaining).",
                    "[alice] Contribution accepted! The Monument is now COMPLETE! Northland is the builder!",
                    "[alice] The Monument has already been completed.", "[alice] Unknown project. Use: NATIONAL_BANK",
                    "[alice] Nation treasury cannot afford $999999.00.", "[alice] Contribution: $55000.00 / $50000.00",
                    "[alice] Builder: Northland", "[bob] The Monument has not been started yet.",
                    "[bob] NATIONAL_BANK | National Bank | PLANNED | $1000.00 / $75000.00", "[towny] nation:Northland holds 45000.0");
        }
    }

    @Test
    void wonders() {
        try (TestServer server = new TestServer(dir)) {
            // Wonders are shared between nations: both pay into the same Great Library (cost
            // 50000).
            String out = server.runInWorld("alice /wonder contribute great_library 30000", "bob /wonder contribute great_library 25000",
                    "bob /wonder contribute great_library 5", "bob /wonder contribute pyramids 5", "alice /wonder contribute colossus 0",
                    "alice /wonder status great_library", "alice /wonder", "balance nation:Southland");
            // alice's 30000 leaves 20000; bob's 25000 reaches 55000 and completes it, so
            // Southland, the completing payer, is the builder even though Northland paid more. The
            // completion is announced to alice too. Southland ends at 100000 − 25000 = 75000.0,
            // and a zero contribution is rejected as not positive.
            has(out, "[alice] Contributed $30000.00 to Great Library ($20000.00 remaining).",
                    "[alice] [Wonder] The Great Library has been completed by Southland!",
                    "[bob] Contribution accepted! The Great Library is now COMPLETE! Southland is the builder!",
                    "[bob] The Great Library has already been completed.", "[bob] Unknown wonder: PYRAMIDS.",
                    "[alice] Contribution amount must be positive.", "[alice] Builder: Southland",
                    "[alice] GREAT_LIBRARY | Great Library | COMPLETE | $55000.00 / $50000.00",
                    "[alice] COLOSSUS | Colossus | PLANNED | $0.00 / $75000.00", "[towny] nation:Southland holds 75000.0");
        }
    }

    @Test
    void monuments() {
        try (TestServer server = new TestServer(dir)) {
            // carol is a member of Alpha but not the nation leader, so she is refused before any
            // monument command runs.
            String out = server.runInWorld("join carol Alpha", "carol /monument list",
                    "alice /monument build statue_of_liberty Alpha square", "alice /monument build war_memorial Alpha",
                    "bob /monument build space_port Beta", "bob /monument build pyramid Beta", "alice /monument list",
                    "alice /monument info statue_of_liberty", "alice /monument info war_memorial",
                    "alice /monument remove statue_of_liberty", "alice /monument list", "balance nation:Northland");
            // A nation may have one national monument, so the war memorial is refused after the
            // statue; space_port costs 200000, above Southland's 100000. Northland ends at 50000.0
            // after paying 50000 for the statue, and demolishing it returns nothing.
            has(out, "[carol] Only the nation leader can manage monuments.",
                    "[alice] Started construction of STATUE_OF_LIBERTY (cost $50000.00).",
                    "[alice] Your nation can only have one national monument.", "[bob] Nation treasury cannot afford $200000.00.",
                    "[bob] Invalid monument type.", "[alice] STATUE_OF_LIBERTY | Alpha square | Built: ",
                    "[alice] Location: Alpha square", "[alice] Your nation does not have a WAR_MEMORIAL.",
                    "[alice] Demolished STATUE_OF_LIBERTY.", "[alice] Your nation has no national monuments.",
                    "[towny] nation:Northland holds 50000.0");
            // A renamed nation keeps its UUID while its record's ID may hold the old name.
            server.run("alice /monument build statue_of_liberty Alpha square");
            server.stop();
            // The key's middle part is matched as any run of word characters and hyphens, whatever
            // the running code saved there, and replaced with a name that no nation has.
            server.edit("data.yml", "monument_[\\w-]+_statue_of_liberty:", "monument_oldland_statue_of_liberty:");
            server.start();
            // The restart replays WORLD, so Northland and its leader exist again before the
            // lookup; the monument is still found under the renamed key.
            has(server.runInWorld("alice /monument info statue_of_liberty"), "[alice] Location: Alpha square");
        }
    }

    @Test
    void foreignAid() {
        try (TestServer server = new TestServer(dir)) {
            // Only Northland's and Southland's leaders send; "lots" is not a number, a missing
            // amount prints usage, and carol is not a leader.
            String out = server.runInWorld("join carol Alpha", "alice /foreignaid Southland 2500", "bob /foreignaid Northland 500",
                    "bob /foreignaid Northland 99999999", "alice /foreignaid Nowhere 5", "alice /foreignaid Southland lots",
                    "alice /foreignaid Southland", "carol /foreignaid Southland 5",
                    "balance nation:Northland", "balance nation:Southland");
            // Northland: 100000 − 2500 + 500 = 98000.0; Southland: 100000 + 2500 − 500 = 102000.0.
            // The failed amount prints in Java's double form, 9.9999999E7, and changes no balance.
            has(out, "[alice] Sent $2500.0 foreign aid to Southland.", "[bob] Sent $500.0 foreign aid to Northland.",
                    "[bob] Nation cannot afford $9.9999999E7", "[alice] Nation not found.", "[alice] Invalid number.",
                    "[alice] Usage: /foreignaid <nation> <amount>", "[carol] Only the nation leader can do that.",
                    "[towny] nation:Northland holds 98000.0", "[towny] nation:Southland holds 102000.0");
        }
    }
}
