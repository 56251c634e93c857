// Stand-in for Towny's data source. Everything lives in memory, so saving does nothing.
package com.palmergames.bukkit.towny.db;

import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

public class TownyDataSource {
    private final TownyUniverse universe;

    public TownyDataSource(TownyUniverse universe) { this.universe = universe; }

    public void newNation(String name) { universe.newNation(name); }
    public void saveTown(Town town) { }
    public void saveNation(Nation nation) { }
    public void saveTownBlock(TownBlock townBlock) { }
}
