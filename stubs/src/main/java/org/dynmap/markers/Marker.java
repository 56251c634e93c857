// Stand-in for a dynmap marker: its id, label, world, points and icon; it can be deleted from its set.
package org.dynmap.markers;

import java.util.List;

public class Marker {
    private final MarkerSet set;
    private final String id;
    private final String label;
    private final String world;
    private final List<?> points;
    private String icon;

    public Marker(MarkerSet set, String id, String label, String world, List<?> points) {
        this.set = set;
        this.id = id;
        this.label = label;
        this.world = world;
        this.points = points;
    }

    public String getMarkerId() { return id; }
    public String getLabel() { return label; }
    public String getWorld() { return world; }
    public List<?> getPoints() { return points; }

    public void setMarkerIcon(String icon) { this.icon = icon; }

    public void deleteMarker() { set.delete(this); }
}
