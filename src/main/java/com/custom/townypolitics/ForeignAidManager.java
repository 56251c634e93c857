/*
 * Moves money from one nation's Towny account to another's, logs the transfer to the chronicle and
 * returns a status message either way.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

public class ForeignAidManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;

    public ForeignAidManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String sendAid(Nation from, Nation to, double amount) {
        // A missing sender account counts as unable to pay; the check is strictly less-than, so a
        // balance of 500 covers an amount of 500.
        if (from.getAccount() == null || from.getAccount().getHoldingBalance() < amount) {
            return "§cNation cannot afford $" + amount;
        }
        if (to.getAccount() == null) {
            return "§c" + to.getName() + " has no bank account to receive aid.";
        }
        from.getAccount().withdraw(amount, "Foreign aid to " + to.getName());
        if (to.getAccount() != null) to.getAccount().deposit(amount, "Foreign aid from " + from.getName());
        chronicleManager.logEvent("Diplomacy",
                from.getName() + " sent $" + amount + " foreign aid to " + to.getName());
        return "§aSent §e$" + amount + " §aforeign aid to §e" + to.getName() + "§a.";
    }
}
