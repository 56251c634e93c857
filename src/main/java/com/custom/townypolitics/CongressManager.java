/*
 * Runs a server-wide assembly in which nations vote on one proposed global resolution at a time.
 * The proposal, votes, timestamps, zone bounds and settings all live in DataManager rather than in
 * this object. Staff mark two corners per player, and saveAssemblyZone turns them into a box that
 * castVote requires the voter to stand inside. A session opens through startStaffSession, called
 * by staff or by tickCongress on a schedule. tickCongress later calls concludeSession once the
 * voting window has passed, which tallies ayes against nays and stores either the winning effect
 * or an empty value as the active resolution, logging and broadcasting the outcome.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class CongressManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    /**
     * Each constant carries a display name, a menu icon and the description shown in broadcasts.
     * NONE stands for "no resolution": startStaffSession rejects it, setDirectActiveEffect treats
     * it as a clear, and tickCongress will not schedule it.
     */
    public enum ResolutionEffect {
        FREE_TRADE("Global Free Trade", Material.EMERALD, "Cuts all political & stability deposit taxes by 50% globally."),
        ARMS_CONTROL("Global Arms Control", Material.SHIELD, "Reduces military & SiegeWar combat damage bonuses by 10% globally."),
        PEACEKEEPING("UN Peacekeeping Mandate", Material.WHITE_BANNER, "Grants +10% Nation Stability to every nation on the server."),
        AGRICULTURAL_RELIEF("Global Agricultural Relief", Material.WHEAT, "Boosts crop growth rate by +15% across all towns globally."),
        UPKEEP_REFORM("Global Upkeep Reform", Material.GOLD_INGOT, "Reduces daily town and nation upkeep costs by 15% globally."),
        NONE("None", Material.BARRIER, "No active global UN resolution.");

        private final String displayName;
        private final Material icon;
        private final String description;

        ResolutionEffect(String displayName, Material icon, String description) {
            this.displayName = displayName;
            this.icon = icon;
            this.description = description;
        }

        public String getDisplayName() { return displayName; }
        public Material getIcon() { return icon; }
        public String getDescription() { return description; }

        /**
         * Matches the upper-cased text against constant names, so "free_trade" gives FREE_TRADE.
         * Null, empty or unknown text gives null, which is how an empty stored value reads as "no
         * session" or "no resolution". The text "none" maps to NONE, not null.
         */
        public static ResolutionEffect fromString(String raw) {
            if (raw == null || raw.isEmpty()) return null;
            try {
                return ResolutionEffect.valueOf(raw.toUpperCase());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    // Active player selection boundaries (Pos1 & Pos2 selection tools)
    private final Map<UUID, Location> staffPos1 = new HashMap<>();
    /**
     * Keyed by player UUID so each staff member keeps an independent pair of corners. These maps
     * are held in memory only, so corners not yet saved through saveAssemblyZone do not outlive
     * this manager.
     */
    private final Map<UUID, Location> staffPos2 = new HashMap<>();

    public CongressManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // --- Staff Assembly Zone & Warp Configuration ---

    public void setStaffPos1(Player player, Location loc) {
        // Snapping to the block's own location drops fractional coordinates, so the stored corner
        // is the block the player pointed at or stood in.
        staffPos1.put(player.getUniqueId(), loc.getBlock().getLocation());
        player.sendMessage("§a[UN HQ] Staff Position 1 set to §e(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")§a.");
    }

    public void setStaffPos2(Player player, Location loc) {
        staffPos2.put(player.getUniqueId(), loc.getBlock().getLocation());
        player.sendMessage("§a[UN HQ] Staff Position 2 set to §e(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")§a.");
    }

    public String saveAssemblyZone(Player player) {
        Location p1 = staffPos1.get(player.getUniqueId());
        Location p2 = staffPos2.get(player.getUniqueId());
        // Both corners are required and must share a world. The null world check comes first so
        // that equals is never called on null.
        if (p1 == null || p2 == null || p1.getWorld() == null || !p1.getWorld().equals(p2.getWorld())) {
            return "§cSet both UN HQ corners in the same world first using §e/congress admin pos1 §cand §e/congress admin pos2§c!";
        }

        // Normalising to min and max makes corner order irrelevant. For example, p1 (10,64,-5) and
        // p2 (2,70,3) become min (2,64,-5) and max (10,70,3).
        int minX = Math.min(p1.getBlockX(), p2.getBlockX());
        int minY = Math.min(p1.getBlockY(), p2.getBlockY());
        int minZ = Math.min(p1.getBlockZ(), p2.getBlockZ());
        int maxX = Math.max(p1.getBlockX(), p2.getBlockX());
        int maxY = Math.max(p1.getBlockY(), p2.getBlockY());
        int maxZ = Math.max(p1.getBlockZ(), p2.getBlockZ());

        dataManager.setCongressBounds(p1.getWorld().getName(), minX, minY, minZ, maxX, maxY, maxZ);
        return "§a§l[World Congress] §aProtected UN Assembly 3D zone saved! Players must stand inside this building to vote.";
    }

    public String setCongressWarp(Player player) {
        // Stores the player's full current location, including facing, as the warp point.
        dataManager.setCongressWarp(player.getLocation());
        return "§a§l[World Congress] §aUN Assembly diplomatic warp location set to your current position!";
    }

    public Location getCongressWarp() {
        return dataManager.getCongressWarp();
    }

    public boolean hasAssemblyZone() {
        return dataManager.hasCongressBounds();
    }

    public boolean isInsideAssembly(Location loc) {
        // Returns false when no zone exists, which is why castVote checks hasAssemblyZone first:
        // staff and players then get a distinct message for an unconfigured building.
        if (loc == null || loc.getWorld() == null || !dataManager.hasCongressBounds()) return false;
        return dataManager.isInsideCongressBounds(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    // --- Intervals & Durations Management ---

    public String setResolutionIntervalDays(int days) {
        // The interval is whole real days between automatic sessions. tickCongress converts it to
        // milliseconds.
        if (days < 1 || days > 365) {
            return "§cResolution cycle interval must be between §e1 §cand §e365 §creal-life days!";
        }
        dataManager.setCongressIntervalDays(days);
        return "§a§l[World Congress] §aResolution cycle interval updated to §b" + days + " real-life day(s)§a!";
    }

    public int getResolutionIntervalDays() {
        return dataManager.getCongressIntervalDays();
    }

    public String setVotingDurationMinutes(int minutes) {
        // This is the same 5 to 7200 minute range that startStaffSession enforces for a custom
        // duration.
        if (minutes < 5 || minutes > 7200) {
            return "§cVoting duration must be between §e5 minutes §cand §e7200 minutes (5 days)§c!";
        }
        dataManager.setCongressVotingDurationMinutes(minutes);
        return "§a§l[World Congress] §aVoting window duration set to §b" + formatDuration(minutes) + "§a!";
    }

    public int getVotingDurationMinutes() {
        return dataManager.getCongressVotingDurationMinutes();
    }

    /**
     * The checks run in order, so whole days win over whole hours: 1440 gives "1 day(s)" rather
     * than "24 hour(s)", 120 gives "2 hour(s)", 1500 gives "25 hour(s)" and 90 gives "1h 30m".
     * Values under 60 are printed raw, zero included.
     */
    public static String formatDuration(int totalMinutes) {
        if (totalMinutes < 60) {
            return totalMinutes + " minute(s)";
        }
        if (totalMinutes % 1440 == 0) {
            return (totalMinutes / 1440) + " day(s)";
        }
        if (totalMinutes % 60 == 0) {
            return (totalMinutes / 60) + " hour(s)";
        }
        int hours = totalMinutes / 60;
        int mins = totalMinutes % 60;
        return hours + "h " + mins + "m";
    }

    /**
     * The suffix picks the unit: "45m" or "45" gives 45, "2h" gives 120 and "1d" gives 1440. Null,
     * empty, or non-integer text such as "1.5h" gives -1. A negative number such as "-3" comes
     * back as -3 rather than -1, so a range check like the one in startStaffSession is what
     * rejects it.
     */
    public static int parseDurationToMinutes(String input) {
        if (input == null || input.isEmpty()) return -1;
        // Trimming before the suffix test lets " 2h " parse. Lower-casing lets "2H" match the "h"
        // branch.
        String clean = input.trim().toLowerCase();
        try {
            if (clean.endsWith("m")) {
                return Integer.parseInt(clean.substring(0, clean.length() - 1));
            } else if (clean.endsWith("h")) {
                return Integer.parseInt(clean.substring(0, clean.length() - 1)) * 60;
            } else if (clean.endsWith("d")) {
                return Integer.parseInt(clean.substring(0, clean.length() - 1)) * 1440;
            } else {
                return Integer.parseInt(clean); // Default numeric is minutes
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // --- Sessions Control ---

    public String startStaffSession(ResolutionEffect effect, Integer customDurationMinutes) {
        if (effect == null || effect == ResolutionEffect.NONE) {
            return "§cPlease pick a valid resolution effect (FREE_TRADE, ARMS_CONTROL, PEACEKEEPING, AGRICULTURAL_RELIEF, UPKEEP_REFORM).";
        }
        // A custom duration is written to the stored setting, so it also becomes the default for
        // every later session, including scheduled ones.
        if (customDurationMinutes != null) {
            if (customDurationMinutes < 5 || customDurationMinutes > 7200) {
                return "§cVoting duration must be between 5m and 5d (7200m).";
            }
            dataManager.setCongressVotingDurationMinutes(customDurationMinutes);
        }
        // The duration is read back after the optional update, so the broadcast shows the same
        // window that tickCongress will measure against.
        int duration = getVotingDurationMinutes();
        dataManager.startCongressSession(effect.name());
        chronicleManager.logEvent("World Congress", "UN Session opened on Resolution: " + effect.getDisplayName() + ".");

        // Broadcast alert to all server players
        Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                "🌐 [WORLD CONGRESS] Staff has convened a UN Assembly session on Resolution: " + effect.getDisplayName() + " (" + effect.getDescription() + ")! Voting closes in " + formatDuration(duration) + ". Travel to the UN Building (/congress warp) to vote!",
                NamedTextColor.AQUA));
        return "§a§l[World Congress] §aOpened voting session for §e" + effect.getDisplayName() + " §a(Duration: §b" + formatDuration(duration) + "§a)!";
    }

    /**
     * Skips voting entirely. Null or NONE stores an empty value, which fromString reads back as no
     * active resolution; that is the same value concludeSession stores on a rejection.
     */
    public String setDirectActiveEffect(ResolutionEffect effect) {
        if (effect == null || effect == ResolutionEffect.NONE) {
            dataManager.concludeCongressSession("");
            return "§e[World Congress] Active global UN resolution cleared.";
        }

        // Directly activate
        dataManager.concludeCongressSession(effect.name());
        chronicleManager.logEvent("World Congress", "UN Enacted Global Effect: " + effect.getDisplayName() + ".");

        // Broadcast alert
        Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                "🌐 [WORLD CONGRESS] Global UN Effect Enacted: " + effect.getDisplayName() + " — " + effect.getDescription(),
                NamedTextColor.GREEN));
        return "§a§l[World Congress] §aDirectly activated global effect: §e" + effect.getDisplayName() + "§a!";
    }

    public ResolutionEffect getProposedResolution() {
        return ResolutionEffect.fromString(dataManager.getCongressProposedResolution());
    }

    public ResolutionEffect getActiveResolution() {
        return ResolutionEffect.fromString(dataManager.getCongressActiveResolution());
    }

    /**
     * A session counts as open whenever the stored proposal parses to a constant.
     */
    public boolean isSessionActive() {
        return getProposedResolution() != null;
    }

    /**
     * The checks run in order: an open session, a configured zone, then the player's position. The
     * vote is recorded under the nation's UUID, so it belongs to the nation rather than the
     * player. The nation must be non-null, because its UUID is read directly.
     */
    public String castVote(Player player, Nation nation, boolean support) {
        if (!isSessionActive()) {
            return "§cThere is no active World Congress resolution on the floor right now.";
        }
        if (!hasAssemblyZone()) {
            return "§cServer staff have not configured the physical UN Assembly building yet!";
        }
        if (!isInsideAssembly(player.getLocation())) {
            return "§c[UN Protocol] You must physically travel to the §eUnited Nations Assembly Building §c(/congress warp) to cast your nation's vote!";
        }
        dataManager.setCongressVote(nation.getUUID(), support);
        return "§b[World Congress] §e" + nation.getName() + " §ahas officially voted §l" + (support ? "AYE (SUPPORT)" : "NAY (OPPOSE)") + " §afrom the UN Assembly floor!";
    }

    public void concludeSession() {
        ResolutionEffect proposed = getProposedResolution();
        // With no open proposal this returns without logging or broadcasting, so a second call
        // after a session has closed does nothing.
        if (proposed == null) return;

        Map<UUID, Boolean> votes = dataManager.getCongressVotes();
        int ayes = 0;
        int nays = 0;
        // Any value other than TRUE, including null, counts as a nay.
        for (Boolean v : votes.values()) {
            if (Boolean.TRUE.equals(v)) ayes++;
            else nays++;
        }

        // Passing needs a strict majority. A 4-3 vote passes, while a 3-3 tie or a session with no
        // votes (0-0) is rejected.
        if (ayes > nays) {
            // Passed!
            dataManager.concludeCongressSession(proposed.name());
            chronicleManager.logEvent("World Congress", "UN Passed Resolution: " + proposed.getDisplayName() + " (" + ayes + "-" + nays + ").");
            Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                    "🌐 [WORLD CONGRESS] Resolution PASSED (" + ayes + " Aye vs " + nays + " Nay): " + proposed.getDisplayName() + " — " + proposed.getDescription(),
                    NamedTextColor.GREEN));
        } else {
            // Rejected!
            dataManager.concludeCongressSession("");
            chronicleManager.logEvent("World Congress", "UN Rejected Resolution: " + proposed.getDisplayName() + " (" + ayes + "-" + nays + ").");
            Bukkit.broadcast(net.kyori.adventure.text.Component.text(
                    "🌐 [WORLD CONGRESS] Resolution REJECTED (" + ayes + " Aye vs " + nays + " Nay): " + proposed.getDisplayName() + ".",
                    NamedTextColor.RED));
        }
    }

    // Closes expired sessions and opens scheduled ones based on the configured interval and voting duration
    public void tickCongress() {
        // The 24L and 60L factors force long arithmetic. For example, 7 days gives 604,800,000 ms,
        // and a 60 minute window gives 3,600,000 ms.
        long now = System.currentTimeMillis();
        long intervalMs = getResolutionIntervalDays() * 24L * 60L * 60L * 1000L;
        long votingWindowMs = getVotingDurationMinutes() * 60L * 1000L;

        if (isSessionActive()) {
            // Check if session is expired
            long started = dataManager.getCongressSessionStart();
            // Expiry is measured from the stored session start, so a session closes on the first
            // tick at or after start plus the window, not exactly on time.
            if (now - started >= votingWindowMs) {
                concludeSession();
            }
        } else {
            // Check scheduled cycle
            String scheduledEffect = dataManager.getCongressScheduledEffect();
            ResolutionEffect effect = ResolutionEffect.fromString(scheduledEffect);
            // Automatic cycles run only when the scheduled effect parses to a real resolution. An
            // empty, unknown or NONE value disables scheduling.
            if (effect != null && effect != ResolutionEffect.NONE) {
                long lastSession = dataManager.getCongressLastSession();
                // A stored value of 0 means no mark has been made yet. The first tick only records
                // the current time, so the first automatic session waits a full interval instead
                // of opening at once.
                if (lastSession == 0) {
                    // First cycle initial scheduling mark
                    dataManager.setCongressLastSession(now);
                } else if (now - lastSession >= intervalMs) {
                    // Passing null for the duration makes the session use the stored voting
                    // duration unchanged.
                    startStaffSession(effect, null);
                }
            }
        }
    }
}
