// Stand-in for Towny's Town: residents, a mayor, claimed town blocks, a spawn, a bank account and
// at most one nation.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

import com.palmergames.bukkit.towny.object.economy.Account;

public class Town extends TownyObject {
    private final UUID uuid;
    private final List<Resident> residents = new ArrayList<>();
    private final List<TownBlock> townBlocks = new ArrayList<>();
    private final Account account = new Account(() -> "town:" + getName());
    private Resident mayor;
    private TownBlock homeBlock;
    private Location spawn;
    Nation nation;

    public Town(String name, UUID uuid) {
        super(name);
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Account getAccount() { return account; }
    public List<Resident> getResidents() { return new ArrayList<>(residents); }
    public boolean hasResident(UUID id) { return residents.stream().anyMatch(r -> r.getUUID().equals(id)); }

    /** Adds the resident, who leaves any other town first. */
    public void addResidentCheck(Resident r) {
        // Towny throws AlreadyRegisteredException when the resident is already in this or another
        // town; this stub returns or moves them instead.
        if (r.town == this) return;
        if (r.town != null) r.town.removeResident(r);
        residents.add(r);
        r.town = this;
    }


    public void removeResident(Resident r) {
        if (residents.remove(r)) {
            r.town = null;
            if (mayor == r) mayor = null;
        }
    }

    public boolean hasMayor() { return mayor != null; }
    public Resident getMayor() { return mayor; }
    public void setMayor(Resident mayor) { this.mayor = mayor; }

    public List<TownBlock> getTownBlocks() { return new ArrayList<>(townBlocks); }
    void addTownBlock(TownBlock tb) { if (!townBlocks.contains(tb)) townBlocks.add(tb); }

    public void removeTownBlock(TownBlock tb) {
        townBlocks.remove(tb);
        if (homeBlock == tb) homeBlock = null;
    }

    public TownBlock getHomeBlockOrNull() { return homeBlock; }
    public void setHomeBlock(TownBlock tb) { this.homeBlock = tb; }

    public Location getSpawn() { return spawn; }

    public void setSpawn(Location spawn) { this.spawn = spawn; }

    public boolean hasNation() { return nation != null; }
    public Nation getNationOrNull() { return nation; }
}
