/*
 * Queues political event messages and later delivers them to online players through chat, titles
 * or the action bar. The notify helpers and sendNotification only enqueue, and only while
 * enabled. A repeating Bukkit task, started by the constructor or a reload, drains the queue. For
 * each entry it picks the delivery methods: a player override first, then a nation override, then
 * the per-type default, then chat alone. It also picks the recipients: one player, a nation's
 * online residents, or everyone online. Settings come from the "notifications" config section,
 * and no queue processor is started while that section is missing or disabled.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class NotificationManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    private boolean enabled;
    /**
     * Per-type delivery methods from config or the built-in table. Any type absent here is
     * delivered by chat alone, through the fallback in resolveMethods.
     */
    private Map<NotificationType, Set<DeliveryMethod>> defaultMethods;
    // Keyed by "<nation name>:<notification type>"
    private Map<String, Set<DeliveryMethod>> nationOverrides = new ConcurrentHashMap<>();
    /**
     * Runtime-only per-player choices that take precedence over nation and default methods. Every
     * enabled loadConfig replaces this with an empty map.
     */
    private Map<UUID, Set<DeliveryMethod>> playerOverrides = new ConcurrentHashMap<>();
    /**
     * Ticks between queue drains. With the default of 20 and the standard 20 ticks per second, a
     * message waits up to about one second.
     */
    private int queueProcessInterval;
    /** Whether the queue processor runs; it starts once, when the config is first found enabled. */
    private boolean processorStarted;

    /**
     * Each name, lowercased, is a config key, and with underscores turned into spaces it is the
     * title text. For example, WAR_DECLARED reads "war_declared.methods" and shows "WAR DECLARED".
     */
    public enum NotificationType {
        ELECTION_STARTED, ELECTION_ENDED, ELECTION_CANDIDACY,
        SIEGE_STARTED, SIEGE_ENDED,
        WAR_DECLARED, WAR_ENDED,
        PROPAGANDA_LAUNCHED, PROPAGANDA_COUNTERED, PROPAGANDA_EXPIRED,
        SCANDAL_UNCOVERED, SCANDAL_EXPOSED, SCANDAL_SUPPRESSED, SCANDAL_EXPIRED,
        HOLIDAY_DECLARED, HOLIDAY_ENDED, HOLIDAY_EXPIRING,
        EXILE_ISSUED, EXILE_REMOVED,
        DEFECT_ATTEMPT, DEFECT_SUCCESS, DEFECT_FAILED,
        MONUMENT_BUILT, MONUMENT_DEMOLISHED,
        IDEOLOGY_EVENT,
        STABILITY_WARNING, STABILITY_CRITICAL,
        CIVIL_WAR_TRIGGERED,
        CHRONICLE_ENTRY,
        GLOBAL_EVENT_STARTED, GLOBAL_EVENT_ENDED,
        WONDER_CONTRIBUTION, WONDER_COMPLETED,
        CUSTOM
    }

    /**
     * Config values are uppercased before matching, so "chat" and "Chat" both select CHAT.
     */
    public enum DeliveryMethod {
        CHAT, TITLE, SUBTITLE, ACTION_BAR, BOSS_BAR
    }

    /**
     * Written by callers on any thread and drained by the timer task. The concurrent queue lets
     * offers and polls interleave without locking.
     */
    private final ConcurrentLinkedQueue<Notification> queue = new ConcurrentLinkedQueue<>();

    /**
     * The config must load first so that enabled and the interval are known before the timer is
     * scheduled.
     */
    public NotificationManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
        loadConfig();
        if (enabled) {
            startQueueProcessor();
        }
    }

    /**
     * Rebuilds every setting from the "notifications" section, so both override maps are replaced
     * and any runtime overrides are lost. When the section is absent or disabled, it returns
     * before the maps are replaced, so they keep what they held.
     */
    private void loadConfig() {
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("notifications");
        if (s == null) { this.enabled = false; return; }

        this.enabled = s.getBoolean("enabled", false);
        if (!enabled) return;

        this.queueProcessInterval = s.getInt("queue-process-interval-ticks", 20);

        defaultMethods = new EnumMap<>(NotificationType.class);
        for (NotificationType nt : NotificationType.values()) {
            // For example, CIVIL_WAR_TRIGGERED is read from "civil_war_triggered.methods"; a type
            // whose key is not a list is skipped.
            String key = nt.name().toLowerCase();
            if (s.isList(key + ".methods")) {
                List<String> methodNames = s.getStringList(key + ".methods");
                Set<DeliveryMethod> methods = new HashSet<>();
                for (String mn : methodNames) {
                    // Unknown method names are dropped silently. For example, ["chat", "banner"]
                    // yields just {CHAT}.
                    try { methods.add(DeliveryMethod.valueOf(mn.toUpperCase())); } catch (Exception e) {}
                }
                // An empty result is not stored, so that type falls back to chat alone.
                if (!methods.isEmpty()) defaultMethods.put(nt, methods);
            }
        }

        // The built-in table applies only when no type produced any valid method. Configuring even
        // one type replaces the whole table, and every unconfigured type then uses chat alone.
        if (defaultMethods.isEmpty()) {
            defaultMethods.put(NotificationType.ELECTION_STARTED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.ELECTION_ENDED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.SIEGE_STARTED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.ACTION_BAR));
            defaultMethods.put(NotificationType.SIEGE_ENDED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.WAR_DECLARED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.WAR_ENDED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.PROPAGANDA_LAUNCHED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.ACTION_BAR));
            defaultMethods.put(NotificationType.SCANDAL_UNCOVERED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.HOLIDAY_DECLARED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.EXILE_ISSUED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.DEFECT_ATTEMPT, Set.of(DeliveryMethod.CHAT));
            defaultMethods.put(NotificationType.MONUMENT_BUILT, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.IDEOLOGY_EVENT, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.STABILITY_WARNING, Set.of(DeliveryMethod.ACTION_BAR));
            defaultMethods.put(NotificationType.STABILITY_CRITICAL, Set.of(DeliveryMethod.TITLE, DeliveryMethod.ACTION_BAR));
            defaultMethods.put(NotificationType.CIVIL_WAR_TRIGGERED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE, DeliveryMethod.BOSS_BAR));
            defaultMethods.put(NotificationType.GLOBAL_EVENT_STARTED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.GLOBAL_EVENT_ENDED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
            defaultMethods.put(NotificationType.WONDER_COMPLETED, Set.of(DeliveryMethod.CHAT, DeliveryMethod.TITLE));
        }

        nationOverrides = new ConcurrentHashMap<>();
        if (s.isConfigurationSection("nation-overrides")) {
            for (String nationName : s.getConfigurationSection("nation-overrides").getKeys(false)) {
                ConfigurationSection ns = s.getConfigurationSection("nation-overrides." + nationName);
                // Each child key of a nation's section names a type. An unrecognised type name
                // throws from valueOf and is discarded by the outer catch.
                for (String typeStr : ns.getKeys(false)) {
                    try {
                        NotificationType nt = NotificationType.valueOf(typeStr.toUpperCase());
                        List<String> methodNames = ns.getStringList(typeStr);
                        Set<DeliveryMethod> methods = new HashSet<>();
                        for (String mn : methodNames) {
                            try { methods.add(DeliveryMethod.valueOf(mn.toUpperCase())); } catch (Exception e) {}
                        }
                        if (!methods.isEmpty()) {
                            // The nation name is kept exactly as written in config. resolveMethods
                            // looks it up with Nation.getName(), so the case must match.
                            nationOverrides.put(nationName + ":" + nt.name(), methods);
                        }
                    } catch (Exception e) {}
                }
            }
        }

        playerOverrides = new ConcurrentHashMap<>();
    }

    private void startQueueProcessor() {
        processorStarted = true;
        // runTaskTimer runs on the main server thread, so the Player calls in deliver happen
        // there. The first run comes after one full interval.
        new BukkitRunnable() {
            @Override
            public void run() {
                processQueue();
            }
        }.runTaskTimer(plugin, queueProcessInterval, queueProcessInterval);
    }

    private void processQueue() {
        Notification n;
        // Loops until poll returns null, so entries offered during the drain are delivered in the
        // same run.
        while ((n = queue.poll()) != null) {
            deliver(n);
        }
    }

    public void sendNotification(NotificationType type, String message) {
        sendNotification(type, message, null, null);
    }

    public void sendNotification(NotificationType type, String message, Nation targetNation) {
        sendNotification(type, message, targetNation, null);
    }

    /**
     * Only enqueues; delivery happens on the next timer run. A null nation and a null player
     * together mean every online player. Nothing is queued while notifications are disabled.
     */
    public void sendNotification(NotificationType type, String message, Nation targetNation, Player specificPlayer) {
        if (!enabled) return;
        queue.offer(new Notification(type, message, targetNation, specificPlayer, System.currentTimeMillis()));
    }

    /**
     * Behaves the same as the two-argument sendNotification.
     */
    public void sendToAll(NotificationType type, String message) {
        if (!enabled) return;
        queue.offer(new Notification(type, message, null, null, System.currentTimeMillis()));
    }

    /**
     * Resolves the methods first, so an empty override set stops delivery before any recipients
     * are gathered. Every chosen method is then sent to each recipient.
     */
    private void deliver(Notification notification) {
        Set<DeliveryMethod> methods = resolveMethods(notification);
        if (methods.isEmpty()) return;

        Set<Player> recipients = resolveRecipients(notification);

        for (Player player : recipients) {
            // Recipients were online when gathered; this check repeats it per player before
            // sending.
            if (!player.isOnline()) continue;
            for (DeliveryMethod method : methods) {
                // The try sits inside both loops, so a failing method is logged at FINE and the
                // other methods and players still go ahead.
                try {
                    switch (method) {
                        case CHAT -> player.sendMessage(notification.message());
                        // Title is the type name with spaces, e.g. "ELECTION STARTED", with the
                        // message as subtitle. It fades in over 10 ticks, stays 70 and fades out
                        // over 20.
                        case TITLE -> player.sendTitle("§6" + notification.type().name().replace('_', ' '),
                                notification.message(), 10, 70, 20);
                        // An empty title leaves only the message as a subtitle.
                        case SUBTITLE -> player.sendTitle("", notification.message(), 10, 70, 20);
                        case ACTION_BAR -> player.sendActionBar("§e" + notification.message());
                        // Shown as a longer, bold red title
                        case BOSS_BAR -> player.sendTitle("§c§l" + notification.type().name().replace('_', ' '),
                                notification.message(), 10, 100, 20);
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.FINE, "Failed to deliver notification via " + method, e);
                }
            }
        }
    }

    /**
     * The first non-null match wins. For example, a notification aimed at nation "Avalon" with
     * type WAR_DECLARED uses the player override if there is one. Otherwise it uses the entry
     * "Avalon:WAR_DECLARED", then the WAR_DECLARED default, then {CHAT}.
     */
    private Set<DeliveryMethod> resolveMethods(Notification notification) {
        if (notification.specificPlayer() != null) {
            Set<DeliveryMethod> playerMethods = playerOverrides.get(notification.specificPlayer().getUniqueId());
            if (playerMethods != null) return playerMethods;
        }
        if (notification.targetNation() != null) {
            String key = notification.targetNation().getName() + ":" + notification.type().name();
            Set<DeliveryMethod> nationMethods = nationOverrides.get(key);
            if (nationMethods != null) return nationMethods;
        }
        // Types with no default entry are delivered by chat alone.
        return defaultMethods.getOrDefault(notification.type(), Set.of(DeliveryMethod.CHAT));
    }

    /**
     * A specific player who is online is the only recipient, even when a nation is also given. If
     * that player is offline, selection falls through to the nation's residents or, with no
     * nation, to every online player.
     */
    private Set<Player> resolveRecipients(Notification notification) {
        Set<Player> recipients = new HashSet<>();
        if (notification.specificPlayer() != null && notification.specificPlayer().isOnline()) {
            recipients.add(notification.specificPlayer());
            return recipients;
        }
        if (notification.targetNation() != null) {
            // Residents whose getPlayer() is null or who are offline are skipped. The HashSet
            // avoids duplicates.
            for (Resident r : notification.targetNation().getResidents()) {
                Player p = r.getPlayer();
                if (p != null && p.isOnline()) recipients.add(p);
            }
        } else {
            // Used when neither an online specific player nor a nation is given.
            recipients.addAll(Bukkit.getOnlinePlayers());
        }
        return recipients;
    }

    /**
     * The set is stored as given. An empty set makes deliver return early, so that player receives
     * nothing for notifications sent directly to them.
     */
    public void setPlayerOverride(UUID playerUuid, Set<DeliveryMethod> methods) {
        playerOverrides.put(playerUuid, methods);
    }

    public void clearPlayerOverride(UUID playerUuid) {
        playerOverrides.remove(playerUuid);
    }

    /**
     * Builds the key in the same "<name>:<TYPE>" form that config parsing uses, so it replaces any
     * configured entry for that nation and type.
     */
    public void setNationOverride(String nationName, NotificationType type, Set<DeliveryMethod> methods) {
        nationOverrides.put(nationName + ":" + type.name(), methods);
    }

    public void clearNationOverride(String nationName, NotificationType type) {
        nationOverrides.remove(nationName + ":" + type.name());
    }

    public void reload() {
        loadConfig();
        if (enabled && !processorStarted) {
            startQueueProcessor();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Goes only to the nation's online residents, and the nation's ELECTION_STARTED override
     * applies.
     */
    public void notifyElectionStarted(Nation nation) {
        sendNotification(NotificationType.ELECTION_STARTED,
                "Elections have begun in " + nation.getName() + "! Cast your vote with /nationvote", nation);
    }

    public void notifyElectionEnded(Nation nation, String winner) {
        sendNotification(NotificationType.ELECTION_ENDED,
                "Elections concluded in " + nation.getName() + ". Winner: " + winner, nation);
    }

    /**
     * Two separate notifications, defender first. Each one uses its own nation's overrides for
     * SIEGE_STARTED.
     */
    public void notifySiegeStarted(Nation attacker, Nation defender, String attackerTown, String defenderTown) {
        String msg = attacker.getName() + " (" + attackerTown + ") has laid siege to " + defender.getName()
                + " (" + defenderTown + ")!";
        sendNotification(NotificationType.SIEGE_STARTED, msg, defender);
        sendNotification(NotificationType.SIEGE_STARTED, msg, attacker);
    }

    public void notifySiegeEnded(Nation winner, Nation loser) {
        String msg = winner.getName() + " has won the siege against " + loser.getName() + "!";
        sendNotification(NotificationType.SIEGE_ENDED, msg, winner);
        sendNotification(NotificationType.SIEGE_ENDED, msg, loser);
    }

    /**
     * A player counted among both nations' residents would receive the message twice, once per
     * notification.
     */
    public void notifyWarDeclared(Nation attacker, Nation defender) {
        String msg = attacker.getName() + " has declared war on " + defender.getName() + "!";
        sendNotification(NotificationType.WAR_DECLARED, msg, attacker);
        sendNotification(NotificationType.WAR_DECLARED, msg, defender);
    }

    public void notifyWarEnded(Nation nation, String reason) {
        String msg = nation.getName() + "'s war has ended: " + reason;
        sendNotification(NotificationType.WAR_ENDED, msg, nation);
    }

    public void notifyPropagandaLaunched(Nation source, Nation target, String type) {
        String msg = source.getName() + " launched " + type + " propaganda against " + target.getName() + "!";
        sendNotification(NotificationType.PROPAGANDA_LAUNCHED, msg, target);
        sendNotification(NotificationType.PROPAGANDA_LAUNCHED, msg, source);
    }

    public void notifyScandalUncovered(Nation investigator, Nation target, String type) {
        String msg = investigator.getName() + " uncovered " + type + " scandal in " + target.getName() + "!";
        sendNotification(NotificationType.SCANDAL_UNCOVERED, msg, target);
        sendNotification(NotificationType.SCANDAL_UNCOVERED, msg, investigator);
    }

    public void notifyHolidayDeclared(Nation nation, String type) {
        String msg = nation.getName() + " declared a " + type + " holiday!";
        sendNotification(NotificationType.HOLIDAY_DECLARED, msg, nation);
    }

    public void notifyExileIssued(Nation nation, String playerName, int days) {
        String msg = playerName + " has been exiled from " + nation.getName() + " for " + days + " days.";
        sendNotification(NotificationType.EXILE_ISSUED, msg, nation);
    }

    /**
     * The success flag changes only the text; the type is always DEFECT_ATTEMPT. With no nation,
     * an offline player means it reaches every online player.
     */
    public void notifyDefectAttempt(Player player, Nation target, boolean success) {
        String msg = success
                ? player.getName() + " successfully defected to " + target.getName() + "!"
                : player.getName() + " failed to defect to " + target.getName() + ".";
        sendNotification(NotificationType.DEFECT_ATTEMPT, msg, null, player);
    }

    public void notifyMonumentBuilt(Nation nation, String type) {
        String msg = nation.getName() + " constructed the " + type + "!";
        sendNotification(NotificationType.MONUMENT_BUILT, msg, nation);
    }

    /**
     * Only the size of the list appears in the message. With no nation or player it goes to
     * everyone.
     */
    public void notifyIdeologyEvent(String eventType, List<String> affected) {
        String msg = "Ideology Event: " + eventType + " affected " + affected.size() + " nations.";
        sendNotification(NotificationType.IDEOLOGY_EVENT, msg);
    }

    /**
     * Below 15 the type is STABILITY_CRITICAL, otherwise STABILITY_WARNING. For example, 12.34
     * gives "12.3%" as critical, and 15.0 is a warning.
     */
    public void notifyStabilityWarning(Nation nation, double stability) {
        String msg = "⚠ " + nation.getName() + " stability is low: " + String.format("%.1f%%", stability);
        if (stability < 15) {
            sendNotification(NotificationType.STABILITY_CRITICAL, msg, nation);
        } else {
            sendNotification(NotificationType.STABILITY_WARNING, msg, nation);
        }
    }

    public void notifyCivilWarTriggered(Nation nation) {
        String msg = "🌪 CIVIL WAR TRIGGERED in " + nation.getName() + "! Rebel nation formed.";
        sendNotification(NotificationType.CIVIL_WAR_TRIGGERED, msg, nation);
    }

    public void notifyGlobalEventStarted(String eventType) {
        String msg = "Global Event started: " + eventType;
        sendNotification(NotificationType.GLOBAL_EVENT_STARTED, msg);
    }

    public void notifyGlobalEventEnded(String eventType) {
        String msg = "Global Event ended: " + eventType;
        sendNotification(NotificationType.GLOBAL_EVENT_ENDED, msg);
    }

    public void notifyWonderCompleted(Nation nation, String wonderName) {
        String msg = nation.getName() + " completed the " + wonderName + "!";
        // Passes no nation, so every online player receives it and no nation override applies.
        sendNotification(NotificationType.WONDER_COMPLETED, msg);
    }

    /**
     * An immutable entry that holds the Player reference until the queue is drained.
     */
    private record Notification(
            NotificationType type,
            String message,
            Nation targetNation,
            Player specificPlayer,
            long timestamp
    ) {}
}
