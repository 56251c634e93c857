/*
 * Tests land features through a temporary TestServer: town block zoning, sale, rent and
 * improvements; 3D sub-plots with block protection and daily rent; seasons; timed global events;
 * and the deposit tax on unstable nations. Timer effects are reached by having TradeTest.age
 * rewrite a saved timestamp, then running tick so the server treats a day, season or event as
 * past. Money lines check exact balances: players and towns start at 10000 and nations at 100000.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.TestServer.has;
import static com.custom.townypolitics.TestServer.hasMatch;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Town blocks, sub-plots, seasons, global events and the deposit tax. */
class LandTest {
    @TempDir
    Path dir;

    @Test
    void townblocks() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Carol is given 300 and all three players stand in chunk 0:0. HARBOUR is not a zone
            // and Carol is not Mayor or Builder. Bob lives in another town and cannot buy. Carol's
            // second buy fails because the block was already sold.
            String out = server.runInWorld("join carol Alpha", "money carol 300", "alice at world 3 64 3", "carol at world 3 64 3",
                    "bob at world 3 64 3", "alice /townblock zone commercial", "alice /townblock zone harbour",
                    "carol /townblock zone industrial", "alice /townblock sell 250", "bob /townblock buy", "carol /townblock buy",
                    "carol /townblock buy", "balance carol", "balance town:Alpha", "carol /subplot pos1", "carol /subplot pos2",
                    "carol /subplot create shop", "alice /townblock rent carol 20 2", "alice /townblock rent bob 20 2",
                    "alice /townblock improve drainage", "alice /townblock improve drainage", "alice /townblock improve fencing",
                    "alice /townblock info", "alice at world 500 64 500", "alice /townblock info");
            // The $250 sale leaves Carol 50 of her 300 and raises Alpha from 10000 to 10250. A
            // second DRAINAGE is refused. Renting to Bob fails because he is not a resident, and
            // standing at 500,500 is outside any claim.
            has(out, "[alice] Townblock world:0:0 zoned to COMMERCIAL.", "[alice] Invalid zone.",
                    "[carol] Only the Mayor or Builder can zone this townblock.", "[alice] Townblock world:0:0 listed for sale at $250.00.",
                    "[bob] You must be a resident of this town.", "[carol] You purchased townblock world:0:0 for $250.00.",
                    "[carol] This townblock is not for sale.", "[towny] carol holds 50.0",
                    "[towny] town:Alpha holds 10250.0", "[carol] Created 3D Sub-Plot shop",
                    "[alice] Townblock world:0:0 rented to carol for $20.0/day.", "[alice] Tenant must be a resident of this town.",
                    "[alice] Added DRAINAGE to townblock world:0:0.", "[alice] This townblock already has DRAINAGE.",
                    "[alice] Zone: COMMERCIAL", "[alice] For Sale: No",
                    "[alice] Improvements: DRAINAGE, FENCING", "[alice]   alice added improvement FENCING",
                    "[alice] You are not in a claimed townblock.");
            // Rent runs for 2 days, so 47 or 48 whole hours remain depending on elapsed time.
            hasMatch(out, "\\[alice\\] Rented to: carol \\(\\$20.0/day, ends in 4[78]h\\)");
            // Once the rent has ended, the timer returns the plot to its owner.
            TradeTest.age(server, dir, "rent-until: \\d+", "rent-until: 1");
            out = server.run("tick", "alice at world 3 64 3", "alice /townblock info");
            has(out, "[alice]   Rent expired, plot returned to owner");
            assertFalse(out.contains("Rented to"), out);
        }
    }

    @Test
    void subPlotsProtectionAndRentOnTimer() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // These lines are kept so the join can be replayed after the saved data is aged.
            String[] town = {"join carol Alpha", "money carol 500"};
            server.runInWorld(town);
            // The cuboid spans 1,60,1 to 5,70,5 inside one chunk. LEASE is rejected, RENT at 100
            // is set, and claiming needs a confirm. Bob's break and place at 2,65,2 are blocked,
            // while Carol's is allowed. Bob's break at 8,65,8 lies outside the cuboid.
            String out = server.run("alice at world 1 60 1", "alice /subplot pos1", "alice at world 5 70 5", "alice /subplot pos2",
                    "alice /subplot create flat1", "alice /subplot create flat1", "carol /subplot claim flat1",
                    "alice /subplot price flat1 100", "carol /subplot price flat1 5", "alice /subplot mode flat1 RENT",
                    "alice /subplot mode flat1 LEASE", "alice /subplot addrule flat1 No lava", "alice /subplot view flat1",
                    "carol /subplot claim flat1", "carol /subplot confirm", "carol /subplot confirm", "bob /subplot claim flat1",
                    "bob break world 2 65 2", "bob place world 2 65 2", "carol break world 2 65 2", "bob break world 8 65 8",
                    "tick", "balance carol", "balance alice");
            has(out, "[alice] Created 3D Sub-Plot flat1 (Spanning 1 chunk(s))!", "[alice] A sub-plot named flat1 already exists",
                    "[carol] This sub-plot is not currently listed for sale or rent (price is $0).",
                    "[carol] Only the sub-plot owner can set its price.", "[alice] Mode must be SALE or RENT.",
                    "[alice] [SubPlot] Displaying 3D wireframe border for flat1 for 30 seconds!",
                    "[carol] Type: RENT | Price: $100.00 / 24h", "[carol]  1. No lava",
                    "[carol] Success! You now hold the keys to 3D Sub-Plot flat1!", "[carol] You have no pending sub-plot claim.",
                    "[bob] Sub-plot flat1 not found in Beta.",
                    "[bob] [3D Sub-Plot] You cannot break blocks inside someone else's 3D sub-plot!",
                    "[bob] [3D Sub-Plot] You cannot place blocks inside someone else's 3D sub-plot!",
                    "[world] carol breaks AIR at 2 65 2", "[world] bob breaks AIR at 8 65 8",
                    // the claim paid the first day: the timer does not charge again at once
                    "[towny] carol holds 400.0", "[towny] alice holds 10100.0");
            // A day later the timer bills the tenant once; the next day she cannot pay and loses the lease.
            TradeTest.age(server, dir, "last-rent: \\d+", "last-rent: 0");
            // With last-rent at 0 a day has passed. Two ticks charge 100 only once, taking Carol
            // from 150 to 50, and Alice's balance stays at 10100.
            out = server.run(town[0], "money carol 150", "tick", "tick", "balance carol", "balance alice");
            has(out, "[towny] carol holds 50.0", "[towny] alice holds 10100.0");
            TradeTest.age(server, dir, "last-rent: \\d+", "last-rent: 0");
            // Carol has 50 against a 100 rent, so the lease ends, her balance is unchanged and she
            // loses build rights in the cuboid.
            out = server.run(town[0], "money carol 50", "tick", "balance carol", "carol break world 2 65 2");
            has(out, "[carol] ⚠ Your lease on 3D Sub-Plot flat1 expired due to insufficient funds!", "[towny] carol holds 50.0",
                    "[carol] [3D Sub-Plot] You cannot break blocks inside someone else's 3D sub-plot!");
        }
    }

    @Test
    void seasonsAndSeasonChangeOnTimer() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Without op, Alice may view but not advance. After op she advances to Summer, sets
            // Winter and is refused MONSOON. The status shows Winter with 70% crop growth, and a
            // tick follows.
            String out = server.runInWorld("alice /season", "alice /season advance", "op alice", "alice /season advance",
                    "alice /season set winter", "alice /season set monsoon", "alice /season status", "tick");
            // The 30-day season shows 29 or 30 days, and 29d 23h or 30d 0h, depending on elapsed
            // milliseconds.
            hasMatch(out, "\\[alice\\] Time Remaining: (29|30) days", "\\[bob\\] \\[Season\\] The world enters Summer \\((29d 23h|30d 0h) remaining\\)!");
            has(out, "[alice] Current: Spring", "[alice] You lack permission (townypolitics.admin).", "[bob] Mob spawns increased by 20%, upkeep +5%!",
                    "[alice] Season set to Winter.", "[alice] Valid seasons: SPRING, SUMMER, AUTUMN, WINTER",
                    "[alice] Current: Winter", "[alice] Crop Growth: 70%");
            // The tick must not turn the freshly set season.
            assertFalse(out.contains("enters Spring"), out);
            // Thirty days later (the saved start moved back) the timer turns the season once.
            TradeTest.age(server, dir, "(?<k>current: WINTER\\n\\s+start-time: )\\d+", "${k}0");
            // Two ticks after moving Winter's start to 0 must turn the season once, to Spring and
            // not past it.
            out = server.run("tick", "tick", "bob /season");
            hasMatch(out, "\\[bob\\] \\[Season\\] The world enters Spring \\((29d 23h|30d 0h) remaining\\)!");
            has(out, "[bob] Crop growth increased by 15%!",
                    "[bob] Current: Spring");
            assertFalse(out.contains("enters Summer"), out);
        }
    }

    @Test
    void globalEventsAndExpiryOnTimer() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Starting before op is refused. PLAGUE runs for 2 hours and blocks FAMINE. The first
            // end stops it, the second has nothing to end, bogus is refused, and GOLDEN_AGE runs
            // for 1 hour.
            String out = server.runInWorld("alice /event", "alice /event start plague", "op alice", "alice /event start plague 2",
                    "alice /event start famine", "alice /event status", "alice /event end", "alice /event end",
                    "alice /event start bogus", "alice /event start golden_age 1", "tick", "bob /event");
            has(out, "[alice] No global event is currently active.", "[alice] You lack permission (townypolitics.admin).",
                    "[bob] [Global Event] PLAGUE has begun! Duration: 2 hours.", "[alice] Global event PLAGUE started for 2h.",
                    "[alice] A global event is already active: PLAGUE.", "[alice] Event: PLAGUE",
                    "[bob] [Global Event] PLAGUE has ended.", "[alice] Invalid event.", "[bob] Event: GOLDEN_AGE",
                    "[bob] Effect: All production ×1.25, Crop Growth ×1.25");
            // A 2-hour event shows 2 or 1 remaining whole hours.
            hasMatch(out, "\\[alice\\] Time Remaining: [12] hours");
            // Past its hour (the saved start moved back), the timer ends the event.
            TradeTest.age(server, dir, "(?<k>name: GOLDEN_AGE\\n\\s+start-time: )\\d+", "${k}0");
            out = server.run("tick", "bob /event");
            has(out, "[bob] [Global Event] GOLDEN_AGE has ended.", "[bob] No global event is currently active.");
        }
    }

    @Test
    void depositTax() {
        try (TestServer server = new TestServer(dir)) {
            // Stable nations pay no tax: the command passes on to Towny (absent here).
            String out = server.runInWorld("bob /n deposit 100", "alice /stability", "alice click 15", "alice close",
                    "alice /n deposit 200", "alice /t deposit 100", "alice /nation deposit 999999", "alice /n deposit lots",
                    "balance alice", "balance nation:Northland", "balance town:Alpha");
            has(out, "[bob] Unknown command.", "Nation Stability: 0.0% | Active Deposit Tax: 50%",
                    "[alice] Deposited $100.00 into Northland (50% Tax: $100.00 removed).",
                    "[alice] Deposited $50.00 into Alpha (50% Instability Tax: $50.00 removed).",
                    "[alice] You do not have enough money to deposit $999999.0", "[alice] Unknown command.",
                    "[towny] alice holds 9700.0", "[towny] nation:Northland holds 100100.0", "[towny] town:Alpha holds 10050.0");
        }
    }
}
