/*
 * Holds the deferred registers for the shore_harbor structure type and structure piece type in the
 * murimcraft namespace; register must be called with the mod bus before SHORE or HARBOR_PIECE are
 * read.
 */
package com.syrobex.murimcraft.village.harbor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the shore harbor structure type and its piece type. */
public final class MurimHarbors {

    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");

    /**
     * The structure type only supplies ShoreHarborStructure.CODEC.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ShoreHarborStructure>> SHORE =
            TYPES.register("shore_harbor", () -> () -> ShoreHarborStructure.CODEC);

    /**
     * The piece type is the loader for saved pieces: it rebuilds a HarborPiece from its tag using
     * the context's template manager.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> HARBOR_PIECE =
            PIECES.register("shore_harbor",
                    () -> (context, tag) ->
                            new HarborPiece(context.structureTemplateManager(), tag));

    private MurimHarbors() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
    }

}
