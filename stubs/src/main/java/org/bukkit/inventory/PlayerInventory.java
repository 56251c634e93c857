// Stand-in for Bukkit's PlayerInventory: a book given to the player is printed.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Messages;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;

import net.kyori.adventure.text.Component;

public class PlayerInventory extends Inventory {
    private final Player owner;

    public PlayerInventory(Player owner) {
        // 36 slots only; Bukkit's player inventory also holds armor and off-hand slots.
        super(36, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        for (ItemStack item : add) {
            if (item.getItemMeta() instanceof BookMeta book && item.hasItemMeta()) {
                owner.sendMessage("(book) " + book.getTitle() + " by " + book.getAuthor());
                int n = 1;
                for (Component page : book.pages()) owner.sendMessage("  page " + n++ + ": " + Messages.plain(page));
            }
        }
        return super.addItem(add);
    }
}
