// Stand-in for Bukkit's World: named, with blocks kept only where something was set.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    /** The ground is at y 64 unless a higher block was set. */
    public int getHighestBlockYAt(int x, int z) {
        int top = 64;
        for (Block b : blocks.values()) {
            if (b.getX() == x && b.getZ() == z && b.getType() != Material.AIR) top = Math.max(top, b.getY());
        }
        return top;
    }

    public void dropItemNaturally(Location l, org.bukkit.inventory.ItemStack item) {
        Bukkit.getServer().print("[world]", item.describe() + " dropped at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ());
    }

    /**
     * This only prints and returns true; setFire and breakBlocks are ignored, whereas Bukkit's
     * explosion can burn and break blocks.
     */
    public boolean createExplosion(Location l, float power, boolean setFire, boolean breakBlocks) {
        Bukkit.getServer().print("[world]", "explosion at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() + " power " + power);
        return true;
    }
}
