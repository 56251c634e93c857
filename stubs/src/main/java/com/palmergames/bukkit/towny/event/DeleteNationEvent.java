// Stand-in for Towny's DeleteNationEvent: a nation was deleted.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.Event;

public class DeleteNationEvent extends Event {
    private final String name;

    public DeleteNationEvent(String name) {
        this.name = name;
    }

    public String getNationName() { return name; }
}
