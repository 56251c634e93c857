// Stand-in for Towny's TownyAPI: look-ups over the TownyUniverse.
package com.palmergames.bukkit.towny;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.palmergames.bukkit.towny.db.TownyDataSource;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.WorldCoord;

public class TownyAPI {
    private static final TownyAPI INSTANCE = new TownyAPI();

    public static TownyAPI getInstance() { return INSTANCE; }

    private static TownyUniverse u() { return TownyUniverse.getInstance(); }

    public TownyDataSource getDataSource() { return u().getDataSource(); }
    public Resident getResident(Player player) { return player == null ? null : u().getResident(player.getUniqueId()); }
    public Resident getResident(UUID id) { return u().getResident(id); }
    public Resident getResident(String name) { return u().getResident(name); }
    public List<Resident> getResidents() { return u().getResidents(); }
    public Town getTown(String name) { return u().getTown(name); }
    public Town getTown(UUID id) { return u().getTown(id); }
    public List<Town> getTowns() { return u().getTowns(); }
    public Nation getNation(String name) { return u().getNation(name); }
    public Nation getNation(UUID id) { return u().getNation(id); }
    public List<Nation> getNations() { return u().getNations(); }
    public TownBlock getTownBlock(Location l) { return u().getTownBlock(WorldCoord.parseWorldCoord(l)); }
    public TownBlock getTownBlock(WorldCoord coord) { return u().getTownBlock(coord); }
}
