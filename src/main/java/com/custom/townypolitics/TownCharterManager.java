/*
 * Keeps a list of charter names per town in an in-memory map and logs each adoption to the
 * chronicle; createCharter appends to that list and getCharters reads it back.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TownCharterManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    // Charters per town UUID, kept in memory only
    private final Map<String, List<String>> charters = new HashMap<>();

    public TownCharterManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String createCharter(Town town, String name) {
        // The list is created on a town's first charter and keyed by its UUID string; duplicate
        // names are simply appended.
        charters.computeIfAbsent(town.getUUID().toString(), k -> new ArrayList<>()).add(name);
        chronicleManager.logEvent("Charter", town.getName() + " adopted charter: " + name);
        return "§aCharter §e" + name + " §aadopted for §e" + town.getName() + "§a.";
    }

    public List<String> getCharters(Town town) {
        // A town with no charters gets a fresh empty list that is not stored in the map, so adding
        // to it has no lasting effect.
        return charters.getOrDefault(town.getUUID().toString(), new ArrayList<>());
    }
}
