/*
 * Turns every plugin command into calls on the shared managers. onCommand handles the
 * "townypolitics" command first for any sender, console included. Every other command needs a
 * Player with a Towny resident record, and a switch on the lowercase registered name either runs a
 * short inline branch or hands off to one private handler per command. Each handler reads
 * positional arguments, checks nation or town membership and the leader or mayor role, parses
 * numbers inside NumberFormatException guards, and sends back the message string the manager
 * returns. The only state here is the manager references fixed at construction, plus the plugin,
 * which supplies config values and further managers through getters at call time.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One executor for all of the plugin's commands. Dispatch switches on Command.getName(), the
 * registered name, so every alias of a command reaches the same branch as its main name.
 */
public class CommandManager implements CommandExecutor {

    /**
     * Gives access to config.yml values and to the managers that are not injected here (admin
     * dashboard, map bridge, monuments, justice, research and the other expansion managers), each
     * fetched through a getter when its command runs.
     */
    private final TownyPolitics plugin;
    /**
     * Persistent store that many branches read and write directly, without a manager in between:
     * election votes and candidates, overlords and vassal settings, sub-plot price, mode and
     * rules, embargoes, the current season, congress schedule, alliance and bloc membership
     * lookups, and backups.
     */
    private final DataManager dataManager;
    /**
     * The manager references below are final and assigned once by the constructor. The handlers
     * call them with parsed arguments and relay the message each call returns.
     */
    private final GuiManager guiManager;
    private final ElectionManager electionManager;
    private final VassalManager vassalManager;
    private final StabilityManager stabilityManager;
    private final LawManager lawManager;
    private final ProvinceManager provinceManager;
    private final TreatyManager treatyManager;
    private final SubPlotManager subPlotManager;
    private final ChronicleManager chronicleManager;
    private final CongressManager congressManager;
    private final PoliticalManager politicalManager;
    private final ReferendumManager referendumManager;
    private final MartialLawManager martialLawManager;
    private final TradeRouteManager tradeRouteManager;
    private final ConquestManager conquestManager;
    private final PlotManager plotManager;
    private final TownManager townManager;
    private final WarManager warManager;
    private final SeasonManager seasonManager;
    private final GlobalEventManager globalEventManager;
    private final WorldWonderManager worldWonderManager;
    private final EmbassyManager embassyManager;
    private final SpyManager spyManager;
    private final MarketManager marketManager;
    private final InfrastructureManager infrastructureManager;
    private final TransportManager transportManager;
    private final CapitalProjectManager capitalProjectManager;
    private final AllianceManager allianceManager;
    private final ConscriptionManager conscriptionManager;
    private final CustomsManager customsManager;
    private final TradeBlocManager tradeBlocManager;
    private final PropagandaManager propagandaManager;
    private final ScandalManager scandalManager;
    private final ZoningManager zoningManager;
    private final ExileManager exileManager;
    private final HolidayManager holidayManager;
    private final MapBridge mapBridge;

    /**
     * Receives every manager already built by the plugin. No argument is checked here, so a null
     * manager only shows up as a NullPointerException when a command branch that uses it runs.
     */
    public CommandManager(TownyPolitics plugin, DataManager dataManager, GuiManager guiManager, 
                         ElectionManager electionManager, VassalManager vassalManager, 
                         StabilityManager stabilityManager, LawManager lawManager,
                         ProvinceManager provinceManager, TreatyManager treatyManager,
                         SubPlotManager subPlotManager, ChronicleManager chronicleManager,
                         CongressManager congressManager, PoliticalManager politicalManager,
                         ReferendumManager referendumManager, MartialLawManager martialLawManager,
                         TradeRouteManager tradeRouteManager, ConquestManager conquestManager,
                         PlotManager plotManager,
                         TownManager townManager,
                         WarManager warManager,
                         SeasonManager seasonManager,
                         GlobalEventManager globalEventManager,
                         WorldWonderManager worldWonderManager,
                         EmbassyManager embassyManager,
                         SpyManager spyManager,
                         MarketManager marketManager,
                         InfrastructureManager infrastructureManager,
                         TransportManager transportManager,
                         CapitalProjectManager capitalProjectManager,
                         AllianceManager allianceManager,
                         ConscriptionManager conscriptionManager,
                         CustomsManager customsManager,
                         TradeBlocManager tradeBlocManager,
                         PropagandaManager propagandaManager,
                         ScandalManager scandalManager,
                         ZoningManager zoningManager,
                         ExileManager exileManager,
                         HolidayManager holidayManager,
                         MapBridge mapBridge) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.guiManager = guiManager;
        this.electionManager = electionManager;
        this.vassalManager = vassalManager;
        this.stabilityManager = stabilityManager;
        this.lawManager = lawManager;
        this.provinceManager = provinceManager;
        this.treatyManager = treatyManager;
        this.subPlotManager = subPlotManager;
        this.chronicleManager = chronicleManager;
        this.congressManager = congressManager;
        this.politicalManager = politicalManager;
        this.referendumManager = referendumManager;
        this.martialLawManager = martialLawManager;
        this.tradeRouteManager = tradeRouteManager;
        this.conquestManager = conquestManager;
        this.plotManager = plotManager;
        this.townManager = townManager;
        this.warManager = warManager;
        this.seasonManager = seasonManager;
        this.globalEventManager = globalEventManager;
        this.worldWonderManager = worldWonderManager;
        this.embassyManager = embassyManager;
        this.spyManager = spyManager;
        this.marketManager = marketManager;
        this.infrastructureManager = infrastructureManager;
        this.transportManager = transportManager;
        this.capitalProjectManager = capitalProjectManager;
        this.allianceManager = allianceManager;
        this.conscriptionManager = conscriptionManager;
        this.customsManager = customsManager;
        this.tradeBlocManager = tradeBlocManager;
        this.propagandaManager = propagandaManager;
        this.scandalManager = scandalManager;
        this.zoningManager = zoningManager;
        this.exileManager = exileManager;
        this.holidayManager = holidayManager;
        this.mapBridge = mapBridge;
    }

    /**
     * Entry point for all commands. It returns true on every path, so Bukkit never falls back to
     * printing the command's usage text from plugin.yml. Wrong or missing arguments get this
     * class's own error messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercases the registered name so the switch below can compare against lowercase
        // literals whatever case plugin.yml declares.
        String cmd = command.getName().toLowerCase();
        // Checked before the Player test so the console can run the admin tools and read the help
        // list. handleTownyPoliticsCommand only needs a CommandSender.
        if (cmd.equals("townypolitics")) {
            handleTownyPoliticsCommand(sender, args);
            return true;
        }

        // Every other branch needs a Player. The handlers look up the Towny resident by player,
        // send player-only messages, open inventory GUIs, teleport, or use the player's location.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        // A player without a Towny resident record gets no reply at all. The command ends here and
        // still counts as handled.
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null) return true;

        switch (cmd) {
            case "townrules":
                // With an argument, the town is looked up by name. Without one, the resident's own
                // town is used. So a townless resident with no argument gets the same "Town not
                // found" message as a misspelt name.
                Town town = args.length > 0 ? TownyAPI.getInstance().getTown(args[0]) : resident.getTownOrNull();
                if (town == null) { player.sendMessage("§cTown not found."); return true; }
                // Edit rights are passed to the GUI only when the resident is a mayor and the town
                // shown is their own. A mayor opening another town's rules gets false here.
                boolean isMayor = resident.isMayor() && town.equals(resident.getTownOrNull());
                guiManager.openRulesGui(player, "town", town.getUUID(), town.getName(), isMayor);
                break;

            case "nationrules":
                // Same lookup rule as town rules: a named nation, or the resident's own nation
                // when no argument is given.
                Nation nation = args.length > 0 ? TownyAPI.getInstance().getNation(args[0]) : resident.getNationOrNull();
                if (nation == null) { player.sendMessage("§cNation not found."); return true; }
                // Leader rights count only for the resident's own nation, so a king viewing a
                // foreign nation's rules is passed false.
                boolean isKing = resident.isKing() && nation.equals(resident.getNationOrNull());
                guiManager.openRulesGui(player, "nation", nation.getUUID(), nation.getName(), isKing);
                break;

            case "ideology":
                // Both the sub-ideology subcommand and the GUI work on the resident's own nation
                // only, so nationless players stop here.
                Nation myNation = resident.getNationOrNull();
                if (myNation == null) { player.sendMessage("§cYou must belong to a nation."); return true; }
                // "/ideology sub" with no name shows the current choice and the options for the
                // nation's main ideology. "/ideology sub <name>" tries to switch. Any other first
                // word, or none, opens the ideology GUI.
                if (args.length > 0 && args[0].equalsIgnoreCase("sub")) {
                    if (args.length < 2) {
                        SubIdeology current = dataManager.getSubIdeology(myNation.getUUID());
                        player.sendMessage("§6Current sub-ideology: §e" + current.getDisplayName());
                        player.sendMessage("§7" + current.getDescription());
                        player.sendMessage("§eUsage: /ideology sub <sub-ideology>");
                        // The options come from SubIdeology.forParent of the nation's current
                        // ideology, so the list shown always matches the parent check applied when
                        // switching.
                        List<SubIdeology> options = SubIdeology.forParent(dataManager.getIdeology(myNation.getUUID()));
                        player.sendMessage("§7Available for " + dataManager.getIdeology(myNation.getUUID()).getDisplayName()
                            + ":" + options.stream().map(SubIdeology::getDisplayName).collect(java.util.stream.Collectors.joining(", ")));
                        break;
                    }
                    // fromString is treated as returning NONE for names it does not know. NONE is
                    // therefore refused as a choice and reported as unknown rather than selected.
                    SubIdeology selected = SubIdeology.fromString(args[1]);
                    if (selected == SubIdeology.NONE) {
                        player.sendMessage("§cUnknown sub-ideology.");
                        break;
                    }
                    // A sub-ideology can only be chosen under its own parent. For example, a
                    // nation whose ideology differs from the option's getParent() is refused even
                    // though the name is valid.
                    if (selected.getParent() != dataManager.getIdeology(myNation.getUUID())) {
                        player.sendMessage("§cThat sub-ideology does not match your nation's ideology.");
                        break;
                    }
                    // The role check is left to switchSubIdeology: the resident is passed along,
                    // and its returned message is shown whether the switch succeeded or not.
                    player.sendMessage(politicalManager.switchSubIdeology(myNation, resident, selected));
                    break;
                }
                // The GUI opens for any member. isKing() is passed so the GUI can decide whether
                // selection is allowed.
                guiManager.openIdeologyGui(player, myNation, resident.isKing());
                break;

            case "politics":
                handlePoliticsCommand(player, resident, args);
                break;

            case "nationvote":
                Nation voteNation = resident.getNationOrNull();
                if (voteNation == null) { player.sendMessage("§cYou are not in a nation."); return true; }
                // The active-election check runs before the withdraw branch, so ballots can only
                // be withdrawn while an election is running.
                if (!dataManager.isElectionActive(voteNation.getUUID())) {
                    player.sendMessage("§cYour nation does not have an active election right now.");
                    return true;
                }
                if (args.length > 0 && args[0].equalsIgnoreCase("withdraw")) {
                    // Withdrawing clears both the stored vote and any ranked ballot still being
                    // built in the GUI. Without the second call, a half-filled ranked ballot would
                    // stay attached to the player.
                    dataManager.withdrawVote(voteNation.getUUID(), player.getUniqueId());
                    guiManager.clearPendingRankedBallot(player.getUniqueId());
                    player.sendMessage("§aYour election ballot has been withdrawn.");
                    return true;
                }
                guiManager.openVoteGui(player, voteNation);
                break;

            case "electionterm":
                Nation termNation = resident.getNationOrNull();
                // Only the nation leader can change the term. A nationless resident fails the same
                // test and gets the same message.
                if (termNation == null || !resident.isKing()) { player.sendMessage("§cOnly a Nation Leader can change the election term."); return true; }
                // The interval can be changed once per nation. The check runs before argument
                // parsing, so a nation that used its change is refused even for a malformed
                // command.
                if (dataManager.hasChangedElectionInterval(termNation.getUUID())) { player.sendMessage("§cThis nation already used its one-time election duration change!"); return true; }
                if (args.length < 1) { player.sendMessage("§eUsage: /electionterm <days>"); return true; }
                try {
                    int days = Integer.parseInt(args[0]);
                    // Bounds come from config with defaults 7 and 90, and both ends are allowed.
                    // With the defaults, "/electionterm 7" and "/electionterm 90" pass and
                    // "/electionterm 5" is refused.
                    int min = plugin.getConfig().getInt("elections.min-allowed-days", 7);
                    int max = plugin.getConfig().getInt("elections.max-allowed-days", 90);
                    if (days < min || days > max) { player.sendMessage("§cMust be between " + min + " and " + max + " days."); return true; }
                    // setElectionIntervalDaysOnce stores the value. The broadcast tells the whole
                    // nation only after the store call.
                    dataManager.setElectionIntervalDaysOnce(termNation.getUUID(), days);
                    electionManager.broadcastNation(termNation, "§b[Elections] §eNation Leader §a" + player.getName() + " §eset the election interval to §b" + days + " days§e!");
                } catch (NumberFormatException e) { player.sendMessage("§cInvalid number."); }
                break;

            case "stability":
                Nation stabilityNation = resident.getNationOrNull();
                if (stabilityNation == null) { player.sendMessage("§cYou must belong to a nation."); return true; }
                // "leaderboard" prints the approval lines the stability manager builds. Any other
                // argument, or none, opens the stability GUI.
                if (args.length > 0 && args[0].equalsIgnoreCase("leaderboard")) {
                    stabilityManager.getApprovalLeaderboard(stabilityNation).forEach(player::sendMessage);
                    return true;
                }
                // The GUI receives values computed now: the nation's stability, its effective
                // deposit tax, and this player's own citizen vote. It shows them as of the moment
                // the command runs.
                guiManager.openStabilityGui(player, stabilityNation, stabilityManager.getNationStability(stabilityNation), stabilityManager.getEffectiveDepositTax(stabilityNation), dataManager.getCitizenVote(stabilityNation.getUUID(), player.getUniqueId()));
                break;

            case "laws":
                Nation lawsNation = resident.getNationOrNull();
                if (lawsNation == null) { player.sendMessage("§cYou must belong to a nation."); return true; }
                // The law cap depends on war state. With default config a nation at war may hold 2
                // laws and one at peace 1.
                boolean atWar = lawManager.isNationAtWar(lawsNation);
                int max = atWar ? plugin.getConfig().getInt("laws.max-laws-war", 2) : plugin.getConfig().getInt("laws.max-laws-peace", 1);
                // Any nation member can open the laws GUI. isKing() tells it whether the viewer
                // may change laws.
                guiManager.openLawsGui(player, lawsNation, resident.isKing(), atWar, max);
                break;

            case "chronicle":
                // "/chronicle book" hands out the newspaper book. With a page number that page is
                // asked for, and without one null is passed so the chronicle manager picks the
                // page itself.
                if (args.length > 0 && args[0].equalsIgnoreCase("book")) {
                    if (args.length > 1) {
                        try {
                            int page = Integer.parseInt(args[1]);
                            chronicleManager.giveNewspaperBook(player, page);
                        } catch (NumberFormatException e) {
                            player.sendMessage("§cInvalid page number.");
                        }
                    } else {
                        chronicleManager.giveNewspaperBook(player, null);
                    }
                } else if (args.length > 0 && args[0].equalsIgnoreCase("filter")) {
                    if (args.length < 2) {
                        player.sendMessage("§eUsage: /chronicle filter <all|nation|election|war|law|treaty>");
                        return true;
                    }
                    // Lowercased with Locale.ROOT so the filter compares the same way under any
                    // server locale.
                    String filter = args[1].toLowerCase(java.util.Locale.ROOT);
                    // Only the six listed filters reach the GUI. For example "War" becomes "war"
                    // and is accepted, while "trade" is refused.
                    if (!List.of("all", "nation", "election", "war", "law", "treaty").contains(filter)) {
                        player.sendMessage("§cUnknown chronicle filter.");
                        return true;
                    }
                    guiManager.openChronicleGui(player, filter);
                } else {
                    // With no subcommand, or an unknown one, the chronicle GUI opens without a
                    // filter argument.
                    guiManager.openChronicleGui(player);
                }
                break;

            // The commands from here on have their own handler, each receiving the already checked
            // player and resident plus the raw arguments.
            case "congress":
                handleCongressCommand(player, resident, args);
                break;

            case "subplot":
                handleSubPlotCommand(player, resident, args);
                break;

            case "province":
                handleProvinceCommand(player, resident, args);
                break;

            case "treaty":
                handleTreatyCommand(player, resident, args);
                break;

            case "vassal":
                handleVassalCommand(player, resident, args);
                break;

            case "embargo":
                handleEmbargoCommand(player, resident, args);
                break;

            case "referendum":
                handleReferendumCommand(player, resident, args);
                break;

            case "martiallaw":
                handleMartialLawCommand(player, resident, args);
                break;

            case "trade":
                handleTradeCommand(player, resident, args);
                break;

            case "conquest":
                handleConquestCommand(player, resident, args);
                break;

            case "townblock":
                handleTownblockCommand(player, resident, args);
                break;

            case "war":
                handleWarCommand(player, resident, args);
                break;

            case "season":
                handleSeasonCommand(player, resident, args);
                break;

            case "event":
                handleEventCommand(player, resident, args);
                break;

            case "wonder":
                handleWonderCommand(player, resident, args);
                break;

            case "embassy":
                handleEmbassyCommand(player, resident, args);
                break;

            case "spy":
                handleSpyCommand(player, resident, args);
                break;

            case "market":
                handleMarketCommand(player, resident, args);
                break;

            case "infrastructure":
                handleInfrastructureCommand(player, resident, args);
                break;

            case "transport":
                handleTransportCommand(player, resident, args);
                break;

            case "capital":
                handleCapitalCommand(player, resident, args);
                break;

            case "alliance":
                handleAllianceCommand(player, resident, args);
                break;

            case "draft":
                handleDraftCommand(player, resident, args);
                break;

            case "customs":
                handleCustomsCommand(player, resident, args);
                break;

            case "tradebloc":
                handleTradeBlocCommand(player, resident, args);
                break;

            case "propaganda":
                handlePropagandaCommand(player, resident, args);
                break;

            case "investigate":
                handleInvestigateCommand(player, resident, args);
                break;

            case "zonelaws":
                handleZoningCommand(player, resident, args);
                break;

            case "exile":
                handleExileCommand(player, resident, args);
                break;

            case "holiday":
                handleHolidayCommand(player, resident, args);
                break;

            case "monument":
                handleMonumentCommand(player, resident, args);
                break;

            // Two registered names share one handler, so both reach the same ideology event code.
            case "ideologyevent":
            case "ievent":
                handleIdeologyEventCommand(player, resident, args);
                break;

            // Grouped labels in one case: the command name itself is passed on, and the shared
            // handler switches on it again.
            case "justice", "research", "occupation", "achievements", "feudalvassal", "cabinet",
                 "relocatecapital", "scandaltrial", "foreignaid":
                handleNationExpansionCommand(cmd, player, resident, args);
                break;

            // The two town-level expansion commands share one handler in the same way. The handler
            // tells them apart by cmd.
            case "charter", "towncouncil":
                handleTownExpansionCommand(cmd, player, resident, args);
                break;
        }
        // Command names that match no case, including registered ones with no branch here, end
        // without any message.
        return true;
    }

    /**
     * Two paths. "admin" runs maintenance actions behind the townypolitics.admin permission;
     * anything else prints the clickable help list. Works for console and players, except for the
     * dashboard.
     */
    private void handleTownyPoliticsCommand(CommandSender sender, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("admin")) {
            // The permission is checked before the action name is read, so without it even the
            // admin summary is hidden.
            if (!sender.hasPermission("townypolitics.admin")) {
                sender.sendMessage("§cYou lack permission (townypolitics.admin).");
                return;
            }
            // With no action name, only the summary and two usage lines are shown.
            if (args.length < 2) {
                sender.sendMessage("§6TownyPolitics admin: §e reload | validate | migrate | export | inspect | diagnose | backup | mapbridge");
                sender.sendMessage("§7Backup usage: /townypolitics admin backup <create|list|restore < file>>");
                sender.sendMessage("§7MapBridge usage: /townypolitics admin mapbridge <reload|rebuild>");
                return;
            }
            // Action names are lowercased with Locale.ROOT, so "RELOAD" and "reload" are the same
            // action on any server locale.
            switch (args[1].toLowerCase(java.util.Locale.ROOT)) {
                case "dashboard" -> {
                    // The dashboard is an inventory view and needs a player. The pattern binding
                    // gives p already cast.
                    if (sender instanceof Player p) {
                        plugin.getAdminDashboard().openDashboard(p);
                    } else sender.sendMessage("§cDashboard only works for players.");
                }
                case "reload" -> {
                    // The file on disk is parsed and validated before Bukkit's reloadConfig is
                    // called. A file that fails to parse or validate therefore leaves the running
                    // configuration untouched. The parsed copy is only used for the check;
                    // reloadConfig reads the file again.
                    YamlConfiguration loaded = loadAndValidateConfig(sender);
                    if (loaded == null) return;
                    plugin.reloadConfig();
                    sender.sendMessage("§aTownyPolitics configuration reloaded and validated.");
                }
                case "validate" -> {
                    // Configuration errors and stored-data errors are merged into one report. This
                    // relies on ConfigurationValidator.validate returning a list that can be added
                    // to.
                    List<String> errors = ConfigurationValidator.validate(plugin.getConfig());
                    errors.addAll(dataManager.validateData());
                    sendValidation(sender, errors);
                }
                case "migrate" -> {
                    // Migration runs first and validation runs on the migrated data. For example,
                    // an empty error list prints the inspectData summary, and any errors are
                    // listed instead.
                    dataManager.migrateData();
                    List<String> errors = dataManager.validateData();
                    if (errors.isEmpty()) sender.sendMessage("§aData migration complete. " + dataManager.inspectData());
                    else sendValidation(sender, errors);
                }
                // exportData returns an Optional file. An empty Optional is reported as a failure,
                // and the details are only in the server log.
                case "export" -> dataManager.exportData()
                    .ifPresentOrElse(file -> sender.sendMessage("§aData exported to §e" + file.getName()),
                        () -> sender.sendMessage("§cData export failed; see the server log."));
                case "inspect" -> sender.sendMessage("§6TownyPolitics data: §e" + dataManager.inspectData());
                case "diagnose" -> {
                    sender.sendMessage("§6TownyPolitics diagnostics:");
                    // isPluginEnabled checks that Towny is loaded and enabled at this moment, not
                    // just installed.
                    sender.sendMessage("§7Towny dependency: " + (Bukkit.getPluginManager().isPluginEnabled("Towny") ? "§aavailable" : "§cmissing"));
                    // Only checks that data.yml exists as a regular file in the plugin's data
                    // folder. Its content is covered by the validation that follows.
                    sender.sendMessage("§7Data file: " + (new File(plugin.getDataFolder(), "data.yml").isFile() ? "§aavailable" : "§cmissing"));
                    List<String> errors = ConfigurationValidator.validate(plugin.getConfig());
                    errors.addAll(dataManager.validateData());
                    // Prints its own all-clear line for an empty list, so sendValidation is only
                    // used when there is something to report.
                    if (errors.isEmpty()) sender.sendMessage("§aConfiguration and stored data look valid.");
                    else sendValidation(sender, errors);
                }
                case "backup" -> handleBackupCommand(sender, args);
                // The map bridge needs a third word: "reload" re-reads its configuration, and
                // "rebuild" recreates all markers through updateAll.
                case "mapbridge" -> {
                    if (args.length < 3) {
                        sender.sendMessage("§eUsage: /townypolitics admin mapbridge <reload|rebuild>");
                        return;
                    }
                    if (args[2].equalsIgnoreCase("reload")) {
                        plugin.getMapBridge().reload();
                        sender.sendMessage("§aMapBridge configuration reloaded.");
                    } else if (args[2].equalsIgnoreCase("rebuild")) {
                        plugin.getMapBridge().updateAll();
                        sender.sendMessage("§aMap markers rebuilt.");
                    } else {
                        sender.sendMessage("§cUnknown mapbridge command. Use reload or rebuild.");
                    }
                }
                default -> sender.sendMessage("§cUnknown admin command. Use /townypolitics admin for help.");
            }
            // The admin path always returns here, so the help list below is only printed for
            // non-admin arguments.
            return;
        }
        // Each help entry has the form "<command and arguments> - <description>". The part before
        // the first " -" becomes the click suggestion, so every entry except the "Aliases:" line
        // must contain " -".
        List<String> entries = List.of(
            "/townrules [town] - View town rules", "/nationrules [nation] - View nation rules", "/ideology - View or select nation ideology",
            "/nationvote [withdraw] - Cast, change, or withdraw your ballot", "/electionterm <days> - Change your nation's election interval",
            "/politics party create <name> [manifesto] - Create a party", "/politics party join|leave|dissolve|list <name> - Manage party membership",
            "/politics party seats|preview <name> - Review party seats or permissions",
            "/politics candidate <manifesto|withdraw> - Manage candidacy", "/politics cabinet <role> <player> - Appoint a minister",
            "/politics cabinet preview <role> <player> - Preview appointment", "/politics legislature seats <count> - Set legislature size",
            "/politics legislature assign <seat> <player> - Assign a legislator", "/politics legislature propose <title> <text> - Propose a bill",
            "/politics legislature vote <bill> <aye|nay> - Vote on a bill", "/politics legislature conclude <bill> - Conclude a bill vote",
            "/politics legislature history - Review bills and voting records", "/politics election schedule <hours>|cancel|review - Manage elections",
            "/politics coalition form <party> <party>...|status - Manage coalition", "/politics confidence propose|vote|conclude|status - Manage confidence motions",
            "/stability [leaderboard] - View stability and approval contributions", "/laws - View or manage national laws",
            "/province gui|<name>|create|tax|nationtax|role|project|specialize|migrate|secede|consent - Manage provinces", "/referendum start|vote|conclude|status|list - Manage nation referendums",
            "/martiallaw declare|lift|status - Declare or lift martial law", "/trade establish|remove|list - Manage inter-nation trade routes",
            "/conquest occupy|liberate|status - Occupy or liberate rival nations", "/townblock zone|sell|buy|rent|info|improve - Manage your townblock (plot)",
            "/war declare|end|status - Declare, end, or view war status", "/treaty propose <nation> <type> <days>|vote <yes|no>|accept - Manage treaties",
            "/vassal subjugate|accept|release|revolt|list|autonomy|cap - Manage vassals", "/embargo add|remove <nation> - Manage trade embargoes",
            "/subplot pos1|pos2|create|view|price|mode|addrule|claim|confirm - Manage subplots", "/chronicle [book [page]]|filter <all|nation|election|war|law|treaty> - Browse history",
            "/congress warp|vote <aye|nay> - World Congress", "/congress admin pos1|pos2|setassembly|setspawn - Configure Congress",
            "/congress admin propose|seteffect|schedule|duration|interval|end - Manage Congress",
            "/season [status|advance|set <season>] - View or manage server seasons", "/event [status|start <event> [hours]|end] - View or manage global events",
            "/wonder [list|status <id>|contribute <id> <amount>] - View or manage world wonders",
            "/embassy build <nation> <name>|close <id>|list|status <id> - Manage embassies", "/spy recruit <name> <rank>|mission <id> <nation> <type>|retire <id>|list|status <id> - Manage spies",
            "/market list <item> <amount> <price>|buy <id>|cancel <id>|browse|my - Server market", "/infrastructure build <type> <id> <name>|demolish <type> <id>|list|status <type> <id> - Build infrastructure",
            "/transport build <type> <id> <name>|use <id>|list|status <type> <id> - Build transport", "/capital contribute <project> <amount>|list|status <project> - National capital projects",
            "/alliance create <name>|invite <nation>|accept <id>|leave|dissolve|kick <nation>|list|status <id>|my - Alliances", "/draft mobilize <count>|demobilize|status - Conscription & mobilization",
            "/customs set <nation> <rate>|remove <nation>|global <rate|remove>|list|status <nation> - Customs tariffs", "/tradebloc create <name>|invite <nation>|accept <id>|leave|dissolve|kick <nation>|list|status <id>|my - Trade blocs",
            "/propaganda launch <target> <type>|counter <id>|list|status <id> - Propaganda campaigns", "/investigate <target> <type>|expose <id>|suppress <id>|list|status <id> - Uncover scandals",
            "/zonelaws set <zone> <restriction> <value>|remove <zone>|list|get <zone> <restriction> - Town zoning laws", "/exile <player> <days>|unexile <player>|status <player> - Exile players from your nation",
            "/holiday declare <type>|end|status|list - Declare national holidays", "/justice file <player> <charge>|sentence <player> <days> <type>|parole <player>|list - Justice system",
            "/research <tech>|list - Research national technologies", "/occupation occupy <nation>|liberate <nation>|loyalty <nation>|governor <nation> <player> - Occupation management",
            "/achievements list|title - View nation achievements and titles", "/feudalvassal add <vassal> <tier>|list - Feudal vassal chains",
            "/cabinet appoint <ministry> <player>|list - Cabinet and ministries", "/charter create <name>|list - Town charters",
            "/towncouncil elect <player> - Town council elections", "/relocatecapital <town> <cost> - Relocate national capital",
            "/scandaltrial <accused> <verdict> - Corruption trials", "/foreignaid <nation> <amount> - Send foreign aid",
            "/monument build <type> <location>|remove <type>|list|info <type> - National monuments", "/ideologyevent trigger <type> - Trigger ideology-scaled event (Admin)",
            "/townypolitics admin reload|validate|migrate|export|inspect|diagnose|backup|mapbridge - Admin tools", "/townypolitics admin backup create|list|restore < file> - Manage data backups", "/townypolitics admin mapbridge reload|rebuild - MapBridge config/markers",
            "Aliases: /trules, /nrules, /nideology, /nvote, /setelectiondays, /puppet, /sanction, /approval, /loyalty, /prov, /diplomacy, /pact, /nationlaws, /decree, /sp, /apartment, /newspaper, /history, /un, /worldcongress, /party, /government, /tphelp, /ref, /vote, /ml, /traderoute, /occupy, /liberate, /tb, /war, /seasons, /globalevent, /wonders, /embassies, /espionage, /tradepost, /infra, /teleport, /travel, /capitalproject, /federation, /draft, /customs, /tradebloc, /prop, /scandal, /zoning, /defect, /fest - Command aliases");
        sender.sendMessage("§6§lTownyPolitics Commands");
        for (String entry : entries) {
            // The alias line has no " -" separator and nothing to suggest, so it is sent as plain
            // grey text and skipped before the substring step.
            if (entry.startsWith("Aliases:")) {
                sender.sendMessage(Component.text("§7" + entry));
                continue;
            }
            // Cuts the entry at the first " -". For example, "/townrules [town] - View town rules"
            // gives "/townrules [town]". An entry without " -" would make indexOf return -1 and
            // substring throw.
            String command = entry.substring(0, entry.indexOf(" -"));
            // Adventure components: hovering shows which text will be suggested, and clicking puts
            // the command text into the chat box without sending it, so the player fills in the
            // placeholders.
            sender.sendMessage(Component.text("§e" + entry)
                .hoverEvent(HoverEvent.showText(Component.text("Click to suggest " + command)))
                .clickEvent(ClickEvent.suggestCommand(command)));
        }
    }

    /**
     * Backup actions read their name from the third argument ("/townypolitics admin backup
     * <action>"). The restore file name comes from the fourth.
     */
    private void handleBackupCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§eUsage: /townypolitics admin backup <create|list|restore < file>>");
            return;
        }
        switch (args[2].toLowerCase(java.util.Locale.ROOT)) {
            // An empty Optional from createDataBackup covers both a failed write and backups being
            // turned off. The message names both because the two cases cannot be told apart here.
            case "create" -> dataManager.createDataBackup()
                .ifPresentOrElse(file -> sender.sendMessage("§aBackup created: §e" + file.getName()),
                    () -> sender.sendMessage("§cBackup creation failed or backups are disabled; see the server log."));
            case "list" -> {
                // File names are listed in the order listDataBackups returns them. An empty list
                // gets its own message rather than silence.
                List<File> backups = dataManager.listDataBackups();
                if (backups.isEmpty()) sender.sendMessage("§eNo data backups found.");
                else backups.forEach(file -> sender.sendMessage("§e" + file.getName()));
            }
            case "restore" -> {
                if (args.length < 4) {
                    sender.sendMessage("§eUsage: /townypolitics admin backup restore < file>");
                    return;
                }
                try {
                    // The name as typed is passed to restoreDataBackup. An IOException from it is
                    // reported with its message, and the success line is only reached when no
                    // exception is thrown.
                    dataManager.restoreDataBackup(args[3]);
                    sender.sendMessage("§aData restored from §e" + args[3] + "§a.");
                } catch (java.io.IOException e) {
                    sender.sendMessage("§cCould not restore backup: " + e.getMessage());
                }
            }
            default -> sender.sendMessage("§cUnknown backup action. Use create, list, or restore.");
        }
    }

    /**
     * Parses config.yml from the data folder into a fresh YamlConfiguration and validates it. On a
     * read error, a YAML syntax error, or any validation error it has already told the sender and
     * returns null, so a non-null result means the file is good to load.
     */
    private YamlConfiguration loadAndValidateConfig(CommandSender sender) {
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(new File(plugin.getDataFolder(), "config.yml"));
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException e) {
            sender.sendMessage("§cConfiguration reload failed: " + e.getMessage());
            return null;
        }
        List<String> errors = ConfigurationValidator.validate(loaded);
        if (!errors.isEmpty()) {
            sendValidation(sender, errors);
            return null;
        }
        return loaded;
    }

    /**
     * Shared by validate, migrate and diagnose. An empty list prints the all-valid line. Otherwise
     * it prints a count and then one line per issue, for example "Validation found 2 issue(s):"
     * followed by two "- ..." lines.
     */
    private void sendValidation(CommandSender sender, List<String> errors) {
        if (errors.isEmpty()) {
            sender.sendMessage("§aConfiguration and stored data are valid.");
            return;
        }
        sender.sendMessage("§cValidation found " + errors.size() + " issue(s):");
        errors.forEach(error -> sender.sendMessage("§c- " + error));
    }

    /**
     * Nation politics: parties, candidacy, cabinet, legislature, elections, coalitions, confidence
     * motions and the town council and budget. Most actions pass the nation and resident to
     * PoliticalManager or ElectionManager and show the returned message.
     */
    private void handlePoliticsCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        // The nation check runs before the section is read, so even the "town" section needs
        // nation membership on top of its own town check.
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Politics 1.6 ===");
            p.sendMessage("§e/politics party create|join|leave|dissolve|list|seats|preview");
            p.sendMessage("§e/politics candidate <manifesto> | withdraw");
            p.sendMessage("§e/politics cabinet <role|preview> <player>");
            p.sendMessage("§e/politics legislature seats|assign|propose|vote|conclude|history");
            p.sendMessage("§e/politics election schedule|cancel|review");
            p.sendMessage("§e/politics coalition form|status | confidence propose|vote|conclude|status");
            return;
        }
        // The section name is lowercased with Locale.ROOT. Several nested action switches below
        // use plain toLowerCase().
        String section = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (section) {
        case "party" -> {
            if (args.length < 2) {
                p.sendMessage("§cUsage: /politics party <create|join|leave|dissolve|list>");
                return;
            }
            // Party actions: create, join, leave and dissolve take the party name as the third
            // argument, list and seats take none, and preview takes a name and prints several
            // lines.
            switch (args[1].toLowerCase()) {
            case "create" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics party create <name> [manifesto...]");
                    return;
                }
                // Everything after the party name is joined with single spaces into the manifesto.
                // For example "/politics party create Greens clean air" gives name "Greens" and
                // manifesto "clean air". With no further words the manifesto is "".
                String manifesto = args.length > 3
                        ? String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length))
                        : "";
                p.sendMessage(politicalManager.createParty(n, r, args[2], manifesto));
            }
            case "join" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics party join <name>");
                    return;
                }
                p.sendMessage(politicalManager.joinParty(n, r, args[2]));
            }
            case "leave" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics party leave <name>");
                    return;
                }
                p.sendMessage(politicalManager.leaveParty(n, r, args[2]));
            }
            case "dissolve" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics party dissolve <name>");
                    return;
                }
                p.sendMessage(politicalManager.dissolveParty(n, r, args[2]));
            }
            case "list" -> {
                // Reads the party names straight from storage for the resident's nation, joined
                // with commas, or a fixed line when there are none.
                List<String> parties = dataManager.getPartyNames(n.getUUID());
                p.sendMessage(parties.isEmpty() ? "§eNo political parties registered."
                        : "§6Parties: §e" + String.join(", ", parties));
            }
            case "seats" -> p.sendMessage("§6Party seat allocation: §e" + politicalManager.formatPartySeats(n));
            case "preview" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics party preview <name>");
                    return;
                }
                // previewParty returns a list of lines, each sent as its own chat message.
                politicalManager.previewParty(n, args[2]).forEach(p::sendMessage);
            }
            }
        }
        case "candidate" -> {
            // "/politics candidate" alone is refused. The rest of the arguments are either the
            // word "withdraw" or the manifesto text.
            if (args.length == 1) {
                p.sendMessage("§cUsage: /politics candidate <manifesto text> | withdraw");
                return;
            }
            // "withdraw" is matched before the manifesto is built, so a manifesto can never begin
            // with that word.
            if (args[1].equalsIgnoreCase("withdraw")) {
                // Only a registered candidate can withdraw. The candidacy is removed and then
                // recorded in the chronicle under "Election".
                if (!dataManager.getCandidates(n.getUUID()).containsKey(r.getUUID())) {
                    p.sendMessage("§cYou are not registered as a candidate.");
                    return;
                }
                dataManager.withdrawCandidate(n.getUUID(), r.getUUID());
                chronicleManager.logEvent("Election", r.getName() + " withdrew from the " + n.getName() + " election.");
                p.sendMessage("§eYour election candidacy was withdrawn.");
                // Leaves the switch early. It acts like return because nothing in the method
                // follows the switch.
                break;
            }
            // Registration can be turned off by config. The default is true, so registration stays
            // on when the key is missing.
            if (!plugin.getConfig().getBoolean("elections.candidate-registration", true)) {
                p.sendMessage("§cCandidate registration is disabled by the server.");
                return;
            }
            if (!r.hasNation() || !n.equals(r.getNationOrNull())) {
                p.sendMessage("§cOnly members of this nation can register as candidates.");
                return;
            }
            // The cap only blocks new candidates. Someone already registered may register again to
            // replace their manifesto when the list is full. With the default of 12, a thirteenth
            // new resident is refused.
            int maxCandidates = plugin.getConfig().getInt("politics.max-candidates-per-election", 12);
            Map<UUID, String> candidates = dataManager.getCandidates(n.getUUID());
            if (!candidates.containsKey(r.getUUID()) && candidates.size() >= maxCandidates) {
                p.sendMessage("§cThis election already has the maximum number of candidates.");
                return;
            }
            // The manifesto is every argument after "candidate" joined with single spaces. Its
            // length is measured on this joined string, spaces included.
            String manifesto = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
            // With the default limit of 200, a joined manifesto of 201 characters is refused
            // before anything is stored.
            int maxManifestoLength = plugin.getConfig().getInt("politics.max-manifesto-length", 200);
            if (manifesto.length() > maxManifestoLength) {
                p.sendMessage("§cManifestos may be at most " + maxManifestoLength + " characters.");
                return;
            }
            // The candidate is stored first and the chronicle entry written after, so the log only
            // records registrations that were made.
            dataManager.registerCandidate(n.getUUID(), r.getUUID(), manifesto);
            chronicleManager.logEvent("Election", r.getName() + " registered as a candidate in " + n.getName() + ".");
            p.sendMessage("§aYou registered as a candidate.");
        }
        case "cabinet" -> {
            // Preview needs exactly four arguments: "preview", role, player. Any other count falls
            // through to appointment, where the second argument is the role and the third the
            // player.
            if (args.length == 4 && args[1].equalsIgnoreCase("preview")) {
                Resident target = TownyAPI.getInstance().getResident(args[3]);
                if (target == null) {
                    p.sendMessage("§cUnknown resident.");
                    return;
                }
                p.sendMessage(politicalManager.previewCabinetAppointment(n, args[2], target));
                return;
            }
            // Appointment reads the role from the second argument and the resident from the third.
            // setCabinetMember receives the caller too, so the role checks happen there.
            if (args.length < 3) {
                p.sendMessage("§cUsage: /politics cabinet <role> <player>");
                return;
            }
            Resident t = TownyAPI.getInstance().getResident(args[2]);
            if (t == null) { p.sendMessage("§cUnknown resident."); return; }
            p.sendMessage(politicalManager.setCabinetMember(n, r, args[1], t));
        }
        case "legislature" -> {
            if (args.length < 2) {
                p.sendMessage("§cUsage: /politics legislature <seats|assign|propose|vote|conclude>");
                return;
            }
            switch (args[1].toLowerCase()) {
            // The seat count must parse as an int before setLegislature sees it. The 1-50 range in
            // the usage text is not checked here.
            case "seats" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics legislature seats <1-50>");
                    return;
                }
                try {
                    p.sendMessage(politicalManager.setLegislature(n, r, Integer.parseInt(args[2])));
                } catch (NumberFormatException e) {
                    p.sendMessage("§cInvalid seat count.");
                }
            }
            case "assign" -> {
                if (args.length < 4) {
                    p.sendMessage("§cUsage: /politics legislature assign <seat> <player>");
                    return;
                }
                // The resident is looked up before the seat number is parsed. So "/politics
                // legislature assign x Nobody" reports the unknown resident, not the bad number.
                Resident t = TownyAPI.getInstance().getResident(args[3]);
                if (t == null) {
                    p.sendMessage("§cUnknown resident.");
                    return;
                }
                try {
                    p.sendMessage(politicalManager.assignLegislator(n, r, Integer.parseInt(args[2]), t));
                } catch (NumberFormatException e) {
                    p.sendMessage("§cInvalid seat number.");
                }
            }
            case "propose" -> {
                if (args.length < 4) {
                    p.sendMessage("§cUsage: /politics legislature propose <title> <text>");
                    return;
                }
                // The title is one word. Everything after it is joined into the bill text, for
                // example "propose Roads build more roads" gives title "Roads" and text "build
                // more roads".
                String title = args[2];
                String text = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length));
                p.sendMessage(politicalManager.proposeBill(n, r, title, text));
            }
            case "vote" -> {
                if (args.length < 4) {
                    p.sendMessage("§cUsage: /politics legislature vote <bill-id> <aye|nay>");
                    return;
                }
                // Bill ids are lowercased with Locale.ROOT both here and in conclude, so an id
                // typed in any case addresses the same bill.
                String billId = args[2].toLowerCase(java.util.Locale.ROOT);
                // Only "aye" or "yes" count as support. Any other word, including a typo, is
                // recorded as a nay.
                boolean aye = args[3].equalsIgnoreCase("aye") || args[3].equalsIgnoreCase("yes");
                p.sendMessage(politicalManager.castBillVote(n, r, billId, aye));
            }
            case "conclude" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /politics legislature conclude <bill-id>");
                    return;
                }
                p.sendMessage(politicalManager.concludeBill(n, r, args[2].toLowerCase(java.util.Locale.ROOT)));
            }
            // Prints each history line from getBillHistory as its own message.
            case "history" -> politicalManager.getBillHistory(n).forEach(p::sendMessage);
            }
        }
        case "election" -> {
            if (args.length < 2) {
                p.sendMessage("§cUsage: /politics election <schedule|cancel|review> [hours]");
                return;
            }
            switch (args[1].toLowerCase(java.util.Locale.ROOT)) {
            // Scheduling and cancelling need the nation leader. Review is open to every member.
            case "schedule" -> {
                if (!r.isKing()) {
                    p.sendMessage("§cOnly the Nation Leader can schedule an election.");
                    return;
                }
                if (args.length < 3) { p.sendMessage("§cUsage: /politics election schedule <hours>"); return; }
                // The hour count must parse as an int. Range checks, if any, are left to
                // scheduleElection.
                try { p.sendMessage(electionManager.scheduleElection(n, Integer.parseInt(args[2]))); } catch (NumberFormatException e) { p.sendMessage("§cInvalid hour count."); }
            }
            case "cancel" -> {
                if (!r.isKing()) { p.sendMessage("§cOnly the Nation Leader can cancel a scheduled election."); return; }
                p.sendMessage(electionManager.cancelScheduledElection(n));
            }
            case "review" -> {
                // A stored time above 0 means an election is scheduled. An active election is
                // reported first even when a time is also stored.
                long scheduled = dataManager.getScheduledElectionTime(n.getUUID());
                p.sendMessage("§6Election status: " + (dataManager.isElectionActive(n.getUUID()) ? "§aActive" : scheduled > 0L ? "§eScheduled" : "§7Not active or scheduled"));
                // Ranked-choice appears only when elections.ranked-voting is true. A missing key
                // falls back to single-choice.
                p.sendMessage("§7Ballot mode: §b" + (plugin.getConfig().getBoolean("elections.ranked-voting", false) ? "ranked-choice" : "single-choice"));
                // The stored epoch milliseconds are shown as "yyyy-MM-dd HH:mm" in the server's
                // default time zone, which may differ from the player's.
                if (scheduled > 0L) p.sendMessage("§7Scheduled for: §f" + java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.ofEpochMilli(scheduled)));
                Map<UUID, Integer> voteCounts = dataManager.getVoteCounts(n.getUUID());
                // One line per registered candidate. A UUID with no resident record is printed
                // raw. A candidate with no first-preference votes shows 0 through getOrDefault.
                for (java.util.Map.Entry<UUID, String> candidate : dataManager.getCandidates(n.getUUID()).entrySet()) {
                    Resident candidateResident = TownyAPI.getInstance().getResident(candidate.getKey());
                    p.sendMessage("§eCandidate: §f" + (candidateResident == null ? candidate.getKey() : candidateResident.getName()) + " §7- " + candidate.getValue() + " §8| §b" + voteCounts.getOrDefault(candidate.getKey(), 0) + " first preference(s)");
                }
            }
            default -> p.sendMessage("§cUnknown election action.");
            }
        }
        case "coalition" -> {
            if (args.length < 2) {
                p.sendMessage("§cUsage: /politics coalition <form <party> <party>...|status>");
                return;
            }
            if (args[1].equalsIgnoreCase("status")) {
                p.sendMessage(politicalManager.getCoalitionStatus(n));
            } else if (args[1].equalsIgnoreCase("form")) {
                // "form" needs at least two party names. The list passed on is a view of args from
                // the third element, for example "/politics coalition form A B C" gives [A, B, C].
                if (args.length < 4) {
                    p.sendMessage("§cUsage: /politics coalition form <party> <party> [party...]");
                    return;
                }
                p.sendMessage(politicalManager.formCoalition(n, r, java.util.Arrays.asList(args).subList(2, args.length)));
            } else {
                p.sendMessage("§cUnknown coalition action.");
            }
        }
        case "confidence" -> {
            if (args.length < 2) {
                p.sendMessage("§cUsage: /politics confidence <propose|vote|conclude|status> [support|oppose]");
                return;
            }
            switch (args[1].toLowerCase(java.util.Locale.ROOT)) {
            case "propose" -> p.sendMessage(politicalManager.startConfidenceMotion(n, r));
            case "vote" -> {
                // Confidence votes accept only "support" or "oppose". Anything else is refused,
                // unlike bill votes where any other word means nay.
                if (args.length < 3 || (!args[2].equalsIgnoreCase("support") && !args[2].equalsIgnoreCase("oppose"))) {
                    p.sendMessage("§cUsage: /politics confidence vote <support|oppose>");
                    return;
                }
                p.sendMessage(politicalManager.castConfidenceVote(n, r, args[2].equalsIgnoreCase("support")));
            }
            case "conclude" -> p.sendMessage(politicalManager.concludeConfidenceMotion(n, r));
            case "status" -> p.sendMessage(politicalManager.getConfidenceSummary(n));
            default -> p.sendMessage("§cUnknown confidence action.");
            }
        }
        
        // Town council and budget actions run on the resident's own town. They also need nation
        // membership because of the check at the top of the method.
        case "town" -> {
            Town t = r.getTownOrNull();
            if (t == null) {
                p.sendMessage("§cYou must belong to a town.");
                return;
            }
            if (args.length < 2) {
                p.sendMessage("§cUsage: /politics town council|budget <subcommand>");
                return;
            }
            String townSub = args[1].toLowerCase(java.util.Locale.ROOT);
            switch (townSub) {
                case "council" -> {
                    if (args.length < 3) {
                        p.sendMessage("§cUsage: /politics town council appoint|remove|status <role> [player]");
                        return;
                    }
                    String councilSub = args[2].toLowerCase(java.util.Locale.ROOT);
                    switch (councilSub) {
                        // Appointment needs the role as the fourth argument and the player as the
                        // fifth. Only the target's UUID reaches TownManager.
                        case "appoint" -> {
                            if (args.length < 5) {
                                p.sendMessage("§cUsage: /politics town council appoint <role> <player>");
                                return;
                            }
                            Resident target = TownyAPI.getInstance().getResident(args[4]);
                            if (target == null) {
                                p.sendMessage("§cUnknown resident.");
                                return;
                            }
                            String result = townManager.appointCouncilMember(p, t, args[3], target.getUUID());
                            // TownManager may return null. A null result sends nothing, here and
                            // in the other council and budget actions.
                            if (result != null) p.sendMessage(result);
                        }
                        case "remove" -> {
                            if (args.length < 4) {
                                p.sendMessage("§cUsage: /politics town council remove <role>");
                                return;
                            }
                            String result = townManager.removeCouncilMember(p, t, args[3]);
                            if (result != null) p.sendMessage(result);
                        }
                        case "status" -> {
                            String result = townManager.councilStatus(p, t);
                            if (result != null) p.sendMessage(result);
                        }
                        default -> p.sendMessage("§cUnknown council action.");
                    }
                }
                case "budget" -> {
                    if (args.length < 3) {
                        p.sendMessage("§cUsage: /politics town budget set|status <category> [amount]");
                        return;
                    }
                    String budgetSub = args[2].toLowerCase(java.util.Locale.ROOT);
                    switch (budgetSub) {
                        // The budget category is uppercased with Locale.ROOT before being passed
                        // on. The amount must parse as a double, or the player gets "Invalid
                        // amount."
                        case "set" -> {
                            if (args.length < 5) {
                                p.sendMessage("§cUsage: /politics town budget set <category> <amount>");
                                return;
                            }
                            try {
                                double amount = Double.parseDouble(args[4]);
                                String result = townManager.setBudget(p, t, args[3].toUpperCase(java.util.Locale.ROOT), amount);
                                if (result != null) p.sendMessage(result);
                            } catch (NumberFormatException e) {
                                p.sendMessage("§cInvalid amount.");
                            }
                        }
                        case "status" -> {
                            String result = townManager.budgetStatus(p, t);
                            if (result != null) p.sendMessage(result);
                        }
                        default -> p.sendMessage("§cUnknown budget action.");
                    }
                }
                default -> p.sendMessage("§cUnknown town subcommand.");
            }
        }
        }
    }

    /**
     * World Congress: with no arguments it opens the GUI for anyone, and n may be null there.
     * warp, vote and the admin actions follow.
     */
    private void handleCongressCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (args.length == 0) {
            // Leader rights in the GUI need both a nation and the king role. A nationless player
            // still sees the GUI with false.
            guiManager.openCongressGui(p, n, n != null && r.isKing(), congressManager);
            return;
        }

        switch (args[0].toLowerCase()) {
        case "warp" -> {
            Location warp = congressManager.getCongressWarp();
            // A null warp means staff never set one. break leaves the switch without teleporting.
            if (warp == null) {
                p.sendMessage("§cServer staff have not set the UN Assembly warp yet!");
                break;
            }
            p.teleport(warp);
            p.sendMessage("§b[World Congress] §aWelcome to the United Nations Assembly Building!");
        }
        case "vote" -> {
            if (n == null || !r.isKing()) {
                p.sendMessage("§cOnly a Nation Leader can vote in the World Congress.");
                return;
            }
            if (args.length < 2) {
                p.sendMessage("§cUsage: /congress vote <aye|nay>");
                return;
            }
            // Only "aye" or "yes" count as support. Any other word is cast as opposition.
            boolean support = args[1].equalsIgnoreCase("aye") || args[1].equalsIgnoreCase("yes");
            p.sendMessage(congressManager.castVote(p, n, support));
        }
        case "admin" -> {
            // All admin sub-actions share this single permission check. Without it even the admin
            // help lines stay hidden.
            if (!p.hasPermission("townypolitics.admin")) {
                p.sendMessage("§cYou lack permission (townypolitics.admin).");
                return;
            }
            if (args.length < 2) {
                p.sendMessage("§6=== World Congress Admin Commands ===");
                p.sendMessage("§e/congress admin pos1 | pos2 | setassembly | setspawn");
                p.sendMessage("§e/congress admin propose <EFFECT> [5m..5d]");
                p.sendMessage("§e/congress admin seteffect <EFFECT|NONE>");
                p.sendMessage("§e/congress admin schedule <EFFECT|NONE>");
                p.sendMessage("§e/congress admin duration <5m..5d>");
                p.sendMessage("§e/congress admin interval <1-365>");
                p.sendMessage("§e/congress admin end");
                return;
            }

            switch (args[1].toLowerCase()) {
            // The two corners are taken from where the staff member is standing when each command
            // runs. setassembly then saves the zone from them.
            case "pos1" -> congressManager.setStaffPos1(p, p.getLocation());
            case "pos2" -> congressManager.setStaffPos2(p, p.getLocation());
            case "setassembly" -> p.sendMessage(congressManager.saveAssemblyZone(p));
            case "setspawn" -> p.sendMessage(congressManager.setCongressWarp(p));
            case "propose" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /congress admin propose <FREE_TRADE|ARMS_CONTROL|PEACEKEEPING|AGRICULTURAL_RELIEF|UPKEEP_REFORM> [5m..5d]");
                    return;
                }
                // The effect comes from ResolutionEffect.fromString. The optional fourth argument
                // is turned into minutes, and when it is absent mins stays null for
                // startStaffSession.
                CongressManager.ResolutionEffect eff = CongressManager.ResolutionEffect.fromString(args[2]);
                Integer mins = null;
                if (args.length >= 4) {
                    mins = CongressManager.parseDurationToMinutes(args[3]);
                }
                p.sendMessage(congressManager.startStaffSession(eff, mins));
            }
            case "seteffect" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /congress admin seteffect <EFFECT|NONE>");
                    return;
                }
                CongressManager.ResolutionEffect eff = CongressManager.ResolutionEffect.fromString(args[2]);
                p.sendMessage(congressManager.setDirectActiveEffect(eff));
            }
            case "schedule" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /congress admin schedule <EFFECT|NONE>");
                    return;
                }
                CongressManager.ResolutionEffect eff = CongressManager.ResolutionEffect.fromString(args[2]);
                // A null from fromString is refused before storage. NONE is stored as an empty
                // string, which clears the scheduled effect instead of saving "NONE".
                if (eff == null) {
                    p.sendMessage("§cInvalid effect name.");
                    return;
                }
                dataManager.setCongressScheduledEffect(eff == CongressManager.ResolutionEffect.NONE ? "" : eff.name());
                p.sendMessage("§a[World Congress] Scheduled auto-session effect set to §e" + eff.getDisplayName() + "§a.");
            }
            case "duration" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /congress admin duration <5m..5d>");
                    return;
                }
                // parseDurationToMinutes turns text such as "5m" or "5d" into minutes. The result
                // goes to setVotingDurationMinutes as is.
                int mins = CongressManager.parseDurationToMinutes(args[2]);
                p.sendMessage(congressManager.setVotingDurationMinutes(mins));
            }
            case "interval" -> {
                if (args.length < 3) {
                    p.sendMessage("§cUsage: /congress admin interval <1-365>");
                    return;
                }
                try {
                    // The day count must parse as an int. The 1-365 range in the usage text is
                    // left to setResolutionIntervalDays.
                    p.sendMessage(congressManager.setResolutionIntervalDays(Integer.parseInt(args[2])));
                } catch (NumberFormatException e) {
                    p.sendMessage("§cInvalid day number.");
                }
            }
            case "end" -> {
                // Ends the session at once and always reports success. Nothing here checks whether
                // a session was running.
                congressManager.concludeSession();
                p.sendMessage("§a[World Congress] Active voting session concluded early.");
            }
            }
        }
        }
    }

    /**
     * Sub-plots: corner selection, creation, viewing, price, mode, renter rules and the two-step
     * claim. The owner check for price, mode and rules happens here against stored data.
     */
    private void handleSubPlotCommand(Player p, Resident r, String[] args) {
        if (args.length == 0) {
            p.sendMessage("§6=== 3D Sub-Plot Commands ===");
            p.sendMessage("§e/subplot pos1 | pos2 §7- Select 3D corners across 1 or more chunks");
            p.sendMessage("§e/subplot create <name> §7- Create an unlimited-size 3D sub-plot");
            p.sendMessage("§e/subplot view <name> §7- Project 3D particle border for 30s");
            p.sendMessage("§e/subplot price <name> <amount> §7- Set sale or 24h rent price");
            p.sendMessage("§e/subplot mode <name> <SALE|RENT> §7- Set sale vs daily rent");
            p.sendMessage("§e/subplot addrule <name> <rule> §7- Add mandatory renter rule");
            p.sendMessage("§e/subplot claim <name> §7- Inspect rules & claim a sub-plot");
            p.sendMessage("§e/subplot confirm §7- Accept rules & complete payment");
            return;
        }

        // The town may be null. pos1, pos2, create and confirm do not read it, and every other
        // action shows its usage line when it is null.
        Town t = r.getTownOrNull();

        switch (args[0].toLowerCase()) {
        // Corners are taken from the player's current location. create then builds the sub-plot
        // from the stored pair.
        case "pos1" -> subPlotManager.setPos1(p, p.getLocation());
        case "pos2" -> subPlotManager.setPos2(p, p.getLocation());
        case "create" -> {
            if (args.length < 2) {
                p.sendMessage("§cUsage: /subplot create <name>");
                return;
            }
            p.sendMessage(subPlotManager.createSubPlot(p, r, args[1]));
        }
        case "view" -> {
            if (t == null || args.length < 2) {
                p.sendMessage("§cUsage: /subplot view <name>");
                return;
            }
            p.sendMessage(subPlotManager.visualizeSubPlot(p, t, args[1]));
        }
        case "price" -> {
            if (t == null || args.length < 3) {
                p.sendMessage("§cUsage: /subplot price <name> <amount>");
                return;
            }
            // The owner comparison runs on the player's UUID, so an unknown sub-plot name, where
            // the stored owner is null, is refused like a stranger.
            if (!p.getUniqueId().equals(dataManager.getSubPlotOwner(t.getUUID(), args[1]))) {
                p.sendMessage("§cOnly the sub-plot owner can set its price.");
                return;
            }
            try {
                double price = Double.parseDouble(args[2]);
                // Double.parseDouble accepts "NaN" and "Infinity", so those are rejected here
                // explicitly.
                if (!Double.isFinite(price)) { p.sendMessage("§cInvalid price."); return; }
                // Negative prices are stored as 0.0, so "-5" leaves the sub-plot priced at zero.
                dataManager.setSubPlotPrice(t.getUUID(), args[1], Math.max(0.0, price));
                p.sendMessage("§aPrice for §e" + args[1] + " §aset to §a$" + price + "§a.");
            } catch (NumberFormatException e) {
                p.sendMessage("§cInvalid price.");
            }
        }
        case "mode" -> {
            if (t == null || args.length < 3) {
                p.sendMessage("§cUsage: /subplot mode <name> <SALE|RENT>");
                return;
            }
            if (!p.getUniqueId().equals(dataManager.getSubPlotOwner(t.getUUID(), args[1]))) {
                p.sendMessage("§cOnly the sub-plot owner can change mode.");
                return;
            }
            // The mode is uppercased, so "rent" and "Rent" both store "RENT". Any other word is
            // refused before storage.
            String mode = args[2].toUpperCase();
            if (!mode.equals("SALE") && !mode.equals("RENT")) {
                p.sendMessage("§cMode must be SALE or RENT.");
                return;
            }
            dataManager.setSubPlotMode(t.getUUID(), args[1], mode);
            p.sendMessage("§aMode for §e" + args[1] + " §aset to §b" + mode + "§a.");
        }
        case "addrule" -> {
            if (t == null || args.length < 3) {
                p.sendMessage("§cUsage: /subplot addrule <name> <rule>");
                return;
            }
            if (!p.getUniqueId().equals(dataManager.getSubPlotOwner(t.getUUID(), args[1]))) {
                p.sendMessage("§cOnly the sub-plot owner can add rules.");
                return;
            }
            // The rule is every word after the sub-plot name, joined with single spaces, for
            // example "addrule Loft no pets allowed" stores "no pets allowed".
            String rule = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
            dataManager.addSubPlotRule(t.getUUID(), args[1], rule);
            p.sendMessage("§aAdded rule to §e" + args[1] + "§a: §f" + rule);
        }
        case "claim" -> {
            if (t == null || args.length < 2) {
                p.sendMessage("§cUsage: /subplot claim <name>");
                return;
            }
            // Claiming takes two steps. claim returns the rules and cost for the named sub-plot,
            // and /subplot confirm completes it, so confirm without a prior claim has nothing to
            // act on.
            p.sendMessage(subPlotManager.initiateClaim(p, t, args[1]));
        }
        case "confirm" -> p.sendMessage(subPlotManager.confirmClaim(p, r));
        }
    }

    /**
     * Provinces: every action except gui, consent and the status screen sends the nation and the
     * caller's resident to a ProvinceManager request method, which returns the message to show.
     */
    private void handleProvinceCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }

        if (args.length == 0) {
            p.sendMessage("§6=== Province Commands ===");
            p.sendMessage("§e/province gui §7- Browse your nation's provinces");
            p.sendMessage("§e/province <name> §7- View province status screen");
            p.sendMessage("§e/province create <name> <governor> <town1> [town2...]");
            p.sendMessage("§e/province tax <name> <0-50%> §7- Governor provincial tax");
            p.sendMessage("§e/province nationtax <name> <0-50%> §7- King locked override tax");
            p.sendMessage("§e/province role <name> <LIEUTENANT_GOVERNOR|TREASURER|JUDGE> <player> §7- Appoint a role");
            p.sendMessage("§e/province project <name> <id> <title> <desc> <cost> §7- Propose a treasury project");
            p.sendMessage("§e/province specialize <name> <NONE|AGRICULTURE|MINING|TRADE|MILITARY>");
            p.sendMessage("§e/province migrate <town> <province> §7- Move town to another province");
            p.sendMessage("§e/province secede <name> §7- Call a province secession vote");
            p.sendMessage("§e/province consent <id> §7- Approve a Central-Wing proposal");
            return;
        }

        if (args[0].equalsIgnoreCase("gui")) {
            // The province GUI opens at its first page, index 0.
            guiManager.openProvinceGui(p, n, 0);
            return;
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("create")) {
            // Creation needs the king and at least a name, a governor and one town. For example
            // "/province create North Gov Ashford Bree" gives province "North", governor "Gov",
            // towns Ashford and Bree.
            if (!r.isKing() || args.length < 4) { p.sendMessage("§cUsage: /province create <name> <governor> <town1> [town2...] (King only)"); return; }
            Resident gov = TownyAPI.getInstance().getResident(args[2]);
            if (gov == null) { p.sendMessage("§cGovernor must be a registered resident."); return; }
            List<Town> towns = new java.util.ArrayList<>();
            for (int i = 3; i < args.length; i++) {
                Town t = TownyAPI.getInstance().getTown(args[i]);
                // Every town name must resolve. A single unknown name aborts the whole request
                // before the manager is called, so no partial province is created.
                if (t == null) { p.sendMessage("§cUnknown town: " + args[i]); return; }
                towns.add(t);
            }
            p.sendMessage(provinceManager.requestCreateProvince(n, args[1], gov, towns));
        } else if (sub.equals("tax")) {
            if (args.length < 3) { p.sendMessage("§cUsage: /province tax <name> <percent>"); return; }
            try {
                // The percentage is parsed as a double. The 0-50 range in the help text is left to
                // requestGovernorTaxChange.
                p.sendMessage(provinceManager.requestGovernorTaxChange(n, r, args[1], Double.parseDouble(args[2])));
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid number."); }
        } else if (sub.equals("nationtax")) {
            // The nation override tax is for the king only, and the usage line doubles as the
            // refusal.
            if (!r.isKing() || args.length < 3) { p.sendMessage("§cUsage: /province nationtax <name> <percent>"); return; }
            try {
                p.sendMessage(provinceManager.requestNationOverrideTax(n, r, args[1], Double.parseDouble(args[2])));
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid number."); }
        } else if (sub.equals("role")) {
            if (args.length < 4) { p.sendMessage("§cUsage: /province role <name> <LIEUTENANT_GOVERNOR|TREASURER|JUDGE> <player>"); return; }
            // Turns the player name into a UUID, or null when no resident has that name. The role
            // is uppercased with Locale.ROOT before it is passed on.
            java.util.UUID target = TownyAPI.getInstance().getResident(args[3]) != null ? TownyAPI.getInstance().getResident(args[3]).getUUID() : null;
            if (target == null) { p.sendMessage("§cUnknown resident."); return; }
            p.sendMessage(provinceManager.requestAppointRole(n, r, args[1], args[2].toUpperCase(java.util.Locale.ROOT), target));
        } else if (sub.equals("project")) {
            if (args.length < 6) { p.sendMessage("§cUsage: /province project <name> <id> <title> <description...> <cost>"); return; }
            try {
                // The cost is always the last argument and the description is whatever lies
                // between the title and the cost. For example "project North well Well dig a well
                // 500" gives id "well", title "Well", description "dig a well", cost 500.0.
                double cost = Double.parseDouble(args[args.length - 1]);
                String projectId = args[2].toLowerCase(java.util.Locale.ROOT).replace(" ", "-");
                String title = args[3];
                String desc = String.join(" ", java.util.Arrays.copyOfRange(args, 4, args.length - 1));
                p.sendMessage(provinceManager.requestProjectPropose(n, r, args[1], projectId, title, desc, cost));
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid cost."); }
        } else if (sub.equals("specialize")) {
            if (args.length < 3) { p.sendMessage("§cUsage: /province specialize <name> <NONE|AGRICULTURE|MINING|TRADE|MILITARY>"); return; }
            // The specialization is uppercased with Locale.ROOT and passed as text. Which values
            // are accepted is up to requestSpecializationChange.
            p.sendMessage(provinceManager.requestSpecializationChange(n, r, args[1], args[2].toUpperCase(java.util.Locale.ROOT)));
        } else if (sub.equals("migrate")) {
            if (args.length < 3) { p.sendMessage("§cUsage: /province migrate <town> <province>"); return; }
            Town town = TownyAPI.getInstance().getTown(args[1]);
            if (town == null) { p.sendMessage("§cUnknown town."); return; }
            // Only the town must exist here. The destination province is passed on by name.
            p.sendMessage(provinceManager.requestTownMigration(n, r, town.getUUID(), args[2]));
        } else if (sub.equals("secede")) {
            if (args.length < 2) { p.sendMessage("§cUsage: /province secede <name>"); return; }
            p.sendMessage(provinceManager.requestSecessionVote(n, r, args[1]));
        } else if (sub.equals("consent")) {
            if (args.length < 2) { p.sendMessage("§cUsage: /province consent <id>"); return; }
            // Consent is signed by the player, not the nation, using the proposal id as typed.
            p.sendMessage(provinceManager.signConsent(p, args[1]));
        } else {
            // Any other first word is read as a province name for the status screen. A province
            // whose name equals a subcommand, such as "tax", cannot be viewed this way.
            provinceManager.sendProvinceStatusScreen(p, n, args[0]);
        }
    }

    /**
     * Treaties: voting is open to every nation member, while proposing and accepting need the
     * king. Any other first word from a king gets no reply.
     */
    private void handleTreatyCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Diplomatic Treaty Commands ===");
            p.sendMessage("§e/treaty propose <nation> <NAP|CEASEFIRE|PEACE|OPEN_BORDERS|MDT|ALLIANCE> <days>");
            p.sendMessage("§e/treaty vote <yes|no> | accept");
            return;
        }
        if (args[0].equalsIgnoreCase("vote")) {
            // The vote must be exactly "yes" or "no" in any case. castAllianceVote receives true
            // for yes.
            if (args.length >= 2 && (args[1].equalsIgnoreCase("yes") || args[1].equalsIgnoreCase("no"))) {
                p.sendMessage(treatyManager.castAllianceVote(n, r, args[1].equalsIgnoreCase("yes")));
            } else p.sendMessage("§cUsage: /treaty vote <yes|no>");
            return;
        }
        if (!r.isKing()) { p.sendMessage("§cOnly a Nation Leader can propose or accept treaties."); return; }

        // Proposing needs the target, the treaty type and a day count. Fewer than four arguments
        // from a king fall past every branch and get no reply.
        if (args[0].equalsIgnoreCase("propose") && args.length >= 4) {
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            // A nation cannot propose a treaty to itself. An unknown name and one's own nation get
            // the same message.
            if (t == null || t.equals(n)) { p.sendMessage("§cInvalid target nation."); return; }
            // TreatyType.fromString returns null for names it does not know, which is refused
            // here.
            com.custom.townypolitics.TreatyManager.TreatyType type = com.custom.townypolitics.TreatyManager.TreatyType.fromString(args[2]);
            if (type == null) { p.sendMessage("§cUnknown treaty type."); return; }
            try {
                p.sendMessage(treatyManager.proposeTreaty(n, t, type, Integer.parseInt(args[3])));
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid days."); }
        } else if (args[0].equalsIgnoreCase("accept")) {
            p.sendMessage(treatyManager.acceptTreaty(n));
        }
    }

    /**
     * Vassalage. Pending demands live in the vassal manager's pendingSubjugations map, keyed by
     * the target nation's UUID and holding the demanding nation's UUID. Subjugate fills it and
     * accept empties it. Overlord links are stored in DataManager.
     */
    private void handleVassalCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Vassalage Commands ===");
            p.sendMessage("§e/vassal subjugate <nation> | accept | release <nation> | revolt | list");
            p.sendMessage("§e/vassal autonomy <nation> <AUTONOMOUS|PROTECTED|DIRECT>");
            p.sendMessage("§e/vassal cap <nation> <0-100>");
            return;
        }
        switch (args[0].toLowerCase()) {
        case "subjugate" -> {
            // A non-king, or a missing nation name, ends silently without a message.
            if (!r.isKing() || args.length < 2) return;
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            if (t == null || t.equals(n)) { p.sendMessage("§cInvalid nation."); return; }
            // One pending demand per target. A second demand to the same nation replaces the
            // first, whoever made it.
            vassalManager.pendingSubjugations.put(t.getUUID(), n.getUUID());
            p.sendMessage("§aSubjugation demand sent to §e" + t.getName() + "§a!");
            vassalManager.notifyNation(t, "§6[Vassalage] §c" + n.getName() + " §edemands subjugation! King: §a/vassal accept");
        }
        case "accept" -> {
            if (!r.isKing()) return;
            // The demand is removed before the overlord is checked, so a demand from a nation that
            // no longer exists is used up and the player is told there are no pending demands.
            UUID ovId = vassalManager.pendingSubjugations.remove(n.getUUID());
            Nation ov = ovId != null ? TownyAPI.getInstance().getNation(ovId) : null;
            if (ov == null) { p.sendMessage("§cNo pending demands."); return; }
            // Accepting sets the overlord right away. No consent from the overlord is needed
            // beyond its earlier demand.
            dataManager.setOverlord(n.getUUID(), ov.getUUID());
            vassalManager.notifyNation(n, "§6[Vassalage] §eNow a vassal of §b" + ov.getName() + "§e.");
        }
        case "release" -> {
            if (!r.isKing() || args.length < 2) return;
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            // Release only works when this nation is the target's recorded overlord. Otherwise, or
            // for an unknown name, nothing is sent.
            if (t != null && n.getUUID().equals(dataManager.getOverlord(t.getUUID()))) {
                dataManager.setOverlord(t.getUUID(), null);
                p.sendMessage("§aReleased §e" + t.getName() + "§a.");
            }
        }
        case "revolt" -> {
            if (!r.isKing()) return;
            // Revolt clears the nation's own overlord without any check or cost here. A nation
            // with no overlord gets no reply.
            if (dataManager.getOverlord(n.getUUID()) != null) {
                dataManager.setOverlord(n.getUUID(), null);
                vassalManager.notifyNation(n, "§6[Vassalage] §cDeclared independence!");
            }
        }
        case "list" -> {
            UUID ovId = dataManager.getOverlord(n.getUUID());
            Nation ov = ovId != null ? TownyAPI.getInstance().getNation(ovId) : null;
            // Shows the overlord's name, or "None" when there is none or the stored nation no
            // longer exists, plus the stored autonomy level and tribute cap.
            p.sendMessage("§6Overlord: §e" + (ov != null ? ov.getName() : "None") + " §7| Autonomy: §b" + dataManager.getVassalAutonomy(n.getUUID()) + " §7| Tribute cap: §b" + dataManager.getVassalTributeCapPercent(n.getUUID()) + "%");
        }
        case "autonomy" -> {
            if (!r.isKing() || args.length < 3) { p.sendMessage("§cUsage: /vassal autonomy <nation> <AUTONOMOUS|PROTECTED|DIRECT> (Overlord Leader only)"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            String level = args[2].toUpperCase(java.util.Locale.ROOT);
            // Autonomy and the tribute cap can only be changed by the recorded overlord's leader.
            // An unknown name and a foreign nation get the same message.
            if (t == null || !n.getUUID().equals(dataManager.getOverlord(t.getUUID()))) { p.sendMessage("§cThat nation is not your vassal."); return; }
            // Only the three listed levels are stored, compared after uppercasing, so "direct" is
            // accepted as "DIRECT".
            if (!java.util.List.of("AUTONOMOUS", "PROTECTED", "DIRECT").contains(level)) { p.sendMessage("§cAutonomy must be AUTONOMOUS, PROTECTED, or DIRECT."); return; }
            dataManager.setVassalAutonomy(t.getUUID(), level);
            vassalManager.notifyNation(t, "§6[Vassalage] §eYour autonomy level is now §b" + level + "§e.");
            p.sendMessage("§aSet §e" + t.getName() + "§a autonomy to §b" + level + "§a.");
        }
        case "cap" -> {
            if (!r.isKing() || args.length < 3) { p.sendMessage("§cUsage: /vassal cap <nation> <0-100> (Overlord Leader only)"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            if (t == null || !n.getUUID().equals(dataManager.getOverlord(t.getUUID()))) { p.sendMessage("§cThat nation is not your vassal."); return; }
            try {
                double cap = Double.parseDouble(args[2]);
                // The cap is a percentage from 0 to 100 inclusive. "NaN", "Infinity", -1 and 101
                // are refused before storage.
                if (!Double.isFinite(cap) || cap < 0.0 || cap > 100.0) {
                    p.sendMessage("§cTribute cap must be between 0 and 100 percent.");
                    return;
                }
                dataManager.setVassalTributeCapPercent(t.getUUID(), cap);
                p.sendMessage("§aTribute rate for §e" + t.getName() + " §ais capped at §b" + cap + "%§a.");
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid tribute cap."); }
        }
        }
    }

    /**
     * Embargoes need a nation, the king role and both arguments. The target is checked before the
     * action word, and a word other than add or remove sends nothing.
     */
    private void handleEmbargoCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null || !r.isKing() || args.length < 2) { p.sendMessage("§cUsage: /embargo <add|remove> <nation> (King only)"); return; }
        Nation t = TownyAPI.getInstance().getNation(args[1]);
        // A nation cannot embargo itself. Self and unknown names get the same message.
        if (t == null || t.equals(n)) { p.sendMessage("§cInvalid target nation."); return; }
        if (args[0].equalsIgnoreCase("add")) {
            dataManager.addEmbargo(n.getUUID(), t.getUUID());
            p.sendMessage("§cPlaced trade embargo on " + t.getName() + ".");
        } else if (args[0].equalsIgnoreCase("remove")) {
            dataManager.removeEmbargo(n.getUUID(), t.getUUID());
            p.sendMessage("§aLifted trade embargo on " + t.getName() + ".");
        }
    }

    /**
     * Referendums: start and conclude pass the resident to ReferendumManager for its own checks.
     * Vote passes the player, and status and list only need the nation.
     */
    private void handleReferendumCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Referendum Commands ===");
            p.sendMessage("§e/referendum start <type> <question...> <hours> §7- Call a referendum (King only)");
            p.sendMessage("§e/referendum vote <id> <yes|no> §7- Vote on an active referendum");
            p.sendMessage("§e/referendum conclude <id> §7- Conclude a referendum (King only)");
            p.sendMessage("§e/referendum status <id> §7- View referendum details");
            p.sendMessage("§e/referendum list §7- List active referendums");
            return;
        }
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
        case "start" -> {
            if (args.length < 4) { p.sendMessage("§cUsage: /referendum start <type> <question...> <hours>"); return; }
            String type = args[1];
            // The last numeric argument is the duration in hours; everything before it is the question.
            int lastNum = -1;
            // Scans backwards for the last argument that parses as an int. For "start TAX raise
            // taxes 10 percent 48" the scan stops at "48", so the question is "raise taxes 10
            // percent" and the duration is 48 hours.
            for (int i = args.length - 1; i >= 2; i--) {
                try { Integer.parseInt(args[i]); lastNum = i; break; } catch (NumberFormatException ignored) {}
            }
            // lastNum stays -1 when no argument from the third on is an int. The scan never
            // reaches below the third argument, so the type is never mistaken for the duration.
            if (lastNum < 2) { p.sendMessage("§cUsage: /referendum start <type> <question...> <hours>"); return; }
            // When the first word after the type is already the number, lastNum is 2 and the
            // question is empty. That is passed on as "".
            String question = String.join(" ", java.util.Arrays.copyOfRange(args, 2, lastNum));
            // Cannot throw, because the scan already parsed this same argument.
            int hours = Integer.parseInt(args[lastNum]);
            p.sendMessage(referendumManager.startReferendum(n, r, type, question, hours));
        }
        case "vote" -> {
            if (args.length < 3) { p.sendMessage("§cUsage: /referendum vote <id> <yes|no>"); return; }
            // Only "yes" or "aye" count as support. Any other word is cast as a no.
            boolean support = args[2].equalsIgnoreCase("yes") || args[2].equalsIgnoreCase("aye");
            p.sendMessage(referendumManager.voteReferendum(p, n, args[1], support));
        }
        case "conclude" -> {
            if (args.length < 2) { p.sendMessage("§cUsage: /referendum conclude <id>"); return; }
            p.sendMessage(referendumManager.concludeReferendum(n, r, args[1]));
        }
        case "status" -> {
            if (args.length < 2) { p.sendMessage("§cUsage: /referendum status <id>"); return; }
            p.sendMessage(referendumManager.referendumStatus(n, args[1]));
        }
        case "list" -> {
            List<String> active = referendumManager.listActiveReferendums(n);
            // Active referendums are joined with "; " on one line, or a fixed line names the
            // nation when there are none.
            p.sendMessage(active.isEmpty() ? "§eNo active referendums in " + n.getName() + "." : "§6Active referendums: §e" + String.join("; ", active));
        }
        default -> p.sendMessage("§cUnknown referendum action.");
        }
    }

    /**
     * Martial law: declare and lift pass the resident to MartialLawManager, which makes the leader
     * check. Status only needs the nation.
     */
    private void handleMartialLawCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Martial Law Commands ===");
            p.sendMessage("§e/martiallaw declare <hours> §7- Declare martial law (King only)");
            p.sendMessage("§e/martiallaw lift §7- Lift martial law (King only)");
            p.sendMessage("§e/martiallaw status §7- View martial law status");
            return;
        }
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
        case "declare" -> {
            if (args.length < 2) { p.sendMessage("§cUsage: /martiallaw declare <hours>"); return; }
            try {
                // The hour count must parse as an int. Limits, if any, are left to
                // declareMartialLaw.
                p.sendMessage(martialLawManager.declareMartialLaw(n, r, Integer.parseInt(args[1])));
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid hours."); }
        }
        case "lift" -> p.sendMessage(martialLawManager.liftMartialLaw(n, r));
        case "status" -> p.sendMessage(martialLawManager.martialLawStatus(n));
        default -> p.sendMessage("§cUnknown martial law action.");
        }
    }

    /**
     * Trade routes: establishing and removing need the king, and listing is open to members.
     */
    private void handleTradeCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Trade Route Commands ===");
            p.sendMessage("§e/trade establish <nation> <route-id> <volume> §7- Establish a trade route (King only)");
            p.sendMessage("§e/trade remove <nation> <route-id> §7- Remove a trade route (King only)");
            p.sendMessage("§e/trade list §7- List your nation's trade routes");
            return;
        }
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
        case "establish" -> {
            if (!r.isKing() || args.length < 4) { p.sendMessage("§cUsage: /trade establish <nation> <route-id> <volume> (King only)"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            // A route needs a different, existing nation. The route id is passed as typed and the
            // volume parsed as a double.
            if (t == null || t.equals(n)) { p.sendMessage("§cInvalid target nation."); return; }
            try {
                double volume = Double.parseDouble(args[3]);
                p.sendMessage(tradeRouteManager.establishTradeRoute(n, t, args[2], volume));
            } catch (NumberFormatException e) { p.sendMessage("§cInvalid volume."); }
        }
        case "remove" -> {
            if (!r.isKing() || args.length < 3) { p.sendMessage("§cUsage: /trade remove <nation> <route-id> (King only)"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            // Removal only checks that the other nation exists. Whether the route belongs to the
            // pair is decided by removeTradeRoute.
            if (t == null) { p.sendMessage("§cInvalid nation."); return; }
            p.sendMessage(tradeRouteManager.removeTradeRoute(n, t, args[2]));
        }
        case "list" -> {
            List<String> routes = tradeRouteManager.listTradeRoutes(n);
            p.sendMessage(routes.isEmpty() ? "§eNo trade routes for " + n.getName() + "." : "§6Trade routes: §e" + String.join("; ", routes));
        }
        default -> p.sendMessage("§cUnknown trade action.");
        }
    }

    /**
     * Conquest: occupying and liberating need the king, and the status of any nation is open to
     * members. Each action gets its message from ConquestManager.
     */
    private void handleConquestCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Conquest Commands ===");
            p.sendMessage("§e/conquest occupy <nation> §7- Occupy a rival nation (King only)");
            p.sendMessage("§e/conquest liberate <nation> §7- Liberate an occupied nation (King only)");
            p.sendMessage("§e/conquest status <nation> §7- View occupation status");
            return;
        }
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
        case "occupy" -> {
            if (!r.isKing() || args.length < 2) { p.sendMessage("§cUsage: /conquest occupy <nation> (King only)"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            // A nation cannot occupy itself. Liberation skips this check and leaves validity to
            // liberateNation.
            if (t == null || t.equals(n)) { p.sendMessage("§cInvalid target nation."); return; }
            p.sendMessage(conquestManager.occupyNation(n, t, r));
        }
        case "liberate" -> {
            if (!r.isKing() || args.length < 2) { p.sendMessage("§cUsage: /conquest liberate <nation> (King only)"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            if (t == null) { p.sendMessage("§cInvalid target nation."); return; }
            p.sendMessage(conquestManager.liberateNation(n, t, r));
        }
        case "status" -> {
            if (args.length < 2) { p.sendMessage("§cUsage: /conquest status <nation>"); return; }
            Nation t = TownyAPI.getInstance().getNation(args[1]);
            if (t == null) { p.sendMessage("§cInvalid nation."); return; }
            p.sendMessage(conquestManager.occupationStatus(t));
        }
        default -> p.sendMessage("§cUnknown conquest action.");
        }
    }

    /**
     * Townblock actions need neither nation nor town here. PlotManager receives the player and
     * returns null when it has nothing to say.
     */
    private void handleTownblockCommand(Player p, Resident r, String[] args) {
        if (args.length == 0) {
            p.sendMessage("§6=== Townblock Commands ===");
            p.sendMessage("§e/townblock zone <RESIDENTIAL|COMMERCIAL|INDUSTRIAL|AGRICULTURAL|GOVERNMENT>");
            p.sendMessage("§e/townblock sell <price> | buy");
            p.sendMessage("§e/townblock rent <player> <price> <days>");
            p.sendMessage("§e/townblock info");
            p.sendMessage("§e/townblock improve <PAVED_ROAD|STREET_LIGHTING|FENCING|DRAINAGE>");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "zone" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /townblock zone <RESIDENTIAL|COMMERCIAL|INDUSTRIAL|AGRICULTURAL|GOVERNMENT>"); return; }
                String result = plotManager.zonePlot(p, args[1]);
                if (result != null) p.sendMessage(result);
            }
            case "sell" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /townblock sell <price>"); return; }
                try {
                    // The sale price is parsed as a double. A non-number is caught and reported
                    // without calling sellPlot.
                    double price = Double.parseDouble(args[1]);
                    String result = plotManager.sellPlot(p, price);
                    if (result != null) p.sendMessage(result);
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid price."); }
            }
            case "buy" -> {
                String result = plotManager.buyPlot(p);
                if (result != null) p.sendMessage(result);
            }
            case "rent" -> {
                if (args.length < 4) { p.sendMessage("§cUsage: /townblock rent <player> <price> <days>"); return; }
                // The tenant is looked up before the numbers are parsed, so an unknown player is
                // reported even when price or days are also bad. Days are parsed as a long.
                Resident tenant = TownyAPI.getInstance().getResident(args[1]);
                if (tenant == null) { p.sendMessage("§cUnknown resident."); return; }
                try {
                    double price = Double.parseDouble(args[2]);
                    long days = Long.parseLong(args[3]);
                    String result = plotManager.rentPlot(p, tenant.getUUID(), price, days);
                    if (result != null) p.sendMessage(result);
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid number."); }
            }
            case "info" -> {
                String result = plotManager.plotInfo(p);
                if (result != null) p.sendMessage(result);
            }
            case "improve" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /townblock improve <PAVED_ROAD|STREET_LIGHTING|FENCING|DRAINAGE>"); return; }
                String result = plotManager.addImprovement(p, args[1]);
                if (result != null) p.sendMessage(result);
            }
            default -> p.sendMessage("§cUnknown townblock action.");
        }
    }

    /**
     * War: declaring and ending need the king, and status is open to members. Null results from
     * WarManager send nothing.
     */
    private void handleWarCommand(Player p, Resident r, String[] args) {
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cYou must belong to a nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== War Commands ===");
            p.sendMessage("§e/war declare <nation> §7- Declare war (King only)");
            p.sendMessage("§e/war end <nation> §7- End a war (King only)");
            p.sendMessage("§e/war status §7- View war status");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "declare" -> {
                if (!r.isKing() || args.length < 2) { p.sendMessage("§cUsage: /war declare <nation> (King only)"); return; }
                Nation t = TownyAPI.getInstance().getNation(args[1]);
                // A nation cannot declare war on itself. Ending a war only needs the other nation
                // to exist.
                if (t == null || t.equals(n)) { p.sendMessage("§cInvalid target nation."); return; }
                String result = warManager.declareWar(n, t, r);
                if (result != null) p.sendMessage(result);
            }
            case "end" -> {
                if (!r.isKing() || args.length < 2) { p.sendMessage("§cUsage: /war end <nation> (King only)"); return; }
                Nation t = TownyAPI.getInstance().getNation(args[1]);
                if (t == null) { p.sendMessage("§cInvalid nation."); return; }
                String result = warManager.endWar(n, t, r);
                if (result != null) p.sendMessage(result);
            }
            case "status" -> {
                String result = warManager.warStatus(n);
                if (result != null) p.sendMessage(result);
            }
            default -> p.sendMessage("§cUnknown war action.");
        }
    }

    /**
     * Seasons: with no argument anyone sees the status. Every subcommand, including "status", then
     * needs the admin permission.
     */
    private void handleSeasonCommand(Player p, Resident r, String[] args) {
        if (args.length == 0) {
            p.sendMessage(seasonManager.seasonStatus());
            return;
        }
        if (!p.hasPermission("townypolitics.admin")) {
            p.sendMessage("§cYou lack permission (townypolitics.admin).");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "status" -> p.sendMessage(seasonManager.seasonStatus());
            // Advancing sends no confirmation from here. Any announcement is left to
            // SeasonManager.
            case "advance" -> seasonManager.advanceSeason();
            case "set" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /season set <SPRING|SUMMER|AUTUMN|WINTER>"); return; }
                String season = args[1].toUpperCase(java.util.Locale.ROOT);
                // The uppercased name must be in SeasonManager.SEASONS. For example "winter"
                // becomes "WINTER" and is accepted.
                if (!SeasonManager.SEASONS.contains(season)) {
                    p.sendMessage("§cValid seasons: §e" + String.join(", ", SeasonManager.SEASONS));
                    return;
                }
                // The season and its start time are stored together, so the new season's duration
                // is counted from this command. The change is then logged in the chronicle under
                // "World".
                dataManager.setCurrentSeason(season);
                dataManager.setSeasonStartTime(System.currentTimeMillis());
                chronicleManager.logEvent("World", "Season set to " + season + " by " + p.getName());
                p.sendMessage("§aSeason set to §e" + seasonManager.getSeasonDisplayName(season) + "§a.");
            }
            default -> p.sendMessage("§cUsage: /season [status|advance|set <season>]");
        }
    }

    /**
     * Global events: with no argument anyone sees the status, and starting or ending needs the
     * admin permission.
     */
    private void handleEventCommand(Player p, Resident r, String[] args) {
        if (args.length == 0) {
            p.sendMessage(globalEventManager.eventStatus());
            return;
        }
        if (!p.hasPermission("townypolitics.admin")) {
            p.sendMessage("§cYou lack permission (townypolitics.admin).");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "status" -> p.sendMessage(globalEventManager.eventStatus());
            case "start" -> {
                if (args.length < 2) {
                    p.sendMessage("§cUsage: /event start <PLAGUE|FAMINE|GOLDEN_AGE|GREAT_DEPRESSION|METEOR_STRIKE> [hours]");
                    return;
                }
                String event = args[1].toUpperCase(java.util.Locale.ROOT);
                // The duration is optional. Without a third argument the event gets 24 hours,
                // otherwise parseHours clamps the value.
                long hours = args.length >= 3 ? parseHours(args[2]) : 24;
                p.sendMessage(globalEventManager.startEvent(event, hours));
            }
            case "end" -> p.sendMessage(globalEventManager.endEvent());
            default -> p.sendMessage("§cUsage: /event [status|start <event> [hours]|end]");
        }
    }

    /**
     * Parses an event duration in hours and keeps it between 1 and 720, which is 30 days. For
     * example "0" gives 1, "1000" gives 720, and "abc" gives the default of 24 instead of an
     * error.
     */
    private long parseHours(String s) {
        try {
            long h = Long.parseLong(s);
            return h < 1 ? 1 : h > 720 ? 720 : h;
        } catch (NumberFormatException e) {
            return 24;
        }
    }

    /**
     * Wonders: listing and status are open to any player, and contributing draws on the player's
     * nation.
     */
    private void handleWonderCommand(Player p, Resident r, String[] args) {
        if (args.length == 0) {
            p.sendMessage(worldWonderManager.listWonders());
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /wonder status <wonder-id>"); return; }
                p.sendMessage(worldWonderManager.wonderStatus(args[1]));
            }
            case "list" -> p.sendMessage(worldWonderManager.listWonders());
            case "contribute" -> {
                // The membership test and the null check both end with an error message, so
                // contribute never reaches the manager without a nation.
                if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
                if (args.length < 3) { p.sendMessage("§cUsage: /wonder contribute <wonder-id> <amount>"); return; }
                Nation n = r.getNationOrNull();
                if (n == null) { p.sendMessage("§cInvalid nation."); return; }
                try {
                    // The amount is parsed as a double. Whether the nation can pay is checked by
                    // contributeToWonder.
                    double amount = Double.parseDouble(args[2]);
                    p.sendMessage(worldWonderManager.contributeToWonder(n, args[1], amount));
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid amount."); }
            }
            default -> p.sendMessage("§cUsage: /wonder [list|status <id>|contribute <id> <amount>]");
        }
    }

    /**
     * Embassies: every action needs nation membership, and no leader check is made here. build
     * passes the target nation first and the builder second.
     */
    private void handleEmbassyCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Embassy Commands ===");
            p.sendMessage("§e/embassy build <nation> <name> §7- Build an embassy in another nation");
            p.sendMessage("§e/embassy close <id> §7- Close an embassy");
            p.sendMessage("§e/embassy list §7- List your nation's embassies");
            p.sendMessage("§e/embassy status <id> §7- View embassy status");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "build" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /embassy build <nation> <name>"); return; }
                Nation target = TownyAPI.getInstance().getNation(args[1]);
                if (target == null) { p.sendMessage("§cNation not found."); return; }
                // The embassy name is every word after the target nation, so "build Eldor Grand
                // Hall" names the embassy "Grand Hall".
                String name = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
                p.sendMessage(embassyManager.buildEmbassy(target, n, name));
            }
            case "close" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /embassy close <id>"); return; }
                p.sendMessage(embassyManager.closeEmbassy(args[1], n));
            }
            case "list" -> p.sendMessage(embassyManager.listEmbassies(n));
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /embassy status <id>"); return; }
                p.sendMessage(embassyManager.embassyStatus(args[1]));
            }
            default -> p.sendMessage("§cUnknown embassy action.");
        }
    }

    /**
     * Spies: every action needs nation membership. Spies are addressed by id, and the owning
     * nation is passed so SpyManager can check ownership.
     */
    private void handleSpyCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Spy Commands ===");
            p.sendMessage("§e/spy recruit <name> <INITIATE|AGENT|MASTER> §7- Recruit a spy");
            p.sendMessage("§e/spy mission <spy-id> <target-nation> <INTEL|SABOTAGE|COUNTER_ESPIONAGE>");
            p.sendMessage("§e/spy retire <spy-id> §7- Retire a spy");
            p.sendMessage("§e/spy list §7- List your nation's spies");
            p.sendMessage("§e/spy status <spy-id> §7- View spy status");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "recruit" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /spy recruit <name> <INITIATE|AGENT|MASTER>"); return; }
                p.sendMessage(spyManager.recruitSpy(n, args[1], args[2]));
            }
            case "mission" -> {
                if (args.length < 4) { p.sendMessage("§cUsage: /spy mission <spy-id> <target-nation> <INTEL|SABOTAGE|COUNTER_ESPIONAGE>"); return; }
                // Only the target nation is resolved here. The spy id and mission type are passed
                // as typed.
                Nation target = TownyAPI.getInstance().getNation(args[2]);
                if (target == null) { p.sendMessage("§cTarget nation not found."); return; }
                p.sendMessage(spyManager.sendMission(args[1], n, target, args[3]));
            }
            case "retire" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /spy retire <spy-id>"); return; }
                p.sendMessage(spyManager.retireSpy(args[1], n));
            }
            case "list" -> p.sendMessage(spyManager.listSpies(n));
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /spy status <spy-id>"); return; }
                p.sendMessage(spyManager.spyStatus(args[1]));
            }
            default -> p.sendMessage("§cUnknown spy action.");
        }
    }

    /**
     * The server market needs no nation. Every action passes the player, whose inventory and
     * identity MarketManager uses.
     */
    private void handleMarketCommand(Player p, Resident r, String[] args) {
        if (args.length == 0) {
            p.sendMessage("§6=== Market Commands ===");
            p.sendMessage("§e/market list <item> <amount> <price> §7- List an item for sale");
            p.sendMessage("§e/market buy <listing-id> §7- Buy a listing");
            p.sendMessage("§e/market cancel <listing-id> §7- Cancel your listing");
            p.sendMessage("§e/market browse §7- Browse the market");
            p.sendMessage("§e/market my §7- View your listings");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "list" -> {
                if (args.length < 4) { p.sendMessage("§cUsage: /market list <item> <amount> <price>"); return; }
                try {
                    // The amount is an int and the price a double. Either failing to parse is
                    // reported with one shared message.
                    int amount = Integer.parseInt(args[2]);
                    double price = Double.parseDouble(args[3]);
                    p.sendMessage(marketManager.listItem(p, args[1], amount, price));
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid amount or price."); }
            }
            case "buy" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /market buy <listing-id>"); return; }
                p.sendMessage(marketManager.buyItem(p, args[1]));
            }
            case "cancel" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /market cancel <listing-id>"); return; }
                p.sendMessage(marketManager.cancelListing(p, args[1]));
            }
            case "browse" -> p.sendMessage(marketManager.listMarket(p));
            case "my" -> p.sendMessage(marketManager.myListings(p));
            default -> p.sendMessage("§cUnknown market action.");
        }
    }

    /**
     * Infrastructure: every action needs nation membership. The type and id are passed as typed,
     * and the name is the rest of the arguments.
     */
    private void handleInfrastructureCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Infrastructure Commands ===");
            p.sendMessage("§e/infrastructure build <RAILWAY|ROAD|BRIDGE> <id> <name>");
            p.sendMessage("§e/infrastructure demolish <RAILWAY|ROAD|BRIDGE> <id>");
            p.sendMessage("§e/infrastructure list §7- List your nation's infrastructure");
            p.sendMessage("§e/infrastructure status <type> <id>");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "build" -> {
                if (args.length < 4) { p.sendMessage("§cUsage: /infrastructure build <RAILWAY|ROAD|BRIDGE> <id> <name>"); return; }
                // Multi-word names are joined from the fourth argument on, for example "build ROAD
                // r1 King's Road" gives the name "King's Road".
                String name = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length));
                p.sendMessage(infrastructureManager.buildInfrastructure(n, args[1], args[2], name));
            }
            case "demolish" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /infrastructure demolish <RAILWAY|ROAD|BRIDGE> <id>"); return; }
                p.sendMessage(infrastructureManager.demolishInfrastructure(args[1], args[2], n));
            }
            case "list" -> p.sendMessage(infrastructureManager.listInfrastructure(n));
            case "status" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /infrastructure status <RAILWAY|ROAD|BRIDGE> <id>"); return; }
                p.sendMessage(infrastructureManager.infrastructureStatus(args[1], args[2]));
            }
            default -> p.sendMessage("§cUnknown infrastructure action.");
        }
    }

    /**
     * Transport: building uses the player's current location as the site. use teleports the player
     * by pad id.
     */
    private void handleTransportCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Transport Commands ===");
            p.sendMessage("§e/transport build <TELEPORT_PAD|FAST_TRAVEL> <id> <name>");
            p.sendMessage("§e/transport use <teleport-pad-id>");
            p.sendMessage("§e/transport list §7- List your nation's transport");
            p.sendMessage("§e/transport status <type> <id>");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "build" -> {
                if (args.length < 4) { p.sendMessage("§cUsage: /transport build <TELEPORT_PAD|FAST_TRAVEL> <id> <name>"); return; }
                String name = String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length));
                // The build site is taken from where the player stands when the command runs, not
                // from an argument.
                p.sendMessage(transportManager.buildTransport(n, args[1], args[2], name, p.getLocation()));
            }
            case "use" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /transport use <teleport-pad-id>"); return; }
                p.sendMessage(transportManager.useTeleport(p, args[1]));
            }
            case "list" -> p.sendMessage(transportManager.listTransport(n));
            case "status" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /transport status <TELEPORT_PAD|FAST_TRAVEL> <id>"); return; }
                p.sendMessage(transportManager.transportStatus(args[1], args[2]));
            }
            default -> p.sendMessage("§cUnknown transport action.");
        }
    }

    /**
     * Capital projects: contributions and listings go through the nation object, while status
     * takes the nation's UUID as a string.
     */
    private void handleCapitalCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Capital Projects ===");
            p.sendMessage("§e/capital contribute <project> <amount> §7- Contribute to a project");
            p.sendMessage("§e/capital list §7- List all projects and progress");
            p.sendMessage("§e/capital status <project> §7- View project status");
            p.sendMessage("§7Projects: NATIONAL_BANK, WAR_ACADEMY, GRAND_BAZAAR, MONUMENT, INTELLIGENCE_BUREAU");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "contribute" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /capital contribute <project> <amount>"); return; }
                try {
                    double amount = Double.parseDouble(args[2]);
                    p.sendMessage(capitalProjectManager.contributeToProject(n, args[1], amount));
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid amount."); }
            }
            case "list" -> p.sendMessage(capitalProjectManager.listProjects(n));
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /capital status <project>"); return; }
                p.sendMessage(capitalProjectManager.projectStatus(n.getUUID().toString(), args[1]));
            }
            default -> p.sendMessage("§cUnknown capital action.");
        }
    }

    /**
     * Alliances. invite, leave, dissolve and kick act on the first alliance id from
     * getAlliancesForNation, so a nation listed in several alliances only manages that first one
     * here. accept takes the alliance id explicitly.
     */
    private void handleAllianceCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Alliances ===");
            p.sendMessage("§e/alliance create <name> §7- Found an alliance (§e$25,000§7)");
            p.sendMessage("§e/alliance invite <nation> §7- Invite a nation to your alliance");
            p.sendMessage("§e/alliance accept <alliance-id> §7- Accept an alliance invite");
            p.sendMessage("§e/alliance leave §7- Leave your alliance");
            p.sendMessage("§e/alliance dissolve §7- Dissolve your alliance (founder only)");
            p.sendMessage("§e/alliance kick <nation> §7- Kick a member (founder only)");
            p.sendMessage("§e/alliance list §7- List all alliances");
            p.sendMessage("§e/alliance status <id> §7- View alliance status");
            p.sendMessage("§e/alliance my §7- View your alliance");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "create" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /alliance create <name>"); return; }
                // The alliance name is every word after "create".
                String name = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
                p.sendMessage(allianceManager.createAlliance(n, name));
            }
            case "invite" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /alliance invite <nation>"); return; }
                List<String> alliances = dataManager.getAlliancesForNation(n.getUUID().toString());
                if (alliances.isEmpty()) { p.sendMessage("§cYou are not in an alliance."); return; }
                String allianceId = alliances.get(0);
                Nation target = TownyAPI.getInstance().getNation(args[1]);
                if (target == null) { p.sendMessage("§cNation not found."); return; }
                // The inviting nation is passed so AllianceManager can check its rights in that
                // alliance.
                p.sendMessage(allianceManager.inviteToAlliance(allianceId, n, target));
            }
            case "accept" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /alliance accept <alliance-id>"); return; }
                p.sendMessage(allianceManager.joinAlliance(args[1], n));
            }
            case "leave" -> {
                List<String> alliances = dataManager.getAlliancesForNation(n.getUUID().toString());
                if (alliances.isEmpty()) { p.sendMessage("§cYou are not in an alliance."); return; }
                p.sendMessage(allianceManager.leaveAlliance(alliances.get(0), n));
            }
            case "dissolve" -> {
                List<String> alliances = dataManager.getAlliancesForNation(n.getUUID().toString());
                if (alliances.isEmpty()) { p.sendMessage("§cYou are not in an alliance."); return; }
                p.sendMessage(allianceManager.dissolveAlliance(alliances.get(0), n));
            }
            case "kick" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /alliance kick <nation>"); return; }
                List<String> alliances = dataManager.getAlliancesForNation(n.getUUID().toString());
                if (alliances.isEmpty()) { p.sendMessage("§cYou are not in an alliance."); return; }
                // The nation to kick is passed by name, unresolved. kickFromAlliance handles
                // unknown names and the founder check.
                p.sendMessage(allianceManager.kickFromAlliance(alliances.get(0), n, args[1]));
            }
            case "list" -> p.sendMessage(allianceManager.listAlliances());
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /alliance status <id>"); return; }
                p.sendMessage(allianceManager.allianceStatus(args[1]));
            }
            case "my" -> p.sendMessage(allianceManager.myAlliance(n));
            default -> p.sendMessage("§cUnknown alliance action.");
        }
    }

    /**
     * Conscription: every action needs nation membership, and no leader check is made here.
     * mobilize takes a count, and the 50 cap named in the help is up to ConscriptionManager.
     */
    private void handleDraftCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Conscription / Draft ===");
            p.sendMessage("§e/draft mobilize <count> §7- Mobilize conscripts (max 50)");
            p.sendMessage("§e/draft demobilize §7- End mobilization");
            p.sendMessage("§e/draft status §7- View conscription status");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "mobilize" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /draft mobilize <count>"); return; }
                try {
                    int count = Integer.parseInt(args[1]);
                    p.sendMessage(conscriptionManager.mobilize(n, count));
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid count."); }
            }
            case "demobilize" -> p.sendMessage(conscriptionManager.demobilize(n));
            case "status" -> p.sendMessage(conscriptionManager.conscriptionStatus(n));
            default -> p.sendMessage("§cUnknown draft action.");
        }
    }

    /**
     * Customs tariffs: the other nation is passed by name as typed, and rates are parsed as
     * doubles.
     */
    private void handleCustomsCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Customs Tariffs ===");
            p.sendMessage("§e/customs set <nation> <rate> §7- Set tariff on a nation (0-50.0%)");
            p.sendMessage("§e/customs remove <nation> §7- Remove tariff on a nation");
            p.sendMessage("§e/customs global <rate> §7- Set global tariff on all imports");
            p.sendMessage("§e/customs global remove §7- Remove global tariff");
            p.sendMessage("§e/customs list §7- List all tariffs");
            p.sendMessage("§e/customs status <nation> §7- View tariff on a nation");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "set" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /customs set <nation> <rate>"); return; }
                try {
                    double rate = Double.parseDouble(args[2]);
                    p.sendMessage(customsManager.setTariff(n, args[1], rate));
                } catch (NumberFormatException e) { p.sendMessage("§cInvalid rate."); }
            }
            case "remove" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /customs remove <nation>"); return; }
                p.sendMessage(customsManager.removeTariff(n, args[1]));
            }
            case "global" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /customs global <rate|remove>"); return; }
                // "remove" is matched before the number parse, so "/customs global remove" clears
                // the global tariff instead of failing as a bad rate.
                if (args[1].equalsIgnoreCase("remove")) {
                    p.sendMessage(customsManager.removeGlobalTariff(n));
                } else {
                    try {
                        double rate = Double.parseDouble(args[1]);
                        p.sendMessage(customsManager.setGlobalTariff(n, rate));
                    } catch (NumberFormatException e) { p.sendMessage("§cInvalid rate."); }
                }
            }
            case "list" -> p.sendMessage(customsManager.listTariffs(n));
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /customs status <nation>"); return; }
                p.sendMessage(customsManager.tariffStatus(n, args[1]));
            }
            default -> p.sendMessage("§cUnknown customs action.");
        }
    }

    /**
     * Trade blocs follow the alliance pattern. invite, leave, dissolve and kick use the first bloc
     * id returned for the nation, while accept names the bloc.
     */
    private void handleTradeBlocCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Trade Blocs ===");
            p.sendMessage("§e/tradebloc create <name> §7- Found a trade bloc (§e$50,000§7)");
            p.sendMessage("§e/tradebloc invite <nation> §7- Invite a nation to your trade bloc");
            p.sendMessage("§e/tradebloc accept <bloc-id> §7- Accept a trade bloc invite");
            p.sendMessage("§e/tradebloc leave §7- Leave your trade bloc");
            p.sendMessage("§e/tradebloc dissolve §7- Dissolve your trade bloc (founder only)");
            p.sendMessage("§e/tradebloc kick <nation> §7- Kick a member (founder only)");
            p.sendMessage("§e/tradebloc list §7- List all trade blocs");
            p.sendMessage("§e/tradebloc status <id> §7- View trade bloc status");
            p.sendMessage("§e/tradebloc my §7- View your trade bloc");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "create" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /tradebloc create <name>"); return; }
                // The bloc name is every word after "create".
                String name = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
                p.sendMessage(tradeBlocManager.createTradeBloc(n, name));
            }
            case "invite" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /tradebloc invite <nation>"); return; }
                List<String> blocs = dataManager.getTradeBlocsForNation(n.getUUID().toString());
                if (blocs.isEmpty()) { p.sendMessage("§cYou are not in a trade bloc."); return; }
                String blocId = blocs.get(0);
                Nation target = TownyAPI.getInstance().getNation(args[1]);
                if (target == null) { p.sendMessage("§cNation not found."); return; }
                p.sendMessage(tradeBlocManager.inviteToTradeBloc(blocId, n, target));
            }
            case "accept" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /tradebloc accept <bloc-id>"); return; }
                p.sendMessage(tradeBlocManager.joinTradeBloc(args[1], n));
            }
            case "leave" -> {
                List<String> blocs = dataManager.getTradeBlocsForNation(n.getUUID().toString());
                if (blocs.isEmpty()) { p.sendMessage("§cYou are not in a trade bloc."); return; }
                p.sendMessage(tradeBlocManager.leaveTradeBloc(blocs.get(0), n));
            }
            case "dissolve" -> {
                List<String> blocs = dataManager.getTradeBlocsForNation(n.getUUID().toString());
                if (blocs.isEmpty()) { p.sendMessage("§cYou are not in a trade bloc."); return; }
                p.sendMessage(tradeBlocManager.dissolveTradeBloc(blocs.get(0), n));
            }
            case "kick" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /tradebloc kick <nation>"); return; }
                List<String> blocs = dataManager.getTradeBlocsForNation(n.getUUID().toString());
                if (blocs.isEmpty()) { p.sendMessage("§cYou are not in a trade bloc."); return; }
                p.sendMessage(tradeBlocManager.kickFromTradeBloc(blocs.get(0), n, args[1]));
            }
            case "list" -> p.sendMessage(tradeBlocManager.listTradeBlocs());
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /tradebloc status <id>"); return; }
                p.sendMessage(tradeBlocManager.tradeBlocStatus(args[1]));
            }
            case "my" -> p.sendMessage(tradeBlocManager.myTradeBloc(n));
            default -> p.sendMessage("§cUnknown trade bloc action.");
        }
    }

    /**
     * Propaganda is for the nation leader only. The check comes before the help text, so other
     * members do not even see the usage lines.
     */
    private void handlePropagandaCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (!r.isKing()) { p.sendMessage("§cOnly the nation leader can use propaganda."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Propaganda ===");
            p.sendMessage("§e/propaganda launch <target-nation> <type> §7- Launch a propaganda campaign");
            p.sendMessage("§e/propaganda counter <campaign-id> §7- Counter an active propaganda campaign");
            p.sendMessage("§e/propaganda list §7- List your nation's propaganda campaigns");
            p.sendMessage("§e/propaganda status <campaign-id> §7- View campaign status");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "launch" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /propaganda launch <target-nation> <type>"); p.sendMessage("§7Types: BOOST_STABILITY, REDUCE_STABILITY, INTERFERE_ELECTION"); return; }
                // The target is looked up only to confirm it exists. launchCampaign gets the name
                // as typed, while the campaign type is uppercased.
                Nation target = TownyAPI.getInstance().getNation(args[1]);
                if (target == null) { p.sendMessage("§cTarget nation not found."); return; }
                String type = args[2].toUpperCase(java.util.Locale.ROOT);
                p.sendMessage(propagandaManager.launchCampaign(n, type, args[1]));
            }
            case "counter" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /propaganda counter <campaign-id>"); return; }
                p.sendMessage(propagandaManager.counterPropaganda(n, args[1]));
            }
            case "list" -> p.sendMessage(propagandaManager.listPropaganda(n));
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /propaganda status <campaign-id>"); return; }
                p.sendMessage(propagandaManager.propagandaStatus(args[1]));
            }
            default -> p.sendMessage("§cUnknown propaganda action.");
        }
    }

    /**
     * Scandal investigations are for the nation leader only. Any first word that is not a named
     * action is read as the target nation.
     */
    private void handleInvestigateCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (!r.isKing()) { p.sendMessage("§cOnly the nation leader can investigate scandals."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Investigations ===");
            p.sendMessage("§e/investigate <target-nation> <type> §7- Investigate a nation for a scandal");
            p.sendMessage("§e/investigate expose <scandal-id> §7- Expose an active scandal");
            p.sendMessage("§e/investigate suppress <scandal-id> §7- Suppress a scandal targeting your nation");
            p.sendMessage("§e/investigate list §7- List scandals your nation uncovered");
            p.sendMessage("§e/investigate status <scandal-id> §7- View scandal status");
            p.sendMessage("§7Types: CORRUPTION, ELECTION_FRAUD, EMBEZZLEMENT, ABUSE_OF_POWER");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "expose" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /investigate expose <scandal-id>"); return; }
                p.sendMessage(scandalManager.exposeScandal(n, args[1]));
            }
            case "suppress" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /investigate suppress <scandal-id>"); return; }
                p.sendMessage(scandalManager.suppressScandal(n, args[1]));
            }
            case "list" -> p.sendMessage(scandalManager.listScandals(n));
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /investigate status <scandal-id>"); return; }
                p.sendMessage(scandalManager.scandalStatus(args[1]));
            }
            // The default branch reads "/investigate <nation> <type>". A nation named "list",
            // "status", "expose" or "suppress" is taken as that action instead.
            default -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /investigate <target-nation> <type>"); p.sendMessage("§7Types: CORRUPTION, ELECTION_FRAUD, EMBEZZLEMENT, ABUSE_OF_POWER"); return; }
                // The nation is resolved only to confirm it exists. investigate gets the raw name
                // and type strings.
                Nation target = TownyAPI.getInstance().getNation(args[0]);
                if (target == null) { p.sendMessage("§cTarget nation not found."); return; }
                p.sendMessage(scandalManager.investigate(n, args[0], args[1]));
            }
        }
    }

    /**
     * Zoning laws need a nation, a town and the mayor role, in that order. Laws are stored by the
     * town's UUID string.
     */
    private void handleZoningCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        Town town = r.getTownOrNull();
        if (town == null) { p.sendMessage("§cYou must belong to a town."); return; }
        if (!r.isMayor()) { p.sendMessage("§cOnly the town mayor can set zoning laws."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Zoning Laws ===");
            p.sendMessage("§e/zonelaws set <zone-type> <restriction> <value> §7- Set a zoning law");
            p.sendMessage("§e/zonelaws remove <zone-type> §7- Remove a zoning law");
            p.sendMessage("§e/zonelaws list §7- List your town's zoning laws");
            p.sendMessage("§e/zonelaws get <zone-type> <restriction> §7- View a zoning value");
            p.sendMessage("§7Zone Types: RESIDENTIAL, COMMERCIAL, INDUSTRIAL, AGRICULTURAL, GOVERNMENT");
            p.sendMessage("§7Restrictions: BUILD_MATERIAL, PLOT_USAGE, MAX_HEIGHT, MIN_LOT_SIZE");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "set" -> {
                if (args.length < 4) { p.sendMessage("§cUsage: /zonelaws set <zone-type> <restriction> <value>"); return; }
                // Zone type, restriction and value are passed as typed. ZoningManager checks them
                // against the names in the help.
                p.sendMessage(zoningManager.setZoningLaw(town.getUUID().toString(), args[1], args[2], args[3]));
            }
            case "remove" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /zonelaws remove <zone-type>"); return; }
                p.sendMessage(zoningManager.removeZoningLaw(town.getUUID().toString(), args[1]));
            }
            case "list" -> p.sendMessage(zoningManager.listZoningLaws(town.getUUID().toString()));
            case "get" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /zonelaws get <zone-type> <restriction>"); return; }
                p.sendMessage(zoningManager.getZoningLaw(town.getUUID().toString(), args[1], args[2]));
            }
            default -> p.sendMessage("§cUnknown zoning action.");
        }
    }

    private void handleExileCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        // Defecting (one argument, a nation) is open to every member; the rest is the leader's.
        if (!r.isKing() && args.length != 1) { p.sendMessage("§cOnly the nation leader can exile players."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Exile & Defection ===");
            p.sendMessage("§e/exile <player> <days> §7- Exile a player from your nation");
            p.sendMessage("§e/exile unexile <player> §7- Unexile a player");
            p.sendMessage("§e/exile status <player> §7- Check a player's exile status");
            p.sendMessage("§e/defect <nation> §7- Attempt to defect to another nation");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "unexile" -> {
                // Unexiling removes the named player from this nation's exile list. exileManager
                // receives the name unresolved.
                if (args.length < 2) { p.sendMessage("§cUsage: /exile unexile <player>"); return; }
                p.sendMessage(exileManager.unexilePlayer(n, args[1]));
            }
            case "status" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /exile status <player>"); return; }
                p.sendMessage(exileManager.exileStatus(args[1]));
            }
            default -> {
                // A single argument names a nation to defect to.
                if (args.length == 1) {
                    Nation target = TownyAPI.getInstance().getNation(args[0]);
                    if (target == null) { p.sendMessage("§cNation not found."); return; }
                    p.sendMessage(exileManager.defectPlayer(p, target));
                    return;
                }
                if (args.length < 2) { p.sendMessage("§cUsage: /exile <player> <days>"); return; }
                int days;
                // The days must parse as an int. A bad number stops here with its own message
                // before exilePlayer is called.
                try { days = Integer.parseInt(args[1]); } catch (NumberFormatException e) { p.sendMessage("§cDays must be a number."); return; }
                p.sendMessage(exileManager.exilePlayer(n, args[0], days));
            }
        }
    }

    /**
     * Holidays are for the nation leader only, including the help and status views. The holiday
     * type is passed as typed.
     */
    private void handleHolidayCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (!r.isKing()) { p.sendMessage("§cOnly the nation leader can declare holidays."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== Holidays ===");
            p.sendMessage("§e/holiday declare <type> §7- Declare a national holiday");
            p.sendMessage("§e/holiday end §7- End your nation's active holiday");
            p.sendMessage("§e/holiday status §7- View your holiday status");
            p.sendMessage("§e/holiday list §7- List your holiday history");
            p.sendMessage("§7Types: STABILITY_BOOST, UPKEEP_REDUCTION, CELEBRATION");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "declare" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /holiday declare <type>"); p.sendMessage("§7Types: STABILITY_BOOST, UPKEEP_REDUCTION, CELEBRATION"); return; }
                p.sendMessage(holidayManager.declareHoliday(n, args[1]));
            }
            case "end" -> p.sendMessage(holidayManager.endHoliday(n));
            case "status" -> p.sendMessage(holidayManager.holidayStatus(n));
            case "list" -> p.sendMessage(holidayManager.listHolidays(n));
            default -> p.sendMessage("§cUnknown holiday action.");
        }
    }

    /**
     * Monuments are for the nation leader only. The monument manager is fetched from the plugin
     * each time rather than held in a field.
     */
    private void handleMonumentCommand(Player p, Resident r, String[] args) {
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        if (!r.isKing()) { p.sendMessage("§cOnly the nation leader can manage monuments."); return; }
        if (args.length == 0) {
            p.sendMessage("§6=== National Monuments ===");
            p.sendMessage("§e/monument build <type> <location> §7- Build a national monument");
            p.sendMessage("§e/monument remove <type> §7- Demolish a monument");
            p.sendMessage("§e/monument list §7- List your nation's monuments");
            p.sendMessage("§e/monument info <type> §7- View monument details");
            p.sendMessage("§7Types: STATUE_OF_LIBERTY, WAR_MEMORIAL, GRAND_UNIVERSITY,");
            p.sendMessage("§7       CENTRAL_BANK, SUPREME_COURT, OLYMPIC_STADIUM,");
            p.sendMessage("§7       INTERNATIONAL_AIRPORT, SPACE_PORT");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "build" -> {
                if (args.length < 3) { p.sendMessage("§cUsage: /monument build <type> <location>"); return; }
                String type = args[1].toUpperCase(java.util.Locale.ROOT);
                // The location is every word after the type, joined with single spaces and passed
                // as text, for example "build WAR_MEMORIAL north square" gives "north square".
                String location = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
                p.sendMessage(plugin.getNationalMonumentManager().startMonument(n, type, location));
            }
            case "remove" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /monument remove <type>"); return; }
                p.sendMessage(plugin.getNationalMonumentManager().removeMonument(n, args[1]));
            }
            case "list" -> p.sendMessage(plugin.getNationalMonumentManager().listMonuments(n));
            case "info" -> {
                if (args.length < 2) { p.sendMessage("§cUsage: /monument info <type>"); return; }
                p.sendMessage(plugin.getNationalMonumentManager().monumentInfo(n, args[1]));
            }
            default -> p.sendMessage("§cUnknown monument action.");
        }
    }

    /**
     * Ideology events need the admin permission, which is checked before the help. "trigger" is
     * the only action, and the event type is passed as typed.
     */
    private void handleIdeologyEventCommand(Player p, Resident r, String[] args) {
        if (!p.hasPermission("townypolitics.admin")) {
            p.sendMessage("§cYou lack permission (townypolitics.admin).");
            return;
        }
        if (args.length == 0) {
            p.sendMessage("§6=== Ideology Events ===");
            p.sendMessage("§e/ideologyevent trigger <type> §7- Trigger an ideology-scaled global event");
            p.sendMessage("§7Types: LEFT_REVOLUTION, CENTRAL_REFORMS, RIGHT_MILITARIZATION,");
            p.sendMessage("§7       GLOBAL_DEPRESSION, TECHNOLOGICAL_BOOM, CULTURAL_RENAISSANCE");
            return;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        if (sub.equals("trigger")) {
            if (args.length < 2) { p.sendMessage("§cUsage: /ideologyevent trigger <type>"); return; }
            p.sendMessage(plugin.getIdeologyEventManager().triggerIdeologyEvent(args[1]));
        } else {
            p.sendMessage("§cUnknown action. Use: trigger");
        }
    }

    /** The nation commands whose managers keep their own records (justice to foreign aid). */
    private void handleNationExpansionCommand(String cmd, Player p, Resident r, String[] args) {
        // Works for every name grouped into this handler's case. The first argument is lowercased
        // into sub, which is "" when there are no arguments.
        if (!r.hasNation()) { p.sendMessage("§cYou must belong to a nation."); return; }
        Nation n = r.getNationOrNull();
        if (n == null) { p.sendMessage("§cInvalid nation."); return; }
        String sub = args.length > 0 ? args[0].toLowerCase(java.util.Locale.ROOT) : "";
        // Read-only actions skip the leader check: "list" for any command, "loyalty" and "title",
        // and the whole achievements command. For example "/occupation loyalty X" works for any
        // member, while "/research" with no arguments is refused for non-leaders.
        boolean listing = sub.equals("list") || sub.equals("loyalty") || sub.equals("title") || cmd.equals("achievements");
        if (!listing && !r.isKing()) { p.sendMessage("§cOnly the nation leader can do that."); return; }
        // A single catch covers every number parsed below (sentence days, feudal tier, relocation
        // cost, aid amount) and reports them all as "Invalid number."
        try {
            switch (cmd) {
                case "justice" -> {
                    // The charge is every word after the player name, and a sentence needs days as
                    // an int plus a type. Anything else prints the usage line.
                    if (sub.equals("file") && args.length >= 3) p.sendMessage(plugin.getJusticeManager().fileCase(n, args[1], String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))));
                    else if (sub.equals("sentence") && args.length >= 4) p.sendMessage(plugin.getJusticeManager().sentence(n, args[1], Integer.parseInt(args[2]), args[3]));
                    else if (sub.equals("parole") && args.length >= 2) p.sendMessage(plugin.getJusticeManager().parole(args[1]));
                    else if (sub.equals("list")) sendList(p, "§6=== Cases ===", plugin.getJusticeManager().listCases(n));
                    else p.sendMessage("§cUsage: /justice file <player> <charge>|sentence <player> <days> <type>|parole <player>|list");
                }
                case "research" -> {
                    // Any first argument other than "list" is taken as the technology to research.
                    if (sub.equals("list")) sendList(p, "§6=== Technologies ===", plugin.getResearchManager().listTechs(n));
                    else if (args.length >= 1) p.sendMessage(plugin.getResearchManager().startResearch(n, args[0]));
                    else p.sendMessage("§cUsage: /research <tech>|list");
                }
                case "occupation" -> {
                    // A second argument is always resolved as a nation, and an unknown name stops
                    // every occupation action.
                    Nation target = args.length >= 2 ? TownyAPI.getInstance().getNation(args[1]) : null;
                    if (args.length >= 2 && target == null) { p.sendMessage("§cNation not found."); return; }
                    if (sub.equals("occupy") && target != null) p.sendMessage(plugin.getOccupationManager().occupy(n, target));
                    else if (sub.equals("liberate") && target != null) p.sendMessage(plugin.getOccupationManager().liberate(target));
                    else if (sub.equals("loyalty") && target != null) p.sendMessage("§6Loyalty of §e" + target.getName() + "§6: §e" + plugin.getOccupationManager().getLoyalty(target.getUUID().toString()));
                    else if (sub.equals("governor") && args.length >= 3) p.sendMessage(plugin.getOccupationManager().setPuppetGovernor(n, target, args[2]));
                    else p.sendMessage("§cUsage: /occupation occupy <nation>|liberate <nation>|loyalty <nation>|governor <nation> <player>");
                }
                case "achievements" -> {
                    // Milestones are checked before titles or the list are read, so a nation sees
                    // achievements it has just earned.
                    plugin.getAchievementManager().checkMilestones(n);
                    if (sub.equals("title")) {
                        String title = plugin.getAchievementManager().getTitle(n);
                        p.sendMessage("§6Title: §e" + (title != null ? title : "None"));
                    } else sendList(p, "§6=== Achievements ===", plugin.getAchievementManager().list(n));
                }
                case "feudalvassal" -> {
                    // Each chain entry has the form "<nation UUID>:<tier>". The UUID is resolved
                    // to a name, or shown raw when the nation no longer exists.
                    if (sub.equals("list")) sendList(p, "§6=== Vassal Chain ===", plugin.getFeudalVassalManager().getChain(n).stream().map(entry -> {
                        String[] parts = entry.split(":");
                        Nation vassal = TownyAPI.getInstance().getNation(UUID.fromString(parts[0]));
                        return (vassal != null ? vassal.getName() : parts[0]) + " §7(tier " + parts[1] + ")";
                    }).toList());
                    else if (sub.equals("add") && args.length >= 3) {
                        Nation vassal = TownyAPI.getInstance().getNation(args[1]);
                        if (vassal == null) { p.sendMessage("§cNation not found."); return; }
                        p.sendMessage(plugin.getFeudalVassalManager().addVassal(n, vassal, Integer.parseInt(args[2])));
                    } else p.sendMessage("§cUsage: /feudalvassal add <vassal> <tier>|list");
                }
                case "cabinet" -> {
                    if (sub.equals("list")) {
                        p.sendMessage("§6=== Cabinet ===");
                        // The cabinet maps each ministry to a resident id. A minister without a
                        // resident record is shown by that raw id.
                        plugin.getCabinetManager().getCabinet(n).forEach((ministry, id) -> {
                            Resident minister = TownyAPI.getInstance().getResident(id);
                            p.sendMessage("§e" + ministry + " §7- §f" + (minister != null ? minister.getName() : id));
                        });
                    } else if (sub.equals("appoint") && args.length >= 3) {
                        Resident t = TownyAPI.getInstance().getResident(args[2]);
                        if (t == null) { p.sendMessage("§cUnknown resident."); return; }
                        p.sendMessage(plugin.getCabinetManager().appoint(n, args[1], t));
                    } else p.sendMessage("§cUsage: /cabinet appoint <ministry> <player>|list");
                }
                case "relocatecapital" -> {
                    if (args.length < 2) { p.sendMessage("§cUsage: /relocatecapital <town> <cost>"); return; }
                    // The first argument is the town and the second the cost, parsed as a double.
                    // An unknown town stops here before the relocation manager is called.
                    Town town = TownyAPI.getInstance().getTown(args[0]);
                    if (town == null) { p.sendMessage("§cTown not found."); return; }
                    p.sendMessage(plugin.getCapitalRelocationManager().relocate(n, town, Double.parseDouble(args[1])));
                }
                case "scandaltrial" -> {
                    if (args.length < 2) { p.sendMessage("§cUsage: /scandaltrial <accused> <verdict>"); return; }
                    // The accused and the verdict are passed as typed. The trial runs for the
                    // caller's nation.
                    p.sendMessage(plugin.getScandalExpansionManager().holdTrial(n, args[0], args[1]));
                }
                case "foreignaid" -> {
                    if (args.length < 2) { p.sendMessage("§cUsage: /foreignaid <nation> <amount>"); return; }
                    // Aid goes to a nation resolved by name. The amount is parsed as a double, and
                    // a bad number reaches the shared catch.
                    Nation to = TownyAPI.getInstance().getNation(args[0]);
                    if (to == null) { p.sendMessage("§cNation not found."); return; }
                    p.sendMessage(plugin.getForeignAidManager().sendAid(n, to, Double.parseDouble(args[1])));
                }
            }
        } catch (NumberFormatException e) {
            p.sendMessage("§cInvalid number.");
        }
    }

    /** The town commands: charters and council elections, run by the sender's mayor. */
    private void handleTownExpansionCommand(String cmd, Player p, Resident r, String[] args) {
        // Works for both town expansion commands. Everything needs town membership, and everything
        // except "list" needs the mayor.
        Town town = r.getTownOrNull();
        if (town == null) { p.sendMessage("§cYou must belong to a town."); return; }
        boolean listing = args.length > 0 && args[0].equalsIgnoreCase("list");
        if (!listing && !r.isMayor()) { p.sendMessage("§cOnly the mayor can do that."); return; }
        if (cmd.equals("charter")) {
            // Listing is reachable for any town member, while create joins the remaining words
            // into the charter name.
            if (listing) sendList(p, "§6=== Charters of " + town.getName() + " ===", plugin.getTownCharterManager().getCharters(town));
            else if (args.length >= 2 && args[0].equalsIgnoreCase("create")) p.sendMessage(plugin.getTownCharterManager().createCharter(town, String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))));
            else p.sendMessage("§cUsage: /charter create <name>|list");
        } else if (args.length >= 2 && args[0].equalsIgnoreCase("elect")) {
            // Council elections take one candidate, resolved as a resident. Only the mayor reaches
            // this branch.
            Resident candidate = TownyAPI.getInstance().getResident(args[1]);
            if (candidate == null) { p.sendMessage("§cUnknown resident."); return; }
            p.sendMessage(plugin.getTownCouncilElectionManager().holdElection(town, candidate));
        } else p.sendMessage("§cUsage: /towncouncil elect <player>");
    }

    /**
     * Prints a heading, then each line prefixed "- ". An empty list prints "None." and the loop
     * then adds nothing.
     */
    private void sendList(Player p, String heading, List<String> lines) {
        p.sendMessage(heading);
        if (lines.isEmpty()) p.sendMessage("§7None.");
        lines.forEach(line -> p.sendMessage("§7- §f" + line));
    }
}
