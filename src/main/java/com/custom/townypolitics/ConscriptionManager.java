/*
 * Wraps DataManager's per-nation conscription record (active flag, count, start and expiry times)
 * behind chat-facing commands. mobilize validates the count, checks the treasury and writes the
 * record, and demobilize overwrites it with inactive zeros. Every reader first asks
 * isConscriptionActive, so an inactive nation reports 0. Upkeep is only priced here; this class
 * never withdraws money.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

/**
 * Manages nation-wide military mobilization:
 *  - A nation mobilizes up to MAX_CONSCRIPTS_PER_NATION conscripts
 *  - Conscripts are tracked via DataManager
 *  - While mobilized, the nation gets a COMBAT_DAMAGE_BONUS
 *  - The treasury must be able to cover one day of upkeep to mobilize
 *  - Mobilization lasts DEFAULT_MOBILIZATION_DURATION_MS, or can be manually ended
 */
public class ConscriptionManager {

    public static final int    MAX_CONSCRIPTS_PER_NATION = 50;
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
     */
    public static final long   DEFAULT_MOBILIZATION_DURATION_MS = 7L * 24 * 3600 * 1000L; // 7 days
    public static final int    DAILY_UPKEEP_PER_CONSCRIPT       = 50;   // $50/day per conscript
    public static final double COMBAT_DAMAGE_BONUS              = 0.15; // +15% damage while mobilized

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public ConscriptionManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ── Mobilize ──────────────────────────────────────────────────────────────

    /**
     * Activates conscription for a nation, up to MAX_CONSCRIPTS_PER_NATION.
     *
     * @param nation         The mobilizing nation
     * @param conscriptCount Number of conscripts to raise
     * @return Status message
     */
    public String mobilize(Nation nation, int conscriptCount) {
        // Accepted counts run from 1 to 50.
        if (conscriptCount < 1) return "§cYou must conscript at least 1 soldier.";
        if (conscriptCount > MAX_CONSCRIPTS_PER_NATION)
            return "§cMaximum conscripts is " + MAX_CONSCRIPTS_PER_NATION + ".";

        // A nation can't mobilize again while active, so count and expiry are never overwritten
        // during a mobilization.
        if (dataManager.isConscriptionActive(nation.getUUID().toString())) {
            return "§cYour nation is already mobilized. Use §e/draft demobilize §cto end mobilization first.";
        }

        // Treasury must cover one day of upkeep
        long dailyCost = conscriptCount * DAILY_UPKEEP_PER_CONSCRIPT;
        // The balance is only compared with one day's upkeep. A nation with no account can never
        // mobilize.
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < dailyCost) {
            return "§cNation treasury cannot afford daily upkeep of §e$" + dailyCost + "§c.";
        }

        long now = System.currentTimeMillis();
        long expiresAt = now + DEFAULT_MOBILIZATION_DURATION_MS;
        // Start and expiry are epoch milliseconds, and expiry is always start plus the 7-day
        // duration.
        dataManager.setConscription(nation.getUUID().toString(), true, conscriptCount, now, expiresAt);
        chronicleManager.logEvent("Conscription", nation.getName() + " mobilized §e" + conscriptCount + " §aconscripts for 7 days.");

        // Announced to every online player.
        Bukkit.getOnlinePlayers().forEach(p ->
                p.sendMessage(Component.text("§6[Draft] §a" + nation.getName() + " §ahas mobilized §e" + conscriptCount + " §aconscripts! Combat damage +15% for 7 days.")));

        // (int)(0.15 × 100) prints as 15.
        return "§aMobilized §e" + conscriptCount + " §aconscripts! Daily upkeep: §e$" + dailyCost +
                "§a. Combat damage: §c+" + (int)(COMBAT_DAMAGE_BONUS * 100) + "%§a. Duration: 7 days. Use §e/draft demobilize §ato end early.";
    }

    /**
     * Ends mobilization before expiry. Re-enables normal combat damage immediately.
     */
    public String demobilize(Nation nation) {
        if (!dataManager.isConscriptionActive(nation.getUUID().toString())) {
            return "§cYour nation is not currently mobilized.";
        }
        // The count is read before the record is reset, because the reset stores 0.
        int count = dataManager.getConscriptCount(nation.getUUID().toString());
        dataManager.setConscription(nation.getUUID().toString(), false, 0, 0, 0);
        chronicleManager.logEvent("Conscription", nation.getName() + " demobilized §e" + count + " §aconscripts.");
        return "§aDemobilized §e" + count + " §aconscripts. Combat damage bonus ended.";
    }

    /**
     * Returns a status summary of the nation's current mobilization state.
     */
    public String conscriptionStatus(Nation nation) {
        if (!dataManager.isConscriptionActive(nation.getUUID().toString())) {
            return "§7" + nation.getName() + " is not currently mobilized.";
        }

        int count = dataManager.getConscriptCount(nation.getUUID().toString());
        long expires = dataManager.getConscriptionExpiresAt(nation.getUUID().toString());
        long now = System.currentTimeMillis();
        // Remaining time is split with truncating division: 192,600,000 ms left is 2 days plus
        // 19,800,000 ms, shown as 2d 5h. Once the expiry has passed while the record is still
        // active, both parts come out zero or negative.
        long remainingMs = expires - now;
        long daysRemaining = remainingMs / (24 * 3600 * 1000L);
        long hoursRemaining = (remainingMs % (24 * 3600 * 1000L)) / (3600 * 1000L);
        long dailyUpkeep = count * DAILY_UPKEEP_PER_CONSCRIPT;

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Conscription Status: §e" + nation.getName() + " §6===");
        lines.add("§2Status: §aMobilized");
        lines.add("§2Conscripts: §e" + count);
        // %.0f formats 15.0 as 15%.
        lines.add("§2Combat Damage Bonus: §c+" + String.format("%.0f%%", COMBAT_DAMAGE_BONUS * 100));
        lines.add("§2Daily Upkeep: §e$" + dailyUpkeep);
        lines.add("§2Time Remaining: §f" + daysRemaining + "d " + hoursRemaining + "h");
        return String.join("\n", lines);
    }

    /**
     * Returns the current nation-wide combat damage bonus.
     * Returns 0.0 (no bonus) if not mobilized, 0.15 if mobilized.
     */
    public double getCombatDamageBonus(String nationUuid) {
        // The bonus is a flat 0.15 whatever the conscript count.
        if (!dataManager.isConscriptionActive(nationUuid)) return 0.0;
        return COMBAT_DAMAGE_BONUS;
    }

    /**
     * Returns the conscript count for a nation (0 if not conscripted).
     */
    public int getConscriptCount(String nationUuid) {
        if (!dataManager.isConscriptionActive(nationUuid)) return 0;
        return dataManager.getConscriptCount(nationUuid);
    }

    /**
     * Returns the total daily upkeep cost if active, 0 otherwise.
     */
    public long getDailyUpkeepCost(String nationUuid) {
        if (!dataManager.isConscriptionActive(nationUuid)) return 0L;
        // Same formula as the mobilize check, so 10 conscripts give 500.
        return dataManager.getConscriptCount(nationUuid) * DAILY_UPKEEP_PER_CONSCRIPT;
    }

    /**
     * Reports the stored flag as it is.
     */
    public boolean isMobilized(String nationUuid) {
        return dataManager.isConscriptionActive(nationUuid);
    }
}
