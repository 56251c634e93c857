// Stand-in for Bukkit's InventoryView: the screen a player has open.
package org.bukkit.inventory;

import org.bukkit.Messages;
import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public String getTitle() { return Messages.plain(top.title()); }
}
