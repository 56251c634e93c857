/*
 * Records the elected mayor of each town in an in-memory map keyed by town UUID string, and logs
 * each election to the chronicle.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TownCouncilElectionManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    // Elected mayor per town UUID, kept in memory only
    private final Map<String, UUID> mayors = new HashMap<>();

    public TownCouncilElectionManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String holdElection(Town town, Resident candidate) {
        // put replaces any earlier mayor for the town, so the most recent election wins.
        mayors.put(town.getUUID().toString(), candidate.getUUID());
        chronicleManager.logEvent("Election", candidate.getName() + " elected mayor of " + town.getName());
        return "§a" + candidate.getName() + " §aelected mayor of §e" + town.getName() + "§a.";
    }

    public UUID getMayor(Town town) {
        // Returns null for a town that has had no election since this manager was created.
        return mayors.get(town.getUUID().toString());
    }
}
