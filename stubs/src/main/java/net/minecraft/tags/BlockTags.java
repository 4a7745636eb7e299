// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** The tags the mod names (their members come from data files; the stand-in has none). */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CANDLES = create("candles");
    public static final TagKey<Block> CAULDRONS = create("cauldrons");
    public static final TagKey<Block> COAL_ORES = create("coal_ores");
    public static final TagKey<Block> COPPER_ORES = create("copper_ores");
    public static final TagKey<Block> DIAMOND_ORES = create("diamond_ores");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> EMERALD_ORES = create("emerald_ores");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> GOLD_ORES = create("gold_ores");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable_with_pickaxe");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> WOOL_CARPETS = create("wool_carpets");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
