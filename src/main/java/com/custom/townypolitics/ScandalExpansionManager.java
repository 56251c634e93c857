/*
 * Keeps an in-memory reputation score per nation, from 0 to 100 and starting at 50, which
 * holdTrial changes and logs and getReputation reads.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.HashMap;
import java.util.Map;

/**
 * Scandal Expansion — judicial trials, reputation ratings.
 */
public class ScandalExpansionManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    private final Map<String, Integer> reputation = new HashMap<>();

    public ScandalExpansionManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String holdTrial(Nation nation, String accused, String verdict) {
        // A nation with no trials yet starts at 50.
        int rep = reputation.getOrDefault(nation.getUUID().toString(), 50);
        if (verdict.equalsIgnoreCase("guilty")) {
            // A "guilty" verdict, in any letter case, costs 10 points with a floor of 0; any other
            // verdict adds 5 with a cap of 100, so 98 becomes 100.
            rep = Math.max(0, rep - 10);
        } else {
            rep = Math.min(100, rep + 5);
        }
        reputation.put(nation.getUUID().toString(), rep);
        chronicleManager.logEvent("Scandal", "Corruption trial for " + accused + " in " + nation.getName() + ": " + verdict);
        return "§aTrial concluded: §e" + accused + " §a- " + verdict + "§a. Reputation: §e" + rep;
    }

    public int getReputation(Nation nation) {
        return reputation.getOrDefault(nation.getUUID().toString(), 50);
    }
}
