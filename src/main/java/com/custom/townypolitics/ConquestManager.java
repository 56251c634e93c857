/*
 * Lets a nation leader place another nation under occupation, release it, report its status, and
 * collect a daily tribute from it. Each target's occupation state (flag, occupier UUID, start time
 * and tax rate) lives in DataManager. occupyNation sets all four values together and
 * liberateNation clears them together. tickOccupation walks every Towny nation, and for each
 * occupied one whose start time is at least a day old, it resets the start to now and moves the
 * tax share of that nation's balance to the occupying leader's account.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.UUID;

import org.bukkit.Bukkit;

public class ConquestManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;
    private final CivilWarManager civilWarManager;

    public ConquestManager(TownyPolitics plugin, DataManager dataManager,
                           ChronicleManager chronicleManager, CivilWarManager civilWarManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
        this.civilWarManager = civilWarManager;
    }

    public String occupyNation(Nation occupier, Nation target, Resident actor) {
        // The checks run in order, and the first failure returns its message without changing any
        // stored state.
        if (!actor.isKing()) return "§cOnly the Nation Leader can order an occupation.";
        if (occupier.equals(target)) return "§cCannot occupy your own nation.";
        if (dataManager.isTerritoryOccupied(target.getUUID()))
            return "§c" + target.getName() + " is already occupied.";

        dataManager.setTerritoryOccupied(target.getUUID(), true);
        dataManager.setOccupyingNation(target.getUUID(), occupier.getUUID());
        dataManager.setOccupationStart(target.getUUID(), System.currentTimeMillis());
        // The default rate is 25, read as a percentage: tickOccupation divides it by 100.
        dataManager.setOccupationTax(target.getUUID(), 25.0);
        chronicleManager.logEvent("War", nationName(occupier) + " occupied " + nationName(target) + ".");
        Bukkit.broadcastMessage("§6[Conquest] §c" + nationName(target) + " §ahas been occupied by §e" + nationName(occupier) + "§a!");
        return "§aOccupied §e" + target.getName() + "§a! Occupation tax set to 25%.";
    }

    public String liberateNation(Nation occupier, Nation target, Resident actor) {
        if (!actor.isKing()) return "§cOnly the Nation Leader can order a liberation.";
        if (!dataManager.isTerritoryOccupied(target.getUUID()))
            return "§c" + target.getName() + " is not occupied.";

        // The occupier recorded in DataManager must match the nation asking for liberation. A
        // missing record (null) is refused in the same way as a different occupier.
        UUID occupierId = dataManager.getOccupyingNation(target.getUUID());
        if (occupierId == null || !occupierId.equals(occupier.getUUID()))
            return "§c" + target.getName() + " is not occupied by your nation.";

        // Resets all four values to their unoccupied defaults: not occupied, no occupier, start 0
        // and tax 0.
        dataManager.setTerritoryOccupied(target.getUUID(), false);
        dataManager.setOccupyingNation(target.getUUID(), null);
        dataManager.setOccupationStart(target.getUUID(), 0L);
        dataManager.setOccupationTax(target.getUUID(), 0.0);
        chronicleManager.logEvent("War", nationName(target) + " was liberated from " + nationName(occupier) + ".");
        Bukkit.broadcastMessage("§6[Conquest] §a" + nationName(target) + " §ahas been liberated!");
        return "§aLiberated §e" + target.getName() + "§a!";
    }

    public String occupationStatus(Nation nation) {
        if (!dataManager.isTerritoryOccupied(nation.getUUID()))
            return "§7" + nation.getName() + " §7is not occupied.";
        UUID occupierId = dataManager.getOccupyingNation(nation.getUUID());
        Nation occupier = occupierId != null ? TownyAPI.getInstance().getNation(occupierId) : null;
        long start = dataManager.getOccupationStart(nation.getUUID());
        double tax = dataManager.getOccupationTax(nation.getUUID());
        // Integer division truncates to whole hours, so 90 minutes shows as 1h.
        long occupiedFor = (System.currentTimeMillis() - start) / (1000L * 60L * 60L);

        return "§6Occupation Status for §e" + nation.getName() + "§6:\n"
                + "§2Occupied by: §f" + (occupier != null ? occupier.getName() : "Unknown") + "\n"
                + "§2Occupation tax: §e" + tax + "%\n"
                + "§2Occupied for: §f" + occupiedFor + "h";
    }

    public void tickOccupation() {
        long now = System.currentTimeMillis();
        long dayMs = 24L * 60L * 60L * 1000L;
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            if (!dataManager.isTerritoryOccupied(nation.getUUID())) continue;
            long start = dataManager.getOccupationStart(nation.getUUID());
            // Nations whose stored start is less than 24 hours old are skipped on this tick.
            if (now - start < dayMs) continue;
            // The start timestamp is reset before the payment checks, so a day's period is used up
            // even when no tribute moves, for example when the tax is 0 or the occupier no longer
            // resolves.
            dataManager.setOccupationStart(nation.getUUID(), now);
            double tax = dataManager.getOccupationTax(nation.getUUID());
            UUID occupierId = dataManager.getOccupyingNation(nation.getUUID());
            // The occupied nation pays the tax rate's share of its treasury to the occupier's king.
            if (tax > 0 && occupierId != null) {
                Nation occupier = TownyAPI.getInstance().getNation(occupierId);
                Resident occupierKing = occupier != null ? TownyAPI.getInstance().getResident(occupier.getKing().getUUID()) : null;
                if (occupierKing != null && occupierKing.getAccount() != null) {
                    // A negative balance is clamped to 0, so the tribute is never negative. A
                    // balance of 2,000 at 25% gives 500.
                    double tribute = Math.max(0, nation.getAccount().getHoldingBalance()) * tax / 100.0;
                    nation.getAccount().withdraw(tribute, "Occupation tribute to " + occupier.getName());
                    occupierKing.getAccount().deposit(tribute, "Occupation tribute from " + nation.getName());
                }
            }
        }
    }

    /**
     * Gives "Unknown" for a null nation, so log and broadcast text can be built without a separate
     * null check.
     */
    private String nationName(Nation n) {
        return n == null ? "Unknown" : n.getName();
    }
}
