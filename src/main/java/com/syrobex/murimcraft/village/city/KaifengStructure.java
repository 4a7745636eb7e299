package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The city structure: it starts only in the chunk holding the city centre and
 * anchors one {@link KaifengPiece} at the floor the city terrain gives.
 */
public final class KaifengStructure extends Structure {

    public static final MapCodec<KaifengStructure> CODEC = simpleCodec(KaifengStructure::new);

    public KaifengStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        long seed = context.seed();
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
        // negative infinity for negative values too, so exactly one chunk starts the city.
        int cx = KaifengLayout.centreX(seed) >> 4;
        int cz = KaifengLayout.centreZ(seed) >> 4;
        if (context.chunkPos().x() != cx || context.chunkPos().z() != cz) {
            return Optional.empty();
        }
        // The floor comes from the city's terrain noise, not from a heightmap.
        int floor = 64;
        RandomState random = context.randomState();
        floor = KaifengTerrain.levels(CityTerrain.ground(random, seed)).floor();
            // The piece is given the chunk's minimum block corner and the floor, while the stub's
            // position is the exact city centre at that floor.
            int x0 = context.chunkPos().getMinBlockX(), z0 = context.chunkPos().getMinBlockZ(), at = floor;
            return Optional.of(new GenerationStub(new BlockPos(
                    KaifengLayout.centreX(seed), at, KaifengLayout.centreZ(seed)),
                    (Consumer<StructurePiecesBuilder>) pieces -> pieces.addPiece(new KaifengPiece(x0, z0, at))));
    }

    @Override
    public StructureType<?> type() {
        return CityPieces.KAIFENG.get();
    }
}
