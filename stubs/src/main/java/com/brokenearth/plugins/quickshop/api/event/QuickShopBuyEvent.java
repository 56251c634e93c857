// Stand-in for QuickShop's purchase event: a player is about to buy from a shop; cancelling it
// stops the purchase.
package com.brokenearth.plugins.quickshop.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

import com.ghostchu.quickshop.api.shop.Shop;

public class QuickShopBuyEvent extends CancellableEvent {
    private final Player player;
    private final Shop shop;
    private final ItemStack item;
    private final double price;

    public QuickShopBuyEvent(Player player, Shop shop, ItemStack item, double price) {
        this.player = player;
        this.shop = shop;
        this.item = item;
        this.price = price;
    }

    public Player getPlayer() { return player; }
    public Shop getShop() { return shop; }
    public ItemStack getItem() { return item; }
    public double getPrice() { return price; }
}
