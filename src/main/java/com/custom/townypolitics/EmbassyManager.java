/*
 * Records embassies between pairs of nations in DataManager under generated ids, each with host,
 * guest, name, status and established-at fields. Building one requires that no ACTIVE embassy
 * exists for the pair in either direction and that the guest nation can pay a fixed fee. The
 * embassy is then saved as ACTIVE, the fee withdrawn, the event logged, and every online player
 * told. Closing only changes the status to CLOSED, so listing and status lookups still show closed
 * embassies. Nation UUIDs are resolved to names, falling back to the stored UUID string when no
 * nation is found.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

public class EmbassyManager {

    /**
     * The fee is charged to the guest nation, the one building in another's territory.
     */
    public static final double EMBASSY_BUILD_COST = 10000.0;
    /**
     * Status comparisons in this class use equalsIgnoreCase against these values.
     */
    public static final List<String> EMBASSY_STATUSES = List.of("ACTIVE", "CLOSED");

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public EmbassyManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    public String buildEmbassy(Nation hostNation, Nation guestNation, String name) {
        if (hostNation.equals(guestNation)) {
            return "§cCannot build an embassy in your own nation.";
        }

        // Keys are compared in both orders, so A-in-B and B-in-A count as the same pair; only an
        // ACTIVE match blocks building, and closed embassies do not.
        String key = hostNation.getUUID() + "_" + guestNation.getUUID();
        String reverseKey = guestNation.getUUID() + "_" + hostNation.getUUID();

        for (String id : dataManager.getEmbassyIds()) {
            String host = dataManager.getEmbassy(id, "host-nation");
            String guest = dataManager.getEmbassy(id, "guest-nation");
            if (!key.equals(host + "_" + guest) && !reverseKey.equals(host + "_" + guest)) continue;
            if ("ACTIVE".equalsIgnoreCase(dataManager.getEmbassy(id, "status"))) {
                return "§cAn active embassy already exists between " + hostNation.getName() + " and " + guestNation.getName() + ".";
            }
        }

        // A nation with no account is refused, as is one whose holding balance is below the fee.
        if (guestNation.getAccount() == null || guestNation.getAccount().getHoldingBalance() < EMBASSY_BUILD_COST) {
            return "§cYour nation treasury cannot afford §e$" + String.format("%.2f", EMBASSY_BUILD_COST) + "§c.";
        }

        // The id is "embassy_" plus the first 8 characters of a random UUID, 16 characters in all.
        String embassyId = "embassy_" + UUID.randomUUID().toString().substring(0, 8);
        dataManager.saveEmbassy(embassyId, hostNation.getUUID().toString(), guestNation.getUUID().toString(),
                name, "ACTIVE", System.currentTimeMillis());
        guestNation.getAccount().withdraw(EMBASSY_BUILD_COST, "Build embassy: " + name);

        chronicleManager.logEvent("Diplomacy", guestNation.getName() + " built an embassy (" + name + ") in " + hostNation.getName() + ".");
        // The announcement goes to every online player on the server, not only the two nations'
        // members.
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(Component.text("§6[Embassy] §a" + guestNation.getName() + " §aestablished an embassy in §e" + hostNation.getName() + "§a: §f" + name + "§a.")));
        return "§aEmbassy §e" + name + " §abuilt in " + hostNation.getName() + " §a(cost §e$" + String.format("%.2f", EMBASSY_BUILD_COST) + "§a).";
    }

    /**
     * Either party may close the embassy; ids that are unknown or already closed are rejected with
     * a message.
     */
    public String closeEmbassy(String embassyId, Nation nation) {
        if (!dataManager.embassyExists(embassyId)) {
            return "§cEmbassy not found.";
        }
        String host = dataManager.getEmbassy(embassyId, "host-nation");
        String guest = dataManager.getEmbassy(embassyId, "guest-nation");
        if (!nation.getUUID().toString().equals(host) && !nation.getUUID().toString().equals(guest)) {
            return "§cOnly the host or guest nation can close this embassy.";
        }
        if ("CLOSED".equalsIgnoreCase(dataManager.getEmbassy(embassyId, "status"))) {
            return "§cEmbassy §e" + embassyId + " §cis already closed.";
        }
        dataManager.setEmbassy(embassyId, "status", "CLOSED");
        Nation hostN = TownyAPI.getInstance().getNation(UUID.fromString(host));
        Nation guestN = TownyAPI.getInstance().getNation(UUID.fromString(guest));
        chronicleManager.logEvent("Diplomacy", "Embassy §e" + embassyId + " §aclosed between " + (hostN != null ? hostN.getName() : host) + " and " + (guestN != null ? guestN.getName() : guest) + ".");
        return "§aEmbassy §e" + embassyId + " §ahas been closed.";
    }

    public String listEmbassies(Nation nation) {
        // Embassies of every status are returned, each shown with its status in green for ACTIVE
        // and red otherwise.
        List<String> embassies = dataManager.getEmbassiesForNation(nation.getUUID().toString());
        if (embassies.isEmpty()) {
            return "§7No embassies found for " + nation.getName() + ".";
        }
        List<String> lines = new ArrayList<>();
        lines.add("§6=== Embassies for §e" + nation.getName() + " §6===");
        for (String id : embassies) {
            String name = dataManager.getEmbassy(id, "name");
            String host = dataManager.getEmbassy(id, "host-nation");
            String guest = dataManager.getEmbassy(id, "guest-nation");
            String status = dataManager.getEmbassy(id, "status");
            Nation hostN = TownyAPI.getInstance().getNation(UUID.fromString(host));
            Nation guestN = TownyAPI.getInstance().getNation(UUID.fromString(guest));
            // The counterpart nation is the guest when this nation hosts, and otherwise the host.
            String other = nation.getUUID().toString().equals(host) ? (guestN != null ? guestN.getName() : guest) : (hostN != null ? hostN.getName() : host);
            lines.add("§e" + id + " §7| §f" + name + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status + " §7| §b" + other);
        }
        return String.join("\n", lines);
    }

    public String embassyStatus(String embassyId) {
        if (!dataManager.embassyExists(embassyId)) {
            return "§cEmbassy not found.";
        }
        String name = dataManager.getEmbassy(embassyId, "name");
        String host = dataManager.getEmbassy(embassyId, "host-nation");
        String guest = dataManager.getEmbassy(embassyId, "guest-nation");
        String status = dataManager.getEmbassy(embassyId, "status");
        // established-at holds epoch milliseconds as text. It is formatted as yyyy-MM-dd in the
        // JVM's default time zone.
        long established = Long.parseLong(dataManager.getEmbassy(embassyId, "established-at"));
        Nation hostN = TownyAPI.getInstance().getNation(UUID.fromString(host));
        Nation guestN = TownyAPI.getInstance().getNation(UUID.fromString(guest));

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Embassy: §e" + name + " §6===");
        lines.add("§2Status: §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status);
        lines.add("§2Host: §f" + (hostN != null ? hostN.getName() : host));
        lines.add("§2Guest: §f" + (guestN != null ? guestN.getName() : guest));
        lines.add("§2Established: §f" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(established)));
        return String.join("\n", lines);
    }
}
