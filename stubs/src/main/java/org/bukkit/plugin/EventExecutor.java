// Stand-in for Bukkit's EventExecutor.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Bukkit's execute declares EventException; this stub's declares any Exception.
 */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
