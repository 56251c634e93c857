package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Manages trade routes between nations.
 *
 * A trade route is a recurring economic agreement in which nations exchange
 * goods at a fixed daily volume (units per day).  Each tick the caller
 * invokes {@link #tickTradeRoutes()}; every route that has elapsed 24 hours
 * since its last recorded tick pays tariff revenue to each nation that has
 * a positive tariff rate.
 *
 * Route state is stored via {@link DataManager}; route entries have the form
 * {@code <nationA>_<nationB>:<routeId>}.
 */
public class TradeRouteManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public TradeRouteManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Establish / Remove / List
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Establishes a new trade route between two nations.
     *
     * @param nationA   the initiating nation.
     * @param nationB   the partner nation.
     * @param routeId   an ID for this route between these two nations.
     * @param volume    daily trade volume in arbitrary goods units.
     * @return a success or error message.
     */
    public String establishTradeRoute(Nation nationA, Nation nationB, String routeId, double volume) {
        // A nation cannot form a route with itself; this is rejected before any other check.
        if (nationA.equals(nationB)) {
            return "§cCannot establish a trade route with yourself.";
        }
        // An embargo declared by either side blocks the route, so both directions are checked.
        if (dataManager.isEmbargoedBy(nationA.getUUID(), nationB.getUUID())
                || dataManager.isEmbargoedBy(nationB.getUUID(), nationA.getUUID())) {
            return "§cCannot trade with an embargoed nation.";
        }
        // Bounds are inclusive, and fractional volumes inside the range pass; NaN is outside it.
        if (volume < 1 || volume > 1000 || Double.isNaN(volume)) {
            return "§cTrade volume must be between 1 and 1000.";
        }
        if (routeId == null || routeId.isBlank()) {
            return "§cInvalid route ID.";
        }
        // Only one route is allowed between the same pair of nations, in either direction.
        List<String> existing = dataManager.getTradeRouteIds(nationA.getUUID());
        // Matching both key orders makes a B-to-A route count as a duplicate of an A-to-B route.
        // The trailing ":" anchors the match to the whole nation pair.
        if (existing.stream().anyMatch(id -> id.startsWith(nationA.getUUID() + "_" + nationB.getUUID() + ":")
                || id.startsWith(nationB.getUUID() + "_" + nationA.getUUID() + ":"))) {
            return "§cA trade route already exists between these nations.";
        }

        // The creation time becomes the first last-tick value, so the first payout comes no sooner
        // than 24 hours after the route is established.
        dataManager.saveTradeRoute(nationA.getUUID(), nationB.getUUID(), routeId, volume, System.currentTimeMillis());

        chronicleManager.logEvent("Trade", "Trade route §e" + routeId + " §aestablished between " + nationA.getName() + " and " + nationB.getName() + " (volume " + volume + ").");
        return "§aTrade route §e" + routeId + " §aestablished between §b" + nationA.getName() + " §aand §b" + nationB.getName() + " §a(volume §e" + volume + "§a).";
    }

    /**
     * Removes a trade route between two nations.
     *
     * @param nationA the nation initiating removal.
     * @param nationB the partner nation.
     * @param routeId the route ID to remove.
     * @return a success or error message.
     */
    public String removeTradeRoute(Nation nationA, Nation nationB, String routeId) {
        String key1 = nationA.getUUID() + "_" + nationB.getUUID();
        String key2 = nationB.getUUID() + "_" + nationA.getUUID();
        List<String> existing = dataManager.getTradeRouteIds(nationA.getUUID());
        if (!existing.contains(key1 + ":" + routeId) && !existing.contains(key2 + ":" + routeId)) {
            return "§cNo trade route §e" + routeId + " §cwith " + nationB.getName() + ".";
        }
        // Removal is issued under both nation orders because either nation may have been stored
        // first.
        dataManager.removeTradeRoute(nationA.getUUID(), nationB.getUUID(), routeId);
        dataManager.removeTradeRoute(nationB.getUUID(), nationA.getUUID(), routeId);

        chronicleManager.logEvent("Trade", "Trade route §e" + routeId + " §aremoved between " + nationA.getName() + " and " + nationB.getName() + ".");
        return "§aTrade route §e" + routeId + " §aremoved.";
    }

    /**
     * Lists all active trade routes involving a nation.
     *
     * @param nation the nation to list routes for.
     * @return formatted route lines.
     */
    public List<String> listTradeRoutes(Nation nation) {
        List<String> routes = new ArrayList<>();
        for (String routeId : dataManager.getTradeRouteIds(nation.getUUID())) {
            // Entries are expected as "<a>_<b>:<name>"; the name may hold ":" itself. An entry
            // without ":" throws here.
            String[] parts = routeId.split(":", 2);
            String listKey = parts[0];
            String routeName = parts[1];
            String[] nationIds = listKey.split("_");
            UUID a = UUID.fromString(nationIds[0]);
            UUID b = UUID.fromString(nationIds[1]);
            // The partner is whichever UUID is not the listed nation. A nation that no longer
            // exists resolves to null and is shown as "Unknown".
            Nation other = a.equals(nation.getUUID()) ? TownyAPI.getInstance().getNation(b) : TownyAPI.getInstance().getNation(a);
            double volume = dataManager.getTradeRouteVolume(a, b, routeName);
            routes.add("§e" + routeName + " §7→ §b" + (other != null ? other.getName() : "Unknown") + " §7(volume §f" + volume + "§7)");
        }
        return routes;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Daily tick
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Transfers daily tariff revenue for any active trade route that has
     * elapsed at least 24 hours since its last tick.
     */
    public void tickTradeRoutes() {
        long now = System.currentTimeMillis();
        // One day is 86,400,000 ms.
        long dayMs = 24 * 60 * 60 * 1000L;
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            for (String routeId : dataManager.getTradeRouteIds(nation.getUUID())) {
                String[] parts = routeId.split(":", 2);
                String listKey = parts[0];
                String rName = parts[1];
                String[] nationIds = listKey.split("_");
                UUID a = UUID.fromString(nationIds[0]);
                UUID b = UUID.fromString(nationIds[1]);
                long lastTick = dataManager.getTradeRouteLastTick(a, b, rName);
                // A route pays at most once per tick, however many days have passed. If 3 days
                // have gone by, it pays once and restarts the 24-hour wait.
                if (now - lastTick < dayMs) continue;
                double volume = dataManager.getTradeRouteVolume(a, b, rName);
                double tariffA = dataManager.getTariffRate(a);
                double tariffB = dataManager.getTariffRate(b);
                // The timestamp moves forward before any deposit. A missing nation or account
                // still uses up that day's payout.
                dataManager.setTradeRouteLastTick(a, b, rName, now);
                // Charge tariffs in favor of each nation's treasury.
                if (tariffA > 0) {
                    // The fee is volume times the rate percentage. For example, volume 200 at a 5%
                    // rate gives 10.0. It is deposited into the nation's own account, and no other
                    // account is debited.
                    double fee = volume * (tariffA / 100.0);
                    Nation nationA = TownyAPI.getInstance().getNation(a);
                    if (nationA != null && nationA.getAccount() != null) {
                        nationA.getAccount().deposit(fee, "Trade route tariff from " + rName);
                    }
                }
                if (tariffB > 0) {
                    double fee = volume * (tariffB / 100.0);
                    Nation nationB = TownyAPI.getInstance().getNation(b);
                    if (nationB != null && nationB.getAccount() != null) {
                        nationB.getAccount().deposit(fee, "Trade route tariff from " + rName);
                    }
                }
            }
        }
    }

}
