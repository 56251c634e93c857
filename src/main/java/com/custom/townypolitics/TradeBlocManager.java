/*
 * Runs nation trade blocs: founding, invitations, joining, leaving, kicking and dissolving, plus
 * read-only status views and the bonus lookup. Every bloc lives in DataManager as named fields
 * under a bloc ID: name, founder, members, status, created-at and one pending-invite entry per
 * invited nation. Each command method checks its conditions in order and returns the first failure
 * as a §-coloured chat string, so nothing is changed on a rejected call. Successful changes are
 * written to the chronicle, and founding, joining and dissolving are also announced to all online
 * players. An invite must be stored before joinTradeBloc accepts that nation.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

/**
 * Each public command returns a player-facing message rather than throwing, so callers only relay
 * the string.
 */
public class TradeBlocManager {

    /**
     * Withdrawn once from the founding nation's treasury. It is also shown in the refusal message,
     * formatted as "$50000.00".
     */
    public static final double TRADE_BLOC_CREATE_COST = 50000.0;
    /**
     * Counts the founder. Both invite and join refuse once the members list reaches this size.
     */
    public static final int MAX_BLOC_MEMBERS = 15;
    /**
     * Flat fraction returned by getTradeVolumeBonus. tradeBlocStatus shows it as a percentage:
     * 0.15 * 100 with "%.0f%%" gives "+15%".
     */
    public static final double BLOC_TRADE_BONUS = 0.15; // 15% inter-nation trade bonus
    
    private final TownyPolitics plugin;
    /**
     * Persistent store for bloc records. Fields are read and written one at a time by bloc ID and
     * key.
     */
    private final DataManager dataManager;
    /**
     * Receives a "TradeBloc" event for each change that succeeds.
     */
    private final ChronicleManager chronicleManager;
    
    public TradeBlocManager(TownyPolitics plugin, DataManager dataManager,
                            ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }
    
    /**
     * Create a new trade bloc.
     */
    public String createTradeBloc(Nation founderNation, String blocName) {
        
        // A null account short-circuits the check, so getHoldingBalance is only called on an
        // existing account. A balance of exactly 50000.0 passes.
        if (founderNation.getAccount() == null || founderNation.getAccount().getHoldingBalance() < TRADE_BLOC_CREATE_COST) {
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", TRADE_BLOC_CREATE_COST) + "§c.";
        }
        
        // Check if nation already in a bloc
        List<String> existing = dataManager.getTradeBlocsForNation(founderNation.getUUID().toString());
        // Only the first bloc is named, because a nation is expected to belong to at most one.
        if (!existing.isEmpty()) {
            return "§cYour nation is already in a trade bloc: §e" + existing.get(0) + "§c.";
        }
        
        // The ID is "bloc_" plus the first 8 characters of a random UUID, for example "bloc_" +
        // "3f9c1a7e". That gives a 13-character ID that players type back in later commands.
        String blocId = "bloc_" + UUID.randomUUID().toString().substring(0, 8);
        // The founder starts as the only member. The same UUID is stored as the founder, which is
        // what the founder-only checks compare against.
        List<String> members = new ArrayList<>();
        members.add(founderNation.getUUID().toString());
        
        // The bloc is saved as ACTIVE with the current epoch-millisecond time, before the fee is
        // withdrawn.
        dataManager.saveTradeBloc(blocId, blocName, founderNation.getUUID().toString(), 
                members, "ACTIVE", System.currentTimeMillis());
        
        founderNation.getAccount().withdraw(TRADE_BLOC_CREATE_COST, "Create trade bloc: " + blocName);
        
        chronicleManager.logEvent("TradeBloc", founderNation.getName()
                + " founded the trade bloc §e" + blocName + "§a.");
        
        // Colours use legacy § codes inside plain Component text, the same style as the returned
        // strings.
        Bukkit.getOnlinePlayers().forEach(p ->
            p.sendMessage(Component.text("§6[Trade Bloc] §a" + founderNation.getName()
                    + " §ahas founded the trade bloc §e" + blocName + "§a!")));
        
        return "§aTrade bloc §e" + blocName + " §afounded! Your nation is the founder. ID: §e" + blocId + "§a.";
    }
    
    /**
     * Invite a nation to join the trade bloc.
     */
    public String inviteToTradeBloc(String blocId, Nation invitingNation, Nation targetNation) {
        if (!dataManager.tradeBlocExists(blocId)) {
            return "§cTrade bloc not found.";
        }
        
        // Only the founder may invite. Ordinary members get the refusal below.
        String founderUuid = dataManager.getTradeBloc(blocId, "founder");
        if (!invitingNation.getUUID().toString().equals(founderUuid)) {
            return "§cOnly the trade bloc founder can invite nations.";
        }
        
        List<String> members = dataManager.getTradeBlocStringList(blocId, "members");
        // The membership and capacity checks run before the other-bloc check, so a full bloc
        // reports "full" even for a nation that is elsewhere.
        if (members.contains(targetNation.getUUID().toString())) {
            return "§c" + targetNation.getName() + " is already a member.";
        }
        
        if (members.size() >= MAX_BLOC_MEMBERS) {
            return "§cTrade bloc is full (max " + MAX_BLOC_MEMBERS + " members).";
        }
        
        // Check if target is already in another bloc
        List<String> targetBlocs = dataManager.getTradeBlocsForNation(targetNation.getUUID().toString());
        if (!targetBlocs.isEmpty()) {
            return "§c" + targetNation.getName() + " is already in a trade bloc.";
        }
        
        // The invite is one field named "pending-invite-<target UUID>" whose value is the
        // inviter's UUID. joinTradeBloc looks for exactly this key. A second invite to the same
        // nation overwrites the first.
        dataManager.setTradeBloc(blocId, "pending-invite-" + targetNation.getUUID(),
                invitingNation.getUUID().toString());
        
        chronicleManager.logEvent("TradeBloc", invitingNation.getName()
                + " invited " + targetNation.getName() + " to trade bloc §e"
                + dataManager.getTradeBloc(blocId, "name") + "§a.");
        
        return "§aInvited §e" + targetNation.getName() + " §ato join trade bloc §f"
                + dataManager.getTradeBloc(blocId, "name") + "§a. They must use §e/tradebloc accept " + blocId + "§a.";
    }
    
    /**
     * Accept an invitation to join a trade bloc.
     */
    public String joinTradeBloc(String blocId, Nation nation) {
        if (!dataManager.tradeBlocExists(blocId)) {
            return "§cTrade bloc not found.";
        }
        
        String status = dataManager.getTradeBloc(blocId, "status");
        // A null status also fails here, because equalsIgnoreCase returns false for null, so such
        // a bloc cannot be joined.
        if (!"ACTIVE".equalsIgnoreCase(status)) {
            return "§cThis trade bloc is not active.";
        }
        
        List<String> members = dataManager.getTradeBlocStringList(blocId, "members");
        if (members.contains(nation.getUUID().toString())) {
            return "§cYour nation is already a member.";
        }
        
        // Capacity is checked again at accept time, since other nations may have filled the bloc
        // after the invite was sent.
        if (members.size() >= MAX_BLOC_MEMBERS) {
            return "§cTrade bloc is full (max " + MAX_BLOC_MEMBERS + " members).";
        }
        
        List<String> nationBlocs = dataManager.getTradeBlocsForNation(nation.getUUID().toString());
        if (!nationBlocs.isEmpty()) {
            return "§cYour nation is already in a trade bloc: §e" + nationBlocs.get(0) + "§c.";
        }
        
        String pendingInviter = dataManager.getTradeBloc(blocId, "pending-invite-" + nation.getUUID());
        // The inviter's UUID is used only for presence. Any non-null value counts as a valid
        // invitation.
        if (pendingInviter == null) {
            return "§cYou have not been invited to this trade bloc.";
        }
        
        members.add(nation.getUUID().toString());
        // The updated members list is saved before the invite key is set to null, so the nation is
        // never left without both records.
        dataManager.setTradeBlocStringList(blocId, "members", members);
        dataManager.setTradeBloc(blocId, "pending-invite-" + nation.getUUID(), null);
        
        chronicleManager.logEvent("TradeBloc", nation.getName() + " joined trade bloc §e"
                + dataManager.getTradeBloc(blocId, "name") + "§a.");
        
        Bukkit.getOnlinePlayers().forEach(p ->
            p.sendMessage(Component.text("§6[Trade Bloc] §a" + nation.getName()
                    + " §ahas joined trade bloc §e" + dataManager.getTradeBloc(blocId, "name") + "§a!")));
        
        return "§aYour nation joined trade bloc §e" + dataManager.getTradeBloc(blocId, "name") + "§a.";
    }
    
    /**
     * Leave a trade bloc.
     */
    public String leaveTradeBloc(String blocId, Nation nation) {
        if (!dataManager.tradeBlocExists(blocId)) {
            return "§cTrade bloc not found.";
        }
        
        String founderUuid = dataManager.getTradeBloc(blocId, "founder");
        // The founder is refused before the membership check, so the founder never reaches the
        // removal path and must dissolve the bloc instead.
        if (nation.getUUID().toString().equals(founderUuid)) {
            return "§cThe founder cannot leave. Use §e/tradebloc dissolve " + blocId + " §cinstead.";
        }
        
        List<String> members = dataManager.getTradeBlocStringList(blocId, "members");
        if (!members.contains(nation.getUUID().toString())) {
            return "§cYour nation is not a member of this trade bloc.";
        }
        
        members.remove(nation.getUUID().toString());
        dataManager.setTradeBlocStringList(blocId, "members", members);
        
        // If bloc is now empty, dissolve it
        if (members.isEmpty()) {
            dataManager.setTradeBloc(blocId, "status", "DISSOLVED");
            chronicleManager.logEvent("TradeBloc", "Trade bloc §e"
                    + dataManager.getTradeBloc(blocId, "name") + " §ahas dissolved (no members remain).");
            return "§aYou left the trade bloc. It has dissolved as no members remain.";
        }
        
        chronicleManager.logEvent("TradeBloc", nation.getName() + " left trade bloc §e"
                + dataManager.getTradeBloc(blocId, "name") + "§a.");
        
        return "§aYou left trade bloc §e" + dataManager.getTradeBloc(blocId, "name") + "§a.";
    }
    
    /**
     * Dissolve a trade bloc (founder only).
     */
    public String dissolveTradeBloc(String blocId, Nation nation) {
        if (!dataManager.tradeBlocExists(blocId)) {
            return "§cTrade bloc not found.";
        }
        
        String founderUuid = dataManager.getTradeBloc(blocId, "founder");
        if (!nation.getUUID().toString().equals(founderUuid)) {
            return "§cOnly the trade bloc founder can dissolve it.";
        }
        
        // Dissolving only changes the status field. The members list and record stay in storage.
        dataManager.setTradeBloc(blocId, "status", "DISSOLVED");
        
        chronicleManager.logEvent("TradeBloc", nation.getName()
                + " dissolved trade bloc §e"
                + dataManager.getTradeBloc(blocId, "name") + "§a.");
        
        Bukkit.getOnlinePlayers().forEach(p ->
            p.sendMessage(Component.text("§6[Trade Bloc] §cTrade bloc §e"
                    + dataManager.getTradeBloc(blocId, "name") + " §chas been dissolved by §c" + nation.getName() + "§c!")));
        
        return "§aTrade bloc §e" + dataManager.getTradeBloc(blocId, "name") + " §ahas been dissolved.";
    }
    
    /**
     * Kick a nation from the bloc (founder only).
     */
    public String kickFromTradeBloc(String blocId, Nation nation, String targetNationName) {
        if (!dataManager.tradeBlocExists(blocId)) {
            return "§cTrade bloc not found.";
        }
        
        String founderUuid = dataManager.getTradeBloc(blocId, "founder");
        if (!nation.getUUID().toString().equals(founderUuid)) {
            return "§cOnly the trade bloc founder can kick nations.";
        }
        
        // The target is looked up by name through Towny. Chronicle and reply text use the typed
        // name, not the resolved nation's name.
        Nation target = com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(targetNationName);
        if (target == null) {
            return "§cNation not found: §e" + targetNationName + "§c.";
        }
        
        List<String> members = dataManager.getTradeBlocStringList(blocId, "members");
        if (!members.contains(target.getUUID().toString())) {
            return "§c" + targetNationName + " is not a member.";
        }
        
        // The membership test comes first, so a name that is not in the bloc reports "not a
        // member" even if it is the founder.
        if (target.getUUID().toString().equals(founderUuid)) {
            return "§cCannot kick the founder.";
        }
        
        members.remove(target.getUUID().toString());
        dataManager.setTradeBlocStringList(blocId, "members", members);
        
        chronicleManager.logEvent("TradeBloc", nation.getName()
                + " kicked " + targetNationName + " from trade bloc §e"
                + dataManager.getTradeBloc(blocId, "name") + "§a.");
        
        return "§aKicked §e" + targetNationName + " §afrom the trade bloc.";
    }
    
    /**
     * List all trade blocs.
     */
    public String listTradeBlocs() {
        // Lists every stored bloc, dissolved ones included, in the order DataManager returns the
        // IDs.
        List<String> ids = dataManager.getTradeBlocIds();
        
        if (ids.isEmpty()) {
            return "§7No trade blocs exist yet.";
        }
        
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Trade Blocs ===");
        
        for (String id : ids) {
            String name = dataManager.getTradeBloc(id, "name");
            String status = dataManager.getTradeBloc(id, "status");
            List<String> members = dataManager.getTradeBlocStringList(id, "members");
            
            // The status colour is §a (green) for ACTIVE and §c (red) for anything else, so
            // "DISSOLVED", or a missing status printed as "null", shows in red.
            lines.add("§e" + id + " §7| §f" + name
                    + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status
                    + " §7| §e" + members.size() + " §7members");
        }
        
        return String.join("\n", lines);
    }
    
    /**
     * Get trade bloc status.
     */
    public String tradeBlocStatus(String blocId) {
        if (!dataManager.tradeBlocExists(blocId)) {
            return "§cTrade bloc not found.";
        }
        
        String name = dataManager.getTradeBloc(blocId, "name");
        String founderUuid = dataManager.getTradeBloc(blocId, "founder");
        String status = dataManager.getTradeBloc(blocId, "status");
        long created = dataManager.getTradeBlocLong(blocId, "created-at");
        List<String> members = dataManager.getTradeBlocStringList(blocId, "members");
        
        // The founder name is resolved live from Towny. If the nation no longer exists, the raw
        // UUID string is printed instead, and each member below falls back the same way.
        Nation founder = com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(
                java.util.UUID.fromString(founderUuid));
        
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Trade Bloc: §e" + name + " §6===");
        lines.add("§2ID: §f" + blocId);
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        lines.add("§2Founder: §f" + (founder != null ? founder.getName() : founderUuid));
        // Shown against the cap, e.g. "3/15".
        lines.add("§2Members: §e" + members.size() + "/" + MAX_BLOC_MEMBERS);
        lines.add("§2Trade Bonus: §a+" + String.format("%.0f%%", BLOC_TRADE_BONUS * 100)
                + " §abetween members");
        
        for (String m : members) {
            Nation n = com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(java.util.UUID.fromString(m));
            lines.add("  §7- §f" + (n != null ? n.getName() : m));
        }
        
        lines.add("§2Created: §f" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(created)));
        
        return String.join("\n", lines);
    }
    
    /**
     * Get a nation's trade bloc.
     */
    public String myTradeBloc(Nation nation) {
        List<String> blocs = dataManager.getTradeBlocsForNation(nation.getUUID().toString());
        
        if (blocs.isEmpty()) {
            return "§7Your nation is not in a trade bloc.";
        }
        
        // Shows only the first bloc found for the nation, and reuses the full status view for it.
        return tradeBlocStatus(blocs.get(0));
    }
    
    /**
     * Check if two nations are in the same trade bloc.
     */
    public boolean areBlocMembers(String nationUuidA, String nationUuidB) {
        // Each call is one lookup per nation. Either side having no bloc gives false without
        // comparing anything.
        List<String> blocsA = dataManager.getTradeBlocsForNation(nationUuidA);
        if (blocsA.isEmpty()) {
            return false;
        }
        
        List<String> blocsB = dataManager.getTradeBlocsForNation(nationUuidB);
        if (blocsB.isEmpty()) {
            return false;
        }
        
        // Only B's first bloc is tested for presence in A's list. For example, A in [bloc_x] and B
        // in [bloc_x] gives true.
        return blocsA.contains(blocsB.get(0));
    }
    
    /**
     * Get trade bonus for a nation.
     */
    public double getTradeVolumeBonus(String nationUuid) {
        // The bonus does not look at the bloc's status or at any trading partner: any nation with
        // at least one bloc ID gets the full 0.15, and others get 0.0.
        List<String> blocs = dataManager.getTradeBlocsForNation(nationUuid);
        if (blocs.isEmpty()) {
            return 0.0;
        }
        return BLOC_TRADE_BONUS;
    }
    
    /**
     * Get all members of a trade bloc.
     */
    public List<String> getBlocMembers(String blocId) {
        // An unknown ID yields a new empty list rather than null, so callers can iterate without
        // checks.
        if (!dataManager.tradeBlocExists(blocId)) {
            return new ArrayList<>();
        }
        return dataManager.getTradeBlocStringList(blocId, "members");
    }
}
