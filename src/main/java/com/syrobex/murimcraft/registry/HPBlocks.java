/*
 * Registers the mod's blocks under the murimcraft namespace: glowing wild herbs, plantable herb
 * crops tied to seed items, a meditation mat, five elemental holy land blocks and a brewing
 * cauldron. Three private helpers build each family from a copied vanilla block's properties plus
 * a fixed id. The lingzhi crop and the formation core are not registered here; these fields point
 * to blocks registered elsewhere. The lingzhi lookup throws while this class initialises if no
 * crop with id "lingzhi" exists.
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.alchemy.BrewingCauldronBlock;
import com.syrobex.murimcraft.block.ElementalHolyLandBlock;
import com.syrobex.murimcraft.block.HerbCropBlock;
import com.syrobex.murimcraft.block.WildHerbBlock;
import com.syrobex.murimcraft.fengshui.FengShuiElement;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPBlocks {

    /**
     * Every block registered in this class goes through this register, which must be hooked to the
     * mod event bus before the holders can resolve.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");

    // === 野生药草方块 ===

    public static final DeferredBlock<Block> GINSENG_ROOT =
            registerHerbBlock("ginseng_root_block", 2);

    /**
     * The number passed is the block's constant light level on the 0 to 15 scale. The wild herbs
     * range from 2 for ginseng to 12 for the heavenly tear petal.
     */
    public static final DeferredBlock<Block> LINGZHI_MUSHROOM =
            registerHerbBlock("lingzhi_mushroom_block", 4);

    public static final DeferredBlock<Block> DRAGON_TONGUE_GRASS =
            registerHerbBlock("dragon_tongue_grass_block", 6);

    public static final DeferredBlock<Block> SPIRIT_LOTUS =
            registerHerbBlock("spirit_lotus_block", 8);

    public static final DeferredBlock<Block> PHOENIX_FLOWER =
            registerHerbBlock("phoenix_flower_block", 10);

    public static final DeferredBlock<Block> FROST_DEW_HERB =
            registerHerbBlock("frost_dew_herb_block", 6);

    public static final DeferredBlock<Block> BLOOD_ROOT =
            registerHerbBlock("blood_root_block", 7);

    public static final DeferredBlock<Block> HEAVENLY_TEAR_PETAL =
            registerHerbBlock("heavenly_tear_petal_block", 12);

    // === 可种植药草方块 ===

    public static final DeferredBlock<HerbCropBlock> GINSENG_CROP =
            registerHerbCrop("ginseng_crop", () -> HPItems.GINSENG_SEED.get());

    /** murimcraft:lingzhi_crop is registered once, by HerbCrops; this name refers to that block. */
    public static final DeferredBlock<? extends Block> LINGZHI_CROP = com.syrobex.murimcraft.alchemy.HerbCrops.CROPS
            .stream().filter(c -> c.id().equals("lingzhi")).findFirst().orElseThrow().block();

    /**
     * The seed lambda does not call HPItems while this field is initialised; the seed item is
     * looked up only when the lambda runs.
     */
    public static final DeferredBlock<HerbCropBlock> DRAGON_TONGUE_CROP =
            registerHerbCrop("dragon_tongue_crop", () -> HPItems.DRAGON_TONGUE_SEED.get());

    public static final DeferredBlock<HerbCropBlock> SPIRIT_LOTUS_CROP =
            registerHerbCrop("spirit_lotus_crop", () -> HPItems.SPIRIT_LOTUS_SEED.get());

    public static final DeferredBlock<HerbCropBlock> PHOENIX_FLOWER_CROP =
            registerHerbCrop("phoenix_flower_crop", () -> HPItems.PHOENIX_FLOWER_SEED.get());

    public static final DeferredBlock<HerbCropBlock> FROST_DEW_CROP =
            registerHerbCrop("frost_dew_crop", () -> HPItems.FROST_DEW_SEED.get());

    public static final DeferredBlock<HerbCropBlock> BLOOD_ROOT_CROP =
            registerHerbCrop("blood_root_crop", () -> HPItems.BLOOD_ROOT_SEED.get());

    public static final DeferredBlock<HerbCropBlock> HEAVENLY_TEAR_CROP =
            registerHerbCrop("heavenly_tear_crop", () -> HPItems.HEAVENLY_TEAR_SEED.get());

    // === 其他方块 ===

    /** 打坐蒲团 */
    public static final DeferredBlock<Block> MEDITATION_MAT =
            BLOCKS.registerBlock("meditation_mat",
                    (props) -> new CarpetBlock(props.strength(0.5F)
                            .sound(SoundType.WOOL)
                            .noOcclusion()));

    // === 阵法系统方块 ===

    /** 阵眼核心方块: the one formation core, registered by {@link Formations}. */
    public static final DeferredBlock<? extends Block> FORMATION_CORE = Formations.CORE;

    /** 木行灵田地 */
    public static final DeferredBlock<ElementalHolyLandBlock> WOOD_HOLY_LAND =
            registerHolyLand("wood_holy_land", FengShuiElement.WOOD, SoundType.WOOD);

    /** 火行灵田地 */
    public static final DeferredBlock<ElementalHolyLandBlock> FIRE_HOLY_LAND =
            registerHolyLand("fire_holy_land", FengShuiElement.FIRE, SoundType.NETHERRACK);

    /** 土行灵田地 */
    public static final DeferredBlock<ElementalHolyLandBlock> EARTH_HOLY_LAND =
            registerHolyLand("earth_holy_land", FengShuiElement.EARTH, SoundType.STONE);

    /** 金行灵田地 */
    public static final DeferredBlock<ElementalHolyLandBlock> METAL_HOLY_LAND =
            registerHolyLand("metal_holy_land", FengShuiElement.METAL, SoundType.METAL);

    /** 水行灵田地 */
    public static final DeferredBlock<ElementalHolyLandBlock> WATER_HOLY_LAND =
            registerHolyLand("water_holy_land", FengShuiElement.WATER, SoundType.SPONGE);

    /**
     * Copies the vanilla cauldron's legacy properties. The id must be set on the properties before
     * the block is constructed, so blockKey rebuilds the same murimcraft id that register assigns.
     */
    public static final DeferredBlock<BrewingCauldronBlock> BREWING_CAULDRON =
            BLOCKS.register("brewing_cauldron",
                    key -> new BrewingCauldronBlock(BlockBehaviour.Properties.ofLegacyCopy(Blocks.CAULDRON)
                            .setId(blockKey("brewing_cauldron"))));

    /**
     * Builds the id in the block registry, so "wood_holy_land" gives murimcraft:wood_holy_land,
     * matching the name each helper registers under.
     */
    private static ResourceKey<Block> blockKey(String name) {
        return ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("murimcraft", name));
    }

    /**
     * Crops start from wheat's legacy properties, so they break and sound like wheat. The seed
     * supplier is attached after construction through seed.
     */
    private static DeferredBlock<HerbCropBlock> registerHerbCrop(String name, Supplier<? extends Item> seedSupplier) {
        return BLOCKS.register(name,
                key -> new HerbCropBlock(BlockBehaviour.Properties.ofLegacyCopy(Blocks.WHEAT)
                        .setId(blockKey(name)))
                        .seed(seedSupplier));
    }

    /**
     * Holy land copies bedrock's properties, taking over its hardness and blast resistance. It
     * then swaps in the sound for its element and glows at light level 7 in every state, and the
     * element is handed to the block's constructor.
     */
    private static DeferredBlock<ElementalHolyLandBlock> registerHolyLand(String name, FengShuiElement element, SoundType sound) {
        return BLOCKS.register(name,
                key -> new ElementalHolyLandBlock(BlockBehaviour.Properties.ofLegacyCopy(Blocks.BEDROCK)
                        .setId(blockKey(name))
                        .sound(sound)
                        .lightLevel(state -> 7), element));
    }

    /**
     * Wild herbs start from poppy properties and add no collision, no occlusion, instant breaking
     * and grass sounds. lightLevel is captured by the lambda, so each herb keeps the value given
     * at registration, for example 8 for the spirit lotus.
     */
    private static DeferredBlock<Block> registerHerbBlock(String name, int lightLevel) {
        return BLOCKS.register(name,
                key -> new WildHerbBlock(BlockBehaviour.Properties.ofLegacyCopy(Blocks.POPPY)
                        .setId(blockKey(name))
                        .noCollision()
                        .noOcclusion()
                        .instabreak()
                        .sound(SoundType.GRASS)
                        .lightLevel(state -> lightLevel)));
    }
}
