/*
 * Maps block states to per-element contribution amounts. A static initializer fills an identity
 * map keyed by Block, holding one EnumMap per block. getContribution checks that table first, then
 * a fixed order of block tags, and returns an empty map when nothing matches. For explicit blocks,
 * callers receive the stored EnumMap instance itself rather than a copy.
 */
package com.syrobex.murimcraft.fengshui;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static map of blocks → per-element contribution values.
 *
 * Contribution values are design-level constants (not config).
 */
public final class BlockElementContribution {

    /** Block → map of element → contribution amount. */
    private static final Map<Block, Map<FengShuiElement, Float>> BLOCK_MAP = new IdentityHashMap<>();

    static {
        // --- Fire Element ---
        put(Blocks.LAVA, FengShuiElement.FIRE, 3.0f);
        put(Blocks.MAGMA_BLOCK, FengShuiElement.FIRE, 2.0f);
        put(Blocks.FIRE, FengShuiElement.FIRE, 1.5f);
        put(Blocks.SOUL_FIRE, FengShuiElement.FIRE, 1.0f);
        put(Blocks.CAMPFIRE, FengShuiElement.FIRE, 1.0f);
        put(Blocks.SOUL_CAMPFIRE, FengShuiElement.FIRE, 0.8f);
        put(Blocks.TORCH, FengShuiElement.FIRE, 0.3f);
        // Netherrack is listed explicitly, so it gets 0.5 fire instead of the 0.3 from the nether
        // base-stone tag fallback.
        put(Blocks.NETHERRACK, FengShuiElement.FIRE, 0.5f);
        put(Blocks.GLOWSTONE, FengShuiElement.FIRE, 0.5f);

        // --- Water Element ---
        put(Blocks.WATER, FengShuiElement.WATER, 0.5f);
        put(Blocks.ICE, FengShuiElement.WATER, 1.5f);
        put(Blocks.PACKED_ICE, FengShuiElement.WATER, 2.0f);
        put(Blocks.BLUE_ICE, FengShuiElement.WATER, 3.0f);
        put(Blocks.SNOW_BLOCK, FengShuiElement.WATER, 1.0f);
        put(Blocks.POWDER_SNOW, FengShuiElement.WATER, 1.5f);
        put(Blocks.FROSTED_ICE, FengShuiElement.WATER, 1.5f);

        // --- Wood Element ---
        put(Blocks.OAK_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.BIRCH_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.SPRUCE_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.JUNGLE_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.DARK_OAK_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.ACACIA_LOG, FengShuiElement.WOOD, 1.0f);
        // Logs listed here have the same 1.0 as the LOGS tag fallback; any other block in that tag
        // still receives 1.0 wood through the fallback.
        put(Blocks.CHERRY_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.MANGROVE_LOG, FengShuiElement.WOOD, 1.0f);
        put(Blocks.OAK_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.BIRCH_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.SPRUCE_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.JUNGLE_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.DARK_OAK_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.ACACIA_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.CHERRY_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.MANGROVE_LEAVES, FengShuiElement.WOOD, 0.3f);
        put(Blocks.BAMBOO_BLOCK, FengShuiElement.WOOD, 0.8f);

        // --- Metal Element ---
        put(Blocks.IRON_ORE, FengShuiElement.METAL, 2.0f);
        // Deepslate ores are listed explicitly so they can exceed their ore-tag fallback values;
        // this entry gives 2.5 instead of the tag's 2.0.
        put(Blocks.DEEPSLATE_IRON_ORE, FengShuiElement.METAL, 2.5f);
        put(Blocks.GOLD_ORE, FengShuiElement.METAL, 3.0f);
        put(Blocks.DEEPSLATE_GOLD_ORE, FengShuiElement.METAL, 3.5f);
        put(Blocks.COPPER_ORE, FengShuiElement.METAL, 2.0f);
        put(Blocks.DEEPSLATE_COPPER_ORE, FengShuiElement.METAL, 2.5f);
        put(Blocks.DIAMOND_ORE, FengShuiElement.METAL, 5.0f);
        put(Blocks.DEEPSLATE_DIAMOND_ORE, FengShuiElement.METAL, 5.0f);
        put(Blocks.EMERALD_ORE, FengShuiElement.METAL, 4.0f);
        put(Blocks.DEEPSLATE_EMERALD_ORE, FengShuiElement.METAL, 4.0f);
        put(Blocks.IRON_BLOCK, FengShuiElement.METAL, 4.0f);
        put(Blocks.GOLD_BLOCK, FengShuiElement.METAL, 5.0f);
        put(Blocks.DIAMOND_BLOCK, FengShuiElement.METAL, 8.0f);
        put(Blocks.COPPER_BLOCK, FengShuiElement.METAL, 3.0f);
        put(Blocks.ANVIL, FengShuiElement.METAL, 3.0f);
        put(Blocks.IRON_CHAIN, FengShuiElement.METAL, 1.0f);

        // --- Earth Element ---
        put(Blocks.STONE, FengShuiElement.EARTH, 0.1f);
        put(Blocks.DEEPSLATE, FengShuiElement.EARTH, 0.2f);
        put(Blocks.OBSIDIAN, FengShuiElement.EARTH, 2.0f);
        put(Blocks.CRYING_OBSIDIAN, FengShuiElement.EARTH, 2.5f);
        put(Blocks.CLAY, FengShuiElement.EARTH, 0.5f);
        put(Blocks.TERRACOTTA, FengShuiElement.EARTH, 0.5f);
        put(Blocks.MUD, FengShuiElement.EARTH, 0.3f);

        // --- Demonic (special) ---
        put(Blocks.SOUL_SAND, FengShuiElement.DEMONIC, 2.0f);
        put(Blocks.SOUL_SOIL, FengShuiElement.DEMONIC, 2.0f);
        put(Blocks.SCULK, FengShuiElement.DEMONIC, 1.5f);
        put(Blocks.SCULK_CATALYST, FengShuiElement.DEMONIC, 3.0f);
        put(Blocks.SCULK_SHRIEKER, FengShuiElement.DEMONIC, 4.0f);
        put(Blocks.SCULK_SENSOR, FengShuiElement.DEMONIC, 2.0f);
    }

    private BlockElementContribution() {}

    private static void put(Block block, FengShuiElement element, float value) {
        // Entries are grouped per block, so one block could carry several elements; repeating a
        // block-element pair overwrites the earlier value.
        BLOCK_MAP.computeIfAbsent(block, k -> new EnumMap<>(FengShuiElement.class))
                .put(element, value);
    }

    /**
     * Get the contribution map for a given block state, or empty if no contribution.
     * Uses the explicit block map first, falling back to tag-based lookup for common groups.
     */
    public static Map<FengShuiElement, Float> getContribution(BlockState state) {
        // Check explicit block map first
        Map<FengShuiElement, Float> direct = BLOCK_MAP.get(state.getBlock());
        // The explicit table wins over tags, so deepslate iron ore returns 2.5 metal rather than
        // the IRON_ORES tag's 2.0.
        if (direct != null) return direct;

        // Fall back to tag-based lookup for generic classes
        if (state.is(BlockTags.LOGS)) return Map.of(FengShuiElement.WOOD, 1.0f);
        if (state.is(BlockTags.LEAVES)) return Map.of(FengShuiElement.WOOD, 0.3f);
        // Coal ores have no explicit entry, so they get fire only through this tag.
        if (state.is(BlockTags.COAL_ORES)) return Map.of(FengShuiElement.FIRE, 1.0f);
        if (state.is(BlockTags.IRON_ORES)) return Map.of(FengShuiElement.METAL, 2.0f);
        if (state.is(BlockTags.GOLD_ORES)) return Map.of(FengShuiElement.METAL, 3.0f);
        if (state.is(BlockTags.COPPER_ORES)) return Map.of(FengShuiElement.METAL, 2.0f);
        if (state.is(BlockTags.DIAMOND_ORES)) return Map.of(FengShuiElement.METAL, 5.0f);
        if (state.is(BlockTags.EMERALD_ORES)) return Map.of(FengShuiElement.METAL, 4.0f);
        // Tags are tested in order and the first match wins, so a block in several tags gets only
        // the earliest one's value.
        if (state.is(BlockTags.BASE_STONE_OVERWORLD)) return Map.of(FengShuiElement.EARTH, 0.1f);
        if (state.is(BlockTags.BASE_STONE_NETHER)) return Map.of(FengShuiElement.FIRE, 0.3f);
        // Ice blocks listed explicitly are caught earlier; this gives 1.5 water to any other block
        // in the tag.
        if (state.is(BlockTags.ICE)) return Map.of(FengShuiElement.WATER, 1.5f);

        // hasContribution treats this empty result as no contribution.
        return Map.of();
    }

    /** Returns true if this block state contributes to any element. */
    public static boolean hasContribution(BlockState state) {
        // Runs the full lookup, including the tag fallbacks, on every call.
        return !getContribution(state).isEmpty();
    }
}
