// Stand-in for Towny's NationStatusScreenEvent: the nation screen being shown.
package com.palmergames.bukkit.towny.event.statusscreen;

import org.bukkit.event.Event;

import com.palmergames.bukkit.towny.object.Nation;

public class NationStatusScreenEvent extends Event {
    private final StatusScreen screen;
    private final Nation nation;

    public NationStatusScreenEvent(StatusScreen screen, Nation nation) {
        this.screen = screen;
        this.nation = nation;
    }

    public StatusScreen getStatusScreen() { return screen; }
    public Nation getNation() { return nation; }
}
