/*
 * Declares the tomb's coffin block, its block entity type, the tomb structure type and the tomb
 * piece type through four deferred registers, and names the loot table key the coffin rolls. The
 * holders stay unbound until register has attached every register to the mod bus and the registry
 * events have run, so any get() call must come later, as it does inside the suppliers.
 */
package com.syrobex.murimcraft.site.tomb;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrations for the tomb: its coffin block and block entity, the structure type,
 * the structure piece type, and the loot table the coffin rolls.
 */
public final class MurimTombs {
    /**
     * All four registers use the "murimcraft" namespace, so each entry's id is that namespace plus
     * the name given here.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");

    /**
     * The very large blast resistance keeps explosions from destroying the coffin, and noLootTable
     * means removing the block drops nothing.
     */
    public static final DeferredBlock<TombCoffinBlock> COFFIN = BLOCKS.registerBlock(
            "tomb_coffin", TombCoffinBlock::new, p -> p
                    .mapColor(MapColor.STONE)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.DEEPSLATE_BRICKS)
                    .noOcclusion()
                    .noLootTable()
                    // -1 hardness stops players breaking the coffin; IMMOVEABLE stops
                    // pistons moving or destroying it.
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * The block entity type accepts only the coffin block; COFFIN.get() sits inside the supplier
     * so it is not read until this register fires.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TombCoffin>> COFFIN_ENTITY =
            BLOCK_ENTITIES.register("tomb_coffin", () -> new BlockEntityType<>(
                    TombCoffin::new, COFFIN.get()));

    /**
     * The structure type simply hands back TombStructure's codec, which decodes the structure from
     * data.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<TombStructure>> TOMB =
            TYPES.register("tomb", () -> () -> TombStructure.CODEC);

    /**
     * Rebuilds a TombPiece from its saved tag when stored structure data is loaded; the context
     * argument is not used.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TOMB_PIECE =
            PIECES.register("tomb", (() -> (context, tag) -> new TombPiece(tag)));

    /** The loot table a tomb coffin rolls when first opened. */
    public static final ResourceKey<LootTable> CULTIVATOR_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("murimcraft",
                    "chests/cultivator_tomb"));

    private MurimTombs() {
    }

    /**
     * Call once with the mod event bus; the four registers are independent, so their order here
     * does not matter.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TYPES.register(modBus);
        PIECES.register(modBus);
    }
}
