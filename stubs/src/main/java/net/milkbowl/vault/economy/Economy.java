// Stand-in for Vault's Economy service: balances by account name (a player's name for players).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(String account);
    EconomyResponse depositPlayer(String account, double amount);
    EconomyResponse withdrawPlayer(String account, double amount);

    /**
     * Unlike Vault, where each provider implements the OfflinePlayer overloads itself, these four
     * go through the player's name.
     */
    default double getBalance(OfflinePlayer player) { return getBalance(player.getName()); }
    default boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }
    default EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return withdrawPlayer(player.getName(), amount); }
    default EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return depositPlayer(player.getName(), amount); }
}
