// Stand-in for Towny's NewTownEvent.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

import com.palmergames.bukkit.towny.object.Town;

/**
 * Unlike Towny's event, declares no HandlerList.
 */
public class NewTownEvent extends Event {
    private final Town town;

    public NewTownEvent(Town town) { this.town = town; }

    public Town getTown() { return town; }
}
