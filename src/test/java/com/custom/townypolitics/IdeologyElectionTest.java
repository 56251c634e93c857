/*
 * Runs scripted play sessions against a temporary TestServer to check town and nation rules,
 * ideology and sub-ideology choice, leadership elections and the one-time election term. Each test
 * builds the world, feeds it a script of player commands, menu clicks and chat lines, and checks
 * the returned transcript for expected fragments. Elections are driven by the server's timer, so
 * the election test stops the server, rewrites saved start times in data.yml through
 * backdateElections, then starts again and rebuilds the world before the next tick. Config edits
 * followed by an admin reload switch the ballot mode between single and ranked votes.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.TestServer.has;
import static com.custom.townypolitics.TestServer.hasMatch;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules, ideology, elections, /nationvote, /electionterm. */
class IdeologyElectionTest {
    @TempDir
    Path dir;

    /** Backdates every open election (and a pending schedule) so the timer's next pass reaches it. */
    private static void backdateElections(TestServer server) {
        // The captured group keeps the "active: true" key and its start-time key, and only the
        // number is replaced by 1, a millisecond after the epoch, so every active election looks
        // long overdue.
        server.edit("data.yml", "(active: true\\s+start-time:) \\d+", "$1 1");
        // The pattern matches only nonzero scheduled times, so a zero entry is left untouched
        // while any real schedule is pulled back to 1.
        server.edit("data.yml", "scheduled-time: [1-9]\\d*", "scheduled-time: 1");
    }

    @Test
    void rulesAreAddedByChatAndDeletedByRightClick() {
        try (TestServer server = new TestServer(dir)) {
            // Slot 31 starts rule entry and the next chat line becomes the rule. Bob is not in
            // Alpha, so his "hello" goes to public chat, and his right click on slot 0 deletes
            // nothing. Alice's right click then removes Rule #1 and Be kind is renumbered to Rule
            // #1. Chat "cancel" aborts the Northland rule.
            String out = server.runInWorld("alice /townrules", "alice click 31", "alice chat No griefing",
                    "alice /townrules", "alice click 31", "alice chat Be kind",
                    "bob /townrules Alpha", "bob click 0 right", "bob click 31", "bob chat hello",
                    "alice /townrules", "alice click 0 right",
                    "alice /nationrules", "alice click 31", "alice chat cancel", "alice /nationrules Northland",
                    "bob /nationrules", "bob click 31", "bob chat Southern law", "alice /townrules Nowhere");
            // Bob's line ends right after the rule text, while Alice's lines carry a trailing
            // separator. The expected fragments reflect that difference in how each player sees
            // the rules list.
            has(out, "[alice] Added rule to Alpha: No griefing", "[alice] Added rule to Alpha: Be kind",
                    "[bob]   0: Rule #1 | No griefing\n", "[alice]   1: Rule #2 | Be kind |", "[alice] Rule #1 deleted.",
                    "[alice]   0: Rule #1 | Be kind |", "[alice] Rule creation cancelled.",
                    "[chat] <bob> hello", "[bob] Added rule to Southland: Southern law", "[alice] Town not found.");
            // After the cancelled entry, the Northland rules header must not be followed by a slot
            // 0 line, which shows that cancelling stores nothing.
            assertFalse(out.contains("Northland Rules ===\n[alice]   0:"), out);
        }
    }

    @Test
    void ideologyIsAdoptedByClickThenSubIdeology() {
        try (TestServer server = new TestServer(dir)) {
            // Carol is a resident but not the leader, so her click is refused. Alice picks slot 4
            // (Democracy) and then sub-ideology slot 9. The sub commands cover the listing, an
            // unknown name, a name from another ideology, a change needing confirmation, a refusal
            // for Carol, the confirmed repeat, a balance check and a change blocked by the wait.
            String out = server.runInWorld("join carol Alpha", "carol /ideology", "carol click 0",
                    "alice /ideology", "alice click 4", "alice click 9", "alice /ideology sub",
                    "alice /ideology sub bogus", "alice /ideology sub marxism",
                    "alice /ideology sub liberal_democracy", "carol /ideology sub liberal_democracy",
                    "alice /ideology sub liberal_democracy", "balance nation:Northland",
                    "alice /ideology sub constitutional_monarchy",
                    "bob /ideology", "bob click 26", "bob click 0", "bob /ideology sub traditionalism");
            // The balance line shows 500 drawn from Northland's starting 100000. Bob's change to
            // Traditionalism completes on the first command, with no confirmation step.
            has(out, "[carol]   0: Communism (Left Wing) |", "Only the Nation Leader can change this.",
                    "[alice] === Sub-Ideology: Democracy ===", "[alice] Nation ideology updated to Democracy!",
                    "[alice] Nation sub-ideology updated to Direct Democracy.",
                    "[alice] Available for Democracy:Liberal Democracy, Direct Democracy, Constitutional Monarchy",
                    "[alice] Unknown sub-ideology.", "[alice] That sub-ideology does not match your nation's ideology.",
                    "[alice] [Central-Wing Rule] Sub-ideology change to Liberal Democracy requires confirmation",
                    "[carol] Only the Nation Leader can change the sub-ideology.",
                    "[alice] Nation sub-ideology changed to Liberal Democracy.", "nation:Northland holds 99500.0",
                    "[bob] Nation sub-ideology updated to Christian Democracy.",
                    "[bob] Nation sub-ideology changed to Traditionalism.");
            // Whole days left, truncated: 6 once a millisecond of the 7-day wait has passed.
            hasMatch(out, "\\[alice\\] You must wait [67] more day\\(s\\)");
            // Carol's refused click must not slip through as an ideology change.
            assertFalse(out.contains("[carol] Nation ideology updated"), out);
        }
    }

    /**
     * A single timer tick opens Northland's Democracy election even though Alice's schedule was
     * cancelled. Bob's one-hour Republic schedule has not yet begun at that point.
     */
    @Test
    void electionsStartOnTheTimerAndTheWinnerBecomesLeader() throws IOException {
        // A king is a mayor: carol and frank lead towns of their nations, so each can win.
        String[] people = {"town Gamma carol", "nation Northland Alpha Gamma", "join dave Alpha", "join erin Beta",
                "town Delta frank", "nation Southland Beta Delta", "join gina Beta", "join hank Beta"};
        try (TestServer server = new TestServer(dir)) {
            // The world and the people list are run separately because both must be replayed after
            // every restart, while saved election data carries over.
            server.run(TestServer.WORLD);
            server.run(people);
            // The first schedule attempt fails because Northland has no ideology yet. Carol and
            // Dave found parties and stand. Carol and Alice vote slot 0 (Carol) and Dave votes
            // slot 1 (himself).
            String out = server.run("alice /politics election schedule 2", "alice /ideology", "alice click 4",
                    "alice click 0", "bob /ideology", "bob click 22", "bob click 0",
                    "carol /politics election schedule 2", "alice /politics election schedule 0",
                    "alice /politics election schedule 2", "alice /politics election review",
                    "alice /politics election cancel", "alice /politics election cancel",
                    "bob /politics election schedule 1", "tick", "alice /politics election review",
                    "carol /politics party create Greens", "dave /politics party create Workers",
                    "alice /politics legislature seats 5",
                    "carol /politics candidate Bread", "dave /politics candidate Roads",
                    "carol /nationvote", "carol click 0", "alice /nationvote", "alice click 0",
                    "dave /nationvote", "dave click 1");
            has(out, "[alice] Your nation's current ideology does not use leadership elections.",
                    "[carol] Only the Nation Leader can schedule an election.",
                    "[alice] Election scheduling must be between 1 and 720 hours.",
                    "[carol] [Elections] A leadership election has been scheduled to begin in 2 hour(s).",
                    "[alice] Election status: Scheduled", "[alice] Scheduled election cancelled.",
                    "[alice] There is no scheduled election to cancel.",
                    "[dave] [Democracy] Leadership elections have begun!", "[alice] Election status: Active");
            // Bob's Republic election was scheduled one hour ahead, so it must not have started on
            // this tick.
            assertFalse(out.contains("[bob] [Republic] Leadership elections have begun"), out);
            server.stop();

            // The server is stopped first so the edited data.yml is what the next start loads.
            backdateElections(server);
            server.start();
            server.run(TestServer.WORLD);
            server.run(people);
            out = server.run("tick", "carol /politics election schedule 1", "alice /politics election schedule 1");
            // Carol wins 2 votes to Dave's 1. With 5 legislature seats, the Greens take 3 and the
            // Workers take 2. Carol is now leader, so her schedule succeeds and Alice's is
            // refused. Bob's backdated Republic schedule opens its election in Southland.
            has(out, "[dave] [Legislature] Election seat allocation: Greens: 3, Workers: 2, Independents: 0",
                    "[dave] [Election] carol has won the election with 2 votes and is now the Nation Leader!",
                    "[erin] [Republic] The scheduled leadership election has begun!",
                    "[carol] Election scheduled in 1 hour(s).", "[alice] Only the Nation Leader can schedule");

            // Ranked ballots: erin and frank lead on first preferences, bob is eliminated and his
            // ballot moves to frank.
            server.edit("config.yml", "ranked-voting: false", "ranked-voting: true");
            // Candidate slots are 0 bob, 1 erin, 2 frank, and slot 49 submits. First preferences:
            // erin 2 (erin, gina), frank 2 (frank, hank), bob 1. Bob ranks himself then frank, so
            // eliminating bob moves his ballot to frank for 3.
            out = server.run("/townypolitics admin reload", "bob /politics candidate B", "erin /politics candidate E",
                    "frank /politics candidate F", "erin /nationvote", "erin click 1", "erin click 49",
                    "gina /nationvote", "gina click 1", "gina click 49", "frank /nationvote", "frank click 2",
                    "frank click 49", "hank /nationvote", "hank click 2", "hank click 49",
                    "bob /nationvote", "bob click 0", "bob click 2", "bob click 49", "bob /politics election review");
            has(out, "[bob] Ballot mode: ranked-choice", "[bob] Candidate: frank - F | 2 first preference(s)");
            server.stop();

            backdateElections(server);
            server.start();
            server.run(TestServer.WORLD);
            server.run(people);
            // After the restart the tick ends the ranked election, so frank is leader and may
            // schedule while bob is refused.
            out = server.run("tick", "frank /politics election schedule 1", "bob /politics election schedule 1");
            has(out, "eliminated bob", "[gina] [Election] frank has won the election with 3 final-round votes",
                    "[frank] Election scheduled in 1 hour(s).", "[bob] Only the Nation Leader can schedule");
        }
    }

    @Test
    void nationVoteCastsWithdrawsAndRanksBallots() throws IOException {
        try (TestServer server = new TestServer(dir)) {
            // Carol's first vote attempt comes before any election and is rejected. Candidate
            // slots are 0 alice, 1 carol, 2 dave. Carol votes dave, Alice votes dave, Dave votes
            // alice, then Alice withdraws. Bob's Southland has no election, so he is also
            // rejected.
            String out = server.runInWorld("join carol Alpha", "join dave Alpha", "carol /nationvote",
                    "alice /ideology", "alice click 4", "alice click 0", "tick",
                    "carol /nationvote", "carol click 2", "alice /nationvote", "alice click 2",
                    "dave /nationvote", "dave click 0", "alice /nationvote withdraw", "bob /nationvote",
                    "alice /politics election review");
            has(out, "[carol] Your nation does not have an active election right now.",
                    "[carol]   2: dave | Current first-preference votes: 0 | Manifesto: No manifesto",
                    "[carol] You voted for dave!", "[dave] You voted for alice!",
                    "[alice] Your election ballot has been withdrawn.",
                    "[bob] Your nation does not have an active election right now.");
            server.edit("config.yml", "ranked-voting: false", "ranked-voting: true");
            // Submitting empty is refused. Clicking dave twice removes him, slot 46 clears the
            // ranking, and carol then alice gives a 2-preference ballot. Dave withdraws with slot
            // 45. That leaves carol's ballot as the only first preference: carol 1, dave 0.
            out = server.run("/townypolitics admin reload", "carol /nationvote", "carol click 49",
                    "carol click 2", "carol click 0", "carol click 2", "carol click 46", "carol click 1",
                    "carol click 0", "carol click 49", "carol /nationvote", "dave /nationvote", "dave click 45",
                    "alice /nationvote");
            has(out, "[carol]   49: Submit ranked ballot | Preferences selected: 0",
                    "[carol] Select at least one candidate preference first.", "[carol]   0: #2 alice |",
                    "[carol] Removed dave from your preferences.", "[carol] Your current ballot ranking has been cleared.",
                    "[carol] Your ranked ballot has been submitted with 2 preference(s).",
                    "[carol]   1: #1 carol |", "[dave] Your election ballot has been withdrawn.",
                    "[alice]   1: carol | Current first-preference votes: 1 |",
                    "[alice]   2: dave | Current first-preference votes: 0 |");
        }
    }

    @Test
    void electionTermChangesOncePerNation() {
        try (TestServer server = new TestServer(dir)) {
            // Carol is not a leader. A missing argument, a non-number and 3 (under the 7 to 90
            // range) are each refused. Alice's 14 takes effect and her later 20 hits the one-time
            // lock. Bob's 60 works because the lock is per nation, and both ideology screens then
            // show the locked terms.
            String out = server.runInWorld("join carol Alpha", "carol /electionterm 10", "alice /electionterm",
                    "alice /electionterm abc", "alice /electionterm 3", "alice /electionterm 14",
                    "alice /electionterm 20", "bob /electionterm 60", "alice /ideology", "bob /ideology");
            has(out, "[carol] Only a Nation Leader can change the election term.", "[alice] Usage: /electionterm <days>",
                    "[alice] Invalid number.", "[alice] Must be between 7 and 90 days.",
                    "[carol] [Elections] Nation Leader alice set the election interval to 14 days!",
                    "[alice] This nation already used its one-time election duration change!",
                    "[bob] [Elections] Nation Leader bob set the election interval to 60 days!",
                    "Election Term: 14 days (Locked)", "Election Term: 60 days (Locked)");
        }
    }
}
