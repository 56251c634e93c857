// Stand-in for the dynmap plug-in: its API (the plug-in itself) and the marker API of its web map.
package org.dynmap.bukkit;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.markers.MarkerAPI;

public class DynmapPlugin extends JavaPlugin {
    private MarkerAPI markerAPI;

    @Override
    public void onEnable() { markerAPI = new MarkerAPI(getServer()); }

    public DynmapPlugin getAPI() { return this; }

    public MarkerAPI getMarkerAPI() { return markerAPI; }
}
