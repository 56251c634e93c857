/*
 * Covers the /politics subcommands and the /stability voting screen on a scripted TestServer,
 * checking reply fragments with TestServer.has. Each test gets a fresh server through the
 * runInWorld helper, which loads the shared world script and adds carol and dave to Alpha. As a
 * result, Northland has alice as leader plus two more residents, while bob leads Southland alone.
 * Tests chain many commands in one batch, so later assertions depend on state set by earlier
 * lines, such as who joined which party or which bill received which ID.
 */
package com.custom.townypolitics;

import static com.custom.townypolitics.TestServer.has;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parties, candidates, cabinet, legislature, coalition and confidence, town council and budget, stability. */
class PartiesTest {
    /**
     * JUnit injects a new temporary directory for each test, so every server starts from its own
     * files.
     */
    @TempDir
    Path dir;

    /**
     * Opens a fresh server, runs the world script and the two joins, and returns only what the
     * final run call yields, so setup replies stay out of the assertions. The server is closed
     * before the string is returned.
     */
    private String runInWorld(String... lines) {
        try (TestServer server = new TestServer(dir)) {
            server.run(TestServer.WORLD);
            server.run("join carol Alpha", "join dave Alpha");
            return server.run(lines);
        }
    }

    @Test
    void partiesAreCreatedJoinedLeftAndDissolved() {
        // Party names match regardless of case, so "greens" collides with Greens and dave can join
        // it, though replies echo the name as typed. "Ab" is below the 3-character minimum.
        String out = runInWorld("alice /politics party", "alice /politics party create Greens Trees and rivers",
                "carol /politics party create greens", "alice /politics party create Ab",
                "carol /politics party create Workers", "dave /politics party join greens",
                "dave /politics party join Workers", "dave /politics party join Nope", "alice /politics party list",
                "alice /politics party preview Greens", "alice /politics party seats",
                "dave /politics party leave Greens", "dave /politics party leave Greens", "alice /politics party leave Greens",
                "dave /politics party dissolve Workers", "alice /politics party dissolve Workers",
                "alice /politics party list", "bob /politics party create Blues", "bob /politics party list");
        // Alice leads Greens, so she cannot leave it and must dissolve it instead. Dave never got
        // into Workers, so he cannot dissolve it, while alice can as Nation Leader. Bob's list
        // shows only Blues, so parties are kept per nation.
        has(out, "[alice] Usage: /politics party <create|join|leave|dissolve|list>", "[alice] Party Greens created.",
                "[carol] That party already exists.", "[alice] Party names must be 3-32 characters.",
                "[dave] You joined greens.", "[dave] You must leave Greens before joining another party.",
                "[dave] Party not found.", "[alice] Parties: Greens, Workers", "[alice] Leader: alice",
                "[alice] Members: 2 | Allocated seats: 0", "[alice] Manifesto: Trees and rivers",
                "[alice] Party seat allocation: Greens: 0, Workers: 0, Independents: 0", "[dave] You left Greens.",
                "[dave] You are not in that party.", "[alice] The party leader must dissolve the party instead.",
                "[dave] Only the party leader or Nation Leader can dissolve this party.",
                "[alice] Party Workers dissolved.", "[alice] Parties: Greens\n", "[bob] Parties: Blues\n");
    }

    @Test
    void candidatesRegisterAndWithdraw() {
        // Withdrawing before registering is refused. Carol's later withdrawal drops her from the
        // election review, leaving only dave. Bob's 201-character manifesto is one over the 200
        // limit.
        String out = runInWorld("carol /politics candidate", "carol /politics candidate withdraw",
                "carol /politics candidate Lower taxes", "dave /politics candidate Roads",
                "carol /politics candidate withdraw", "alice /politics election review",
                "bob /politics candidate " + "x".repeat(201));
        has(out, "[carol] Usage: /politics candidate <manifesto text> | withdraw",
                "[carol] You are not registered as a candidate.", "[carol] You registered as a candidate.",
                "[carol] Your election candidacy was withdrawn.", "[alice] Candidate: dave - Roads | 0 first preference(s)",
                "[bob] Manifestos may be at most 200 characters.");
        assertFalse(out.contains("Candidate: carol"), out);
    }

    @Test
    void cabinetIsAppointedAndPreviewed() {
        // Role IDs take underscores and print with spaces. Bob belongs to Southland and zed is no
        // known resident, and each gets a different refusal. A preview for an empty role names
        // None as the member being replaced.
        String out = runInWorld("alice /politics cabinet", "alice /politics cabinet chancellor carol",
                "alice /politics cabinet treasury_minister dave", "alice /politics cabinet jester carol",
                "alice /politics cabinet chancellor bob", "alice /politics cabinet chancellor zed",
                "carol /politics cabinet chancellor dave", "alice /politics cabinet preview chancellor dave",
                "alice /politics cabinet preview defense_minister dave");
        has(out, "[alice] Usage: /politics cabinet <role> <player>", "[alice] carol appointed as chancellor.",
                "[alice] dave appointed as treasury minister.", "[alice] Unknown cabinet role.",
                "[alice] Cabinet members must belong to your nation.", "[alice] Unknown resident.",
                "[carol] Only the Nation Leader can appoint cabinet members.",
                "[alice] Appointment preview: dave would replace carol as chancellor.",
                "[alice] Appointment preview: dave would replace None as defense minister.");
    }

    @Test
    void legislaturePassesAndFailsBills() {
        // Five seats make seat 6 invalid, and bills get sequential IDs bill1 and bill2. IDs match
        // without case and "yes" counts as aye, so bill1 passes 2-1 on carol's and alice's ayes
        // against dave's nay, while bill2 fails 0-1. A concluded bill refuses further votes.
        String out = runInWorld("alice /politics legislature", "alice /politics legislature seats 5",
                "alice /politics legislature seats 60", "carol /politics legislature seats 3",
                "alice /politics legislature assign 1 carol", "alice /politics legislature assign 6 dave",
                "carol /politics legislature propose Roads Build more roads", "dave /politics legislature propose Tax Lower it",
                "carol /politics legislature vote bill1 aye", "dave /politics legislature vote bill1 nay",
                "alice /politics legislature vote BILL1 yes", "carol /politics legislature vote bill2 nay",
                "alice /politics legislature vote bill9 aye", "carol /politics legislature conclude bill1",
                "alice /politics legislature conclude bill1", "alice /politics legislature conclude bill2",
                "alice /politics legislature vote bill1 nay", "alice /politics legislature history",
                "bob /politics legislature history");
        has(out, "[alice] Legislature configured with 5 seats.", "[alice] Legislature size must be between 1 and 50.",
                "[carol] Only the Nation Leader can configure the legislature.",
                "[alice] carol assigned to legislature seat 1.", "[alice] Invalid legislature seat.",
                "[carol] Bill Roads proposed with ID bill1.", "[dave] Bill Tax proposed with ID bill2.",
                "[alice] Bill not found.", "[carol] Only the Nation Leader can conclude bills.",
                "[alice] Bill Roads PASSED (2-1).", "[alice] Bill Tax FAILED (0-1).",
                "[alice] This bill is no longer voting.", "[alice] bill1 [PASSED] Roads 2 aye 1 nay",
                "[alice]   dave: NAY", "[alice] bill2 [FAILED] Tax 0 aye 1 nay", "[bob] No legislative bill history.");
    }

    @Test
    void coalitionAndConfidenceMotion() {
        // Each resident founds one party, and forming a coalition with a single party gives the
        // usage reply. Dissolving Greens removes it from the coalition, leaving Workers and
        // Farmers. Carol and dave oppose while alice supports, so the motion fails 1-2. Bob alone
        // passes Southland's motion 1-0.
        String out = runInWorld("alice /politics party create Greens", "carol /politics party create Workers",
                "dave /politics party create Farmers", "alice /politics coalition status",
                "alice /politics coalition form Greens", "alice /politics coalition form Greens Nope",
                "carol /politics coalition form Greens Workers", "alice /politics coalition form greens Workers Farmers",
                "alice /politics party dissolve Greens", "alice /politics coalition status",
                "alice /politics confidence vote support", "carol /politics confidence propose",
                "carol /politics confidence propose", "carol /politics confidence vote oppose",
                "dave /politics confidence vote oppose", "alice /politics confidence vote support",
                "alice /politics confidence vote maybe", "alice /politics confidence status",
                "carol /politics confidence conclude", "alice /politics confidence conclude",
                "alice /politics coalition status", "bob /politics confidence propose",
                "bob /politics confidence vote support", "bob /politics confidence conclude");
        // The single-party line directly before bob's first reply is the coalition status read
        // after the failed motion.
        has(out, "[alice] Government type: single-party.", "[alice] Usage: /politics coalition form <party> <party>",
                "[alice] Party not found: Nope", "[carol] Only the Nation Leader can form a governing coalition.",
                "[alice] Coalition government formed: greens, Workers, Farmers",
                "[alice] Coalition government: Workers, Farmers", "[alice] There is no active confidence motion.",
                "[carol] A confidence motion is already active.", "[dave] You voted against the government.",
                "[alice] Usage: /politics confidence vote <support|oppose>",
                "[alice] Confidence motion: VOTING (1 support, 2 oppose)",
                "[carol] Only the Nation Leader can conclude a confidence motion.",
                "[alice] Confidence motion FAILED (1 support, 2 oppose).", "[alice] Government type: single-party.\n[bob]",
                "[bob] Confidence motion PASSED (1 support, 0 oppose).");
    }

    @Test
    void townCouncilAndBudget() {
        // Defense 4000 and infrastructure 5000 are accepted, but emergency 2000 would bring the
        // total to 11000, over the 10000 treasury, so it is refused. Setting defense to 3000
        // replaces the earlier amount rather than adding to it, leaving 8000 allocated and 2000
        // unallocated. Dave may allocate as treasurer; carol, removed from the council, may not.
        String out = runInWorld("alice /politics town", "alice /politics town council appoint sheriff carol",
                "alice /politics town council appoint treasurer dave", "alice /politics town council appoint king dave",
                "alice /politics town council appoint clerk bob", "carol /politics town council appoint clerk dave",
                "alice /politics town council remove sheriff", "alice /politics town council status",
                "alice /politics town budget set defense 4000", "alice /politics town budget set infrastructure 5000",
                "alice /politics town budget set emergency 2000", "alice /politics town budget set defense abc",
                "alice /politics town budget set defense 3000", "alice /politics town budget status",
                "bob /politics town budget set public_works 100", "bob /politics town budget status",
                "dave /politics town budget set emergency 1000", "carol /politics town budget set emergency 500");
        has(out, "[alice] Usage: /politics town council|budget <subcommand>",
                "[alice] Appointed carol as SHERIFF of the town council.", "[alice] Invalid council role.",
                "[alice] That resident is not in your town.", "[carol] Only the Mayor can appoint council members.",
                "[alice] Removed SHERIFF from the town council.", "[alice] SHERIFF: None\n[alice] TREASURER: dave",
                "[alice] Budget allocation ($11000.00) exceeds town treasury ($10000.00).", "[alice] Invalid amount.",
                "[alice] INFRASTRUCTURE: $5000.00", "[alice] DEFENSE: $3000.00", "[alice] Unallocated: $2000.00",
                "[bob] PUBLIC_WORKS: $100.00", "[bob] Unallocated: $9900.00",
                "[dave] Allocated $1000.00 to EMERGENCY budget.", "[carol] Only the Mayor or Treasurer can manage the budget.");
    }

    @Test
    void stabilityVotesMoveTheScore() {
        // Slot 11 approves and slot 15 disapproves. Starting at 75.0%, alice's approval lifts
        // Northland to 83.3%, the 8.33 points credited to her on the leaderboard. Carol's and
        // dave's disapprovals then take it to 55.0% and 26.7%, at which level a 20% deposit tax
        // shows. Bob's leaderboard is empty before his vote, Southland reads 100.0%, and zed
        // belongs to no nation.
        String out = runInWorld("alice /stability", "alice click 11", "carol /stability", "carol click 15",
                "dave /stability", "dave click 15", "alice /stability leaderboard", "carol /stability leaderboard",
                "bob /stability leaderboard", "bob /stability", "bob click 11", "zed /stability");
        has(out, "[alice]   13: Nation Stability: 75.0% | Active Deposit Tax: 0% | Your Current Stance: UNDECIDED",
                "[alice] You voted to APPROVE (Loyalist) of Northland.", "Nation Stability: 83.3%",
                "[carol] You voted to DISAPPROVE (Dissident) of Northland.", "Nation Stability: 55.0%",
                "[dave]   13: Nation Stability: 26.7% | Active Deposit Tax: 20% | Your Current Stance: DISAPPROVE",
                "[alice] 1. alice (+8.33 stability)", "[bob] No residents have cast an approval vote.",
                "[bob]   13: Nation Stability: 100.0%", "[zed] You must belong to a nation.");
    }
}
