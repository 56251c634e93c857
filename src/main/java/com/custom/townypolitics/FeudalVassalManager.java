/*
 * Keeps, in memory only, a list of vassal entries for each liege nation and records each new
 * vassal in the chronicle; nothing here reads from or writes to DataManager.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical feudal vassal chain management.
 */
public class FeudalVassalManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    /**
     * Keyed by the liege's UUID string; each entry is the vassal's UUID string and tier joined by
     * a colon, such as "<uuid>:2" for tier 2, and repeated calls append duplicate entries.
     */
    private final Map<String, List<String>> chains = new HashMap<>();

    public FeudalVassalManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String addVassal(Nation liege, Nation vassal, int tier) {
        chains.computeIfAbsent(liege.getUUID().toString(), k -> new ArrayList<>())
                .add(vassal.getUUID().toString() + ":" + tier);
        chronicleManager.logEvent("Vassal",
                vassal.getName() + " became tier-" + tier + " vassal of " + liege.getName());
        return "§a" + vassal.getName() + " §ais now a tier-" + tier + " vassal of §e" + liege.getName() + "§a.";
    }

    /**
     * Returns the stored list itself when the liege has one, otherwise a new empty list that is
     * not put into the map.
     */
    public List<String> getChain(Nation liege) {
        return chains.getOrDefault(liege.getUUID().toString(), new ArrayList<>());
    }

    public void cascadeTribute() {
        for (var e : chains.entrySet()) {
            for (String s : e.getValue()) {
                // Placeholder for nested tribute calculation
            }
        }
    }
}
