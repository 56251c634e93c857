/*
 * Tracks exile and defection state for residents through DataManager, keyed by resident UUID
 * strings, and reports every outcome as a §-coloured status string rather than throwing.
 * exilePlayer writes an exile record that names the exiling nation by UUID, and unexilePlayer
 * clears it. defectPlayer reads that record and a per-resident cooldown timestamp, then rolls a
 * random success check; a success charges a fee and moves the resident into the target nation's
 * capital. Successful actions are logged to ChronicleManager, and exiles and defections are also
 * broadcast to every online player.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Handles exile (ostracism) and defection mechanics.
 *
 * <h3>Exile</h3>
 * A player is exiled from a nation for a set number of days.
 * Exiled players cannot defect. Only the exiling nation can unexile a player.
 *
 * <h3>Defection</h3>
 * A player can defect from their nation to another by paying a flat fee.
 * This is random — 50 % base success chance (affected by stability delta).
 * Defection has a 7-day cooldown per player. Exiled players cannot defect.
 */
public class ExileManager {

    /** Default exile duration in milliseconds (30 days). */
    public static final long DEFAULT_EXILE_DURATION_MS = 30L * 24 * 60 * 60 * 1000;

    /** Default defection cooldown in milliseconds (7 days). */
    public static final long DEFAULT_DEFECT_COOLDOWN_MS = 7L * 24 * 60 * 60 * 1000;

    /** Defection fee in currency. */
    public static final double DEFECT_COST = 10000.0;

    private final TownyPolitics plugin;
    /**
     * Holds exile flags, exiling-nation UUIDs, exile timestamps and defection cooldowns; every
     * lookup here uses resident.getUUID().toString() as the key.
     */
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public ExileManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ─── Exile Actions ───────────────────────────────────────────────

    /**
     * Exiles a player from the nation for the given duration.
     *
     * @param nation       the nation initiating the exile
     * @param playerName   the player to exile
     * @param durationDays number of days the exile lasts
     * @return status message
     */
    public String exilePlayer(Nation nation, String playerName, long durationDays) {
        Resident resident;
        // Towny lookup errors are caught and reported the same way as a missing resident, so the
        // caller always gets a message instead of an exception.
        try {
            resident = TownyAPI.getInstance().getResident(playerName);
        } catch (Exception e) {
            return "§cResident not found: §e" + playerName + "§c.";
        }
        if (resident == null) {
            return "§cResident not found: §e" + playerName + "§c.";
        }

        if (!resident.hasNation()) {
            return "§c" + playerName + " is not in a nation.";
        }

        // getNationLeader yields null when the nation has no king or the lookup fails; null makes
        // the check below false, so the method falls through to the final refusal. The caller has
        // checked that the acting player is that leader.
        Resident nationLeader = getNationLeader(nation);
        if (nationLeader != null) {
            Nation residentNation;
            try {
                residentNation = resident.getNation();
            } catch (Exception e) {
                return "§c" + playerName + " is not in a nation.";
            }
            // Compares the resident's current nation with the acting nation, so the exile record
            // is only written for a member of that nation.
            if (!residentNation.equals(nation)) {
                return "§c" + playerName + " is not a member of your nation.";
            }

            long now = System.currentTimeMillis();
            // Days are converted in long arithmetic; durationDays 30 gives 30 × 86,400,000 =
            // 2,592,000,000 ms, which would not fit in an int.
            long expiresAt = now + (durationDays * 24L * 60L * 60L * 1000L);

            // The exiling nation is stored as a UUID string, which unexilePlayer compares against
            // and defectPlayer and exileStatus parse with UUID.fromString.
            dataManager.setExiled(resident.getUUID().toString(), true, nation.getUUID().toString(), now, expiresAt);

            chronicleManager.logEvent("Exile",
                    nation.getName() + " exiled §e" + playerName + " §afor " + durationDays + " days.");

            // Broadcast
            Bukkit.getOnlinePlayers().forEach(p ->
                    p.sendMessage(Component.text("§6[Exile] §a" + playerName
                            + " §ahas been exiled from §e" + nation.getName() + "§a!")));

            return "§aExiled §e" + playerName + " §afrom " + nation.getName() + " §afor " + durationDays + " days.";
        }

        return "§cOnly the nation leader can exile players.";
    }

    /**
     * Unexiles a player from the nation.
     *
     * @param nation     the nation initiating the unexile
     * @param playerName the player to unexile
     * @return status message
     */
    public String unexilePlayer(Nation nation, String playerName) {
        Resident resident;
        try {
            resident = TownyAPI.getInstance().getResident(playerName);
        } catch (Exception e) {
            return "§cResident not found: §e" + playerName + "§c.";
        }
        if (resident == null) {
            return "§cResident not found: §e" + playerName + "§c.";
        }

        // The exile flag is checked first, so a resident with no record gets this message before
        // the exiling-nation lookup.
        if (!dataManager.isExiled(resident.getUUID().toString())) {
            return "§c" + playerName + " is not exiled.";
        }

        String exilingNation = dataManager.getExilingNation(resident.getUUID().toString());
        // Only the nation whose UUID string matches the stored one may lift the exile; the refusal
        // shows that stored value as it is.
        if (!nation.getUUID().toString().equals(exilingNation)) {
            return "§cOnly §e" + exilingNation + " §ccan unexile this player.";
        }

        // Passing false with a null nation and zero timestamps clears the record that exilePlayer
        // wrote.
        dataManager.setExiled(resident.getUUID().toString(), false, null, 0L, 0L);

        chronicleManager.logEvent("Exile",
                nation.getName() + " unexiled §e" + playerName + "§a.");

        return "§aUnexiled §e" + playerName + "§a. They may rejoin " + nation.getName() + "§a.";
    }

    // ─── Defection ──────────────────────────────────────────────────

    /**
     * A player attempts to defect from their current nation to a target nation.
     * Costs a flat fee. 50 % success chance affected by stability delta.
     * 7-day cooldown between defection attempts.
     *
     * @param player  the defecting player
     * @param targetNation the nation to defect to
     * @return status message
     */
    public String defectPlayer(Player player, Nation targetNation) {
        // Checks run in a fixed order (membership, same nation, cooldown, exile, balance) and each
        // returns early, so no fee or cooldown is touched until all of them pass.
        Resident resident = TownyAPI.getInstance().getResident(player);
        if (resident == null) {
            return "§cResident not found.";
        }

        if (!resident.hasNation()) {
            return "§cYou are not in a nation.";
        }

        Nation currentNation;
        try {
            currentNation = resident.getNation();
        } catch (Exception e) {
            return "§cYou are not in a nation.";
        }
        if (currentNation.equals(targetNation)) {
            return "§cYou are already in this nation.";
        }

        // Check cooldown
        long cooldownUntil = dataManager.getDefectionCooldown(resident.getUUID().toString());
        long now = System.currentTimeMillis();
        if (now < cooldownUntil) {
            // Remaining days use integer division and truncate: 36 hours left gives 1, and less
            // than 24 hours gives 0 while the attempt is still refused.
            long remaining = (cooldownUntil - now) / (24L * 60L * 60L * 1000L);
            return "§cYou must wait §e" + remaining + " §cdays before defecting again.";
        }

        // Check exile
        if (dataManager.isExiled(resident.getUUID().toString())) {
            String exilingNation = dataManager.getExilingNation(resident.getUUID().toString());
            // The stored exiling nation is a UUID string; if Towny returns no nation for it, the
            // message shows the raw UUID instead of a name.
            Nation exiling = TownyAPI.getInstance().getNation(UUID.fromString(exilingNation));
            return "§cYou are exiled from §e" + (exiling != null ? exiling.getName() : exilingNation) + " §cand cannot defect.";
        }

        // Check cost
        if (resident.getAccount() == null || resident.getAccount().getHoldingBalance() < DEFECT_COST) {
            // Reached when the resident has no account or holds less than DEFECT_COST; a balance
            // of exactly 10000.0 does not reach here.
            return "§cYou cannot afford the §e$" + String.format("%.2f", DEFECT_COST)
                    + " §cdefection cost.";
        }

        // Calculate success chance based on stability delta
        double currentStability = getNationStability(currentNation);
        double targetStability = getNationStability(targetNation);
        double stabilityDelta = targetStability - currentStability;

        // Base chance 50%, adjusted by stability delta (each 10-point difference = ±10%)
        double successChance = 0.5 + (stabilityDelta / 100.0);
        // Each stability point moves the chance by one percentage point before clamping: a delta
        // of +20 gives 0.7, and +50 would give 1.0, which is clamped to 0.9.
        successChance = Math.max(0.1, Math.min(0.9, successChance)); // clamp between 10% and 90%

        // nextDouble returns a value in [0, 1), so a chance of 0.5 succeeds for values below 0.5,
        // about half of all attempts.
        boolean success = ThreadLocalRandom.current().nextDouble() < successChance;

        // The fee is withdrawn only on success, but both branches set the cooldown to now plus
        // seven days, so canDefect refuses any further attempt within that week.
        if (success) {
            // Deduct cost
            resident.getAccount().withdraw(DEFECT_COST, "Defection to " + targetNation.getName());

            // Move the resident from his town into the target nation's capital
            Town oldTown = resident.getTownOrNull();
            oldTown.removeResident(resident);
            targetNation.getCapital().addResidentCheck(resident);
            TownyAPI.getInstance().getDataSource().saveTown(oldTown);
            TownyAPI.getInstance().getDataSource().saveTown(targetNation.getCapital());

            // Set cooldown
            dataManager.setDefectionCooldown(resident.getUUID().toString(), now + DEFAULT_DEFECT_COOLDOWN_MS);

            chronicleManager.logEvent("Defection",
                    player.getName() + " defected from " + currentNation.getName()
                            + " to " + targetNation.getName() + "§a.");

            // Broadcast
            Bukkit.getOnlinePlayers().forEach(p ->
                    p.sendMessage(Component.text("§6[Defection] §a" + player.getName()
                            + " §ahas defected from §e" + currentNation.getName()
                            + " §ato §e" + targetNation.getName() + "§a!")));

            return "§aSuccessfully defected to " + targetNation.getName()
                    + " §a(cost §e$" + String.format("%.2f", DEFECT_COST) + "§a)!";
        } else {
            // Cooldown applies even on failure
            dataManager.setDefectionCooldown(resident.getUUID().toString(), now + DEFAULT_DEFECT_COOLDOWN_MS);
            chronicleManager.logEvent("Defection",
                    player.getName() + " attempted to defect to " + targetNation.getName()
                            + " §abut failed§a.");
            // Failure leaves the balance untouched but still logs the attempt to the chronicle.
            return "§cDefection failed! You remain in " + currentNation.getName() + "§c.";
        }
    }

    // ─── Status Queries ─────────────────────────────────────────────

    /**
     * Returns the exile status of a player.
     */
    public String exileStatus(String playerName) {
        Resident resident = TownyAPI.getInstance().getResident(playerName);
        if (resident == null) {
            return "§cResident not found: §e" + playerName + "§c.";
        }

        if (!dataManager.isExiled(resident.getUUID().toString())) {
            return "§7" + playerName + " is not exiled.";
        }

        String exilingNationUuid = dataManager.getExilingNation(resident.getUUID().toString());
        // Resolves the stored UUID string to a nation so the status can show its name, falling
        // back to the raw UUID when no nation is found.
        Nation exilingNation = TownyAPI.getInstance().getNation(UUID.fromString(exilingNationUuid));

        // Read stored timestamps
        long expiresAt = dataManager.getExileExpiresAt(resident.getUUID().toString());
        long now = System.currentTimeMillis();
        long remainingMs = expiresAt - now;
        // Whole days left, truncated toward zero: 2.9 days shows 2, and less than a day shows 0.
        long daysRemaining = remainingMs / (24L * 60L * 60L * 1000L);

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Exile Status: §e" + playerName + " §6===");
        lines.add("§2Exiled by: §f" + (exilingNation != null ? exilingNation.getName() : exilingNationUuid));
        lines.add("§2Days remaining: §e" + daysRemaining);

        return String.join("\n", lines);
    }

    /**
     * Lists exiled players for a nation.
     *
     * Returns a hint to use the per-player status command instead.
     */
    public String listExiled(Nation nation) {
        return "§7Use §e/exile status <player> §7to check a specific player's exile status.";
    }

    /**
     * Checks if a player is currently exiled.
     */
    public boolean isExiled(String residentUuid) {
        // Reads the same flag that exilePlayer sets and unexilePlayer clears.
        return dataManager.isExiled(residentUuid);
    }

    /**
     * Returns whether a player can defect right now (cooldown not active, not exiled).
     */
    public boolean canDefect(String residentUuid) {
        // Repeats only the cooldown and exile checks of defectPlayer, not the membership,
        // same-nation or balance checks, so true does not mean defectPlayer will go ahead; now
        // equal to cooldownUntil counts as allowed in both.
        long cooldownUntil = dataManager.getDefectionCooldown(residentUuid);
        long now = System.currentTimeMillis();
        return now >= cooldownUntil && !dataManager.isExiled(residentUuid);
    }

    // ─── Internal Helpers ───────────────────────────────────────────

    private Resident getNationLeader(Nation nation) {
        // Any exception from getKing is caught and turned into null, the same result as a nation
        // with no king, so callers only need a null check.
        try {
            return nation.getKing();
        } catch (Exception e) {
            return null;
        }
    }

    private double getNationStability(Nation nation) {
        return plugin.getStabilityManager().getNationStability(nation);
    }
}
