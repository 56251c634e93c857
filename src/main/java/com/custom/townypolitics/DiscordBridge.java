/*
 * Forwards chronicle headlines to a Discord text channel through the DiscordSRV plugin, which is
 * reached only by reflection so this class needs none of its types at compile time. The
 * constructor reads the discordsrv config section, then either logs the target channel or warns
 * when the bridge is enabled but DiscordSRV is missing or stopped. onChronicleEvent filters each
 * event by category and hands the send to a background task, and sendToDiscord builds a JDA embed
 * by class and method name and posts it. reload re-reads the configuration but keeps the
 * DiscordSRV reference found at construction.
 */
package com.custom.townypolitics;

import java.lang.reflect.Array;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Bridges Chronicle world news to DiscordSRV channels.
 */
public class DiscordBridge {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    /**
     * Looked up once when the bridge is built. Its enabled state is re-checked on every event and
     * by isEnabled.
     */
    private final Plugin discordSRV;
    private String channelId;
    private Set<String> eventCategories;
    private int embedColor;
    private boolean includeTimestamp;
    private boolean enabled;

    public DiscordBridge(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.discordSRV = Bukkit.getPluginManager().getPlugin("DiscordSRV");

        loadConfig();

        if (enabled && discordSRV != null && discordSRV.isEnabled()) {
            logChannel();
        } else if (enabled && (discordSRV == null || !discordSRV.isEnabled())) {
            plugin.getLogger().warning("DiscordSRV bridge enabled but DiscordSRV not found or not enabled!");
        }
    }

    private void loadConfig() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("discordsrv");
        // Without a section the bridge is disabled and the other settings keep their previous
        // values, which on a first load are null, zero or false.
        if (section == null) { enabled = false; return; }
        
        enabled = section.getBoolean("enabled", false);
        if (!enabled) return;

        channelId = section.getString("channel-id", "world-news");
        List<String> cats = section.getStringList("event-categories");
        // A missing or empty list falls back to the built-in categories. Incoming categories are
        // lower-cased before the lookup, so configured entries match only when they are written in
        // lower case.
        eventCategories = cats.isEmpty() ? Set.of("founding", "fall", "war", "civil war", "election", "wonder", "province", "government", "politics") : Set.copyOf(cats);
        embedColor = section.getInt("embed-color", 3447003);
        includeTimestamp = section.getBoolean("include-timestamp", true);
    }

    private void logChannel() {
        plugin.getLogger().info("DiscordSRV bridge initialized. Posting to channel: " + channelId);
    }

    /**
     * Called when a new Chronicle event is logged.
     */
    public void onChronicleEvent(String category, String headline) {
        // Checking DiscordSRV's state on each call means events are dropped if that plugin is
        // disabled after startup.
        if (!enabled || discordSRV == null || !discordSRV.isEnabled()) return;
        
        // Check category filter
        if (eventCategories != null && !eventCategories.contains(category.toLowerCase(Locale.ROOT))) return;

        // Post async to avoid blocking
        CompletableFuture.runAsync(() -> sendToDiscord(category, headline));
    }

    /**
     * This runs on the common fork-join pool, off the server thread. Its result is never read, so
     * every failure has to be handled inside the method.
     */
    private void sendToDiscord(String category, String headline) {
        try {
            // Get DiscordSRV API
            Class<?> discordSRVClass = Class.forName("github.scarsz.discordsrv.DiscordSRV");
            // This load only confirms that the class exists. If it is missing, the
            // ClassNotFoundException drops into the silent branch below.
            Class.forName("github.scarsz.discordsrv.util.DiscordUtil");
            
            Object api = discordSRVClass.getMethod("getPlugin").invoke(null);
            // A null JDA, which DiscordSRV can return before it connects to Discord, skips the
            // post without a warning.
            Object jda = discordSRVClass.getMethod("getJDA").invoke(api);
            
            if (jda == null) return;

            // Get channel
            Object channel = jda.getClass().getMethod("getTextChannelById", String.class).invoke(jda, channelId);
            if (channel == null) {
                plugin.getLogger().warning("DiscordSRV bridge: channel '" + channelId + "' not found!");
                return;
            }

            // Build embed
            Object embedBuilder = Class.forName("net.dv8tion.jda.api.EmbedBuilder").getDeclaredConstructor().newInstance();
            // The title is the capitalized category, so "war" becomes "📜 War".
            embedBuilder.getClass().getMethod("setTitle", String.class).invoke(embedBuilder, "📜 " + capitalize(category));
            embedBuilder.getClass().getMethod("setDescription", String.class).invoke(embedBuilder, headline);
            embedBuilder.getClass().getMethod("setColor", int.class).invoke(embedBuilder, embedColor);
            
            if (includeTimestamp) {
                embedBuilder.getClass().getMethod("setTimestamp", Class.forName("java.time.temporal.TemporalAccessor"))
                    .invoke(embedBuilder, OffsetDateTime.now());
            }
            
            embedBuilder.getClass().getMethod("setFooter", String.class).invoke(embedBuilder, "TownyPolitics Chronicle");
            
            // The send method is looked up by the built embed's runtime class instead of a
            // declared parameter type, with its varargs of further embeds passed empty.
            Object embed = embedBuilder.getClass().getMethod("build").invoke(embedBuilder);
            
            // Send message: the returned action reaches Discord only once it is queued
            Object action = channel.getClass().getMethod("sendMessageEmbeds", embed.getClass(), embed.getClass().arrayType())
                .invoke(channel, embed, Array.newInstance(embed.getClass(), 0));
            action.getClass().getMethod("queue").invoke(action);

        } catch (ClassNotFoundException e) {
            // DiscordSRV not present, silently fail
        } catch (Exception e) {
            // Any other reflective failure, such as a missing method or an exception thrown inside
            // DiscordSRV, is logged with its stack trace.
            plugin.getLogger().log(Level.WARNING, "DiscordSRV bridge failed to send message", e);
        }
    }

    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        // Only the first character is upper-cased, so "civil war" becomes "Civil war".
        return str.substring(0, 1).toUpperCase(Locale.ROOT) + str.substring(1);
    }

    public boolean isEnabled() {
        // Requires both the configured flag and a running DiscordSRV at the time of the call.
        return enabled && discordSRV != null && discordSRV.isEnabled();
    }
    
    public void reload() {
        // Only the settings are refreshed. The channel log message from logChannel is not
        // repeated.
        loadConfig();
    }
}
