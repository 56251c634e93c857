// Stand-in for Towny's economy Account: a balance held by the server's Vault economy under the
// owner's account name (a player's name, "town:Name" or "nation:Name").
package com.palmergames.bukkit.towny.object.economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

import net.milkbowl.vault.economy.Economy;

public class Account {
    private final java.util.function.Supplier<String> name;

    public Account(java.util.function.Supplier<String> name) { this.name = name; }

    private static Economy economy() {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        return rsp.getProvider();
    }

    public double getHoldingBalance() { return economy().getBalance(name.get()); }
    public boolean canPayFromHoldings(double amount) { return getHoldingBalance() >= amount; }
    public boolean deposit(double amount, String reason) { return economy().depositPlayer(name.get(), amount).transactionSuccess(); }
    public boolean withdraw(double amount, String reason) { return economy().withdrawPlayer(name.get(), amount).transactionSuccess(); }
}
