// Stand-in for SiegeWar's SiegeStartEvent: a siege has begun.
package com.gmail.goosius.siegewar.events;

import org.bukkit.event.Event;

import com.gmail.goosius.siegewar.objects.Siege;

public class SiegeStartEvent extends Event {
    private final Siege siege;

    public SiegeStartEvent(Siege siege) { this.siege = siege; }

    public Siege getSiege() { return siege; }
}
