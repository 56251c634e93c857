/*
 * Manages nation alliances stored through DataManager: founding for a fee, founder-issued
 * invitations, joining, leaving, kicking, dissolving and text reports. Each alliance is a record
 * keyed by an ID, with name, founder, members, status and created-at fields, plus one
 * pending-invite-<nation UUID> field for each open invitation. Every mutating method checks its
 * preconditions in order and returns a §-formatted error string at the first failure, so nothing
 * is written unless all checks pass. Successful actions then write the record, log to
 * ChronicleManager and sometimes broadcast to all online players. Membership is tracked by nation
 * UUID string, and getAlliancesForNation is the one-alliance-per-nation check used throughout.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

public class AllianceManager {

    // Constants
    public static final double ALLIANCE_CREATE_COST = 25_000;
    /**
     * Invite and join both refuse once the member list already holds this many entries, so a list
     * grows to at most 10 through those paths.
     */
    public static final int MAX_ALLIANCE_MEMBERS = 10;

    private final TownyPolitics plugin;
    /**
     * Backing store for every alliance record; each method reads fields back from it on every use,
     * so no alliance values are cached in this class.
     */
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public AllianceManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Founds a new alliance for the nation. Costs 25,000 from nation treasury.
     * Returns a status message containing the new alliance ID, or an error message.
     */
    public String createAlliance(Nation founderNation, String allianceName) {
        // A null account is rejected the same way as a balance that is too low, and this runs
        // before any record is saved.
        if (founderNation.getAccount() == null || founderNation.getAccount().getHoldingBalance() < ALLIANCE_CREATE_COST) {
            // The fee is printed with two decimals, so 25,000 appears as 25000.00.
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", ALLIANCE_CREATE_COST) + "§c.";
        }

        // Check if nation is already in an alliance
        List<String> existing = dataManager.getAlliancesForNation(founderNation.getUUID().toString());
        // Only the first alliance ID is reported, although getAlliancesForNation returns a list.
        if (!existing.isEmpty()) {
            return "§cYour nation is already in an alliance: §e" + existing.get(0) + "§c.";
        }

        // The ID is "alliance_" followed by the first eight characters of a random UUID string,
        // which are the hex digits before its first hyphen.
        String allianceId = "alliance_" + UUID.randomUUID().toString().substring(0, 8);
        // The founder is the only initial member, so a new alliance starts with a member count of
        // 1.
        List<String> members = new ArrayList<>();
        members.add(founderNation.getUUID().toString());

        // The record starts ACTIVE, with the current epoch milliseconds as its creation time,
        // which allianceStatus later formats as a date.
        dataManager.saveAlliance(allianceId, allianceName, founderNation.getUUID().toString(), members,
                "ACTIVE", System.currentTimeMillis());

        // Charge the nation
        founderNation.getAccount().withdraw(ALLIANCE_CREATE_COST, "Create alliance: " + allianceName);

        // The chronicle entry and the server-wide broadcast happen only after the record is saved
        // and the fee is withdrawn.
        chronicleManager.logEvent("Alliance", founderNation.getName()
                + " founded the alliance §e" + allianceName + "§a.");
        Bukkit.getOnlinePlayers().forEach(p -> {
            p.sendMessage(net.kyori.adventure.text.Component.text(
                    "§6[Alliance] §a" + founderNation.getName()
                            + " §ahas founded the alliance §e" + allianceName + "§a!"));
        });

        // The ID in the reply is the value the founder must pass to the invite, dissolve, kick and
        // status methods.
        return "§aAlliance §e" + allianceName + " §afounded! Your nation is the founder. ID: §e"
                + allianceId + "§a.";
    }

    /**
     * Invites a target nation to join the alliance. Inviter must be the founder.
     * Returns status message.
     */
    public String inviteToAlliance(String allianceId, Nation invitingNation, Nation targetNation) {
        // Each later check compares the inviter and the target by their UUID strings, not by
        // nation name.
        if (!dataManager.allianceExists(allianceId)) {
            return "§cAlliance not found.";
        }

        // Check if the inviting nation is the founder
        String founderUuid = dataManager.getAlliance(allianceId, "founder");
        // Only the founder may invite; any other member gets the same rejection as a non-member.
        if (!invitingNation.getUUID().toString().equals(founderUuid)) {
            return "§cOnly the alliance founder can invite nations.";
        }

        // The duplicate, capacity and other-alliance checks run in that order, so the first one
        // that fails decides the message.
        List<String> members = dataManager.getAllianceStringList(allianceId, "members");

        // Check if target is already a member
        if (members.contains(targetNation.getUUID().toString())) {
            return "§c" + targetNation.getName() + " is already a member.";
        }

        // Check max members
        if (members.size() >= MAX_ALLIANCE_MEMBERS) {
            return "§cAlliance is full (max " + MAX_ALLIANCE_MEMBERS + " members).";
        }

        // Target must not already be in any alliance
        List<String> targetAlliances = dataManager.getAlliancesForNation(targetNation.getUUID().toString());
        // A target that founded or belongs to any other alliance is refused, which keeps each
        // nation to one alliance.
        if (!targetAlliances.isEmpty()) {
            return "§c" + targetNation.getName() + " is already in an alliance.";
        }

        // Store pending invitation as a "pending-invite-<uuid>" entry in the alliance, valued with the inviter's UUID.
        dataManager.setAlliance(allianceId, "pending-invite-" + targetNation.getUUID(),
                invitingNation.getUUID().toString());

        // Invitations are only chronicled, not broadcast; the alliance name is read back from
        // storage each time it is shown.
        chronicleManager.logEvent("Alliance", invitingNation.getName()
                + " invited " + targetNation.getName() + " to alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.");

        // The reply tells the target to accept with the alliance ID, which leads to joinAlliance.
        return "§aInvited §e" + targetNation.getName() + " §ato join alliance §f"
                + dataManager.getAlliance(allianceId, "name") + "§a. They must use §e/alliance accept "
                + allianceId + "§a.";
    }

    /**
     * Accepts a pending invitation and joins the alliance.
     * Returns status message.
     */
    public String joinAlliance(String allianceId, Nation nation) {
        if (!dataManager.allianceExists(allianceId)) {
            return "§cAlliance not found.";
        }

        // The comparison ignores case, and a missing status (null) also fails the ACTIVE test.
        String status = dataManager.getAlliance(allianceId, "status");
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis alliance is not active.";
        }

        List<String> members = dataManager.getAllianceStringList(allianceId, "members");

        // Check if already a member
        if (members.contains(nation.getUUID().toString())) {
            return "§cYour nation is already a member.";
        }

        // Check max members
        if (members.size() >= MAX_ALLIANCE_MEMBERS) {
            return "§cAlliance is full (max " + MAX_ALLIANCE_MEMBERS + " members).";
        }

        // Check nation is in no other alliance
        List<String> nationAlliances = dataManager.getAlliancesForNation(nation.getUUID().toString());
        // This check comes before the invite lookup, so a nation already in an alliance is refused
        // even when it holds an invite.
        if (!nationAlliances.isEmpty()) {
            return "§cYour nation is already in an alliance: §e" + nationAlliances.get(0) + "§c.";
        }

        // Check for pending invite
        String pendingInviter = dataManager.getAlliance(allianceId, "pending-invite-" + nation.getUUID());
        // The stored value is the inviter's UUID, but only whether it is present matters here.
        if (pendingInviter == null) {
            return "§cYou have not been invited to this alliance.";
        }

        // Accept the invitation
        members.add(nation.getUUID().toString());
        // The whole member list is written back with the new nation appended, and only then is the
        // invite entry cleared by setting it to null.
        dataManager.setAllianceStringList(allianceId, "members", members);
        dataManager.setAlliance(allianceId, "pending-invite-" + nation.getUUID(), null);

        chronicleManager.logEvent("Alliance", nation.getName()
                + " joined alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.");

        // The alliance name is fetched inside the lambda, so storage is read once for each online
        // player.
        Bukkit.getOnlinePlayers().forEach(p -> {
            p.sendMessage(net.kyori.adventure.text.Component.text(
                    "§6[Alliance] §a" + nation.getName()
                            + " §ahas joined alliance §e"
                            + dataManager.getAlliance(allianceId, "name") + "§a!"));
        });

        return "§aYour nation joined alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.";
    }

    /**
     * Leaves the current alliance. Founder cannot leave — must dissolve instead.
     * Returns status message.
     */
    public String leaveAlliance(String allianceId, Nation nation) {
        if (!dataManager.allianceExists(allianceId)) {
            return "§cAlliance not found.";
        }

        String founderUuid = dataManager.getAlliance(allianceId, "founder");
        // The founder is refused before the membership check, so this method never removes the
        // founder from the list.
        if (nation.getUUID().toString().equals(founderUuid)) {
            return "§cThe founder cannot leave. Use §e/alliance dissolve " + allianceId + " §cinstead.";
        }

        List<String> members = dataManager.getAllianceStringList(allianceId, "members");
        if (!members.contains(nation.getUUID().toString())) {
            return "§cYour nation is not a member of this alliance.";
        }

        // remove(Object) drops the matching UUID string, and the shortened list replaces the
        // stored one.
        members.remove(nation.getUUID().toString());
        dataManager.setAllianceStringList(allianceId, "members", members);

        // If no members left, dissolve the alliance
        if (members.isEmpty()) {
            // Reached only when the member list ends up empty, which needs the founder to be
            // absent from it; the alliance is marked DISSOLVED rather than deleted.
            dataManager.setAlliance(allianceId, "status", "DISSOLVED");
            chronicleManager.logEvent("Alliance", "Alliance §e"
                    + dataManager.getAlliance(allianceId, "name") + " §ahas dissolved (no members remain).");
            return "§aYou left the alliance. It has dissolved as no members remain.";
        }

        chronicleManager.logEvent("Alliance", nation.getName()
                + " left alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.");

        return "§aYou left alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.";
    }

    /**
     * Founder dissolves the alliance. Sets status to DISSOLVED.
     * Returns status message.
     */
    public String dissolveAlliance(String allianceId, Nation nation) {
        if (!dataManager.allianceExists(allianceId)) {
            return "§cAlliance not found.";
        }

        String founderUuid = dataManager.getAlliance(allianceId, "founder");
        if (!nation.getUUID().toString().equals(founderUuid)) {
            return "§cOnly the alliance founder can dissolve it.";
        }

        // Dissolving only changes the status; members, founder and invites stay stored, so
        // listAlliances still shows the alliance as DISSOLVED.
        dataManager.setAlliance(allianceId, "status", "DISSOLVED");

        chronicleManager.logEvent("Alliance", nation.getName()
                + " dissolved alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.");

        Bukkit.getOnlinePlayers().forEach(p -> {
            p.sendMessage(net.kyori.adventure.text.Component.text(
                    "§6[Alliance] §cAlliance §e"
                            + dataManager.getAlliance(allianceId, "name")
                            + " §chas been dissolved by §c" + nation.getName() + "§c!"));
        });

        return "§aAlliance §e"
                + dataManager.getAlliance(allianceId, "name")
                + " §ahas been dissolved.";
    }

    /**
     * Founder kicks a member nation from the alliance. Cannot kick the founder.
     * Returns status message.
     */
    public String kickFromAlliance(String allianceId, Nation nation, String targetNationName) {
        if (!dataManager.allianceExists(allianceId)) {
            return "§cAlliance not found.";
        }

        String founderUuid = dataManager.getAlliance(allianceId, "founder");
        if (!nation.getUUID().toString().equals(founderUuid)) {
            return "§cOnly the alliance founder can kick nations.";
        }

        // The target is looked up by name through Towny's API, and null means no nation has that
        // name.
        Nation target = com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(targetNationName);
        if (target == null) {
            return "§cNation not found: §e" + targetNationName + "§c.";
        }

        List<String> members = dataManager.getAllianceStringList(allianceId, "members");
        if (!members.contains(target.getUUID().toString())) {
            return "§c" + targetNationName + " is not a member.";
        }

        // Because this comes after the membership check, naming the founder gives this message
        // only when the founder is in the list.
        if (target.getUUID().toString().equals(founderUuid)) {
            return "§cCannot kick the founder.";
        }

        members.remove(target.getUUID().toString());
        dataManager.setAllianceStringList(allianceId, "members", members);

        // A kick is only chronicled, with no broadcast, unlike founding, joining and dissolving.
        chronicleManager.logEvent("Alliance", nation.getName()
                + " kicked " + targetNationName
                + " from alliance §e"
                + dataManager.getAlliance(allianceId, "name") + "§a.");

        return "§aKicked §e" + targetNationName + " §afrom the alliance.";
    }

    /**
     * Lists all alliances with id, name, status, and member count.
     * Returns formatted string.
     */
    public String listAlliances() {
        List<String> ids = dataManager.getAllianceIds();
        if (ids.isEmpty()) {
            return "§7No alliances exist yet.";
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Alliances ===");

        for (String id : ids) {
            String name = dataManager.getAlliance(id, "name");
            String status = dataManager.getAlliance(id, "status");
            List<String> members = dataManager.getAllianceStringList(id, "members");
            // Each row shows the ID, name, status (colour a when ACTIVE, c otherwise) and member
            // count, for example an active alliance with 3 members ending in "3 members".
            lines.add("§e" + id + " §7| §f" + name + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status
                    + " §7| §e" + members.size() + " §7members");
        }

        return String.join("\n", lines);
    }

    /**
     * Displays details of a specific alliance.
     * Returns formatted string.
     */
    public String allianceStatus(String allianceId) {
        if (!dataManager.allianceExists(allianceId)) {
            return "§cAlliance not found.";
        }

        String name = dataManager.getAlliance(allianceId, "name");
        String founderUuid = dataManager.getAlliance(allianceId, "founder");
        String status = dataManager.getAlliance(allianceId, "status");
        // Epoch milliseconds stored by createAlliance, formatted below as a yyyy-MM-dd date.
        long created = dataManager.getAllianceLong(allianceId, "created-at");
        List<String> members = dataManager.getAllianceStringList(allianceId, "members");

        // Resolve founder nation name
        Nation founder = com.palmergames.bukkit.towny.TownyAPI.getInstance()
                .getNation(java.util.UUID.fromString(founderUuid));

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Alliance: §e" + name + " §6===");
        lines.add("§2ID: §f" + allianceId);
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        // Falls back to the raw UUID string when Towny no longer resolves the founder nation.
        lines.add("§2Founder: §f" + (founder != null ? founder.getName() : founderUuid));
        // Shows the count against the cap, for example 4/10.
        lines.add("§2Members: §e" + members.size() + "/" + MAX_ALLIANCE_MEMBERS);
        for (String m : members) {
            // Each member UUID is resolved to a nation name, or printed as-is if no nation
            // matches.
            Nation n = com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(java.util.UUID.fromString(m));
            lines.add("  §7- §f" + (n != null ? n.getName() : m));
        }
        lines.add("§2Created: §f" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(created)));

        return String.join("\n", lines);
    }

    /**
     * Shows the calling nation's alliance info.
     * Returns formatted string.
     */
    public String myAlliance(Nation nation) {
        List<String> alliances = dataManager.getAlliancesForNation(nation.getUUID().toString());
        if (alliances.isEmpty()) {
            return "§7Your nation is not in an alliance.";
        }

        // Reports only the first alliance returned for the nation.
        return allianceStatus(alliances.get(0));
    }

    /**
     * Checks if two nations are in the same alliance.
     */
    public boolean areAllies(String nationUuidA, String nationUuidB) {
        // Returns true when B's first alliance also appears among A's alliances, and false if
        // either nation has none.
        List<String> alliancesA = dataManager.getAlliancesForNation(nationUuidA);
        if (alliancesA.isEmpty()) return false;

        List<String> alliancesB = dataManager.getAlliancesForNation(nationUuidB);
        if (alliancesB.isEmpty()) return false;

        // Check if B's first alliance is also one of A's
        return alliancesA.contains(alliancesB.get(0));
    }

    /**
     * Returns member nation UUID strings for a given alliance.
     */
    public List<String> getAllianceMembers(String allianceId) {
        // An unknown ID gives a new empty list rather than null.
        if (!dataManager.allianceExists(allianceId)) {
            return new ArrayList<>();
        }
        return dataManager.getAllianceStringList(allianceId, "members");
    }
}
