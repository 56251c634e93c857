// Stand-in for SiegeWar's Siege: attacker, defender, and the winner once it has ended.
package com.gmail.goosius.siegewar.objects;

import com.palmergames.bukkit.towny.object.Town;

public class Siege {
    private final Town attacker;
    private final Town defender;
    private Town winner;

    public Siege(Town attacker, Town defender) {
        this.attacker = attacker;
        this.defender = defender;
    }

    public Town getAttackerTown() { return attacker; }
    public Town getDefenderTown() { return defender; }
    public Town getWinner() { return winner; }
    public boolean isActive() { return winner == null; }

    public void end(Town winner) { this.winner = winner; }
}
