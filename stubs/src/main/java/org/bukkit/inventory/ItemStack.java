// Stand-in for Bukkit's ItemStack: a material, an amount and its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.Messages;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import net.kyori.adventure.text.Component;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;
    private boolean metaSet;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean hasItemMeta() { return metaSet; }

    /**
     * Returns the stored meta itself, so edits take effect without setItemMeta; Bukkit hands out a
     * copy.
     */
    public ItemMeta getItemMeta() {
        if (meta == null) {
            meta = type == Material.PLAYER_HEAD ? new SkullMeta()
                    : type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK ? new BookMeta() : new ItemMeta();
        }
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        this.metaSet = meta != null;
        // Always true; Bukkit refuses meta unfit for the material.
        return true;
    }

    /** The stack as a screen shows it: its name (or material) and its lore lines. */
    public String describe() {
        ItemMeta m = getItemMeta();
        StringBuilder sb = new StringBuilder(m.displayName() != null ? Messages.plain(m.displayName()) : type.name());
        if (amount != 1) sb.append(" x").append(amount);
        if (m.lore() != null) for (Component line : m.lore()) sb.append(" | ").append(Messages.plain(line));
        return sb.toString();
    }
}
