/*
 * Moves a nation's capital for a fee. The treasury is checked and charged, the new capital's UUID
 * is stored in an in-memory map keyed by the nation's UUID, and the move is chronicled. getCapital
 * reads that map, so it returns null for any nation not relocated through this object.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Town;

import java.util.HashMap;
import java.util.Map;

public class CapitalRelocationManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;

    // Capital relocation tracking
    private final Map<String, String> capitals = new HashMap<>();

    public CapitalRelocationManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    /**
     * Nothing is withdrawn, stored or logged when the nation has no account or its balance is
     * below cost. Relocating again overwrites the stored town.
     */
    public String relocate(Nation nation, Town newCapital, double cost) {
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            return "§cNation cannot afford $" + cost;
        }
        nation.getAccount().withdraw(cost, "Capital relocation to " + newCapital.getName());
        capitals.put(nation.getUUID().toString(), newCapital.getUUID().toString());
        chronicleManager.logEvent("Capital", nation.getName() + " relocated capital to " + newCapital.getName());
        return "§aCapital relocated to §e" + newCapital.getName() + "§a.";
    }

    public String getCapital(Nation nation) {
        return capitals.get(nation.getUUID().toString());
    }
}
