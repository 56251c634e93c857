/*
 * Lets nations buy technologies from a fixed price table with treasury funds. Researched tech keys
 * are held per nation in an in-memory map, which hasTech and listTechs read.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;

/**
 * Community Tech Tree — nations research technologies with treasury funds.
 */
public class ResearchManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    /**
     * The map is keyed by nation UUID string, and each value is the set of tech keys that nation
     * has bought.
     */
    private final Map<String, Set<String>> techs = new HashMap<>();

    /**
     * Lookups use these exact lowercase keys, so "Military_I" is rejected as unknown.
     */
    public static final Map<String, Double> TECH_COSTS = Map.of(
        "military_i", 5000.0,
        "military_ii", 15000.0,
        "economy_i", 5000.0,
        "economy_ii", 15000.0,
        "civic_i", 5000.0,
        "civic_ii", 15000.0
    );

    public ResearchManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String startResearch(Nation nation, String tech) {
        if (!TECH_COSTS.containsKey(tech)) return "§cUnknown technology: " + tech;
        // The nation's set is created on its first request, even if that request later fails for
        // lack of funds.
        Set<String> set = techs.computeIfAbsent(nation.getUUID().toString(), k -> new HashSet<>());
        if (set.contains(tech)) return "§cAlready researched.";
        
        double cost = TECH_COSTS.get(tech);
        // Any exception from the balance check or withdrawal becomes a returned error message, and
        // the tech is not recorded.
        try {
            if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
                return "§cNation cannot afford $" + cost;
            }
            nation.getAccount().withdraw(cost, "Research " + tech);
        } catch (Exception e) {
            return "§cBank error: " + e.getMessage();
        }

        // The tech is recorded only after the withdrawal succeeds, so a refused or failed payment
        // never grants it.
        set.add(tech);
        chronicleManager.logEvent("Research", nation.getName() + " researched " + tech);
        Bukkit.broadcastMessage("§6[Research] §e" + nation.getName() + " §ahas unlocked §e" + tech + "§a!");
        return "§aResearched §e" + tech + " §afor §e$" + cost + "§a.";
    }

    public boolean hasTech(Nation nation, String tech) {
        return techs.getOrDefault(nation.getUUID().toString(), Set.of()).contains(tech);
    }

    public List<String> listTechs(Nation nation) {
        // The returned list is a new copy, and its order follows the HashSet, which is
        // unspecified.
        return new ArrayList<>(techs.getOrDefault(nation.getUUID().toString(), Set.of()));
    }
}
