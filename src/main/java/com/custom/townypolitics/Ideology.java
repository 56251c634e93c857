/*
 * Fixed catalogue of national ideologies. Each constant carries a political wing, a menu icon
 * material, numeric effects on deposit tax, crop growth, military damage, upkeep and stability,
 * two rule flags, and pre-colored pros and cons text. fromString turns stored or typed text back
 * into a constant and falls back to NONE, which holds neutral values.
 */
package com.custom.townypolitics;

import org.bukkit.Material;

public enum Ideology {
    /**
     * Constructor arguments run in this order: name, wing, icon, deposit tax, crop growth bonus,
     * military damage bonus, upkeep multiplier, stability modifier, hasElections, canAlly, pros,
     * cons. Integer literals widen to double. The percentage-style values match the pros text; for
     * example, COMMUNISM's crop bonus of 15 is its "+15% crop growth". The upkeep multiplier is a
     * factor instead, so 1.1 means +10%.
     */
    COMMUNISM("Communism", Wing.LEFT, Material.WHEAT, 10, 15, 0, 1.1, 0, false, true,
            "§aPros: §f+15% crop growth rate", "§cCons: §f10% deposit tax, +10% upkeep, no elections"),
    SOCIALISM("Socialism", Wing.LEFT, Material.GOLDEN_APPLE, 5, 10, 0, 1.15, 5, false, true,
            "§aPros: §f+10% crop growth, +5% stability bonus", "§cCons: §f5% deposit tax, +15% daily upkeep"),
    ANARCHISM("Anarchism", Wing.LEFT, Material.TNT, 0, 0, 5, 0.9, -10, false, false,
            "§aPros: §f0% deposit tax, -10% upkeep, +5% PvP damage", "§cCons: §f-10% stability, cannot form nation alliances"),
    ULTRANATIONALISM("Ultranationalism", Wing.RIGHT, Material.NETHERITE_SWORD, 10, 0, 15, 1.1, -5, false, false,
            "§aPros: §f+15% military damage in combat", "§cCons: §f10% deposit tax, +10% upkeep, -5% stability, no alliances"),
    FASCISM("Fascism", Wing.RIGHT, Material.IRON_SWORD, 10, 0, 10, 1.05, -5, false, true,
            "§aPros: §f+10% military damage for ranked officers", "§cCons: §f10% deposit tax, +5% upkeep, -5% stability, no elections"),
    CONSERVATISM("Conservatism", Wing.RIGHT, Material.SHIELD, 5, 0, 0, 0.85, 5, false, true,
            "§aPros: §f-15% daily upkeep, +5% stability bonus", "§cCons: §f5% deposit tax, no crop/combat buffs"),
    /**
     * DEMOCRACY, LIBERALISM and REPUBLIC are the only constants with hasElections true; ANARCHISM
     * and ULTRANATIONALISM are the only ones with canAlly false.
     */
    DEMOCRACY("Democracy", Wing.CENTER, Material.LECTERN, 5, 0, 0, 1.0, 10, true, true,
            "§aPros: §fScheduled elections, +10% stability bonus", "§cCons: §f5% deposit tax"),
    LIBERALISM("Liberalism", Wing.CENTER, Material.EMERALD, 0, 5, -5, 1.1, 5, true, true,
            "§aPros: §f0% deposit tax, +5% crop growth, +5% stability", "§cCons: §f+10% daily upkeep, -5% military damage"),
    REPUBLIC("Republic", Wing.CENTER, Material.BELL, 5, 0, 5, 0.95, 5, true, true,
            "§aPros: §fElections, -5% upkeep, +5% military damage, +5% stability", "§cCons: §f5% deposit tax"),
    /**
     * Neutral default with zero bonuses, an upkeep factor of 1.0, no elections and alliances
     * allowed.
     */
    NONE("None", Wing.CENTER, Material.BARRIER, 0, 0, 0, 1.0, 0, false, true,
            "§7No active ideology.", "§7Select an ideology to gain national buffs.");

    /**
     * Sorts ideologies into three wings, each with a colored label for display.
     */
    public enum Wing {
        LEFT("§cLeft Wing"),
        CENTER("§bCentral Wing"),
        RIGHT("§6Right Wing");

        private final String displayName;

        Wing(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
    }

    private final String displayName;
    private final Wing wing;
    private final Material icon;
    private final double baseDepositTax;
    private final double cropGrowthBonus;
    private final double militaryDamageBonus;
    private final double upkeepMultiplier;
    private final double stabilityModifier;
    private final boolean hasElections;
    private final boolean canAlly;
    private final String pros;
    private final String cons;

    Ideology(String displayName, Wing wing, Material icon, double baseDepositTax, double cropGrowthBonus,
             double militaryDamageBonus, double upkeepMultiplier, double stabilityModifier,
             boolean hasElections, boolean canAlly, String pros, String cons) {
        this.displayName = displayName;
        this.wing = wing;
        this.icon = icon;
        this.baseDepositTax = baseDepositTax;
        this.cropGrowthBonus = cropGrowthBonus;
        this.militaryDamageBonus = militaryDamageBonus;
        this.upkeepMultiplier = upkeepMultiplier;
        this.stabilityModifier = stabilityModifier;
        this.hasElections = hasElections;
        this.canAlly = canAlly;
        this.pros = pros;
        this.cons = cons;
    }

    public String getDisplayName() { return displayName; }
    public Wing getWing() { return wing; }
    public Material getIcon() { return icon; }
    public double getBaseDepositTax() { return baseDepositTax; }
    public double getCropGrowthBonus() { return cropGrowthBonus; }
    public double getMilitaryDamageBonus() { return militaryDamageBonus; }
    public double getUpkeepMultiplier() { return upkeepMultiplier; }
    public double getStabilityModifier() { return stabilityModifier; }
    public boolean hasElections() { return hasElections; }
    public boolean canAlly() { return canAlly; }
    public String getPros() { return pros; }
    public String getCons() { return cons; }

    /**
     * Matches the constant name case-insensitively by upper-casing it, so "democracy" gives
     * DEMOCRACY. Null, or any text that is not a constant name such as "Democratic", yields NONE
     * instead of an exception.
     */
    public static Ideology fromString(String raw) {
        if (raw == null) return NONE;
        try {
            return Ideology.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
