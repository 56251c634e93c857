// Stand-in for Towny's TownStatusScreenEvent: the town screen being shown.
package com.palmergames.bukkit.towny.event.statusscreen;

import org.bukkit.event.Event;

import com.palmergames.bukkit.towny.object.Town;

public class TownStatusScreenEvent extends Event {
    private final StatusScreen screen;
    private final Town town;

    public TownStatusScreenEvent(StatusScreen screen, Town town) {
        this.screen = screen;
        this.town = town;
    }

    public StatusScreen getStatusScreen() { return screen; }
    public Town getTown() { return town; }
}
