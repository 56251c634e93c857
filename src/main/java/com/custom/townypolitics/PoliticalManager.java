/*
 * Runs a nation's politics on top of Towny nations and residents: parties, cabinet posts, a seated
 * legislature with bills, coalitions, confidence motions and sub-ideology changes. Each public
 * method checks its rules in order and stops at the first failure. It writes to DataManager only
 * when every check passes, and it returns a chat-ready message with § colour codes rather than
 * throwing. Most successful changes are also recorded through ChronicleManager. Membership lists
 * and vote tallies are read from DataManager, changed in memory and written back, so DataManager
 * is the only state shared between calls.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

public class PoliticalManager {
    /**
     * Fixed set of accepted cabinet role keys. Callers' role strings are upper-cased before they
     * are looked up here, so these entries must stay upper-case. Being a List.of value, the list
     * cannot be changed at runtime.
     */
    public static final List<String> CABINET_ROLES = List.of(
            "FOREIGN_MINISTER",
            "TREASURY_MINISTER",
            "DEFENSE_MINISTER",
            "INTERIOR_MINISTER",
            "CHANCELLOR"
    );

    /**
     * Used only to read configuration, such as the per-nation party cap.
     */
    private final TownyPolitics plugin;
    /**
     * Holds every persisted political record. Each method here keys its reads and writes by the
     * nation's UUID.
     */
    private final DataManager dataManager;
    /**
     * Receives human-readable event lines under category labels such as "Politics", "Government"
     * and "Legislature".
     */
    private final ChronicleManager chronicleManager;

    public PoliticalManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Checks are applied in this order: name length, duplicate name, nation party cap, then
     * whether the leader already belongs to a party. For example, a nation with eight parties and
     * no configured cap rejects a ninth, because the default limit is 8. An empty manifesto is
     * stored as a placeholder sentence instead of an empty string.
     */
    public String createParty(Nation nation, Resident leader, String name, String manifesto) {
        if (name.length() < 3 || name.length() > 32) return "§cParty names must be 3-32 characters.";
        if (dataManager.partyExists(nation.getUUID(), name)) return "§cThat party already exists.";
        if (dataManager.getPartyNames(nation.getUUID()).size() >= plugin.getConfig().getInt("politics.max-parties-per-nation", 8)) {
            return "§cYour nation has reached its party limit.";
        }
        // A resident may belong to only one party per nation, so a founder must leave any existing
        // party first.
        if (dataManager.getPartyForMember(nation.getUUID(), leader.getUUID()) != null) return "§cYou must leave your current party before creating another.";
        dataManager.createParty(nation.getUUID(), name, leader.getUUID(), manifesto.isEmpty() ? "No manifesto published." : manifesto);
        chronicleManager.logEvent("Politics", nation.getName() + " formed the " + name + " party.");
        return "§aParty §e" + name + " §acreated.";
    }

    /**
     * Adding a member is read-modify-write: the member list is fetched, the resident's UUID is
     * appended, and the whole list is written back with setPartyMembers.
     */
    public String joinParty(Nation nation, Resident resident, String name) {
        if (!dataManager.partyExists(nation.getUUID(), name)) return "§cParty not found.";
        List<UUID> members = dataManager.getPartyMembers(nation.getUUID(), name);
        String currentParty = dataManager.getPartyForMember(nation.getUUID(), resident.getUUID());
        // equalsIgnoreCase returns false for a null argument, so a resident with no party passes
        // this check and reaches the next one.
        if (name.equalsIgnoreCase(currentParty)) return "§cYou are already in that party.";
        if (currentParty != null) return "§cYou must leave " + currentParty + " before joining another party.";
        members.add(resident.getUUID());
        dataManager.setPartyMembers(nation.getUUID(), name, members);
        chronicleManager.logEvent("Politics", resident.getName() + " joined " + name + ".");
        return "§aYou joined §e" + name + "§a.";
    }

    /**
     * Unlike joining, leaving writes no chronicle entry.
     */
    public String leaveParty(Nation nation, Resident resident, String name) {
        if (!dataManager.partyExists(nation.getUUID(), name)) return "§cParty not found.";
        // The leader cannot leave, because that would leave the party without its leader;
        // dissolveParty is the only way out for them.
        if (resident.getUUID().equals(dataManager.getPartyLeader(nation.getUUID(), name))) {
            return "§cThe party leader must dissolve the party instead.";
        }
        List<UUID> members = dataManager.getPartyMembers(nation.getUUID(), name);
        // List.remove(Object) returns false when the UUID was not present, which doubles as the
        // membership check.
        if (!members.remove(resident.getUUID())) return "§cYou are not in that party.";
        dataManager.setPartyMembers(nation.getUUID(), name, members);
        return "§aYou left §e" + name + "§a.";
    }

    /**
     * The nation's king may dissolve any party, while anyone else must be that party's recorded
     * leader. The permission check runs before the existence check.
     */
    public String dissolveParty(Nation nation, Resident resident, String name) {
        if (!resident.isKing() && !resident.getUUID().equals(dataManager.getPartyLeader(nation.getUUID(), name))) {
            return "§cOnly the party leader or Nation Leader can dissolve this party.";
        }
        if (!dataManager.partyExists(nation.getUUID(), name)) return "§cParty not found.";
        dataManager.deleteParty(nation.getUUID(), name);
        chronicleManager.logEvent("Politics", name + " was dissolved in " + nation.getName() + ".");
        return "§aParty §e" + name + " §adissolved.";
    }

    /**
     * The role match is case-insensitive: "foreign_minister" becomes FOREIGN_MINISTER. The
     * appointee must currently belong to this same nation. The reply turns the key back into
     * readable text, so FOREIGN_MINISTER is shown as "foreign minister".
     */
    public String setCabinetMember(Nation nation, Resident king, String role, Resident member) {
        if (!king.isKing()) return "§cOnly the Nation Leader can appoint cabinet members.";
        // Locale.ROOT keeps the upper-casing from depending on the server's default locale, for
        // example the Turkish dotted and dotless i.
        String normalized = role.toUpperCase(Locale.ROOT);
        if (!CABINET_ROLES.contains(normalized)) return "§cUnknown cabinet role.";
        if (!member.hasNation() || !nation.equals(member.getNationOrNull())) {
            return "§cCabinet members must belong to your nation.";
        }
        dataManager.setCabinetMember(nation.getUUID(), normalized, member.getUUID());
        chronicleManager.logEvent("Government", member.getName() + " was appointed " + normalized + " of " + nation.getName() + ".");
        return "§a" + member.getName() + " appointed as " + normalized.toLowerCase(Locale.ROOT).replace('_', ' ') + ".";
    }

    /**
     * Applies the same role and nationality checks as setCabinetMember but writes nothing and
     * needs no king. It reports who currently holds the post, or "None" when the post is empty or
     * its holder cannot be resolved through TownyAPI.
     */
    public String previewCabinetAppointment(Nation nation, String role, Resident member) {
        String normalized = role.toUpperCase(Locale.ROOT);
        if (!CABINET_ROLES.contains(normalized)) return "§cUnknown cabinet role.";
        if (!member.hasNation() || !nation.equals(member.getNationOrNull())) {
            return "§cCabinet members must belong to your nation.";
        }
        UUID current = dataManager.getCabinetMember(nation.getUUID(), normalized);
        Resident currentHolder = current == null ? null : com.palmergames.bukkit.towny.TownyAPI.getInstance().getResident(current);
        String holder = currentHolder == null ? "None" : currentHolder.getName();
        return "§6Appointment preview: §e" + member.getName() + " §7would replace §f" + holder
                + " §7as §b" + normalized.toLowerCase(Locale.ROOT).replace('_', ' ')
                + "§7. This appointment does not grant Bukkit permissions.";
    }

    /**
     * Only the seat count is stored; allowed sizes are 1 to 50 inclusive.
     */
    public String setLegislature(Nation nation, Resident king, int seats) {
        if (!king.isKing()) return "§cOnly the Nation Leader can configure the legislature.";
        if (seats < 1 || seats > 50) return "§cLegislature size must be between 1 and 50.";
        dataManager.setLegislatureSeats(nation.getUUID(), seats);
        chronicleManager.logEvent("Government", nation.getName() + " established a " + seats + "-seat legislature.");
        return "§aLegislature configured with §e" + seats + " §aseats.";
    }

    /**
     * A seat number is valid from 1 up to the configured seat count. With a 10-seat legislature,
     * seat 0 and seat 11 are both rejected.
     */
    public String assignLegislator(Nation nation, Resident king, int seat, Resident member) {
        if (!king.isKing()) return "§cOnly the Nation Leader can assign legislators.";
        if (seat < 1 || seat > dataManager.getLegislatureSeats(nation.getUUID())) return "§cInvalid legislature seat.";
        dataManager.setLegislator(nation.getUUID(), seat, member.getUUID());
        chronicleManager.logEvent("Government", member.getName() + " was assigned seat " + seat + " in " + nation.getName() + ".");
        return "§a" + member.getName() + " assigned to legislature seat " + seat + ".";
    }

    /**
     * The bill ID is generated by DataManager and echoed back so voters can refer to it. Titles
     * must be 3–32 characters and the text at most 200.
     */
    public String proposeBill(Nation nation, Resident resident, String title, String text) {
        if (title.length() < 3 || title.length() > 32) return "§cBill titles must be 3-32 characters.";
        if (text.length() > 200) return "§cBill text is limited to 200 characters.";
        String billId = dataManager.proposeBill(nation.getUUID(), title, text, resident.getUUID());
        chronicleManager.logEvent("Legislature", nation.getName() + " proposed the bill \"" + title + "\".");
        return "§aBill §e" + title + " §aproposed with ID §b" + billId + "§a.";
    }

    /**
     * Voting is allowed only while the bill's stored status is VOTING, compared
     * case-insensitively. A missing status counts as the empty string and so is treated as closed.
     */
    public String castBillVote(Nation nation, Resident resident, String billId, boolean support) {
        org.bukkit.configuration.ConfigurationSection bill = dataManager.getBill(nation.getUUID(), billId);
        if (bill == null) return "§cBill not found.";
        if (!"VOTING".equalsIgnoreCase(bill.getString("status", ""))) return "§cThis bill is no longer voting.";
        dataManager.castLegislativeVote(nation.getUUID(), billId, resident.getUUID(), support);
        return support ? "§aYou voted in favor." : "§cYou voted against.";
    }

    /**
     * Votes are stored under the bill's "votes" section as one boolean per voter key: true counts
     * as support, false as opposition. A strict majority is required, so a 3–3 tie or a bill with
     * no votes ends as FAILED.
     */
    public String concludeBill(Nation nation, Resident king, String billId) {
        if (!king.isKing()) return "§cOnly the Nation Leader can conclude bills.";
        org.bukkit.configuration.ConfigurationSection bill = dataManager.getBill(nation.getUUID(), billId);
        if (bill == null) return "§cBill not found.";
        org.bukkit.configuration.ConfigurationSection votes = bill.getConfigurationSection("votes");
        int support = 0;
        int oppose = 0;
        if (votes != null) {
            for (String key : votes.getKeys(false)) {
                if (votes.getBoolean(key)) support++;
                else oppose++;
            }
        }
        String status = support > oppose ? "PASSED" : "FAILED";
        // The status is written directly onto the section returned by getBill, and saveData
        // follows so the change is persisted.
        bill.set("status", status);
        dataManager.saveData();
        chronicleManager.logEvent("Legislature", nation.getName() + " bill \"" + bill.getString("title") + "\" "
                + status.toLowerCase(Locale.ROOT) + " (" + support + "-" + oppose + ").");
        return "§eBill " + bill.getString("title") + " §f" + status + " (" + support + "-" + oppose + ").";
    }

    /**
     * Produces a header line, then one summary line per bill, each followed by one indented line
     * per recorded vote. When the nation has no bills, it returns a single message instead.
     */
    public List<String> getBillHistory(Nation nation) {
        org.bukkit.configuration.ConfigurationSection bills =
                dataManager.getBills(nation.getUUID());
        if (bills == null || bills.getKeys(false).isEmpty()) return List.of("§eNo legislative bill history.");
        List<String> history = new java.util.ArrayList<>();
        history.add("§6Legislative history for §e" + nation.getName() + "§6:");
        for (String id : bills.getKeys(false)) {
            org.bukkit.configuration.ConfigurationSection bill = bills.getConfigurationSection(id);
            // Skips keys under the bills section that are not themselves sections.
            if (bill == null) continue;
            org.bukkit.configuration.ConfigurationSection voteSection = bill.getConfigurationSection("votes");
            int ayes = 0;
            int nays = 0;
            if (voteSection != null) {
                for (String voter : voteSection.getKeys(false)) {
                    if (voteSection.getBoolean(voter)) ayes++;
                    else nays++;
                }
            }
            // A bill without a stored status is shown as UNKNOWN, and a bill without a title is
            // shown by its ID.
            history.add("§e" + id + " §7[" + bill.getString("status", "UNKNOWN") + "] §f"
                    + bill.getString("title", id) + " §a" + ayes + " aye §c" + nays + " nay");
            if (voteSection != null) {
                for (String voterId : voteSection.getKeys(false)) {
                    Resident voter;
                    // Voter keys are expected to be UUID strings. A key that fails to parse, or a
                    // resident TownyAPI cannot find, is shown as the raw key.
                    try {
                        voter = com.palmergames.bukkit.towny.TownyAPI.getInstance().getResident(UUID.fromString(voterId));
                    } catch (IllegalArgumentException ignored) {
                        voter = null;
                    }
                    history.add("  §7" + (voter == null ? voterId : voter.getName()) + ": "
                            + (voteSection.getBoolean(voterId) ? "§aAYE" : "§cNAY"));
                }
            }
        }
        return history;
    }

    /**
     * Splits the configured seat count among parties by largest remainder. Each entry in
     * candidateVotes credits its candidate's party, and candidates with no party are pooled under
     * "__independent__". Each bucket first gets the floor of its exact quota. Seats still
     * unassigned then go one at a time by descending fractional remainder, with case-insensitive
     * name order breaking ties.
     */
    public Map<String, Integer> allocatePartySeats(Nation nation, Map<UUID, Integer> candidateVotes) {
        Map<String, Integer> votesByParty = new java.util.LinkedHashMap<>();
        // Every existing party is seeded with zero so it still appears, and receives a stored seat
        // count, even if its candidates got no votes.
        for (String party : dataManager.getPartyNames(nation.getUUID())) votesByParty.put(party, 0);
        votesByParty.put("__independent__", 0);
        for (var vote : candidateVotes.entrySet()) {
            String party = dataManager.getPartyForMember(nation.getUUID(), vote.getKey());
            votesByParty.merge(party == null ? "__independent__" : party, vote.getValue(), Integer::sum);
        }
        int totalVotes = votesByParty.values().stream().mapToInt(Integer::intValue).sum();
        int seats = dataManager.getLegislatureSeats(nation.getUUID());
        Map<String, Integer> allocations = new java.util.LinkedHashMap<>();
        Map<String, Double> remainders = new java.util.LinkedHashMap<>();
        int assigned = 0;
        for (var tally : votesByParty.entrySet()) {
            // Example with 5 seats, A=7 votes and B=4 votes, 11 in total: A's quota is 35/11≈3.18
            // and B's is 20/11≈1.82, giving 3 and 1 whole seats with remainders 0.18 and 0.82.
            // That leaves one seat over.
            double quota = totalVotes == 0 ? 0 : (double) tally.getValue() * seats / totalVotes;
            int wholeSeats = (int) Math.floor(quota);
            allocations.put(tally.getKey(), wholeSeats);
            remainders.put(tally.getKey(), quota - wholeSeats);
            assigned += wholeSeats;
        }
        // When nobody voted, every quota is zero, so all seats go to independents instead of being
        // spread by remainder.
        if (totalVotes == 0) {
            allocations.put("__independent__", seats);
        } else {
            List<String> remainderOrder = new java.util.ArrayList<>(allocations.keySet());
            remainderOrder.sort((left, right) -> {
                // The comparator puts larger remainders first. In the example above B (0.82) sorts
                // ahead of A (0.18), so B takes the spare seat and the result is A=3, B=2.
                int remainderOrderResult = Double.compare(remainders.get(right), remainders.get(left));
                return remainderOrderResult != 0 ? remainderOrderResult : left.compareToIgnoreCase(right);
            });
            for (int i = 0; i < seats - assigned; i++) {
                // The modulo wraps back to the start of the order if more seats are left over than
                // there are buckets.
                String key = remainderOrder.get(i % remainderOrder.size());
                allocations.merge(key, 1, Integer::sum);
            }
        }
        // Seat counts are persisted for each party and separately for independents. The returned
        // map is an immutable copy of the full allocation, including the "__independent__" entry.
        for (String party : dataManager.getPartyNames(nation.getUUID())) {
            dataManager.setPartySeats(nation.getUUID(), party, allocations.getOrDefault(party, 0));
        }
        int independentSeats = allocations.getOrDefault("__independent__", 0);
        dataManager.setIndependentSeats(nation.getUUID(), independentSeats);
        chronicleManager.logEvent("Legislature", nation.getName() + " allocated " + seats
                + " legislative seats proportionally after its election.");
        return Map.copyOf(allocations);
    }

    /**
     * Reads the stored seat counts instead of recalculating them. Independents always come last,
     * for example "Red: 3, Blue: 2, Independents: 0".
     */
    public String formatPartySeats(Nation nation) {
        List<String> lines = new java.util.ArrayList<>();
        for (String party : dataManager.getPartyNames(nation.getUUID())) {
            lines.add(party + ": " + dataManager.getPartySeats(nation.getUUID(), party));
        }
        lines.add("Independents: " + dataManager.getIndependentSeats(nation.getUUID()));
        return String.join(", ", lines);
    }

    /**
     * Duplicate names are dropped using exact string equality, so ["Red","Red","Blue"] becomes
     * ["Red","Blue"]. At least two distinct names must remain. Every party must exist before the
     * coalition replaces any previously stored one.
     */
    public String formCoalition(Nation nation, Resident leader, List<String> parties) {
        if (!leader.isKing()) return "§cOnly the Nation Leader can form a governing coalition.";
        List<String> uniqueParties = parties.stream().distinct().toList();
        if (uniqueParties.size() < 2) return "§cA coalition must include at least two parties.";
        for (String party : uniqueParties) {
            if (!dataManager.partyExists(nation.getUUID(), party)) return "§cParty not found: " + party;
        }
        dataManager.setCoalition(nation.getUUID(), uniqueParties);
        chronicleManager.logEvent("Government", nation.getName() + " formed a coalition government with "
                + String.join(", ", uniqueParties) + ".");
        return "§aCoalition government formed: §e" + String.join(", ", uniqueParties);
    }

    /**
     * An empty stored coalition list is reported as single-party government.
     */
    public String getCoalitionStatus(Nation nation) {
        List<String> parties = dataManager.getCoalition(nation.getUUID());
        return parties.isEmpty()
                ? "§7Government type: single-party."
                : "§6Coalition government: §e" + String.join(", ", parties);
    }

    /**
     * Only one motion can be open at a time, detected by a stored status of VOTING.
     */
    public String startConfidenceMotion(Nation nation, Resident proposer) {
        if ("VOTING".equalsIgnoreCase(dataManager.getConfidenceStatus(nation.getUUID()))) {
            return "§cA confidence motion is already active.";
        }
        dataManager.startConfidenceMotion(nation.getUUID(), proposer.getUUID());
        chronicleManager.logEvent("Government", proposer.getName() + " opened a confidence motion in " + nation.getName() + ".");
        return "§aConfidence motion opened. Residents may vote with §e/politics confidence vote <support|oppose>§a.";
    }

    /**
     * The voter's nation is checked when the vote is cast. It is checked again when the motion is
     * concluded, in case the voter has left.
     */
    public String castConfidenceVote(Nation nation, Resident voter, boolean support) {
        if (!"VOTING".equalsIgnoreCase(dataManager.getConfidenceStatus(nation.getUUID()))) {
            return "§cThere is no active confidence motion.";
        }
        if (!voter.hasNation() || !nation.equals(voter.getNationOrNull())) {
            return "§cOnly residents of this nation can vote.";
        }
        dataManager.castConfidenceVote(nation.getUUID(), voter.getUUID(), support);
        return support ? "§aYou voted to support the government." : "§cYou voted against the government.";
    }

    /**
     * Only votes from residents who still resolve through TownyAPI and still belong to this nation
     * are counted. A strict majority is required, so a tie fails the motion.
     */
    public String concludeConfidenceMotion(Nation nation, Resident king) {
        if (!king.isKing()) return "§cOnly the Nation Leader can conclude a confidence motion.";
        if (!"VOTING".equalsIgnoreCase(dataManager.getConfidenceStatus(nation.getUUID()))) {
            return "§cThere is no active confidence motion.";
        }
        Map<UUID, Boolean> votes = dataManager.getConfidenceVotes(nation.getUUID());
        int support = 0;
        int oppose = 0;
        for (var vote : votes.entrySet()) {
            Resident resident = com.palmergames.bukkit.towny.TownyAPI.getInstance().getResident(vote.getKey());
            if (resident == null || !resident.hasNation() || !nation.equals(resident.getNationOrNull())) continue;
            if (vote.getValue()) support++;
            else oppose++;
        }
        boolean passed = support > oppose;
        dataManager.concludeConfidenceMotion(nation.getUUID(), passed);
        // A failed motion also dissolves any sitting coalition by storing an empty party list.
        if (!passed && !dataManager.getCoalition(nation.getUUID()).isEmpty()) {
            dataManager.setCoalition(nation.getUUID(), List.of());
        }
        chronicleManager.logEvent("Government", nation.getName() + " confidence motion " + (passed ? "passed" : "failed")
                + " (" + support + "-" + oppose + ").");
        return "§eConfidence motion " + (passed ? "PASSED" : "FAILED") + " §7(" + support + " support, " + oppose + " oppose).";
    }

    /**
     * Unlike concludeConfidenceMotion, this counts every recorded vote without filtering by
     * nation. The numbers shown can therefore differ from the final tally.
     */
    public String getConfidenceSummary(Nation nation) {
        Map<UUID, Boolean> votes = dataManager.getConfidenceVotes(nation.getUUID());
        long support = votes.values().stream().filter(Boolean::booleanValue).count();
        return "§6Confidence motion: §e" + dataManager.getConfidenceStatus(nation.getUUID())
                + " §7(" + support + " support, " + (votes.size() - support) + " oppose)";
    }

    /**
     * Read-only summary of one party. The leader is shown as "None" when no leader is stored or
     * the leader cannot be resolved through TownyAPI.
     */
    public List<String> previewParty(Nation nation, String partyName) {
        if (!dataManager.partyExists(nation.getUUID(), partyName)) return List.of("§cParty not found.");
        UUID leaderId = dataManager.getPartyLeader(nation.getUUID(), partyName);
        Resident leader = leaderId == null ? null : com.palmergames.bukkit.towny.TownyAPI.getInstance().getResident(leaderId);
        List<String> preview = new java.util.ArrayList<>();
        preview.add("§6Party preview: §e" + partyName);
        preview.add("§7Leader: §f" + (leader == null ? "None" : leader.getName()));
        preview.add("§7Members: §b" + dataManager.getPartyMembers(nation.getUUID(), partyName).size()
                + " §7| Allocated seats: §b" + dataManager.getPartySeats(nation.getUUID(), partyName));
        preview.add("§7Manifesto: §f" + dataManager.getPartyManifesto(nation.getUUID(), partyName));
        preview.add("§7Permissions: party records grant no Bukkit permissions.");
        return preview;
    }

    /**
     * Loops over parties on the outside and residents on the inside. Each online resident of the
     * nation receives one line per party, so with three parties every online member gets three
     * messages.
     */
    public void sendPartyStatus(Nation nation) {
        for (String party : dataManager.getPartyNames(nation.getUUID())) {
            for (Resident member : nation.getResidents()) {
                if (Bukkit.getPlayer(member.getUUID()) != null) {
                    Bukkit.getPlayer(member.getUUID()).sendMessage("§6Party: §e" + party
                            + " §7- " + dataManager.getPartyMembers(nation.getUUID(), party).size() + " members");
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: same target, king, matching parent ideology, cooldown, treasury
     * balance, then Center-wing confirmation. Money is withdrawn only after all of these pass. A
     * pending-confirmation reply is therefore never charged, even though the balance has already
     * been checked.
     */
    public String switchSubIdeology(Nation nation, Resident actor, SubIdeology selected) {
        java.util.UUID nationUuid = nation.getUUID();
        SubIdeology current = dataManager.getSubIdeology(nationUuid);
        if (current == selected) {
            return "§cYour nation already follows §e" + selected.getDisplayName() + "§c.";
        }

        // Only king can switch sub-ideology
        if (!actor.isKing()) {
            return "§cOnly the Nation Leader can change the sub-ideology.";
        }

        // The chosen sub-ideology must match the nation's parent ideology
        if (selected.getParent() != dataManager.getIdeology(nationUuid)) {
            return "§cThat sub-ideology does not match your nation's current ideology.";
        }

        // 7-day cooldown
        long now = System.currentTimeMillis();
        long lastSwitch = dataManager.getLastSubIdeologySwitch(nationUuid);
        // 7 days in milliseconds, which is 604,800,000. If the last switch was 2.5 days ago, the
        // remaining time is 4.5 days, which integer division reports as 4 day(s).
        long cooldownMs = 7L * 24 * 60 * 60 * 1000;
        if ((now - lastSwitch) < cooldownMs) {
            long remaining = cooldownMs - (now - lastSwitch);
            long days = remaining / (1000L * 60 * 60 * 24);
            return "§cYou must wait §e" + days + " §cmore day(s) before switching sub-ideology again.";
        }

        // Cost $500 from treasury
        double switchCost = 500.0;
        // A nation with no bank account is treated the same as one with too little money.
        boolean hasFunds = nation.getAccount() != null
                && nation.getAccount().getHoldingBalance() >= switchCost;
        if (!hasFunds) {
            return "§cSwitching sub-ideology costs §e$" + String.format("%.2f", switchCost) + "§c from the nation treasury.";
        }

        // Center-Wing confirmation: require a second confirmation run
        if (isCentralWing(nation)) {
            // The pending target is stored in DataManager as the enum constant's name, so the
            // confirmation survives between separate command runs.
            String pending = dataManager.getPendingSubIdeologySwitch(nationUuid);
            if (pending == null) {
                // First call: register intent and ask for confirmation
                dataManager.setPendingSubIdeologySwitch(nationUuid, selected.name());
                chronicleManager.logEvent("Politics", nation.getName() + " pending sub-ideology change to " + selected.getDisplayName() + ".");
                return "§e[Central-Wing Rule] Sub-ideology change to §e" + selected.getDisplayName()
                        + " §erequires confirmation via §a/ideology sub " + selected.name() + "§e again.";
            } else if (!pending.equalsIgnoreCase(selected.name())) {
                // Different target: replace pending
                dataManager.setPendingSubIdeologySwitch(nationUuid, selected.name());
                return "§ePending sub-ideology changed to §e" + selected.getDisplayName() + "§e. Run again to confirm.";
            }
            // Second call with same target: proceed but clear pending
            dataManager.clearPendingSubIdeologySwitch(nationUuid);
        }

        // Deduct cost and apply
        nation.getAccount().withdraw(switchCost, "Sub-ideology switch to " + selected.getDisplayName());
        // The new sub-ideology and the switch time are saved together, and that time is what
        // starts the next cooldown.
        dataManager.setSubIdeology(nationUuid, selected);
        dataManager.setLastSubIdeologySwitch(nationUuid, now);
        chronicleManager.logEvent("Politics", nation.getName() + " adopted sub-ideology §e" + selected.getDisplayName() + "§a (" + selected.getDescription() + ").");
        return "§aNation sub-ideology changed to §e" + selected.getDisplayName() + "§a. " + selected.getDescription();
    }

    /**
     * A nation counts as Central-Wing when its current ideology's wing is CENTER; such nations
     * need the two-step confirmation above.
     */
    private boolean isCentralWing(Nation nation) {
        return dataManager.getIdeology(nation.getUUID()).getWing() == Ideology.Wing.CENTER;
    }
}
