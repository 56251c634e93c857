/*
 * Tracks wars as a per-nation list of enemy nation UUID strings in DataManager, alongside one war
 * score and one declaration timestamp per nation. declareWar and endWar first require the acting
 * resident to be a king, then add or remove the opponent in the attacker's list only, zero both
 * nations' scores, write a chronicle entry and broadcast to the server. Each returns a
 * colour-coded message for the caller instead of throwing. addWarScore changes a stored score and
 * logs the new total, while isAtWar and warStatus only read the stored state.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * WarManager: Handles formal war declarations, war score calculations, and war termination.
 */
public class WarManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    /**
     * Receives a "War" log entry for each declaration, ending and score change.
     */
    private final ChronicleManager chronicleManager;

    public WarManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ================================================================
    // Declaration of War
    // ================================================================

    /**
     * Declare war from one nation to another.
     * @return result message for the declarer
     */
    public String declareWar(Nation attacker, Nation defender, Resident declarer) {
        // The king check runs before every other check, so a non-leader gets this message even for
        // a self-targeted or duplicate declaration.
        if (!declarer.isKing()) {
            return "§cOnly the Nation Leader can declare war.";
        }

        if (attacker.equals(defender)) {
            return "§cCannot declare war on your own nation.";
        }

        // Check if already at war
        List<String> enemies = dataManager.getWarEnemies(attacker.getUUID());
        // Enemies are stored as UUID strings, so the defender's UUID is compared via toString; a
        // duplicate declaration returns here and leaves scores and timestamp untouched.
        if (enemies.contains(defender.getUUID().toString())) {
            return "§c" + attacker.getName() + " is already at war with " + defender.getName() + ".";
        }

        // Add to the attacker's war enemies
        enemies.add(defender.getUUID().toString());
        // The list is changed in place and then passed back to setWarEnemies to be stored.
        dataManager.setWarEnemies(attacker.getUUID(), enemies);

        // Set war start time
        dataManager.setWarDeclaredAt(attacker.getUUID(), System.currentTimeMillis());

        // Reset war scores
        dataManager.setWarScore(attacker.getUUID(), 0.0);
        // Each nation holds a single score, so zeroing here also clears any score earned in its
        // other wars.
        dataManager.setWarScore(defender.getUUID(), 0.0);

        chronicleManager.logEvent("War", attacker.getName() + " declared war on " + defender.getName() + ".");
        Bukkit.broadcastMessage("§6[War] §c" + attacker.getName() + " §ahas declared war on §e" + defender.getName() + "§a!");

        return "§aWar declared on §e" + defender.getName() + "§a! War score reset.";
    }

    // ================================================================
    // War Ending
    // ================================================================

    /**
     * End war between two nations.
     * @return result message for the actor
     */
    public String endWar(Nation attacker, Nation defender, Resident actor) {
        if (!actor.isKing()) {
            return "§cOnly the Nation Leader can end a war.";
        }

        List<String> enemies = dataManager.getWarEnemies(attacker.getUUID());
        // Only the attacker's list is consulted, so this succeeds only when the defender's UUID is
        // stored under the attacker.
        if (!enemies.contains(defender.getUUID().toString())) {
            return "§c" + attacker.getName() + " is not at war with " + defender.getName() + ".";
        }

        // Removes the first string equal to the defender's UUID text.
        enemies.remove(defender.getUUID().toString());
        dataManager.setWarEnemies(attacker.getUUID(), enemies);

        // Reset war scores
        dataManager.setWarScore(attacker.getUUID(), 0.0);
        dataManager.setWarScore(defender.getUUID(), 0.0);

        chronicleManager.logEvent("War", "War between " + attacker.getName() + " and " + defender.getName() + " has ended.");
        Bukkit.broadcastMessage("§6[War] §aThe war between §e" + attacker.getName() + " §aand §e" + defender.getName() + " §ahas ended.");

        return "§aWar with §e" + defender.getName() + " §ahas ended.";
    }

    // ================================================================
    // War Score
    // ================================================================

    /**
     * Add war score for a nation.
     */
    public void addWarScore(Nation nation, double delta, String reason) {
        dataManager.addWarScore(nation.getUUID(), delta);
        // The total is read after the add, so a score of 10 with delta 2.5 logs 12.5.
        chronicleManager.logEvent("War", nation.getName() + " war score changed by §e" + delta + "§a (§f" + reason + "§a). Total: §e" + dataManager.getWarScore(nation.getUUID()));
    }

    /**
     * Check if a nation is at war.
     */
    public boolean isAtWar(Nation nation) {
        // A nation counts as at war exactly when its stored enemy list is non-empty.
        return !dataManager.getWarEnemies(nation.getUUID()).isEmpty();
    }

    /**
     * Get war status string for display.
     */
    public String warStatus(Nation nation) {
        List<String> enemies = dataManager.getWarEnemies(nation.getUUID());
        double score = dataManager.getWarScore(nation.getUUID());
        long declaredAt = dataManager.getWarDeclaredAt(nation.getUUID());

        List<String> lines = new ArrayList<>();
        lines.add("§6=== War Status: §e" + nation.getName() + " §6===");
        // Picks colour code a when at peace and c when at war, then shows No or Yes with the enemy
        // count.
        lines.add("§2At War: §" + (enemies.isEmpty() ? "a" : "c") + (enemies.isEmpty() ? "No" : "Yes (" + enemies.size() + ")"));
        if (!enemies.isEmpty()) {
            lines.add("§2War Score: §e" + String.format("%.1f", score));
            lines.add("§2Enemies:");
            for (String enemyId : enemies) {
                // An enemy no longer known to Towny is shown by its raw stored UUID string.
                Nation enemy = com.palmergames.bukkit.towny.TownyAPI.getInstance().getNation(java.util.UUID.fromString(enemyId));
                lines.add("  §7- §f" + (enemy != null ? enemy.getName() : enemyId));
            }
            // Whole hours, rounded down: 5,400,000 ms elapsed gives 1; a stored time of 0 or less
            // shows 0.
            long declaredFor = declaredAt > 0 ? (System.currentTimeMillis() - declaredAt) / 3_600_000 : 0;
            lines.add("§2Declared: §f" + declaredFor + "h ago");
        }
        return String.join("\n", lines);
    }

    // ================================================================
    // War Simulation
    // ================================================================

    public void tickWar() {
        // Currently a no-op.
    }
}
