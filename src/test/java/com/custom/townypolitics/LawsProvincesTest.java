/*
 * Drives a scripted TestServer through the nation law screen, referendums, martial law and
 * provinces, then checks the text it returns. In that text, each line a player sees is prefixed
 * with the player's name in brackets, and server-wide messages are prefixed with [broadcast]. Each
 * test opens its own server over the JUnit temporary directory and closes it with
 * try-with-resources. Two tests first stop the server, rewrite a config.yml value by exact text
 * and start it again. Later run calls continue on the same server state, so IDs captured from one
 * batch's output by find are reused in the next batch.
 */
package com.custom.townypolitics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LawsProvincesTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so each server works from its own
     * files and no state carries over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Returns the first capture group of the first match of regex in out. When nothing matches,
     * the test fails with the regex and the full output in the message. The pattern must therefore
     * hold at least one group, as in "\\((\\w+)\\)" for a referendum ID.
     */
    private static String find(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + " in " + out);
        return m.group(1);
    }

    @Test
    void lawsAreEnactedAndRepealedByClickWithinTheWarOrPeaceCap() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The caps come from config.yml's laws.max-laws-peace and laws.max-laws-war (defaults 1 and 2).
            server.stop();
            // The server is stopped first so that start reads the edited file. Each replacement
            // must match the shipped text exactly; here the war cap goes from 2 to 3 and the peace
            // cap from 1 to 2.
            server.edit("config.yml", "max-laws-war: 2", "max-laws-war: 3");
            server.edit("config.yml", "max-laws-peace: 1", "max-laws-peace: 2");
            server.start();
            // Alice's clicks on slots 11, 12 and 15 enact Desperate Measures, enact War Economy,
            // and then try a third law that the peace cap of 2 refuses. Bob enacts in Southland
            // independently. Carol is a member but not the leader: she sees slot 14 but cannot
            // enact it.
            String out = server.runInWorld("join carol Alpha",
                    "alice /laws", "alice click 11", "alice click 12", "alice click 15",
                    "bob /laws", "bob click 12",
                    "carol /laws", "carol click 14");
            // The screen as opened, then as refreshed after the first click.
            assertTrue(out.contains("[alice]   4: Active Laws: 0 / 2 | Status: PEACETIME (Max 2 Laws)")
                    && out.contains("[alice]   4: Active Laws: 1 / 2 | Status: PEACETIME (Max 2 Laws)"), out);
            assertTrue(out.contains("[alice] Enacted Desperate Measures!") && out.contains("[alice] Enacted War Economy!"), out);
            assertTrue(out.contains("[alice] Law limit reached! You can only have 2 active law(s) during peacetime."), out);
            assertTrue(out.contains("[bob] Enacted War Economy!"), out);
            assertTrue(out.contains("[carol]   14: Forced Conscription | ") && out.contains("Only the Nation Leader can enact laws."), out);
            // The refusal must leave the law unenacted, not merely print an error.
            assertFalse(out.contains("Enacted Forced Conscription"), out);

            // Declaring the two nations enemies puts Northland at war, so the screen reports a cap
            // of 3 and slot 15 now succeeds. A single tick while at war must not expire anything.
            out = server.run("enemy Northland Southland", "alice /laws", "alice click 15", "tick");
            assertTrue(out.contains("Active Laws: 2 / 3 | Status: AT WAR (Max 3 Laws)"), out);
            assertTrue(out.contains("[alice] Enacted Agricultural Subsidies!"), out);
            assertFalse(out.contains("has expired"), out);

            // Peace again: the timer drops the last law past the peacetime cap.
            out = server.run("delete nation Southland", "tick", "alice /laws", "alice click 11");
            // War Economy was enacted before the law that expires, and it must survive. Clicking
            // slot 11 on a law that is already active repeals it rather than enacting it again.
            assertTrue(out.contains("[alice] [National Law] Peacetime law limit reached. Agricultural Subsidies has expired."), out);
            assertFalse(out.contains("War Economy has expired"), out);
            assertTrue(out.contains("[alice] Repealed Desperate Measures."), out);
        }
    }

    @Test
    void referendumsStartTakeVotesAndConclude() {
        try (TestServer server = new TestServer(dir)) {
            // "Raise" alone leaves no trailing hours, so the usage reply comes back. The question
            // is every word between the type and the final hours number, as in "Raise the tax"
            // with 24.
            String out = server.runInWorld("join carol Alpha", "join dave Alpha",
                    "alice /referendum start tax Raise", "carol /referendum start tax Carol asks 24",
                    "alice /referendum start tax Raise the tax 24", "bob /referendum start road Build roads 48");
            assertTrue(out.contains("[alice] Usage: /referendum start <type> <question...> <hours>"), out);
            assertTrue(out.contains("[carol] Only the Nation Leader can call a referendum."), out);
            assertTrue(out.contains("[broadcast] [Referendum] Northland has called a referendum: Raise the tax (ends in 24h)"), out);
            // Both IDs are read from the replies so the next batch can target each nation's own
            // referendum.
            String id = find(out, "\\[alice\\] Referendum started \\((\\w+)\\)");
            String bobs = find(out, "\\[bob\\] Referendum started \\((\\w+)\\)");

            // Bob cannot reach Northland's referendum by its ID, so his vote gets Referendum not
            // found. One yes against two no makes alice's conclusion fail. The single tick does
            // not end the 24-hour vote early.
            out = server.run("alice /referendum start tax Again 24",
                    "alice /referendum vote " + id + " yes", "carol /referendum vote " + id + " no",
                    "dave /referendum vote " + id + " no", "bob /referendum vote " + id + " yes",
                    "tick", "alice /referendum status " + id, "alice /referendum list", "bob /referendum list",
                    "carol /referendum conclude " + id, "alice /referendum conclude " + id,
                    "alice /referendum vote " + id + " yes",
                    "bob /referendum vote " + bobs + " yes", "bob /referendum conclude " + bobs);
            assertTrue(out.contains("[alice] Your nation already has an active referendum."), out);
            assertTrue(out.contains("[bob] Referendum not found."), out);
            assertTrue(out.contains("[alice] Votes: 1 yes | 2 no"), out);
            assertTrue(out.contains("[alice] Active referendums: " + id + ": Raise the tax"), out);
            assertTrue(out.contains("[bob] Active referendums: " + bobs + ": Build roads"), out);
            assertTrue(out.contains("[carol] Only the Nation Leader can conclude a referendum."), out);
            assertTrue(out.contains("[alice] Referendum " + id + " failed! (1 yes | 2 no)"), out);
            // Once concluded, the referendum refuses further votes.
            assertTrue(out.contains("[alice] This referendum is no longer active."), out);
            assertTrue(out.contains("[bob] Referendum " + bobs + " passed! (1 yes | 0 no)"), out);
        }
    }

    @Test
    void martialLawIsDeclaredReportedAndLifted() {
        try (TestServer server = new TestServer(dir)) {
            // The declare commands walk through the checks in turn: missing hours, 0 outside the 1
            // to 720 range, a non-leader, a valid 5 hours, and a repeat while already active.
            // Bob's separate declaration in Southland is lifted through the /ml alias.
            String out = server.runInWorld("join carol Alpha",
                    "alice /martiallaw declare", "alice /martiallaw declare 0", "carol /martiallaw declare 5",
                    "alice /martiallaw declare 5", "alice /martiallaw declare 5", "bob /martiallaw declare 2",
                    "tick", "alice /martiallaw status", "bob /ml lift", "bob /martiallaw status", "carol /martiallaw lift",
                    "alice /martiallaw lift", "alice /martiallaw status");
            assertTrue(out.contains("[alice] Usage: /martiallaw declare <hours>"), out);
            assertTrue(out.contains("[alice] Duration must be between 1 and 720 hours."), out);
            assertTrue(out.contains("[carol] Only the Nation Leader can declare martial law."), out);
            assertTrue(out.contains("[broadcast] [Martial Law] Northland has declared martial law (5h)!"), out);
            assertTrue(out.contains("[alice] Martial law is already active in Northland."), out);
            // The timer leaves it in force before it expires.
            assertTrue(out.contains("[alice] Declared by: alice\n[alice] Time remaining: 4h"), out);
            assertTrue(out.contains("[bob] Martial law lifted in Southland."), out);
            assertTrue(out.contains("[bob] Martial law is not active in Southland."), out);
            assertTrue(out.contains("[carol] Only the Nation Leader can lift martial law."), out);
            assertTrue(out.contains("[alice] Martial law is not active in Northland."), out);
        }
    }

    @Test
    void provincesAreCreatedRunAndTaxedWithConsent() {
        try (TestServer server = new TestServer(dir)) {
            // Both taxes are capped by config.yml's provinces.max-tax-percent (50.0 shipped).
            server.stop();
            // Lowering the cap from 50.0 to 30 makes the 45% provincial tax and the 35% override
            // fail, while 20% and 10% pass.
            server.edit("config.yml", "max-tax-percent: 50.0", "max-tax-percent: 30");
            server.start();
            // Each province action waits for a consent ID built from the lowercase province name
            // plus a suffix: north, north_govtax, north_role_treasurer, north_proj_road,
            // north_natlock and north_secession. Carol is not a mayor, so her consent is refused.
            // Alice's consent, as mayor of the only member town, completes each action.
            String out = server.runInWorld("join carol Alpha",
                    "alice /province create North alice Alpha Nowhere", "carol /province create North carol Alpha",
                    "alice /province create North alice Alpha", "carol /province consent north", "alice /province consent north",
                    "bob /province create South bob Beta", "bob /province consent south",
                    "alice /province tax North 45", "alice /province tax North 20", "alice /province consent north_govtax",
                    "alice /province role North TREASURER carol", "alice /province consent north_role_treasurer",
                    "alice /province specialize North TRADE",
                    "tick", "tick", "balance town:Alpha", "balance alice",
                    "alice /province project North road Road Paved road 150", "alice /province consent north_proj_road",
                    "alice /province nationtax North 35", "alice /province nationtax North 10", "alice /province consent north_natlock", "alice /province tax North 5",
                    "alice /province secede North", "alice /province consent north_secession",
                    "alice /province gui", "alice click 0");
            assertTrue(out.contains("[alice] Unknown town: Nowhere"), out);
            assertTrue(out.contains("[carol] Usage: /province create <name> <governor> <town1> [town2...] (King only)"), out);
            assertTrue(out.contains("[carol] Your signature is not required for this provincial action."), out);
            assertTrue(out.contains("[alice] [Province] All mayors consented! Province North has been established!"), out);
            assertTrue(out.contains("[bob] [Province] All mayors consented! Province South has been established!"), out);
            assertTrue(out.contains("[alice] Provincial tax must be between 0% and 30.0%."), out);
            assertTrue(out.contains("[alice] Override tax must be between 0% and 30.0% (or -1 to unlock)."), out);
            assertTrue(out.contains("[carol] [Province] All mayors consented! carol is now TREASURER of province North."), out);
            // One day's tax of 20% on Alpha's 10000, once: 1800 to the governor, 200 to the treasury.
            assertTrue(out.contains("[alice] [Province] Collected $2000.00 in provincial taxes from North. $200.00 went to the province treasury."), out);
            // Two ticks charge Alpha only once: 10000 - 2000 = 8000.
            assertTrue(out.contains("[towny] town:Alpha holds 8000.0") && out.contains("[towny] alice holds 11800.0"), out);
            // The 150 road is paid from the 200 in the treasury, leaving the $50.00 shown in the
            // final details.
            assertTrue(out.contains("[alice] [Province] Project road approved and funded from treasury."), out);
            // Once the 10% nation override is locked, the governor's own tax of 5 is refused with
            // this message, and the details screen reports 10.0% as locked.
            assertTrue(out.contains("[alice] The Nation Leader has locked a Nation Override Tax (10.0%) on this province."), out);
            assertTrue(out.contains("[alice] [Province] All mayors consented to secession of North!"), out);
            assertTrue(out.contains("[alice]   0: North | Governor: alice | Member towns: 1"), out);
            assertTrue(out.contains("[alice] Provincial Tax: 10.0% (Locked by Nation Leader)\n[alice] Specialization: TRADE\n"
                    + "[alice] Province Treasury: $50.00\n[alice] Member Towns (1): Alpha"), out);
        }
    }

    @Test
    void aTownMigratesIntoAProvinceWithACapitalisedName() {
        try (TestServer server = new TestServer(dir)) {
            // Gamma is created for carol and added to Northland beside Alpha, so carol can ask to
            // move it into North.
            String out = server.runInWorld("alice /province create North alice Alpha", "alice /province consent north",
                    "town Gamma carol", "nation Northland Alpha Gamma",
                    "carol /province migrate Nowhere North", "carol /province migrate Gamma North");
            assertTrue(out.contains("[carol] Unknown town."), out);
            // The consent ID ends in _migrate_north, built from the lowercase province name, and
            // is captured for the next batch.
            String id = find(out, "\\[carol\\] Town migration requested\\. .*/province consent (\\S+_migrate_north)\\)");
            // Bob is not a mayor in North, so his signature is refused. Alice's consent for Alpha
            // completes the move, and carol then views North's details.
            out = server.run("bob /province consent " + id, "alice /province consent " + id, "carol /province North");
            assertTrue(out.contains("[bob] Your signature is not required for this provincial action."), out);
            assertTrue(out.contains("[carol] [Province] Town Gamma moved to province North."), out);
            assertTrue(out.contains("[carol] Member Towns (2): Alpha, Gamma"), out);
        }
    }
}
