// Stand-in for the QuickShop plug-in: a purchase from a player's shop fires its cancellable buy
// event, then, if not cancelled, moves the money through Vault and fires Hikari's
// ShopSuccessPurchaseEvent.
package com.brokenearth.plugins.quickshop;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import com.brokenearth.plugins.quickshop.api.event.QuickShopBuyEvent;
import com.ghostchu.quickshop.api.event.ShopSuccessPurchaseEvent;
import com.ghostchu.quickshop.api.obj.QUser;
import com.ghostchu.quickshop.api.shop.Shop;

import net.milkbowl.vault.economy.Economy;

public class QuickShop extends JavaPlugin {
    public void buy(Player buyer, OfflinePlayer owner, Location at, double price) {
        Shop shop = new Shop(at, owner, price);
        String deal = buyer.getName() + " buys STONE from " + owner.getName() + "'s shop for " + price;
        // Every purchase in this stub is of STONE and moves no items, unlike QuickShop, whose
        // shops trade the item their owner set and move it from stock.
        QuickShopBuyEvent event = new QuickShopBuyEvent(buyer, shop, new ItemStack(Material.STONE), price);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            getServer().print("[shop]", "cancelled: " + deal);
            return;
        }
        Economy economy = getServer().getServicesManager().getRegistration(Economy.class).getProvider();
        if (!economy.withdrawPlayer(buyer, price).transactionSuccess()) {
            getServer().print("[shop]", "refused, too little money: " + deal);
            return;
        }
        economy.depositPlayer(owner, price);
        getServer().print("[shop]", "done: " + deal);
        getServer().getPluginManager().callEvent(new ShopSuccessPurchaseEvent(shop, new QUser(buyer.getUniqueId()), price));
    }
}
