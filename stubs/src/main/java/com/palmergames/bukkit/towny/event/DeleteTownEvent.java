// Stand-in for Towny's DeleteTownEvent: a town was deleted.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

public class DeleteTownEvent extends Event {
    private final String name;

    public DeleteTownEvent(String name) {
        this.name = name;
    }

    public String getTownName() { return name; }
}
