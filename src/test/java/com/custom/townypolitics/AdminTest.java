/*
 * Runs the plugin end to end inside a scripted test server to check startup, config validation,
 * admin commands, backups, the admin dashboard, help and tab completion. Each test opens a
 * TestServer on a fresh temporary directory, feeds it lines such as "alice /cmd", "op alice",
 * "tick N", "click N" or "tab /cmd", and asserts on the text it returns. Restarts call stop then
 * start on the same server, so any state the plugin writes to that directory must survive them.
 * Edits to config.yml matter only after a later start or an admin reload.
 */
package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Alice and bob start without the admin permission, while lines with no name run as the console,
 * which passes the admin checks.
 */
class AdminTest {
    /**
     * JUnit gives each test a new empty directory, and the server keeps data.yml and the exports
     * folder there, so no state leaks from one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Covers one full lifecycle: a clean start, a restart that must keep data, and a start with a
     * config that breaks two rules.
     */
    @Test
    void startsRunsTheTimerSavesOnStopAndRefusesAnInvalidConfig() throws IOException {
        // try-with-resources closes the server even when an assertion fails midway.
        try (TestServer server = new TestServer(dir)) {
            String out = server.run();
            assertTrue(out.contains("Hooked into PlaceholderAPI successfully!"), out);
            assertTrue(out.contains("TownyPolitics v1.14.0 enabled successfully!"), out);
            assertTrue(out.contains("Done: TownyPolitics is enabled"), out);
            // Alice is not op here, so inspect is refused while the customs and occupation
            // commands still run for her.
            out = server.runInWorld("alice /townypolitics admin inspect", "alice /customs global 10",
                    "alice /occupation occupy Southland", "tick 1400", "bob /occupation loyalty Southland");
            assertTrue(out.contains("[alice] You lack permission (townypolitics.admin)."), out);
            // The timer's passes at ticks 200 and 1400 each take 2 loyalty.
            assertTrue(out.contains("[bob] Loyalty of Southland: 96.0"), out);
            assertFalse(out.contains("generated an exception"), out);
            // Stopping and starting the same server shows that the 10% tariff set before was
            // written out and loaded back.
            server.stop();
            server.start();
            out = server.runInWorld("alice /customs status Southland");
            assertTrue(out.contains("[alice] Tariff on Southland : 10.0%"), out);
            server.stop();

            // Both edits make the config invalid together; the checks below expect each broken
            // rule to get its own message rather than stopping at the first.
            server.edit("config.yml", "minimum-residents: 2", "minimum-residents: 0");
            server.edit("config.yml", "max-legislature-seats: 50", "max-legislature-seats: 99");
            server.start();
            out = server.run("alice /townypolitics");
            assertTrue(out.contains("SEVERE [TownyPolitics] Invalid configuration: elections.minimum-residents must be at least 1."), out);
            assertTrue(out.contains("Invalid configuration: politics.max-legislature-seats must be between 1 and 50."), out);
            // With an invalid config the plugin ends up disabled, so its command afterwards fails
            // with the server's generic error.
            assertTrue(out.contains("Done: TownyPolitics is disabled"), out);
            assertTrue(out.contains("[alice] An internal error occurred while attempting to perform this command"), out);
        }
    }

    @Test
    void helpListsClickableCommandsForAnyOtherFirstWord() {
        try (TestServer server = new TestServer(dir)) {
            // A bare command, an unknown word after the help alias and a console call all end up
            // at the same help list.
            String out = server.runInWorld("alice /townypolitics", "bob /tphelp whatever", "/townypolitics");
            assertTrue(out.contains("[alice] TownyPolitics Commands"), out);
            assertTrue(out.contains("[alice] /laws - View or manage national laws <click: /laws>"), out);
            // The click action of an entry carries its full usage text, placeholders included.
            assertTrue(out.contains("[bob] /holiday declare <type>|end|status|list - Declare national holidays <click: /holiday declare <type>|end|status|list>"), out);
            assertTrue(out.contains("[console] TownyPolitics Commands"), out);
        }
    }

    @Test
    void adminCommandsNeedThePermissionAndReloadValidatesTheFile() throws IOException {
        try (TestServer server = new TestServer(dir)) {
            // Bob tries validate before anyone is op; the closing console line needs no op at all.
            String out = server.runInWorld("bob /townypolitics admin validate", "op alice",
                    "alice /townypolitics admin validate", "alice /townypolitics admin inspect",
                    "alice /townypolitics admin diagnose", "alice /townypolitics admin migrate",
                    "alice /townypolitics admin export", "alice /townypolitics admin frobnicate",
                    "/townypolitics admin inspect");
            assertTrue(out.contains("[bob] You lack permission (townypolitics.admin)."), out);
            assertTrue(out.contains("[alice] Configuration and stored data are valid."), out);
            assertTrue(out.contains("[alice] TownyPolitics data: version 1, nations "), out);
            assertTrue(out.contains("[alice] Towny dependency: available"), out);
            assertTrue(out.contains("[alice] Configuration and stored data look valid."), out);
            assertTrue(out.contains("[alice] Data migration complete. version 1"), out);
            assertTrue(out.contains("[alice] Data exported to data-export-"), out);
            assertTrue(out.contains("[alice] Unknown admin command."), out);
            assertTrue(out.contains("[console] TownyPolitics data: version 1"), out);
            // One export command must leave exactly one file in the exports folder.
            assertEquals(1, dir.resolve("exports").toFile().list().length);

            // Raising the upper limit to 95 and reloading changes the electionterm error text,
            // which shows reload rereads the file.
            server.edit("config.yml", "max-allowed-days: 90", "max-allowed-days: 95");
            out = server.run("alice /townypolitics admin reload", "alice /electionterm 100");
            assertTrue(out.contains("[alice] TownyPolitics configuration reloaded and validated."), out);
            assertTrue(out.contains("[alice] Must be between 7 and 95 days."), out);
            // A limit of 3 is under the lower bound of 7, so reload reports one issue and the
            // previous bound of 95 stays in force, as the repeated message shows.
            server.edit("config.yml", "max-allowed-days: 95", "max-allowed-days: 3");
            out = server.run("alice /townypolitics admin reload", "alice /electionterm 100");
            assertTrue(out.contains("[alice] Validation found 1 issue(s):"), out);
            assertTrue(out.contains("[alice] Must be between 7 and 95 days."), out);
        }
    }

    @Test
    void backupsRestoreOldDataAndDataSurvivesARestart() throws IOException {
        try (TestServer server = new TestServer(dir)) {
            String out = server.runInWorld("op alice", "alice /politics party create Reds", "alice /townypolitics admin backup create",
                    "alice /townypolitics admin backup list");
            // The backup name is taken from the output, since only its data- prefix and .yml
            // suffix are fixed.
            Matcher m = Pattern.compile("Backup created: (data-\\S+\\.yml)").matcher(out);
            assertTrue(m.find(), out);
            String backup = m.group(1);
            // The list subcommand must show the same name that create reported.
            assertTrue(out.contains("[alice] " + backup), out);
            server.stop();
            server.start();
            // After the restart Reds is still listed; it is then dissolved and Blues created, so
            // the restore below has a change to undo.
            out = server.runInWorld("alice /politics party list", "op alice", "alice /politics party dissolve Reds",
                    "alice /politics party create Blues", "alice /politics party list");
            assertTrue(out.contains("[alice] Parties: Reds"), out);
            assertTrue(out.contains("[alice] Parties: Blues"), out);
            // Restoring brings Reds back, while an unknown name and a missing argument each get
            // their own message.
            out = server.run("alice /townypolitics admin backup restore " + backup, "alice /politics party list",
                    "alice /townypolitics admin backup restore nope.yml", "alice /townypolitics admin backup restore");
            assertTrue(out.contains("[alice] Data restored from " + backup), out);
            assertTrue(out.contains("[alice] Parties: Reds"), out);
            assertTrue(out.contains("[alice] Could not restore backup: No backup named nope.yml"), out);
            assertTrue(out.contains("[alice] Usage: /townypolitics admin backup restore"), out);
            server.stop();

            // Writes a data file with a nation key that is not a UUID and an unknown ideology, so
            // validate must count exactly 2 issues and list both.
            Files.writeString(dir.resolve("data.yml"), "data-version: 1\nnations:\n  not-a-uuid:\n    ideology: KINGDOMX\n");
            server.start();
            out = server.run("op alice", "alice /townypolitics admin validate");
            assertTrue(out.contains("[alice] Validation found 2 issue(s):"), out);
            assertTrue(out.contains("[alice] - nations.not-a-uuid is not a UUID."), out);
            assertTrue(out.contains("[alice] - nations.not-a-uuid.ideology is not a known ideology: KINGDOMX"), out);
        }
    }

    @Test
    void dashboardCountsLiveDataAndItsButtonsWork() {
        try (TestServer server = new TestServer(dir)) {
            // Carol's town Gamma forms Eastland, giving 3 nations, 3 towns and 3 residents; the 3
            // builds, 2 holidays, 3 propaganda launches and 2 trade routes feed the other counts,
            // and bob is refused the dashboard.
            String out = server.runInWorld("money nation:Southland 500000", "money nation:Northland 500000", "op alice",
                    "alice /infrastructure build RAILWAY r1 Line", "alice /infrastructure build ROAD d1 Way",
                    "bob /infrastructure build BRIDGE b1 Span", "alice /holiday declare CELEBRATION",
                    "bob /holiday declare STABILITY_BOOST", "bob /propaganda launch Northland REDUCE_STABILITY",
                    "bob /propaganda launch Northland BOOST_STABILITY", "alice /propaganda launch Southland INTERFERE_ELECTION",
                    "town Gamma carol", "nation Eastland Gamma", "alice /trade establish Southland silk 200",
                    "alice /trade establish Eastland wool 100",
                    "bob /townypolitics admin dashboard", "alice /townypolitics admin dashboard");
            assertTrue(out.contains("[bob] You lack permission (townypolitics.admin)."), out);
            assertTrue(out.contains("Total Nations: 3 | Total Towns: 3 | Total Residents: 3"), out);
            assertTrue(out.contains("Propaganda: 3 |   Holidays: 2"), out);
            // These two clicks must reach the nation list and the infrastructure and trade
            // summaries asserted below.
            out = server.run("alice click 53", "alice click 53");
            // Northland never gets an ideology or government, so both read None next to its
            // stability.
            assertTrue(out.contains("[alice]   2: Northland | Ideology: None | Government: None | Stability: 65.0%"), out);
            assertTrue(out.contains("Infrastructure | Total: 3 | Railways: 1 | Roads: 1 | Bridges: 1"), out);
            // Each route belongs to both its nations, and counts once.
            assertTrue(out.contains("Trade Routes | Total: 2"), out);
            // Later clicks page through to 4/4 and back to 2/4, try the UN HQ teleport before and
            // after setspawn and open the chronicle; a click with no screen open is only reported.
            out = server.run("alice click 53", "alice click 32", "alice click 45", "alice click 45", "alice click 45",
                    "alice click 10", "alice /congress admin setspawn", "alice /townypolitics admin dashboard", "alice click 10",
                    "alice click 16", "alice /townypolitics admin dashboard", "alice click 49", "alice click 49");
            assertTrue(out.contains("Page 4/4 ==="), out);
            assertTrue(out.contains("[alice] Active elections: 0"), out);
            assertTrue(out.contains("Page 2/4 ==="), out);
            assertTrue(out.contains("[alice] UN HQ not set!") && out.contains("[alice] (teleported to world "), out);
            assertTrue(out.contains("[alice] === The World Chronicle: all ==="), out);
            assertTrue(out.contains("[alice] (no screen is open)"), out);
            assertFalse(out.contains("not cancelled"), out);
        }
    }

    @Test
    void tabCompletionOffersSubcommandsNamesAndBackups() {
        try (TestServer server = new TestServer(dir)) {
            // Completion covers subcommands, party and nation names, a partial word, and backup
            // files that the console creates.
            String out = server.runInWorld("alice tab /politics candidate ", "alice /politics party create Reds",
                    "alice tab /politics party join ", "alice tab /embargo add ", "alice tab /vassal su",
                    "bob tab /townypolitics admin ", "op alice", "/townypolitics admin backup create",
                    "alice tab /townypolitics admin backup restore ");
            assertTrue(out.contains("[alice] (tab) withdraw"), out);
            assertTrue(out.contains("[alice] (tab) Reds"), out);
            assertTrue(out.contains("[alice] (tab) Northland, Southland"), out);
            assertTrue(out.contains("[alice] (tab) subjugate"), out);
            // Without the admin permission bob gets no suggestions, so the output line ends right
            // after "(tab) ".
            assertTrue(out.contains("[bob] (tab) \n"), out);
            assertTrue(out.contains("[alice] (tab) data-"), out);
        }
    }
}
