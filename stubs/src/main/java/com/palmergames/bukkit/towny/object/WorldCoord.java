// Stand-in for Towny's WorldCoord: a chunk (16 x 16 blocks) of a world.
package com.palmergames.bukkit.towny.object;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public record WorldCoord(String worldName, int x, int z) {
    public static WorldCoord parseWorldCoord(Location l) {
        // The chunk size is fixed at 16 here, whereas Towny takes its town block size from its
        // configuration.
        return new WorldCoord(l.getWorld().getName(), Math.floorDiv(l.getBlockX(), 16), Math.floorDiv(l.getBlockZ(), 16));
    }

    public String getWorldName() { return worldName; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public World getBukkitWorld() { return Bukkit.getWorld(worldName); }

    @Override
    public String toString() { return worldName + "," + x + "," + z; }
}
