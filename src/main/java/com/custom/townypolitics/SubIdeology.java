/*
 * Defines a fixed catalogue of sub-ideologies, each tied to one parent Ideology and carrying a
 * display name, a description and seven numeric modifiers passed positionally to the constructor.
 * Callers read the modifiers through plain getters, turn stored or typed text back into a constant
 * with fromString, and list the choices under one parent with forParent. The enum holds no mutable
 * state, since every value is fixed when the class loads. NONE is the neutral fallback that
 * fromString returns for anything it cannot match.
 */
package com.custom.townypolitics;

import java.util.ArrayList;
import java.util.List;

/**
 * Each constant passes its seven numbers in constructor order: deposit tax, crop growth, military
 * damage, upkeep multiplier, stability, recall threshold, referendum pass threshold. All seven are
 * doubles, so reordering the parameters would silently reassign every value. Each parent used here
 * gets three sub-ideologies, plus NONE under Ideology.NONE.
 */
public enum SubIdeology {
    // ── NONE ─────────────────────────────────────────────────────────────────
    NONE("None", Ideology.NONE, "No sub-ideology.",
            0, 0, 0, 1, 0, 0, 0),

    // ── COMMUNISM ────────────────────────────────────────────────────────────
    STALINISM("Stalinism", Ideology.COMMUNISM,
            "Centralized command economics and rapid militarization.",
            -5, 5, 10, 1.15, -10, 0, 0),
    MARXISM("Marxism", Ideology.COMMUNISM,
            "Worker ownership and international class solidarity.",
            -5, 0, 0, 1, 0, 0, 0),
    MAOISM("Maoism", Ideology.COMMUNISM,
            "Mass mobilization and agrarian reform.",
            -10, 15, 0, 1.1, -5, 0, 0),

    // ── SOCIALISM ────────────────────────────────────────────────────────────
    DEMOCRATIC_SOCIALISM("Democratic Socialism", Ideology.SOCIALISM,
            "Social ownership combined with democratic institutions.",
            -5, 5, 0, 1.1, 5, 0, 0),
    SOCIAL_DEMOCRACY("Social Democracy", Ideology.SOCIALISM,
            "A strong welfare state within a mixed economy.",
            0, 0, 0, 1.05, 10, 0, 0),
    MARKET_SOCIALISM("Market Socialism", Ideology.SOCIALISM,
            "Worker cooperatives operating through markets.",
            0, 5, 0, 0.95, 0, 0, 0),

    // ── ANARCHISM ────────────────────────────────────────────────────────────
    MUTUALISM("Mutualism", Ideology.ANARCHISM,
            "Voluntary exchange through mutual-credit associations.",
            -10, 0, 0, 0.85, -15, 0, 0),
    ANARCHO_COMMUNISM("Anarcho-Communism", Ideology.ANARCHISM,
            "Stateless communes based on common ownership.",
            -15, 10, 0, 0.9, -15, 0, 0),
    ANARCHO_SYNDICALISM("Anarcho-Syndicalism", Ideology.ANARCHISM,
            "Worker federations and trade unions as public institutions.",
            -15, 0, 5, 0.8, -20, 0, 0),

    // ── CONSERVATISM ─────────────────────────────────────────────────────────
    CHRISTIAN_DEMOCRACY("Christian Democracy", Ideology.CONSERVATISM,
            "Conservative government shaped by Christian social principles.",
            0, 0, 0, 0.8, 10, 0, 0),
    TRADITIONALISM("Traditionalism", Ideology.CONSERVATISM,
            "Preserving inherited institutions and social traditions.",
            0, 0, 0, 0.8, 5, 0, 0),
    PALINGENESIS("Palingenesis", Ideology.CONSERVATISM,
            "Renewal of the nation through discipline and restoration.",
            -5, 0, 5, 0.9, 0, 0, 0),

    // ── FASCISM ──────────────────────────────────────────────────────────────
    CORPORATISM("Corporatism", Ideology.FASCISM,
            "State coordination of guilds, industry, and labor.",
            5, 0, 5, 1.05, -5, 0, 0),
    NATIONAL_SYNDICALISM("National Syndicalism", Ideology.FASCISM,
            "A nationalist worker movement organized through syndicates.",
            0, 0, 10, 1.1, -5, 0, 0),
    THIRD_POSITION("Third Position", Ideology.FASCISM,
            "A third path between capitalism and socialism.",
            0, 0, 5, 1.0, 0, 0, 0),

    // ── ULTRANATIONALISM ─────────────────────────────────────────────────────
    NATIONALISM("Nationalism", Ideology.ULTRANATIONALISM,
            "Absolute priority for the sovereign nation.",
            5, 0, 10, 1.1, -10, 0, 0),
    IRREDENTISM("Irredentism", Ideology.ULTRANATIONALISM,
            "Reuniting territories considered historically national.",
            5, 0, 15, 1.15, -10, 0, 0),
    /**
     * Holds the highest military damage value (20) and the highest upkeep value (1.2) in the
     * table.
     */
    MILITARISM("Militarism", Ideology.ULTRANATIONALISM,
            "Military strength and readiness as primary state goals.",
            5, 0, 20, 1.2, -15, 0, 0),

    // ── LIBERALISM ───────────────────────────────────────────────────────────
    SOCIAL_LIBERALISM("Social Liberalism", Ideology.LIBERALISM,
            "Individual freedom supported by a social safety net.",
            0, 5, 0, 1.1, 5, 0, 0),
    /**
     * The only entry with a negative military damage value (-5).
     */
    CLASSICAL_LIBERALISM("Classical Liberalism", Ideology.LIBERALISM,
            "Limited government and free-market civil liberties.",
            -5, 0, -5, 0.9, 0, 0, 0),
    PROGRESSIVISM("Progressivism", Ideology.LIBERALISM,
            "Reform, scientific administration, and social advancement.",
            0, 10, 0, 1.05, 5, 0, 0),

    // ── REPUBLIC ─────────────────────────────────────────────────────────────
    CONSTITUTIONAL_REPUBLIC("Constitutional Republic", Ideology.REPUBLIC,
            "Representative government constrained by a written constitution.",
            0, 0, 0, 0.9, 5, 0, 0),
    PARLIAMENTARY_REPUBLIC("Parliamentary Republic", Ideology.REPUBLIC,
            "An elected legislature controls the executive.",
            0, 0, 0, 0.95, 5, 0, 0),
    FEDERAL_REPUBLIC("Federal Republic", Ideology.REPUBLIC,
            "Shared sovereignty between national and regional governments.",
            0, 0, 0, 0.95, 0, 5, 0),

    // ── DEMOCRACY ────────────────────────────────────────────────────────────
    LIBERAL_DEMOCRACY("Liberal Democracy", Ideology.DEMOCRACY,
            "Civil rights, competitive elections, and constitutional limits.",
            0, 0, 0, 1.0, 10, 0, 0),
    DIRECT_DEMOCRACY("Direct Democracy", Ideology.DEMOCRACY,
            "Citizens vote directly on major state decisions.",
            0, 0, 0, 1.0, 10, 0, 5),
    CONSTITUTIONAL_MONARCHY("Constitutional Monarchy", Ideology.DEMOCRACY,
            "A ceremonial crown constrained by democratic law.",
            0, 0, 0, 1.0, 5, 0, 0);

    /* ── Fields ─────────────────────────────────────────────────────────────── */
    private final String displayName;
    /**
     * forParent groups constants by comparing this field by identity.
     */
    private final Ideology parent;
    private final String description;
    /**
     * The modifiers are stored exactly as declared, and the enum applies none of them itself, so
     * their scale and effect come from the code that reads the getters.
     */
    private final double depositTaxDelta;
    private final double cropGrowthDelta;
    private final double militaryDamageDelta;
    /**
     * Unlike the other modifiers, NONE sets this to 1 rather than 0, and every constant keeps it
     * between 0.8 and 1.2, so it reads as a factor near one rather than an offset.
     */
    private final double upkeepMultiplierDelta;
    private final double stabilityModifierDelta;
    /**
     * Only FEDERAL_REPUBLIC sets a non-zero value (5); every other constant leaves it at 0.
     */
    private final double recallThresholdDelta;
    /**
     * Only DIRECT_DEMOCRACY sets a non-zero value (5).
     */
    private final double referendumPassThresholdDelta;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances;
     * arguments are copied one to one with no validation.
     */
    SubIdeology(String displayName, Ideology parent, String description,
            double depositTaxDelta, double cropGrowthDelta, double militaryDamageDelta,
            double upkeepMultiplierDelta, double stabilityModifierDelta,
            double recallThresholdDelta, double referendumPassThresholdDelta) {
        this.displayName = displayName;
        this.parent = parent;
        this.description = description;
        this.depositTaxDelta = depositTaxDelta;
        this.cropGrowthDelta = cropGrowthDelta;
        this.militaryDamageDelta = militaryDamageDelta;
        this.upkeepMultiplierDelta = upkeepMultiplierDelta;
        this.stabilityModifierDelta = stabilityModifierDelta;
        this.recallThresholdDelta = recallThresholdDelta;
        this.referendumPassThresholdDelta = referendumPassThresholdDelta;
    }

    /* ── Getters ────────────────────────────────────────────────────────────── */
    public String getDisplayName() {
        return displayName;
    }

    public Ideology getParent() {
        return parent;
    }

    public String getDescription() {
        return description;
    }

    public double getDepositTaxDelta() {
        return depositTaxDelta;
    }

    public double getCropGrowthDelta() {
        return cropGrowthDelta;
    }

    public double getMilitaryDamageDelta() {
        return militaryDamageDelta;
    }

    public double getUpkeepMultiplierDelta() {
        return upkeepMultiplierDelta;
    }

    public double getStabilityModifierDelta() {
        return stabilityModifierDelta;
    }

    public double getRecallThresholdDelta() {
        return recallThresholdDelta;
    }

    public double getReferendumPassThresholdDelta() {
        return referendumPassThresholdDelta;
    }

    /* ── Static helpers ─────────────────────────────────────────────────────── */

    /** Safe parser — returns NONE for blank, null, or unrecognised strings. */
    public static SubIdeology fromString(String raw) {
        // Null and empty input return NONE before toUpperCase is reached, which would otherwise
        // throw on null.
        if (raw == null || raw.isEmpty())
            return NONE;
        try {
            // Only spaces are rewritten: "Social Democracy" becomes SOCIAL_DEMOCRACY and matches,
            // and "stalinism" matches after upper-casing. A whitespace-only string such as " "
            // becomes "_" and falls to the catch.
            return SubIdeology.valueOf(raw.toUpperCase().replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for a name with no matching constant;
            // mapping it to NONE means callers never see the exception.
            return NONE;
        }
    }

    /** Returns all sub-ideologies that belong to the given parent ideology. */
    public static List<SubIdeology> forParent(Ideology parent) {
        // A new list is built on each call, so callers may change it freely; entries follow
        // declaration order, e.g. COMMUNISM yields STALINISM, MARXISM, MAOISM.
        List<SubIdeology> result = new ArrayList<>();
        for (SubIdeology sub : values()) {
            if (sub.parent == parent)
                result.add(sub);
        }
        // Returns an empty list, never null, when no constant has the given parent.
        return result;
    }
}
