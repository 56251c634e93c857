// Stand-in for the SiegeWar plug-in: the sieges under way, one per defending town; starting and
// ending one fires SiegeStartEvent or SiegeEndEvent.
package com.gmail.goosius.siegewar;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

import com.gmail.goosius.siegewar.events.SiegeEndEvent;
import com.gmail.goosius.siegewar.events.SiegeStartEvent;
import com.gmail.goosius.siegewar.objects.Siege;
import com.palmergames.bukkit.towny.object.Town;

public class SiegeWar extends JavaPlugin {
    private static SiegeWar instance;
    private final Map<Town, Siege> sieges = new LinkedHashMap<>();

    @Override
    public void onEnable() { instance = this; }

    static SiegeWar getInstance() { return instance; }

    Siege getSiege(Town defender) { return sieges.get(defender); }

    public void startSiege(Town attacker, Town defender) {
        if (sieges.containsKey(defender)) throw new IllegalStateException(defender.getName() + " is under siege already");
        Siege siege = new Siege(attacker, defender);
        sieges.put(defender, siege);
        getServer().print("[siegewar]", attacker.getName() + " lays siege to " + defender.getName());
        getServer().getPluginManager().callEvent(new SiegeStartEvent(siege));
    }

    /**
     * In this stub the caller names the winner; in SiegeWar a siege's outcome comes from play
     * during the siege, not from a call that names it.
     */
    public void endSiege(Town attacker, Town defender, Town winner) {
        Siege siege = sieges.get(defender);
        if (siege == null || siege.getAttackerTown() != attacker) {
            throw new IllegalStateException("no siege of " + defender.getName() + " by " + attacker.getName());
        }
        if (winner != attacker && winner != defender) throw new IllegalArgumentException("the winner must be " + attacker.getName() + " or " + defender.getName());
        siege.end(winner);
        sieges.remove(defender);
        getServer().print("[siegewar]", "The siege of " + defender.getName() + " by " + attacker.getName() + " ends: " + winner.getName() + " wins");
        getServer().getPluginManager().callEvent(new SiegeEndEvent(siege));
    }
}
