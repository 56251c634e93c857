/*
 * Turns a nation's collapse into a secession on each Towny new day. Nations that pass
 * StabilityManager's civil-war test lose their non-loyalist residents' plots to a new rebel town
 * and nation. The rebels' land is first detached from its old towns, then the rebel town is built
 * around it with the leader as mayor and king. Both nations become mutual enemies, the old
 * nation's stability votes are cleared, and the event is chronicled and broadcast. With SiegeWar
 * enabled, a banner is placed beside the old capital and a siege is started by console command.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.event.NewDayEvent;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class CivilWarManager implements Listener {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final StabilityManager stabilityManager;
    private final ChronicleManager chronicleManager;

    public CivilWarManager(TownyPolitics plugin, DataManager dataManager,
                           StabilityManager stabilityManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.stabilityManager = stabilityManager;
        this.chronicleManager = chronicleManager;
    }

    @EventHandler
    public void onNewDay(NewDayEvent event) {
        // The threshold comes from config with a default of 10.0; the comparison itself belongs to
        // StabilityManager.isCivilWarTriggered.
        double threshold = plugin.getConfig().getDouble("stability.civil-war-threshold", 10.0);

        // Iterates over a copy because a civil war creates a new nation while the loop is running.
        for (Nation nation : new ArrayList<>(TownyAPI.getInstance().getNations())) {
            double stability = stabilityManager.getNationStability(nation);
            if (StabilityManager.isCivilWarTriggered(stability, threshold)) {
                triggerCivilWar(nation, stability);
            }
        }
    }

    public void triggerCivilWar(Nation oldNation, double stability) {
        List<Resident> rebels = stabilityManager.getNonLoyalists(oldNation);
        // With no non-loyalists, or (checked below) none owning a non-home plot in this nation's
        // towns or none who is no mayor, nothing happens at all.
        if (rebels.isEmpty()) return;

        // Identify all plots owned by rebels within the nation
        List<TownBlock> rebelPlots = new ArrayList<>();
        for (Resident rebel : rebels) {
            for (TownBlock tb : new ArrayList<>(rebel.getTownBlocks())) {
                Town tbTown = tb.getTownOrNull();
                // Only plots whose town belongs to this very nation count; plots the rebels own
                // elsewhere stay where they are.
                if (tbTown != null && tbTown.hasNation() && oldNation.equals(tbTown.getNationOrNull())) {
                    // Home blocks of existing towns are not seceded
                    if (!tb.isHomeBlock()) {
                        rebelPlots.add(tb);
                    }
                }
            }
        }

        // From here at least one plot secedes, once a leader is found. The leader chosen next is the
        // first rebel who is no mayor with any town blocks at all, even ones outside this nation.
        if (rebelPlots.isEmpty()) return;

        // The first rebel owning any plots leads, otherwise the first rebel, neither a mayor: mayors
        // keep their towns (below), so none of them can join the rebel town to lead it.
        Resident rebelLeader = rebels.stream()
                .filter(r -> !r.isMayor() && !r.getTownBlocks().isEmpty())
                .findFirst()
                .orElse(rebels.stream().filter(r -> !r.isMayor()).findFirst().orElse(null));
        if (rebelLeader == null) return;

        // Generate unique names, truncated to 30 chars
        String name = oldNation.getName().substring(0, Math.min(oldNation.getName().length(), 19));
        long suffix = System.currentTimeMillis() % 1000;
        while (TownyAPI.getInstance().getTown("Rebel_" + name + "_" + suffix) != null
                || TownyAPI.getInstance().getNation("Free_" + name + "_" + suffix) != null) suffix++;
        // The suffix starts at the current milliseconds modulo 1000 (0 to 999) and counts up past
        // names a town or nation already has. The nation's name is cut to 19 characters, so the
        // suffix stays within 30: nation Abc with suffix 42 gives Rebel_Abc_42.
        String rebelTownName = "Rebel_" + name + "_" + suffix;
        if (rebelTownName.length() > 30) rebelTownName = rebelTownName.substring(0, 30);
        
        String rebelNationName = "Free_" + name + "_" + suffix;
        if (rebelNationName.length() > 30) rebelNationName = rebelNationName.substring(0, 30);

        // Where each seceding plot and removed rebel came from. Any exception is logged; one before
        // the rebel nation is saved undoes the steps done (see the catch).
        Map<TownBlock, Town> plotTowns = new HashMap<>();
        Map<Resident, Town> rebelTowns = new HashMap<>();
        boolean seceded = false;
        try {
            // 1. Create the new town using the API
            TownyUniverse universe = TownyUniverse.getInstance();
            
            // We need a capital plot for the new town
            TownBlock capitalBlock = rebelPlots.get(0);
            // Every seceding plot is detached and its old town saved before the rebel town exists.
            // The first plot becomes the rebel home block.
            for (TownBlock tb : rebelPlots) {
                // remove from old town
                Town oldTown = tb.getTownOrNull();
                if (oldTown != null) {
                    plotTowns.put(tb, oldTown);
                    oldTown.removeTownBlock(tb);
                    TownyAPI.getInstance().getDataSource().saveTown(oldTown);
                }
            }
            
            // Remove non-mayor rebels from their current towns
            for (Resident rebel : rebels) {
                // Mayors keep their towns, so they still have one at the join step below and are
                // not added to the rebel town.
                if (rebel.hasTown() && !rebel.isMayor()) {
                    Town oldTown = rebel.getTownOrNull();
                    if (oldTown != null) {
                        rebelTowns.put(rebel, oldTown);
                        oldTown.removeResident(rebel);
                        TownyAPI.getInstance().getDataSource().saveTown(oldTown);
                    }
                }
            }

            // Create the town
            universe.newTown(rebelTownName);
            // The new town is looked up by the same name it was created with.
            Town rebelTown = TownyAPI.getInstance().getTown(rebelTownName);
            rebelTown.addResidentCheck(rebelLeader);
            rebelTown.setMayor(rebelLeader);
            
            // Move plots
            capitalBlock.setTown(rebelTown);
            rebelTown.setHomeBlock(capitalBlock);
            // Spawn is one block above the highest block at the home block's centre: townblock (3,
            // -2) gives x = 3*16+8 = 56 and z = -2*16+8 = -24.
            rebelTown.setSpawn(capitalBlock.getWorldCoord().getBukkitWorld()
                    .getHighestBlockAt(capitalBlock.getX() * 16 + 8, capitalBlock.getZ() * 16 + 8).getLocation().add(0, 1, 0));
                    
            for (TownBlock tb : rebelPlots) {
                if (!tb.equals(capitalBlock)) {
                    tb.setTown(rebelTown);
                }
                TownyAPI.getInstance().getDataSource().saveTownBlock(tb);
            }
            
            // Add other rebels to the town
            for (Resident rebel : rebels) {
                // Only rebels without a town join: those removed above, plus any who never had
                // one.
                if (!rebel.hasTown()) {
                    rebelTown.addResidentCheck(rebel);
                }
            }
            TownyAPI.getInstance().getDataSource().saveTown(rebelTown);

            // 2. Create the new nation
            universe.getDataSource().newNation(rebelNationName);
            // The new nation is looked up by name, and each nation is added to the other's enemies
            // before both are saved.
            Nation rebelNation = TownyAPI.getInstance().getNation(rebelNationName);
            rebelNation.addTown(rebelTown);
            rebelNation.setKing(rebelLeader);
            rebelNation.addEnemy(oldNation);
            oldNation.addEnemy(rebelNation);
            TownyAPI.getInstance().getDataSource().saveNation(rebelNation);
            TownyAPI.getInstance().getDataSource().saveNation(oldNation);
            seceded = true;

            // Clear votes
            dataManager.clearStabilityVotes(oldNation.getUUID());

            // Logged under Civil War, so it shows under both the war and nation chronicle filters.
            chronicleManager.logEvent("Civil War", rebelLeader.getName() + " sparked a Civil War in " + oldNation.getName() + " and formed " + rebelNation.getName() + "!");

            // Broadcast
            Bukkit.broadcast(Component.text("⚔ [CIVIL WAR] Stability in " + oldNation.getName() + " collapsed (" + String.format("%.1f%%", stability) + ")! " + rebelLeader.getName() + " formed " + rebelNation.getName() + "!", NamedTextColor.DARK_RED));

            // 3. SiegeWar Integration
            if (Bukkit.getPluginManager().isPluginEnabled("SiegeWar")) {
                // If old nation had a capital, trigger a Siege automatically
                if (oldNation.getCapital() != null) {
                    Town cap = oldNation.getCapital();
                    Location bannerLoc = findSiegeBannerLocation(cap);
                    if (bannerLoc != null) {
                        // The red banner is placed before the command runs. The command names the
                        // rebel nation, the old capital and the leader. With no wilderness border,
                        // no siege starts and only a warning is logged.
                        bannerLoc.getBlock().setType(Material.RED_BANNER);
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                                String.format("swa startsiege %s %s %s",
                                        rebelNation.getName(), cap.getName(), rebelLeader.getName()));
                    } else {
                        plugin.getLogger().warning("SiegeWar: no valid wilderness-border banner location found for capital " + cap.getName());
                    }
                }
            }

        } catch (Exception e) {
            // The plots and rebels go back to their old towns, and a rebel nation or town made
            // (under the names found free above) is deleted.
            if (!seceded) {
                plotTowns.forEach((tb, town) -> {
                    tb.setTown(town);
                    TownyAPI.getInstance().getDataSource().saveTownBlock(tb);
                    TownyAPI.getInstance().getDataSource().saveTown(town);
                });
                TownyUniverse universe = TownyUniverse.getInstance();
                if (universe.getNation(rebelNationName) != null) universe.getDataSource().removeNation(universe.getNation(rebelNationName));
                if (universe.getTown(rebelTownName) != null) universe.getDataSource().removeTown(universe.getTown(rebelTownName));
                rebelTowns.forEach((rebel, town) -> {
                    town.addResidentCheck(rebel);
                    TownyAPI.getInstance().getDataSource().saveTown(town);
                });
            }
            plugin.getLogger().severe("Civil War failed: " + e.getMessage());
        }
    }

    /**
     * Returns a Location in the wilderness just beyond the capital's claimed land,
     * where the SiegeWar banner is placed to initiate the siege.
     * Picks a random border location, or returns null if none exists.
     */
    private Location findSiegeBannerLocation(Town cap) {
        // Returns null when the capital has no home block or its world isn't loaded.
        TownBlock home = cap.getHomeBlockOrNull();
        if (home == null || home.getWorldCoord().getBukkitWorld() == null) return null;
        World w = home.getWorldCoord().getBukkitWorld();

        List<TownBlock> townBlocks = new ArrayList<>(cap.getTownBlocks());
        List<Location> edgeBlocks = new ArrayList<>();

        // Each claimed block's four neighbours are probed at their chunk centre, so the block east
        // of (2, 5) is probed at x = 56, z = 88. All probes use the home block's world.
        for (TownBlock tb : townBlocks) {
            int bx = tb.getX(), bz = tb.getZ();
            // Check 4 cardinal neighbors -- any not claimed by a town is wilderness border
            int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
            for (int[] dir : dirs) {
                Location nLoc = new Location(w,
                    (bx + dir[0]) * 16 + 8, 64, (bz + dir[1]) * 16 + 8);
                TownBlock neighbor = TownyAPI.getInstance().getTownBlock(nLoc);
                if (neighbor == null || !neighbor.hasTown()) {
                    // A wilderness chunk that borders several claimed blocks is added once per
                    // neighbour, which makes it more likely to be picked.
                    edgeBlocks.add(nLoc);
                }
            }
        }

        if (edgeBlocks.isEmpty()) return null;
        // Pick a random border location
        Location chosen = edgeBlocks.get(
            ThreadLocalRandom.current().nextInt(edgeBlocks.size()));
        // The banner spot is one block above the highest block in the chosen column.
        return w.getHighestBlockAt(chosen.getBlockX(), chosen.getBlockZ()).getLocation().add(0, 1, 0);
    }
}
