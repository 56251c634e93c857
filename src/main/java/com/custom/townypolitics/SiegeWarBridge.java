/*
 * Ties SiegeWar sieges to nation stability. It looks up the SiegeWar plugin, reads the siewar
 * config section, and registers itself as a listener only when the bridge is enabled and SiegeWar
 * is present and enabled. Both handlers reach SiegeWar's event and siege objects through
 * reflection and map the attacker and defender towns to their Towny nations by name. When a siege
 * ends, the handler adds the configured stability modifiers through DataManager, then chronicles
 * and broadcasts the result. activeSieges holds each siege start until the matching end removes
 * it.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Town;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class SiegeWarBridge implements Listener {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final StabilityManager stabilityManager;
    private final ChronicleManager chronicleManager;
    /**
     * Looked up once in the constructor; reload rereads settings but does not look the plugin up
     * again.
     */
    private final Plugin siegeWar;
    /**
     * Stays false when the config section is missing. When enabled is false the four modifiers and
     * logSiegeEvents keep their earlier or default values, because loadConfig returns before
     * reading them.
     */
    private boolean enabled;
    private double attackerStabilityBonus;
    private double defenderStabilityPenalty;
    private double attackerStabilityPenalty;
    private double defenderStabilityBonus;
    private boolean logSiegeEvents;
    /**
     * Concurrent map of siege starts keyed attacker_defender_startMillis. This class only adds and
     * removes entries; it never reads the stored SiegeInfo.
     */
    private final Map<String, SiegeInfo> activeSieges = new ConcurrentHashMap<>();

    /**
     * Immutable record of one siege start; either nation is null when its town has no nation.
     */
    private static class SiegeInfo {
        final String id;
        final Nation attacker;
        final Nation defender;
        final long startTime;

        SiegeInfo(String id, Nation attacker, Nation defender, long startTime) {
            this.id = id;
            this.attacker = attacker;
            this.defender = defender;
            this.startTime = startTime;
        }
    }

    public SiegeWarBridge(TownyPolitics plugin, DataManager dataManager,
                          StabilityManager stabilityManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.stabilityManager = stabilityManager;
        this.chronicleManager = chronicleManager;
        this.siegeWar = Bukkit.getPluginManager().getPlugin("SiegeWar");
        // The config must be loaded before the check below, because registration depends on
        // enabled.
        loadConfig();

        if (enabled && siegeWar != null && siegeWar.isEnabled()) {
            // The handlers take Object, so they are registered for SiegeWar's event classes by name.
            try {
                plugin.getServer().getPluginManager().registerEvent(Class.forName("com.gmail.goosius.siegewar.events.SiegeStartEvent").asSubclass(Event.class), this, EventPriority.NORMAL, (l, e) -> onSiegeStart(e), plugin);
                plugin.getServer().getPluginManager().registerEvent(Class.forName("com.gmail.goosius.siegewar.events.SiegeEndEvent").asSubclass(Event.class), this, EventPriority.NORMAL, (l, e) -> onSiegeEnd(e), plugin);
                plugin.getLogger().info("SiegeWar bridge initialized.");
            } catch (ClassNotFoundException e) {
                plugin.getLogger().warning("SiegeWar bridge: SiegeWar event not found: " + e.getMessage());
            }
        } else if (enabled && (siegeWar == null || !siegeWar.isEnabled())) {
            plugin.getLogger().warning("SiegeWar bridge enabled but SiegeWar not found or not enabled!");
        }
    }

    private void loadConfig() {
        // Defaults apply per key: attacker win +5, defender loss -10, attacker loss -5, defender
        // win +5. Penalties are negative so they can be added directly as modifiers.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("siewar");
        if (section == null) { enabled = false; return; }
        enabled = section.getBoolean("enabled", false);
        if (!enabled) return;
        attackerStabilityBonus = section.getDouble("attacker-win-bonus", 5);
        defenderStabilityPenalty = section.getDouble("defender-loss-penalty", -10);
        attackerStabilityPenalty = section.getDouble("attacker-loss-penalty", -5);
        defenderStabilityBonus = section.getDouble("defender-win-bonus", 5);
        logSiegeEvents = section.getBoolean("log-events", true);
    }

    @EventHandler
    public void onSiegeStart(Object event) {
        // State is checked again on each call because SiegeWar can be disabled after registration.
        // The event class is resolved by name at call time, since this class has no compile-time
        // link to SiegeWar. Any reflection failure falls into the catch and is logged at FINE.
        if (!enabled || siegeWar == null || !siegeWar.isEnabled()) return;
        try {
            Class<?> siegeEventClass = Class.forName("com.gmail.goosius.siegewar.events.SiegeStartEvent");
            if (!siegeEventClass.isInstance(event)) return;

            Object siege = siegeEventClass.getMethod("getSiege").invoke(event);
            if (siege == null) return;

            Object attackerTown = siege.getClass().getMethod("getAttackerTown").invoke(siege);
            Object defenderTown = siege.getClass().getMethod("getDefenderTown").invoke(siege);
            if (attackerTown == null || defenderTown == null) return;

            String attackerName = (String) attackerTown.getClass().getMethod("getName").invoke(attackerTown);
            String defenderName = (String) defenderTown.getClass().getMethod("getName").invoke(defenderTown);

            Nation attackerNation = getNationFromTown(attackerName);
            Nation defenderNation = getNationFromTown(defenderName);

            // For towns A and B starting at millis 123456 the id is A_B_123456. The siege is
            // tracked even when a nation is missing, but it is logged only when both nations are
            // known.
            String siegeId = attackerName + "_" + defenderName + "_" + System.currentTimeMillis();
            activeSieges.put(siegeId, new SiegeInfo(siegeId, attackerNation, defenderNation, System.currentTimeMillis()));

            if (logSiegeEvents && attackerNation != null && defenderNation != null) {
                String msg = "Siege started: " + attackerNation.getName() + " (" + attackerName
                        + ") vs " + defenderNation.getName() + " (" + defenderName + ")";
                chronicleManager.logEvent("SiegeWar", msg);
                Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[SiegeWar] §c" + msg)));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "SiegeWar bridge: failed to process siege start", e);
        }
    }

    @EventHandler
    public void onSiegeEnd(Object event) {
        if (!enabled || siegeWar == null || !siegeWar.isEnabled()) return;
        try {
            Class<?> siegeEventClass = Class.forName("com.gmail.goosius.siegewar.events.SiegeEndEvent");
            if (!siegeEventClass.isInstance(event)) return;

            Object siege = siegeEventClass.getMethod("getSiege").invoke(event);
            if (siege == null) return;

            Object attackerTown = siege.getClass().getMethod("getAttackerTown").invoke(siege);
            Object defenderTown = siege.getClass().getMethod("getDefenderTown").invoke(siege);
            // If the attacker town, the defender town or the winner is absent, the event is
            // dropped with no changes.
            Object winner = siege.getClass().getMethod("getWinner").invoke(siege);
            if (attackerTown == null || defenderTown == null || winner == null) return;

            String attackerName = (String) attackerTown.getClass().getMethod("getName").invoke(attackerTown);
            String defenderName = (String) defenderTown.getClass().getMethod("getName").invoke(defenderTown);
            String winnerName = (String) winner.getClass().getMethod("getName").invoke(winner);

            Nation attackerNation = getNationFromTown(attackerName);
            Nation defenderNation = getNationFromTown(defenderName);

            if (attackerNation != null && defenderNation != null) {
                // The winner is matched to the attacker by town name, and any other name counts as
                // a defender win. With defaults, an attacker win gives the attacker +5 and the
                // defender -10; a defender win gives the attacker -5 and the defender +5.
                boolean attackerWon = winnerName.equals(attackerName);
                if (attackerWon) {
                    dataManager.addNationStabilityModifier(attackerNation.getUUID().toString(), attackerStabilityBonus);
                    dataManager.addNationStabilityModifier(defenderNation.getUUID().toString(), defenderStabilityPenalty);
                } else {
                    dataManager.addNationStabilityModifier(attackerNation.getUUID().toString(), attackerStabilityPenalty);
                    dataManager.addNationStabilityModifier(defenderNation.getUUID().toString(), defenderStabilityBonus);
                }

                if (logSiegeEvents) {
                    String winnerNation = attackerWon ? attackerNation.getName() : defenderNation.getName();
                    String loserNation = attackerWon ? defenderNation.getName() : attackerNation.getName();
                    String msg = "Siege ended: " + winnerNation + " defeated " + loserNation;
                    chronicleManager.logEvent("SiegeWar", msg);
                    Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[SiegeWar] §a" + msg)));
                }
            }

            // Removes every tracked entry whose id begins with attacker_defender, whatever its
            // timestamp. This runs even when the nations were not resolved.
            String key = attackerName + "_" + defenderName;
            activeSieges.entrySet().removeIf(e -> e.getKey().startsWith(key));
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "SiegeWar bridge: failed to process siege end", e);
        }
    }

    /**
     * Returns null for an unknown town name or for a town without a nation.
     */
    private Nation getNationFromTown(String townName) {
        Town town = TownyAPI.getInstance().getTown(townName);
        return town != null ? town.getNationOrNull() : null;
    }

    /**
     * Reflects the live state, so it turns false if SiegeWar is disabled later, even while the
     * config still says enabled.
     */
    public boolean isEnabled() {
        return enabled && siegeWar != null && siegeWar.isEnabled();
    }

    /**
     * Only the settings are reread; listener registration stays as the constructor left it, and
     * the handlers apply the new enabled flag on their next call.
     */
    public void reload() {
        loadConfig();
    }
}
