// Stand-in for Towny's DeleteNationEvent: a nation was deleted.
package com.palmergames.bukkit.towny.event;

import java.util.UUID;

import org.bukkit.event.Event;

public class DeleteNationEvent extends Event {
    private final String name;
    private final UUID uuid;

    public DeleteNationEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getNationName() { return name; }
    public UUID getNationUUID() { return uuid; }
}
