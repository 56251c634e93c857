/*
 * Checks world-facing behaviour through TestServer: the protected assembly region, politics lines
 * and buttons on status screens, chronicle entries, ideology effects on alliances, damage, upkeep
 * and crop growth, placeholder answers, queued notifications and the managers the plug-in's
 * getters hand out. Most tests drive only console lines and read printed text. The last two reach
 * into the plug-in by casting console().getPlugin() to TownyPolitics and calling its managers
 * directly, then use run or "tick" to collect what those calls printed.
 */
package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTest {
    @TempDir
    Path dir;

    @Test
    void assemblyIsProtectedFromBreakPlaceExplosionsAndDamage() {
        // bob is refused the admin command; once opped, alice sets two corners (100 60 100 and 110
        // 70 110) and marks the box between them as the assembly.
        try (TestServer server = new TestServer(dir)) {
            String out = server.runInWorld("bob /congress admin pos1", "op alice", "alice at world 100 60 100",
                    "alice /congress admin pos1", "alice at world 110 70 110", "alice /congress admin pos2",
                    "alice /congress admin setassembly",
                    "bob break world 105 65 105", "bob place world 105 65 105 STONE", "bob break world 120 65 105",
                    "alice break world 105 65 105", "explode world 100 60 100",
                    "bob at world 105 65 105", "alice hit bob", "bob at world 200 65 105", "alice hit bob");
            // Inside the box bob's break and place are cancelled, while at x 120, outside it, he
            // may break; alice, opped, may break inside. The explosion at a corner removes only 5
            // of the 9 blocks it reaches.
            assertTrue(out.contains("[bob] You lack permission (townypolitics.admin)."), out);
            assertTrue(out.contains("[world] bob cannot break AIR at 105 65 105"), out);
            assertTrue(out.contains("[world] bob cannot place STONE at 105 65 105"), out);
            assertTrue(out.contains("[world] bob breaks AIR at 120 65 105"), out);
            assertTrue(out.contains("[world] alice breaks AIR at 105 65 105"), out);
            assertTrue(out.contains("[world] explosion destroys 5 of 9 blocks"), out);
            // The trailing newline makes "damage 5.0" an exact match. Hits on bob are cancelled
            // while he stands inside the box and deal 5.0 once he is at x 200.
            assertTrue(out.contains("alice hits bob: cancelled\n") && out.contains("alice hits bob: damage 5.0\n"), out);
        }
    }

    @Test
    void statusScreensShowPoliticsLinesAndButtons() {
        try (TestServer server = new TestServer(dir)) {
            // Alpha is put into province Coast, and click 4 in the ideology menu picks Democracy,
            // as the status lines then show.
            String out = server.runInWorld("alice /province create Coast alice Alpha", "alice /province consent coast",
                    "alice /ideology", "alice click 4", "status town Alpha", "status town Beta", "status nation Northland",
                    "status nation Southland");
            // Alpha's town line shows its province with a button, then its rules button; Beta has
            // no province, so only its rules button follows the label.
            assertTrue(out.contains("Province: Coast <click: /province Coast> [Rules] <click: /townrules Alpha>"), out);
            assertTrue(out.contains("town_politics:  [Rules] <click: /townrules Beta>"), out);
            // Northland, with Democracy and one province, shows 85.0% stability and a laws button;
            // Southland, with neither, shows 75.0%.
            assertTrue(out.contains("Ideology: Democracy | Stability: 85.0% | Provinces: 1 [Laws] <click: /laws>"), out);
            assertTrue(out.contains("Ideology: None | Stability: 75.0% | Provinces: 0"), out);
            assertTrue(out.contains("[UN Congress] <click: /congress> [Rules] <click: /nationrules Southland>"), out);
        }
    }

    @Test
    void townAndNationFoundingAndDeletionAreChronicled() {
        try (TestServer server = new TestServer(dir)) {
            // The founding lines come from WORLD's town and nation commands; the collapse and fall
            // lines come from the deletes here.
            String out = server.runInWorld("delete nation Southland", "delete town Beta", "alice /chronicle");
            assertTrue(out.contains("[Founding] The town of Alpha was founded!"), out);
            assertTrue(out.contains("[Empire] The nation of Northland was proclaimed!"), out);
            assertTrue(out.contains("[Collapse] The nation of Southland was dissolved."), out);
            assertTrue(out.contains("[Fall] The town of Beta has fallen into ruins."), out);
        }
    }

    @Test
    void ideologiesShapeAlliesDamageUpkeepAndCrops() {
        try (TestServer server = new TestServer(dir)) {
            // Ultranationalism: no alliances, +15% damage; Liberalism: -5% damage.
            String out = server.runInWorld("alice /ideology", "alice click 8", "bob /ideology", "bob click 13",
                    "ally Northland Southland", "alice hit bob", "bob hit alice", "town Gamma carol", "carol hit bob");
            // With base damage 5.0, Ultranationalism gives 5 × 1.15 = 5.75 and Liberalism 5 × 0.95
            // = 4.75; carol's town Gamma has no nation, so her hit stays 5.0.
            assertTrue(out.contains("Alliance refused: One of the nations follows an ideology that forbids alliances!"), out);
            assertTrue(out.contains("alice hits bob: damage 5.75"), out);
            assertTrue(out.contains("bob hits alice: damage 4.75"), out);
            assertTrue(out.contains("carol hits bob: damage 5.0"), out);
            // Conservatism: upkeep x0.85; Democracy: x1.0 and may ally.
            out = server.run("alice /ideology", "alice click 26", "bob /ideology", "bob click 4", "ally Northland Southland",
                    "upkeep town Alpha 100", "upkeep nation Northland 200", "upkeep nation Southland 200", "upkeep town Gamma 100");
            // After the switch, Conservatism scales Alpha's 100 and Northland's 200 by 0.85 (85.0
            // and 170.0); Democratic Southland and nationless Gamma keep their sums.
            assertTrue(out.contains("Northland and Southland are now allies"), out);
            assertTrue(out.contains("Upkeep of Alpha: 100.0 -> 85.0"), out);
            assertTrue(out.contains("Upkeep of Northland: 200.0 -> 170.0"), out);
            assertTrue(out.contains("Upkeep of Southland: 200.0 -> 200.0"), out);
            assertTrue(out.contains("Upkeep of Gamma: 100.0 -> 100.0"), out);
            // Fascism: +10% damage only for holders of a configured nation rank.
            out = server.run("alice /ideology", "alice click 17", "alice hit bob", "rank alice general", "alice hit bob");
            // The first hit, before alice holds the rank, is 5.0; after "rank alice general" it is
            // 5 × 1.1 = 5.5.
            assertTrue(out.contains("alice hits bob: damage 5.0\n") && out.contains("alice hits bob: damage 5.5"), out);
            // Communism: +15% chance per grow of one extra stage, in Northland's land only.
            server.run("alice /ideology", "alice click 0");
            // Each loop grows 150 distinct spots, x 0–14 and z 0–9 for alpha, and x 160–174 and z
            // 160–169 for beta, the land the test treats as Alpha's and Beta's.
            StringBuilder alpha = new StringBuilder(), beta = new StringBuilder();
            for (int i = 0; i < 150; i++) {
                alpha.append(server.run("grow world " + (i % 15) + " 64 " + (i / 15)));
                beta.append(server.run("grow world " + (160 + i % 15) + " 64 " + (160 + i / 15)));
            }
            // At 15% per grow, the chance of no extra stage in 150 grows is 0.85^150, about
            // 2.6e-11, so the Northland side is all but sure to reach age 2; Southland is not
            // Communist, so each of its spots grows once and never does.
            assertTrue(alpha.toString().contains("WHEAT grew to age 2"), alpha.toString());
            assertFalse(beta.toString().contains("WHEAT grew to age 2"), beta.toString());
        }
    }

    @Test
    void placeholdersAnswerFromLiveData() {
        try (TestServer server = new TestServer(dir)) {
            String out = server.runInWorld("papi alice townypolitics_holiday_active", "papi alice townypolitics_holiday_type",
                    "papi alice townypolitics_propaganda_active_count", "alice /holiday declare CELEBRATION",
                    "alice /propaganda launch Southland BOOST_STABILITY", "alice /propaganda launch Southland REDUCE_STABILITY",
                    "papi alice townypolitics_holiday_active", "papi alice townypolitics_holiday_type",
                    "papi bob townypolitics_holiday_active", "papi alice townypolitics_propaganda_active_count",
                    "papi bob townypolitics_propaganda_active_count", "papi alice townypolitics_ideology",
                    "papi alice townypolitics_nosuchkey");
            // Before anything is declared, alice's placeholders read No, None and 0, printed in
            // this order.
            assertTrue(out.contains("[papi] %townypolitics_holiday_active% = No\n[papi] %townypolitics_holiday_type% = None\n"
                    + "[papi] %townypolitics_propaganda_active_count% = 0\n"), out);
            // The joined lines check both values and order: alice's Northland has the holiday and
            // two launched campaigns, while bob's Southland, the campaigns' target, has no holiday
            // and a count of 0. An unknown key answers with the text "null".
            assertTrue(out.contains("[papi] %townypolitics_holiday_active% = Yes\n[papi] %townypolitics_holiday_type% = CELEBRATION\n"
                    + "[papi] %townypolitics_holiday_active% = No\n[papi] %townypolitics_propaganda_active_count% = 2\n"
                    + "[papi] %townypolitics_propaganda_active_count% = 0\n[papi] %townypolitics_ideology% = None\n"
                    + "[papi] %townypolitics_nosuchkey% = null"), out);
        }
    }

    @Test
    void notificationsAreDeliveredByTheConfiguredMethods() {
        // Nothing in the plug-in calls NotificationManager; other plug-ins reach it through the getter.
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld();
            NotificationManager notes = ((TownyPolitics) server.console().getPlugin()).getNotificationManager();
            notes.notifyHolidayDeclared(TownyAPI.getInstance().getNation("Northland"), "CELEBRATION");
            notes.notifyStabilityWarning(TownyAPI.getInstance().getNation("Southland"), 40.0);
            notes.notifyStabilityWarning(TownyAPI.getInstance().getNation("Southland"), 12.0);
            notes.sendNotification(NotificationManager.NotificationType.CUSTOM, "Hello all");
            // Notifications are only queued when sent; nothing prints until ticks run.
            assertEquals("", server.run());
            String out = server.run("tick 20");
            // The holiday reaches alice's Northland as chat and title but not bob; stability 40.0
            // gives only an action bar, while 12.0 adds the critical title.
            assertTrue(out.contains("[alice] Northland declared a CELEBRATION holiday!"), out);
            assertTrue(out.contains("[alice title] HOLIDAY DECLARED | Northland declared a CELEBRATION holiday!"), out);
            assertFalse(out.contains("[bob] Northland declared"), out);
            assertTrue(out.contains("[bob action bar] ⚠ Southland stability is low: 40.0%"), out);
            assertFalse(out.contains("[bob title] STABILITY WARNING"), out);
            assertTrue(out.contains("[bob title] STABILITY CRITICAL | ⚠ Southland stability is low: 12.0%"), out);
            assertTrue(out.contains("[alice] Hello all") && out.contains("[bob] Hello all"), out);

            // Started with notifications off: overrides can be set, nothing is queued, and a reload
            // that turns them on starts delivery.
            server.stop();
            // config.yml is edited while stopped, so the restart begins with notifications
            // disabled.
            server.edit("config.yml", "notifications:\n  enabled: true", "notifications:\n  enabled: false");
            server.start();
            server.runInWorld();
            NotificationManager off = ((TownyPolitics) server.console().getPlugin()).getNotificationManager();
            off.setPlayerOverride(UUID.randomUUID(), Set.of(NotificationManager.DeliveryMethod.TITLE));
            off.setNationOverride("Northland", NotificationManager.NotificationType.CUSTOM, Set.of());
            // Sent while disabled, this message is dropped rather than queued, so it must never
            // appear even after delivery is turned back on.
            off.sendNotification(NotificationManager.NotificationType.CUSTOM, "Sent while off");
            server.edit("config.yml", "notifications:\n  enabled: false", "notifications:\n  enabled: true");
            // The console reload re-reads the edited config; the manager fetched before it is then
            // reloaded directly as well, and the next send uses that same instance.
            server.run("/townypolitics admin reload");
            off.reload();
            off.sendNotification(NotificationManager.NotificationType.CUSTOM, "Sent once on");
            out = server.run("tick 20");
            assertTrue(out.contains("[alice] Sent once on"), out);
            assertFalse(out.contains("Sent while off"), out);
        }
    }

    @Test
    void gettersHandTheLiveManagers() {
        try (TestServer server = new TestServer(dir)) {
            server.runInWorld();
            TownyPolitics plugin = (TownyPolitics) server.console().getPlugin();
            Nation north = TownyAPI.getInstance().getNation("Northland");
            Nation south = TownyAPI.getInstance().getNation("Southland");
            // Before any declaration Northland's status reports no holiday.
            assertTrue(plugin.getHolidayManager().holidayStatus(north).contains("no active holiday"));
            server.run("alice /holiday declare CELEBRATION", "bob /propaganda launch Northland REDUCE_STABILITY");
            assertTrue(plugin.getHolidayManager().holidayStatus(north).contains("CELEBRATION"));
            // bob's Southland launched the campaign against Northland, so the count goes to the
            // launching nation: 1 for Southland, 0 for Northland.
            assertEquals(1, plugin.getPropagandaManager().countActiveCampaigns(south));
            assertEquals(0, plugin.getPropagandaManager().countActiveCampaigns(north));
        }
    }
}
