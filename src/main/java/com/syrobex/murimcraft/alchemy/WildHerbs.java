/*
 * Registers the wild-herb content with NeoForge deferred registers under the "murimcraft"
 * namespace: one plant block per species, shaped by its form, one block entity type spanning all
 * those blocks, the wild-herb feature codec, and a loot condition and a loot function codec.
 * Building SPECIES during class initialisation calls species() for each entry, which queues its
 * block on BLOCKS. The two of() methods look a species up in SPECIES, either by placed block or by
 * herb id. Nothing is created until register() attaches every deferred register to the mod bus.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The wild-herb world content: one block per species, one shared
 * {@link RareHerbBlockEntity}, the worldgen feature, and the loot
 * condition/function used at harvest.
 */
public final class WildHerbs {

    /**
     * Must stay declared above SPECIES, because static fields initialise in textual order and
     * building SPECIES already calls BLOCKS.registerBlock.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    /**
     * Holds only RARE, whose supplier calls get() on every species block, so it depends on those
     * blocks existing by the time it runs.
     */
    private static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends Feature>> FEATURES =
            DeferredRegister.create(Registries.FEATURE_TYPE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends LootItemCondition>> CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends LootItemFunction>> FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "murimcraft");

    /** One wild species: the authored herb id + its placed block. */
    public record Species(String id, Herb.Form form,
                          DeferredBlock<WildHerbBlock> block) {
        /**
         * The herb id is the bare id in the mod namespace, e.g. "snow_lotus" gives
         * murimcraft:snow_lotus. The block registered for it is murimcraft:snow_lotus_plant, so
         * the two ids never coincide.
         */
        public Identifier herbId() {
            return Identifier.fromNamespaceAndPath("murimcraft", id);
        }
    }

    /** All wild species, in registration order. */
    public static final List<Species> SPECIES = List.of(
            species("spirit_grass", Herb.Form.CROP),
            species("plum_blossom", Herb.Form.FLOWER),
            species("wild_ginseng", Herb.Form.ROOT),
            species("lingzhi", Herb.Form.MUSHROOM),
            species("snow_lotus", Herb.Form.CLIFF),
            species("he_shou_wu", Herb.Form.ROOT),
            species("cordyceps", Herb.Form.MUSHROOM),
            species("fire_spirit_fruit", Herb.Form.FLOWER),
            species("purple_spirit_herb", Herb.Form.FLOWER),
            species("snow_ginseng", Herb.Form.ROOT),
            species("water_lotus", Herb.Form.AQUATIC),
            species("bellflower_root", Herb.Form.CROP),
            species("mugwort", Herb.Form.CROP),
            species("blood_bodhi", Herb.Form.FLOWER),
            species("stone_milk", Herb.Form.CAVE_DRIP));

    /**
     * Picks the block class by form: AQUATIC gets AquaticHerbBlock, every other form gets
     * WildHerbBlock with that form. Sound follows the same pattern: fungus for MUSHROOM, dripstone
     * for CAVE_DRIP, grass otherwise. Light level is computed per state by WildHerbBlock::lightOf.
     */
    private static Species species(String id, Herb.Form form) {
        DeferredBlock<WildHerbBlock> block = BLOCKS.registerBlock(id + "_plant",
                p -> form == Herb.Form.AQUATIC ? new AquaticHerbBlock(p)
                        : new WildHerbBlock(p, form),
                p -> p.mapColor(MapColor.PLANT)
                        .noCollision().instabreak().noOcclusion()
                        .sound(form == Herb.Form.MUSHROOM ? SoundType.FUNGUS
                                : form == Herb.Form.CAVE_DRIP ? SoundType.POINTED_DRIPSTONE
                                        : SoundType.GRASS)
                        // Cave-drip and aquatic herbs are not randomly offset.
                        .offsetType(form == Herb.Form.CAVE_DRIP
                                        || form == Herb.Form.AQUATIC
                                ? BlockBehaviour.OffsetType.NONE
                                : BlockBehaviour.OffsetType.XZ)
                        .pushReaction(PushReaction.POPPED)
                        .lightLevel(WildHerbBlock::lightOf));
        // Stores the deferred handle, not a block; the block itself exists only after BLOCKS has
        // been registered on the bus.
        return new Species(id, form, block);
    }

    /** One block entity type shared by every species block. */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<RareHerbBlockEntity>> RARE =
            ENTITIES.register("rare_herb",
                    () -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
                            RareHerbBlockEntity::new,
                            SPECIES.stream().map(s -> s.block().get()).toArray(net.minecraft.world.level.block.Block[]::new)));

    /** One feature type; each configured feature names its herb. */
    public static final DeferredHolder<MapCodec<? extends Feature>,
            MapCodec<WildHerbFeature>> WILD_HERB =
            FEATURES.register("wild_herb", () -> WildHerbFeature.CODEC);

    /** Loot condition for herbalist harvests (see {@link HerbalistHarvestCondition}). */
    public static final DeferredHolder<MapCodec<? extends LootItemCondition>,
            MapCodec<HerbalistHarvestCondition>> HERBALIST_HARVEST =
            CONDITIONS.register("herbalist_harvest", () -> HerbalistHarvestCondition.CODEC);

    /** Loot function for the herb bracket (see {@link HerbBracketFunction}). */
    public static final DeferredHolder<MapCodec<? extends LootItemFunction>,
            MapCodec<HerbBracketFunction>> HERB_BRACKET =
            FUNCTIONS.register("herb_bracket", () -> HerbBracketFunction.CODEC);

    private WildHerbs() {
    }

    /** The species placed as this block, or empty. */
    public static Optional<Species> of(net.minecraft.world.level.block.Block block) {
        // Compares by identity against each species block and returns the first match. It resolves
        // every handle, so it is only usable after registration; a block outside SPECIES gives
        // empty.
        for (Species species : SPECIES)
            if (species.block().get() == block) return Optional.of(species);
        return Optional.empty();
    }

    /** The species with this herb id, or empty. */
    public static Optional<Species> of(Identifier herbId) {
        // Matches the full identifier, so the namespace counts: murimcraft:lingzhi finds lingzhi,
        // while murimcraft:lingzhi_plant or another namespace gives empty.
        for (Species species : SPECIES)
            if (species.herbId().equals(herbId)) return Optional.of(species);
        return Optional.empty();
    }

    /**
     * Call once, with the mod event bus, before its registry events fire; a deferred register that
     * is not attached here never creates its entries.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        FEATURES.register(modBus);
        CONDITIONS.register(modBus);
        FUNCTIONS.register(modBus);
        HerbHarvest.register();
    }
}
