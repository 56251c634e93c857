// Stand-in for a point on dynmap's web map.
package org.dynmap.markers;

public record Point(double x, double y, double z) {
    @Override
    public String toString() { return x + " " + y + " " + z; }
}
