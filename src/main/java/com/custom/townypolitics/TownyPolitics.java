/*
 * Boots a Bukkit plugin that builds dozens of manager objects around one shared DataManager and,
 * for most of them, one shared ChronicleManager, then hands them out through getters. On enable it
 * checks the config and stops early if the config is invalid. It then builds the managers in
 * dependency order, binds one command executor and one tab completer to a fixed list of command
 * names, and registers event listeners. It hooks PlaceholderAPI when that plugin is enabled and
 * starts a repeating main-thread task that calls the periodic tick methods in a fixed order. On
 * disable it saves data through the DataManager. Every field is assigned only inside onEnable, so
 * the getters return null before enable or after a failed config check.
 */
package com.custom.townypolitics;

import java.io.File;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds one instance of each manager for the plugin's lifetime. Other code reaches them through
 * the getters below, which are plain field reads with no lazy creation.
 */
public class TownyPolitics extends JavaPlugin {

    /**
     * Shared persistence object passed to nearly every manager. It is created before any other
     * manager, and it is the only object onDisable touches.
     */
    private DataManager dataManager;
    /**
     * Has no getter, so outside this class it reaches the rest of the code only through the
     * CommandManager and PoliticsListener constructors.
     */
    private GuiManager guiManager;
    private ElectionManager electionManager;
    private VassalManager vassalManager;
    private StabilityManager stabilityManager;
    private LawManager lawManager;
    private ProvinceManager provinceManager;
    private TreatyManager treatyManager;
    private SubPlotManager subPlotManager;
    /**
     * Passed to most managers built after it, so it must be assigned before any of them are
     * constructed.
     */
    private ChronicleManager chronicleManager;
    private CongressManager congressManager;
    private PoliticalManager politicalManager;
    private AnnouncementManager announcementManager;
    private ReferendumManager referendumManager;
    private MartialLawManager martialLawManager;
    private TradeRouteManager tradeRouteManager;
    private ConquestManager conquestManager;
    private PlotManager plotManager;
    private TownManager townManager;
    private WarManager warManager;
    private SeasonManager seasonManager;
    private GlobalEventManager globalEventManager;
    private WorldWonderManager worldWonderManager;
    private EmbassyManager embassyManager;
    private SpyManager spyManager;
    private MarketManager marketManager;
    private InfrastructureManager infrastructureManager;
    private TransportManager transportManager;
    private CapitalProjectManager capitalProjectManager;
    private AllianceManager allianceManager;
    private ConscriptionManager conscriptionManager;
    private CustomsManager customsManager;
    private TradeBlocManager tradeBlocManager;
    private PropagandaManager propagandaManager;
    private ScandalManager scandalManager;
    private ZoningManager zoningManager;
    private ExileManager exileManager;
    private HolidayManager holidayManager;
    /**
     * Created before chronicleManager because the chronicle's constructor takes it as an argument.
     */
    private DiscordBridge discordBridge;
    private MapBridge mapBridge;
    private AdminDashboard adminDashboard;
    private NationalMonumentManager nationalMonumentManager;
    private IdeologyEventManager ideologyEventManager;
    private SiegeWarBridge siegeWarBridge;
    private NotificationManager notificationManager;
    private EconomyHookManager economyHookManager;
    private FeudalVassalManager feudalVassalManager;
    private CabinetManager cabinetManager;
    private TownCharterManager townCharterManager;
    private TownCouncilElectionManager townCouncilElectionManager;
    private CapitalRelocationManager capitalRelocationManager;
    private ScandalExpansionManager scandalExpansionManager;
    private ForeignAidManager foreignAidManager;
    private JusticeManager justiceManager;
    private ResearchManager researchManager;
    private OccupationManager occupationManager;
    private AchievementManager achievementManager;
    private CongressExpansionManager congressExpansionManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet, so an admin's edits
        // survive restarts.
        saveDefaultConfig();
        // Validation runs before any manager exists. Any returned message is logged as severe, and
        // a non-empty list aborts startup.
        List<String> configErrors = ConfigurationValidator.validate(getConfig());
        if (!configErrors.isEmpty()) {
            configErrors.forEach(error -> getLogger().severe("Invalid configuration: " + error));
            // disablePlugin calls onDisable. At that point dataManager is still null, so the save
            // there is skipped and nothing is written to the data file.
            getServer().getPluginManager().disablePlugin(this);
            // The return is required because disabling the plugin does not stop this method.
            // Without it, every manager, command and timer below would still be set up.
            return;
        }
        // Checking first avoids the warning saveResource logs when the file already exists.
        // Passing false also keeps an edited copy from being replaced.
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }

        // Initialize Managers
        this.dataManager = new DataManager(this);
        // Data problems are only logged as warnings. Unlike config errors, they never stop
        // startup, so the managers below may see whatever data failed these checks.
        for (String error : dataManager.validateData()) {
            getLogger().warning("Invalid data.yml: " + error);
        }
        this.guiManager = new GuiManager(this, dataManager);
        // Constructor order matters from here on. A manager that takes another manager as an
        // argument must come after it, or it receives a null field.
        this.lawManager = new LawManager(this, dataManager);
        this.vassalManager = new VassalManager(this, dataManager);
        this.stabilityManager = new StabilityManager(this, dataManager);
        this.provinceManager = new ProvinceManager(this, dataManager);
        this.subPlotManager = new SubPlotManager(this, dataManager);

        // Diplomacy & Congress Managers
        this.discordBridge = new DiscordBridge(this, dataManager);
        // Needs discordBridge, which is why the bridge is built first even though it sits under
        // the diplomacy heading.
        this.chronicleManager = new ChronicleManager(this, dataManager, discordBridge);
        this.treatyManager = new TreatyManager(this, dataManager, chronicleManager);
        this.congressManager = new CongressManager(this, dataManager, chronicleManager);
        this.politicalManager = new PoliticalManager(this, dataManager, chronicleManager);
        // Takes lawManager, chronicleManager and politicalManager, so it must stay below all
        // three.
        this.electionManager = new ElectionManager(this, dataManager, lawManager, chronicleManager, politicalManager);
        this.announcementManager = new AnnouncementManager(this, dataManager);
        this.referendumManager = new ReferendumManager(this, dataManager, chronicleManager);
        this.martialLawManager = new MartialLawManager(this, dataManager, chronicleManager);
        this.tradeRouteManager = new TradeRouteManager(this, dataManager, chronicleManager);
        // The CivilWarManager created inline here exists only inside ConquestManager. It needs
        // stabilityManager and chronicleManager, both assigned above.
        this.conquestManager = new ConquestManager(this, dataManager, chronicleManager, new CivilWarManager(this, dataManager, stabilityManager, chronicleManager));
        this.plotManager = new PlotManager(this, dataManager, chronicleManager);
        this.townManager = new TownManager(this, dataManager, chronicleManager);
        this.warManager = new WarManager(this, dataManager, chronicleManager);
        this.seasonManager = new SeasonManager(this, dataManager, chronicleManager);
        // Takes seasonManager, so the season manager must be constructed first.
        this.globalEventManager = new GlobalEventManager(this, dataManager, chronicleManager, seasonManager);
        this.worldWonderManager = new WorldWonderManager(this, dataManager, chronicleManager);
        // Wonders are initialized right after construction, before any command executor or the
        // tick task can reach this manager.
        this.worldWonderManager.initializeWonders();
        this.embassyManager = new EmbassyManager(this, dataManager, chronicleManager);
        this.spyManager = new SpyManager(this, dataManager, chronicleManager);
        this.marketManager = new MarketManager(this, dataManager, chronicleManager);
        this.infrastructureManager = new InfrastructureManager(this, dataManager, chronicleManager);
        this.transportManager = new TransportManager(this, dataManager, chronicleManager);
        this.capitalProjectManager = new CapitalProjectManager(this, dataManager, chronicleManager);
        this.allianceManager = new AllianceManager(this, dataManager, chronicleManager);
        this.conscriptionManager = new ConscriptionManager(this, dataManager, chronicleManager);
        this.customsManager = new CustomsManager(this, dataManager, chronicleManager);
        this.tradeBlocManager = new TradeBlocManager(this, dataManager, chronicleManager);
        this.propagandaManager = new PropagandaManager(this, dataManager, chronicleManager);
        // Takes spyManager, which is built a few steps earlier.
        this.scandalManager = new ScandalManager(this, dataManager, chronicleManager, spyManager);
        this.zoningManager = new ZoningManager(this, dataManager, chronicleManager);
        this.exileManager = new ExileManager(this, dataManager, chronicleManager);
        this.holidayManager = new HolidayManager(this, dataManager, chronicleManager);
        // Takes provinceManager and tradeRouteManager, both of which must already be built.
        this.mapBridge = new MapBridge(this, dataManager, provinceManager, tradeRouteManager);
        // Receives ten managers by reference. Each must already be assigned here, or the dashboard
        // gets null for it.
        this.adminDashboard = new AdminDashboard(this, dataManager, stabilityManager, electionManager, warManager, provinceManager, scandalManager, propagandaManager, holidayManager, exileManager, congressManager);
        this.nationalMonumentManager = new NationalMonumentManager(this, dataManager, chronicleManager);
        // Depends on globalEventManager and stabilityManager, both constructed above.
        this.ideologyEventManager = new IdeologyEventManager(this, dataManager, chronicleManager, globalEventManager, stabilityManager);
        this.siegeWarBridge = new SiegeWarBridge(this, dataManager, stabilityManager, chronicleManager);
        this.notificationManager = new NotificationManager(this, dataManager, chronicleManager);
        // Built with customsManager, so customs must be created before this hook.
        this.economyHookManager = new EconomyHookManager(this, dataManager, customsManager);
        this.feudalVassalManager = new FeudalVassalManager(this, dataManager, chronicleManager);
        this.cabinetManager = new CabinetManager(this, dataManager, chronicleManager);
        this.townCharterManager = new TownCharterManager(this, dataManager, chronicleManager);
        this.townCouncilElectionManager = new TownCouncilElectionManager(this, dataManager, chronicleManager);
        this.capitalRelocationManager = new CapitalRelocationManager(this, dataManager, chronicleManager);
        this.scandalExpansionManager = new ScandalExpansionManager(this, dataManager, chronicleManager);
        this.foreignAidManager = new ForeignAidManager(this, dataManager, chronicleManager);
        this.justiceManager = new JusticeManager(this, dataManager, chronicleManager);
        this.researchManager = new ResearchManager(this, dataManager, chronicleManager);
        this.occupationManager = new OccupationManager(this, dataManager, chronicleManager);
        this.achievementManager = new AchievementManager(this, dataManager, chronicleManager);
        // Built with the same congressManager instance that getCongressManager returns.
        this.congressExpansionManager = new CongressExpansionManager(this, dataManager, chronicleManager, congressManager);

        // Command executor and tab completer
        CommandManager cmdManager = new CommandManager(this, dataManager, guiManager, electionManager, vassalManager, stabilityManager, lawManager, provinceManager, treatyManager, subPlotManager, chronicleManager, congressManager, politicalManager, referendumManager, martialLawManager, tradeRouteManager, conquestManager, plotManager, townManager, warManager, seasonManager, globalEventManager, worldWonderManager, embassyManager, spyManager, marketManager, infrastructureManager, transportManager, capitalProjectManager, allianceManager, conscriptionManager, customsManager, tradeBlocManager, propagandaManager, scandalManager, zoningManager, exileManager, holidayManager, mapBridge);
        // Built from dataManager alone. The same completer instance serves every registered
        // command.
        PoliticsTabCompleter tabCompleter = new PoliticsTabCompleter(dataManager);

        // Register Commands
        List<String> commands = List.of("townrules", "nationrules", "ideology", "nationvote", 
                                       "electionterm", "vassal", "embargo", "stability", 
                                       "province", "treaty", "laws", "subplot", "chronicle",
                                       "congress", "politics", "townypolitics", "referendum",
                                       "martiallaw", "trade", "conquest", "townblock", "war", 
                                       "season", "event", "wonder", "embassy",
                                       "spy", "market", "infrastructure", "transport", "capital",
                                       "alliance", "draft", "customs", "tradebloc", "propaganda",
                                       "investigate", "zonelaws", "exile", "holiday", "monument",
                                       "ideologyevent", "ievent", "justice", "research",
                                       "occupation", "achievements", "feudalvassal", "cabinet", "charter",
                                       "towncouncil", "relocatecapital", "scandaltrial", "foreignaid");
        
        // Binds every name to the same executor and completer. getCommand returns null for a name
        // not declared in plugin.yml, and such names are skipped silently with no log line.
        for (String name : commands) {
            PluginCommand cmd = getCommand(name);
            if (cmd != null) {
                cmd.setExecutor(cmdManager);
                cmd.setTabCompleter(tabCompleter);
            }
        }

        // Register Listener & Context Civil War Manager
        getServer().getPluginManager().registerEvents(new PoliticsListener(this, dataManager, guiManager, stabilityManager, lawManager, provinceManager, treatyManager, subPlotManager, chronicleManager, congressManager), this);
        // Registers another CivilWarManager as a listener. This instance is separate from the one
        // ConquestManager holds, so the two share only the objects passed to both constructors.
        getServer().getPluginManager().registerEvents(new CivilWarManager(this, dataManager, stabilityManager, chronicleManager), this);

        // PlaceholderAPI Integration
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // The check runs once during enable, and this code does not retry it. The expansion is
            // registered only if PlaceholderAPI is enabled at this moment.
            new PoliticsExpansion(this, dataManager, stabilityManager, congressManager, propagandaManager, scandalManager, zoningManager, exileManager, holidayManager, discordBridge).register();
            getLogger().info("Hooked into PlaceholderAPI successfully!");
        }
        // Foreign buyers pay the trade tariff on shop purchases when the shop plug-in is enabled.
        if (getServer().getPluginManager().isPluginEnabled("QuickShop")) {
            getServer().getPluginManager().registerEvents(new TariffListener(this, dataManager), this);
        }

        // Setup Tribute and policy ticking scheduler (runs once every 60 seconds / 20 ticks * 60)
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The timer uses a 200-tick delay and a 1200-tick period. At the normal 20 ticks per
            // second, that is a first run after 10 s and then one run every 60 s, on the main
            // server thread. The calls run in this fixed order, and an exception from one skips
            // the remaining calls for that pass.
            electionManager.tickElections();
            vassalManager.tickVassalTributes();
            lawManager.tickLaws();
            treatyManager.tickTreaties();
            provinceManager.tickProvinceTaxes();
            subPlotManager.tickSubPlotRents();
            congressManager.tickCongress();
            announcementManager.tickAnnouncements();
            referendumManager.tickReferendums();
            martialLawManager.tickMartialLaw();
            tradeRouteManager.tickTradeRoutes();
            conquestManager.tickOccupation();
            // Plot rents are collected before plot decay is applied within the same pass.
            plotManager.tickPlotRents();
            plotManager.tickPlotDecay();
            warManager.tickWar();
            seasonManager.tickSeason();
            globalEventManager.tickEvents();
            // Managers not called in this block, such as cabinet or justice, get no periodic call
            // from this timer.
            occupationManager.tickLoyalty();
        }, 200L, 1200L);

        getLogger().info("TownyPolitics v1.14.0 enabled successfully!");
    }

    @Override
    public void onDisable() {
        // dataManager is null when onEnable returned early after a failed config check. The guard
        // stops that path from throwing while the plugin is disabled.
        if (dataManager != null) {
            // Only the DataManager is saved here. No other manager is called during shutdown.
            dataManager.saveData();
        }
    }

    /**
     * Like every accessor below, this is a plain field read. It returns null if called before
     * onEnable reaches the assignment, or after onEnable aborted on invalid config.
     */
    public ChronicleManager getChronicleManager() {
        return chronicleManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ProvinceManager getProvinceManager() {
        return provinceManager;
    }

    public PoliticalManager getPoliticalManager() {
        return politicalManager;
    }

    public ElectionManager getElectionManager() {
        return electionManager;
    }

    public StabilityManager getStabilityManager() {
        return stabilityManager;
    }

    public LawManager getLawManager() {
        return lawManager;
    }

    public VassalManager getVassalManager() {
        return vassalManager;
    }

    public TreatyManager getTreatyManager() {
        return treatyManager;
    }

    public SubPlotManager getSubPlotManager() {
        return subPlotManager;
    }

    public CongressManager getCongressManager() {
        return congressManager;
    }

    public AnnouncementManager getAnnouncementManager() {
        return announcementManager;
    }

    public ReferendumManager getReferendumManager() {
        return referendumManager;
    }

    public MartialLawManager getMartialLawManager() {
        return martialLawManager;
    }

    public TradeRouteManager getTradeRouteManager() {
        return tradeRouteManager;
    }

    public ConquestManager getConquestManager() {
        return conquestManager;
    }

    public PlotManager getPlotManager() {
        return plotManager;
    }

    public TownManager getTownManager() {
        return townManager;
    }

    public WarManager getWarManager() {
        return warManager;
    }

    public SeasonManager getSeasonManager() {
        return seasonManager;
    }

    public GlobalEventManager getGlobalEventManager() {
        return globalEventManager;
    }

    /**
     * By the time onEnable finishes, initializeWonders has already been called on the instance
     * returned here.
     */
    public WorldWonderManager getWorldWonderManager() {
        return worldWonderManager;
    }

    public EmbassyManager getEmbassyManager() {
        return embassyManager;
    }

    public SpyManager getSpyManager() {
        return spyManager;
    }

    public MarketManager getMarketManager() {
        return marketManager;
    }

    public InfrastructureManager getInfrastructureManager() {
        return infrastructureManager;
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }

    public CapitalProjectManager getCapitalProjectManager() {
        return capitalProjectManager;
    }

    public AllianceManager getAllianceManager() {
        return allianceManager;
    }

    public ConscriptionManager getConscriptionManager() {
        return conscriptionManager;
    }

    public CustomsManager getCustomsManager() {
        return customsManager;
    }

    public TradeBlocManager getTradeBlocManager() {
        return tradeBlocManager;
    }

    public PropagandaManager getPropagandaManager() {
        return propagandaManager;
    }

    public ScandalManager getScandalManager() {
        return scandalManager;
    }

    public ZoningManager getZoningManager() {
        return zoningManager;
    }

    public ExileManager getExileManager() {
        return exileManager;
    }

    public HolidayManager getHolidayManager() {
        return holidayManager;
    }

    /**
     * The same instance that ChronicleManager and PoliticsExpansion were constructed with.
     */
    public DiscordBridge getDiscordBridge() {
        return discordBridge;
    }

    public MapBridge getMapBridge() {
        return mapBridge;
    }

    /**
     * The dashboard is not passed to the command executor, the listener or the timer, so this
     * getter is the only way code outside this class can reach it.
     */
    public AdminDashboard getAdminDashboard() {
        return adminDashboard;
    }

    public NationalMonumentManager getNationalMonumentManager() {
        return nationalMonumentManager;
    }

    public IdeologyEventManager getIdeologyEventManager() {
        return ideologyEventManager;
    }

    public SiegeWarBridge getSiegeWarBridge() {
        return siegeWarBridge;
    }

    /**
     * The notification manager is built with chronicleManager but gets no tick call and no command
     * binding here.
     */
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public EconomyHookManager getEconomyHookManager() {
        return economyHookManager;
    }

    public FeudalVassalManager getFeudalVassalManager() {
        return feudalVassalManager;
    }

    public CabinetManager getCabinetManager() {
        return cabinetManager;
    }

    public TownCharterManager getTownCharterManager() {
        return townCharterManager;
    }

    public TownCouncilElectionManager getTownCouncilElectionManager() {
        return townCouncilElectionManager;
    }

    public CapitalRelocationManager getCapitalRelocationManager() {
        return capitalRelocationManager;
    }

    public ScandalExpansionManager getScandalExpansionManager() {
        return scandalExpansionManager;
    }

    public ForeignAidManager getForeignAidManager() {
        return foreignAidManager;
    }

    public JusticeManager getJusticeManager() {
        return justiceManager;
    }

    public ResearchManager getResearchManager() {
        return researchManager;
    }

    /**
     * Ticked each minute through tickLoyalty, the last call in the timer, after global events are
     * processed.
     */
    public OccupationManager getOccupationManager() {
        return occupationManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    /**
     * Built with congressManager, so it depends on that manager having been assigned first during
     * enable.
     */
    public CongressExpansionManager getCongressExpansionManager() {
        return congressExpansionManager;
    }
}
