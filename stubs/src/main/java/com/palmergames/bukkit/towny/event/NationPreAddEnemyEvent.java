// Stand-in for Towny's NationPreAddEnemyEvent: cancelled, the enemy is not added.
package com.palmergames.bukkit.towny.event;

import org.bukkit.event.CancellableEvent;

import com.palmergames.bukkit.towny.object.Nation;

public class NationPreAddEnemyEvent extends CancellableEvent {
    private final Nation nation;
    private final Nation enemy;
    private String cancelMessage = "";

    public NationPreAddEnemyEvent(Nation nation, Nation enemy) {
        this.nation = nation;
        this.enemy = enemy;
    }

    public Nation getNation() { return nation; }
    public Nation getEnemy() { return enemy; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String message) { this.cancelMessage = message; }
}
