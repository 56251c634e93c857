/*
 * Keeps one server-wide season cycling through a fixed list, with the current name and its start
 * time held in DataManager. tickSeason compares the elapsed time with a 30-day length and calls
 * advanceSeason, which stores the next season, restarts the clock, logs to the chronicle and
 * messages online players. The modifier getters map a season name to multipliers, which
 * seasonStatus shows as percentages. Unknown names fall back to neutral values.
 */
package com.custom.townypolitics;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class SeasonManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    /**
     * The order defines the cycle; advanceSeason steps through it by index and wraps from WINTER
     * back to SPRING.
     */
    public static final java.util.List<String> SEASONS = java.util.List.of("SPRING", "SUMMER", "AUTUMN", "WINTER");

    public SeasonManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ─── Get Current Season ───

    public String getCurrentSeason() {
        return dataManager.getCurrentSeason();
    }

    public String getSeasonDisplayName(String season) {
        // Switching on a null String throws NullPointerException, so callers must pass a name.
        // Unrecognised names are shown in grey as given.
        return switch (season) {
            case "SPRING" -> "§aSpring";
            case "SUMMER" -> "§eSummer";
            case "AUTUMN" -> "§6Autumn";
            case "WINTER" -> "§fWinter";
            default -> "§7" + season;
        };
    }

    /**
     * Multipliers centre on 1.0: 1.15 means 15% faster growth, 0.7 means 30% slower, and unknown
     * seasons get 1.0.
     */
    public double getCropGrowthModifier(String season) {
        return switch (season) {
            case "SPRING" -> 1.15;
            case "SUMMER" -> 1.1;
            case "AUTUMN" -> 1.05;
            case "WINTER" -> 0.7;
            default -> 1.0;
        };
    }

    public double getUpkeepModifier(String season) {
        return switch (season) {
            case "SPRING" -> 1.0;
            case "SUMMER" -> 1.05;
            case "AUTUMN" -> 1.0;
            case "WINTER" -> 1.2;
            default -> 1.0;
        };
    }

    public double getMobSpawnModifier(String season) {
        return switch (season) {
            case "SPRING" -> 1.0;
            case "SUMMER" -> 1.2;
            case "AUTUMN" -> 0.9;
            case "WINTER" -> 1.1;
            default -> 1.0;
        };
    }

    // ─── Season Duration ───

    public long getSeasonDurationMs() {
        // Each season lasts 30 real days
        return 30L * 24 * 60 * 60 * 1000;
    }

    public String getSeasonTimeRemaining() {
        long start = dataManager.getSeasonStartTime();
        long elapsed = System.currentTimeMillis() - start;
        long duration = getSeasonDurationMs();
        // Clamped at zero so an overdue season reads 0d 0h instead of negative values; 36 hours
        // left shows as 1d 12h.
        long remaining = duration - elapsed;
        if (remaining < 0) remaining = 0;

        long days = remaining / (24 * 60 * 60 * 1000);
        long hours = (remaining % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        return days + "d " + hours + "h";
    }

    // ─── Advance Season ───

    public void advanceSeason() {
        String current = dataManager.getCurrentSeason();
        // indexOf returns -1 for a stored name not in the list, and (-1 + 1) % 4 = 0 restarts the
        // cycle at SPRING.
        int idx = SEASONS.indexOf(current);
        int nextIdx = (idx + 1) % SEASONS.size();
        String nextSeason = SEASONS.get(nextIdx);

        dataManager.setCurrentSeason(nextSeason);
        // The start time is reset before the broadcast, so the announced time remaining is close
        // to the full 30 days.
        dataManager.setSeasonStartTime(System.currentTimeMillis());

        chronicleManager.logEvent("Server", "Season changed to " + nextSeason + ".");
        Bukkit.getOnlinePlayers().forEach(p -> {
            p.sendMessage(net.kyori.adventure.text.Component.text("§6[Season] §aThe world enters " + getSeasonDisplayName(nextSeason) + " §a(" + getSeasonTimeRemaining() + " remaining)§a!"));
        });

        // Announce the new season's effects
        String effect;
        // These texts are kept apart from the modifier getters, so changing a multiplier means
        // updating the matching message as well.
        switch (nextSeason) {
            case "SPRING":
                effect = "§aCrop growth increased by 15%!";
                break;
            case "SUMMER":
                effect = "§eMob spawns increased by 20%, upkeep +5%!";
                break;
            case "AUTUMN":
                effect = "§6Crop growth increased by 5%, mob spawns reduced!";
                break;
            case "WINTER":
                effect = "§fCrop growth reduced by 30%, upkeep +20%!";
                break;
            default:
                effect = "";
                break;
        }
        // Unknown seasons have no effect text, so the second message is skipped for them.
        if (!effect.isEmpty()) {
            Bukkit.getOnlinePlayers().forEach(p -> {
                p.sendMessage(net.kyori.adventure.text.Component.text("§7" + effect));
            });
        }
    }

    // ─── Season Status ───

    public String seasonStatus() {
        String current = dataManager.getCurrentSeason();
        long start = dataManager.getSeasonStartTime();
        long elapsed = System.currentTimeMillis() - start;
        long duration = getSeasonDurationMs();
        long remaining = Math.max(0, duration - elapsed);
        long days = remaining / (24 * 60 * 60 * 1000);

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Server Season ===");
        lines.add("§2Current: " + getSeasonDisplayName(current));
        // Multipliers become whole percentages, so 1.15 shows as 115% and 0.7 shows as 70%.
        lines.add("§2Crop Growth: §e" + String.format("%.0f%%", getCropGrowthModifier(current) * 100));
        lines.add("§2Upkeep: §e" + String.format("%.0f%%", getUpkeepModifier(current) * 100));
        lines.add("§2Mob Spawns: §e" + String.format("%.0f%%", getMobSpawnModifier(current) * 100));
        lines.add("§2Time Remaining: §f" + days + " days");

        return String.join("\n", lines);
    }

    // ─── Season Tick ───

    public void tickSeason() {
        long start = dataManager.getSeasonStartTime();
        long elapsed = System.currentTimeMillis() - start;
        // Advances at most one season per call, and the new start is the time of the call rather
        // than the old end time, so overdue time is not carried into the next season.
        if (elapsed >= getSeasonDurationMs()) {
            advanceSeason();
        }
    }
}
