// Stand-in for dynmap's marker API: marker sets by id, the map's worlds and points in them.
package org.dynmap.markers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.World;

public class MarkerAPI {
    private final Server server;
    private final Map<String, MarkerSet> sets = new LinkedHashMap<>();

    public MarkerAPI(Server server) { this.server = server; }

    /** The marker set with this id; an unknown id is an error. */
    public MarkerSet getMarkerSet(String id) {
        MarkerSet set = sets.get(id);
        if (set == null) throw new IllegalArgumentException("No marker set " + id);
        return set;
    }

    public MarkerSet createMarkerSet(String id, String label, boolean showByDefault, boolean persistent) {
        MarkerSet set = new MarkerSet(server);
        sets.put(id, set);
        return set;
    }

    /** The loaded world of that name, or null. */
    public World getWorld(String name) {
        return server.getWorlds().stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public Point createPoint(Object world, double x, double y, double z) { return new Point(x, y, z); }
}
