// Stand-in for Towny's Resident: a player's Towny record, its town and its nation.
package com.palmergames.bukkit.towny.object;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.exceptions.NotRegisteredException;
import com.palmergames.bukkit.towny.object.economy.Account;

public class Resident extends TownyObject {
    private final UUID uuid;
    private final Account account = new Account(this::getName);
    private final List<String> nationRanks = new java.util.ArrayList<>();
    Town town;

    public Resident(String name, UUID uuid) {
        super(name);
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Player getPlayer() { return Bukkit.getPlayer(uuid); }
    public Account getAccount() { return account; }
    public boolean hasTown() { return town != null; }
    public Town getTownOrNull() { return town; }

    public boolean hasNation() { return town != null && town.hasNation(); }
    public Nation getNationOrNull() { return town == null ? null : town.getNationOrNull(); }

    public Nation getNation() throws NotRegisteredException {
        if (!hasNation()) throw new NotRegisteredException(getName() + " has no nation.");
        return getNationOrNull();
    }

    public boolean isMayor() { return town != null && town.getMayor() == this; }
    public boolean isKing() { return hasNation() && getNationOrNull().getKing() == this; }

    public boolean hasNationRank(String rank) { return nationRanks.contains(rank.toLowerCase()); }
    public void addNationRank(String rank) { nationRanks.add(rank.toLowerCase()); }

    /** The plots this resident owns personally. */
    public List<TownBlock> getTownBlocks() {
        return TownyUniverse.getInstance().getTownBlocks().stream().filter(tb -> tb.getResidentOrNull() == this).toList();
    }
}
