// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names: plain blocks of the right kind, each with its id. */
public class Blocks {
    /**
     * The game's air is its own air block class and also has no loot table; here it is a plain
     * Block without noLootTable.
     */
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air().noCollision().replaceable());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final LeavesBlock ACACIA_LEAVES = register("acacia_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock ACACIA_LOG = register("acacia_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    /**
     * Flowers here get no stew effect and a zero duration, where the game passes each flower its
     * own suspicious stew effect and length.
     */
    public static final FlowerBlock ALLIUM = register("allium", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's ancient debris has strength 30 and resistance 1200 and needs a tool; here it
     * breaks at 1.0 like a soft block.
     */
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block ANDESITE = register("andesite", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock ANDESITE_SLAB = register("andesite_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final AnvilBlock ANVIL = register("anvil", AnvilBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block AZALEA = register("azalea", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final LeavesBlock AZALEA_LEAVES = register("azalea_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final FlowerBlock AZURE_BLUET = register("azure_bluet", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    /**
     * The game's bamboo grows on random ticks; this entry does not ask for random ticks.
     */
    public static final BambooStalkBlock BAMBOO = register("bamboo", BambooStalkBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final RotatedPillarBlock BAMBOO_BLOCK = register("bamboo_block", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final FenceBlock BAMBOO_FENCE = register("bamboo_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final SlabBlock BAMBOO_MOSAIC_SLAB = register("bamboo_mosaic_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final BarrelBlock BARREL = register("barrel", BarrelBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block BARRIER = register("barrier", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final RotatedPillarBlock BASALT = register("basalt", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block BEDROCK = register("bedrock", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final BeetrootBlock BEETROOTS = register("beetroots", BeetrootBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    /**
     * This and many other blocks the game builds from their own classes, such as the brewing
     * stand, hopper, fire and sugar cane, are plain Block here, so they have none of their special
     * behaviour or state properties.
     */
    public static final Block BELL = register("bell", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final RotatedPillarBlock BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", RotatedPillarBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final LeavesBlock BIRCH_LEAVES = register("birch_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock BIRCH_LOG = register("birch_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final SlabBlock BIRCH_SLAB = register("birch_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block BLACKSTONE = register("blackstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock BLACKSTONE_SLAB = register("blackstone_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * Every stair here takes stone's default state as its base, wooden and brick ones included;
     * the game passes the matching full block's state, such as blackstone's for these stairs.
     */
    public static final StairBlock BLACKSTONE_STAIRS = register("blackstone_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock BLACKSTONE_WALL = register("blackstone_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final AbstractFurnaceBlock BLAST_FURNACE = register("blast_furnace", AbstractFurnaceBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's blue ice is very slippery (friction 0.989) with strength 2.8; this entry sets no
     * friction and uses strength 1.0.
     */
    public static final Block BLUE_ICE = register("blue_ice", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final FlowerBlock BLUE_ORCHID = register("blue_orchid", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block BOOKSHELF = register("bookshelf", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block BREWING_STAND = register("brewing_stand", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block BRICKS = register("bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final BubbleColumnBlock BUBBLE_COLUMN = register("bubble_column", BubbleColumnBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block BUSH = register("bush", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block CALCITE = register("calcite", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final CampfireBlock CAMPFIRE = register("campfire", p -> new CampfireBlock(true, 1, p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final CandleBlock CANDLE = register("candle", CandleBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game builds carrots, potatoes and the torchflower crop from their own crop classes with
     * their own seeds; all three are plain CropBlock here, sharing wheat's behaviour.
     */
    public static final CropBlock CARROTS = register("carrots", CropBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final AbstractCauldronBlock CAULDRON = register("cauldron", p -> new AbstractCauldronBlock(p, net.minecraft.core.cauldron.CauldronInteraction.EMPTY), BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block CAVE_AIR = register("cave_air", Block::new, BlockBehaviour.Properties.of().air().noCollision().replaceable());
    public static final Block CAVE_VINES = register("cave_vines", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final LeavesBlock CHERRY_LEAVES = register("cherry_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock CHERRY_LOG = register("cherry_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final ChestBlock CHEST = register("chest", ChestBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CHISELED_TUFF = register("chiseled_tuff", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CHORUS_FLOWER = register("chorus_flower", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block CHORUS_PLANT = register("chorus_plant", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block CLAY = register("clay", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block COAL_BLOCK = register("coal_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's stone ores take strength 3.0 with resistance 3.0 and its deepslate ores 4.5 with
     * 3.0; every ore here uses 3.0 with 6.0.
     */
    public static final Block COAL_ORE = register("coal_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The game's cobblestone and its slab, stairs and wall have strength 2.0; here they share
     * stone's 1.5.
     */
    public static final Block COBBLESTONE = register("cobblestone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock COBBLESTONE_SLAB = register("cobblestone_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock COBBLESTONE_STAIRS = register("cobblestone_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock COBBLESTONE_WALL = register("cobblestone_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block COBWEB = register("cobweb", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block COMMAND_BLOCK = register("command_block", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block COMPOSTER = register("composter", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block COPPER_BLOCK = register("copper_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block COPPER_ORE = register("copper_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final FlowerBlock CORNFLOWER = register("cornflower", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final FenceBlock CRIMSON_FENCE = register("crimson_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final RotatedPillarBlock CRIMSON_HYPHAE = register("crimson_hyphae", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block CRIMSON_ROOTS = register("crimson_roots", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final SlabBlock CRIMSON_SLAB = register("crimson_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final StairBlock CRIMSON_STAIRS = register("crimson_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final RotatedPillarBlock CRIMSON_STEM = register("crimson_stem", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, BlockBehaviour.Properties.of().strength(50.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final FlowerBlock DANDELION = register("dandelion", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    /**
     * Doors here get a null block set type, where the game passes one such as dark oak or iron
     * that sets their sounds and whether a hand can open them.
     */
    public static final DoorBlock DARK_OAK_DOOR = register("dark_oak_door", p -> new DoorBlock(null, p), BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final FenceBlock DARK_OAK_FENCE = register("dark_oak_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final LeavesBlock DARK_OAK_LEAVES = register("dark_oak_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock DARK_OAK_LOG = register("dark_oak_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block DARK_OAK_PRESSURE_PLATE = register("dark_oak_pressure_plate", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final SlabBlock DARK_OAK_SLAB = register("dark_oak_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final StairBlock DARK_OAK_STAIRS = register("dark_oak_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block DARK_PRISMARINE = register("dark_prismarine", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEAD_BUSH = register("dead_bush", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block DECORATED_POT = register("decorated_pot", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's deepslate has strength 3.0 and cobbled deepslate 3.5; both use stone's 1.5 here.
     */
    public static final Block DEEPSLATE = register("deepslate", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock DEEPSLATE_BRICK_SLAB = register("deepslate_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock DEEPSLATE_BRICK_STAIRS = register("deepslate_brick_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock DEEPSLATE_TILE_STAIRS = register("deepslate_tile_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The game's diamond and iron blocks take strength 5.0 with resistance 6.0 and need a tool;
     * both are 1.0 here with no tool needed.
     */
    public static final Block DIAMOND_BLOCK = register("diamond_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DIORITE = register("diorite", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock DIORITE_WALL = register("diorite_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block DIRT = register("dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block DISPENSER = register("dispenser", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block EMERALD_ORE = register("emerald_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block END_PORTAL = register("end_portal", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable().noCollision());
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block END_ROD = register("end_rod", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's end stone has strength 3.0 and resistance 9.0; here it uses stone's 1.5 and 6.0.
     */
    public static final Block END_STONE = register("end_stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The game's farmland has strength 0.6 and random ticks; this entry uses 0.5 and asks for no
     * random ticks.
     */
    public static final FarmlandBlock FARMLAND = register("farmland", FarmlandBlock::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block FERN = register("fern", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block FIRE = register("fire", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final LeavesBlock FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final Block FLOWER_POT = register("flower_pot", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block FROSTED_ICE = register("frosted_ice", Block::new, BlockBehaviour.Properties.of().strength(0.3F).noOcclusion());
    public static final FurnaceBlock FURNACE = register("furnace", FurnaceBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The game's glass uses the glass sound; this entry sets no sound.
     */
    public static final Block GLASS = register("glass", Block::new, BlockBehaviour.Properties.of().strength(0.3F).noOcclusion());
    /**
     * The game's glowstone gives light 15, has strength 0.3 with a glass sound and needs no tool;
     * here it is built like stone and gives no light.
     */
    public static final Block GLOWSTONE = register("glowstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block GLOW_LICHEN = register("glow_lichen", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block GOLD_ORE = register("gold_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block GRANITE = register("granite", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock GRANITE_SLAB = register("granite_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The game's grass block has strength 0.6 and random ticks; this entry uses 0.5 and asks for
     * no random ticks.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRASS));
    public static final Block GRAVEL = register("gravel", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final GrindstoneBlock GRINDSTONE = register("grindstone", GrindstoneBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block HANGING_ROOTS = register("hanging_roots", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final RotatedPillarBlock HAY_BLOCK = register("hay_block", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block HOPPER = register("hopper", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's ice is slippery (friction 0.98) with strength 0.5 and random ticks; this entry
     * sets no friction or random ticks and uses 0.3.
     */
    public static final Block ICE = register("ice", Block::new, BlockBehaviour.Properties.of().strength(0.3F).noOcclusion());
    public static final Block INFESTED_CRACKED_STONE_BRICKS = register("infested_cracked_stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block INFESTED_STONE_BRICKS = register("infested_stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final IronBarsBlock IRON_BARS = register("iron_bars", IronBarsBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block IRON_BLOCK = register("iron_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final ChainBlock IRON_CHAIN = register("iron_chain", ChainBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final DoorBlock IRON_DOOR = register("iron_door", p -> new DoorBlock(null, p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block IRON_ORE = register("iron_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final JigsawBlock JIGSAW = register("jigsaw", JigsawBlock::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final FenceBlock JUNGLE_FENCE = register("jungle_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    /**
     * Fence gates get a null wood type here, where the game passes one that sets their open and
     * close sounds.
     */
    public static final FenceGateBlock JUNGLE_FENCE_GATE = register("jungle_fence_gate", p -> new FenceGateBlock(null, p), BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final LeavesBlock JUNGLE_LEAVES = register("jungle_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock JUNGLE_LOG = register("jungle_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block JUNGLE_PLANKS = register("jungle_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block KELP = register("kelp", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block KELP_PLANT = register("kelp_plant", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final LadderBlock LADDER = register("ladder", LadderBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final LanternBlock LANTERN = register("lantern", LanternBlock::new, BlockBehaviour.Properties.of().strength(1.0F).lightLevel(s -> 15));
    public static final DoublePlantBlock LARGE_FERN = register("large_fern", DoublePlantBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    /**
     * The game's lava also gives light 15 and has no loot table; this entry sets neither.
     */
    public static final LiquidBlock LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), BlockBehaviour.Properties.of().noCollision().replaceable().liquid().strength(100.0F));
    public static final FlowerBedBlock LEAF_LITTER = register("leaf_litter", FlowerBedBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final LecternBlock LECTERN = register("lectern", LecternBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's light block cannot be broken by hand (strength -1), has no loot table and gives
     * light by its level; this entry is instantly breakable and sets none of that.
     */
    public static final LightBlock LIGHT = register("light", LightBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final FlowerBlock LILY_OF_THE_VALLEY = register("lily_of_the_valley", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block LILY_PAD = register("lily_pad", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final LoomBlock LOOM = register("loom", LoomBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final LeavesBlock MANGROVE_LEAVES = register("mangrove_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock MANGROVE_LOG = register("mangrove_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final SlabBlock MANGROVE_SLAB = register("mangrove_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock MOSSY_COBBLESTONE_SLAB = register("mossy_cobblestone_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock MOSSY_STONE_BRICK_SLAB = register("mossy_stone_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock MOSSY_STONE_BRICK_STAIRS = register("mossy_stone_brick_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRASS));
    public static final CarpetBlock MOSS_CARPET = register("moss_carpet", CarpetBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block MUD = register("mud", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block MUD_BRICKS = register("mud_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock MUD_BRICK_SLAB = register("mud_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock MUD_BRICK_STAIRS = register("mud_brick_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock MUD_BRICK_WALL = register("mud_brick_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block MYCELIUM = register("mycelium", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRASS));
    /**
     * The game's netherrack has strength 0.4; here it uses stone's 1.5.
     */
    public static final Block NETHERRACK = register("netherrack", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block NETHER_BRICKS = register("nether_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final FenceBlock NETHER_BRICK_FENCE = register("nether_brick_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock NETHER_BRICK_SLAB = register("nether_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final NetherPortalBlock NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable().noCollision());
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Block::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block NETHER_SPROUTS = register("nether_sprouts", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final FenceBlock OAK_FENCE = register("oak_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final FenceGateBlock OAK_FENCE_GATE = register("oak_fence_gate", p -> new FenceGateBlock(null, p), BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final LeavesBlock OAK_LEAVES = register("oak_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock OAK_LOG = register("oak_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    /**
     * The game's sapling takes a tree grower for the tree it becomes; this one is built from its
     * properties alone.
     */
    public static final SaplingBlock OAK_SAPLING = register("oak_sapling", SaplingBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    public static final StairBlock OAK_STAIRS = register("oak_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final RotatedPillarBlock OAK_WOOD = register("oak_wood", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    /**
     * The game gives obsidian and crying obsidian resistance 1200; here both have stone's 6.0.
     */
    public static final Block OBSIDIAN = register("obsidian", Block::new, BlockBehaviour.Properties.of().strength(50.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final FlowerBlock OXEYE_DAISY = register("oxeye_daisy", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    /**
     * The game's packed ice is slippery (friction 0.98) with strength 0.5; this entry sets no
     * friction.
     */
    public static final Block PACKED_ICE = register("packed_ice", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block PACKED_MUD = register("packed_mud", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final DoublePlantBlock PEONY = register("peony", DoublePlantBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final FlowerBedBlock PINK_PETALS = register("pink_petals", FlowerBedBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block PODZOL = register("podzol", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRASS));
    public static final PointedDripstoneBlock POINTED_DRIPSTONE = register("pointed_dripstone", PointedDripstoneBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock POLISHED_ANDESITE_SLAB = register("polished_andesite_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock POLISHED_ANDESITE_STAIRS = register("polished_andesite_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final RotatedPillarBlock POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock POLISHED_BLACKSTONE_BRICK_STAIRS = register("polished_blackstone_brick_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock POLISHED_BLACKSTONE_BRICK_WALL = register("polished_blackstone_brick_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock POLISHED_BLACKSTONE_SLAB = register("polished_blackstone_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock POLISHED_BLACKSTONE_WALL = register("polished_blackstone_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block POLISHED_DIORITE = register("polished_diorite", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock POLISHED_DIORITE_STAIRS = register("polished_diorite_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block POLISHED_TUFF = register("polished_tuff", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final FlowerBlock POPPY = register("poppy", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final CropBlock POTATOES = register("potatoes", CropBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    public static final Block POTTED_BAMBOO = register("potted_bamboo", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block POTTED_DEAD_BUSH = register("potted_dead_bush", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block POTTED_FLOWERING_AZALEA = register("potted_flowering_azalea", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block PRISMARINE = register("prismarine", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock PRISMARINE_BRICK_SLAB = register("prismarine_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock PRISMARINE_BRICK_STAIRS = register("prismarine_brick_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock PRISMARINE_WALL = register("prismarine_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block PURPUR_BLOCK = register("purpur_block", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final RotatedPillarBlock PURPUR_PILLAR = register("purpur_pillar", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final RotatedPillarBlock QUARTZ_PILLAR = register("quartz_pillar", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock QUARTZ_SLAB = register("quartz_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock QUARTZ_STAIRS = register("quartz_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block RED_MUSHROOM = register("red_mushroom", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock RED_NETHER_BRICK_SLAB = register("red_nether_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block RED_SAND = register("red_sand", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.SAND));
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block SAND = register("sand", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.SAND));
    public static final Block SANDSTONE = register("sandstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block SCAFFOLDING = register("scaffolding", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SCULK = register("sculk", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SCULK_SENSOR = register("sculk_sensor", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SEAGRASS = register("seagrass", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    /**
     * The game's sea lantern gives light 15 with strength 0.3 and a glass sound; here it gives no
     * light.
     */
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SEA_PICKLE = register("sea_pickle", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block SHORT_GRASS = register("short_grass", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final AbstractFurnaceBlock SMOKER = register("smoker", AbstractFurnaceBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock SMOOTH_QUARTZ_STAIRS = register("smooth_quartz_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock SMOOTH_STONE_SLAB = register("smooth_stone_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SnowLayerBlock SNOW = register("snow", SnowLayerBlock::new, BlockBehaviour.Properties.of().replaceable().strength(0.1F));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's soul campfire is built with false and 2 where the regular one has true and 1;
     * here it copies the regular campfire's values.
     */
    public static final CampfireBlock SOUL_CAMPFIRE = register("soul_campfire", p -> new CampfireBlock(true, 1, p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    /**
     * The game's soul lantern gives light 10; this entry sets no light level.
     */
    public static final LanternBlock SOUL_LANTERN = register("soul_lantern", LanternBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's soul sand slows anything on it with a speed factor of 0.4; this entry sets no
     * speed factor.
     */
    public static final Block SOUL_SAND = register("soul_sand", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.SAND));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, BlockBehaviour.Properties.of().strength(0.5F));
    /**
     * The game's soul wall torch gives light 10; this entry sets no light level.
     */
    public static final WallTorchBlock SOUL_WALL_TORCH = register("soul_wall_torch", WallTorchBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block SPAWNER = register("spawner", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block SPORE_BLOSSOM = register("spore_blossom", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final FenceBlock SPRUCE_FENCE = register("spruce_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final LeavesBlock SPRUCE_LEAVES = register("spruce_leaves", p -> new LeavesBlock(0.01F, p), BlockBehaviour.Properties.of().strength(0.2F).noOcclusion().randomTicks().sound(SoundType.GRASS));
    public static final RotatedPillarBlock SPRUCE_LOG = register("spruce_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final SlabBlock SPRUCE_SLAB = register("spruce_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final StairBlock SPRUCE_STAIRS = register("spruce_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * Trapdoors get a null block set type here, where the game passes one such as spruce or
     * warped.
     */
    public static final TrapDoorBlock SPRUCE_TRAPDOOR = register("spruce_trapdoor", p -> new TrapDoorBlock(null, p), BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final StonecutterBlock STONECUTTER = register("stonecutter", StonecutterBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock STONE_BRICK_SLAB = register("stone_brick_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final StairBlock STONE_BRICK_STAIRS = register("stone_brick_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final WallBlock STONE_BRICK_WALL = register("stone_brick_wall", WallBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock STONE_SLAB = register("stone_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final RotatedPillarBlock STRIPPED_CRIMSON_HYPHAE = register("stripped_crimson_hyphae", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_CRIMSON_STEM = register("stripped_crimson_stem", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_DARK_OAK_WOOD = register("stripped_dark_oak_wood", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_JUNGLE_LOG = register("stripped_jungle_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_WARPED_HYPHAE = register("stripped_warped_hyphae", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final RotatedPillarBlock STRIPPED_WARPED_STEM = register("stripped_warped_stem", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block STRUCTURE_BLOCK = register("structure_block", Block::new, BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block SUGAR_CANE = register("sugar_cane", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final DoublePlantBlock SUNFLOWER = register("sunflower", DoublePlantBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final SweetBerryBushBlock SWEET_BERRY_BUSH = register("sweet_berry_bush", SweetBerryBushBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    public static final DoublePlantBlock TALL_GRASS = register("tall_grass", DoublePlantBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final DoublePlantBlock TALL_SEAGRASS = register("tall_seagrass", DoublePlantBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final Block TARGET = register("target", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block TERRACOTTA = register("terracotta", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * The game's torch is its own torch class and gives light 14; here it is a plain Block with no
     * light.
     */
    public static final Block TORCH = register("torch", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final FlowerBlock TORCHFLOWER = register("torchflower", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final CropBlock TORCHFLOWER_CROP = register("torchflower_crop", CropBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    public static final Block TUFF = register("tuff", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block TUFF_BRICKS = register("tuff_bricks", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final SlabBlock TUFF_SLAB = register("tuff_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final Block TWISTING_VINES = register("twisting_vines", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final VineBlock VINE = register("vine", VineBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final FenceBlock WARPED_FENCE = register("warped_fence", FenceBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block WARPED_FUNGUS = register("warped_fungus", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final RotatedPillarBlock WARPED_HYPHAE = register("warped_hyphae", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block WARPED_NYLIUM = register("warped_nylium", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block WARPED_PLANKS = register("warped_planks", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block WARPED_ROOTS = register("warped_roots", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak().replaceable());
    public static final SlabBlock WARPED_SLAB = register("warped_slab", SlabBlock::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final StairBlock WARPED_STAIRS = register("warped_stairs", p -> new StairBlock(STONE.defaultBlockState(), p), BlockBehaviour.Properties.of().strength(1.0F));
    public static final RotatedPillarBlock WARPED_STEM = register("warped_stem", RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final TrapDoorBlock WARPED_TRAPDOOR = register("warped_trapdoor", p -> new TrapDoorBlock(null, p), BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    /**
     * The game's water also has no loot table; this entry does not set noLootTable.
     */
    public static final LiquidBlock WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), BlockBehaviour.Properties.of().noCollision().replaceable().liquid().strength(100.0F));
    public static final LayeredCauldronBlock WATER_CAULDRON = register("water_cauldron", p -> new LayeredCauldronBlock(p, net.minecraft.core.cauldron.CauldronInteraction.WATER), BlockBehaviour.Properties.of().strength(1.0F));
    public static final Block WEEPING_VINES = register("weeping_vines", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", Block::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final CropBlock WHEAT = register("wheat", CropBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak().randomTicks());
    public static final FlowerBedBlock WILDFLOWERS = register("wildflowers", FlowerBedBlock::new, BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final FlowerBlock WITHER_ROSE = register("wither_rose", p -> new FlowerBlock(null, 0.0F, p), BlockBehaviour.Properties.of().noCollision().instabreak());
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", Block::new, BlockBehaviour.Properties.of().strength(1.0F));
    public static final Dyed<AbstractBannerBlock> BANNER = new Dyed<>("banner", (c, p) -> new AbstractBannerBlock(c, p), () -> BlockBehaviour.Properties.of().strength(0.8F).noCollision());
    /**
     * The game's beds have strength 0.2; every colour here uses 0.8.
     */
    public static final Dyed<BedBlock> BED = new Dyed<>("bed", (c, p) -> new BedBlock(c, p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    /**
     * The game's carpets have strength 0.1; every colour here uses 0.8.
     */
    public static final Dyed<CarpetBlock> CARPET = new Dyed<>("carpet", (c, p) -> new CarpetBlock(p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    /**
     * The game's concrete has strength 1.8 and needs a tool; every colour here uses 0.8 with no
     * tool needed.
     */
    public static final Dyed<Block> CONCRETE = new Dyed<>("concrete", (c, p) -> new Block(p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    /**
     * Ids built from this suffix read like red_dyed_candle, where the game's candles are named
     * like red_candle.
     */
    public static final Dyed<CandleBlock> DYED_CANDLE = new Dyed<>("dyed_candle", (c, p) -> new CandleBlock(p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    /**
     * Ids built from this suffix read like red_dyed_terracotta, where the game's blocks are named
     * like red_terracotta; they still end in terracotta, so the TERRACOTTA tag below picks them
     * up.
     */
    public static final Dyed<Block> DYED_TERRACOTTA = new Dyed<>("dyed_terracotta", (c, p) -> new Block(p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    public static final Dyed<Block> GLAZED_TERRACOTTA = new Dyed<>("glazed_terracotta", (c, p) -> new Block(p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    public static final Dyed<Block> STAINED_GLASS = new Dyed<>("stained_glass", (c, p) -> new Block(p), () -> BlockBehaviour.Properties.of().strength(0.8F).noOcclusion());
    public static final Dyed<IronBarsBlock> STAINED_GLASS_PANE = new Dyed<>("stained_glass_pane", (c, p) -> new IronBarsBlock(p), () -> BlockBehaviour.Properties.of().strength(0.8F).noOcclusion());
    public static final Dyed<WallBannerBlock> WALL_BANNER = new Dyed<>("wall_banner", (c, p) -> new WallBannerBlock(c, p), () -> BlockBehaviour.Properties.of().strength(0.8F).noCollision());
    public static final Dyed<Block> WOOL = new Dyed<>("wool", (c, p) -> new Block(p), () -> BlockBehaviour.Properties.of().strength(0.8F));
    public static final Block BLACK_CONCRETE = CONCRETE.black();
    public static final Block BLUE_CONCRETE = CONCRETE.blue();
    public static final Block BROWN_CONCRETE = CONCRETE.brown();
    public static final Block CYAN_CONCRETE = CONCRETE.cyan();
    public static final Block GRAY_CONCRETE = CONCRETE.gray();
    public static final Block GREEN_CONCRETE = CONCRETE.green();
    public static final Block LIGHT_BLUE_CONCRETE = CONCRETE.lightBlue();
    public static final Block LIGHT_GRAY_CONCRETE = CONCRETE.lightGray();
    public static final Block LIME_CONCRETE = CONCRETE.lime();
    public static final Block MAGENTA_CONCRETE = CONCRETE.magenta();
    public static final Block ORANGE_CONCRETE = CONCRETE.orange();
    public static final Block PINK_CONCRETE = CONCRETE.pink();
    public static final Block PURPLE_CONCRETE = CONCRETE.purple();
    public static final AbstractBannerBlock RED_BANNER = BANNER.red();
    public static final BedBlock RED_BED = BED.red();
    public static final Block RED_CONCRETE = CONCRETE.red();
    public static final Block WHITE_CONCRETE = CONCRETE.white();
    public static final Block YELLOW_CONCRETE = CONCRETE.yellow();
    /**
     * The game builds copper blocks from weathering and waxed classes, so unwaxed ones age over
     * time; every stage here, waxed or not, is whatever the given factory makes and carries no
     * ageing.
     */
    public static final Copper<Block> CUT_COPPER = new Copper<>("cut_copper", Block::new, () -> BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Copper<LightningRodBlock> LIGHTNING_ROD = new Copper<>("lightning_rod", LightningRodBlock::new, () -> BlockBehaviour.Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops());

    static {
        bindVanillaTags();
    }

    /** The vanilla block tags the mod reads, filled from the blocks above by their ids and kinds. */
    private static void bindVanillaTags() {
        // The game loads these tags from data packs; here each is rebuilt once, when this class
        // initialises, by testing every registered block's id and kind against the rules below.
        String[] woods = {"oak_", "spruce_", "birch_", "jungle_", "acacia_", "dark_oak_", "mangrove_", "cherry_", "bamboo_", "crimson_", "warped_"};
        java.util.function.Predicate<String> wooden = id -> java.util.Arrays.stream(woods).anyMatch(id::startsWith);
        tag(BlockTags.LEAVES, (id, b) -> id.endsWith("_leaves"));
        tag(BlockTags.LOGS, (id, b) -> (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem") || id.endsWith("_hyphae"))
                && !id.equals("big_dripleaf_stem"));
        tag(BlockTags.FLOWERS, (id, b) -> b instanceof FlowerBlock || b instanceof FlowerBedBlock && !id.equals("leaf_litter")
                || java.util.Set.of("sunflower", "peony", "flowering_azalea", "flowering_azalea_leaves", "spore_blossom").contains(id));
        tag(BlockTags.BASE_STONE_OVERWORLD, (id, b) -> java.util.Set.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate").contains(id));
        tag(BlockTags.BASE_STONE_NETHER, (id, b) -> java.util.Set.of("netherrack", "basalt", "blackstone").contains(id));
        tag(BlockTags.DIRT, (id, b) -> java.util.Set.of("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block",
                "mud", "muddy_mangrove_roots").contains(id));
        tag(BlockTags.GRASS_BLOCKS, (id, b) -> java.util.Set.of("grass_block", "podzol", "mycelium").contains(id));
        tag(BlockTags.SAND, (id, b) -> id.equals("sand") || id.equals("red_sand"));
        tag(BlockTags.WOOL, (id, b) -> id.endsWith("_wool"));
        tag(BlockTags.WOOL_CARPETS, (id, b) -> id.endsWith("_carpet") && !id.equals("moss_carpet"));
        tag(BlockTags.PLANKS, (id, b) -> id.endsWith("_planks"));
        tag(BlockTags.SLABS, (id, b) -> b instanceof SlabBlock);
        tag(BlockTags.WOODEN_SLABS, (id, b) -> b instanceof SlabBlock && wooden.test(id));
        tag(BlockTags.STAIRS, (id, b) -> b instanceof StairBlock);
        tag(BlockTags.WOODEN_STAIRS, (id, b) -> b instanceof StairBlock && wooden.test(id));
        tag(BlockTags.FENCES, (id, b) -> b instanceof FenceBlock);
        tag(BlockTags.WOODEN_FENCES, (id, b) -> b instanceof FenceBlock && wooden.test(id));
        tag(BlockTags.DOORS, (id, b) -> b instanceof DoorBlock);
        tag(BlockTags.WOODEN_DOORS, (id, b) -> b instanceof DoorBlock && wooden.test(id));
        tag(BlockTags.WALLS, (id, b) -> b instanceof WallBlock);
        tag(BlockTags.TERRACOTTA, (id, b) -> id.endsWith("terracotta") && !id.endsWith("glazed_terracotta"));
        tag(BlockTags.IRON_ORES, (id, b) -> id.endsWith("iron_ore"));
        tag(BlockTags.GOLD_ORES, (id, b) -> id.endsWith("gold_ore"));
        tag(BlockTags.COPPER_ORES, (id, b) -> id.endsWith("copper_ore"));
        tag(BlockTags.COAL_ORES, (id, b) -> id.endsWith("coal_ore"));
        tag(BlockTags.DIAMOND_ORES, (id, b) -> id.endsWith("diamond_ore"));
        tag(BlockTags.EMERALD_ORES, (id, b) -> id.endsWith("emerald_ore"));
        tag(BlockTags.ICE, (id, b) -> java.util.Set.of("ice", "packed_ice", "blue_ice", "frosted_ice").contains(id));
        tag(BlockTags.CANDLES, (id, b) -> b instanceof CandleBlock);
        tag(BlockTags.STONE_BRICKS, (id, b) -> id.endsWith("stone_bricks") && !id.contains("end_") && !id.contains("infested"));
        tag(BlockTags.REPLACEABLE, (id, b) -> b.properties().replaceable);
        // Membership here follows the requires-tool flag, so the stone-like glowstone lands here
        // while ice does not; the game's pickaxe tag is a listed set that includes ice and leaves
        // glowstone out.
        tag(BlockTags.MINEABLE_WITH_PICKAXE, (id, b) -> b.properties().requiresCorrectToolForDrops);
        tag(BlockTags.CAULDRONS, (id, b) -> b instanceof AbstractCauldronBlock);
        tag(BlockTags.CAMPFIRES, (id, b) -> b instanceof CampfireBlock);
    }

    private static void tag(TagKey<Block> tag, java.util.function.BiPredicate<String, Block> member) {
        java.util.List<Holder<Block>> members = new java.util.ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) {
            ResourceKey<Block> key = b.getKey();
            // Only blocks in the minecraft namespace that are registered when this class
            // initialises are tested, so blocks registered later never join these tags, whereas
            // the game's data-pack tags may list any block.
            if (key != null && key.identifier().getNamespace().equals("minecraft") && member.test(key.identifier().getPath(), b)) {
                members.add(b.builtInRegistryHolder());
            }
        }
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(tag, members);
    }

    private static <B extends Block> B register(String name, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        B block = factory.apply(properties.setId(key));
        Registry.register(BuiltInRegistries.BLOCK, key, block);
        return block;
    }

    /** One block per dye colour, e.g. Blocks.WOOL.red() is red_wool. */
    public static final class Dyed<B extends Block> {
        private final java.util.Map<DyeColor, B> byColor = new java.util.EnumMap<>(DyeColor.class);

        Dyed(String suffix, java.util.function.BiFunction<DyeColor, BlockBehaviour.Properties, B> factory,
                java.util.function.Supplier<BlockBehaviour.Properties> properties) {
            for (DyeColor c : DyeColor.values()) {
                byColor.put(c, register(c.getSerializedName() + "_" + suffix, p -> factory.apply(c, p),
                        properties.get()));
            }
        }

        public B get(DyeColor color) {
            return byColor.get(color);
        }

        public java.util.Collection<B> all() {
            return byColor.values();
        }

        public B white() {
            return get(DyeColor.WHITE);
        }

        public B orange() {
            return get(DyeColor.ORANGE);
        }

        public B magenta() {
            return get(DyeColor.MAGENTA);
        }

        public B lightBlue() {
            return get(DyeColor.LIGHT_BLUE);
        }

        public B yellow() {
            return get(DyeColor.YELLOW);
        }

        public B lime() {
            return get(DyeColor.LIME);
        }

        public B pink() {
            return get(DyeColor.PINK);
        }

        public B gray() {
            return get(DyeColor.GRAY);
        }

        public B lightGray() {
            return get(DyeColor.LIGHT_GRAY);
        }

        public B cyan() {
            return get(DyeColor.CYAN);
        }

        public B purple() {
            return get(DyeColor.PURPLE);
        }

        public B blue() {
            return get(DyeColor.BLUE);
        }

        public B brown() {
            return get(DyeColor.BROWN);
        }

        public B green() {
            return get(DyeColor.GREEN);
        }

        public B red() {
            return get(DyeColor.RED);
        }

        public B black() {
            return get(DyeColor.BLACK);
        }
    }

    /** A copper block in its four ages, and its waxed family (e.g. Blocks.CUT_COPPER.waxed().oxidized()). */
    public static final class Copper<B extends Block> {
        private final B unaffected;
        private final B exposed;
        private final B weathered;
        private final B oxidized;
        private final Copper<B> waxed;

        Copper(String name, Function<BlockBehaviour.Properties, B> factory, java.util.function.Supplier<BlockBehaviour.Properties> properties) {
            this(name, factory, properties, false);
        }

        private Copper(String name, Function<BlockBehaviour.Properties, B> factory, java.util.function.Supplier<BlockBehaviour.Properties> properties,
                boolean isWaxed) {
            String prefix = isWaxed ? "waxed_" : "";
            this.unaffected = register(prefix + name, factory, properties.get());
            this.exposed = register(prefix + "exposed_" + name, factory, properties.get());
            this.weathered = register(prefix + "weathered_" + name, factory, properties.get());
            this.oxidized = register(prefix + "oxidized_" + name, factory, properties.get());
            this.waxed = isWaxed ? this : new Copper<>(name, factory, properties, true);
        }

        public B unaffected() {
            return unaffected;
        }

        public B exposed() {
            return exposed;
        }

        public B weathered() {
            return weathered;
        }

        public B oxidized() {
            return oxidized;
        }

        public Copper<B> waxed() {
            return waxed;
        }
    }
}
