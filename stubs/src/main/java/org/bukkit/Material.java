// Stand-in for the Paper/Bukkit API enum org.bukkit.Material (only the members RelishEconomy calls).
// Holds the materials the plug-in's code and bundled files name, plus a small set of common items for tries.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true),
    // blocks
    STONE(true), COBBLESTONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), GRAVEL(true), GLASS(true),
    OAK_LOG(true), OAK_PLANKS(true), OBSIDIAN(true), BEDROCK(true),
    COAL_ORE(true), IRON_ORE(true), GOLD_ORE(true), DIAMOND_ORE(true), EMERALD_ORE(true),
    IRON_BLOCK(true), GOLD_BLOCK(true), DIAMOND_BLOCK(true), EMERALD_BLOCK(true), REDSTONE_BLOCK(true),
    CHEST(true), ENDER_CHEST(true), CRAFTING_TABLE(true), FURNACE(true), HOPPER(true), ANVIL(true), LOOM(true),
    VAULT(true), SPAWNER(true), PLAYER_HEAD(true), SUNFLOWER(true), SUGAR_CANE(true), OAK_SIGN(16, true),
    BARRIER(true), STRUCTURE_VOID(true), JIGSAW(true), LIGHT(true), COMMAND_BLOCK(true),
    CHAIN_COMMAND_BLOCK(true), REPEATING_COMMAND_BLOCK(true),
    GLASS_PANE(true), WHITE_STAINED_GLASS_PANE(true), GRAY_STAINED_GLASS_PANE(true),
    BLACK_STAINED_GLASS_PANE(true), ORANGE_STAINED_GLASS_PANE(true), YELLOW_STAINED_GLASS_PANE(true),
    LIME_STAINED_GLASS_PANE(true), GREEN_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true),
    BLUE_STAINED_GLASS_PANE(true), LIGHT_BLUE_STAINED_GLASS_PANE(true), PURPLE_STAINED_GLASS_PANE(true),
    // items
    DIAMOND, EMERALD, IRON_INGOT, IRON_NUGGET, GOLD_INGOT, GOLD_NUGGET, NETHERITE_INGOT, COAL, REDSTONE,
    LAPIS_LAZULI, QUARTZ, AMETHYST_SHARD, NETHER_STAR, STICK, STRING, FEATHER, LEATHER, BONE, ROTTEN_FLESH,
    GUNPOWDER, SLIME_BALL, BLAZE_ROD, WHEAT, BREAD, APPLE, GOLDEN_APPLE, CARROT, POTATO, PAPER, BOOK,
    ARROW, CLOCK, COMPASS, NAME_TAG, LIME_DYE, RED_DYE, EXPERIENCE_BOTTLE, ZOMBIE_SPAWN_EGG,
    ENDER_PEARL(16), EGG(16), SNOWBALL(16),
    WRITABLE_BOOK(1), ENCHANTED_BOOK(1), KNOWLEDGE_BOOK(1), DEBUG_STICK(1), CARROT_ON_A_STICK(1),
    WOODEN_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1), IRON_PICKAXE(1), DIAMOND_PICKAXE(1),
    IRON_AXE(1), DIAMOND_AXE(1), BOW(1), FISHING_ROD(1);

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
