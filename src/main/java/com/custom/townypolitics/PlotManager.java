/*
 * Handles plot commands a player runs while standing in a claimed townblock: zoning, listing for
 * sale, buying, renting out, adding improvements and showing plot info, plus a periodic rent
 * expiry pass. Each command finds the Towny townblock at the player's location, its town and the
 * player's resident record, and checks town membership. Most commands also require the Mayor or
 * the council Builder. Plot state is then written through DataManager, keyed by the town UUID and
 * a world:x:z plot id. Every change adds an entry to the plot's audit log, and some are also sent
 * to the chronicle. Commands return a colour-coded message for the caller to show, or null when
 * plotInfo has already sent its own.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.exceptions.NotRegisteredException;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlotManager {
    /**
     * Valid zone names. zonePlot upper-cases the input before checking it against this list, so
     * "commercial" matches COMMERCIAL.
     */
    public static final List<String> PLOT_ZONES = List.of("RESIDENTIAL", "COMMERCIAL", "INDUSTRIAL", "AGRICULTURAL", "GOVERNMENT");
    /**
     * Valid improvement names, matched the same upper-cased way by addImprovement, which also
     * refuses a name the plot already has.
     */
    public static final List<String> PLOT_IMPROVEMENTS = List.of("PAVED_ROAD", "STREET_LIGHTING", "FENCING", "DRAINAGE");

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public PlotManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Builds the key under which DataManager stores all per-plot data within a town: the world's
     * string form, then the chunk-grid x and z joined by colons. A block at x 12, z -4 gives
     * "<world>:12:-4", so each grid cell in a world gets its own id.
     */
    private String plotId(TownBlock block) {
        return block.getWorld() + ":" + block.getX() + ":" + block.getZ();
    }

    private TownBlock getBlockAt(Location loc) {
        return TownyAPI.getInstance().getTownBlock(loc);
    }

    /**
     * Towny throws NotRegisteredException when a townblock has no town. This turns that into null,
     * so callers can return a message instead of passing the exception up.
     */
    private Town getTownSafe(TownBlock block) {
        try {
            return block.getTown();
        } catch (NotRegisteredException ignored) {
            return null;
        }
    }

    public String zonePlot(Player player, String zone) {
        // Locale.ROOT keeps the upper-casing the same on every server locale, so a locale-specific
        // case rule cannot turn a valid name into one missing from PLOT_ZONES.
        zone = zone.toUpperCase(Locale.ROOT);
        if (!PLOT_ZONES.contains(zone)) {
            return "§cInvalid zone. Use: §e" + String.join(", ", PLOT_ZONES);
        }
        TownBlock block = getBlockAt(player.getLocation());
        if (block == null) return "§cYou are not in a claimed townblock.";
        Town town = getTownSafe(block);
        if (town == null) return "§cThis townblock belongs to no town.";
        Resident resident = TownyAPI.getInstance().getResident(player);
        // getTownOrNull gives null for a townless resident, and town.equals(null) is false, so
        // players without a town and players from another town are both rejected.
        if (resident == null || !town.equals(resident.getTownOrNull())) {
            return "§cYou must be a resident of this town.";
        }
        boolean isMayor = resident.isMayor() && town.equals(resident.getTownOrNull());
        Map<String, UUID> council = dataManager.getTownCouncil(town.getUUID());
        // A resident counts as Builder only when the UUID stored under the council's "BUILDER" key
        // equals theirs. A town with no Builder entry fails the containsKey test.
        boolean isBuilder = council.containsKey("BUILDER") && council.get("BUILDER").equals(resident.getUUID());
        if (!isMayor && !isBuilder) {
            return "§cOnly the Mayor or Builder can zone this townblock.";
        }

        String pid = plotId(block);
        // Overwrites any earlier zone. Permissions were checked above, so only the Mayor or
        // Builder reaches this write.
        dataManager.setPlotZone(town.getUUID(), pid, zone);
        dataManager.addPlotAuditEntry(town.getUUID(), pid, player.getName() + " zoned plot to §e" + zone);
        chronicleManager.logEvent("Town", town.getName() + " townblock §e" + pid + " §azoned to §b" + zone + "§a by §e" + player.getName() + "§a.");
        return "§aTownblock §e" + pid + " §azoned to §b" + zone + "§a.";
    }

    public String sellPlot(Player player, double price) {
        // Zero is accepted, so a plot can be listed for free; only negative and non-finite prices
        // are rejected.
        if (price < 0) return "§cPrice cannot be negative.";
        // NaN passes the negative test because NaN < 0 is false, so this second check is what
        // rejects NaN as well as both infinities.
        if (!Double.isFinite(price)) return "§cInvalid price.";
        TownBlock block = getBlockAt(player.getLocation());
        if (block == null) return "§cYou are not in a claimed townblock.";
        Town town = getTownSafe(block);
        if (town == null) return "§cThis townblock belongs to no town.";
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null || !town.equals(resident.getTownOrNull())) {
            return "§cYou must be a resident of this town.";
        }
        boolean isMayor = resident.isMayor() && town.equals(resident.getTownOrNull());
        Map<String, UUID> council = dataManager.getTownCouncil(town.getUUID());
        boolean isBuilder = council.containsKey("BUILDER") && council.get("BUILDER").equals(resident.getUUID());
        if (!isMayor && !isBuilder) {
            return "§cOnly the Mayor or Builder can list this townblock for sale.";
        }

        String pid = plotId(block);
        // Both the flag and the price are stored. buyPlot checks the flag first and then reads the
        // price, so a listing needs both.
        dataManager.setPlotForSale(town.getUUID(), pid, true);
        dataManager.setPlotSalePrice(town.getUUID(), pid, price);
        dataManager.addPlotAuditEntry(town.getUUID(), pid, player.getName() + " listed plot for sale at §e$" + price);
        // The reply rounds to two decimals, for example 12.5 shows as "12.50", while the audit
        // entry above keeps the raw double text "12.5".
        return "§aTownblock §e" + pid + " §alisted for sale at §e$" + String.format("%.2f", price) + "§a.";
    }

    /**
     * Unlike the other commands, there is no Mayor or Builder check here; any resident of the town
     * may buy. The town, which listed the townblock, is paid, and the buyer becomes its owner.
     */
    public String buyPlot(Player player) {
        TownBlock block = getBlockAt(player.getLocation());
        if (block == null) return "§cYou are not in a claimed townblock.";
        Town town = getTownSafe(block);
        if (town == null) return "§cThis townblock belongs to no town.";
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null || !town.equals(resident.getTownOrNull())) {
            return "§cYou must be a resident of this town.";
        }

        String pid = plotId(block);
        // The flag, not the price, decides whether a plot can be bought. A plot listed at 0 is for
        // sale and free.
        if (!dataManager.isPlotForSale(town.getUUID(), pid)) {
            return "§cThis townblock is not for sale.";
        }
        double price = dataManager.getPlotSalePrice(town.getUUID(), pid);
        // A resident without an economy account counts as having a balance of 0, so any priced
        // plot is refused.
        double balance = resident.getAccount() != null ? resident.getAccount().getHoldingBalance() : 0;
        if (balance < price) {
            return "§cYou cannot afford §e$" + String.format("%.2f", price) + "§c.";
        }

        // The buyer is charged first, then the town is paid, then the block's resident is set and
        // saved through Towny's data source so the new owner persists. Only after that is the
        // listing cleared.
        resident.getAccount().withdraw(price, "Purchase of townblock " + pid);
        town.getAccount().deposit(price, "Sale of townblock " + pid);
        block.setResident(resident);
        TownyAPI.getInstance().getDataSource().saveTownBlock(block);
        // Clearing the flag and the price stops the same plot from being bought again at the old
        // price.
        dataManager.setPlotForSale(town.getUUID(), pid, false);
        dataManager.setPlotSalePrice(town.getUUID(), pid, 0);
        dataManager.addPlotAuditEntry(town.getUUID(), pid, player.getName() + " bought plot for §e$" + price);
        chronicleManager.logEvent("Town", town.getName() + " townblock §e" + pid + " §asold to §e" + player.getName() + " §afor §e$" + String.format("%.2f", price) + "§a.");
        return "§aYou purchased townblock §e" + pid + " §afor §e$" + String.format("%.2f", price) + "§a.";
    }

    public String rentPlot(Player player, UUID tenant, double price, long days) {
        // A price below zero or a term shorter than one day is refused. A price of 0 is allowed,
        // so rent can be free.
        if (price < 0 || days < 1) return "§cInvalid price or duration.";
        TownBlock block = getBlockAt(player.getLocation());
        if (block == null) return "§cYou are not in a claimed townblock.";
        Town town = getTownSafe(block);
        if (town == null) return "§cThis townblock belongs to no town.";
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null || !town.equals(resident.getTownOrNull())) {
            return "§cYou must be a resident of this town.";
        }
        boolean isMayor = resident.isMayor() && town.equals(resident.getTownOrNull());
        Map<String, UUID> council = dataManager.getTownCouncil(town.getUUID());
        boolean isBuilder = council.containsKey("BUILDER") && council.get("BUILDER").equals(resident.getUUID());
        if (!isMayor && !isBuilder) {
            return "§cOnly the Mayor or Builder can rent this townblock.";
        }
        // The tenant is looked up by UUID and must belong to the same town as the plot. A UUID
        // with no Towny resident record is refused.
        Resident tResident = TownyAPI.getInstance().getResident(tenant);
        if (tResident == null || !town.equals(tResident.getTownOrNull())) {
            return "§cTenant must be a resident of this town.";
        }

        String pid = plotId(block);
        // Any earlier tenant, price and end time for this plot are overwritten.
        dataManager.setPlotRentedTo(town.getUUID(), pid, tenant);
        dataManager.setPlotRentPrice(town.getUUID(), pid, price);
        // The end is stored as epoch milliseconds. For 3 days that adds 3 × 86,400,000 =
        // 259,200,000 ms to now, and the 24L factor keeps the product in long arithmetic.
        dataManager.setPlotRentUntil(town.getUUID(), pid, System.currentTimeMillis() + (days * 24L * 60L * 60L * 1000L));
        dataManager.addPlotAuditEntry(town.getUUID(), pid, player.getName() + " rented plot to §e" + tResident.getName() + " §afor §e$" + price + "/day §auntil " + days + " days");
        return "§aTownblock §e" + pid + " §arented to §e" + tResident.getName() + " §afor §e$" + price + "/day§a.";
    }

    public String plotInfo(Player player) {
        TownBlock block = getBlockAt(player.getLocation());
        if (block == null) return "§cYou are not in a claimed townblock.";
        Town town = getTownSafe(block);
        if (town == null) return "§cThis townblock belongs to no town.";
        String pid = plotId(block);
        // Unlike the other commands, this one does no membership or role check. Anyone standing in
        // a town's block can read its plot data.
        String zone = dataManager.getPlotZone(town.getUUID(), pid);
        boolean forSale = dataManager.isPlotForSale(town.getUUID(), pid);
        double salePrice = dataManager.getPlotSalePrice(town.getUUID(), pid);
        UUID rentedTo = dataManager.getPlotRentedTo(town.getUUID(), pid);
        // The stored UUID is kept even when no resident is found for it, so the display below can
        // fall back to the raw UUID.
        Resident tenant = rentedTo != null ? TownyAPI.getInstance().getResident(rentedTo) : null;
        long rentUntil = dataManager.getPlotRentUntil(town.getUUID(), pid);
        double rentPrice = dataManager.getPlotRentPrice(town.getUUID(), pid);
        List<String> improvements = dataManager.getPlotImprovements(town.getUUID(), pid);
        List<String> audit = dataManager.getPlotAuditLog(town.getUUID(), pid);

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Townblock §e" + pid + " §6===");
        lines.add("§2Town: §f" + town.getName());
        lines.add("§2Zone: §b" + zone);
        // A listed plot shows, for example, "Yes ($12.50)" in green. An unlisted one shows "No" in
        // red.
        lines.add("§2For Sale: §" + (forSale ? "a" : "c") + (forSale ? "Yes (§e$" + String.format("%.2f", salePrice) + "§" + (forSale ? "a" : "c") + ")" : "No"));
        if (rentedTo != null) {
            // When no end time is stored (0 or less), the end shows as N/A; else the whole hours left.
            lines.add("§2Rented to: §f" + (tenant != null ? tenant.getName() : rentedTo.toString()) + " §7(§e$" + rentPrice + "/day§7, ends in " + (rentUntil > 0 ? (Math.max(0, rentUntil - System.currentTimeMillis()) / (1000 * 60 * 60)) + "h" : "N/A") + "§7)");
        }
        lines.add("§2Improvements: §f" + (improvements.isEmpty() ? "None" : String.join(", ", improvements)));
        lines.add("§2Audit (last 3):");
        // Shows at most the last three audit entries. With 5 entries, i runs from 2 to 4; with 2
        // entries, the start is clamped to 0 and both are shown.
        for (int i = Math.max(0, audit.size() - 3); i < audit.size(); i++) {
            lines.add("  §7" + audit.get(i));
        }
        player.sendMessage(String.join("\n", lines));
        // The info is sent directly as one newline-joined message, and null is returned.
        return null;
    }

    public String addImprovement(Player player, String improvement) {
        improvement = improvement.toUpperCase(Locale.ROOT);
        if (!PLOT_IMPROVEMENTS.contains(improvement)) {
            return "§cInvalid improvement. Use: §e" + String.join(", ", PLOT_IMPROVEMENTS);
        }
        TownBlock block = getBlockAt(player.getLocation());
        if (block == null) return "§cYou are not in a claimed townblock.";
        Town town = getTownSafe(block);
        if (town == null) return "§cThis townblock belongs to no town.";
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null || !town.equals(resident.getTownOrNull())) {
            return "§cYou must be a resident of this town.";
        }
        boolean isMayor = resident.isMayor() && town.equals(resident.getTownOrNull());
        Map<String, UUID> council = dataManager.getTownCouncil(town.getUUID());
        boolean isBuilder = council.containsKey("BUILDER") && council.get("BUILDER").equals(resident.getUUID());
        if (!isMayor && !isBuilder) {
            return "§cOnly the Mayor or Builder can add improvements.";
        }

        String pid = plotId(block);
        List<String> current = dataManager.getPlotImprovements(town.getUUID(), pid);
        // The duplicate check runs before the write, so the same improvement is never stored or
        // logged twice for a plot.
        if (current.contains(improvement)) {
            return "§cThis townblock already has §e" + improvement + "§c.";
        }
        dataManager.addPlotImprovement(town.getUUID(), pid, improvement);
        dataManager.addPlotAuditEntry(town.getUUID(), pid, player.getName() + " added improvement §e" + improvement);
        chronicleManager.logEvent("Town", town.getName() + " townblock §e" + pid + " §agot improvement §b" + improvement + "§a.");
        return "§aAdded §e" + improvement + " §ato townblock §e" + pid + "§a.";
    }

    /**
     * Returns each plot whose rent has ended to its owner.
     */
    public void tickPlotRents() {
        // Goes through every town and every one of its townblocks on each call. Plots with no
        // tenant are skipped, because isPlotExpired needs a stored tenant.
        for (Town town : TownyAPI.getInstance().getTowns()) {
            for (TownBlock block : town.getTownBlocks()) {
                if (isPlotExpired(town.getUUID(), plotId(block))) expireRent(town.getUUID(), plotId(block));
            }
        }
    }

    public void tickPlotDecay() {
    }

    public boolean isPlotExpired(UUID townUuid, String plotId) {
        long rentUntil = dataManager.getPlotRentUntil(townUuid, plotId);
        UUID rentedTo = dataManager.getPlotRentedTo(townUuid, plotId);
        // A plot counts as expired only when it has a tenant, a positive end time, and the current
        // time is past that end. A plot with a tenant but an end time of 0 never expires here.
        return rentedTo != null && rentUntil > 0 && System.currentTimeMillis() > rentUntil;
    }

    /**
     * Clears the tenant, the end time and the rent price in DataManager, then logs the return. The
     * TownBlock's Towny resident is not changed here.
     */
    public void expireRent(UUID townUuid, String plotId) {
        dataManager.setPlotRentedTo(townUuid, plotId, null);
        dataManager.setPlotRentUntil(townUuid, plotId, 0);
        dataManager.setPlotRentPrice(townUuid, plotId, 0);
        dataManager.addPlotAuditEntry(townUuid, plotId, "Rent expired, plot returned to owner");
    }
}
