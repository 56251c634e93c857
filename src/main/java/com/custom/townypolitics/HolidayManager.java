/*
 * Declares, ends and reports timed nation holidays whose records live in DataManager under
 * generated ids, each with a type, a status, a start time and an expiry. getActiveHolidays is the
 * shared test the other methods build on: a record counts only while its status is ACTIVE and the
 * current time is before its expiry, so holidays lapse without any write. declareHoliday
 * validates, charges the treasury and broadcasts, and endHoliday marks the record ENDED.
 * getStabilityBoost and getUpkeepReduction turn the active holiday's type into a fixed number for
 * other code to apply.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

/**
 * Manages national holidays — temporary effects that boost stability,
 * reduce upkeep, or provide other nation-wide bonuses.
 *
 * <h3>Holiday Types</h3>
 * <ul>
 *   <li>{@code STABILITY_BOOST} — +10 stability for all nation towns (cost $30,000)</li>
 *   <li>{@code UPKEEP_REDUCTION} — -25 % upkeep for all nation towns (cost $40,000)</li>
 *   <li>{@code CELEBRATION} — custom flavor (cost $20,000)</li>
 * </ul>
 *
 * <h3>Limits</h3>
 * Max 3 holidays per term, counted over all holidays the nation has declared.
 * Only one active at a time.
 */
public class HolidayManager {

    // ─── Holiday type constants ─────────────────────────────────────

    public static final List<String> HOLIDAY_TYPES = List.of(
            "STABILITY_BOOST", "UPKEEP_REDUCTION", "CELEBRATION");

    /**
     * Matched to the three types by the switch in declareHoliday; a new type added to
     * HOLIDAY_TYPES but left out of that switch would cost 0.0.
     */
    public static final double HOLIDAY_COST_STABILITY = 30000.0;
    public static final double HOLIDAY_COST_UPKEEP = 40000.0;
    public static final double HOLIDAY_COST_CELEBRATION = 20000.0;

    /** Default holiday duration in milliseconds (1 day). */
    public static final long HOLIDAY_DURATION_MS = 24L * 60 * 60 * 1000;

    /** Max holidays per term. */
    public static final int MAX_HOLIDAYS_PER_TERM = 3;

    private final TownyPolitics plugin;
    private final DataManager dataManager;
    private final ChronicleManager chronicleManager;

    public HolidayManager(TownyPolitics plugin, DataManager dataManager, ChronicleManager chronicleManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        this.chronicleManager = chronicleManager;
    }

    // ─── Declare / End Holidays ─────────────────────────────────────

    /**
     * Declare a national holiday. Deducts cost from nation treasury.
     *
     * @param nation the declaring nation
     * @param type   holiday type (STABILITY_BOOST, UPKEEP_REDUCTION, CELEBRATION)
     * @return status message
     */
    public String declareHoliday(Nation nation, String type) {
        // Upper-casing with Locale.ROOT keeps the match against HOLIDAY_TYPES independent of the
        // JVM's default locale; "celebration" becomes CELEBRATION.
        String typeUpper = type.toUpperCase(Locale.ROOT);
        if (!HOLIDAY_TYPES.contains(typeUpper)) {
            return "§cInvalid holiday type. Use: §e" + String.join(", ", HOLIDAY_TYPES);
        }

        // The default branch cannot be reached, because the type was already checked against
        // HOLIDAY_TYPES.
        double cost = switch (typeUpper) {
            case "STABILITY_BOOST" -> HOLIDAY_COST_STABILITY;
            case "UPKEEP_REDUCTION" -> HOLIDAY_COST_UPKEEP;
            case "CELEBRATION" -> HOLIDAY_COST_CELEBRATION;
            default -> 0.0;
        };

        // Check for active holiday
        List<String> activeHolidays = getActiveHolidays(nation.getUUID().toString());
        if (!activeHolidays.isEmpty()) {
            // Only the first active id is shown; this method refuses while any holiday is active,
            // so it never creates a second one.
            return "§cYour nation already has an active holiday (§e" + activeHolidays.get(0) + "§c).";
        }

        // Check max per term
        int holidaysThisTerm = getHolidaysThisTerm(nation.getUUID().toString());
        // The count includes ended and expired holidays, so a nation that has declared three can
        // never declare another.
        if (holidaysThisTerm >= MAX_HOLIDAYS_PER_TERM) {
            return "§cYour nation has reached the holiday limit for this term (§e"
                    + MAX_HOLIDAYS_PER_TERM + "§c).";
        }

        // Check treasury
        if (nation.getAccount() == null || nation.getAccount().getHoldingBalance() < cost) {
            // A missing treasury account counts as unable to pay; a balance exactly equal to the
            // cost passes.
            return "§cNation treasury cannot afford §e$" + String.format("%.2f", cost) + "§c.";
        }

        // Create holiday
        String holidayId = "hol_" + UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();
        // Expiry is exactly one day after the start; getActiveHolidays stops matching the holiday
        // once now reaches that value.
        long expiresAt = now + HOLIDAY_DURATION_MS;

        // The record is saved before the treasury is charged, and both happen only after every
        // check above has passed.
        dataManager.saveHoliday(holidayId, nation.getUUID().toString(), typeUpper,
                "ACTIVE", now, expiresAt);

        // Deduct cost
        nation.getAccount().withdraw(cost, "Holiday: " + typeUpper);

        // Effect description for the announcements
        String effect = switch (typeUpper) {
            case "STABILITY_BOOST" -> "§aStability +10 for all towns!";
            case "UPKEEP_REDUCTION" -> "§aUpkeep -25% for all towns!";
            case "CELEBRATION" -> "§aFestive atmosphere across the nation!";
            default -> "";
        };

        chronicleManager.logEvent("Holiday",
                nation.getName() + " declared a §e" + typeUpper + " §aholiday! " + effect);

        // Broadcast
        Bukkit.getOnlinePlayers().forEach(p ->
                p.sendMessage(Component.text("§6[Holiday] §a" + nation.getName()
                        + " §adeclared a §e" + typeUpper + " §aholiday! " + effect)));

        // holidaysThisTerm was counted before the save, so one is added for the new holiday: a
        // nation with none before sees 1/3.
        return "§aDeclared §e" + typeUpper + " §aholiday! (cost §e$"
                + String.format("%.2f", cost) + "§a, duration 1 day). "
                + "Holidays this term: §e" + (holidaysThisTerm + 1) + "/" + MAX_HOLIDAYS_PER_TERM + "§a.";
    }

    /**
     * End the current active holiday early.
     */
    public String endHoliday(Nation nation) {
        List<String> activeHolidays = getActiveHolidays(nation.getUUID().toString());
        if (activeHolidays.isEmpty()) {
            return "§cYour nation has no active holiday.";
        }

        String holidayId = activeHolidays.get(0);
        // Only the status changes to ENDED; the record stays, so it still appears in listHolidays
        // and still counts toward the term limit.
        dataManager.setHoliday(holidayId, "status", "ENDED");

        chronicleManager.logEvent("Holiday",
                nation.getName() + "'s holiday has ended§a.");

        return "§aYour nation's holiday has ended.";
    }

    /**
     * Returns the status of the current active holiday.
     */
    public String holidayStatus(Nation nation) {
        List<String> activeHolidays = getActiveHolidays(nation.getUUID().toString());
        if (activeHolidays.isEmpty()) {
            return "§7" + nation.getName() + " has no active holiday.";
        }

        String holidayId = activeHolidays.get(0);
        String type = dataManager.getHoliday(holidayId, "type");
        long expires = dataManager.getHolidayLong(holidayId, "expires-at");
        long now = System.currentTimeMillis();
        long remainingMs = expires - now;
        // Hours left truncate toward zero, so 23.9 hours shows 23h and less than an hour shows 0h.
        long hoursRemaining = remainingMs / (60L * 60L * 1000L);

        int holidaysThisTerm = getHolidaysThisTerm(nation.getUUID().toString());

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Holiday Status: §e" + nation.getName() + " §6===");
        lines.add("§2Type: §f" + type);
        lines.add("§2Time Remaining: §e" + hoursRemaining + "h");
        lines.add("§2Holidays This Term: §e" + holidaysThisTerm + "/" + MAX_HOLIDAYS_PER_TERM);

        return String.join("\n", lines);
    }

    /**
     * Lists all holiday history for a nation.
     */
    public String listHolidays(Nation nation) {
        // Lists every stored id for the nation, in the order DataManager returns them, whatever
        // their status.
        List<String> ids = dataManager.getHolidaysForNation(nation.getUUID().toString());
        if (ids.isEmpty()) {
            return "§7Your nation has not declared any holidays.";
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6=== Holiday History: §e" + nation.getName() + " §6===");
        for (String id : ids) {
            String type = dataManager.getHoliday(id, "type");
            String status = dataManager.getHoliday(id, "status");
            long started = dataManager.getHolidayLong(id, "started-at");
            // Green is used only when the stored status is ACTIVE, with no expiry check, and the
            // start time is formatted as a date in the JVM's default time zone.
            lines.add("§e" + id + " §7| §f" + type + " §7| §" + ("ACTIVE".equalsIgnoreCase(status) ? "a" : "c") + status + " §7| §f" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(started)));
        }

        return String.join("\n", lines);
    }

    // ─── Queries ────────────────────────────────────────────────────

    /**
     * Returns the stability boost value from an active STABILITY_BOOST holiday.
     */
    public double getStabilityBoost(String nationUuid) {
        List<String> activeHolidays = getActiveHolidays(nationUuid);
        if (activeHolidays.isEmpty()) return 0;

        // Only the first active holiday is examined, which is enough because declareHoliday allows
        // only one active holiday at a time.
        String type = dataManager.getHoliday(activeHolidays.get(0), "type");
        if ("STABILITY_BOOST".equals(type)) {
            return 10.0; // flat +10 stability
        }
        return 0;
    }

    /**
     * Returns the upkeep reduction multiplier (0-1) from an active UPKEEP_REDUCTION holiday.
     */
    public double getUpkeepReduction(String nationUuid) {
        List<String> activeHolidays = getActiveHolidays(nationUuid);
        if (activeHolidays.isEmpty()) return 0;

        String type = dataManager.getHoliday(activeHolidays.get(0), "type");
        if ("UPKEEP_REDUCTION".equals(type)) {
            // Returned as the fraction to take off, 0.25, not the remaining 0.75 share.
            return 0.25; // -25%
        }
        return 0;
    }

    // ─── Internal helpers ───────────────────────────────────────────

    private List<String> getActiveHolidays(String nationUuid) {
        List<String> result = new ArrayList<>();
        long now = System.currentTimeMillis();

        // Scans every holiday the nation has ever declared; expired records are skipped here but
        // never rewritten.
        for (String id : dataManager.getHolidaysForNation(nationUuid)) {
            String status = dataManager.getHoliday(id, "status");
            long expires = dataManager.getHolidayLong(id, "expires-at");
            // The status matches case-insensitively and the expiry is exclusive: when now equals
            // expires-at, the holiday is already inactive.
            if ("ACTIVE".equalsIgnoreCase(status) && now < expires) {
                result.add(id);
            }
        }
        return result;
    }

    private int getHolidaysThisTerm(String nationUuid) {
        // Counts all holidays ever declared for this nation; there is no per-term reset.
        return dataManager.getHolidaysForNation(nationUuid).size();
    }
}
