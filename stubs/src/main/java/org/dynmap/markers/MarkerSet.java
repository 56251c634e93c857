// Stand-in for dynmap's MarkerSet: markers by id (a new one replaces one of the same id); each
// marker made prints as "[map] <id> <label> ...".
package org.dynmap.markers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.World;

public class MarkerSet {
    private final Server server;
    private final Map<String, Marker> markers = new LinkedHashMap<>();

    public MarkerSet(Server server) { this.server = server; }

    public Marker createMarker(String id, String label, Object world, double x, double y, double z, boolean persistent) {
        return add(new Marker(id, label, name(world), List.of(new Point(x, y, z))), "point");
    }

    public Marker createAreaMarker(String id, String label, Object world, List<?> points, boolean persistent, boolean filled) {
        return add(new Marker(id, label, name(world), points), "area");
    }

    private Marker add(Marker m, String kind) {
        markers.put(m.getMarkerId(), m);
        server.print("[map]", m.getMarkerId() + " " + m.getLabel() + " " + kind + " in " + m.getWorld() + " at " + m.getPoints());
        return m;
    }

    private static String name(Object world) { return world instanceof World w ? w.getName() : String.valueOf(world); }
}
