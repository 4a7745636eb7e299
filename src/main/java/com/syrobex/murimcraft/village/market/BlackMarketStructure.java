/*
 * Chooses where a black-market cave is placed: at each candidate chunk's middle column it compares
 * two generation heightmaps, rejects water-covered or below-sea-level spots, and otherwise plans a
 * MarketLayout from that surface height and the world's lowest y, wrapping it in a single
 * MarketCave piece.
 */
package com.syrobex.murimcraft.village.market;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/// The black market's structure: a single [MarketCave] piece planned below the chunk's middle.
public final class BlackMarketStructure extends Structure {

    public static final MapCodec<BlackMarketStructure> CODEC = simpleCodec(BlackMarketStructure::new);

    public BlackMarketStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        ChunkGenerator gen = context.chunkGenerator();
        // The minus one turns the first free height into the top block's y; the two heights differ
        // when something not blocking motion, such as water, lies on the ground, e.g. surface 63
        // against ground 60.
        int surface = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState()) - 1;
        int ground = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                context.heightAccessor(), context.randomState()) - 1;
        // No market under water or below sea level.
        if (surface != ground || surface < gen.getSeaLevel()) return Optional.empty();
        // The layout is planned once here and kept in the piece, which BlackMarket later reads
        // back through MarketCave.layout() to spawn traders.
        MarketLayout layout = MarketLayout.plan(x, z, surface, context.heightAccessor().getMinY(), context.random());
        return Optional.of(new GenerationStub(new BlockPos(x, surface, z),
                builder -> builder.addPiece(new MarketCave(layout))));
    }

    @Override
    public StructureType<?> type() {
        return MarketPieces.BLACK_MARKET.get();
    }
}
