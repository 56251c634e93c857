/*
 * Keeps in-memory court records: cases filed per nation and jail sentences per defendant name,
 * with each action logged to the chronicle. sentence stores an expiry time, isInJail compares that
 * time to the clock, and parole deletes the entry. Both maps start empty with each new instance.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

public class JusticeManager {
    private final TownyPolitics plugin;
    private final ChronicleManager chronicleManager;
    /**
     * Cases are grouped by nation UUID string. Each entry is {defendant, charge, filing time in
     * milliseconds as text}, and listCases reads only the first two.
     */
    private final Map<String, List<String[]>> cases = new HashMap<>();
    /**
     * Sentences are keyed by the defendant name exactly as given. The one-element array holds the
     * expiry in epoch milliseconds, and a new sentence replaces any earlier one.
     */
    private final Map<String, long[]> sentences = new HashMap<>();

    public JusticeManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.chronicleManager = chronicleManager;
    }

    public String fileCase(Nation nation, String defendant, String charge) {
        cases.computeIfAbsent(nation.getUUID().toString(), k -> new ArrayList<>())
                .add(new String[]{defendant, charge, String.valueOf(System.currentTimeMillis())});
        chronicleManager.logEvent("Justice", nation.getName() + " filed case against " + defendant + " for " + charge);
        return "§aCase filed against §e" + defendant + " §afor §e" + charge + "§a.";
    }

    public String sentence(Nation nation, String defendant, int days, String type) {
        // The 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which exceeds the int
        // range.
        long until = System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L;
        sentences.put(defendant, new long[]{until});
        chronicleManager.logEvent("Justice", nation.getName() + " sentenced " + defendant + " to "
                + days + " days " + type);
        Bukkit.broadcastMessage("§6[Justice] §e" + defendant + " §asentenced to §e" + days
                + " days §a" + type + " by " + nation.getName());
        return "§aSentenced §e" + defendant + " §afor §e" + days + " days §a(" + type + ").";
    }

    public String parole(String defendant) {
        sentences.remove(defendant);
        chronicleManager.logEvent("Justice", defendant + " granted parole.");
        return "§aParole granted to §e" + defendant + "§a.";
    }

    public List<String> listCases(Nation nation) {
        List<String> out = new ArrayList<>();
        // A nation with no filed cases yields an empty list.
        for (String[] c : cases.getOrDefault(nation.getUUID().toString(), List.of())) {
            out.add(c[0] + " - " + c[1]);
        }
        return out;
    }

    public boolean isInJail(String name) {
        long[] s = sentences.get(name);
        // An expired sentence stays in the map but reports false.
        return s != null && s[0] > System.currentTimeMillis();
    }
}
