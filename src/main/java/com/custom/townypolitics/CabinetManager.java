/*
 * Keeps each nation's cabinet in memory as a map from nation UUID string to a map of upper-cased
 * ministry names to the appointed resident's UUID. appoint writes to it and logs to the chronicle,
 * while getMinister and getCabinet read it.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CabinetManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;

    /**
     * Ministry keys are upper-cased on both write and read, so "war" and "WAR" share a slot, and a
     * new appointment replaces the previous minister.
     */
    private final Map<String, Map<String, UUID>> cabinets = new HashMap<>();

    public CabinetManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String appoint(Nation nation, String ministry, Resident r) {
        cabinets.computeIfAbsent(nation.getUUID().toString(), k -> new HashMap<>())
                .put(ministry.toUpperCase(), r.getUUID());
        chronicleManager.logEvent("Cabinet", r.getName() + " appointed as " + ministry + " Minister of " + nation.getName());
        return "§aAppointed §e" + r.getName() + " §aas §e" + ministry + " §aMinister.";
    }

    public UUID getMinister(Nation nation, String ministry) {
        Map<String, UUID> c = cabinets.get(nation.getUUID().toString());
        return c == null ? null : c.get(ministry.toUpperCase());
    }

    public Map<String, UUID> getCabinet(Nation nation) {
        // A nation with no cabinet gets a new empty map that is not stored, so entries added to it
        // are not kept.
        return cabinets.getOrDefault(nation.getUUID().toString(), new HashMap<>());
    }
}
