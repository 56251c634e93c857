// Stand-in for Towny's NationPreAddAllyEvent: cancelled, the ally is not added.
package com.palmergames.bukkit.towny.event.nation;

import org.bukkit.event.CancellableEvent;

import com.palmergames.bukkit.towny.object.Nation;

public class NationPreAddAllyEvent extends CancellableEvent {
    private final Nation nation;
    private final Nation ally;
    private String cancelMessage = "";

    public NationPreAddAllyEvent(Nation nation, Nation ally) {
        this.nation = nation;
        this.ally = ally;
    }

    public Nation getNation() { return nation; }
    public Nation getAlly() { return ally; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String message) { this.cancelMessage = message; }
}
