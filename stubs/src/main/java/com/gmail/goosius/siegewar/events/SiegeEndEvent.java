// Stand-in for SiegeWar's SiegeEndEvent: a siege has ended with a winner.
package com.gmail.goosius.siegewar.events;

import org.bukkit.event.Event;

import com.gmail.goosius.siegewar.objects.Siege;

public class SiegeEndEvent extends Event {
    private final Siege siege;

    public SiegeEndEvent(Siege siege) { this.siege = siege; }

    public Siege getSiege() { return siege; }
}
