// Stand-in for Towny's NationUpkeepCalculationEvent: handlers may change the upkeep a nation pays.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

import com.palmergames.bukkit.towny.object.Nation;

public class NationUpkeepCalculationEvent extends Event {
    private final Nation nation;
    private double upkeep;

    public NationUpkeepCalculationEvent(Nation nation, double upkeep) {
        this.nation = nation;
        this.upkeep = upkeep;
    }

    public Nation getNation() { return nation; }
    public double getUpkeep() { return upkeep; }
    public void setUpkeep(double upkeep) { this.upkeep = upkeep; }
}
