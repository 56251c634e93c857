// Stand-in for Bukkit's Block: a position in a world with a material and, for crops, an age.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockData data = new BlockData.Plain();

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        boolean crop = type == Material.WHEAT || type == Material.CARROTS || type == Material.POTATOES || type == Material.BEETROOTS;
        this.data = crop ? new Ageable.Crop(0, type == Material.BEETROOTS ? 3 : 7) : new BlockData.Plain();
    }

    /**
     * applyPhysics is ignored here, whereas Bukkit skips physics updates when it is false.
     */
    public void setType(Material type, boolean applyPhysics) { setType(type); }

    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    /** A snapshot of this block: a sign or a container where the material is one. */
    public BlockState getState() {
        String n = type.name();
        if (n.contains("SIGN")) return new BlockState.SignState(this);
        if (type == Material.CHEST || type == Material.BARREL || type == Material.FURNACE || type == Material.HOPPER) {
            return new BlockState.ContainerState(this);
        }
        return new BlockState(this);
    }
}
