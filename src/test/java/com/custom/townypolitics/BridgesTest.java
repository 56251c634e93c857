/*
 * Checks how the plug-in reports to, and reacts to, outside plug-ins: chronicle headlines posted
 * to a chat channel, map markers, siege outcomes and shop trades. Each test opens a TestServer
 * over the JUnit temporary directory. It builds the world and runs a first script with runInWorld,
 * then sends follow-up commands to the same live state with run. Each call returns the text
 * transcript. TestServer.has requires substrings, and assertFalse and assertEquals rule others
 * out, passing the transcript as the message so a failure shows everything printed.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.TestServer.has;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bridges to other plug-ins (DiscordSRV, dynmap, SiegeWar, QuickShop), through their stand-ins. */
class BridgesTest {
    /**
     * JUnit gives each test method its own empty directory, so server files never leak from one
     * test into the next.
     */
    @TempDir
    Path dir;

    @Test
    void chronicleHeadlinesInEnabledCategoriesArePostedToDiscord() throws Exception {
        // try-with-resources shuts the server down even when an assertion throws.
        try (TestServer server = new TestServer(dir)) {
            // Set before any command runs, so the relayed headlines land in the transcript checked
            // below.
            server.showDiscord = true;
            String out = server.runInWorld("town Gamma carol", "alice /customs global 10", "town Delta dave");
            has(out, "[discord world-news] 📜 Founding | The town of Gamma was founded!",
                    "[discord world-news] 📜 Founding | The town of Delta was founded!");
            // The customs change sits between the two foundings but is not relayed, because its
            // category is not one of the enabled ones.
            assertFalse(out.contains("📜 Customs"), out);
        }
    }

    @Test
    void mapMarkersForProvincesTradeRoutesAndCapitals() {
        try (TestServer server = new TestServer(dir)) {
            // The tick lets the timer run a map pass. The route's 12 comes back as "(12.0)" in its
            // marker label, and its area spans both capitals' points.
            String out = server.runInWorld("alice /trade establish Southland silk 12", "tick 1200");
            has(out, "[map] tp_capital_", " Northland Capital point in world at [8.0 64.0 8.0]",
                    " Southland Capital point in world at [168.0 64.0 168.0]",
                    "_silk Trade: Northland ↔ Southland (12.0) area in world at [8.0 64.0 8.0, 168.0 64.0 168.0]");
            // No province exists yet, so no province marker may appear.
            assertFalse(out.contains("tp_province_"), out);
            // One map bridge, so one refresh a pass: the capital is marked once.
            assertEquals(1, out.split(" Northland Capital point").length - 1, out);
            // A refresh replaces the last one's markers (a gone nation's are deleted); each town of a province has its point.
            String south = out.replaceAll("(?s).*\\[map\\] (tp_capital_\\S+) \\S+ Southland Capital.*", "$1");
            // Gamma's claim at 0 5 is drawn at z 88, 80 blocks from Alpha's 8. The province needs
            // consent from both member towns' mayors, alice and carol. Only alice is made op, so
            // bob's rebuild is refused.
            out = server.run("town Gamma carol", "claim Gamma world 0 5", "nation Northland Alpha Gamma", "delete nation Southland",
                    "alice /province create North alice Alpha Gamma", "alice /province consent north", "carol /province consent north",
                    "op alice", "alice /townypolitics admin mapbridge rebuild", "alice /townypolitics admin mapbridge",
                    "alice /townypolitics admin mapbridge reload", "bob /townypolitics admin mapbridge rebuild");
            has(out, "[map] " + south + " deleted", " Northland Capital point", " North (Northland) point in world at [8.0 64.0 8.0]",
                    " North (Northland) point in world at [8.0 64.0 88.0]", "[alice] Map markers rebuilt.",
                    "[alice] Usage: /townypolitics admin mapbridge <reload|rebuild>", "[alice] MapBridge configuration reloaded.",
                    "[bob] You lack permission (townypolitics.admin).");
            // After the refresh the deleted nation's capital is not redrawn.
            assertFalse(out.contains("Southland Capital point"), out);
        }
    }

    @Test
    void siegeEndChangesStabilityByWhoWon() {
        try (TestServer server = new TestServer(dir)) {
            // Beta, of Southland, besieges Alpha, of Northland, and wins, leaving Northland at 65
            // and Southland at 80.
            String out = server.runInWorld("siege start Beta Alpha", "siege end Beta Alpha Beta",
                    "papi alice townypolitics_stability", "papi bob townypolitics_stability");
            has(out, "[alice] [SiegeWar] Siege started: Southland (Beta) vs Northland (Alpha)",
                    "[bob] [SiegeWar] Siege ended: Southland defeated Northland",
                    "%townypolitics_stability% = 65.0%", "%townypolitics_stability% = 80.0%");
            // The attacker loses: attacker -5, defender +5; a town without a nation changes nothing.
            out = server.run("siege start Alpha Beta", "siege end Alpha Beta Beta", "town Gamma carol",
                    "siege start Gamma Alpha", "siege end Gamma Alpha Gamma",
                    "papi alice townypolitics_stability", "papi bob townypolitics_stability");
            // Northland now attacks and loses: 65 − 5 = 60 for alice and 80 + 5 = 85 for bob.
            has(out, "Siege ended: Southland defeated Northland", "= 60.0%", "= 85.0%");
            // Gamma has no nation, so its siege is never announced.
            assertFalse(out.contains("(Gamma)"), out);
        }
    }

    @Test
    void aSiegeRaisesTheLawCapAndItsEndLiftsMartialLaw() {
        try (TestServer server = new TestServer(dir)) {
            // Slot 10 is Martial Law. It is refused with no siege under way, and the cap is 1.
            String out = server.runInWorld("alice /laws", "alice click 10");
            has(out, "Active Laws: 0 / 1", "Martial Law can only be activated while a town in your nation is being sieged!");
            // While Beta besieges Alpha the cap is 2, so both slot 10 and slot 11 are enacted.
            out = server.run("siege start Beta Alpha", "alice /laws", "alice click 10", "alice click 11");
            has(out, "AT WAR (Max 2 Laws)", "[alice] Enacted Martial Law!", "[alice] Enacted Desperate Measures!");
            // Once the siege ends, a timer pass lifts Martial Law on its own while Desperate
            // Measures stays in force.
            out = server.run("siege end Beta Alpha Alpha", "tick 200", "papi alice townypolitics_laws");
            has(out, "Martial Law has been automatically lifted", "townypolitics_laws% = DESPERATE_MEASURES");
            assertFalse(out.contains("Desperate Measures has expired"), out);
        }
    }

    @Test
    void civilWarLaysASiegeToTheOldCapital() {
        try (TestServer server = new TestServer(dir)) {
            // carol joins Alpha and owns a plot there. alice and carol both click slot 15 on the
            // stability screen, then the day turns, and the siege bridge reports a rebel nation
            // besieging Alpha.
            String out = server.runInWorld("claim Alpha world 0 1", "join carol Alpha", "plot carol world 0 1",
                    "alice /stability", "alice click 15", "carol /stability", "carol click 15", "newday");
            has(out, "[siegewar] Rebel_Northland_", " lays siege to Alpha",
                    "[bob] [SiegeWar] Siege started: Free_Northland_");
        }
    }

    @Test
    void shopTradesAreEmbargoedAndForeignBuyersPayTheTariff() {
        try (TestServer server = new TestServer(dir)) {
            // Southland embargoes Northland, so bob's 100 purchase at alice's shop is cancelled
            // and his 10000 is untouched.
            String out = server.runInWorld("bob /embargo add Northland", "shop buy bob alice world 5 64 5 100", "balance bob");
            has(out, "[bob] This shop is embargoed by your nation!", "[shop] cancelled: bob buys", "bob holds 10000.0");
            // The buy costs 100 plus Northland's 10% tariff, 10, so bob ends at 10000 − 110 =
            // 9890. alice gets 100, reaching 10100, and Northland's treasury gets the 10, reaching
            // 100010.
            out = server.run("bob /embargo remove Northland", "alice /customs global 10", "bob /customs global 5",
                    "shop buy bob alice world 5 64 5 100", "balance bob", "balance alice", "balance nation:Northland");
            has(out, "[bob] Tariff applied: $5.00", "[bob] [Tariff] Paid $10.00 (10.0%) foreign trade tariff to Northland.",
                    "bob holds 9890.0", "alice holds 10100.0", "nation:Northland holds 100010.0");
            // A same-nation buyer pays none; a buyer left unable to cover the tariff is not charged.
            out = server.run("join dave Alpha", "money dave 500", "shop buy dave alice world 5 64 5 100", "balance dave",
                    "money bob 100", "shop buy bob alice world 5 64 5 100", "balance bob");
            has(out, "[shop] done: dave buys", "dave holds 400.0", "[shop] done: bob buys", "bob holds 0.0");
            assertFalse(out.contains("Paid $"), out);
        }
    }
}
