// Stand-in for PlaceholderAPI's PlaceholderExpansion: register() adds the expansion to the
// registry that the server's "papi" console line asks.
package me.clip.placeholderapi.expansion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new LinkedHashMap<>();

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        REGISTERED.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    /** What "%identifier_params%" gives for the player, or null where no expansion answers. */
    public static String request(OfflinePlayer player, String identifier, String params) {
        PlaceholderExpansion e = REGISTERED.get(identifier.toLowerCase());
        return e == null ? null : e.onRequest(player, params);
    }

    public static void unregisterAll() { REGISTERED.clear(); }
}
