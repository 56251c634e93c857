/*
 * Connects Towny and Bukkit events to the plugin's political systems: it guards the congress
 * assembly area and 3D sub-plots, adds politics lines and buttons to Towny status screens, logs
 * town and nation lifecycle events to the chronicle, and adjusts crop growth, combat damage and
 * upkeep from ideology, laws and congress resolutions. Custom GUI clicks are routed by the
 * GuiManager.GuiContext stored in guiManager.openGuis under the player's UUID. Only a click in the
 * exact inventory instance held by that context is handled, and the context is dropped when that
 * inventory closes. Adding a rule is a two-step flow: a GUI click stores a pending input in
 * guiManager.pendingRuleInputs, and the player's next chat message consumes it. Slash commands are
 * inspected before Towny runs them, to block wars that vassalage or treaties forbid and to apply a
 * deposit tax.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.event.DeleteNationEvent;
import com.palmergames.bukkit.towny.event.DeleteTownEvent;
import com.palmergames.bukkit.towny.event.NationPreAddEnemyEvent;
import com.palmergames.bukkit.towny.event.NationUpkeepCalculationEvent;
import com.palmergames.bukkit.towny.event.NewNationEvent;
import com.palmergames.bukkit.towny.event.NewTownEvent;
import com.palmergames.bukkit.towny.event.TownUpkeepCalculationEvent;
import com.palmergames.bukkit.towny.event.nation.NationPreAddAllyEvent;
import com.palmergames.bukkit.towny.event.statusscreen.NationStatusScreenEvent;
import com.palmergames.bukkit.towny.event.statusscreen.TownStatusScreenEvent;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds no state of its own beyond the injected plugin and managers. Every handler reads or writes
 * through them, so the same manager instances used by the rest of the plugin must be passed in.
 */
public class PoliticsListener implements Listener {
    /**
     * Used for config lookups, each read at event time with an inline default, and to reach the
     * admin dashboard and conscription manager.
     */
    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final GuiManager guiManager;
    private final StabilityManager stabilityManager;
    private final LawManager lawManager;
    private final ProvinceManager provinceManager;
    private final TreatyManager treatyManager;
    private final SubPlotManager subPlotManager;
    private final ChronicleManager chronicleManager;
    private final CongressManager congressManager;

    public PoliticsListener(TownyPolitics plugin, DataManager dataManager, GuiManager guiManager, StabilityManager stabilityManager, LawManager lawManager, ProvinceManager provinceManager, TreatyManager treatyManager, SubPlotManager subPlotManager, ChronicleManager chronicleManager, CongressManager congressManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.guiManager = guiManager;
        this.stabilityManager = stabilityManager;
        this.lawManager = lawManager;
        this.provinceManager = provinceManager;
        this.treatyManager = treatyManager;
        this.subPlotManager = subPlotManager;
        this.chronicleManager = chronicleManager;
        this.congressManager = congressManager;
    }

    /**
     * Runs at HIGHEST with ignoreCancelled, so it is skipped when an earlier handler has already
     * cancelled the break, such as the sub-plot check at HIGH. Holders of townypolitics.admin may
     * still build inside the assembly.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUNBlockBreak(BlockBreakEvent event) {
        if (congressManager.isInsideAssembly(event.getBlock().getLocation()) && !event.getPlayer().hasPermission("townypolitics.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§c[World Congress] The United Nations Assembly Building is protected server territory!");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUNBlockPlace(BlockPlaceEvent event) {
        if (congressManager.isInsideAssembly(event.getBlock().getLocation()) && !event.getPlayer().hasPermission("townypolitics.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§c[World Congress] The United Nations Assembly Building is protected server territory!");
        }
    }

    /**
     * Protected blocks are removed from the explosion's block list rather than cancelling the
     * event, so blocks outside the assembly are still destroyed. onUNBlockExplode below does the
     * same for block-caused explosions.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUNEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(b -> congressManager.isInsideAssembly(b.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUNBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(b -> congressManager.isInsideAssembly(b.getLocation()));
    }

    /**
     * Adds a province line only when the town belongs to a nation and the data manager has a
     * province recorded for it. The [Rules] button is appended in every case, so the component is
     * never empty.
     */
    @EventHandler
    public void onTownStatus(TownStatusScreenEvent event) {
        Town town = event.getTown();
        Component extra = Component.empty();
        if (town.hasNation()) {
            Nation nat = town.getNationOrNull();
            if (nat != null) {
                // A null result means the town is not assigned to any province of its nation, and
                // the province line is omitted. Clicking the province name runs /province with
                // that name.
                String prov = dataManager.getTownProvince(nat.getUUID(), town.getUUID());
                if (prov != null) {
                    extra = extra.append(Component.text("\nProvince: ", NamedTextColor.DARK_GREEN))
                            .append(Component.text(prov, NamedTextColor.GREEN)
                                    .clickEvent(ClickEvent.runCommand("/province " + prov)));
                }
            }
        }
        // Append a clickable [Rules] button that shows the town's rules.
        Component rulesBtn = Component.text(" [Rules]", NamedTextColor.GOLD)
                .hoverEvent(HoverEvent.showText(Component.text("Click to view " + town.getName() + "'s rules")))
                .clickEvent(ClickEvent.runCommand("/townrules " + town.getName()));
        // The appended component is stored under the key "town_politics" in Towny's status screen.
        event.getStatusScreen().addComponentOf("town_politics", extra.append(rulesBtn));
    }

    /**
     * Builds one line with ideology, sub-ideology, stability and province count, followed by four
     * command buttons. The sub-ideology segment is an empty string when it is SubIdeology.NONE.
     */
    @EventHandler
    public void onNationStatus(NationStatusScreenEvent event) {
        Nation nation = event.getNation();
        Ideology ideology = dataManager.getIdeology(nation.getUUID());
        SubIdeology subIdeology = dataManager.getSubIdeology(nation.getUUID());
        // The stability colour bands are: 50 or more green, 25 up to 50 yellow, and below 25 red.
        // For example, 37.25 is shown as "37.3%" in yellow.
        double stability = stabilityManager.getNationStability(nation);
        // This counts province names for the nation. It is not the number of towns assigned to
        // provinces.
        int provCount = dataManager.getProvinceNames(nation.getUUID()).size();

        Component info = Component.text("\nIdeology: ", NamedTextColor.DARK_GREEN)
                .append(Component.text(ideology.getDisplayName(), NamedTextColor.GREEN))
                .append(Component.text((subIdeology == SubIdeology.NONE) ? "" : " / " + subIdeology.getDisplayName(), NamedTextColor.GOLD))
                .append(Component.text(" | Stability: ", NamedTextColor.DARK_AQUA))
                .append(Component.text(String.format("%.1f%%", stability), stability >= 50 ? NamedTextColor.GREEN : (stability >= 25 ? NamedTextColor.YELLOW : NamedTextColor.RED)))
                .append(Component.text(" | Provinces: ", NamedTextColor.DARK_GREEN))
                .append(Component.text(String.valueOf(provCount), NamedTextColor.WHITE));

        // Clickable menu buttons appended to the status tile
        Component lawsBtn = Component.text(" [Laws]", NamedTextColor.LIGHT_PURPLE)
                .hoverEvent(HoverEvent.showText(Component.text("Click to view or enact National Laws")))
                .clickEvent(ClickEvent.runCommand("/laws"));

        Component stabBtn = Component.text(" [Stability Vote]", NamedTextColor.AQUA)
                .hoverEvent(HoverEvent.showText(Component.text("Click to vote Approve or Disapprove")))
                .clickEvent(ClickEvent.runCommand("/stability"));

        Component congressBtn = Component.text(" [UN Congress]", NamedTextColor.BLUE)
                .hoverEvent(HoverEvent.showText(Component.text("Click to open the World Congress GUI")))
                .clickEvent(ClickEvent.runCommand("/congress"));

        Component rulesBtn = Component.text(" [Rules]", NamedTextColor.GOLD)
                .hoverEvent(HoverEvent.showText(Component.text("Click to view " + nation.getName() + "'s rules")))
                .clickEvent(ClickEvent.runCommand("/nationrules " + nation.getName()));

        // The buttons are appended in a fixed order: Laws, Stability Vote, UN Congress, Rules. The
        // whole line is stored under "nation_politics".
        event.getStatusScreen().addComponentOf("nation_politics", info.append(lawsBtn).append(stabBtn).append(congressBtn).append(rulesBtn));
    }

    /**
     * Each lifecycle handler writes one chronicle entry with a category string ("Founding",
     * "Fall", "Empire", "Collapse"). The category string and message are fixed per event type.
     */
    @EventHandler
    public void onNewTown(NewTownEvent event) {
        chronicleManager.logEvent("Founding", "The town of " + event.getTown().getName() + " was founded!");
    }

    /**
     * The delete events supply the name as a string, and that string is what goes into the entry
     * text.
     */
    @EventHandler
    public void onDeleteTown(DeleteTownEvent event) {
        chronicleManager.logEvent("Fall", "The town of " + event.getTownName() + " has fallen into ruins.");
    }

    @EventHandler
    public void onNewNation(NewNationEvent event) {
        chronicleManager.logEvent("Empire", "The nation of " + event.getNation().getName() + " was proclaimed!");
    }

    @EventHandler
    public void onDeleteNation(DeleteNationEvent event) {
        chronicleManager.logEvent("Collapse", "The nation of " + event.getNationName() + " was dissolved.");
    }

    /**
     * Every player click first goes to the admin dashboard, whether or not a GUI from this plugin
     * is open. The rest runs only when the clicked view's top inventory is the very instance
     * recorded in the player's GuiContext. The comparison is by reference, so an inventory that
     * merely looks the same will not match.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        plugin.getAdminDashboard().handleClick(event);
        GuiManager.GuiContext ctx = guiManager.openGuis.get(player.getUniqueId());
        // A missing context, or a top inventory that differs from the recorded one, means the
        // click belongs to some other GUI and is left untouched.
        if (ctx == null || event.getView().getTopInventory() != ctx.inventory()) return;

        // The click is cancelled before the empty-slot check. Clicks on empty slots or in the
        // player's own inventory below therefore also cannot move items while a plugin GUI is
        // open.
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        // Raw slots number the top inventory from 0 upward and continue into the bottom inventory,
        // so top-inventory slot ranges can be tested directly.
        int slot = event.getRawSlot();

        switch (ctx.guiType()) {
            case "RULES" -> {
                // Slot 31 is the "add rule" button, available only to editors. The default cap of
                // 27 equals the 27 rule slots, 0 to 26, tested for deletion below.
                if (slot == 31 && ctx.canEdit()) {
                    int max = plugin.getConfig().getInt("rules.max-rules-per-region", 27);
                    if (dataManager.getRules(ctx.regionType(), ctx.targetUuid()).size() >= max) {
                        player.sendMessage("§cMaximum number of rules reached!");
                        return;
                    }
                    // The inventory is closed before the pending input is stored, so the player's
                    // next chat message is captured by onChatRuleInput. Clicking again before
                    // typing replaces the earlier pending entry, because the map is keyed by
                    // player UUID.
                    player.closeInventory();
                    guiManager.pendingRuleInputs.put(player.getUniqueId(), new GuiManager.PendingRuleInput(ctx.regionType(), ctx.targetUuid(), ctx.targetName()));
                    player.sendMessage("§aType the new rule in chat (or type 'cancel' to abort):");
                    return;
                }
                // Right-clicking a rule slot deletes the rule at that index, and the message shows
                // it 1-based (slot 4 is reported as "Rule #5"). The GUI is reopened so the
                // remaining rules shift into place.
                if (slot >= 0 && slot < 27 && ctx.canEdit() && event.getClick() == ClickType.RIGHT) {
                    dataManager.removeRule(ctx.regionType(), ctx.targetUuid(), slot);
                    player.sendMessage("§cRule #" + (slot + 1) + " deleted.");
                    guiManager.openRulesGui(player, ctx.regionType(), ctx.targetUuid(), ctx.targetName(), true);
                }
            }
            case "IDEOLOGY" -> {
                if (!ctx.canEdit()) return;
                // The nine ideologies sit at columns 0, 4 and 8 of the first three rows. For
                // example, slot 13 is row 1, column 4, giving LIBERALISM. Any other slot yields
                // null and the click does nothing.
                Ideology chosen = switch (slot) {
                    case 0  -> Ideology.COMMUNISM;
                    case 4  -> Ideology.DEMOCRACY;
                    case 8  -> Ideology.ULTRANATIONALISM;
                    case 9  -> Ideology.SOCIALISM;
                    case 13 -> Ideology.LIBERALISM;
                    case 17 -> Ideology.FASCISM;
                    case 18 -> Ideology.ANARCHISM;
                    case 22 -> Ideology.REPUBLIC;
                    case 26 -> Ideology.CONSERVATISM;
                    default -> null;
                };
                // The ideology is saved even if the nation cannot be resolved. In that case no
                // chronicle entry is written and the sub-ideology picker is not opened, but the
                // confirmation message is still sent.
                if (chosen != null) {
                    dataManager.setIdeology(ctx.targetUuid(), chosen);
                    Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                    if (nation != null) {
                        chronicleManager.logEvent("Ideology", nation.getName() + " adopted " + chosen.getDisplayName() + ".");
                        // Cascade straight into the sub-ideology selection picker
                        guiManager.openSubIdeologyGui(player, nation, true);
                    }
                    player.sendMessage("§aNation ideology updated to §e" + chosen.getDisplayName() + "§a!");
                }
            }
            case "SUBIDEOLOGY" -> {
                // The choices come from the currently stored parent ideology, which the IDEOLOGY
                // case just updated. The picker therefore lists sub-ideologies of the newly chosen
                // ideology.
                if (!ctx.canEdit()) return;
                Ideology parent = dataManager.getIdeology(ctx.targetUuid());
                List<SubIdeology> choices = SubIdeology.forParent(parent);
                // One choice per row of nine slots, in list order. For example, slot 20 gives
                // index 2, the third choice. A row beyond the list size is ignored by the bounds
                // check below.
                int choiceIndex = slot / 9;
                if (choiceIndex >= 0 && choiceIndex < choices.size()) {
                    SubIdeology chosen = choices.get(choiceIndex);
                    dataManager.setSubIdeology(ctx.targetUuid(), chosen);
                    Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                    if (nation != null) {
                        chronicleManager.logEvent("Ideology", nation.getName() + " adopted the " + chosen.getDisplayName() + " sub-ideology.");
                    }
                    player.sendMessage("§aNation sub-ideology updated to §e" + chosen.getDisplayName() + "§a.");
                    player.closeInventory();
                }
            }
            // With ranked voting enabled, slots 45, 46 and 49 are control buttons and candidate
            // heads build a pending ballot. With it disabled, clicking a head casts a single vote
            // at once.
            case "VOTE" -> {
                boolean rankedVoting = plugin.getConfig().getBoolean("elections.ranked-voting", false);

                // Withdrawing clears both the stored vote and any unsubmitted ranking held by the
                // GUI manager.
                if (rankedVoting && slot == 45) {
                    dataManager.withdrawVote(ctx.targetUuid(), player.getUniqueId());
                    guiManager.clearPendingRankedBallot(player.getUniqueId());
                    player.closeInventory();
                    player.sendMessage("§aYour election ballot has been withdrawn.");
                    return;
                }

                // Only the pending ranking is cleared; any previously submitted ballot stays. The
                // GUI is reopened so the head markers are refreshed.
                if (rankedVoting && slot == 46) {
                    guiManager.resetPendingRankedBallot(player.getUniqueId());
                    player.sendMessage("§eYour current ballot ranking has been cleared.");
                    Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                    if (nation != null) {
                        guiManager.openVoteGui(player, nation);
                    }
                    return;
                }

                // The ballot is submitted in the order returned by the GUI manager, and at least
                // one preference is required. The pending ballot is cleared only after
                // castRankedVote has been called.
                if (rankedVoting && slot == 49) {
                    List<UUID> ballot = guiManager.getPendingRankedBallot(player.getUniqueId());
                    if (ballot.isEmpty()) {
                        player.sendMessage("§cSelect at least one candidate preference first.");
                        return;
                    }

                    dataManager.castRankedVote(ctx.targetUuid(), player.getUniqueId(), ballot);
                    guiManager.clearPendingRankedBallot(player.getUniqueId());
                    player.closeInventory();
                    player.sendMessage("§aYour ranked ballot has been submitted with §e" + ballot.size() + " §apreference(s).");
                    return;
                }

                // Candidates are recognised by their skull's owning player, so clicks on other
                // items in the vote GUI do nothing. A head without an owning player is also
                // ignored.
                if (event.getCurrentItem().getItemMeta() instanceof SkullMeta skullMeta) {
                    OfflinePlayer target = skullMeta.getOwningPlayer();
                    if (target != null) {
                        if (rankedVoting) {
                            // toggleRankedPreference returns true when the candidate was added and
                            // false when removed. The GUI is then reopened to show the updated
                            // ranking.
                            boolean added = guiManager.toggleRankedPreference(player.getUniqueId(), target.getUniqueId());
                            player.sendMessage(added
                                    ? "§aAdded §e" + target.getName() + " §aas a preference."
                                    : "§eRemoved §6" + target.getName() + " §efrom your preferences.");

                            Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                            if (nation != null) {
                                guiManager.openVoteGui(player, nation);
                            }
                            return;
                        }

                        dataManager.castVote(ctx.targetUuid(), player.getUniqueId(), target.getUniqueId());
                        player.sendMessage("§aYou voted for §e" + target.getName() + "§a!");
                        player.closeInventory();
                    }
                }
            }
            // There is no canEdit check here, so any player with this GUI open can vote. Slot 11
            // records an approving vote and slot 15 a disapproving one. After voting, the GUI is
            // reopened with freshly computed stability, the effective deposit tax and the chosen
            // label.
            case "STABILITY" -> {
                Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                if (nation == null) return;

                if (slot == 11) {
                    dataManager.setCitizenVote(nation.getUUID(), player.getUniqueId(), true);
                    player.sendMessage("§aYou voted to §lAPPROVE §a(Loyalist) of " + nation.getName() + ".");
                    guiManager.openStabilityGui(player, nation, stabilityManager.getNationStability(nation), stabilityManager.getEffectiveDepositTax(nation), "APPROVE");
                } else if (slot == 15) {
                    // Active laws are stored by enum name, so CENSORSHIP is matched by name(). It
                    // blocks only disapproving votes; approving ones are still accepted.
                    if (dataManager.getActiveLawNames(nation.getUUID()).contains(NationalLaw.CENSORSHIP.name())) {
                        player.sendMessage("§c[State Censorship] Active national censorship prevents registering dissident votes!");
                        return;
                    }
                    dataManager.setCitizenVote(nation.getUUID(), player.getUniqueId(), false);
                    player.sendMessage("§cYou voted to §lDISAPPROVE §c(Dissident) of " + nation.getName() + ".");
                    guiManager.openStabilityGui(player, nation, stabilityManager.getNationStability(nation), stabilityManager.getEffectiveDepositTax(nation), "DISAPPROVE");
                }
            }
            case "LAWS" -> {
                if (!ctx.canEdit()) return;
                Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                if (nation == null) return;

                // The laws sit in two groups of three, at slots 10 to 12 and 14 to 16. Slot 13 and
                // all other slots map to null and are ignored.
                NationalLaw clickedLaw = switch (slot) {
                    case 10 -> NationalLaw.MARTIAL_LAW;
                    case 11 -> NationalLaw.DESPERATE_MEASURES;
                    case 12 -> NationalLaw.WAR_ECONOMY;
                    case 14 -> NationalLaw.FORCED_CONSCRIPTION;
                    case 15 -> NationalLaw.AGRICULTURAL_SUBSIDIES;
                    case 16 -> NationalLaw.CENSORSHIP;
                    default -> null;
                };

                if (clickedLaw != null) {
                    // toggleLaw returns the message to show. The law cap is then recomputed from
                    // the war state, with defaults of 2 at war and 1 in peace, and the GUI is
                    // reopened with that cap.
                    player.sendMessage(lawManager.toggleLaw(nation, clickedLaw));
                    boolean atWar = lawManager.isNationAtWar(nation);
                    int max = atWar ? plugin.getConfig().getInt("laws.max-laws-war", 2) : plugin.getConfig().getInt("laws.max-laws-peace", 1);
                    guiManager.openLawsGui(player, nation, true, atWar, max);
                }
            }
            case "CHRONICLE" -> {
                // Filter row at slots 45-50: each button re-opens the GUI with a category filter.
                if (slot >= 45 && slot <= 50) {
                    // Slot 45 falls through to the default and clears the filter by passing "all".
                    String filter = switch (slot) {
                        case 46 -> "nation";
                        case 47 -> "election";
                        case 48 -> "war";
                        case 49 -> "law";
                        case 50 -> "treaty";
                        default -> "all";
                    };
                    guiManager.openChronicleGui(player, filter);
                    return;
                }
                // Generate newspaper book
                if (slot == 51) {
                    player.closeInventory();
                    chronicleManager.giveNewspaperBook(player, null);
                    return;
                }
                // Clicking a chronicle entry echoes it in chat, clickable to filter by its category
                if (slot >= 0 && slot < 45 && event.getCurrentItem().getItemMeta().lore() != null && !event.getCurrentItem().getItemMeta().lore().isEmpty()) {
                    // Only the first lore line is used. It is converted to plain text and echoed
                    // with a click action that filters the chronicle by the category
                    // ChronicleManager.filterForEntry derives from that text.
                    String entry = PlainTextComponentSerializer.plainText().serialize(event.getCurrentItem().getItemMeta().lore().get(0));
                    player.sendMessage(Component.text(entry).clickEvent(ClickEvent.runCommand("/chronicle filter " + ChronicleManager.filterForEntry(entry))));
                }
            }
            case "PROVINCES" -> {
                Nation nation = TownyAPI.getInstance().getNation(ctx.targetUuid());
                if (nation == null) return;
                // For this GUI type the context's regionType field carries the page number as a
                // string. The slot layout uses 45 entries per page, with 45 as Prev and 53 as
                // Next.
                int page = Integer.parseInt(ctx.regionType());
                // Prev is ignored on page 0, so the page never goes negative.
                if (slot == 45 && page > 0) { // Prev
                    guiManager.openProvinceGui(player, nation, page - 1);
                } else if (slot == 53) { // Next
                    guiManager.openProvinceGui(player, nation, page + 1);
                } else if (slot >= 0 && slot < 45) {
                    List<String> provinces = dataManager.getProvinceNames(nation.getUUID());
                    // Entries are paged 45 at a time. For example, page 2, slot 3 gives index 93.
                    // Slots past the end of the list on the last page fall outside the list and
                    // are ignored.
                    int index = (page * 45) + slot;
                    if (index < provinces.size()) {
                        provinceManager.sendProvinceStatusScreen(player, nation, provinces.get(index));
                    }
                }
            }
            // The clicking player's own nation is looked up here, not the context's target. It may
            // be null for players without a town or nation.
            case "CONGRESS" -> {
                Resident res = TownyAPI.getInstance().getResident(player);
                Nation nation = res != null ? res.getNationOrNull() : null;

                // The warp button closes the GUI before teleporting, and it works for any player
                // regardless of nation.
                if (slot == 22) {
                    player.closeInventory();
                    Location warp = congressManager.getCongressWarp();
                    if (warp == null) {
                        player.sendMessage("§cServer staff have not set the UN Assembly warp yet!");
                        return;
                    }
                    player.teleport(warp);
                    player.sendMessage("§b[World Congress] §aWelcome to the United Nations Assembly Building!");
                } else if (slot == 11 || slot == 15) {
                    // Voting needs both a nation and edit rights from the context. castVote
                    // receives true for slot 11 and false for slot 15 and returns the message to
                    // send, after which the GUI is reopened.
                    if (nation == null || !ctx.canEdit()) {
                        player.sendMessage("§cOnly a Nation Leader can vote in the World Congress.");
                        return;
                    }
                    player.sendMessage(congressManager.castVote(player, nation, slot == 11));
                    guiManager.openCongressGui(player, nation, true, congressManager);
                }
            }
        }
    }

    /**
     * The context is removed only when the closing inventory is the one it records. This keeps a
     * context that points to a different inventory, such as one registered for a newly opened GUI,
     * from being dropped.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        GuiManager.GuiContext ctx = guiManager.openGuis.get(event.getPlayer().getUniqueId());
        if (ctx != null && event.getInventory() == ctx.inventory()) {
            guiManager.openGuis.remove(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Runs at LOWEST so the capture cancels the message before later listeners handle it. remove()
     * both reads and consumes the pending entry, so only the first message after the click is
     * taken. Players without a pending entry chat normally.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChatRuleInput(AsyncChatEvent event) {
        Player player = event.getPlayer();
        GuiManager.PendingRuleInput pending = guiManager.pendingRuleInputs.remove(player.getUniqueId());
        if (pending == null) return;

        event.setCancelled(true);
        // The text is trimmed before the cancel check and the length limit. "Cancel" in any letter
        // case aborts, and the pending entry is already gone, so nothing is stored.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        if (text.equalsIgnoreCase("cancel")) {
            player.sendMessage("§cRule creation cancelled.");
            return;
        }

        int maxLen = plugin.getConfig().getInt("rules.max-rule-length", 120);
        // Longer text is cut, not rejected. With the default of 120, a 150-character message keeps
        // its first 120 characters.
        if (text.length() > maxLen) text = text.substring(0, maxLen);

        dataManager.addRule(pending.type(), pending.targetUuid(), text);
        player.sendMessage("§aAdded rule to " + pending.targetName() + ": §f" + text);
    }

    /**
     * Splits the command on runs of spaces into a root, a subcommand and arguments. Commands with
     * fewer than two tokens, or from players outside a nation, pass through untouched, and that
     * includes the deposit tax below.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String[] parts = event.getMessage().trim().split(" +");
        if (parts.length < 2) return;

        String root = parts[0].toLowerCase();
        String sub = parts[1].toLowerCase();

        Player player = event.getPlayer();
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null || !resident.hasNation()) return;
        
        Nation nation = resident.getNationOrNull();
        if (nation == null) return;

        // War-like subcommands are siege, war and enemy under the SiegeWar and nation roots. The
        // vassal block applies when the setting is on (default true), the nation has an overlord,
        // and its autonomy is anything other than AUTONOMOUS in any letter case.
        if ((root.equals("/sw") || root.equals("/siegewar") || root.equals("/n") || root.equals("/nation"))
                && (sub.equals("siege") || sub.equals("war") || sub.equals("enemy"))) {
            if (plugin.getConfig().getBoolean("vassalage.block-independent-wars", true)
                    && dataManager.getOverlord(nation.getUUID()) != null
                    && !"AUTONOMOUS".equalsIgnoreCase(dataManager.getVassalAutonomy(nation.getUUID()))) {
                event.setCancelled(true);
                player.sendMessage("§c[Vassalage] Vassal states cannot declare independent wars or sieges!");
                return;
            }
            
            // The third token is treated as the target nation's name. NAP, CEASEFIRE and PEACE are
            // checked in that order, and the first active one cancels the command and reports a
            // breach against the issuing nation.
            if (parts.length >= 3) {
                Nation target = TownyAPI.getInstance().getNation(parts[2]);
                if (target != null) {
                    List<TreatyManager.TreatyType> activeTreaties = List.of(
                            TreatyManager.TreatyType.NAP,
                            TreatyManager.TreatyType.CEASEFIRE,
                            TreatyManager.TreatyType.PEACE
                    );
                    for (TreatyManager.TreatyType type : activeTreaties) {
                        if (treatyManager.hasActiveTreaty(nation.getUUID(), target.getUUID(), type)) {
                            event.setCancelled(true);
                            treatyManager.reportBreach(nation, target, type);
                            player.sendMessage("§c[Treaty] Hostile action blocked by active " + type.getDisplayName() + " with " + target.getName() + ".");
                            return;
                        }
                    }
                }
            }
        }

        // Both the bare and the towny:-namespaced command forms are recognised for nation and town
        // deposits.
        boolean isNationDeposit = (root.equals("/n") || root.equals("/nation") || root.equals("/towny:n") || root.equals("/towny:nation")) && sub.equals("deposit");
        boolean isTownDeposit = (root.equals("/t") || root.equals("/town") || root.equals("/towny:t") || root.equals("/towny:town")) && sub.equals("deposit");

        // Nation deposits are always taxed at the effective deposit tax. Town deposits are taxed
        // at the same rate only while the player's nation stability is below 50. A zero rate
        // leaves the command to Towny.
        if (parts.length >= 3 && (isNationDeposit || isTownDeposit)) {
            double stability = stabilityManager.getNationStability(nation);
            double taxPercent = 0.0;

            if (isNationDeposit) {
                taxPercent = stabilityManager.getEffectiveDepositTax(nation);
            } else if (stability < 50.0) {
                taxPercent = stabilityManager.getEffectiveDepositTax(nation);
            }

            if (taxPercent > 0.0) {
                double amount;
                try {
                    // A non-numeric amount returns without cancelling, so Towny handles the
                    // command and reports the error itself. The same applies to zero or negative
                    // amounts below.
                    amount = Double.parseDouble(parts[2]);
                } catch (NumberFormatException e) {
                    return;
                }

                if (amount <= 0) return;
                // From here the deposit is performed by this handler, so the command is cancelled
                // to keep Towny from depositing the money a second time.
                event.setCancelled(true);

                if (!resident.getAccount().canPayFromHoldings(amount)) {
                    player.sendMessage("§cYou do not have enough money to deposit $" + amount);
                    return;
                }

                // For example, a deposit of 1000 at 10% tax gives taxAmount 100 and netDeposit
                // 900. The resident pays the full 1000, and the 100 is not credited to any account
                // here.
                double taxAmount = amount * (taxPercent / 100.0);
                double netDeposit = amount - taxAmount;

                resident.getAccount().withdraw(amount, "Deposit with political/stability tax");
                if (isNationDeposit) {
                    nation.getAccount().deposit(netDeposit, "Nation deposit after tax");
                    player.sendMessage(String.format("§aDeposited §e$%.2f §ainto §b%s §7(§c%.0f%% Tax: $%.2f removed§7).",
                            netDeposit, nation.getName(), taxPercent, taxAmount));
                } else {
                    if (resident.hasTown()) {
                        Town town = resident.getTownOrNull();
                        if (town != null) {
                            town.getAccount().deposit(netDeposit, "Town deposit after instability tax");
                            player.sendMessage(String.format("§aDeposited §e$%.2f §ainto §b%s §7(§c%.0f%% Instability Tax: $%.2f removed§7).",
                                    netDeposit, town.getName(), taxPercent, taxAmount));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same treaty list as the command check, but at Towny's own enemy-add step, so it
     * also covers paths that do not go through the intercepted commands. A war is logged and
     * mutual defence triggered only when no treaty blocks it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onNationEnemy(NationPreAddEnemyEvent event) {
        Nation attacker = event.getNation();
        Nation defender = event.getEnemy();
        
        List<TreatyManager.TreatyType> activeTreaties = List.of(
                TreatyManager.TreatyType.NAP,
                TreatyManager.TreatyType.CEASEFIRE,
                TreatyManager.TreatyType.PEACE
        );
        
        for (TreatyManager.TreatyType type : activeTreaties) {
            if (treatyManager.hasActiveTreaty(attacker.getUUID(), defender.getUUID(), type)) {
                event.setCancelled(true);
                event.setCancelMessage("Active " + type.getDisplayName() + " forbids declaring war on " + defender.getName() + "!");
                treatyManager.reportBreach(attacker, defender, type);
                return;
            }
        }

        // Log declaration of war in Chronicle
        chronicleManager.logEvent("War", attacker.getName() + " declared war on " + defender.getName() + "!");

        // Trigger Mutual Defense for the defender's treaty partners
        treatyManager.triggerMutualDefense(defender, attacker);
    }

    /**
     * An alliance is refused when either nation's ideology has canAlly() false. The check is
     * symmetric and does not depend on which nation proposed it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onNationAlly(NationPreAddAllyEvent event) {
        Ideology i1 = dataManager.getIdeology(event.getNation().getUUID());
        Ideology i2 = dataManager.getIdeology(event.getAlly().getUUID());
        if (!i1.canAlly() || !i2.canAlly()) {
            event.setCancelled(true);
            event.setCancelMessage("One of the nations follows an ideology that forbids alliances!");
        }
    }

    /**
     * Returns true only when the location is claimed land of another nation, no OPEN_BORDERS
     * treaty links the two nations, and the land's nation embargoes the player's nation. When the
     * allied-territory option is on (default true), an embargo by any ally of the land's nation
     * also counts. A null location, a player without a nation, wilderness or nationless towns all
     * give false.
     */
    private boolean isLocationEmbargoedFor(Player player, Location loc) {
        if (loc == null) return false;
        Resident playerRes = TownyAPI.getInstance().getResident(player);
        if (playerRes == null || !playerRes.hasNation()) return false;
        Nation playerNation = playerRes.getNationOrNull();
        if (playerNation == null) return false;

        TownBlock tb = TownyAPI.getInstance().getTownBlock(loc);
        if (tb == null || !tb.hasTown()) return false;
        Town landTown = tb.getTownOrNull();
        if (landTown == null || !landTown.hasNation()) return false;
        Nation landNation = landTown.getNationOrNull();
        if (landNation == null || landNation.equals(playerNation)) return false;

        // OPEN_BORDERS treaty grants access
        if (dataManager.hasActiveTreaty(playerNation.getUUID(), landNation.getUUID(), "OPEN_BORDERS")) return false;

        // Verify Trade Embargo
        if (dataManager.isEmbargoedBy(landNation.getUUID(), playerNation.getUUID())) return true;

        // Transitive check if enabled in config
        if (plugin.getConfig().getBoolean("embargoes.enforce-in-allied-territory", true)) {
            for (Nation ally : landNation.getAllies()) {
                if (dataManager.isEmbargoedBy(ally.getUUID(), playerNation.getUUID())) return true;
            }
        }
        return false;
    }

    /**
     * The sub-plot check covers any interaction with a clicked block in town land and returns
     * early once it blocks. The embargo check then applies only to left or right clicks on signs
     * or containers, and only while embargoes.block-chest-shops is on (default true).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        org.bukkit.block.Block block = event.getClickedBlock();
        if (block == null) return;

        // 1. 3D Sub-Plots Protection
        TownBlock tb = TownyAPI.getInstance().getTownBlock(block.getLocation());
        if (tb != null && tb.hasTown()) {
            Town town = tb.getTownOrNull();
            if (town != null) {
                if (!subPlotManager.canAccessLocation(event.getPlayer(), town, block.getLocation())) {
                    event.setCancelled(true);
                    event.getPlayer().sendMessage("§c[3D Sub-Plot] You do not hold the lease/ownership for this sub-plot!");
                    return;
                }
            }
        }

        // 2. Trade Embargo Protection
        if (!plugin.getConfig().getBoolean("embargoes.block-chest-shops", true)) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        if (!(block.getState() instanceof Sign || block.getState() instanceof org.bukkit.block.Container)) return;

        if (isLocationEmbargoedFor(event.getPlayer(), block.getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§c[Embargo] Trade sanctions block your nation from using shops or containers here!");
        }
    }

    /**
     * Runs at HIGH, before the assembly break handler at HIGHEST. A break cancelled here is
     * skipped there because of ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSubPlotBreak(org.bukkit.event.block.BlockBreakEvent event) {
        TownBlock tb = TownyAPI.getInstance().getTownBlock(event.getBlock().getLocation());
        if (tb != null && tb.hasTown()) {
            Town town = tb.getTownOrNull();
            if (town != null) {
                if (!subPlotManager.canAccessLocation(event.getPlayer(), town, event.getBlock().getLocation())) {
                    event.setCancelled(true);
                    event.getPlayer().sendMessage("§c[3D Sub-Plot] You cannot break blocks inside someone else's 3D sub-plot!");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSubPlotPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        TownBlock tb = TownyAPI.getInstance().getTownBlock(event.getBlock().getLocation());
        if (tb != null && tb.hasTown()) {
            Town town = tb.getTownOrNull();
            if (town != null) {
                if (!subPlotManager.canAccessLocation(event.getPlayer(), town, event.getBlock().getLocation())) {
                    event.setCancelled(true);
                    event.getPlayer().sendMessage("§c[3D Sub-Plot] You cannot place blocks inside someone else's 3D sub-plot!");
                }
            }
        }
    }

    /**
     * Checks the destination of any teleport cause against the same embargo rules used for shops.
     * It is gated by embargoes.block-spawns-and-teleports (default true).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEmbargoTeleport(PlayerTeleportEvent event) {
        if (!plugin.getConfig().getBoolean("embargoes.block-spawns-and-teleports", true)) return;
        if (isLocationEmbargoedFor(event.getPlayer(), event.getTo())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§c[Embargo] Trade sanctions prevent you from teleporting into embargoed territory!");
        }
    }

    /**
     * Only ageable blocks in town land are affected. The bonus is a percentage chance of advancing
     * one extra growth stage on top of the natural step, capped at the maximum age.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCropGrow(BlockGrowEvent event) {
        org.bukkit.block.data.BlockData data = event.getNewState().getBlockData();
        if (!(data instanceof org.bukkit.block.data.Ageable)) return;

        TownBlock tb = TownyAPI.getInstance().getTownBlock(event.getBlock().getLocation());
        if (tb == null || !tb.hasTown()) return;
        Town town = tb.getTownOrNull();
        if (town == null) return;

        double bonus = 0.0;
        if (town.hasNation()) {
            Nation nation = town.getNationOrNull();
            if (nation != null) {
                // The ideology and each recognised active law add their crop bonus. Law names that
                // NationalLaw.fromString cannot resolve are skipped.
                bonus += dataManager.getIdeology(nation.getUUID()).getCropGrowthBonus();
                for (String lawName : dataManager.getActiveLawNames(nation.getUUID())) {
                    NationalLaw law = NationalLaw.fromString(lawName);
                    if (law != null) bonus += law.getCropGrowthBonus();
                }
            }
        }
        if (congressManager.getActiveResolution() == CongressManager.ResolutionEffect.AGRICULTURAL_RELIEF) {
            bonus += 15.0;
        }
        if (bonus > 0.0) {
            // For example, an ideology bonus of 10, a law bonus of 5 and no resolution give bonus
            // 15, so a roll below 0.15 adds a stage (a 15% chance). A bonus of 100 or more always
            // adds one, and a zero or negative total never does.
            if (ThreadLocalRandom.current().nextDouble() < (bonus / 100.0)) {
                org.bukkit.block.data.Ageable ageable = (org.bukkit.block.data.Ageable) data;
                ageable.setAge(Math.min(ageable.getAge() + 1, ageable.getMaximumAge()));
                event.getNewState().setBlockData(ageable);
            }
        }
    }

    /**
     * Any entity-on-entity damage to an entity inside the assembly is cancelled, whoever the
     * attacker is. Otherwise a player attacker, direct or through a projectile they shot, has
     * their damage scaled by a summed percentage.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMilitaryDamage(EntityDamageByEntityEvent event) {
        if (congressManager.isInsideAssembly(event.getEntity().getLocation())) {
            event.setCancelled(true);
            return;
        }

        Player attacker = null;
        if (event.getDamager() instanceof Player) {
            attacker = (Player) event.getDamager();
        } else if (event.getDamager() instanceof org.bukkit.entity.Projectile) {
            org.bukkit.entity.Projectile proj = (org.bukkit.entity.Projectile) event.getDamager();
            if (proj.getShooter() instanceof Player) {
                attacker = (Player) proj.getShooter();
            }
        }
        if (attacker == null) return;

        Resident resident = TownyAPI.getInstance().getResident(attacker);
        // Attackers without a Towny resident record return here, so even the ARMS_CONTROL
        // reduction is not applied to them.
        if (resident == null) return;

        double bonusPercent = 0.0;

        Nation nation = resident.getNationOrNull();
        if (nation != null) {
            Ideology ideology = dataManager.getIdeology(nation.getUUID());
            double idBonus = ideology.getMilitaryDamageBonus();

            // Fascism's bonus is granted only to residents holding at least one nation rank listed
            // under ideologies.fascism.eligible-ranks. An empty or missing list gives no bonus.
            // Every other ideology's bonus applies to all members.
            if (ideology == Ideology.FASCISM) {
                List<String> validRanks = plugin.getConfig().getStringList("ideologies.fascism.eligible-ranks");
                boolean isEligible = validRanks.stream().anyMatch(resident::hasNationRank);
                if (isEligible) {
                    bonusPercent += idBonus;
                }
            } else {
                bonusPercent += idBonus;
            }

            // Add active law military bonuses
            for (String lawName : dataManager.getActiveLawNames(nation.getUUID())) {
                NationalLaw law = NationalLaw.fromString(lawName);
                if (law != null) bonusPercent += law.getMilitaryDamageBonus();
            }
            // The conscription bonus is returned as a fraction and converted to percentage points,
            // so 0.05 adds 5.
            bonusPercent += plugin.getConscriptionManager().getCombatDamageBonus(nation.getUUID().toString()) * 100.0;
        }

        if (congressManager.getActiveResolution() == CongressManager.ResolutionEffect.ARMS_CONTROL) {
            bonusPercent -= 10.0;
        }

        if (bonusPercent != 0.0) {
            // For example, bonusPercent 20 on 10 damage gives 12. With ARMS_CONTROL active and no
            // other bonus, the total is -10 and 10 damage becomes 9. Whenever damage is adjusted
            // it is kept at 0.5 or more.
            event.setDamage(Math.max(0.5, event.getDamage() * (1.0 + bonusPercent / 100.0)));
        }
    }

    /**
     * Starts from 1.0, multiplies by the nation ideology's upkeep multiplier, then adds each
     * recognised law's offset from 1.0. An active UPKEEP_REFORM resolution subtracts 0.15, and the
     * result is clamped at zero. Towns outside a nation are affected only by the resolution.
     */
    @EventHandler
    public void onTownUpkeep(TownUpkeepCalculationEvent event) {
        Town town = event.getTown();
        double mult = 1.0;
        if (town.hasNation()) {
            Nation nation = town.getNationOrNull();
            if (nation != null) {
                mult *= dataManager.getIdeology(nation.getUUID()).getUpkeepMultiplier();
                for (String lawName : dataManager.getActiveLawNames(nation.getUUID())) {
                    NationalLaw law = NationalLaw.fromString(lawName);
                    // Law multipliers combine additively. For example, an ideology multiplier of
                    // 1.2 plus laws of 1.1 and 0.9 gives 1.2 + 0.1 - 0.1 = 1.2. With UPKEEP_REFORM
                    // that becomes 1.05, so an upkeep of 100 becomes 105.
                    if (law != null) mult += (law.getUpkeepMultiplier() - 1.0);
                }
            }
        }
        if (congressManager.getActiveResolution() == CongressManager.ResolutionEffect.UPKEEP_REFORM) {
            mult -= 0.15;
        }
        event.setUpkeep(Math.max(0.0, event.getUpkeep() * mult));
    }

    /**
     * Nation upkeep uses the same rule as towns but starts directly from the ideology multiplier.
     * For example, an ideology of 0.9 and one law of 1.2 give 1.1, which with UPKEEP_REFORM
     * becomes 0.95.
     */
    @EventHandler
    public void onNationUpkeep(NationUpkeepCalculationEvent event) {
        Nation nation = event.getNation();
        Ideology ideology = dataManager.getIdeology(nation.getUUID());
        double mult = ideology.getUpkeepMultiplier();
        for (String lawName : dataManager.getActiveLawNames(nation.getUUID())) {
            NationalLaw law = NationalLaw.fromString(lawName);
            if (law != null) mult += (law.getUpkeepMultiplier() - 1.0);
        }
        if (congressManager.getActiveResolution() == CongressManager.ResolutionEffect.UPKEEP_REFORM) {
            mult -= 0.15;
        }
        event.setUpkeep(Math.max(0.0, event.getUpkeep() * mult));
    }
}
