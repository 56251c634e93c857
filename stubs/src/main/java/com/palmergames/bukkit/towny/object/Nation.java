// Stand-in for Towny's Nation: member towns, a capital whose mayor is the king, allies, enemies
// and a bank account.
package com.palmergames.bukkit.towny.object;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.palmergames.bukkit.towny.exceptions.TownyException;
import com.palmergames.bukkit.towny.object.economy.Account;

public class Nation extends TownyObject {
    private final UUID uuid;
    private final List<Town> towns = new ArrayList<>();
    private final List<Nation> allies = new ArrayList<>();
    private final List<Nation> enemies = new ArrayList<>();
    private final Account account = new Account(() -> "nation:" + getName());
    private Town capital;

    public Nation(String name, UUID uuid) {
        super(name);
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Account getAccount() { return account; }

    public List<Town> getTowns() { return new ArrayList<>(towns); }
    public int getNumTowns() { return towns.size(); }

    public void addTown(Town t) {
        if (t.nation != null && t.nation != this) t.nation.removeTown(t);
        if (!towns.contains(t)) towns.add(t);
        t.nation = this;
        if (capital == null) capital = t;
    }

    public void removeTown(Town t) {
        if (!towns.remove(t)) return;
        t.nation = null;
        if (capital == t) capital = towns.isEmpty() ? null : towns.get(0);
    }

    public Town getCapital() { return capital; }

    public List<Resident> getResidents() {
        List<Resident> out = new ArrayList<>();
        towns.forEach(t -> out.addAll(t.getResidents()));
        return out;
    }

    public int getNumResidents() { return getResidents().size(); }
    public boolean hasResident(Resident r) { return r.getTownOrNull() != null && towns.contains(r.getTownOrNull()); }

    public Resident getKing() { return capital == null ? null : capital.getMayor(); }

    /** As Towny: the king must be the mayor of a town of the nation, which becomes the capital. */
    public void setKing(Resident king) throws TownyException {
        if (!hasResident(king)) throw new TownyException(king.getName() + " is not a member of " + getName() + ".");
        if (!king.isMayor()) throw new TownyException(king.getName() + " is not a mayor, so cannot be king.");
        this.capital = king.getTownOrNull();
    }

    public List<Nation> getAllies() { return new ArrayList<>(allies); }
    public List<Nation> getEnemies() { return new ArrayList<>(enemies); }
    public void addAlly(Nation n) { if (!allies.contains(n)) allies.add(n); }
    public void removeAlly(Nation n) { allies.remove(n); }
    public void addEnemy(Nation n) { if (!enemies.contains(n)) enemies.add(n); }
    public void removeEnemy(Nation n) { enemies.remove(n); }
}
