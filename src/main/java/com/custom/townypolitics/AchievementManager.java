/*
 * Records which achievements each nation has earned and the title from its most recent titled
 * achievement, held in memory keyed by the nation's UUID string. grant is the single path that
 * records an achievement, logs it to the chronicle and broadcasts it. checkMilestones derives
 * size-based achievements from live town and resident counts and passes them through grant.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;

public class AchievementManager {
    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    /**
     * Maps a nation's UUID string to the achievement ids it has been granted. The set is created
     * on the first grant, and nothing in this class removes entries.
     */
    private final Map<String, Set<String>> ach = new HashMap<>();
    /**
     * Holds one title per nation. Each titled grant replaces the previous title, so FIRST_WAR_WON
     * followed by MILLIONAIRE leaves Magnate.
     */
    private final Map<String, String> titles = new HashMap<>();

    public AchievementManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public static final List<String> MILESTONES = List.of(
        "FIRST_WAR_WON", "FIRST_TREATY", "FIRST_WONDER", "FIRST_ELECTION",
        "FIRST_CONQUEST", "TEN_TOWNS", "FIFTY_CITIZENS", "MILLIONAIRE",
        "STABILITY_100", "WONDER_BUILDER"
    );

    public void grant(Nation nation, String achievement) {
        Set<String> set = ach.computeIfAbsent(nation.getUUID().toString(), k -> new HashSet<>());
        // A repeat grant returns before any logging or broadcast, so grant can be called on every
        // check without repeating announcements.
        if (set.contains(achievement)) return;
        set.add(achievement);
        chronicleManager.logEvent("Achievement", nation.getName() + " earned achievement: " + achievement);
        Bukkit.broadcastMessage("§6[Achievement] §e" + nation.getName() + " §aearned §e" + achievement + "§a!");
        String title = titleFor(achievement);
        if (title != null) titles.put(nation.getUUID().toString(), title);
    }

    public String titleFor(String achievement) {
        // Only five ids carry a title. Any other id, including TEN_TOWNS, yields null and leaves
        // the stored title unchanged.
        return switch (achievement) {
            case "FIRST_WAR_WON" -> "Warlord";
            case "FIRST_WONDER" -> "Architect";
            case "FIRST_CONQUEST" -> "Conqueror";
            case "MILLIONAIRE" -> "Magnate";
            case "STABILITY_100" -> "Beloved";
            default -> null;
        };
    }

    public List<String> list(Nation nation) {
        return new ArrayList<>(ach.getOrDefault(nation.getUUID().toString(), Set.of()));
    }

    public String getTitle(Nation nation) {
        return titles.get(nation.getUUID().toString());
    }

    /**
     * Both thresholds are inclusive, so exactly 10 towns qualifies. Any exception is swallowed,
     * and a failure on the first check silently skips the second.
     */
    public void checkMilestones(Nation nation) {
        try {
            if (nation.getNumTowns() >= 10) grant(nation, "TEN_TOWNS");
            if (nation.getNumResidents() >= 50) grant(nation, "FIFTY_CITIZENS");
        } catch (Exception ignored) {}
    }
}
