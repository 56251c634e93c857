/*
 * Holds World Congress measures in memory: a sanctions set with a reason per nation, a set of
 * nations with peacekeepers, and a list of court-case lines. The sets and map are keyed by nation
 * UUID strings. Every action writes a Congress entry to the chronicle and returns a coloured chat
 * message. Nothing here is saved, so the state lasts only as long as this object.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CongressExpansionManager {

    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    private final CongressManager congressManager;

    // International governance
    private final Set<String> sanctioned = new HashSet<>();
    /**
     * Always changed together with sanctioned; lifting removes both entries.
     */
    private final Map<String, String> sanctionReason = new HashMap<>();
    /**
     * Deploying to the same nation twice keeps one entry but logs twice.
     */
    private final Set<String> peacekeepers = new HashSet<>();
    private final List<String> intlCases = new ArrayList<>();

    public CongressExpansionManager(TownyPolitics plugin, DataManager dataManager,
                                     ChronicleManager chronicleManager, CongressManager congressManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
        this.congressManager = congressManager;
    }

    /**
     * Sanctioning a nation again keeps one set entry but replaces its reason and logs again.
     */
    public String imposeSanctions(Nation target, String reason) {
        sanctioned.add(target.getUUID().toString());
        sanctionReason.put(target.getUUID().toString(), reason);
        chronicleManager.logEvent("Congress", "World Congress imposed sanctions on " + target.getName() + ": " + reason);
        return "§aSanctions imposed on §e" + target.getName() + "§a.";
    }

    public String liftSanctions(Nation target) {
        sanctioned.remove(target.getUUID().toString());
        sanctionReason.remove(target.getUUID().toString());
        chronicleManager.logEvent("Congress", "Sanctions lifted on " + target.getName());
        return "§aSanctions lifted on §e" + target.getName() + "§a.";
    }

    /**
     * Takes the UUID string form, matching the keys written by imposeSanctions.
     */
    public boolean isSanctioned(String nationUuid) {
        return sanctioned.contains(nationUuid);
    }

    public String deployPeacekeepers(Nation target) {
        peacekeepers.add(target.getUUID().toString());
        chronicleManager.logEvent("Congress", "Peacekeepers deployed to " + target.getName());
        return "§aPeacekeepers deployed to §e" + target.getName() + "§a.";
    }

    public String openInternationalCourt(Nation plaintiff, Nation defendant, String caseText) {
        // The case id is the first 8 characters of a random UUID, and it is not checked against
        // earlier cases.
        String id = UUID.randomUUID().toString().substring(0, 8);
        intlCases.add(id + ": " + plaintiff.getName() + " vs " + defendant.getName() + " - " + caseText);
        chronicleManager.logEvent("Congress", "International court case opened: " + plaintiff.getName() + " vs " + defendant.getName());
        return "§aInternational court case §e" + id + " §aopened.";
    }

    /**
     * Returns a copy, so callers can't change the stored list.
     */
    public List<String> listCases() {
        return new ArrayList<>(intlCases);
    }
}
