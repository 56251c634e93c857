// Stand-in for Bukkit's Material: the materials the plug-in and the console name.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, OAK_PLANKS, OAK_SIGN, OAK_WALL_SIGN, BARREL, FURNACE, HOPPER,
    WHEAT, CARROTS, POTATOES, BEETROOTS,
    ARROW, BARRIER, BEACON, BELL, BLAZE_POWDER, BOOK, CHEST, CLOCK, COMMAND_BLOCK, COMPARATOR, COMPASS,
    DIAMOND, EMERALD, EMERALD_BLOCK, ENCHANTED_BOOK, ENDER_CHEST, ENDER_PEARL, END_CRYSTAL, GOLDEN_APPLE,
    GOLDEN_CARROT, GOLD_BLOCK, GOLD_INGOT, GREEN_CONCRETE, GREEN_DYE, IRON_BARS, IRON_CHESTPLATE,
    IRON_SWORD, LECTERN, LIME_WOOL, MAP, NETHERITE_BLOCK, NETHERITE_SWORD, NETHER_STAR, ORANGE_CONCRETE,
    PAPER, PLAYER_HEAD, RAIL, REDSTONE, REDSTONE_BLOCK, RED_BANNER, RED_CONCRETE, RED_DYE, RED_WOOL,
    SHIELD, SPYGLASS, TNT, WATER_BUCKET, WHITE_BANNER, WRITABLE_BOOK, WRITTEN_BOOK;

    /** The material of that name, as Bukkit matches it (any case, "minecraft:" or spaces allowed), or null. */
    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        for (Material m : values()) if (m.name().equals(filtered)) return m;
        return null;
    }
}
