// Stand-in for dynmap's MarkerSet: point and area markers by id (as dynmap, a create with an id
// already in use is refused with null); each marker made prints as "[map] <id> <label> ...", each
// deleted as "[map] <id> deleted".
package org.dynmap.markers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.World;

public class MarkerSet {
    private final Server server;
    private final Map<String, Marker> markers = new LinkedHashMap<>();
    private final Map<String, Marker> areaMarkers = new LinkedHashMap<>();

    public MarkerSet(Server server) { this.server = server; }

    public Marker createMarker(String id, String label, Object world, double x, double y, double z, boolean persistent) {
        return add(markers, new Marker(this, id, label, name(world), List.of(new Point(x, y, z))), "point");
    }

    public Marker createAreaMarker(String id, String label, Object world, List<?> points, boolean persistent, boolean filled) {
        return add(areaMarkers, new Marker(this, id, label, name(world), points), "area");
    }

    public Set<Marker> getMarkers() { return new LinkedHashSet<>(markers.values()); }

    public Set<Marker> getAreaMarkers() { return new LinkedHashSet<>(areaMarkers.values()); }

    private Marker add(Map<String, Marker> kindMarkers, Marker m, String kind) {
        if (kindMarkers.putIfAbsent(m.getMarkerId(), m) != null) return null;
        server.print("[map]", m.getMarkerId() + " " + m.getLabel() + " " + kind + " in " + m.getWorld() + " at " + m.getPoints());
        return m;
    }

    void delete(Marker m) {
        if (markers.remove(m.getMarkerId(), m) || areaMarkers.remove(m.getMarkerId(), m)) server.print("[map]", m.getMarkerId() + " deleted");
    }

    private static String name(Object world) { return world instanceof World w ? w.getName() : String.valueOf(world); }
}
