/*
 * Scores each nation's stability from 0 to 100 and derives tax and loyalty views from it.
 * getNationStability collects resident votes, the configured base, ideology and sub-ideology,
 * active laws, the Congress resolution and an external modifier from DataManager. It then passes
 * them to the static calculateNationStability, which does only the arithmetic and clamping.
 * getEffectiveDepositTax reuses that score to pick a tax band, while the leaderboard and
 * non-loyalist lists read the same APPROVE and DISAPPROVE votes directly.
 */
package com.custom.townypolitics;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.TownyObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StabilityManager {

    private final TownyPolitics plugin;
    private final DataManager dataManager;

    public StabilityManager(TownyPolitics plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    // ── Stability calculation ────────────────────────────────────────────

    /**
     * Calculate how stable a nation is from 0-100.
     *
     * Formula: base-stability + (%Approve * 25) - (%Disapprove * 85) + ideology modifier + law modifiers
     * + UN resolution bonus + external modifier
     */
    public double getNationStability(Nation nation) {
        List<Resident> residents = nation.getResidents();
        if (residents.isEmpty()) return 100.0; // empty nations are stable

        Map<UUID, String> votes = dataManager.getAllCitizenVotes(nation.getUUID());
        int totalCitizens = residents.size();
        int approveCount = 0;
        int disapproveCount = 0;

        for (Resident res : residents) {
            // Residents without a recorded vote count as UNDECIDED: they neither add nor subtract,
            // but they still enlarge the denominator and so dilute the others' effect.
            String vote = votes.getOrDefault(res.getUUID(), "UNDECIDED");
            if (vote.equals("APPROVE")) approveCount++;
            else if (vote.equals("DISAPPROVE")) disapproveCount++;
        }

        // Falls back to 75 when the config key is absent.
        double base = plugin.getConfig().getDouble("stability.base-stability", 75.0);

        // Ideology shift
        Ideology ideology = dataManager.getIdeology(nation.getUUID());
        SubIdeology subIdeology = dataManager.getSubIdeology(nation.getUUID());

        // Law modifiers
        double lawShift = 0.0;
        for (String lawName : dataManager.getActiveLawNames(nation.getUUID())) {
            NationalLaw law = NationalLaw.fromString(lawName);
            // Law names for which fromString yields null add nothing; the rest sum their stability
            // modifiers.
            if (law != null) lawShift += law.getStabilityModifier();
        }

        // UN resolution bonus
        double unBonus = 0.0;
        CongressManager.ResolutionEffect activeUN = CongressManager.ResolutionEffect.fromString(
                dataManager.getCongressActiveResolution());
        // Only PEACEKEEPING affects stability, adding a flat 10 points; the resolution is read
        // without a nation, so it applies to every nation.
        if (activeUN == CongressManager.ResolutionEffect.PEACEKEEPING) {
            unBonus = 10.0;
        }

        // External modifiers
        double externalModifier = dataManager.getNationStabilityModifier(nation.getUUID().toString())
                + plugin.getPropagandaManager().getStabilityImpact(nation.getUUID().toString())
                + plugin.getScandalManager().getStabilityImpact(nation.getUUID().toString());

        // Ideology and sub-ideology modifiers are summed into one argument, and the UN bonus and
        // external modifier share the unBonus parameter, since the formula only adds them.
        return calculateNationStability(
                base,
                totalCitizens,
                approveCount,
                disapproveCount,
                ideology.getStabilityModifier() + subIdeology.getStabilityModifierDelta(),
                lawShift,
                unBonus + externalModifier
        );
    }

    // ── Pure math ────────────────────────────────────────────────────────

    /**
     * Pure stability formula — no side effects, fully testable.
     */
    public static double calculateNationStability(
            double base,
            int totalCitizens,
            int approveCount,
            int disapproveCount,
            double ideologyModifier,
            double lawShift,
            double unBonus
    ) {
        // Guards the division below; zero citizens scores as fully stable, matching the
        // empty-resident case in getNationStability.
        if (totalCitizens <= 0) return 100.0;

        // Worked example: 10 citizens, 4 approving and 2 disapproving, base 75 and no modifiers
        // gives 75 + 10 − 17 = 68.
        double approvalShift = (double) approveCount / totalCitizens * 25.0;
        double disapprovalPenalty = (double) disapproveCount / totalCitizens * 85.0;

        double stability = base + approvalShift - disapprovalPenalty + ideologyModifier + lawShift + unBonus;
        // Clamped to 0..100, so a fully approving nation at base 75 with a +10 bonus reports 100,
        // not 110.
        return Math.max(0.0, Math.min(100.0, stability));
    }

    /**
     * Pure civil-war check.
     */
    public static boolean isCivilWarTriggered(double stability, double threshold) {
        // The comparison is strict: a stability exactly at the threshold does not trigger civil
        // war.
        return stability < threshold;
    }

    // ── Approval leaderboard ─────────────────────────────────────────────

    /**
     * Lists the approving residents, sorted by name, with the stability each approval contributes.
     */
    public List<String> getApprovalLeaderboard(Nation nation) {
        int citizens = nation.getResidents().size();
        if (citizens == 0) return List.of("§eThis nation has no residents.");

        // Every approver gets the same share; with 8 residents that is 3.125, shown as 3.13.
        double contribution = 25.0 / citizens; // each approval adds 25 / citizens

        // Votes are fetched here one resident at a time rather than from the vote map, and names
        // are sorted case-insensitively.
        List<Resident> approvingResidents = nation.getResidents().stream()
                .filter(resident -> "APPROVE".equals(dataManager.getCitizenVote(nation.getUUID(), resident.getUUID())))
                .sorted(Comparator.comparing(TownyObject::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();

        if (approvingResidents.isEmpty()) {
            return List.of("§eNo residents have cast an approval vote.");
        }

        List<String> lines = new ArrayList<>();
        lines.add("§6Approval contributions for §e" + nation.getName() + "§6:");

        for (int i = 0; i < approvingResidents.size(); i++) {
            Resident resident = approvingResidents.get(i);
            lines.add("§e" + (i + 1) + ". §f" + resident.getName()
                    + " §7(+" + String.format(Locale.ROOT, "%.2f", contribution) + " stability)");
        }

        return lines;
    }

    // ── Deposit tax ──────────────────────────────────────────────────────

    /**
     * Effective deposit tax after stability modifiers.
     * By default: under 50% stability → 20% deposit tax. Under 25% → 50% deposit tax.
     */
    public double getEffectiveDepositTax(Nation nation) {
        double stability = getNationStability(nation);
        double tax;

        // Bands are tested lowest first, so with default config a stability of 20 pays the
        // critical 50%, 40 pays the warning 20%, and 50 or more pays the ideology's base tax.
        if (stability < plugin.getConfig().getDouble("stability.critical-threshold", 25.0)) {
            tax = plugin.getConfig().getDouble("stability.critical-deposit-tax-percent", 50.0);
        } else if (stability < plugin.getConfig().getDouble("stability.warning-threshold", 50.0)) {
            tax = plugin.getConfig().getDouble("stability.warning-deposit-tax-percent", 20.0);
        } else {
            tax = dataManager.getIdeology(nation.getUUID()).getBaseDepositTax();
        }

        // Add law-based deposit tax
        for (String lawName : dataManager.getActiveLawNames(nation.getUUID())) {
            NationalLaw law = NationalLaw.fromString(lawName);
            // Law surcharges are added on top of whichever band was chosen.
            if (law != null) tax += law.getExtraDepositTax();
        }

        // The zero floor applies only to the band-plus-laws total, and the sub-ideology delta and
        // any FREE_TRADE halving come after it; for example, a 20% band with a +5 law and a −3
        // delta gives 25, then 22, then 11 under FREE_TRADE.
        double finalTax = Math.max(0.0, tax);

        // Sub-ideology tax delta
        SubIdeology subIdeology = dataManager.getSubIdeology(nation.getUUID());
        finalTax += subIdeology.getDepositTaxDelta();

        // Congress UN resolution
        CongressManager.ResolutionEffect activeUN = CongressManager.ResolutionEffect.fromString(
                dataManager.getCongressActiveResolution());
        if (activeUN == CongressManager.ResolutionEffect.FREE_TRADE) {
            // Free trade: halve the deposit tax (applied after other modifiers)
            finalTax *= 0.5;
        }

        return finalTax;
    }

    // ── Non-loyalist detection ───────────────────────────────────────────

    /**
     * List residents who have voted DISAPPROVE.
     */
    public List<Resident> getNonLoyalists(Nation nation) {
        List<Resident> rebels = new ArrayList<>();
        Map<UUID, String> votes = dataManager.getAllCitizenVotes(nation.getUUID());

        for (Resident res : nation.getResidents()) {
            // Residents with no entry in the vote map get null, which never equals DISAPPROVE, so
            // only explicit DISAPPROVE votes are listed, in resident order.
            String vote = votes.get(res.getUUID());
            if ("DISAPPROVE".equals(vote)) {
                rebels.add(res);
            }
        }
        return rebels;
    }
}
