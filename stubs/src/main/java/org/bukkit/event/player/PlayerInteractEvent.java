// Stand-in for Bukkit's PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;

/**
 * Cancelling here only sets a flag; Bukkit's also denies use of the clicked block and held item.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final Block clicked;

    public PlayerInteractEvent(Player player, Action action, Block clicked) {
        super(player);
        this.action = action;
        this.clicked = clicked;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
}
