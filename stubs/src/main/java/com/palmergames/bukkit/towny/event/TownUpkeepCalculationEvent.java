// Stand-in for Towny's TownUpkeepCalculationEvent: handlers may change the upkeep a town pays.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

import com.palmergames.bukkit.towny.object.Town;

public class TownUpkeepCalculationEvent extends Event {
    private final Town town;
    private double upkeep;

    public TownUpkeepCalculationEvent(Town town, double upkeep) {
        this.town = town;
        this.upkeep = upkeep;
    }

    public Town getTown() { return town; }
    public double getUpkeep() { return upkeep; }
    public void setUpkeep(double upkeep) { this.upkeep = upkeep; }
}
