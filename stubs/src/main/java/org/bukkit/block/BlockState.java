// Stand-in for Bukkit's BlockState: a copy of a block's data that is written back on update().
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }
    public boolean update() { block.setBlockData(data); return true; }

    static class SignState extends BlockState implements Sign {
        SignState(Block block) { super(block); }
    }

    static class ContainerState extends BlockState implements Container {
        ContainerState(Block block) { super(block); }
    }
}
