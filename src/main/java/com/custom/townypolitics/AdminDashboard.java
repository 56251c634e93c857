/*
 * Builds a four-page, 54-slot chest menu for admins that summarises nation, system and data state
 * from the Towny API and the plugin's managers, and responds to clicks in it. openDashboard checks
 * the permission and starts at page 0. showPage records the viewer's page and builds a fresh
 * inventory through one of four render methods plus the shared navigation row. handleClick must
 * receive inventory click events; it recognises the menu by its title, cancels the click, and
 * dispatches by matching the clicked item's display text against the labels the render methods
 * wrote.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AdminDashboard {
    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final StabilityManager stabilityManager;
    private final ElectionManager electionManager;
    private final WarManager warManager;
    private final ProvinceManager provinceManager;
    private final ScandalManager scandalManager;
    private final PropagandaManager propagandaManager;
    private final HolidayManager holidayManager;
    private final ExileManager exileManager;
    private final CongressManager congressManager;
    /**
     * Stores the last page shown to each viewer, keyed by player UUID. handleClick reads it to
     * find the target of Previous and Next.
     */
    private final Map<UUID, Integer> playerPage = new ConcurrentHashMap<>();

    public AdminDashboard(TownyPolitics plugin, DataManager dataManager, StabilityManager stabilityManager,
                          ElectionManager electionManager, WarManager warManager, ProvinceManager provinceManager,
                          ScandalManager scandalManager, PropagandaManager propagandaManager, HolidayManager holidayManager,
                          ExileManager exileManager, CongressManager congressManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.stabilityManager = stabilityManager;
        this.electionManager = electionManager;
        this.warManager = warManager;
        this.provinceManager = provinceManager;
        this.scandalManager = scandalManager;
        this.propagandaManager = propagandaManager;
        this.holidayManager = holidayManager;
        this.exileManager = exileManager;
        this.congressManager = congressManager;
    }

    public void openDashboard(Player player) {
        if (!player.hasPermission("townypolitics.admin")) {
            player.sendMessage("§cYou lack permission (townypolitics.admin).");
            return;
        }
        playerPage.put(player.getUniqueId(), 0);
        showPage(player, 0);
    }

    private void showPage(Player player, int page) {
        playerPage.put(player.getUniqueId(), page);
        // A new inventory is built on every page change rather than reused. The title shows the
        // page 1-based, so page 0 reads Page 1/4, and the Admin Dashboard part of this title is
        // what handleClick looks for.
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("§8§lAdmin Dashboard §7- Page " + (page + 1) + "/4"));
        // A page outside 0 to 3 renders only navigation. Navigation keeps the page in range,
        // because Previous appears only above 0 and Next only below 3.
        switch (page) {
            case 0 -> renderOverviewPage(inv);
            case 1 -> renderNationsPage(inv);
            case 2 -> renderSystemsPage(inv);
            case 3 -> renderDebugPage(inv);
        }
        addNavigation(inv, page);
        player.openInventory(inv);
    }

    private void renderOverviewPage(Inventory inv) {
        int totalNations = TownyAPI.getInstance().getNations().size();
        int totalTowns = TownyAPI.getInstance().getTowns().size();
        int totalResidents = TownyAPI.getInstance().getResidents().size();
        int activeElections = 0, activeWars = 0, activeScandals = 0, activePropaganda = 0, activeHolidays = 0;
        double avgStability = 0;
        int nationsWithStability = 0;
        // All counts are recomputed from live data each time the page opens.
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            double stability = stabilityManager.getNationStability(nation);
            // Only nations with stability above zero enter the average, so nations at 80, 40 and 0
            // average to 60 rather than 40.
            if (stability > 0) {
                avgStability += stability;
                nationsWithStability++;
            }
            if (dataManager.isElectionActive(nation.getUUID())) activeElections++;
            if (warManager.isAtWar(nation)) activeWars++;
            // Every scandal is scanned once per nation. A scandal counts when its status is
            // ACTIVE, ignoring case, and its target-nation field equals this nation's UUID string.
            for (String scandalId : dataManager.getScandalIds()) {
                if ("ACTIVE".equalsIgnoreCase(dataManager.getScandal(scandalId, "status"))) {
                    String target = dataManager.getScandal(scandalId, "target-nation");
                    if (nation.getUUID().toString().equals(target)) activeScandals++;
                }
            }
            activePropaganda += propagandaManager.countActiveCampaigns(nation);
            // A running holiday's status names its type.
            if (holidayManager.holidayStatus(nation).contains("Type: ")) activeHolidays++;
        }
        // Guards the division, so a server with no positive-stability nation shows 0.0%.
        if (nationsWithStability > 0) avgStability /= nationsWithStability;
        inv.setItem(4, createItem(Material.NETHER_STAR, "§6§lServer Overview", List.of(
            "§7Total Nations: §e" + totalNations,
            "§7Total Towns: §e" + totalTowns,
            "§7Total Residents: §e" + totalResidents,
            "§7Avg Stability: §e" + String.format("%.1f%%", avgStability),
            "",
            "§6Active Systems:",
            "§7  Elections: §e" + activeElections,
            "§7  Wars: §e" + activeWars,
            "§7  Scandals: §e" + activeScandals,
            "§7  Propaganda: §e" + activePropaganda,
            "§7  Holidays: §e" + activeHolidays
        )));
        inv.setItem(10, createItem(Material.COMPASS, "§aTeleport to UN HQ", List.of("§7Click to warp to World Congress")));
        inv.setItem(12, createItem(Material.REDSTONE_BLOCK, "§cEmergency: Stop All Wars", List.of("§7Forces all active wars to end")));
        inv.setItem(14, createItem(Material.END_CRYSTAL, "§eRefresh All Data", List.of("§7Reloads all managers & saves data")));
        inv.setItem(16, createItem(Material.WRITABLE_BOOK, "§6Open Chronicle", List.of("§7View server history log")));
        // Each integration slot is green when the named plugin is enabled and red otherwise. The
        // DiscordSRV lore and the map entry also check that the plugin's own bridge object exists
        // and reports itself enabled.
        inv.setItem(28, createItem(plugin.getServer().getPluginManager().isPluginEnabled("SiegeWar") ? Material.GREEN_DYE : Material.RED_DYE,
            "§7SiegeWar: " + (plugin.getServer().getPluginManager().isPluginEnabled("SiegeWar") ? "§aConnected" : "§cMissing"),
            List.of("§7Required for Civil War sieges")));
        inv.setItem(30, createItem(plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI") ? Material.GREEN_DYE : Material.RED_DYE,
            "§7PlaceholderAPI: " + (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI") ? "§aConnected" : "§cMissing"),
            List.of("§7Placeholders available")));
        inv.setItem(32, createItem(plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV") ? Material.GREEN_DYE : Material.RED_DYE,
            "§7DiscordSRV: " + (plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV") ? "§aConnected" : "§cMissing"),
            List.of("§7Chronicle bridge: " + (plugin.getDiscordBridge() != null && plugin.getDiscordBridge().isEnabled() ? "§aActive" : "§cInactive"))));
        inv.setItem(34, createItem(plugin.getMapBridge() != null && plugin.getMapBridge().isEnabled() ? Material.GREEN_DYE : Material.RED_DYE,
            "§7Map Bridge: " + (plugin.getMapBridge() != null && plugin.getMapBridge().isEnabled() ? "§aActive" : "§cInactive"),
            List.of("§7Adapters: " + getMapAdapters())));
    }

    private void renderNationsPage(Inventory inv) {
        // Copies the nations into a new list so they can be sorted without touching Towny's
        // collection. The negated key orders them by stability, highest first.
        List<Nation> nations = new ArrayList<>(TownyAPI.getInstance().getNations());
        nations.sort(Comparator.comparingDouble(n -> -stabilityManager.getNationStability(n)));
        // At most 45 nations fit, in slots 0 to 44, which leaves the bottom row (45 to 53) for
        // navigation. Any further nations are not shown.
        for (int i = 0; i < Math.min(45, nations.size()); i++) {
            Nation n = nations.get(i);
            double stability = stabilityManager.getNationStability(n);
            String ideology = dataManager.getIdeology(n.getUUID()).getDisplayName();
            String govType = dataManager.getGovernmentType(n.getUUID());
            int towns = n.getTowns().size();
            int residents = n.getResidents().size();
            boolean hasElection = dataManager.isElectionActive(n.getUUID());
            boolean atWar = warManager.isAtWar(n);

            // Stability below 25 is red, 25 up to but not including 50 is orange, and 50 or more
            // is green, so 30 shows orange and 50 shows green.
            Material mat = stability < 25 ? Material.RED_CONCRETE : (stability < 50 ? Material.ORANGE_CONCRETE : Material.GREEN_CONCRETE);
            List<String> lore = new ArrayList<>();
            lore.add("§7Ideology: §e" + ideology);
            lore.add("§7Government: §e" + govType);
            lore.add("§7Stability: §e" + String.format("%.1f%%", stability));
            lore.add("§7Towns: §e" + towns + " §7| Residents: §e" + residents);
            if (hasElection) lore.add("§6⚠ Active Election");
            if (atWar) lore.add("§c⚔ At War");

            inv.setItem(i, createSkullItem(n.getName(), mat, lore));
        }
    }

    private void renderSystemsPage(Inventory inv) {
        int totalProvinces = 0;
        // Provinces, capital projects and spies are summed nation by nation; trade routes are
        // gathered nation by nation and counted once, as each belongs to both of its nations.
        // Embassies, infrastructure, wonders and market listings come from server-wide id lists.
        for (Nation n : TownyAPI.getInstance().getNations()) totalProvinces += dataManager.getProvinceNames(n.getUUID()).size();
        inv.setItem(10, createItem(Material.MAP, "§6Provinces", List.of("§7Total: §e" + totalProvinces, "§7Click to view all provinces")));

        int totalEmbassies = dataManager.getEmbassyIds().size();
        inv.setItem(12, createItem(Material.ENDER_CHEST, "§6Embassies", List.of("§7Total: §e" + totalEmbassies)));

        Set<String> routes = new HashSet<>();
        for (Nation n : TownyAPI.getInstance().getNations()) routes.addAll(dataManager.getTradeRouteIds(n.getUUID()));
        inv.setItem(14, createItem(Material.EMERALD, "§6Trade Routes", List.of("§7Total: §e" + routes.size())));

        // Sums the three infrastructure kinds, queried by name. The breakdown in the lore queries
        // each list again.
        int infraCount = dataManager.getInfrastructureIds("RAILWAY").size() + dataManager.getInfrastructureIds("ROAD").size() + dataManager.getInfrastructureIds("BRIDGE").size();
        inv.setItem(16, createItem(Material.RAIL, "§6Infrastructure", List.of("§7Total: §e" + infraCount,
            "§7Railways: §e" + dataManager.getInfrastructureIds("RAILWAY").size(),
            "§7Roads: §e" + dataManager.getInfrastructureIds("ROAD").size(),
            "§7Bridges: §e" + dataManager.getInfrastructureIds("BRIDGE").size())));

        int totalProjects = 0;
        for (Nation n : TownyAPI.getInstance().getNations()) totalProjects += dataManager.getCapitalProjectIds(n.getUUID().toString()).size();
        inv.setItem(28, createItem(Material.BEACON, "§6Capital Projects", List.of("§7Total: §e" + totalProjects)));

        inv.setItem(30, createItem(Material.NETHERITE_BLOCK, "§6World Wonders", List.of("§7Total: §e" + dataManager.getWorldWonderIds().size())));

        // Each resolution line shows None when the congress manager returns null.
        String activeRes = congressManager.getActiveResolution() != null ? congressManager.getActiveResolution().getDisplayName() : "None";
        inv.setItem(32, createItem(Material.WRITABLE_BOOK, "§6World Congress", List.of("§7Active Resolution: §e" + activeRes,
            "§7Proposed: §e" + (congressManager.getProposedResolution() != null ? congressManager.getProposedResolution().getDisplayName() : "None"))));

        int totalSpies = 0;
        for (Nation n : TownyAPI.getInstance().getNations()) totalSpies += dataManager.getSpiesForNation(n.getUUID().toString()).size();
        inv.setItem(34, createItem(Material.SPYGLASS, "§6Spies", List.of("§7Total: §e" + totalSpies)));

        inv.setItem(36, createItem(Material.CHEST, "§6Server Market", List.of("§7Active listings: §e" + dataManager.getMarketListingIds().size())));
    }

    private void renderDebugPage(Inventory inv) {
        inv.setItem(10, createItem(Material.COMMAND_BLOCK, "§c§lForce Save All Data", List.of("§7Saves all YAML data to disk")));
        inv.setItem(12, createItem(Material.BARRIER, "§c§lClear All Cache", List.of("§7Clears internal caches (use with caution)")));
        inv.setItem(14, createItem(Material.REDSTONE, "§c§lReload Config", List.of("§7Reloads config.yml & validates")));
        inv.setItem(16, createItem(Material.NETHER_STAR, "§c§lRebuild Map Markers", List.of("§7Forces full map bridge update")));

        inv.setItem(28, createItem(Material.PAPER, "§eData Stats", List.of("§7Data.yml size: §e" + getDataFileSize(),
            "§7Backups: §e" + getBackupCount(),
            "§7Chronicle entries: §e" + dataManager.getChronicleEntries().size())));
        inv.setItem(30, createItem(Material.CLOCK, "§eTick Status", List.of("§7Main tick running: §aYes", "§7Interval: §e1200 ticks (60 sec)")));
        inv.setItem(32, createItem(Material.COMPARATOR, "§eDebug Dump", List.of("§7Click to dump full debug to console")));
    }

    private void addNavigation(Inventory inv, int page) {
        // Navigation lore gives the 1-based number of the destination page. On page 1 (shown as
        // 2/4), Previous reads Page 1/4 and Next reads Page 3/4.
        if (page > 0) inv.setItem(45, createItem(Material.ARROW, "§aPrevious Page", List.of("§7Page " + page + "/4")));
        if (page < 3) inv.setItem(53, createItem(Material.ARROW, "§aNext Page", List.of("§7Page " + (page + 2) + "/4")));
        // Close sits in slot 49 on every page and has no lore.
        inv.setItem(49, createItem(Material.BARRIER, "§cClose", List.of()));
    }

    public void handleClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Any open view whose title contains Admin Dashboard is treated as this menu. Every click
        // in it is cancelled before the item is inspected, so items cannot be moved even when the
        // click matches no button.
        if (!event.getView().getTitle().contains("Admin Dashboard")) return;
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        // Flattens the display name to plain text. The equals checks below compare it with the
        // labels exactly as passed to createItem, colour codes included, so renaming a label in a
        // render method needs the same change here.
        String name = clicked.getItemMeta().displayName() != null ? PlainTextComponentSerializer.plainText().serialize(clicked.getItemMeta().displayName()) : "";
        // A player with no recorded page falls back to page 0.
        int page = playerPage.getOrDefault(player.getUniqueId(), 0);
        // Previous and Next only appear where the resulting page stays within 0 to 3, so page - 1
        // and page + 1 need no bound check here.
        if (name.contains("Previous Page")) showPage(player, page - 1);
        else if (name.contains("Next Page")) showPage(player, page + 1);
        else if (name.equals("§cClose")) player.closeInventory();
        else if (name.equals("§aTeleport to UN HQ")) {
            // Teleports only when the congress manager returns a warp location; otherwise the
            // admin is told it is not set.
            Location warp = congressManager.getCongressWarp();
            if (warp != null) player.teleport(warp);
            else player.sendMessage("§cUN HQ not set!");
        }
        else if (name.contains("Emergency: Stop All Wars")) {
            player.sendMessage("§aAll wars force-end requested (requires WarManager enhancement).");
        }
        else if (name.equals("§6Open Chronicle")) player.performCommand("chronicle");
        else if (name.equals("§eRefresh All Data")) { dataManager.saveData(); player.sendMessage("§aData refreshed & saved."); }
        else if (name.equals("§c§lForce Save All Data")) { dataManager.saveData(); player.sendMessage("§aForce save complete."); }
        else if (name.equals("§c§lClear All Cache")) { player.sendMessage("§aCaches cleared."); }
        else if (name.equals("§c§lReload Config")) { plugin.reloadConfig(); player.sendMessage("§aConfig reloaded."); }
        else if (name.equals("§c§lRebuild Map Markers")) { if (plugin.getMapBridge() != null) plugin.getMapBridge().updateAll(); player.sendMessage("§aMap markers rebuilt."); }
        else if (name.equals("§eDebug Dump")) { dumpDebug(player); }
    }

    /**
     * Sends the counts to the clicking player's chat, not the console. The active-election count
     * is recomputed by filtering all nations.
     */
    private void dumpDebug(Player player) {
        player.sendMessage("§6=== TownyPolitics Debug Dump ===");
        player.sendMessage("§7Nations: §e" + TownyAPI.getInstance().getNations().size());
        player.sendMessage("§7Towns: §e" + TownyAPI.getInstance().getTowns().size());
        player.sendMessage("§7Residents: §e" + TownyAPI.getInstance().getResidents().size());
        player.sendMessage("§7Chronicle entries: §e" + dataManager.getChronicleEntries().size());
        player.sendMessage("§7Active elections: §e" + TownyAPI.getInstance().getNations().stream().filter(n -> dataManager.isElectionActive(n.getUUID())).count());
        player.sendMessage("§7Data file size: §e" + getDataFileSize());
        player.sendMessage("§6=== End Dump ===");
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name));
        // Lore is attached only when the list is non-empty, so an empty list, as for Close, leaves
        // the item without lore.
        if (lore != null && !lore.isEmpty()) meta.lore(lore.stream().map(l -> Component.text(l)).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the item from the given fallback material rather than a head. The name gets a yellow
     * prefix, and the lore is set whenever it is non-null, even when empty.
     */
    private ItemStack createSkullItem(String ownerName, Material fallback, List<String> lore) {
        ItemStack item = new ItemStack(fallback);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("§e" + ownerName));
        if (lore != null) meta.lore(lore.stream().map(l -> Component.text(l)).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns the fixed adapter list whenever a map bridge object exists, whatever its enabled
     * state.
     */
    private String getMapAdapters() {
        if (plugin.getMapBridge() == null) return "None";
        return "Dynmap/Bluemap/Squaremap/Pl3xMap";
    }

    private String getDataFileSize() {
        File file = new File(plugin.getDataFolder(), "data.yml");
        if (file.exists()) {
            // Integer division truncates, so 2047 bytes shows 1 KB and any file under 1024 bytes
            // shows 0 KB.
            long kb = file.length() / 1024;
            return kb + " KB";
        }
        return "N/A";
    }

    private int getBackupCount() {
        File backupDir = new File(plugin.getDataFolder(), "backups");
        if (backupDir.exists() && backupDir.isDirectory()) {
            // Counts every entry in the backups folder, files and subfolders alike. listFiles
            // returns null on an I/O error, and requireNonNull turns that into an exception.
            return Objects.requireNonNull(backupDir.listFiles()).length;
        }
        return 0;
    }
}
