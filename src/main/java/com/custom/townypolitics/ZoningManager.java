/*
 * Keeps per-town zoning laws: for each zone type, up to four named restriction values stored as
 * free text. Zone type and restriction are upper-cased with Locale.ROOT and checked against fixed
 * lists before a law is saved, so stored keys always match those lists. Towns are resolved from
 * UUID strings through TownyAPI. Only the chat display falls back to the raw UUID when a town is
 * missing; saving a law requires the town to exist. DataManager holds the data, and set and remove
 * changes are also logged to the chronicle. The read methods either format chat messages or return
 * raw values and "ZONE:RESTRICTION=value" entries for code.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.List;

public class ZoningManager {

    // Zone types and their valid restriction keys
    public static final List<String> ZONE_TYPES = List.of("RESIDENTIAL", "COMMERCIAL", "INDUSTRIAL", "AGRICULTURAL", "GOVERNMENT");
    /**
     * listZoningLaws and getAllZoningLaws repeat this list in the same order, so adding a
     * restriction here does not make it appear in their output.
     */
    public static final List<String> RESTRICTION_TYPES = List.of("BUILD_MATERIAL", "PLOT_USAGE", "MAX_HEIGHT", "MIN_LOT_SIZE");
    
    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;
    
    public ZoningManager(TownyPolitics plugin, DataManager dataManager,
                         ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }
    
    /**
     * Set a zoning law for a town.
     */
    public String setZoningLaw(String townUuid, String zoneType, String restriction, String value) {
        // Locale.ROOT keeps the upper-casing the same on servers with any default locale, so
        // "residential" always matches "RESIDENTIAL".
        zoneType = zoneType.toUpperCase(java.util.Locale.ROOT);
        restriction = restriction.toUpperCase(java.util.Locale.ROOT);
        
        if (!ZONE_TYPES.contains(zoneType)) {
            return "§cInvalid zone type. Use: §e" + String.join(", ", ZONE_TYPES);
        }
        
        if (!RESTRICTION_TYPES.contains(restriction)) {
            return "§cInvalid restriction. Use: §e" + String.join(", ", RESTRICTION_TYPES);
        }
        
        // UUID.fromString throws IllegalArgumentException on a malformed string. That happens
        // after validation but before anything is saved.
        Town town = com.palmergames.bukkit.towny.TownyAPI.getInstance().getTown(java.util.UUID.fromString(townUuid));
        if (town == null) {
            return "§cTown not found.";
        }
        
        // The value is stored exactly as given, with no type or range check, so a MAX_HEIGHT of
        // "64" is kept as text. Saving again for the same zone and restriction is left to
        // DataManager.
        dataManager.saveZoningLaw(townUuid, zoneType, restriction, value,
                town.getName(), System.currentTimeMillis());
        
        chronicleManager.logEvent("Zoning", town.getName()
                + " set zoning law: §e" + zoneType + " §7" + restriction + " = §f" + value + "§a.");
        
        return "§aSet zoning law for §e" + zoneType + " §ain town §f"
                + town.getName() + "§a: §e" + restriction + " = §f" + value + "§a.";
    }
    
    /**
     * Remove a zoning law for a town.
     */
    public String removeZoningLaw(String townUuid, String zoneType) {
        // Only the zone type is needed, because removal drops every restriction stored under it.
        zoneType = zoneType.toUpperCase(java.util.Locale.ROOT);
        
        if (!ZONE_TYPES.contains(zoneType)) {
            return "§cInvalid zone type. Use: §e" + String.join(", ", ZONE_TYPES);
        }
        
        if (!dataManager.zoningLawExists(townUuid, zoneType)) {
            return "§cNo zoning law exists for §e" + zoneType + "§c in this town.";
        }
        
        // The town is looked up only to name it in the log. Removal goes ahead even if the town no
        // longer exists.
        Town town = com.palmergames.bukkit.towny.TownyAPI.getInstance().getTown(java.util.UUID.fromString(townUuid));
        dataManager.removeZoningLaw(townUuid, zoneType);
        
        chronicleManager.logEvent("Zoning", (town != null ? town.getName() : townUuid)
                + " removed zoning law for §e" + zoneType + "§a.");
        
        return "§aRemoved zoning law for §e" + zoneType + "§a.";
    }
    
    /**
     * List all zoning laws for a town.
     */
    public String listZoningLaws(String townUuid) {
        List<String> zoneTypes = dataManager.getZoningLawZoneTypes(townUuid);
        Town town = com.palmergames.bukkit.towny.TownyAPI.getInstance().getTown(java.util.UUID.fromString(townUuid));
        String townName = town != null ? town.getName() : townUuid;
        
        if (zoneTypes.isEmpty()) {
            return "§7No zoning laws set for §e" + townName + "§7.";
        }
        
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Zoning Laws: §e" + townName + " §6===");
        
        for (String zoneType : zoneTypes) {
            // Each stored zone type is probed for all four restrictions. Unset or blank values are
            // skipped, so a zone with only MAX_HEIGHT produces one line.
            List<String> restrictions = List.of("BUILD_MATERIAL", "PLOT_USAGE", "MAX_HEIGHT", "MIN_LOT_SIZE");
            for (String restriction : restrictions) {
                String value = dataManager.getZoningLaw(townUuid, zoneType, restriction);
                if (value != null && !value.isBlank()) {
                    lines.add("§e" + zoneType + " §7| §f" + restriction + " = §a" + value);
                }
            }
        }
        
        return String.join("\n", lines);
    }
    
    /**
     * Get the zoning law for a specific zone type and restriction.
     */
    public String getZoningLaw(String townUuid, String zoneType, String restriction) {
        zoneType = zoneType.toUpperCase(java.util.Locale.ROOT);
        restriction = restriction.toUpperCase(java.util.Locale.ROOT);
        
        // Existence of the zone is checked first, so a missing zone and a missing restriction
        // within an existing zone give different messages.
        if (!dataManager.zoningLawExists(townUuid, zoneType)) {
            return "§cNo zoning law for §e" + zoneType + "§c.";
        }
        
        String value = dataManager.getZoningLaw(townUuid, zoneType, restriction);
        if (value == null || value.isBlank()) {
            return "§cNo §e" + restriction + " §cset for §e" + zoneType + "§c.";
        }
        
        return "§6Zoning: §e" + zoneType + " §7" + restriction + " = §f" + value + "§6."; 
    }
    
    /**
     * Check if a zone type has a law set.
     */
    public boolean hasZoningLaw(String townUuid, String zoneType) {
        // zoneType is passed through without upper-casing, unlike the other lookups, so it must
        // already be in the stored upper-case form.
        return dataManager.zoningLawExists(townUuid, zoneType);
    }
    
    /**
     * Get the value of a zoning restriction.
     */
    public String getZoningValue(String townUuid, String zoneType, String restriction) {
        zoneType = zoneType.toUpperCase(java.util.Locale.ROOT);
        restriction = restriction.toUpperCase(java.util.Locale.ROOT);
        // Returns the raw stored value, which can be null or blank, for code that applies the law
        // rather than displays it.
        return dataManager.getZoningLaw(townUuid, zoneType, restriction);
    }
    
    /**
     * Get all zoning laws for a town as a simple list.
     */
    public List<String> getAllZoningLaws(String townUuid) {
        List<String> results = new ArrayList<>();
        List<String> zoneTypes = dataManager.getZoningLawZoneTypes(townUuid);
        List<String> restrictions = List.of("BUILD_MATERIAL", "PLOT_USAGE", "MAX_HEIGHT", "MIN_LOT_SIZE");
        
        for (String zoneType : zoneTypes) {
            for (String restriction : restrictions) {
                String value = dataManager.getZoningLaw(townUuid, zoneType, restriction);
                if (value != null && !value.isBlank()) {
                    // Entries look like "RESIDENTIAL:MAX_HEIGHT=64". Since ":" and "=" are not
                    // escaped, a value containing them is copied as is.
                    results.add(zoneType + ":" + restriction + "=" + value);
                }
            }
        }
        
        return results;
    }
}
