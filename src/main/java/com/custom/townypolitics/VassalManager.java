package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * VassalManager: Handles vassal designations and daily tribute logic.
 *
 * Features:
 * - Holds pending subjugation offers.
 * - Deducts a percentage of the vassal's treasury and sends it to the overlord daily.
 * - Sends tribute notifications to both nations.
 */
public class VassalManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;

    /** Pending subjugation offers: vassalNationUUID -> overlordNationUUID */
    public final Map<UUID, UUID> pendingSubjugations = new HashMap<>();

    public VassalManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * Process daily vassal tributes.
     *
     * Only charges tribute once every 24 real-time hours since the last tribute.
     */
    public void tickVassalTributes() {
        // 24 h × 60 min × 60 s × 1000 ms. The wait is measured in wall-clock time, not server
        // ticks.
        long DAY_MS = 86_400_000L;
        long now = System.currentTimeMillis();
        // Falls back to 15% when the config key is absent.
        double tributePercent = plugin.getConfig().getDouble("vassalage.daily-tribute-percent", 15.0);

        // Iterate over all nations that have an overlord
        for (Nation vassal : TownyAPI.getInstance().getNations()) {
            UUID vassalId = vassal.getUUID();
            UUID overlordId = dataManager.getOverlord(vassalId);
            if (overlordId == null) continue;

            Nation overlord = TownyAPI.getInstance().getNation(overlordId);
            if (overlord == null) {
                // Overlord no longer exists; clear designation
                dataManager.setOverlord(vassalId, null);
                continue;
            }

            long lastTribute = dataManager.getLastTributeTime(vassalId);
            // If the stored time is 0, the difference is far over a day, so the vassal pays on the
            // first tick.
            if (now - lastTribute >= DAY_MS) {
                // The timestamp is stored before the balance and cap checks. A day where nothing
                // is paid (empty treasury or zero cap) still uses up that day's tribute.
                dataManager.setLastTributeTime(vassalId, now);

                // Check tribute cap
                double cappedPercent = Math.min(tributePercent, dataManager.getVassalTributeCapPercent(vassalId));

                double vassalBalance = vassal.getAccount().getHoldingBalance();
                if (vassalBalance <= 0 || cappedPercent <= 0) continue;

                // Calculate tribute
                double tribute = vassalBalance * (cappedPercent / 100.0);

                // Transfer from vassal to overlord
                vassal.getAccount().withdraw(tribute, "Daily vassal tribute to " + overlord.getName());
                overlord.getAccount().deposit(tribute, "Daily vassal tribute from " + vassal.getName());

                // Notifications
                notifyNation(vassal, String.format(
                    "§6[Vassalage] §ePaid daily tribute of §c$%.2f §e(%.0f%%) to overlord §b%s§e.",
                    tribute, cappedPercent, overlord.getName()));
                notifyNation(overlord, String.format(
                    "§6[Vassalage] §aReceived daily tribute of §e$%.2f §afrom vassal §b%s§a.",
                    tribute, vassal.getName()));
            }
        }
    }

    /** Send a chat message to all online residents of a nation */
    public void notifyNation(Nation nation, String msg) {
        for (Resident res : nation.getResidents()) {
            // Offline residents get nothing. No message is queued for later.
            Player p = Bukkit.getPlayer(res.getUUID());
            if (p != null && p.isOnline()) {
                p.sendMessage(Component.text(msg));
            }
        }
    }

}
