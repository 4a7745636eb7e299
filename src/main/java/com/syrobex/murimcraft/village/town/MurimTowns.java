/*
 * Declares the mod's worldgen registrations for settlements: four deferred registers, one each for
 * structure types, structure piece types, placement codecs and processor codecs, all under the
 * "murimcraft" namespace. Each public holder is created by registering a supplier with one of
 * these registers. The holders are only usable after register attaches the registers to the mod
 * event bus and registration has run.
 */
package com.syrobex.murimcraft.village.town;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.village.CultSeat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the murim settlement structure types, pieces, placements and
 * processors.
 */
public final class MurimTowns {

    private MurimTowns() {
    }

    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructurePlacement>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "murimcraft");

    /**
     * StructureType has a single method returning the codec, so the inner lambda is the type
     * itself and the outer one is the deferred supplier. This holder and ORTHODOX_TOWN both
     * produce TownStructure but decode through different codecs.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<TownStructure>> TOWN =
            TYPES.register("demonic_town", () -> () -> TownStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<TownStructure>> ORTHODOX_TOWN =
            TYPES.register("orthodox_town", () -> () -> TownStructure.ORTHODOX_CODEC);

    /**
     * Unlike the two town types, this one produces OrthodoxVillageStructure.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<OrthodoxVillageStructure>> ORTHODOX_VILLAGE =
            TYPES.register("orthodox_village", () -> () -> OrthodoxVillageStructure.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<OrthodoxStyleProcessor>>
            ORTHODOX_STYLE = PROCESSORS.register("orthodox_style", () -> OrthodoxStyleProcessor.CODEC);

    /**
     * A piece type rebuilds a saved piece from its tag; a town piece also needs the template
     * manager from the context to reload its template.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECES.register("demonic_town", () -> (context, tag) ->
                    new TownPiece(context.structureTemplateManager(), tag));

    /**
     * A wall piece is rebuilt from its tag alone, with no templates involved.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> WALL_PIECE =
            PIECES.register("orthodox_town_wall", () -> (context, tag) -> new TownWallPiece(tag));

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<TownReservedSpread>>
            RESERVED = PLACEMENTS.register("town_reserved_spread", () -> TownReservedSpread.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<TownBindings>> BINDINGS =
            PROCESSORS.register("town_bindings", () -> TownBindings.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<CultSeat>>
            CULT_SEAT = PLACEMENTS.register("cult_seat", () -> CultSeat.CODEC);

    /**
     * Each register must be attached to the mod bus while it is still accepting listeners, so that
     * its entries are added when the registry events fire; until then the holders above stay
     * unbound.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        PIECES.register(modBus);
        PLACEMENTS.register(modBus);
        PROCESSORS.register(modBus);
    }
}
