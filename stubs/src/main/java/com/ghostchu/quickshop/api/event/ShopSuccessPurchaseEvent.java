// Stand-in for QuickShop-Hikari's ShopSuccessPurchaseEvent: a purchase that went through.
package com.ghostchu.quickshop.api.event;

import org.bukkit.event.Event;

import com.ghostchu.quickshop.api.obj.QUser;
import com.ghostchu.quickshop.api.shop.Shop;

/**
 * Unlike Hikari's event, this stub carries no item amount or tax.
 */
public class ShopSuccessPurchaseEvent extends Event {
    private final Shop shop;
    private final QUser purchaser;
    private final double balanceWithoutTax;

    public ShopSuccessPurchaseEvent(Shop shop, QUser purchaser, double balanceWithoutTax) {
        this.shop = shop;
        this.purchaser = purchaser;
        this.balanceWithoutTax = balanceWithoutTax;
    }

    public Shop getShop() { return shop; }
    public QUser getPurchaser() { return purchaser; }
    public double getBalanceWithoutTax() { return balanceWithoutTax; }
}
