// Stand-in for Towny's TownBlock: a claimed chunk, its town and its plot owner.
package com.palmergames.bukkit.towny.object;

import com.palmergames.bukkit.towny.exceptions.NotRegisteredException;

public class TownBlock {
    private final WorldCoord coord;
    private Town town;
    private Resident resident;

    public TownBlock(WorldCoord coord, Town town) {
        this.coord = coord;
        this.town = town;
    }

    public WorldCoord getWorldCoord() { return coord; }
    public String getWorld() { return coord.getWorldName(); }
    public int getX() { return coord.getX(); }
    public int getZ() { return coord.getZ(); }
    public boolean hasTown() { return town != null; }
    public Town getTownOrNull() { return town; }

    public Town getTown() throws NotRegisteredException {
        if (town == null) throw new NotRegisteredException("This townblock has no town.");
        return town;
    }

    public void setTown(Town town) {
        if (this.town != null) this.town.removeTownBlock(this);
        this.town = town;
        if (town != null) town.addTownBlock(this);
    }

    public boolean isHomeBlock() { return town != null && town.getHomeBlockOrNull() == this; }
    public Resident getResidentOrNull() { return resident; }
    public void setResident(Resident resident) { this.resident = resident; }

    @Override
    public String toString() { return coord.toString(); }
}
