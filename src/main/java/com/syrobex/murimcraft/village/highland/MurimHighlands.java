/*
 * Declares deferred registers for the site structure type and its piece type under the murimcraft
 * namespace; register attaches both to the mod event bus.
 */
package com.syrobex.murimcraft.village.highland;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the highland site structure type and its piece type. */
public final class MurimHighlands {
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");

    public static final DeferredHolder<StructureType<?>, StructureType<GreenhouseStructure>> GREENHOUSE =
            TYPES.register("highland_greenhouse", () -> () -> GreenhouseStructure.CODEC);
    /**
     * The piece type rebuilds a GreenhousePiece from its saved tag through the tag-reading
     * constructor.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECES.register("highland_greenhouse", () -> (context, tag) ->
                    new GreenhousePiece(context.structureTemplateManager(), tag));

    private MurimHighlands() {
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        PIECES.register(modBus);
    }
}
