/*
 * Charges a foreign-trade tariff on QuickShop purchases. The shop must sit in a town that belongs
 * to a nation, and the buyer must not be a member of that nation. A percentage of the untaxed
 * purchase amount is then withdrawn from the buyer through Vault and deposited into the nation's
 * account. The Vault economy is looked up once when the listener is built, and each nation's rate
 * comes from DataManager.
 */
package com.custom.townypolitics;

import com.ghostchu.quickshop.api.event.ShopSuccessPurchaseEvent;
import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public class TariffListener implements Listener {
    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private Economy econ;

    public TariffListener(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        // If no Economy provider is registered at construction time, econ stays null and every
        // purchase is ignored, because the lookup is never retried.
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            econ = rsp.getProvider();
        }
    }

    @EventHandler
    public void onShopPurchase(ShopSuccessPurchaseEvent event) {
        if (econ == null) return;
        // Resolving buyer to Player object
        Player buyer = Bukkit.getPlayer(event.getPurchaser().getUniqueId());
        // Bukkit.getPlayer returns null for players who are offline, so their purchases are not
        // taxed.
        if (buyer == null) return;

        // Find shop town
        TownBlock tb = TownyAPI.getInstance().getTownBlock(event.getShop().getLocation());
        if (tb == null || !tb.hasTown()) return;
        Town shopTown = tb.getTownOrNull();
        if (shopTown == null || !shopTown.hasNation()) return;
        Nation shopNation = shopTown.getNationOrNull();

        Resident buyerRes = TownyAPI.getInstance().getResident(buyer);
        Nation buyerNation = (buyerRes != null) ? buyerRes.getNationOrNull() : null;

        // Only apply tariffs if buyer's nation is different (foreign trade)
        if (shopNation != null && !shopNation.equals(buyerNation)) {
            double tariffRate = dataManager.getTariffRate(shopNation.getUUID());
            if (tariffRate <= 0) return; // no trade tariff set

            // Calculate tax
            double total = event.getBalanceWithoutTax();
            // The rate is a percentage, so a 200.0 purchase at rate 5 gives a tax of 200 * 0.05 =
            // 10.0.
            double tax = total * (tariffRate / 100.0);

            // If the buyer cannot cover the tariff, nothing is charged and no message is sent, but
            // the purchase has already gone through.
            if (econ.has(buyer, tax)) {
                econ.withdrawPlayer(buyer, tax);
                shopNation.getAccount().deposit(tax, "Foreign trade tariff from " + buyer.getName());
                buyer.sendMessage(String.format("§6[Tariff] §ePaid §c$%.2f §e(%.1f%%) foreign trade tariff to §b%s§e.", tax, tariffRate, shopNation.getName()));
            }
        }
    }
}
