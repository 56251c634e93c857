/*
 * Applies ideology-scaled stability changes to every Towny nation when an ideology event is
 * triggered. loadConfig reads the "ideology-events" section into three pieces of state: an on/off
 * flag, a multiplier map keyed "IDEOLOGY_EVENTTYPE", and a per-type switch map. It falls back to
 * built-in multipliers when none are configured. triggerIdeologyEvent validates the requested type
 * and asks getIdeologyMultiplier for each nation's factor. It passes that factor to
 * applyEventEffect, which writes a stability modifier through DataManager, and then records one
 * summary in the chronicle and sends it to every online player.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Manages global events that affect all nations based on their ideology.
 *
 * Each event's effect is scaled by a per-ideology multiplier; nations with a
 * multiplier of 0.1 or less are skipped.
 *
 * 1. Left Revolution
 *    - Left-wing nations gain stability, right-wing nations lose it
 *    - Non-left nations with stability below 20 log civil unrest
 *
 * 2. Central Reforms
 *    - Center nations gain the full boost, all others 30% of it
 *
 * 3. Right Militarization
 *    - Right-wing nations gain the larger boost, all others a smaller one
 *
 * 4. Global Depression - all nations lose stability
 *
 * 5. Technological Boom - all nations gain stability
 *
 * 6. Cultural Renaissance - all nations gain stability
 */
public class IdeologyEventManager {

    /**
     * These are the canonical event names. Input is upper-cased and checked against this list,
     * loadConfig reads one "types.<NAME>" switch per entry, and each name is the suffix of a
     * multiplier key.
     */
    public static final List<String> IDEOLOGY_EVENT_TYPES = List.of(
            "LEFT_REVOLUTION",
            "CENTRAL_REFORMS",
            "RIGHT_MILITARIZATION",
            "GLOBAL_DEPRESSION",
            "TECHNOLOGICAL_BOOM",
            "CULTURAL_RENAISSANCE"
    );

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;
    private final GlobalEventManager globalEventManager;
    private final StabilityManager stabilityManager;

    /**
     * This flag gates the whole feature; both maps below are rebuilt only when it is true.
     */
    private boolean enabled;
    /**
     * Keys are the ideology's name() plus "_" plus the event type, for example
     * "DEMOCRACY_CENTRAL_REFORMS" maps to 1.5.
     */
    private Map<String, Double> ideologyMultipliers;
    private Map<String, Boolean> enabledTypes = new HashMap<>();

    public IdeologyEventManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager,
                                 GlobalEventManager globalEventManager, StabilityManager stabilityManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
        this.globalEventManager = globalEventManager;
        this.stabilityManager = stabilityManager;
        // The config is loaded here so the maps exist before the first trigger or multiplier
        // lookup.
        loadConfig();
    }

    private void loadConfig() {
        // A missing section turns the feature off and leaves the maps as they were.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("ideology-events");
        if (section == null) {
            enabled = false;
            return;
        }

        enabled = section.getBoolean("enabled", false);
        // When disabled, this returns before building either map.
        if (!enabled) return;

        ideologyMultipliers = new HashMap<>();
        if (section.isConfigurationSection("multipliers")) {
            // getKeys(false) yields only direct children, so each key must already be a full
            // "IDEOLOGY_EVENT" string. A non-numeric value reads as 0.0, which later falls under
            // the 0.1 cutoff and skips that nation.
            for (String key : section.getConfigurationSection("multipliers").getKeys(false)) {
                ideologyMultipliers.put(key, section.getDouble("multipliers." + key));
            }
        }

        enabledTypes = new HashMap<>();
        // Any type not listed under "types" defaults to enabled.
        for (String type : IDEOLOGY_EVENT_TYPES) {
            enabledTypes.put(type, section.getBoolean("types." + type, true));
        }

        // Default multipliers
        if (ideologyMultipliers.isEmpty()) {
            // Left-wing ideologies
            ideologyMultipliers.put("COMMUNISM_LEFT_REVOLUTION", 1.5);
            // These defaults apply only when the config listed no multipliers at all. Configuring
            // even one key suppresses every built-in value, and any unlisted combination then
            // resolves to 1.0.
            ideologyMultipliers.put("SOCIALISM_LEFT_REVOLUTION", 1.3);
            ideologyMultipliers.put("ANARCHISM_LEFT_REVOLUTION", 1.8);
            ideologyMultipliers.put("COMMUNISM_CENTRAL_REFORMS", 0.5);
            ideologyMultipliers.put("SOCIALISM_CENTRAL_REFORMS", 0.7);
            // Anarchism is not a center ideology, so CENTRAL_REFORMS gives it 10 × 0.3 × 0.3 =
            // 0.9.
            ideologyMultipliers.put("ANARCHISM_CENTRAL_REFORMS", 0.3);
            ideologyMultipliers.put("COMMUNISM_RIGHT_MILITARIZATION", 0.3);
            ideologyMultipliers.put("SOCIALISM_RIGHT_MILITARIZATION", 0.5);
            // Anarchism is not right-wing, so RIGHT_MILITARIZATION gives it 2.0 × 0.2 = 0.4.
            ideologyMultipliers.put("ANARCHISM_RIGHT_MILITARIZATION", 0.2);

            // Center ideologies
            ideologyMultipliers.put("DEMOCRACY_LEFT_REVOLUTION", 0.7);
            // Center ideologies peak on CENTRAL_REFORMS at 1.4 to 1.6 and sit below 1.0 for both
            // wing events.
            ideologyMultipliers.put("LIBERALISM_LEFT_REVOLUTION", 0.8);
            ideologyMultipliers.put("REPUBLIC_LEFT_REVOLUTION", 0.6);
            ideologyMultipliers.put("DEMOCRACY_CENTRAL_REFORMS", 1.5);
            ideologyMultipliers.put("LIBERALISM_CENTRAL_REFORMS", 1.4);
            ideologyMultipliers.put("REPUBLIC_CENTRAL_REFORMS", 1.6);
            ideologyMultipliers.put("DEMOCRACY_RIGHT_MILITARIZATION", 0.8);
            ideologyMultipliers.put("LIBERALISM_RIGHT_MILITARIZATION", 0.7);
            ideologyMultipliers.put("REPUBLIC_RIGHT_MILITARIZATION", 0.9);

            // Right-wing ideologies
            ideologyMultipliers.put("ULTRANATIONALISM_LEFT_REVOLUTION", 0.3);
            // Fascism's 0.2 is still above the 0.1 cutoff, so LEFT_REVOLUTION hits it with −(15 ×
            // 0.2) = −3.0.
            ideologyMultipliers.put("FASCISM_LEFT_REVOLUTION", 0.2);
            ideologyMultipliers.put("CONSERVATISM_LEFT_REVOLUTION", 0.4);
            ideologyMultipliers.put("ULTRANATIONALISM_CENTRAL_REFORMS", 0.6);
            ideologyMultipliers.put("FASCISM_CENTRAL_REFORMS", 0.5);
            ideologyMultipliers.put("CONSERVATISM_CENTRAL_REFORMS", 0.7);
            ideologyMultipliers.put("ULTRANATIONALISM_RIGHT_MILITARIZATION", 1.5);
            ideologyMultipliers.put("FASCISM_RIGHT_MILITARIZATION", 1.4);
            ideologyMultipliers.put("CONSERVATISM_RIGHT_MILITARIZATION", 1.6);

            // Global Depression multipliers
            ideologyMultipliers.put("COMMUNISM_GLOBAL_DEPRESSION", 1.4);
            // GLOBAL_DEPRESSION multiplies a loss, so a higher value hurts more: Anarchism at 1.6
            // loses 24 stability.
            ideologyMultipliers.put("SOCIALISM_GLOBAL_DEPRESSION", 1.2);
            ideologyMultipliers.put("ANARCHISM_GLOBAL_DEPRESSION", 1.6);
            ideologyMultipliers.put("DEMOCRACY_GLOBAL_DEPRESSION", 1.0);
            ideologyMultipliers.put("LIBERALISM_GLOBAL_DEPRESSION", 1.1);
            ideologyMultipliers.put("REPUBLIC_GLOBAL_DEPRESSION", 0.9);
            ideologyMultipliers.put("ULTRANATIONALISM_GLOBAL_DEPRESSION", 0.8);
            ideologyMultipliers.put("FASCISM_GLOBAL_DEPRESSION", 0.7);
            ideologyMultipliers.put("CONSERVATISM_GLOBAL_DEPRESSION", 0.9);

            // Technological Boom multipliers
            ideologyMultipliers.put("COMMUNISM_TECHNOLOGICAL_BOOM", 1.2);
            // Liberalism at 1.6 gains 10 × 1.6 = 16 from TECHNOLOGICAL_BOOM.
            ideologyMultipliers.put("SOCIALISM_TECHNOLOGICAL_BOOM", 1.3);
            ideologyMultipliers.put("ANARCHISM_TECHNOLOGICAL_BOOM", 1.0);
            ideologyMultipliers.put("DEMOCRACY_TECHNOLOGICAL_BOOM", 1.5);
            ideologyMultipliers.put("LIBERALISM_TECHNOLOGICAL_BOOM", 1.6);
            ideologyMultipliers.put("REPUBLIC_TECHNOLOGICAL_BOOM", 1.4);
            ideologyMultipliers.put("ULTRANATIONALISM_TECHNOLOGICAL_BOOM", 0.9);
            ideologyMultipliers.put("FASCISM_TECHNOLOGICAL_BOOM", 0.8);
            ideologyMultipliers.put("CONSERVATISM_TECHNOLOGICAL_BOOM", 1.0);

            // Cultural Renaissance multipliers
            ideologyMultipliers.put("COMMUNISM_CULTURAL_RENAISSANCE", 1.5);
            // Communism at 1.5 gains 8 × 1.5 = 12 from CULTURAL_RENAISSANCE.
            ideologyMultipliers.put("SOCIALISM_CULTURAL_RENAISSANCE", 1.4);
            ideologyMultipliers.put("ANARCHISM_CULTURAL_RENAISSANCE", 1.6);
            ideologyMultipliers.put("DEMOCRACY_CULTURAL_RENAISSANCE", 1.2);
            ideologyMultipliers.put("LIBERALISM_CULTURAL_RENAISSANCE", 1.3);
            ideologyMultipliers.put("REPUBLIC_CULTURAL_RENAISSANCE", 1.1);
            ideologyMultipliers.put("ULTRANATIONALISM_CULTURAL_RENAISSANCE", 0.8);
            ideologyMultipliers.put("FASCISM_CULTURAL_RENAISSANCE", 0.7);
            ideologyMultipliers.put("CONSERVATISM_CULTURAL_RENAISSANCE", 0.9);
        }
    }

    /**
     * Gets the multiplier effect for a specific ideology and event type.
     */
    public double getIdeologyMultiplier(Nation nation, String eventType) {
        // While the feature is disabled, every nation gets a neutral factor of 1.0.
        if (!enabled) return 1.0;

        // The ideology's name() plus the event type forms the lookup key; a key absent from the
        // map yields 1.0.
        String ideology = dataManager.getIdeology(nation.getUUID()).name();
        String key = ideology + "_" + eventType;
        return ideologyMultipliers.getOrDefault(key, 1.0);
    }

    /**
     * Triggers an ideology-themed global event.
     */
    public String triggerIdeologyEvent(String eventType) {
        // Locale.ROOT keeps upper-casing independent of the server's default locale, so the
        // contains check and later key building match the constants.
        eventType = eventType.toUpperCase(Locale.ROOT);
        if (!IDEOLOGY_EVENT_TYPES.contains(eventType)) {
            return "§cInvalid event type. Use: §e" + String.join(", ", IDEOLOGY_EVENT_TYPES);
        }

        // A type with no switch entry counts as disabled.
        if (!enabledTypes.getOrDefault(eventType, false)) {
            return "§cThis event type is disabled in config.";
        }

        List<String> affectedNations = new ArrayList<>();

        for (Nation nation : TownyAPI.getInstance().getNations()) {
            double multiplier = getIdeologyMultiplier(nation, eventType);
            // A nation with a multiplier at or below 0.1 is skipped entirely: it gets no stability
            // change and is not listed. The smallest default is 0.2, so only configured values
            // reach this cutoff.
            if (multiplier <= 0.1) continue;

            applyEventEffect(nation, eventType, multiplier);
            // Each label shows the nation's name and its multiplier formatted with one decimal,
            // for example "(x1.5)".
            affectedNations.add(nation.getName() + " (x" + String.format("%.1f", multiplier) + ")");
        }

        // The same text goes to the chronicle and to every online player. If no nation qualified,
        // the list after "Affected:" is empty.
        String message = "§6[Ideology Event] §e" + eventType + " §ahas occurred! Affected: " + String.join(", ", affectedNations);
        chronicleManager.logEvent("Ideology Event", message);
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text(message)));

        // The count covers only nations that passed the cutoff, not all nations.
        return "§aTriggered §e" + eventType + " §afor " + affectedNations.size() + " nations.";
    }

    private void applyEventEffect(Nation nation, String eventType, double multiplier) {
        // Stability modifiers are keyed by the UUID's string form, while the ideology lookup takes
        // the UUID itself.
        String nationUuid = nation.getUUID().toString();
        String ideology = dataManager.getIdeology(nation.getUUID()).name();

        switch (eventType) {
            // For example, Communism at 1.5 gains 22.5, Fascism at 0.2 loses 3.0, and center
            // nations get no change. The unrest check runs after the modifier is added.
            case "LEFT_REVOLUTION" -> {
                // Left revolution: gains for left, penalties for right
                double swing = 15.0 * multiplier;
                if (isLeftWing(ideology)) {
                    dataManager.addNationStabilityModifier(nationUuid, swing);
                } else if (isRightWing(ideology)) {
                    dataManager.addNationStabilityModifier(nationUuid, -swing);
                }
                // Unstable non-left nations face civil unrest (only logged)
                if (!isLeftWing(ideology) && stabilityManager.getNationStability(nation) < 20) {
                    plugin.getLogger().info("Left Revolution triggered civil war in " + nation.getName());
                }
            }
            // Democracy at 1.5 gets +15. Fascism at 0.5 is not center, so it gets 10 × 0.5 × 0.3 =
            // 1.5.
            case "CENTRAL_REFORMS" -> {
                double boost = 10.0 * multiplier;
                if (isCenterWing(ideology)) {
                    dataManager.addNationStabilityModifier(nationUuid, boost);
                } else {
                    dataManager.addNationStabilityModifier(nationUuid, boost * 0.3);
                }
            }
            // Ultrasnationalism at 1.5 gets +7.5, while Democracy at 0.8 gets the smaller 2.0 ×
            // 0.8 = 1.6.
            case "RIGHT_MILITARIZATION" -> {
                if (isRightWing(ideology)) {
                    dataManager.addNationStabilityModifier(nationUuid, 5.0 * multiplier);
                } else {
                    dataManager.addNationStabilityModifier(nationUuid, 2.0 * multiplier);
                }
            }
            // The last three events use one formula for every nation, so ideology matters only
            // through the multiplier; Republic at 0.9 loses 13.5.
            case "GLOBAL_DEPRESSION" -> {
                double penalty = 15.0 * multiplier;
                dataManager.addNationStabilityModifier(nationUuid, -penalty);
            }
            case "TECHNOLOGICAL_BOOM" -> {
                double boost = 10.0 * multiplier;
                dataManager.addNationStabilityModifier(nationUuid, boost);
            }
            case "CULTURAL_RENAISSANCE" -> {
                double boost = 8.0 * multiplier;
                dataManager.addNationStabilityModifier(nationUuid, boost);
            }
        }
    }

    /**
     * These checks compare against ideology names. An ideology in none of the three lists gets no
     * LEFT_REVOLUTION swing but takes the non-center and non-right branches of the other events.
     */
    private boolean isLeftWing(String ideology) {
        return switch (ideology) {
            case "COMMUNISM", "SOCIALISM", "ANARCHISM" -> true;
            default -> false;
        };
    }

    private boolean isCenterWing(String ideology) {
        return switch (ideology) {
            case "DEMOCRACY", "LIBERALISM", "REPUBLIC" -> true;
            default -> false;
        };
    }

    private boolean isRightWing(String ideology) {
        return switch (ideology) {
            case "ULTRANATIONALISM", "FASCISM", "CONSERVATISM" -> true;
            default -> false;
        };
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Reloading rebuilds both maps from the current config, but only while the feature is enabled.
     */
    public void reload() {
        loadConfig();
    }
}
