// Stand-in for Towny's DeleteTownEvent: a town was deleted.
package com.palmergames.bukkit.towny.event;

import java.util.UUID;

import org.bukkit.event.Event;

public class DeleteTownEvent extends Event {
    private final String name;
    private final UUID uuid;

    public DeleteTownEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getTownName() { return name; }
    public UUID getTownUUID() { return uuid; }
}
