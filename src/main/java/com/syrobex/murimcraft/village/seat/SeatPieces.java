/*
 * Registers the seat structure type, its module piece type and its placement codec under
 * murimcraft through three deferred registers, which register attaches to the bus. SEAT supplies
 * SectSeatStructure.CODEC and PLACEMENT supplies SectSeatPlacement.CODEC. MODULE rebuilds saved
 * pieces as SeatPiece from their tag, using the context's template manager and registries. Both
 * SeatPiece constructors call MODULE.get(), so pieces can only be built after registration.
 */
package com.syrobex.murimcraft.village.seat;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Регистрация типа структуры подворья, его модулей и размещения. */
public final class SeatPieces {
    private SeatPieces() {}

    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructurePlacement>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "murimcraft");

    public static final DeferredHolder<StructureType<?>, StructureType<SectSeatStructure>> SEAT =
            TYPES.register("sect_seat", () -> () -> SectSeatStructure.CODEC);

    /**
     * Every saved piece of this type is rebuilt through this loader, which always creates a
     * SeatPiece whatever module the tag names.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> MODULE =
            PIECES.register("seat_module", () -> (context, tag) -> new SeatPiece(
                    context.structureTemplateManager(), context.registryAccess(), tag));

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<SectSeatPlacement>> PLACEMENT =
            PLACEMENTS.register("sect_seat", () -> SectSeatPlacement.CODEC);

    /**
     * Must be called with the mod bus before registry events fire, so that all three holders
     * resolve.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
        PLACEMENTS.register(bus);
    }
}
