// Stand-in for Bukkit's BlockData.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
    BlockData clone();

    /** Data of a block with no state of its own. */
    class Plain implements BlockData {
        public Plain clone() { return new Plain(); }
    }
}
