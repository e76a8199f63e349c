// Stand-in for the Paper/Bukkit API enum org.bukkit.Material (only the members RelishEconomy calls).
// Holds the materials the plug-in's code and bundled files name, plus a small set of common items for tries.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true),
    // blocks
    STONE(true), COBBLESTONE(true), DIRT(true), SAND(true), GRAVEL(true), GLASS(true),
    OAK_LOG(true), OAK_PLANKS(true), OBSIDIAN(true), BEDROCK(true),
    COAL_ORE(true), IRON_ORE(true), GOLD_ORE(true), DIAMOND_ORE(true), EMERALD_ORE(true),
    IRON_BLOCK(true), GOLD_BLOCK(true), DIAMOND_BLOCK(true), EMERALD_BLOCK(true), REDSTONE_BLOCK(true),
    CHEST(true), HOPPER(true), LOOM(true), VAULT(true), SPAWNER(true), PLAYER_HEAD(true), OAK_SIGN(16, true),
    BARRIER(true), STRUCTURE_VOID(true), JIGSAW(true), LIGHT(true), COMMAND_BLOCK(true),
    GLASS_PANE(true), GRAY_STAINED_GLASS_PANE(true), ORANGE_STAINED_GLASS_PANE(true),
    LIME_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true),
    // items
    DIAMOND, EMERALD, IRON_INGOT, IRON_NUGGET, GOLD_INGOT, GOLD_NUGGET, COAL, REDSTONE,
    LAPIS_LAZULI, QUARTZ, AMETHYST_SHARD, NETHER_STAR, STICK, STRING, FEATHER,
    BLAZE_ROD, WHEAT, BREAD, APPLE, PAPER, BOOK, ARROW, CLOCK, COMPASS, NAME_TAG,
    ENDER_PEARL(16), KNOWLEDGE_BOOK(1), DEBUG_STICK(1), CARROT_ON_A_STICK(1), DIAMOND_SWORD(1);

    private final int maxStackSize;
    private final boolean block;

    Material() {
        this(64, false);
    }

    Material(int maxStackSize) {
        this(maxStackSize, false);
    }

    Material(boolean block) {
        this(64, block);
    }

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** The material named NAME or minecraft:name, any case, surrounding spaces ignored; null when there is none. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String s = name.trim().toUpperCase(Locale.ROOT);
        if (s.startsWith("MINECRAFT:")) s = s.substring("MINECRAFT:".length());
        s = s.replace(' ', '_');
        try {
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
