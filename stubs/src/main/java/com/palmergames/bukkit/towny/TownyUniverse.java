// Stand-in for Towny's TownyUniverse: every resident, town, nation and claimed town block, in memory.
package com.palmergames.bukkit.towny;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.palmergames.bukkit.towny.db.TownyDataSource;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.WorldCoord;

public class TownyUniverse {
    private static TownyUniverse instance = new TownyUniverse();

    private final Map<UUID, Resident> residents = new LinkedHashMap<>();
    private final Map<String, Town> towns = new LinkedHashMap<>();
    private final Map<String, Nation> nations = new LinkedHashMap<>();
    private final Map<WorldCoord, TownBlock> townBlocks = new LinkedHashMap<>();
    private final TownyDataSource dataSource = new TownyDataSource(this);

    public static TownyUniverse getInstance() { return instance; }

    /** Starts an empty universe (a new server). */
    public static void reset() { instance = new TownyUniverse(); }

    public TownyDataSource getDataSource() { return dataSource; }

    public Resident getResident(UUID id) { return residents.get(id); }

    public Resident getResident(String name) {
        return residents.values().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Resident registerResident(String name, UUID id) { return residents.computeIfAbsent(id, k -> new Resident(name, id)); }

    public List<Resident> getResidents() { return new ArrayList<>(residents.values()); }

    public Town getTown(String name) { return name == null ? null : towns.get(name.toLowerCase()); }
    public Town getTown(UUID id) { return towns.values().stream().filter(t -> t.getUUID().equals(id)).findFirst().orElse(null); }
    public List<Town> getTowns() { return new ArrayList<>(towns.values()); }

    public Town newTown(String name) {
        if (getTown(name) != null) throw new IllegalArgumentException("A town named " + name + " exists already.");
        // Unlike Towny, which gives a new town a random UUID, this stub derives it from the name,
        // so a town deleted and made again under the same name gets the same UUID.
        Town t = new Town(name, UUID.nameUUIDFromBytes(("town:" + name).getBytes()));
        towns.put(name.toLowerCase(), t);
        return t;
    }

    public void removeTown(Town t) {
        towns.remove(t.getName().toLowerCase());
        if (t.hasNation()) t.getNationOrNull().removeTown(t);
        t.getResidents().forEach(t::removeResident);
        townBlocks.values().removeIf(tb -> tb.getTownOrNull() == t);
    }

    public Nation getNation(String name) { return name == null ? null : nations.get(name.toLowerCase()); }
    public Nation getNation(UUID id) { return nations.values().stream().filter(n -> n.getUUID().equals(id)).findFirst().orElse(null); }
    public List<Nation> getNations() { return new ArrayList<>(nations.values()); }

    public Nation newNation(String name) {
        if (getNation(name) != null) throw new IllegalArgumentException("A nation named " + name + " exists already.");
        Nation n = new Nation(name, UUID.nameUUIDFromBytes(("nation:" + name).getBytes()));
        nations.put(name.toLowerCase(), n);
        return n;
    }

    public void removeNation(Nation n) {
        nations.remove(n.getName().toLowerCase());
        n.getTowns().forEach(n::removeTown);
        nations.values().forEach(o -> { o.removeAlly(n); o.removeEnemy(n); });
    }

    public TownBlock getTownBlock(WorldCoord coord) { return townBlocks.get(coord); }

    public TownBlock claim(Town town, WorldCoord coord) {
        TownBlock tb = townBlocks.computeIfAbsent(coord, c -> new TownBlock(c, null));
        tb.setTown(town);
        if (town.getHomeBlockOrNull() == null) {
            // The first claim is the home block, with the town's spawn at its centre.
            town.setHomeBlock(tb);
            town.setSpawn(new org.bukkit.Location(coord.getBukkitWorld(), coord.getX() * 16 + 8, 64, coord.getZ() * 16 + 8));
        }
        return tb;
    }

    public List<TownBlock> getTownBlocks() { return new ArrayList<>(townBlocks.values()); }
}
