/*
 * Manages a town's council roles and four budget categories, stored through DataManager. Changes
 * are logged to ChronicleManager, and each method returns a colored chat string for the caller to
 * show. Only a mayor may appoint or remove council members. The budget may be set by the mayor or
 * by the resident holding TREASURER, and the sum of all allocations is capped by the town's
 * current bank balance. canSpendBudget compares the allocation minus the amount already spent, and
 * spendBudget records spending only when that check passes. The two status methods message the
 * player directly and return null.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class TownManager {
    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    /**
     * These are the role keys used in DataManager's council map. councilStatus lists the roles in
     * this order.
     */
    public static final List<String> COUNCIL_ROLES = List.of("SHERIFF", "TREASURER", "CLERK", "BUILDER");

    public TownManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    public String appointCouncilMember(Player player, Town town, String role, UUID targetUuid) {
        // Locale.ROOT keeps case mapping independent of the server locale. For example, a Turkish
        // locale would turn the i in "builder" into a dotted capital and fail the list check.
        role = role.toUpperCase(Locale.ROOT);
        if (!COUNCIL_ROLES.contains(role)) return "§cInvalid council role. Use: §e" + String.join(", ", COUNCIL_ROLES);

        Resident actor = TownyAPI.getInstance().getResident(player);
        if (actor == null || !actor.isMayor()) return "§cOnly the Mayor can appoint council members.";

        Resident target = TownyAPI.getInstance().getResident(targetUuid);
        if (target == null) return "§cUnknown resident.";
        // A resident with no town gets null here, so town.equals fails and they are rejected.
        if (!town.equals(target.getTownOrNull())) return "§cThat resident is not in your town.";

        // The council map holds one UUID per role key, so this records the target as the holder of
        // that role.
        dataManager.setTownCouncilRole(town.getUUID(), role, targetUuid);
        chronicleManager.logEvent("Town", town.getName() + " appointed §e" + target.getName() + "§a as §b" + role + "§a of the town council.");
        return "§aAppointed §e" + target.getName() + " §aas §b" + role + "§a of the town council.";
    }

    public String removeCouncilMember(Player player, Town town, String role) {
        role = role.toUpperCase(Locale.ROOT);
        if (!COUNCIL_ROLES.contains(role)) return "§cInvalid council role.";

        Resident actor = TownyAPI.getInstance().getResident(player);
        if (actor == null || !actor.isMayor()) return "§cOnly the Mayor can remove council members.";

        // Passing null clears the role. No check is made that the role was filled, so clearing an
        // empty role still logs and reports success.
        dataManager.setTownCouncilRole(town.getUUID(), role, null);
        chronicleManager.logEvent("Town", town.getName() + " removed §b" + role + "§a from the town council.");
        return "§aRemoved §b" + role + " §afrom the town council.";
    }

    public String councilStatus(Player player, Town town) {
        Map<String, UUID> council = dataManager.getTownCouncil(town.getUUID());
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Town Council: §e" + town.getName() + " §6===");
        for (String role : COUNCIL_ROLES) {
            UUID uuid = council.get(role);
            Resident res = (uuid != null) ? TownyAPI.getInstance().getResident(uuid) : null;
            lines.add("§2" + role.replace("_", " ") + ": §f" + (res != null ? res.getName() : "None"));
        }
        lines.add("§2Treasury: §e$" + String.format("%.2f", getTownTreasury(town)));
        player.sendMessage(String.join("\n", lines));
        return null;
    }

    public double getTownTreasury(Town town) {
        // A town with no account counts as having 0. This caps any positive allocation in
        // setBudget, and the status screens show 0.
        if (town.getAccount() != null) {
            return town.getAccount().getHoldingBalance();
        }
        return 0.0;
    }

    public String setBudget(Player player, Town town, String category, double allocated) {
        if (allocated < 0) return "§cBudget cannot be negative.";

        Resident actor = TownyAPI.getInstance().getResident(player);
        if (actor == null) return "§cOnly the Mayor or Treasurer can manage the budget.";

        // Only mayor or treasurer can set budget
        if (!isCouncilMember(town, actor.getUUID(), "TREASURER") && !actor.isMayor()) {
            return "§cOnly the Mayor or Treasurer can manage the budget.";
        }

        double treasury = getTownTreasury(town);
        double totalAllocated = 0;
        // The category being set is excluded from the sum, so its new value replaces the old one
        // instead of adding to it. With a treasury of 1000, DEFENSE at 300 and INFRASTRUCTURE at
        // 400, setting INFRASTRUCTURE to 600 gives 900, which is allowed, while 800 gives 1100,
        // which is rejected.
        for (String cat : List.of("INFRASTRUCTURE", "DEFENSE", "PUBLIC_WORKS", "EMERGENCY")) {
            if (!cat.equals(category)) {
                totalAllocated += dataManager.getTownBudgetAllocated(town.getUUID(), cat);
            }
        }
        totalAllocated += allocated;

        if (totalAllocated > treasury) {
            return "§cBudget allocation (§e$" + String.format("%.2f", totalAllocated) + "§c) exceeds town treasury (§e$" + String.format("%.2f", treasury) + "§c).";
        }

        dataManager.setTownBudgetAllocated(town.getUUID(), category, allocated);
        chronicleManager.logEvent("Town", town.getName() + " allocated §e$" + String.format("%.2f", allocated) + " §ato §b" + category + "§a budget.");
        return "§aAllocated §e$" + String.format("%.2f", allocated) + " §ato §b" + category + "§a budget.";
    }

    public String budgetStatus(Player player, Town town) {
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Town Budget: §e" + town.getName() + " §6===");
        lines.add("§2Treasury: §e$" + String.format("%.2f", getTownTreasury(town)));
        double totalAllocated = 0;
        for (String cat : List.of("INFRASTRUCTURE", "DEFENSE", "PUBLIC_WORKS", "EMERGENCY")) {
            double alloc = dataManager.getTownBudgetAllocated(town.getUUID(), cat);
            double spent = dataManager.getTownBudgetSpent(town.getUUID(), cat);
            totalAllocated += alloc;
            lines.add("§2" + cat + ": §e$" + String.format("%.2f", alloc) + " §7(§c$" + String.format("%.2f", spent) + " spent§7)");
        }
        lines.add("§2Total Allocated: §e$" + String.format("%.2f", totalAllocated));
        // This can go negative when the treasury has dropped below the allocations made earlier.
        lines.add("§2Unallocated: §e$" + String.format("%.2f", getTownTreasury(town) - totalAllocated));
        player.sendMessage(String.join("\n", lines));
        return null;
    }

    /**
     * Returns true if the resident holds any of the given roles, and false when no roles are
     * passed.
     */
    public boolean isCouncilMember(Town town, UUID residentUuid, String... roles) {
        Map<String, UUID> council = dataManager.getTownCouncil(town.getUUID());
        for (String role : roles) {
            UUID uuid = council.get(role);
            if (uuid != null && uuid.equals(residentUuid)) return true;
        }
        return false;
    }

    public boolean canSpendBudget(Town town, UUID residentUuid, String category, double amount) {
        if (amount <= 0) return false;
        // Unlike the isMayor check in setBudget, this requires being the mayor of this particular
        // town.
        if (!(town.hasMayor() && town.getMayor().getUUID().equals(residentUuid)) && !isCouncilMember(town, residentUuid, "TREASURER")) return false;
        double allocated = dataManager.getTownBudgetAllocated(town.getUUID(), category);
        double spent = dataManager.getTownBudgetSpent(town.getUUID(), category);
        // With 500 allocated and 350 spent, an amount of 150 passes but 150.01 fails. Amounts of
        // zero or less are always refused.
        return (allocated - spent) >= amount;
    }

    /**
     * Does nothing when the check fails and gives no sign of it, so callers that need a reason
     * should call canSpendBudget first.
     */
    public void spendBudget(Town town, UUID residentUuid, String category, double amount) {
        if (canSpendBudget(town, residentUuid, category, amount)) {
            dataManager.addTownBudgetSpent(town.getUUID(), category, amount);
        }
    }
}
