// Stand-in for Towny's NewNationEvent.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

import com.palmergames.bukkit.towny.object.Nation;

/**
 * Unlike Towny's event, declares no HandlerList.
 */
public class NewNationEvent extends Event {
    private final Nation nation;

    public NewNationEvent(Nation nation) { this.nation = nation; }

    public Nation getNation() { return nation; }
}
