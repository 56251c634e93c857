/*
 * Runs at most one server-wide timed event at a time and keeps its name, start time and length in
 * DataManager, where the name "NONE" means no event is active. startEvent validates and stores an
 * event, broadcasts it to online players and logs it to the chronicle. tickEvents compares elapsed
 * wall-clock time with the stored duration and calls endEvent, which resets the three stored
 * values and announces the end. eventStatus reports the time left, and the modifier methods map an
 * event name to fixed numeric effects for other code to apply. Starting METEOR_STRIKE also carves
 * a crater at a random spot in the first world Bukkit lists.
 */
package com.custom.townypolitics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class GlobalEventManager {
    /**
     * Allowed event names, all uppercase; startEvent upper-cases its input before checking
     * membership here, so "plague" is accepted.
     */
    public static final List<String> GLOBAL_EVENTS = List.of("PLAGUE", "FAMINE", "GOLDEN_AGE", "GREAT_DEPRESSION", "METEOR_STRIKE");

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;
    private final SeasonManager seasonManager;

    public GlobalEventManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager, SeasonManager seasonManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
        this.seasonManager = seasonManager;
    }

    /**
     * Checks run in a fixed order: unknown name, then an already active event, then the 1–720 hour
     * range; each failure returns a colored error message and stores nothing.
     */
    public String startEvent(String event, long durationHours) {
        event = event.toUpperCase(Locale.ROOT);
        if (!GLOBAL_EVENTS.contains(event)) {
            return "§cInvalid event. Use: §e" + String.join(", ", GLOBAL_EVENTS);
        }
        String current = dataManager.getActiveGlobalEvent();
        if (!"NONE".equalsIgnoreCase(current)) {
            return "§cA global event is already active: §e" + current + "§c.";
        }
        if (durationHours < 1 || durationHours > 720) {
            return "§cDuration must be between 1 and 720 hours.";
        }

        long start = System.currentTimeMillis();
        // The arithmetic is done in long because durationHours is long; 24 hours gives 86,400,000
        // ms, and the 720-hour cap gives 2,592,000,000 ms, which is beyond the int range.
        long durationMs = durationHours * 60 * 60 * 1000;
        dataManager.setActiveGlobalEvent(event);
        dataManager.setGlobalEventStartTime(start);
        dataManager.setGlobalEventDurationMs(durationMs);
        chronicleManager.logEvent("Server", "Global event started: " + event + " for " + durationHours + "h.");

        // Copied into a new local because event was reassigned above, and the lambda below may
        // only capture an effectively final variable.
        String displayEvent = event;
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[Global Event] §e" + displayEvent + " §ahas begun! Duration: §f" + durationHours + " hours§a.")));
        String effect = switch (event) {
            case "PLAGUE" -> "§cStability and crop growth reduced across all nations!";
            case "FAMINE" -> "§cCrop growth severely reduced worldwide!";
            case "GOLDEN_AGE" -> "§aAll production and crop growth increased!";
            case "GREAT_DEPRESSION" -> "§cUpkeep doubled, trade volume halved!";
            case "METEOR_STRIKE" -> "§cA meteor will strike a random location soon!";
            default -> "";
        };
        if (!effect.isEmpty()) {
            Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§7" + effect)));
        }
        // The crater is made right away, in the same call that starts the event.
        if ("METEOR_STRIKE".equalsIgnoreCase(event)) {
            strikeMeteor();
        }
        return "§aGlobal event §e" + event + " §astarted for §e" + durationHours + "h§a.";
    }

    /**
     * Also called from tickEvents when time runs out, so an expired event gets the same reset,
     * chronicle entry and broadcast as a manual end.
     */
    public String endEvent() {
        String current = dataManager.getActiveGlobalEvent();
        if ("NONE".equalsIgnoreCase(current)) {
            return "§cNo global event is currently active.";
        }
        dataManager.setActiveGlobalEvent("NONE");
        dataManager.setGlobalEventStartTime(0);
        dataManager.setGlobalEventDurationMs(0);
        chronicleManager.logEvent("Server", "Global event ended: " + current + ".");
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[Global Event] §a" + current + " §ahas ended.")));
        return "§aGlobal event §e" + current + " §ahas ended.";
    }

    public String eventStatus() {
        String current = dataManager.getActiveGlobalEvent();
        if ("NONE".equalsIgnoreCase(current)) {
            return "§7No global event is currently active.";
        }
        long start = dataManager.getGlobalEventStartTime();
        long duration = dataManager.getGlobalEventDurationMs();
        long elapsed = System.currentTimeMillis() - start;
        // Clamped at zero, so an event that has run past its end before the next tickEvents shows
        // 0 hours instead of a negative value.
        long remaining = Math.max(0, duration - elapsed);
        // Integer division truncates to whole hours: 5,400,000 ms left (90 minutes) shows as 1
        // hour, and anything under an hour shows 0.
        long hours = remaining / (60 * 60 * 1000);

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Global Event ===");
        lines.add("§2Event: §e" + current);
        lines.add("§2Time Remaining: §f" + hours + " hours");
        lines.add("§2Effect: " + getEventEffectDescription(current));
        return String.join("\n", lines);
    }

    public void tickEvents() {
        String current = dataManager.getActiveGlobalEvent();
        if ("NONE".equalsIgnoreCase(current)) return;
        long start = dataManager.getGlobalEventStartTime();
        long duration = dataManager.getGlobalEventDurationMs();
        // Strict greater-than, so the event ends only once elapsed time exceeds the duration; with
        // nothing active the method has already returned without reading the times.
        if (System.currentTimeMillis() - start > duration) {
            endEvent();
        }
    }

    /**
     * These lookups match the event name exactly, so the caller must pass the uppercase name; NONE
     * or an unlisted name gives the neutral value, which is 0.0 for this additive stability offset
     * and 1.0 for the multipliers below.
     */
    public double getStabilityModifier(String event) {
        return switch (event) {
            case "PLAGUE" -> -10.0;
            case "GOLDEN_AGE" -> 5.0;
            default -> 0.0;
        };
    }

    public double getCropGrowthModifier(String event) {
        return switch (event) {
            case "PLAGUE" -> 0.8;
            case "FAMINE" -> 0.5;
            case "GOLDEN_AGE" -> 1.25;
            default -> 1.0;
        };
    }

    public double getUpkeepModifier(String event) {
        return switch (event) {
            case "GREAT_DEPRESSION" -> 2.0;
            default -> 1.0;
        };
    }

    public double getTradeVolumeModifier(String event) {
        return switch (event) {
            case "GREAT_DEPRESSION" -> 0.5;
            case "GOLDEN_AGE" -> 1.5;
            default -> 1.0;
        };
    }

    private String getEventEffectDescription(String event) {
        return switch (event) {
            case "PLAGUE" -> "§cStability -10, Crop Growth ×0.8";
            case "FAMINE" -> "§cCrop Growth ×0.5";
            case "GOLDEN_AGE" -> "§aAll production ×1.25, Crop Growth ×1.25";
            case "GREAT_DEPRESSION" -> "§cUpkeep ×2, Trade Volume ×0.5";
            case "METEOR_STRIKE" -> "§cMeteor impact site active";
            default -> "§7None";
        };
    }

    private void strikeMeteor() {
        World world = Bukkit.getWorlds().get(0);
        if (world == null) return;
        // The upper bound of nextInt is exclusive, so x and z fall in -5000..4999.
        int x = ThreadLocalRandom.current().nextInt(-5000, 5000);
        int z = ThreadLocalRandom.current().nextInt(-5000, 5000);
        int y = world.getHighestBlockYAt(x, z);
        Location center = new Location(world, x, y, z);

        // Simple crater
        int radius = 15;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist <= radius) {
                    // Each column within 15 blocks horizontally clears one block whose height
                    // rises with distance: dist 0 at the center gives y, dist 10 gives y + 3, and
                    // dist 15 at the rim gives y + 4. The false argument sets the block without
                    // physics updates.
                    int by = y + (int) (dist * 0.3);
                    Block b = world.getBlockAt(x + dx, by, z + dz);
                    b.setType(Material.AIR, false);
                }
            }
        }
        // Power 6 with both fire and block breaking off, so the blast adds its effect and entity
        // damage without changing more terrain.
        world.createExplosion(center, 6.0f, false, false);
        chronicleManager.logEvent("Server", "Meteor struck at " + x + ", " + z + " in " + world.getName() + ".");
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[Meteor] §cA meteor struck near " + x + ", " + z + " §c! §fCheck the crater!")));
    }
}
