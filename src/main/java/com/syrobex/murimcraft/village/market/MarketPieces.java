/*
 * Registers the black-market cave's structure type and its single piece type in the "murimcraft"
 * namespace. The structure type supplies BlackMarketStructure.CODEC, and the piece type rebuilds a
 * MarketCave from its saved tag. register must be given the mod event bus before either holder is
 * read.
 */
package com.syrobex.murimcraft.village.market;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Structure types and pieces registered for the black-market cave. */
public final class MarketPieces {
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");

    public static final DeferredHolder<StructureType<?>, StructureType<BlackMarketStructure>> BLACK_MARKET =
            TYPES.register("black_market", () -> () -> BlackMarketStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CAVE =
            PIECES.register("black_market_cave", () -> (ctx, tag) -> new MarketCave(tag));

    private MarketPieces() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
    }
}
