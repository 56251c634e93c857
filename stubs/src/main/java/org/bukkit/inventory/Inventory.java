// Stand-in for Bukkit's Inventory: numbered slots of item stacks under a title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.Messages;
import org.bukkit.entity.Player;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : null; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getContents() { return items.clone(); }
    public void clear() { Arrays.fill(items, null); }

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

    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (ItemStack s : items) if (s != null && s.getType() == item.getType()) count += s.getAmount();
        return count >= amount;
    }

    /** Takes the stacks' amounts of their materials; returns what could not be taken. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            int need = remove[i].getAmount();
            for (int s = 0; s < items.length && need > 0; s++) {
                if (items[s] == null || items[s].getType() != remove[i].getType()) continue;
                int take = Math.min(need, items[s].getAmount());
                need -= take;
                if (take == items[s].getAmount()) items[s] = null;
                else items[s].setAmount(items[s].getAmount() - take);
            }
            if (need > 0) left.put(i, new ItemStack(remove[i].getType(), need));
        }
        return left;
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
