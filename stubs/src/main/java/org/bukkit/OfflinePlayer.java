// Stand-in for Bukkit's OfflinePlayer: a player known by UUID and name.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();

    /** A player who is not on the server. */
    record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        public boolean isOnline() { return false; }
    }
}
