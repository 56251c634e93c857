package com.custom.townypolitics;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages all inter-nation treaty and diplomacy flows for {@code TownyPolitics}.
 *
 * <p>The manager supports the following treaty types:
 * <ul>
 *   <li>{@link TreatyType#NAP} — Non-Aggression Pact; removes enemy status between the nations.</li>
 *   <li>{@link TreatyType#CEASEFIRE} — Formal ceasefire; removes enemy status between the nations.</li>
 *   <li>{@link TreatyType#PEACE} — Peace treaty; removes enemy status between the nations.</li>
 *   <li>{@link TreatyType#OPEN_BORDERS} — Open-border agreement.</li>
 *   <li>{@link TreatyType#MDT} — Mutual Defense Treaty; if either nation is attacked, the other joins the war against the attacker.</li>
 *   <li>{@link TreatyType#ALLIANCE} — Full alliance; requires a majority vote of the receiving nation's residents.</li>
 * </ul>
 *
 * <p>All treaty records are persisted through {@link DataManager}.  An expiry timestamp
 * stored with each record allows automatic cleanup on tick.  Important treaty events
 * are logged through {@link ChronicleManager}.
 */
public class TreatyManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    /**
     * All pending treaty proposals that have not yet been accepted by the target nation.
     * Key = target nation UUID, Value = proposal descriptor.
     */
    public final Map<UUID, PendingTreatyProposal> pendingProposals = new HashMap<>();

    /** Pending alliance votes: nation UUID → (resident UUID → vote). */
    private final Map<UUID, Map<UUID, Boolean>> pendingAllianceVotes = new HashMap<>();

    // ──────────────────────────────────────────────────────────────────────
    // Enum
    // ──────────────────────────────────────────────────────────────────────

    /** The six treaty categories supported. */
    public enum TreatyType {
        /**
         * Constant names are stored as treaty keys through name(), and tickTreaties checks them in
         * this declaration order. Renaming a constant leaves existing stored treaties under the
         * old name unreachable.
         */
        NAP("Non-Aggression Pact"),
        CEASEFIRE("Formal Ceasefire"),
        PEACE("Peace Treaty"),
        OPEN_BORDERS("Open-Border Agreement"),
        MDT("Mutual Defense Treaty"),
        ALLIANCE("Alliance");

        private final String displayName;

        TreatyType(String displayName) {
            this.displayName = displayName;
        }

        /** @return human-readable name. */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Parses a treaty type string, case-insensitively.
         *
         * @param raw the input string.
         * @return the matching {@link TreatyType} or {@code null}.
         */
        public static TreatyType fromString(String raw) {
            if (raw == null) return null;
            // Aliases map to one type each. Unknown input returns null, so callers must handle
            // null.
            return switch (raw.toUpperCase()) {
                case "NAP", "NONAGGRESSION", "NON-AGGRESSION" -> NAP;
                case "CEASEFIRE", "CEASE_FIRE" -> CEASEFIRE;
                case "PEACE", "PEACE_TREATY", "PEACE_PROPOSAL" -> PEACE;
                case "OPEN_BORDERS", "OPENBORDERS", "BORDERS" -> OPEN_BORDERS;
                case "MDT", "MUTUALDEFENSE", "DEFENSE" -> MDT;
                case "ALLIANCE", "ALLY" -> ALLIANCE;
                default -> null;
            };
        }
    }

    /**
     * A pending treaty proposal from one nation to another.
     *
     * @param senderNation the UUID of the proposing nation.
     * @param targetNation the UUID of the receiving nation.
     * @param type         the treaty type.
     * @param durationDays the proposed treaty duration in days.
     */
    public record PendingTreatyProposal(UUID senderNation, UUID targetNation, TreatyType type, int durationDays) {
    }

    // ──────────────────────────────────────────────────────────────────────
    // Constructor
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Creates a new {@code TreatyManager}.
     */
    public TreatyManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Propose & Accept
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Proposes a new treaty from one nation to another.
     *
     * @param sender       the proposing nation.
     * @param target       the receiving nation.
     * @param type         the desired treaty type.
     * @param days         proposed duration in days (1–90).
     * @return a human-readable status message.
     */
    public String proposeTreaty(Nation sender, Nation target, TreatyType type, int days) {
        // A nation cannot propose a treaty to itself.
        if (sender.equals(target)) return "§cYou cannot sign a treaty with yourself.";
        // Both bounds are inclusive.
        if (days < 1 || days > 90) return "§cTreaty duration must be between 1 and 90 days.";

        // Proposals are keyed by target only. A new proposal to a nation replaces its earlier one,
        // whoever sent it.
        pendingProposals.put(target.getUUID(),
                new PendingTreatyProposal(sender.getUUID(), target.getUUID(), type, days));

        // Alliances require a resident vote, which is reset whenever a new alliance is proposed.
        if (type == TreatyType.ALLIANCE) {
            // Old alliance votes are cleared so they cannot carry over to a different alliance
            // proposal.
            pendingAllianceVotes.remove(target.getUUID());
        }

        broadcastNation(target,
                "§b[Treaty] §eNation §a" + sender.getName()
                        + " §eproposes a §b" + type.getDisplayName()
                        + " §efor §e" + days + " days§e! "
                        + (type == TreatyType.ALLIANCE
                        ? "Vote with §a/treaty vote <yes|no>§e, then the King may accept."
                        : "King may run §a/treaty accept§e."));
        return "§aSent §b" + type.getDisplayName() + " §aproposal (" + days + " days) to §e" + target.getName() + "§a.";
    }

    /**
     * Accepts a pending treaty proposal from another nation.
     *
     * @param target the nation accepting the proposal.
     * @return a human-readable status message.
     */
    public String acceptTreaty(Nation target) {
        PendingTreatyProposal prop = pendingProposals.get(target.getUUID());
        if (prop == null) return "§cYou have no pending treaty proposals.";
        // If the sender no longer exists, the proposal is left pending rather than removed.
        Nation sender = TownyAPI.getInstance().getNation(prop.senderNation());
        if (sender == null) return "§cThe proposing nation no longer exists.";

        // Alliance proposals also require a majority vote by residents.
        if (prop.type() == TreatyType.ALLIANCE) {
            Map<UUID, Boolean> votes = pendingAllianceVotes.getOrDefault(target.getUUID(), Map.of());
            // Only "yes" votes from current residents count. Votes cast by residents who have
            // since left are ignored.
            long support = votes.entrySet().stream()
                    .filter(entry -> entry.getValue() && target.getResidents().stream()
                            .anyMatch(resident -> resident.getUUID().equals(entry.getKey())))
                    .count();
            // This needs a strict majority. With 7 residents, 7 / 2 = 3, so 4 yes votes are
            // needed; with 6 residents, 4 are also needed. A failed check keeps the proposal and
            // its votes for a later attempt.
            if (support <= target.getResidents().size() / 2) {
                return "§cThe alliance proposal needs support from a majority of your nation's residents.";
            }
        }

        // The proposal and its votes are cleared only after every check has passed.
        pendingProposals.remove(target.getUUID());
        pendingAllianceVotes.remove(target.getUUID());
        // The long cast comes before the multiplication. For example, 90 days is 7,776,000,000 ms,
        // which exceeds the int range.
        long expiresAt = System.currentTimeMillis() + ((long) prop.durationDays() * 24 * 60 * 60 * 1000L);

        dataManager.saveTreaty(sender.getUUID(), target.getUUID(), prop.type().name(), expiresAt);

        // Apply Towny relationship effects depending on treaty type.
        if (prop.type() == TreatyType.NAP || prop.type() == TreatyType.CEASEFIRE || prop.type() == TreatyType.PEACE) {
            sender.removeEnemy(target);
            target.removeEnemy(sender);
            TownyAPI.getInstance().getDataSource().saveNation(sender);
            TownyAPI.getInstance().getDataSource().saveNation(target);
        } else if (prop.type() == TreatyType.ALLIANCE) {
            sender.addAlly(target);
            target.addAlly(sender);
            TownyAPI.getInstance().getDataSource().saveNation(sender);
            TownyAPI.getInstance().getDataSource().saveNation(target);
        }

        String announcement = "§b[Treaty Signed] §a" + sender.getName() + " §eand §a" + target.getName()
                + " §ehave signed a binding §b" + prop.type().getDisplayName()
                + " §efor §e" + prop.durationDays() + " days§e!";
        chronicleManager.logEvent("Treaty", sender.getName() + " and " + target.getName()
                + " signed a " + prop.type().getDisplayName() + " for " + prop.durationDays() + " days.");

        // Both nations receive the same announcement text.
        broadcastNation(sender, announcement);
        broadcastNation(target, announcement);

        return "§aTreaty signed!";
    }

    /**
     * Casts or updates a resident's vote on a pending alliance proposal.
     * Only residents of the nation receiving the proposal may vote.
     *
     * @param nation  the nation that received the alliance proposal.
     * @param voter   the resident casting the vote.
     * @param support {@code true} for yes, {@code false} for no.
     * @return a human-readable status message.
     */
    public String castAllianceVote(Nation nation, Resident voter, boolean support) {
        PendingTreatyProposal proposal = pendingProposals.get(nation.getUUID());
        if (proposal == null || proposal.type() != TreatyType.ALLIANCE) {
            return "§cThere is no alliance proposal awaiting a vote.";
        }
        // The voter must belong to this nation at the time of voting. hasNation is checked first.
        if (!voter.hasNation() || !nation.equals(voter.getNationOrNull())) {
            return "§cOnly residents of the receiving nation can vote.";
        }

        // The vote map is created on first use. A resident's later vote overwrites their earlier
        // one.
        pendingAllianceVotes.computeIfAbsent(nation.getUUID(), ignored -> new HashMap<>())
                .put(voter.getUUID(), support);
        return support
                ? "§aYour vote supports the alliance proposal."
                : "§eYour vote opposes the alliance proposal.";
    }

    // ──────────────────────────────────────────────────────────────────────
    // Halt / breach detection
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Logs a treaty breach and notifies both nations.
     *
     * @param actor  the nation that attempted the hostile action.
     * @param other  the nation that was targeted.
     * @param type   the treaty that was breached.
     */
    public void reportBreach(Nation actor, Nation other, TreatyType type) {
        // This only logs and notifies; it changes no relations or treaty records.
        String message = "§c[Treaty Breach] §e" + actor.getName()
                + " attempted hostile action against " + other.getName()
                + " despite an active " + type.getDisplayName() + ".";
        chronicleManager.logEvent("Treaty", actor.getName() + " attempted hostile action against "
                + other.getName() + " despite an active " + type.getDisplayName() + ".");
        broadcastNation(actor, message);
        broadcastNation(other, message);
    }

    // ──────────────────────────────────────────────────────────────────────
    // Treaty lookup helpers
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Checks if there is an active treaty of a given type between two nations.
     * An expired treaty found here is removed.
     *
     * @param nationA UUID of the first nation.
     * @param nationB UUID of the second nation.
     * @param type    the treaty type to check.
     * @return {@code true} if an active, non-expired treaty exists.
     */
    public boolean hasActiveTreaty(UUID nationA, UUID nationB, TreatyType type) {
        long expiry = dataManager.getTreatyExpiry(nationA, nationB, type.name());
        // An expiry of zero or less means no treaty of this type is stored.
        if (expiry <= 0) return false;
        // An expired record found here is deleted with no announcement, and no Towny relation is
        // changed.
        if (System.currentTimeMillis() > expiry) {
            dataManager.removeTreaty(nationA, nationB, type.name());
            return false;
        }
        return true;
    }

    /**
     * Returns all nations with which the given nation has an active MDT.
     *
     * @param nationUuid the nation's UUID.
     * @return list of partner nation UUIDs.
     */
    public List<UUID> getMutualDefensePartners(UUID nationUuid) {
        List<UUID> partners = new ArrayList<>();
        for (Nation other : TownyAPI.getInstance().getNations()) {
            // A nation is never its own partner.
            if (other.getUUID().equals(nationUuid)) continue;
            if (hasActiveTreaty(nationUuid, other.getUUID(), TreatyType.MDT)) {
                partners.add(other.getUUID());
            }
        }
        return partners;
    }

    /**
     * Triggers automatic enemy status on all MDT partners when one nation is attacked.
     *
     * @param defendingNation the nation that was attacked.
     * @param attacker        the aggressor.
     */
    public void triggerMutualDefense(Nation defendingNation, Nation attacker) {
        // Partners are recomputed on each call by checking every other nation.
        for (UUID partnerUuid : getMutualDefensePartners(defendingNation.getUUID())) {
            Nation partner = TownyAPI.getInstance().getNation(partnerUuid);
            // A partner that is itself the attacker is skipped. Enemy status is set on both sides
            // and both nations are saved.
            if (partner != null && !partner.equals(attacker)) {
                partner.addEnemy(attacker);
                attacker.addEnemy(partner);
                TownyAPI.getInstance().getDataSource().saveNation(partner);
                TownyAPI.getInstance().getDataSource().saveNation(attacker);
                String message = "§b[Mutual Defense] §e" + partner.getName()
                        + " §ehas joined the war against §c" + attacker.getName()
                        + " §eto defend §a" + defendingNation.getName() + "§e.";
                broadcastNation(partner, message);
                broadcastNation(attacker, message);
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Expiry sweep
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Sweeps all treaties and removes those that have expired.
     */
    public void tickTreaties() {
        long now = System.currentTimeMillis();
        for (Nation n1 : TownyAPI.getInstance().getNations()) {
            for (Nation n2 : TownyAPI.getInstance().getNations()) {
                // Only pairs where n1's UUID sorts before n2's are handled, so each pair is
                // visited once. For example, 10 nations give 100 iterations but only 45 pairs,
                // which means 270 expiry lookups across the six types.
                if (n1.getUUID().compareTo(n2.getUUID()) >= 0) continue; // avoid duplicates
                for (TreatyType type : TreatyType.values()) {
                    long expiry = dataManager.getTreatyExpiry(n1.getUUID(), n2.getUUID(), type.name());
                    if (expiry > 0 && now > expiry) {
                        dataManager.removeTreaty(n1.getUUID(), n2.getUUID(), type.name());
                        // Only alliances have a Towny relation undone on expiry. Enemy status
                        // cleared by NAP, CEASEFIRE or PEACE is not restored.
                        if (type == TreatyType.ALLIANCE) {
                            n1.removeAlly(n2);
                            n2.removeAlly(n1);
                            TownyAPI.getInstance().getDataSource().saveNation(n1);
                            TownyAPI.getInstance().getDataSource().saveNation(n2);
                        }
                        String msg = "§b[Treaty Expired] §eThe §b" + type.getDisplayName()
                                + " §ebetween §a" + n1.getName() + " §eand §a" + n2.getName()
                                + " §ehas expired.";
                        chronicleManager.logEvent("Treaty",
                                type.getDisplayName() + " between " + n1.getName() + " and "
                                        + n2.getName() + " expired.");
                        broadcastNation(n1, msg);
                        broadcastNation(n2, msg);
                    }
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Internal broadcast
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Sends a message to every online resident of a nation.
     *
     * @param nation  the target nation.
     * @param message the message to broadcast.
     */
    public void broadcastNation(Nation nation, String message) {
        for (Resident res : nation.getResidents()) {
            // Only online players receive the message. Offline residents get nothing, and nothing
            // is queued for them.
            Player p = Bukkit.getPlayer(res.getUUID());
            if (p != null && p.isOnline()) {
                p.sendMessage(Component.text(message));
            }
        }
    }

}
