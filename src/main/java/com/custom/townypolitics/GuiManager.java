/*
 * Builds the plugin's chest-style menus for rules, ideology, sub-ideology, election voting,
 * stability, laws, chronicle, provinces and the world congress. Each open method reads current
 * state from DataManager (and from Towny, the plugin config or CongressManager), places named
 * items with descriptive lore in fixed slots, and then does the same two last steps. It stores a
 * GuiContext for the player in openGuis, then opens the inventory. Ranked election ballots are
 * built up per player in pendingRankedBallots across repeated openings of the vote menu and edited
 * through the toggle, clear and reset methods.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GuiManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;

    /**
     * Keyed by player UUID; each value records a rule-entry type plus the target's UUID and name.
     * No method here reads or writes it.
     */
    public final Map<UUID, PendingRuleInput> pendingRuleInputs = new HashMap<>();
    /**
     * One entry per player, overwritten by every open method, so it only describes the most
     * recently opened menu. The stored Inventory lets a later event be matched against the exact
     * menu instance.
     */
    public final Map<UUID, GuiContext> openGuis = new HashMap<>();
    /**
     * Ordered preference list per voter: index 0 is the first preference, and the vote menu shows
     * index + 1 as the rank number.
     */
    public final Map<UUID, List<UUID>> pendingRankedBallots = new HashMap<>();

    public record PendingRuleInput(String type, UUID targetUuid, String targetName) {}

    /**
     * The regionType slot is reused per menu: the rules menu stores the caller's region type, the
     * chronicle stores the active filter, and provinces stores the page number as a string. The
     * others store "nation" or "world".
     */
    public record GuiContext(String guiType, String regionType, UUID targetUuid, String targetName, boolean canEdit, Inventory inventory) {}

    public GuiManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * Uses a 36-slot inventory: rule i goes in slot i, so a slot index equals its rule index, and
     * the add button sits at slot 31, beyond the 27 rule slots.
     */
    public void openRulesGui(Player player, String regionType, UUID targetUuid, String targetName, boolean canEdit) {
        Inventory inv = Bukkit.createInventory(null, 36, Component.text("§6" + targetName + " Rules"));

        List<String> rules = dataManager.getRules(regionType, targetUuid);
        // Rules past the 27th are not shown; with 30 stored rules only rules 1 to 27 appear.
        for (int i = 0; i < Math.min(rules.size(), 27); i++) {
            ItemStack paper = new ItemStack(Material.PAPER);
            ItemMeta meta = paper.getItemMeta();
            meta.displayName(Component.text("§eRule #" + (i + 1)));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("§f" + rules.get(i)));
            // The delete hint and the add button are only added for editors, so viewers get a
            // read-only list.
            if (canEdit) {
                lore.add(Component.text(" "));
                lore.add(Component.text("§cRight-Click to delete this rule"));
            }
            meta.lore(lore);
            paper.setItemMeta(meta);
            inv.setItem(i, paper);
        }

        if (canEdit) {
            ItemStack addBtn = new ItemStack(Material.EMERALD);
            ItemMeta meta = addBtn.getItemMeta();
            meta.displayName(Component.text("§a+ Add New Rule"));
            meta.lore(List.of(Component.text("§7Click to type a new rule in chat.")));
            addBtn.setItemMeta(meta);
            inv.setItem(31, addBtn);
        }

        openGuis.put(player.getUniqueId(), new GuiContext("RULES", regionType, targetUuid, targetName, canEdit, inv));
        player.openInventory(inv);
    }

    /**
     * Lays nine ideologies out as three columns of a 27-slot inventory: slots 0, 9 and 18 on the
     * left, 4, 13 and 22 in the middle, and 8, 17 and 26 on the right.
     */
    public void openIdeologyGui(Player player, Nation nation, boolean isKing) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§6Nation Ideology: " + nation.getName()));

        Ideology current = dataManager.getIdeology(nation.getUUID());
        int termDays = dataManager.getElectionIntervalDays(nation.getUUID());
        // Once the election interval has been changed, every election-bearing ideology shows its
        // term as "Locked"; before that, it shows "Editable Once".
        boolean locked = dataManager.hasChangedElectionInterval(nation.getUUID());

        // slots and choices are parallel arrays: choices[i] is placed at slots[i], so both must
        // keep the same length and order.
        int[] slots = {0, 9, 18, 4, 13, 22, 8, 17, 26};
        Ideology[] choices = {Ideology.COMMUNISM, Ideology.SOCIALISM, Ideology.ANARCHISM, 
                              Ideology.DEMOCRACY, Ideology.LIBERALISM, Ideology.REPUBLIC, 
                              Ideology.ULTRANATIONALISM, Ideology.FASCISM, Ideology.CONSERVATISM};

        for (int i = 0; i < choices.length; i++) {
            Ideology id = choices[i];
            ItemStack item = new ItemStack(id.getIcon());
            ItemMeta meta = item.getItemMeta();

            // Enum identity comparison; a nation whose stored ideology is not among the nine
            // choices gets no ACTIVE marker.
            String prefix = (current == id) ? "§a§l[ACTIVE] " : "§e";
            meta.displayName(Component.text(prefix + id.getDisplayName() + " §8(" + id.getWing().getDisplayName() + "§8)"));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(id.getPros()));
            lore.add(Component.text(id.getCons()));
            
            // The term line is shown only for ideologies that report elections, using the nation's
            // current interval regardless of which ideology is active.
            if (id.hasElections()) {
                String lockStatus = locked ? "§8(Locked)" : "§a(Editable Once)";
                lore.add(Component.text("§7Election Term: §b" + termDays + " days " + lockStatus));
            }
            lore.add(Component.text(" "));

            if (isKing) {
                if (current == id) {
                    lore.add(Component.text("§aCurrently selected."));
                } else {
                    lore.add(Component.text("§eClick to adopt this ideology!"));
                }
            } else {
                lore.add(Component.text("§7Only the Nation Leader can change this."));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        openGuis.put(player.getUniqueId(), new GuiContext("IDEOLOGY", "nation", nation.getUUID(), nation.getName(), isKing, inv));
        player.openInventory(inv);
    }

    /**
     * Lists the sub-ideologies belonging to the nation's current ideology, one per row in the
     * first column: index 0 goes in slot 0, 1 in slot 9, 2 in slot 18.
     */
    public void openSubIdeologyGui(Player player, Nation nation, boolean isKing) {
        Ideology ideology = dataManager.getIdeology(nation.getUUID());
        List<SubIdeology> choices = SubIdeology.forParent(ideology);
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§6Sub-Ideology: " + ideology.getDisplayName()));
        SubIdeology current = dataManager.getSubIdeology(nation.getUUID());

        for (int i = 0; i < choices.size() && i < 27; i++) {
            SubIdeology sub = choices.get(i);
            // The active sub-ideology is shown as an enchanted book and the rest as plain books,
            // in addition to the ACTIVE title prefix.
            ItemStack item = new ItemStack(sub == current ? Material.ENCHANTED_BOOK : Material.BOOK);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text((sub == current ? "§a§l[ACTIVE] " : "§e") + sub.getDisplayName()));
            meta.lore(List.of(
                    Component.text("§7" + sub.getDescription()),
                    Component.text(" "),
                    Component.text(isKing ? "§eClick to adopt this sub-ideology." : "§7Only the Nation Leader can change this.")
            ));
            item.setItemMeta(meta);
            inv.setItem(i * 9, item);
        }

        openGuis.put(player.getUniqueId(), new GuiContext("SUBIDEOLOGY", "nation", nation.getUUID(), nation.getName(), isKing, inv));
        player.openInventory(inv);
    }

    /**
     * Ranked mode comes from the "elections.ranked-voting" config flag, defaulting to false. The
     * ballot lists registered candidates if any exist, otherwise every resident of the nation.
     */
    public void openVoteGui(Player player, Nation nation) {
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("§bElection Vote: " + nation.getName()));
        Map<UUID, Integer> votes = dataManager.getVoteCounts(nation.getUUID());
        Map<UUID, String> candidates = dataManager.getCandidates(nation.getUUID());
        boolean rankedVoting = plugin.getConfig().getBoolean("elections.ranked-voting", false);
        // computeIfAbsent seeds the pending ballot from the player's stored ranked vote only when
        // no pending list exists yet, so later reopenings keep in-progress edits. The copy goes
        // into a mutable ArrayList because toggleRankedPreference changes it in place. Without
        // ranked mode the list is empty, so every rank below is -1.
        List<UUID> rankedBallot = rankedVoting ? pendingRankedBallots.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>(dataManager.getRankedVotes(nation.getUUID()).getOrDefault(player.getUniqueId(), List.of()))) : List.of();

        int slot = 0;
        java.util.List<Resident> ballot = new ArrayList<>();
        if (candidates.isEmpty()) {
            ballot.addAll(nation.getResidents());
        } else {
            for (UUID candidateUuid : candidates.keySet()) {
                // Candidates whose UUID Towny cannot resolve to a resident are left off the
                // ballot.
                Resident resident = TownyAPI.getInstance().getResident(candidateUuid);
                if (resident != null) ballot.add(resident);
            }
        }

        for (Resident res : ballot) {
            // In ranked mode only slots 0 to 44 take candidates, keeping the bottom row free for
            // the buttons at 45, 46 and 49. Otherwise all 54 slots can hold heads, and candidates
            // past the limit are not shown.
            if (slot >= (rankedVoting ? 45 : 54)) break;
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(res.getUUID()));
            // Rank comes from the position in the pending list: with a ballot of [B, A], resident
            // A is titled "#2".
            int rank = rankedBallot.indexOf(res.getUUID());
            meta.displayName(Component.text((rank >= 0 ? "§a#" + (rank + 1) + " " : "§e") + res.getName()));

            // Candidates with no recorded votes show 0.
            int count = votes.getOrDefault(res.getUUID(), 0);
            List<Component> lore = new ArrayList<>(List.of(
                    Component.text("§7Current first-preference votes: §b" + count),
                    Component.text("§7Manifesto: §f" + dataManager.getCandidateManifesto(nation.getUUID(), res.getUUID()))
            ));
            // In ranked mode the hint depends on whether the candidate is already on the pending
            // ballot; otherwise it is a plain single vote.
            lore.add(Component.text(rankedVoting
                    ? (rank < 0 ? "§aClick to add as the next preference" : "§eClick to remove this preference")
                    : "§aClick to vote for " + res.getName()));
            meta.lore(lore);
            skull.setItemMeta(meta);
            inv.setItem(slot++, skull);
        }

        if (rankedVoting) {
            ItemStack withdraw = new ItemStack(Material.BARRIER);
            ItemMeta withdrawMeta = withdraw.getItemMeta();
            withdrawMeta.displayName(Component.text("§cWithdraw ballot"));
            withdrawMeta.lore(List.of(Component.text("§7Remove your previously submitted vote.")));
            withdraw.setItemMeta(withdrawMeta);
            inv.setItem(45, withdraw);

            ItemStack clear = new ItemStack(Material.WATER_BUCKET);
            ItemMeta clearMeta = clear.getItemMeta();
            clearMeta.displayName(Component.text("§eClear current ranking"));
            clear.setItemMeta(clearMeta);
            inv.setItem(46, clear);

            ItemStack submit = new ItemStack(Material.EMERALD);
            ItemMeta submitMeta = submit.getItemMeta();
            submitMeta.displayName(Component.text("§aSubmit ranked ballot"));
            // Shows the pending ballot's size as it was when the menu was built; it is not
            // refreshed until the menu is reopened.
            submitMeta.lore(List.of(Component.text("§7Preferences selected: §b" + rankedBallot.size())));
            submit.setItemMeta(submitMeta);
            inv.setItem(49, submit);
        }

        // Stored with canEdit true for every player, since any viewer may vote.
        openGuis.put(player.getUniqueId(), new GuiContext("VOTE", "nation", nation.getUUID(), nation.getName(), true, inv));
        player.openInventory(inv);
    }

    /**
     * Returns true when the candidate was appended as the lowest preference, and false when it was
     * already present and removed. Removal shifts later preferences up: with [A, B, C], toggling B
     * gives [A, C] and C becomes #2. If no list exists it starts from an empty one, not from the
     * stored vote.
     */
    public boolean toggleRankedPreference(UUID playerUuid, UUID candidateUuid) {
        List<UUID> ballot = pendingRankedBallots.computeIfAbsent(playerUuid, ignored -> new ArrayList<>());
        if (ballot.remove(candidateUuid)) return false;
        ballot.add(candidateUuid);
        return true;
    }

    /**
     * Returns an unmodifiable snapshot (empty when nothing is pending), so callers cannot alter
     * the live pending list through it.
     */
    public List<UUID> getPendingRankedBallot(UUID playerUuid) {
        return List.copyOf(pendingRankedBallots.getOrDefault(playerUuid, List.of()));
    }

    /**
     * Dropping the entry means the next vote menu opening reseeds the ballot from the stored
     * ranked vote.
     */
    public void clearPendingRankedBallot(UUID playerUuid) {
        pendingRankedBallots.remove(playerUuid);
    }

    /**
     * Unlike clearing, this leaves an empty list in place, so the next vote menu opening finds it
     * and shows no preferences instead of reseeding.
     */
    public void resetPendingRankedBallot(UUID playerUuid) {
        pendingRankedBallots.put(playerUuid, new ArrayList<>());
    }

    /**
     * The status block's material follows stability thresholds: 50 or more gives emerald, 25 up to
     * 50 gives gold, and below 25 gives redstone; for example, 30 shows gold. Stability prints
     * with one decimal ("42.5%") and the tax rounded to whole percent.
     */
    public void openStabilityGui(Player player, Nation nation, double stability, double effectiveTax, String currentVote) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§6Stability: " + nation.getName()));

        ItemStack status = new ItemStack(stability >= 50 ? Material.EMERALD_BLOCK : (stability >= 25 ? Material.GOLD_BLOCK : Material.REDSTONE_BLOCK));
        ItemMeta statusMeta = status.getItemMeta();
        statusMeta.displayName(Component.text(String.format("§eNation Stability: §b%.1f%%", stability)));
        List<Component> statusLore = new ArrayList<>();
        statusLore.add(Component.text(String.format("§7Active Deposit Tax: §c%.0f%%", effectiveTax)));
        statusLore.add(Component.text("§7Your Current Stance: §f" + currentVote));
        statusLore.add(Component.text(" "));
        // These threshold lines are fixed text and are not computed from the values passed in.
        statusLore.add(Component.text("§e< 50% Stability: §c20% deposit tax burned"));
        statusLore.add(Component.text("§e< 25% Stability: §c50% deposit tax burned"));
        statusLore.add(Component.text("§e< 10% Stability: §4Civil War at NewDay!"));
        statusMeta.lore(statusLore);
        status.setItemMeta(statusMeta);
        inv.setItem(13, status);

        ItemStack approve = new ItemStack(Material.LIME_WOOL);
        ItemMeta appMeta = approve.getItemMeta();
        appMeta.displayName(Component.text("§a§lAPPROVE (Loyalist)"));
        appMeta.lore(List.of(Component.text("§7Support the current government."), Component.text("§aIncreases Nation Stability.")));
        approve.setItemMeta(appMeta);
        inv.setItem(11, approve);

        ItemStack disapprove = new ItemStack(Material.RED_WOOL);
        ItemMeta disMeta = disapprove.getItemMeta();
        disMeta.displayName(Component.text("§c§lDISAPPROVE (Dissident)"));
        disMeta.lore(List.of(
                Component.text("§7Oppose the current government."),
                Component.text("§cLowers Nation Stability."),
                Component.text("§4If stability < 10% at NewDay, your plots"),
                Component.text("§4will secede and trigger a SiegeWar Civil War!")
        ));
        disapprove.setItemMeta(disMeta);
        inv.setItem(15, disapprove);

        openGuis.put(player.getUniqueId(), new GuiContext("STABILITY", "nation", nation.getUUID(), nation.getName(), true, inv));
        player.openInventory(inv);
    }

    /**
     * Places an info book in slot 4, then each NationalLaw in enum order into slots 10 to 12 and
     * 14 to 16. This assumes at most six law constants, since the i-th law indexes slots[i].
     */
    public void openLawsGui(Player player, Nation nation, boolean isKing, boolean isAtWar, int maxLaws) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§6National Laws: " + nation.getName()));
        List<String> active = dataManager.getActiveLawNames(nation.getUUID());
        Ideology ideology = dataManager.getIdeology(nation.getUUID());

        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.displayName(Component.text("§eActive Laws: §b" + active.size() + " / " + maxLaws));
        infoMeta.lore(List.of(
                Component.text("§7Status: " + (isAtWar ? "§cAT WAR" : "§aPEACETIME") + " (Max " + maxLaws + (maxLaws == 1 ? " Law)" : " Laws)")),
                Component.text("§7Ideology: §f" + ideology.getDisplayName())
        ));
        info.setItemMeta(infoMeta);
        inv.setItem(4, info);

        int[] slots = {10, 11, 12, 14, 15, 16};
        NationalLaw[] laws = NationalLaw.values();
        for (int i = 0; i < laws.length; i++) {
            NationalLaw law = laws[i];
            // Enacted state is matched by the enum constant's name against the stored law-name
            // strings.
            boolean enacted = active.contains(law.name());

            ItemStack item = new ItemStack(enacted ? Material.ENCHANTED_BOOK : law.getIcon());
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text((enacted ? "§a§l[ENACTED] " : "§e") + law.getDisplayName()));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(law.getPros()));
            lore.add(Component.text(law.getCons()));
            if (law.isCentralWingOnly()) {
                lore.add(Component.text("§bRequires Central-Wing Ideology + Active Siege"));
            }
            lore.add(Component.text(" "));

            if (isKing) {
                lore.add(Component.text(enacted ? "§cClick to REPEAL this law" : "§aClick to ENACT this law"));
            } else {
                lore.add(Component.text("§7Only the Nation Leader can enact laws."));
            }

            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slots[i], item);
        }

        openGuis.put(player.getUniqueId(), new GuiContext("LAWS", "nation", nation.getUUID(), nation.getName(), isKing, inv));
        player.openInventory(inv);
    }

    /**
     * Opens the chronicle with the "all" filter.
     */
    public void openChronicleGui(Player player) {
        openChronicleGui(player, "all");
    }

    public void openChronicleGui(Player player, String filter) {
        // Lowercasing with Locale.ROOT keeps the filter text stable whatever the server's default
        // locale, so it compares equal to the lowercase filter names below.
        String normalizedFilter = filter.toLowerCase(Locale.ROOT);
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("§6The World Chronicle: " + normalizedFilter));
        
        // Filters first, then keeps at most 45 matches in the order DataManager returns them,
        // filling slots 0 to 44.
        List<String> entries = dataManager.getChronicleEntries().stream()
                .filter(entry -> ChronicleManager.matchesFilter(entry, normalizedFilter))
                .limit(45)
                .toList();
        for (int i = 0; i < Math.min(entries.size(), 45); i++) {
            ItemStack paper = new ItemStack(Material.PAPER);
            ItemMeta meta = paper.getItemMeta();
            meta.displayName(Component.text("§eChronicle Entry"));
            meta.lore(List.of(Component.text("§f" + entries.get(i))));
            paper.setItemMeta(meta);
            inv.setItem(i, paper);
        }

        // The six filter buttons take slots 45 to 50 in array order, with the print button at 51.
        // filters and filterIcons are parallel, and the currently active filter is drawn in bold
        // green.
        String[] filters = {"all", "nation", "election", "war", "law", "treaty"};
        Material[] filterIcons = {Material.BOOK, Material.PLAYER_HEAD, Material.CLOCK, Material.IRON_SWORD, Material.WRITABLE_BOOK, Material.MAP};
        for (int i = 0; i < filters.length; i++) {
            ItemStack filterButton = new ItemStack(filterIcons[i]);
            ItemMeta filterMeta = filterButton.getItemMeta();
            filterMeta.displayName(Component.text((normalizedFilter.equals(filters[i]) ? "§a§l" : "§e") + "Filter: " + filters[i]));
            filterButton.setItemMeta(filterMeta);
            inv.setItem(45 + i, filterButton);
        }

        ItemStack printBtn = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta pMeta = printBtn.getItemMeta();
        pMeta.displayName(Component.text("§aPrint Newspaper Book"));
        pMeta.lore(List.of(Component.text("§7Click to receive a physical Written Book of server history!")));
        printBtn.setItemMeta(pMeta);
        inv.setItem(51, printBtn);

        // The filter is kept in regionType and the player's own UUID is used as the target, since
        // the chronicle is not tied to a nation.
        openGuis.put(player.getUniqueId(), new GuiContext("CHRONICLE", normalizedFilter, player.getUniqueId(), "World", false, inv));
        player.openInventory(inv);
    }

    /**
     * Pages provinces 45 at a time. maxPage is (size - 1) / 45, so 46 provinces give maxPage 1,
     * and page 2 shows only province index 45 in slot 0. With no provinces, Java's truncating
     * division gives -1 / 45 = 0. The requested page is clamped into 0 to maxPage, and the title
     * shows it 1-based.
     */
    public void openProvinceGui(Player player, Nation nation, int page) {
        List<String> provinces = dataManager.getProvinceNames(nation.getUUID());
        int maxPage = Math.max(0, (provinces.size() - 1) / 45);
        int currentPage = Math.max(0, Math.min(page, maxPage));
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("§6Provinces: " + nation.getName() + " (" + (currentPage + 1) + "/" + (maxPage + 1) + ")"));

        int start = currentPage * 45;
        for (int i = start; i < Math.min(start + 45, provinces.size()); i++) {
            String province = provinces.get(i);
            ItemStack item = new ItemStack(Material.MAP);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text("§e" + province));
            UUID governor = dataManager.getProvinceGovernor(nation.getUUID(), province);
            // A province with no governor, or one Towny cannot resolve, is shown as "None".
            Resident governorResident = governor == null ? null : TownyAPI.getInstance().getResident(governor);
            meta.lore(List.of(
                    Component.text("§7Governor: §f" + (governorResident == null ? "None" : governorResident.getName())),
                    Component.text("§7Member towns: §b" + dataManager.getProvinceTownIds(nation.getUUID(), province).size()),
                    Component.text("§aClick to view province details")
            ));
            item.setItemMeta(meta);
            inv.setItem(i - start, item);
        }

        // Previous (slot 45) appears only after the first page, and next (slot 53) only before the
        // last, so a single page has neither.
        if (currentPage > 0) {
            ItemStack previous = new ItemStack(Material.ARROW);
            ItemMeta meta = previous.getItemMeta();
            meta.displayName(Component.text("§ePrevious page"));
            previous.setItemMeta(meta);
            inv.setItem(45, previous);
        }
        if (currentPage < maxPage) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta meta = next.getItemMeta();
            meta.displayName(Component.text("§eNext page"));
            next.setItemMeta(meta);
            inv.setItem(53, next);
        }

        // The clamped page, not the requested one, is stored so page navigation starts from what
        // was actually shown.
        openGuis.put(player.getUniqueId(), new GuiContext("PROVINCES", Integer.toString(currentPage), nation.getUUID(), nation.getName(), false, inv));
        player.openInventory(inv);
    }

    public void openCongressGui(Player player, Nation nation, boolean isKing, CongressManager congressManager) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("§bUnited Nations / World Congress"));

        CongressManager.ResolutionEffect active = congressManager.getActiveResolution();
        CongressManager.ResolutionEffect proposed = congressManager.getProposedResolution();
        Map<UUID, Boolean> votes = dataManager.getCongressVotes();
        // Counts true entries as ayes and the rest as nays: 5 votes with 3 true give 3 Aye and 2
        // Nay.
        long ayes = votes.values().stream().filter(b -> b).count();
        long nays = votes.size() - ayes;

        // A null active resolution and ResolutionEffect.NONE are treated alike, both giving a
        // barrier icon, "None", and the no-mandate text.
        ItemStack activeItem = new ItemStack(active != null && active != CongressManager.ResolutionEffect.NONE ? active.getIcon() : Material.BARRIER);
        ItemMeta aMeta = activeItem.getItemMeta();
        aMeta.displayName(Component.text("§aActive UN Resolution: §e" + (active != null && active != CongressManager.ResolutionEffect.NONE ? active.getDisplayName() : "None")));
        aMeta.lore(List.of(
                Component.text("§7" + (active != null && active != CongressManager.ResolutionEffect.NONE ? active.getDescription() : "No global UN mandate is currently active.")),
                Component.text("§7Cycle Interval: §b" + congressManager.getResolutionIntervalDays() + " real-life day(s)"),
                Component.text("§7Voting Window: §b" + CongressManager.formatDuration(congressManager.getVotingDurationMinutes()))
        ));
        activeItem.setItemMeta(aMeta);
        inv.setItem(4, activeItem);

        ItemStack floorItem = new ItemStack(proposed != null ? proposed.getIcon() : Material.PAPER);
        ItemMeta fMeta = floorItem.getItemMeta();
        fMeta.displayName(Component.text(proposed != null ? "§bOn The Floor: §e" + proposed.getDisplayName() : "§7No Resolution Currently on the Floor"));
        List<Component> fLore = new ArrayList<>();
        if (proposed != null) {
            fLore.add(Component.text("§f" + proposed.getDescription()));
            fLore.add(Component.text("§7Current Tally: §a" + ayes + " Aye §7| §c" + nays + " Nay"));

            // The location check is only made when a resolution is on the floor; otherwise the
            // lore just says to wait.
            boolean inside = congressManager.isInsideAssembly(player.getLocation());
            fLore.add(inside ? Component.text("§a✔ You are inside the UN Assembly Building!") : Component.text("§c✘ You must travel to the UN Building (/congress warp) to vote!"));
        } else {
            fLore.add(Component.text("§7Wait for server staff or the scheduled UN session."));
        }
        fMeta.lore(fLore);
        floorItem.setItemMeta(fMeta);
        inv.setItem(13, floorItem);

        ItemStack ayeBtn = new ItemStack(Material.LIME_WOOL);
        ItemMeta ayeMeta = ayeBtn.getItemMeta();
        ayeMeta.displayName(Component.text("§a§lVOTE AYE (Support)"));
        // Both vote buttons are always placed; only their lore changes for non-leaders, so any
        // leader check must happen when the button is used.
        ayeMeta.lore(List.of(
                Component.text(isKing ? "§7Click to vote AYE for " + nation.getName() : "§cOnly Nation Leaders can vote."),
                Component.text("§eRequires standing inside the physical UN Building!")
        ));
        ayeBtn.setItemMeta(ayeMeta);
        inv.setItem(11, ayeBtn);

        ItemStack nayBtn = new ItemStack(Material.RED_WOOL);
        ItemMeta nayMeta = nayBtn.getItemMeta();
        nayMeta.displayName(Component.text("§c§lVOTE NAY (Oppose)"));
        nayMeta.lore(List.of(
                Component.text(isKing ? "§7Click to vote NAY for " + nation.getName() : "§cOnly Nation Leaders can vote."),
                Component.text("§eRequires standing inside the physical UN Building!")
        ));
        nayBtn.setItemMeta(nayMeta);
        inv.setItem(15, nayBtn);

        // The warp button in slot 22 is shown to every viewer, leader or not.
        ItemStack warpBtn = new ItemStack(Material.ENDER_PEARL);
        ItemMeta wMeta = warpBtn.getItemMeta();
        wMeta.displayName(Component.text("§bTravel to UN Assembly Building"));
        wMeta.lore(List.of(Component.text("§7Click to teleport to the United Nations HQ!")));
        warpBtn.setItemMeta(wMeta);
        inv.setItem(22, warpBtn);

        openGuis.put(player.getUniqueId(), new GuiContext("CONGRESS", "world", nation != null ? nation.getUUID() : player.getUniqueId(), "UN", isKing, inv));
        player.openInventory(inv);
    }
}
