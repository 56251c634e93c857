/*
 * Broadcasts server-wide warnings, each at most one hour ahead, for nation leadership elections,
 * the next World Congress session and treaty expirations between pairs of nations.
 * tickAnnouncements checks the config switch, takes one timestamp and hands it to three scanners.
 * Each scanner keeps only events that isUpcoming accepts, then passes them through markOnce.
 * markOnce records each id and scheduled time in DataManager, so repeated ticks broadcast a given
 * event once.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class AnnouncementManager {

    /**
     * One hour, 3,600,000 ms; an event is announced only once it is this close.
     */
    private static final long ANNOUNCEMENT_WINDOW_MS = TimeUnit.HOURS.toMillis(1);

    private final TownyPolitics plugin;
    private final DataManager dataManager;

    public AnnouncementManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    public void tickAnnouncements() {
        if (!plugin.getConfig().getBoolean("announcements.enabled", true)) return;

        // One shared instant keeps all three scans consistent within a tick.
        long now = System.currentTimeMillis();

        announceElections(now);
        announceCongress(now);
        announceTreatyExpirations(now);
    }

    private void announceElections(long now) {
        for (Nation nation : TownyAPI.getInstance().getNations()) {
            long scheduled = dataManager.getScheduledElectionTime(nation.getUUID());
            if (!isUpcoming(scheduled, now)) continue;
            // The scheduled time is part of the sent-record, so a rescheduled election is
            // announced again.
            if (!markOnce(nation.getUUID() + "_election", scheduled)) continue;

            Bukkit.broadcast(Component.text("[TownyPolitics] Leadership election for " + nation.getName() + " begins within one hour."));
        }
    }

    private void announceCongress(long now) {
        String effect = dataManager.getCongressScheduledEffect();
        long lastSession = dataManager.getCongressLastSession();
        // Without an effect or a recorded last session, no next session can be derived.
        if (effect.isBlank() || lastSession <= 0) return;

        // Casting to long before multiplying avoids int overflow; for example, 7 days adds
        // 604,800,000 ms.
        long nextSession = lastSession + ((long) dataManager.getCongressIntervalDays() * 24L * 60L * 60L * 1000L);
        if (!isUpcoming(nextSession, now)) return;
        if (!markOnce("congress", nextSession)) return;

        Bukkit.broadcast(Component.text("[TownyPolitics] World Congress session for " + effect + " begins within one hour."));
    }

    private void announceTreatyExpirations(long now) {
        // Starting j at i+1 checks each unordered pair once, and the treaty lookup uses the list's
        // left-right order.
        List<Nation> nations = TownyAPI.getInstance().getNations().stream().toList();
        for (int i = 0; i < nations.size(); i++) {
            Nation left = nations.get(i);
            for (int j = i + 1; j < nations.size(); j++) {
                Nation right = nations.get(j);
                for (TreatyManager.TreatyType type : TreatyManager.TreatyType.values()) {
                    long expiry = dataManager.getTreatyExpiry(left.getUUID(), right.getUUID(), type.name());
                    if (!isUpcoming(expiry, now)) continue;

                    String announcementId = left.getUUID() + "_" + right.getUUID() + "_" + type.name();
                    if (!markOnce(announcementId, expiry)) continue;

                    Bukkit.broadcast(Component.text("[TownyPolitics] "
                            + type.getDisplayName() + " between " + left.getName() + " and " + right.getName() + " expires within one hour."));
                }
            }
        }
    }

    /**
     * Check-then-mark, so this returns true only the first time an id and time pair is seen.
     */
    private boolean markOnce(String id, long scheduledAt) {
        if (dataManager.wasAnnouncementSent(id, scheduledAt)) return false;
        dataManager.markAnnouncementSent(id, scheduledAt);
        return true;
    }

    private boolean isUpcoming(long timestamp, long now) {
        long remaining = timestamp - now;
        // A non-positive timestamp means unscheduled. With now at 0, 1,800,000 passes, while
        // 3,700,000 and any past time fail.
        return timestamp > 0 && remaining > 0 && remaining <= ANNOUNCEMENT_WINDOW_MS;
    }
}
