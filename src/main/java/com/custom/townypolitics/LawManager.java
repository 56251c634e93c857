package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Enforces national laws (martial law, desperate measures, war economy, etc.)
 * and auto-manages the martial law constitutional stay (ends when no town in siege).
 *
 * Law slot limits:
 *   Peacetime → default 1, adjustable via config.yml laws.max-laws-peace
 *   Wartime   → default 2, adjustable via config.yml laws.max-laws-war
 */
public class LawManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;

    public LawManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    // ───────────────────────────────────────────────────────────
    // Active Laws
    // ───────────────────────────────────────────────────────────

    public List<NationalLaw> getActiveLaws(UUID nationUuid) {
        List<NationalLaw> active = new ArrayList<>();
        for (String raw : dataManager.getActiveLawNames(nationUuid)) {
            NationalLaw law = NationalLaw.fromString(raw);
            if (law != null) active.add(law);
        }
        return active;
    }

    public boolean hasLaw(UUID nationUuid, NationalLaw law) {
        return dataManager.getActiveLawNames(nationUuid).contains(law.name());
    }

    public boolean isMartialLawActive(UUID nationUuid) {
        return hasLaw(nationUuid, NationalLaw.MARTIAL_LAW);
    }

    /**
     * Checks through SiegeWar (via reflection) whether any town of the nation has an active siege.
     */
    public boolean isNationUnderSiege(Nation nation) {
        if (!Bukkit.getPluginManager().isPluginEnabled("SiegeWar")) return false;
        try {
            Class<?> apiClass = Class.forName("com.gmail.goosius.siegewar.SiegeWarAPI");
            Method hasSiegeMethod = apiClass.getMethod("hasSiege",
                    com.palmergames.bukkit.towny.object.Town.class);
            Method getSiegeMethod = apiClass.getMethod("getSiege",
                    com.palmergames.bukkit.towny.object.Town.class);
            for (com.palmergames.bukkit.towny.object.Town town : nation.getTowns()) {
                Boolean hasSiege = (Boolean) hasSiegeMethod.invoke(null, town);
                if (Boolean.TRUE.equals(hasSiege)) {
                    Object siege = getSiegeMethod.invoke(null, town);
                    if (siege != null) {
                        Method isActiveMethod = siege.getClass().getMethod("isActive");
                        Object active = isActiveMethod.invoke(siege);
                        if (Boolean.TRUE.equals(active)) return true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }
    
    /**
     * Returns true if the nation is currently at war (has enemies OR is under siege).
     */
    public boolean isNationAtWar(Nation nation) {
        return !nation.getEnemies().isEmpty() || isNationUnderSiege(nation);
    }

    /**
     * Returns the maximum number of laws allowed in the nation based on its war status.
     */
    public int getMaxAllowedLaws(Nation nation) {
        return isNationAtWar(nation) 
            ? plugin.getConfig().getInt("laws.max-laws-war", 2)
            : plugin.getConfig().getInt("laws.max-laws-peace", 1);
    }

    // ───────────────────────────────────────────────────────────
    // Enact / Repeal Laws
    // ───────────────────────────────────────────────────────────

    /**
     * Toggles a law on/off for a nation.
     * @return message describing the result
     */
    public String toggleLaw(com.palmergames.bukkit.towny.object.Nation nation, NationalLaw law) {
        UUID uuid = nation.getUUID();
        List<String> current = new ArrayList<>(dataManager.getActiveLawNames(uuid));

        if (current.contains(law.name())) {
            // Repeal
            current.remove(law.name());
            dataManager.setActiveLawNames(uuid, current);
            broadcastNation(nation, "§6[National Law] §eRepealed §b" + law.getDisplayName() + "§e.");
            return "§eRepealed §b" + law.getDisplayName() + "§e.";
        }

        // Check law limit
        int maxLaws = getMaxAllowedLaws(nation);
        if (current.size() >= maxLaws) {
            return "§cLaw limit reached! You can only have §e" + maxLaws + " §cactive law(s) during " 
                + (isNationAtWar(nation) ? "wartime" : "peacetime") + ". Repeal one first.";
        }

        // Check Central-wing requirement
        if (law.isCentralWingOnly()) {
            Ideology ideology = dataManager.getIdeology(uuid);
            if (ideology.getWing() != Ideology.Wing.CENTER) {
                return "§cOnly Central-Winged nations (Democracy, Liberalism, Republic) can enact " 
                    + law.getDisplayName() + "!";
            }
        }

        // Check active siege requirement
        if (law.requiresActiveSiege() && !isNationUnderSiege(nation)) {
            return "§c" + law.getDisplayName() + " can only be activated while a town in your nation is being sieged!";
        }

        // Enact
        current.add(law.name());
        dataManager.setActiveLawNames(uuid, current);
        broadcastNation(nation, "§6[National Law] §aEnacted §b" + law.getDisplayName() + "§a!");
        return "§aEnacted §b" + law.getDisplayName() + "§a!";
    }

    // ───────────────────────────────────────────────────────────
    // Siege Auto-Revocation Tick
    // ───────────────────────────────────────────────────────────

    /**
     * Repeals Martial Law for any nation that no longer has an active siege
     * against it, and expires laws beyond the nation's current law limit.
     */
    public void tickLaws() {
        for (com.palmergames.bukkit.towny.object.Nation nation : TownyAPI.getInstance().getNations()) {
            UUID uuid = nation.getUUID();
            List<String> active = new ArrayList<>(dataManager.getActiveLawNames(uuid));
            if (active.isEmpty()) continue;
            
            boolean changed = false;

            // Handle Siege Auto-Revocation for Martial Law
            if (active.contains(NationalLaw.MARTIAL_LAW.name())) {
                if (!isNationUnderSiege(nation)) {
                    active.remove(NationalLaw.MARTIAL_LAW.name());
                    changed = true;
                    broadcastNation(nation,
                        "§6[Martial Law] §eAll sieges on your nation have ended. §bMartial Law §ehas been automatically lifted and elections may resume.");
                }
            }

            // Handle Limit Drop (e.g. Peace after War)
            int maxAllowed = getMaxAllowedLaws(nation);
            while (active.size() > maxAllowed) {
                String removed = active.remove(active.size() - 1); // Remove the last added law
                NationalLaw law = NationalLaw.fromString(removed);
                changed = true;
                broadcastNation(nation,
                    "§6[National Law] §ePeacetime law limit reached. §b" + (law != null ? law.getDisplayName() : removed) + " §ehas expired.");
            }

            if (changed) {
                dataManager.setActiveLawNames(uuid, active);
            }
        }
    }

    // ───────────────────────────────────────────────────────────
    // Law Effect Helpers
    // ───────────────────────────────────────────────────────────

    /** Total stability modifier from all active laws for a nation. */
    public double getTotalStabilityModifier(UUID nationUuid) {
        return getActiveLaws(nationUuid).stream()
                .mapToDouble(NationalLaw::getStabilityModifier).sum();
    }

    /** Total military damage bonus from all active laws for a nation. */
    public double getTotalMilitaryDamageBonus(UUID nationUuid) {
        return getActiveLaws(nationUuid).stream()
                .mapToDouble(NationalLaw::getMilitaryDamageBonus).sum();
    }

    /** Total extra deposit tax from all active laws. */
    public double getTotalExtraDepositTax(UUID nationUuid) {
        return getActiveLaws(nationUuid).stream()
                .mapToDouble(NationalLaw::getExtraDepositTax).sum();
    }

    /** Combined upkeep multiplier (product of all active laws' multipliers). */
    public double getTotalUpkeepMultiplier(UUID nationUuid) {
        double mult = 1.0;
        for (NationalLaw law : getActiveLaws(nationUuid)) {
            mult *= law.getUpkeepMultiplier();
        }
        return mult;
    }

    /** Total crop growth bonus from all active laws (Agricultural Subsidies). */
    public double getTotalCropGrowthBonus(UUID nationUuid) {
        return getActiveLaws(nationUuid).stream()
                .mapToDouble(NationalLaw::getCropGrowthBonus).sum();
    }

    /** Returns true if any active law blocks dissident voting. */
    public boolean isDissidentVotingBlocked(UUID nationUuid) {
        return getActiveLaws(nationUuid).stream()
                .anyMatch(NationalLaw::blocksDissidentVoting);
    }

    // ───────────────────────────────────────────────────────────
    // Utilities
    // ───────────────────────────────────────────────────────────

    private void broadcastNation(com.palmergames.bukkit.towny.object.Nation nation, String message) {
        for (Resident res : nation.getResidents()) {
            Player p = Bukkit.getPlayer(res.getUUID());
            if (p != null && p.isOnline()) {
                p.sendMessage(Component.text(message));
            }
        }
    }
}
