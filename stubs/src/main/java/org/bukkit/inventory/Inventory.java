// Stand-in for Bukkit's Inventory: numbered slots of item stacks under a title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.Messages;
import org.bukkit.entity.Player;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final Component title;
    private final ItemStack[] items;

    public Inventory(int size, Component title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : null; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /** Adds the items to the first free slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int free = Arrays.asList(items).indexOf(null);
            if (free < 0) left.put(i, add[i]);
            else items[free] = add[i];
        }
        return left;
    }

    /** Takes the items from the slots holding their material; returns what was not there. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            int wanted = remove[i].getAmount();
            for (int slot = 0; slot < items.length && wanted > 0; slot++) {
                ItemStack s = items[slot];
                if (s == null || s.getType() != remove[i].getType()) continue;
                int take = Math.min(wanted, s.getAmount());
                wanted -= take;
                items[slot] = take == s.getAmount() ? null : new ItemStack(s.getType(), s.getAmount() - take);
            }
            if (wanted > 0) left.put(i, new ItemStack(remove[i].getType(), wanted));
        }
        return left;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (ItemStack s : items) if (s != null && s.getType() == item.getType()) count += s.getAmount();
        return count >= amount;
    }

    /** Prints the screen as its viewer sees it: the title, then each filled slot. */
    public void print(Player viewer) {
        viewer.sendMessage("=== " + Messages.plain(title) + " ===");
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) continue;
            viewer.sendMessage("  " + i + ": " + items[i].describe());
        }
    }
}
