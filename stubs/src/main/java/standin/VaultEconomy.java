// Stand-in for an economy plug-in behind Vault: balances by account name, in memory.
package standin;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

/**
 * Keeps balances in memory, keyed by the lower-cased account name, so names that differ only in
 * case share one balance; an unknown account reads as zero.
 */
public class VaultEconomy implements Economy {
    private final Map<String, Double> balances = new HashMap<>();

    public double getBalance(String account) { return balances.getOrDefault(account.toLowerCase(), 0.0); }

    public void setBalance(String account, double amount) { balances.put(account.toLowerCase(), amount); }

    public EconomyResponse depositPlayer(String account, double amount) {
        if (amount < 0) return new EconomyResponse(false);
        setBalance(account, getBalance(account) + amount);
        return new EconomyResponse(true);
    }

    public EconomyResponse withdrawPlayer(String account, double amount) {
        if (amount < 0 || getBalance(account) < amount) return new EconomyResponse(false);
        setBalance(account, getBalance(account) - amount);
        return new EconomyResponse(true);
    }
}
