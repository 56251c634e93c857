package com.custom.townypolitics;

import org.bukkit.Material;

/**
 * Defines all available national laws that a nation's leader can enact.
 * 
 * Enactment restrictions:
 *  - Some laws can only be enacted by Central-wing ideology nations.
 *  - Some laws require an active siege on one of the nation's towns.
 * 
 * The summed effects of all active laws are provided by LawManager.
 */
public enum NationalLaw {
    // ──────────────────────────────────────────────────────────
    // MARTIAL LAW — Suspends elections, but auto-revoked if no siege
    // ──────────────────────────────────────────────────────────
    MARTIAL_LAW(
        "Martial Law",
        Material.IRON_BARS,
        /* centralWingOnly    */ true,
        /* requiresActiveSiege*/ true,  // Auto-revoked when no siege is active
        /* stabilityModifier  */ 5.0,
        /* militaryDamage     */ 0.0,
        /* extraDepositTax    */ 0.0,
        /* upkeepMultiplier   */ 1.0,   // 1.0 = no change
        /* cropGrowthBonus    */ 0.0,
        /* blocksDissidents   */ false,
        "§aPros: §fSuspends elections during siege, +5% stability",
        "§cCons: §fCentral-Wing only; requires an active siege on your nation"
    ),

    // ──────────────────────────────────────────────────────────
    // DESPERATE MEASURES — -15% stability, +20% military (SiegeWar & PvP)
    // ──────────────────────────────────────────────────────────
    DESPERATE_MEASURES(
        "Desperate Measures",
        Material.BLAZE_POWDER,
        /* centralWingOnly    */ false,
        /* requiresActiveSiege*/ false,
        /* stabilityModifier  */ -15.0,
        /* militaryDamage     */ 20.0,
        /* extraDepositTax    */ 0.0,
        /* upkeepMultiplier   */ 1.0,
        /* cropGrowthBonus    */ 0.0,
        /* blocksDissidents   */ false,
        "§aPros: §f+20% SiegeWar & PvP military damage",
        "§cCons: §f-15% Nation Stability"
    ),

    // ──────────────────────────────────────────────────────────
    // WAR ECONOMY — -5% stability, +15% deposit tax on all deposits, -20% daily upkeep
    // ──────────────────────────────────────────────────────────
    WAR_ECONOMY(
        "War Economy",
        Material.GOLD_INGOT,
        /* centralWingOnly    */ false,
        /* requiresActiveSiege*/ false,
        /* stabilityModifier  */ -5.0,
        /* militaryDamage     */ 0.0,
        /* extraDepositTax    */ 15.0,
        /* upkeepMultiplier   */ 0.80,  // 20% discount on daily upkeep
        /* cropGrowthBonus    */ 0.0,
        /* blocksDissidents   */ false,
        "§aPros: §f-20% daily town & nation upkeep",
        "§cCons: §f+15% deposit tax on all deposits, -5% stability"
    ),

    // ──────────────────────────────────────────────────────────
    // FORCED CONSCRIPTION — -10% stability, +10% military (even unranked)
    // ──────────────────────────────────────────────────────────
    FORCED_CONSCRIPTION(
        "Forced Conscription",
        Material.IRON_CHESTPLATE,
        /* centralWingOnly    */ false,
        /* requiresActiveSiege*/ false,
        /* stabilityModifier  */ -10.0,
        /* militaryDamage     */ 10.0,
        /* extraDepositTax    */ 0.0,
        /* upkeepMultiplier   */ 1.05,  // +5% daily upkeep
        /* cropGrowthBonus    */ 0.0,
        /* blocksDissidents   */ false,
        "§aPros: §f+10% military damage for all citizens (even unranked)",
        "§cCons: §f-10% Nation Stability, +5% daily upkeep"
    ),

    // ──────────────────────────────────────────────────────────
    // AGRICULTURAL SUBSIDIES — +20% crop growth rate, +15% upkeep costs
    // ──────────────────────────────────────────────────────────
    AGRICULTURAL_SUBSIDIES(
        "Agricultural Subsidies",
        Material.GOLDEN_CARROT,
        /* centralWingOnly    */ false,
        /* requiresActiveSiege*/ false,
        /* stabilityModifier  */ 5.0,
        /* militaryDamage     */ 0.0,
        /* extraDepositTax    */ 0.0,
        /* upkeepMultiplier   */ 1.15,  // +15% daily upkeep
        /* cropGrowthBonus    */ 20.0,
        /* blocksDissidents   */ false,
        "§aPros: §f+20% crop growth rate across all towns, +5% stability",
        "§cCons: §f+15% daily town & nation upkeep"
    ),

    // ──────────────────────────────────────────────────────────
    // STATE CENSORSHIP — Blocks "Disapprove" votes, +10% upkeep costs
    // ──────────────────────────────────────────────────────────
    CENSORSHIP(
        "State Censorship",
        Material.WRITABLE_BOOK,
        /* centralWingOnly    */ false,
        /* requiresActiveSiege*/ false,
        /* stabilityModifier  */ 0.0,
        /* militaryDamage     */ 0.0,
        /* extraDepositTax    */ 5.0,
        /* upkeepMultiplier   */ 1.10,  // +10% daily upkeep
        /* cropGrowthBonus    */ 0.0,
        /* blocksDissidents   */ true,
        "§aPros: §fBlocks citizens from voting Disapprove while active",
        "§cCons: §f+10% daily upkeep, +5% deposit tax"
    );

    private final String displayName;
    private final Material icon;
    private final boolean centralWingOnly;
    private final boolean requiresActiveSiege;
    private final double stabilityModifier;
    private final double militaryDamageBonus;
    private final double extraDepositTax;
    private final double upkeepMultiplier;
    private final double cropGrowthBonus;
    private final boolean blocksDissidentVoting;
    private final String pros;
    private final String cons;

    NationalLaw(String displayName, Material icon,
                boolean centralWingOnly, boolean requiresActiveSiege,
                double stabilityModifier, double militaryDamageBonus,
                double extraDepositTax, double upkeepMultiplier,
                double cropGrowthBonus, boolean blocksDissidentVoting,
                String pros, String cons) {
        this.displayName = displayName;
        this.icon = icon;
        this.centralWingOnly = centralWingOnly;
        this.requiresActiveSiege = requiresActiveSiege;
        this.stabilityModifier = stabilityModifier;
        this.militaryDamageBonus = militaryDamageBonus;
        this.extraDepositTax = extraDepositTax;
        this.upkeepMultiplier = upkeepMultiplier;
        this.cropGrowthBonus = cropGrowthBonus;
        this.blocksDissidentVoting = blocksDissidentVoting;
        this.pros = pros;
        this.cons = cons;
    }

    // Getters
    public String getDisplayName() { return displayName; }
    public Material getIcon() { return icon; }
    public boolean isCentralWingOnly() { return centralWingOnly; }
    public boolean requiresActiveSiege() { return requiresActiveSiege; }
    public double getStabilityModifier() { return stabilityModifier; }
    public double getMilitaryDamageBonus() { return militaryDamageBonus; }
    public double getExtraDepositTax() { return extraDepositTax; }
    public double getUpkeepMultiplier() { return upkeepMultiplier; }
    public double getCropGrowthBonus() { return cropGrowthBonus; }
    public boolean blocksDissidentVoting() { return blocksDissidentVoting; }
    public String getPros() { return pros; }
    public String getCons() { return cons; }

    public static NationalLaw fromString(String name) {
        if (name == null) return null;
        try { return NationalLaw.valueOf(name.toUpperCase()); }
        catch (IllegalArgumentException e) { return null; }
    }
}
