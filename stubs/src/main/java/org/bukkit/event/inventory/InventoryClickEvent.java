// Stand-in for Bukkit's InventoryClickEvent: a click on a slot of the screen a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final Player who;
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(Player who, InventoryView view, int rawSlot, ClickType click) {
        this.who = who;
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public org.bukkit.entity.HumanEntity getWhoClicked() { return who; }
    public InventoryView getView() { return view; }
    public int getRawSlot() { return rawSlot; }
    /**
     * Subtracts the top size, so top 27 and raw 30 give slot 3; Bukkit's mapping puts the hotbar
     * at slots 0 to 8.
     */
    public int getSlot() { return rawSlot < view.getTopInventory().getSize() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }
    public ClickType getClick() { return click; }

    public Inventory getClickedInventory() {
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }
}
