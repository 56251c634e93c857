/*
 * Keeps a per-nation martial law flag, plus its start time, declarer and expiry, in DataManager,
 * keyed by the nation's UUID. A nation leader declares it for 1 to 720 hours and may lift it
 * early. tickMartialLaw, run repeatedly, clears the flag once the stored expiry has passed.
 * Declaring and lifting both write to the chronicle and broadcast to the whole server, while
 * auto-expiry only writes to the chronicle. martialLawStatus reads the stored expiry and declarer
 * back for display.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

/**
 * Manages martial law declaration and its lifting, either manually
 * by the nation leader or automatically when its time window expires.
 *
 * The martial law state is stored through DataManager.setMartialLawActive.
 */
public class MartialLawManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public MartialLawManager(TownyPolitics plugin, DataManager dataManager,
                             ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ───────────────────────────────────────────────────────────
    // Declare Martial Law
    // ───────────────────────────────────────────────────────────

    /**
     * Called when the nation leader declares martial law over their nation.
     *
     * @param nation    The nation under martial law.
     * @param declarer  The nation leader declaring martial law.
     * @param durationHours How many real hours it should last before auto-lifting (1 to 720).
     */
    public String declareMartialLaw(Nation nation, Resident declarer, long durationHours) {
        if (!declarer.isKing()) {
            return "§cOnly the Nation Leader can declare martial law.";
        }
        if (dataManager.isMartialLawActive(nation.getUUID())) {
            return "§cMartial law is already active in " + nation.getName() + ".";
        }
        // Each check returns its own message, so the leadership check and the already-active check
        // are reported before a bad duration.
        if (durationHours < 1 || durationHours > 720) {
            return "§cDuration must be between 1 and 720 hours.";
        }

        long start = System.currentTimeMillis();
        // The 60L literals force long arithmetic. For 24 hours, expiry is start + 86,400,000 ms.
        // The 720-hour cap keeps the product at 2,592,000,000 ms.
        long expires = start + (durationHours * 60L * 60L * 1000L);

        // All four fields are written together, so martialLawStatus and tickMartialLaw always find
        // an expiry and declarer from the latest declaration.
        dataManager.setMartialLawActive(nation.getUUID(), true);
        dataManager.setMartialLawStart(nation.getUUID(), start);
        dataManager.setMartialLawDeclaredBy(nation.getUUID(), declarer.getUUID());
        dataManager.setMartialLawExpiresAt(nation.getUUID(), expires);

        chronicleManager.logEvent("Politics",
                nation.getName() + " declared martial law for " + durationHours + "h.");

        Bukkit.broadcast(Component.text("§6[Martial Law] §c" + nation.getName() + " §ahas declared martial law (§e" + durationHours + "h§a)!"));
        return "§aMartial law declared in §e" + nation.getName() + " §afor §e" + durationHours + "h§a.";
    }

    /**
     * Lifts martial law.
     */
    public String liftMartialLaw(Nation nation, Resident actor) {
        // Only the nation leader can manually lift martial law
        if (!actor.isKing()) {
            return "§cOnly the Nation Leader can lift martial law.";
        }
        if (!dataManager.isMartialLawActive(nation.getUUID())) {
            return "§cMartial law is not active in " + nation.getName() + ".";
        }
        // Only the flag is cleared. Start, declarer and expiry stay stored, but they are skipped
        // while the flag is false and overwritten by the next declaration.
        dataManager.setMartialLawActive(nation.getUUID(), false);
        chronicleManager.logEvent("Politics",
                nation.getName() + " lifted martial law.");
        Bukkit.broadcast(Component.text("§6[Martial Law] §a" + nation.getName() + " §ahas lifted martial law."));
        return "§aMartial law lifted in §e" + nation.getName() + "§a.";
    }

    // ───────────────────────────────────────────────────────────
    // Query
    // ───────────────────────────────────────────────────────────

    public boolean isMartialLawActive(Nation nation) {
        return dataManager.isMartialLawActive(nation.getUUID());
    }

    public String martialLawStatus(Nation nation) {
        if (!dataManager.isMartialLawActive(nation.getUUID())) {
            return "§7Martial law is not active in §e" + nation.getName() + "§7.";
        }
        long expires = dataManager.getMartialLawExpiresAt(nation.getUUID());
        UUID declaredById = dataManager.getMartialLawDeclaredBy(nation.getUUID());
        // A missing declarer UUID or an unknown resident both show as Unknown below.
        Resident declaredBy = declaredById != null ? TownyAPI.getInstance().getResident(declaredById) : null;

        long remaining = expires - System.currentTimeMillis();
        // Long division rounds down to whole hours: 90 minutes left shows 1h, and under an hour
        // shows 0h. A non-positive remainder means the tick has not yet cleared the flag, so
        // Expired is shown.
        String timeLeft = remaining > 0 ? (remaining / (1000 * 60 * 60)) + "h" : "Expired";
        return "§6Martial Law in §e" + nation.getName() + "§6:\n"
                + "§2Declared by: §f" + (declaredBy != null ? declaredBy.getName() : "Unknown") + "\n"
                + "§2Time remaining: §f" + timeLeft;
    }

    // ───────────────────────────────────────────────────────────
    // Auto-Expiry Tick
    // ───────────────────────────────────────────────────────────

    /**
     * Auto-lifts martial law for every nation whose time window has expired.
     */
    public void tickMartialLaw() {
        long now = System.currentTimeMillis();
        for (com.palmergames.bukkit.towny.object.Nation nation :
                TownyAPI.getInstance().getNations()) {
            if (!dataManager.isMartialLawActive(nation.getUUID())) continue;
            long expires = dataManager.getMartialLawExpiresAt(nation.getUUID());
            // The comparison is strict, so at exactly the expiry millisecond the law stays active
            // until a later tick. Unlike a manual lift, nothing is broadcast.
            if (now > expires) {
                dataManager.setMartialLawActive(nation.getUUID(), false);
                chronicleManager.logEvent("Politics",
                        nation.getName() + " martial law expired.");
            }
        }
    }
}
