/*
 * Tracks which nation occupies which, a loyalty value for each occupied nation that falls with
 * each tick, and puppet governor names. Changes are logged to the chronicle, and colored status
 * text is returned for the caller to show.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.HashMap;
import java.util.Map;

public class OccupationManager {
    private final TownyPolitics plugin; private final ChronicleManager chronicleManager;
    // target nation UUID -> {occupier nation UUID, loyalty}
    private final Map<String,String[]> occ = new HashMap<>();
    /**
     * Maps a target nation UUID string to the governor name as given.
     */
    private final Map<String,String> puppet = new HashMap<>();
    public OccupationManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager){this.plugin=plugin;this.chronicleManager=chronicleManager;}
    /**
     * Loyalty starts at "100" and is reset to that even if the target is already occupied.
     */
    public String occupy(Nation occupier, Nation target){occ.put(target.getUUID().toString(),new String[]{occupier.getUUID().toString(),"100"});chronicleManager.logEvent("Occupation",occupier.getName()+" occupied "+target.getName());return "§aOccupied §e"+target.getName()+"§a. Loyalty will decay over time.";}
    public String liberate(Nation target){occ.remove(target.getUUID().toString());chronicleManager.logEvent("Occupation",target.getName()+" liberated.");return "§aLiberated §e"+target.getName()+"§a.";}
    /**
     * An unoccupied nation reads as 100. Stored loyalty is parsed back from its string form.
     */
    public double getLoyalty(String nationUuid){var v=occ.get(nationUuid);return v==null?100:Double.parseDouble(v[1]);}
    /**
     * Each call removes 2 and clamps at 0, so loyalty goes from 100 to 0 after 50 calls. From then
     * on, an uprising is logged on every call until the nation is liberated.
     */
    public void tickLoyalty(){for(var e:occ.entrySet()){double loyalty=Double.parseDouble(e.getValue()[1]);loyalty=Math.max(0,loyalty-2);e.getValue()[1]=String.valueOf(loyalty);if(loyalty<=0) chronicleManager.logEvent("Occupation","Resistance uprising in occupied nation "+e.getKey());}}
    public String setPuppetGovernor(Nation occupier,Nation target,String governor){var v=occ.get(target.getUUID().toString());if(v==null||!v[0].equals(occupier.getUUID().toString())) return "§c"+target.getName()+" is not occupied by your nation.";puppet.put(target.getUUID().toString(),governor);return "§aSet puppet governor §e"+governor+" §afor §e"+target.getName()+"§a.";}
}
