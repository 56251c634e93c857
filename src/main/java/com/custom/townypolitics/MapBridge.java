/*
 * Publishes political markers onto whichever web map plugins are installed and allowed by config:
 * one point per town spawn in each province, a line between the capitals of two nations on a trade
 * route, and one point per nation capital. The constructor reads the map-bridge config section and
 * looks up each map plugin by name. It fetches each plugin's API by reflection and, if at least
 * one provider survives, schedules a repeating asynchronous refresh. Each refresh walks all Towny
 * nations, reads province and route data from DataManager, resolves spawn coordinates, and sends
 * each marker to every active provider. Provider methods call the map APIs only through
 * reflection, cache one marker set per provider, and silently drop any marker whose calls fail.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * MapBridge - Integrates province, trade route, and capital markers into web maps.
 * Supports Dynmap, BlueMap, Squaremap, and Pl3xMap.
 */
public class MapBridge {

    private final TownyPolitics plugin;
    /**
     * Source of province names, province town ids, trade route ids and route volumes read on every
     * refresh.
     */
    private final DataManager dataManager;
    private final ProvinceManager provinceManager;
    private final TradeRouteManager tradeRouteManager;

    /**
     * Master switch from config; false also when the map-bridge section is missing, and every
     * update entry point checks it first.
     */
    private boolean enabled;
    /**
     * Per-provider config flags, read only by detectMapPlugins to decide whether a plugin is
     * looked up at all.
     */
    private boolean useDynmap, useBluemap, useSquaremap, usePl3xMap;

    /**
     * A non-null handle is what marks a provider as active for anyProviderEnabled,
     * getEnabledProviders and the fan-out methods.
     */
    private Plugin dynmap, bluemap, squaremap, pl3xMap;

    // API objects (obtained via reflection)
    private Object dynmapAPI, bluemapAPI, squaremapAPI, pl3xMapAPI;

    // Marker set tracking
    private final Map<String, Object> dynmapMarkerSets = new ConcurrentHashMap<>();
    /**
     * Each cache holds at most one entry, under the fixed key TownyPolitics; concurrent maps
     * because refreshes run on a scheduler thread while updateAll runs on its caller's thread.
     */
    private final Map<String, Object> bluemapMarkerSets = new ConcurrentHashMap<>();
    private final Map<String, Object> squaremapMarkerSets = new ConcurrentHashMap<>();
    private final Map<String, Object> pl3xMapMarkerSets = new ConcurrentHashMap<>();

    public MapBridge(TownyPolitics plugin, DataManager dataManager,
                     ProvinceManager provinceManager, TradeRouteManager tradeRouteManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.provinceManager = provinceManager;
        this.tradeRouteManager = tradeRouteManager;
        // Config must be loaded before the enabled check below, since the field is false until
        // loadConfig sets it.
        loadConfig();
        if (enabled) {
            detectMapPlugins();
            if (anyProviderEnabled()) {
                // Delay and period are in server ticks: at the nominal 20 ticks per second the
                // first refresh comes after one minute, then one every five minutes. The task is
                // scheduled only here, so it exists only if a provider was found at construction.
                Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateAllMarkers, 1200L, 6000L);
                plugin.getLogger().info("MapBridge: Enabled with providers: " + getEnabledProviders());
            }
        }
    }

    private void loadConfig() {
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("map-bridge");
        // A missing section disables the bridge and leaves the provider flags at their previous
        // values, which are false on first load.
        if (s == null) { enabled = false; return; }
        // The bridge is off unless enabled is set explicitly, while each provider below defaults
        // to true and is skipped only when set to false.
        enabled = s.getBoolean("enabled", false);
        useDynmap = s.getBoolean("dynmap", true);
        useBluemap = s.getBoolean("bluemap", true);
        useSquaremap = s.getBoolean("squaremap", true);
        usePl3xMap = s.getBoolean("pl3xmap", true);
    }

    private void detectMapPlugins() {
        // getPlugin returns null when the named plugin is not installed, so a provider that is
        // disabled in config or absent ends up null either way.
        dynmap = useDynmap ? Bukkit.getPluginManager().getPlugin("dynmap") : null;
        bluemap = useBluemap ? Bukkit.getPluginManager().getPlugin("BlueMap") : null;
        squaremap = useSquaremap ? Bukkit.getPluginManager().getPlugin("Squaremap") : null;
        pl3xMap = usePl3xMap ? Bukkit.getPluginManager().getPlugin("Pl3xMap") : null;

        // The API is fetched only from a plugin that is currently enabled; if fetching fails, the
        // handle is cleared so the provider no longer counts as active.
        if (dynmap != null && dynmap.isEnabled()) {
            try {
                // Looks up a public no-argument getAPI on the plugin's runtime class; a missing
                // method throws NoSuchMethodException, which the catch below turns into a warning.
                dynmapAPI = dynmap.getClass().getMethod("getAPI").invoke(dynmap);
                plugin.getLogger().info("MapBridge: Dynmap API detected");
            } catch (Exception e) { plugin.getLogger().warning("MapBridge: Failed to get Dynmap API: " + e.getMessage()); dynmap = null; }
        }
        if (bluemap != null && bluemap.isEnabled()) {
            try {
                // Same reflective getAPI lookup as for Dynmap, with the handle cleared on any
                // failure.
                bluemapAPI = bluemap.getClass().getMethod("getAPI").invoke(bluemap);
                plugin.getLogger().info("MapBridge: BlueMap API detected");
            } catch (Exception e) { plugin.getLogger().warning("MapBridge: Failed to get BlueMap API: " + e.getMessage()); bluemap = null; }
        }
        if (squaremap != null && squaremap.isEnabled()) {
            try {
                // Same reflective getAPI lookup; the object stored here is unwrapped once more by
                // the Squaremap marker methods.
                squaremapAPI = squaremap.getClass().getMethod("getAPI").invoke(squaremap);
                plugin.getLogger().info("MapBridge: Squaremap API detected");
            } catch (Exception e) { plugin.getLogger().warning("MapBridge: Failed to get Squaremap API: " + e.getMessage()); squaremap = null; }
        }
        if (pl3xMap != null && pl3xMap.isEnabled()) {
            try {
                // Same reflective getAPI lookup; the Pl3xMap marker methods also call getAPI again
                // on the stored object.
                pl3xMapAPI = pl3xMap.getClass().getMethod("getAPI").invoke(pl3xMap);
                plugin.getLogger().info("MapBridge: Pl3xMap API detected");
            } catch (Exception e) { plugin.getLogger().warning("MapBridge: Failed to get Pl3xMap API: " + e.getMessage()); pl3xMap = null; }
        }
    }

    private boolean anyProviderEnabled() {
        // Checks only the plugin handles, not the API objects.
        return dynmap != null || bluemap != null || squaremap != null || pl3xMap != null;
    }

    private String getEnabledProviders() {
        // Names are added in a fixed order, so with only BlueMap and Pl3xMap active the result is
        // "BlueMap, Pl3xMap".
        List<String> providers = new ArrayList<>();
        if (dynmap != null) providers.add("Dynmap");
        if (bluemap != null) providers.add("BlueMap");
        if (squaremap != null) providers.add("Squaremap");
        if (pl3xMap != null) providers.add("Pl3xMap");
        return String.join(", ", providers);
    }

    private void updateAllMarkers() {
        // Repeats the gate because reload can change the flags and handles while the scheduled
        // task keeps running.
        if (!enabled || !anyProviderEnabled()) return;
        try {
            // The Dynmap markers of the last refresh are deleted first, so their ids are free
            // again and markers of gone nations, moved spawns or idle routes do not stay behind.
            Object dynmapSet = dynmapMarkerSets.get("TownyPolitics");
            if (dynmap != null && dynmapSet != null) {
                for (String getter : List.of("getMarkers", "getAreaMarkers")) {
                    for (Object m : (Iterable<?>) dynmapSet.getClass().getMethod(getter).invoke(dynmapSet)) m.getClass().getMethod("deleteMarker").invoke(m);
                }
            }
            // The three categories run in sequence; an exception that escapes one of them skips
            // the rest until the next run.
            updateProvinceMarkers();
            updateTradeRouteMarkers();
            updateCapitalMarkers();
        } catch (Exception e) { plugin.getLogger().log(Level.WARNING, "MapBridge: Error updating markers", e); }
    }

    private void updateProvinceMarkers() {
        // Province markers - one point marker per town spawn in the province
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            // Provinces are looked up per nation UUID, so a province name only needs to be unique
            // within its nation.
            List<String> provinceNames = dataManager.getProvinceNames(nation.getUUID());
            for (String provName : provinceNames) {
                List<String> townIds = dataManager.getProvinceTownIds(nation.getUUID(), provName);
                // A province with no towns gets no marker.
                if (townIds.isEmpty()) continue;

                // Each town of a province is sent under this id followed by its own town id; for
                // nation UUID U and province North the id is tp_province_U_North_<town UUID>.
                String markerId = "tp_province_" + nation.getUUID() + "_" + provName;
                // The label shows the province name followed by the owning nation's name in
                // parentheses, each part preceded by a formatting code.
                String label = "\u00a76" + provName + " \u00a77(" + nation.getName() + ")";

                for (String townIdStr : townIds) {
                    // UUID.fromString throws IllegalArgumentException for a malformed stored id,
                    // and it is not caught here, so it ends the current refresh in
                    // updateAllMarkers.
                    UUID townUuid = UUID.fromString(townIdStr);
                    Town town;
                    // A lookup that throws or returns null skips only this town.
                    try { town = TownyAPI.getInstance().getTown(townUuid); } catch (Exception ignored) { continue; }
                    if (town == null) continue;

                    double x, z;
                    String world;
                    // Any exception while reading the spawn, including a null location or world,
                    // skips this town instead of the whole province.
                    try {
                        x = town.getSpawn().getX();
                        z = town.getSpawn().getZ();
                        world = town.getSpawn().getWorld().getName();
                    } catch (Exception ignored) { continue; }

                    // Towns are placed at their spawn point, not their claimed area.
                    addMarkerToAll(markerId + "_" + townIdStr, label, world, x, z);
                }
            }
        }
    }

    private void updateTradeRouteMarkers() {
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            // Routes are read per nation, each id as TradeRouteManager writes it:
            // "<nationA>_<nationB>:<route>".
            List<String> routeIds = dataManager.getTradeRouteIds(nation.getUUID());
            for (String routeId : routeIds) {
                String[] parts = routeId.split(":", 2);
                String[] nations = parts[0].split("_");
                // An id not of that form is skipped.
                if (parts.length != 2 || nations.length != 2) continue;
                UUID nationA = UUID.fromString(nations[0]);
                UUID nationB = UUID.fromString(nations[1]);

                // Only routes with positive volume are drawn; zero or negative volume skips the
                // route.
                double volume = dataManager.getTradeRouteVolume(nationA, nationB, parts[1]);
                if (volume <= 0) continue;

                Nation nA, nB;
                try {
                    nA = TownyAPI.getInstance().getNation(nationA);
                    nB = TownyAPI.getInstance().getNation(nationB);
                } catch (Exception ignored) { continue; }
                // Both nations must still exist, or the route is skipped.
                if (nA == null || nB == null) continue;

                Town capitalA, capitalB;
                try {
                    capitalA = nA.getCapital();
                    capitalB = nB.getCapital();
                } catch (Exception ignored) { continue; }
                // A line needs two anchors, so a nation without a capital drops the route.
                if (capitalA == null || capitalB == null) continue;

                // Colons are replaced so that route A_B:R becomes tp_trade_A_B_R.
                String markerId = "tp_trade_" + routeId.replace(":", "_");
                // Shows both nation names and the volume to one decimal, so 12.345 appears as
                // 12.3. String.format uses the default locale, so the decimal separator can
                // differ.
                String label = "\u00a7bTrade: \u00a7e" + nA.getName() + " \u00a77\u2194 \u00a7e" + nB.getName()
                               + " \u00a77(\u00a7a" + String.format("%.1f", volume) + "\u00a77)";

                double x1, z1, x2, z2;
                String world1, world2;
                try {
                    x1 = capitalA.getSpawn().getX();
                    z1 = capitalA.getSpawn().getZ();
                    x2 = capitalB.getSpawn().getX();
                    z2 = capitalB.getSpawn().getZ();
                    world1 = capitalA.getSpawn().getWorld().getName();
                    world2 = capitalB.getSpawn().getWorld().getName();
                } catch (Exception ignored) { continue; }

                // A line is drawn only when both capital spawns are in the same world, because
                // each marker is placed in a single world.
                if (!world1.equals(world2)) continue;

                addLineMarkerToAll(markerId, label, world1, x1, z1, x2, z2);
            }
        }
    }

    private void updateCapitalMarkers() {
        // Capital city markers
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            Town capital;
            // A capital lookup that throws or returns null skips only this nation.
            try { capital = nation.getCapital(); } catch (Exception ignored) { continue; }
            if (capital == null) continue;

            // Keyed by nation UUID, so each nation has one capital marker id.
            String markerId = "tp_capital_" + nation.getUUID();
            // The label is a formatting code, a star, the nation name and the word Capital.
            String label = "\u00a7c\u2605 " + nation.getName() + " Capital";

            double x, z;
            String world;
            try {
                x = capital.getSpawn().getX();
                z = capital.getSpawn().getZ();
                world = capital.getSpawn().getWorld().getName();
            } catch (Exception ignored) { continue; }

            addMarkerToAll(markerId, label, world, x, z);
        }
    }

    // ---- Generic marker methods ----

    private void addMarkerToAll(String id, String label, String world, double x, double z) {
        // Each provider is called on its own; every provider method swallows its own exceptions,
        // so one failing map does not stop the others. Web maps show no formatting codes, so they
        // are taken out of the label.
        label = label.replaceAll("\u00a7.", "");
        if (dynmap != null) addDynmapMarker(id, label, world, x, z);
        if (bluemap != null) addBluemapMarker(id, label, world, x, z);
        if (squaremap != null) addSquaremapMarker(id, label, world, x, z);
        if (pl3xMap != null) addPl3xMapMarker(id, label, world, x, z);
    }

    private void addLineMarkerToAll(String id, String label, String world, double x1, double z1, double x2, double z2) {
        // Same fan-out as addMarkerToAll, but for two-point lines.
        label = label.replaceAll("\u00a7.", "");
        if (dynmap != null) addDynmapLine(id, label, world, x1, z1, x2, z2);
        if (bluemap != null) addBluemapLine(id, label, world, x1, z1, x2, z2);
        if (squaremap != null) addSquaremapLine(id, label, world, x1, z1, x2, z2);
        if (pl3xMap != null) addPl3xMapLine(id, label, world, x1, z1, x2, z2);
    }

    // ---- Dynmap ----

    private void addDynmapMarker(String id, String label, String world, double x, double z) {
        try {
            // The marker API is fetched again on every call instead of being stored.
            Object markerAPI = dynmapAPI.getClass().getMethod("getMarkerAPI").invoke(dynmapAPI);
            // The first call tries getMarkerSet and falls back to createMarkerSet only if that
            // call throws. A null result is not stored by computeIfAbsent, so the lookup is
            // repeated on the next marker.
            Object markerSet = dynmapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    return markerAPI.getClass().getMethod("getMarkerSet", String.class).invoke(markerAPI, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return markerAPI.getClass().getMethod("createMarkerSet", String.class, String.class, boolean.class, boolean.class)
                            .invoke(markerAPI, "TownyPolitics", "TownyPolitics", true, false);
                    } catch (Exception ignored) { return null; }
                }
            });
            // Without a marker set the marker is dropped silently.
            if (markerSet == null) return;

            // The world is resolved by the name taken from the Bukkit spawn location; an unknown
            // name gives null and skips the marker.
            Object worldObj = markerAPI.getClass().getMethod("getWorld", String.class).invoke(markerAPI, world);
            if (worldObj == null) return;

            // Height is fixed at 64 for every marker, since only x and z come from the spawn. The
            // int literal is widened to double by Method.invoke.
            Object marker = markerSet.getClass().getMethod("createMarker", String.class, String.class,
                Object.class, double.class, double.class, double.class, boolean.class)
                .invoke(markerSet, id, label, worldObj, x, 64, z, false);

            // Set icon
            marker.getClass().getMethod("setMarkerIcon", String.class).invoke(marker, "townypolitics");
        } catch (Exception ignored) {}
    }

    private void addDynmapLine(String id, String label, String world, double x1, double z1, double x2, double z2) {
        try {
            // Same marker set lookup and caching as addDynmapMarker, sharing the same cache entry.
            Object markerAPI = dynmapAPI.getClass().getMethod("getMarkerAPI").invoke(dynmapAPI);
            Object markerSet = dynmapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    return markerAPI.getClass().getMethod("getMarkerSet", String.class).invoke(markerAPI, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return markerAPI.getClass().getMethod("createMarkerSet", String.class, String.class, boolean.class, boolean.class)
                            .invoke(markerAPI, "TownyPolitics", "TownyPolitics", true, false);
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // An unknown world name skips the line.
            Object worldObj = markerAPI.getClass().getMethod("getWorld", String.class).invoke(markerAPI, world);
            if (worldObj == null) return;

            // Create line using area marker with 2 points
            List<Object> points = new ArrayList<>();
            // Both ends sit at height 64; a failed point creation adds null to the list instead of
            // stopping the method.
            points.add(createDynmapPoint(markerAPI, worldObj, x1, 64, z1));
            points.add(createDynmapPoint(markerAPI, worldObj, x2, 64, z2));

            // The two points are passed as an area marker, the only shape this method creates for
            // Dynmap.
            markerSet.getClass().getMethod("createAreaMarker", String.class, String.class,
                Object.class, List.class, boolean.class, boolean.class)
                .invoke(markerSet, id, label, worldObj, points, false, false);
        } catch (Exception ignored) {}
    }

    private Object createDynmapPoint(Object markerAPI, Object worldObj, double x, double y, double z) {
        try {
            // Returns null on any reflection failure, and the caller passes that on unchecked.
            return markerAPI.getClass().getMethod("createPoint", Object.class, double.class, double.class, double.class)
                .invoke(markerAPI, worldObj, x, y, z);
        } catch (Exception e) { return null; }
    }

    // ---- BlueMap ----

    private void addBluemapMarker(String id, String label, String world, double x, double z) {
        try {
            // Unlike Dynmap, the world is resolved before the marker set, so an unknown world
            // returns before the cache is touched.
            Object mapManager = bluemapAPI.getClass().getMethod("getMapManager").invoke(bluemapAPI);
            Object worldObj = mapManager.getClass().getMethod("getWorld", String.class).invoke(mapManager, world);
            if (worldObj == null) return;

            Object markerSet = bluemapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    // The first try is getMarkerSet, and createMarkerSet is used only if that
                    // throws; a null result leaves the cache empty, so the next call tries again.
                    return mapManager.getClass().getMethod("getMarkerSet", String.class).invoke(mapManager, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return mapManager.getClass().getMethod("createMarkerSet", String.class, String.class)
                            .invoke(mapManager, "TownyPolitics", "TownyPolitics");
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // Places a POI marker at height 64 with the given id and label.
            Object marker = markerSet.getClass().getMethod("createPOIMarker", String.class, String.class,
                Object.class, double.class, double.class, double.class)
                .invoke(markerSet, id, label, worldObj, x, 64, z);

            // A null marker makes this call throw, which the catch below swallows.
            marker.getClass().getMethod("setIcon", String.class).invoke(marker, "townypolitics");
        } catch (Exception ignored) {}
    }

    private void addBluemapLine(String id, String label, String world, double x1, double z1, double x2, double z2) {
        try {
            // Same map manager, world and marker set steps as addBluemapMarker, using the same
            // cache entry.
            Object mapManager = bluemapAPI.getClass().getMethod("getMapManager").invoke(bluemapAPI);
            Object worldObj = mapManager.getClass().getMethod("getWorld", String.class).invoke(mapManager, world);
            if (worldObj == null) return;

            Object markerSet = bluemapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    return mapManager.getClass().getMethod("getMarkerSet", String.class).invoke(mapManager, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return mapManager.getClass().getMethod("createMarkerSet", String.class, String.class)
                            .invoke(mapManager, "TownyPolitics", "TownyPolitics");
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // BlueMap line marker
            List<Object> points = new ArrayList<>();
            // Both line ends are at height 64; each point may be null if the Point class cannot be
            // loaded.
            points.add(createBluemapPoint(worldObj, x1, 64, z1));
            points.add(createBluemapPoint(worldObj, x2, 64, z2));

            // The line is created from the points list, which holds the two ends in order.
            markerSet.getClass().getMethod("createLineMarker", String.class, String.class, List.class)
                .invoke(markerSet, id, label, points);
        } catch (Exception ignored) {}
    }

    private Object createBluemapPoint(Object worldObj, double x, double y, double z) {
        try {
            // The Point class is loaded by name on every call, so a failure here costs a
            // reflective lookup for each point.
            Class<?> pointClass = Class.forName("de.bluecolored.bluemap.api.markers.Point");
            return pointClass.getMethod("of", double.class, double.class, double.class).invoke(null, x, y, z);
        } catch (Exception e) { return null; }
    }

    // ---- Squaremap ----

    private void addSquaremapMarker(String id, String label, String world, double x, double z) {
        try {
            // Calls getAPI again on the object stored during detection, and uses the result for
            // marker set and world lookups.
            Object mapAPI = squaremapAPI.getClass().getMethod("getAPI").invoke(squaremapAPI);
            Object markerSet = squaremapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    // The first try is getMarkerSet, with createMarkerSet taking only an id as the
                    // fallback when it throws; a null result is not cached.
                    return mapAPI.getClass().getMethod("getMarkerSet", String.class).invoke(mapAPI, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return mapAPI.getClass().getMethod("createMarkerSet", String.class)
                            .invoke(mapAPI, "TownyPolitics");
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // The world is resolved after the marker set, so a failed set lookup returns before
            // the world is checked.
            Object worldObj = mapAPI.getClass().getMethod("getWorld", String.class).invoke(mapAPI, world);
            if (worldObj == null) return;

            // Creates a point marker at height 64 with the given id and label.
            markerSet.getClass().getMethod("createMarker", String.class, String.class,
                Object.class, double.class, double.class, double.class)
                .invoke(markerSet, id, label, worldObj, x, 64, z);
        } catch (Exception ignored) {}
    }

    private void addSquaremapLine(String id, String label, String world, double x1, double z1, double x2, double z2) {
        try {
            // Same API unwrapping and shared cache entry as addSquaremapMarker.
            Object mapAPI = squaremapAPI.getClass().getMethod("getAPI").invoke(squaremapAPI);
            Object markerSet = squaremapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    return mapAPI.getClass().getMethod("getMarkerSet", String.class).invoke(mapAPI, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return mapAPI.getClass().getMethod("createMarkerSet", String.class)
                            .invoke(mapAPI, "TownyPolitics");
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // An unknown world name skips the line.
            Object worldObj = mapAPI.getClass().getMethod("getWorld", String.class).invoke(mapAPI, world);
            if (worldObj == null) return;

            // Polyline marker
            List<Object> points = new ArrayList<>();
            // Both ends sit at height 64; a failed point creation adds null rather than aborting.
            points.add(createSquaremapPoint(worldObj, x1, 64, z1));
            points.add(createSquaremapPoint(worldObj, x2, 64, z2));

            // The two-point list is sent as a polyline marker.
            markerSet.getClass().getMethod("createPolylineMarker", String.class, String.class, List.class)
                .invoke(markerSet, id, label, points);
        } catch (Exception ignored) {}
    }

    private Object createSquaremapPoint(Object worldObj, double x, double y, double z) {
        try {
            // The Point class is resolved by its full name on each call; any failure returns null.
            Class<?> pointClass = Class.forName("io.github.mqzen.squaremap.api.Point");
            return pointClass.getMethod("of", double.class, double.class, double.class).invoke(null, x, y, z);
        } catch (Exception e) { return null; }
    }

    // ---- Pl3xMap ----

    private void addPl3xMapMarker(String id, String label, String world, double x, double z) {
        try {
            // Calls getAPI on the stored API object, as the Squaremap methods do.
            Object mapAPI = pl3xMapAPI.getClass().getMethod("getAPI").invoke(pl3xMapAPI);
            Object markerSet = pl3xMapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    // Falls back to createMarkerSet with id and label only if getMarkerSet throws;
                    // a null result is not cached and is retried on the next call.
                    return mapAPI.getClass().getMethod("getMarkerSet", String.class).invoke(mapAPI, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return mapAPI.getClass().getMethod("createMarkerSet", String.class, String.class)
                            .invoke(mapAPI, "TownyPolitics", "TownyPolitics");
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // An unknown world name skips the marker.
            Object worldObj = mapAPI.getClass().getMethod("getWorld", String.class).invoke(mapAPI, world);
            if (worldObj == null) return;

            // Creates a point marker at height 64.
            markerSet.getClass().getMethod("createMarker", String.class, String.class,
                Object.class, double.class, double.class, double.class)
                .invoke(markerSet, id, label, worldObj, x, 64, z);
        } catch (Exception ignored) {}
    }

    private void addPl3xMapLine(String id, String label, String world, double x1, double z1, double x2, double z2) {
        try {
            // Same API unwrapping and shared cache entry as addPl3xMapMarker.
            Object mapAPI = pl3xMapAPI.getClass().getMethod("getAPI").invoke(pl3xMapAPI);
            Object markerSet = pl3xMapMarkerSets.computeIfAbsent("TownyPolitics", k -> {
                try {
                    return mapAPI.getClass().getMethod("getMarkerSet", String.class).invoke(mapAPI, "TownyPolitics");
                } catch (Exception e) {
                    try {
                        return mapAPI.getClass().getMethod("createMarkerSet", String.class, String.class)
                            .invoke(mapAPI, "TownyPolitics", "TownyPolitics");
                    } catch (Exception ignored) { return null; }
                }
            });
            if (markerSet == null) return;

            // An unknown world name skips the line.
            Object worldObj = mapAPI.getClass().getMethod("getWorld", String.class).invoke(mapAPI, world);
            if (worldObj == null) return;

            // Pl3xMap polyline with 2 points
            List<Object> points = new ArrayList<>();
            // Both ends are at height 64; each point may be null if creation failed.
            points.add(createPl3xMapPoint(worldObj, x1, 64, z1));
            points.add(createPl3xMapPoint(worldObj, x2, 64, z2));

            // The two points are sent as a polyline marker under the route id.
            markerSet.getClass().getMethod("createPolylineMarker", String.class, String.class, List.class)
                .invoke(markerSet, id, label, points);
        } catch (Exception ignored) {}
    }

    private Object createPl3xMapPoint(Object worldObj, double x, double y, double z) {
        try {
            // The class name is looked up on every call, and any failure returns null.
            Class<?> pointClass = Class.forName("com.pl3x.map.api.Point");
            return pointClass.getMethod("of", double.class, double.class, double.class).invoke(null, x, y, z);
        } catch (Exception e) { return null; }
    }

    // ---- Public API ----

    public void updateAll() {
        // Runs the same refresh on the caller's thread, guarded the same way as the scheduled
        // task.
        if (!enabled || !anyProviderEnabled()) return;
        updateAllMarkers();
    }

    public void reload() {
        // Re-reads config and re-detects plugins. It does not schedule a refresh task or clear the
        // cached marker sets, so an existing timer keeps running with the new handles.
        loadConfig();
        detectMapPlugins();
    }

    /**
     * True only when config enables the bridge and at least one provider handle is set.
     */
    public boolean isEnabled() { return enabled && anyProviderEnabled(); }
}
