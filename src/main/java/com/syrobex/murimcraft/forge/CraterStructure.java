package com.syrobex.murimcraft.forge;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The meteor crater structure: one {@link CraterPiece} at the middle of the chosen chunk, on the
 * ground there, with a radius rolled between its minimum and maximum.
 */
public final class CraterStructure extends Structure {
    public static final MapCodec<CraterStructure> CODEC = simpleCodec(CraterStructure::new);

    public CraterStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The middle block of the chunk: chunk x 3 gives block x 56.
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // WORLD_SURFACE_WG is the surface heightmap kept during generation; the crater sits on the
        // first occupied height there.
        int ground = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        // The radius and the piece's own seed both come from the structure's random, so a crater
        // comes out the same for the same world seed.
        int radius = CraterPiece.MIN_RADIUS
                + context.random().nextInt(CraterPiece.MAX_RADIUS - CraterPiece.MIN_RADIUS + 1);
        // Drawn after the radius; swapping the two draws would change every crater for an existing
        // seed.
        long seed = context.random().nextLong();
        // The stub sits at the crater's centre on the ground.
        return Optional.of(new GenerationStub(new BlockPos(x, ground, z),
                (Consumer<StructurePiecesBuilder>) builder ->
                        builder.addPiece(new CraterPiece(x, ground, z, radius, seed))));
    }

    @Override
    public StructureType<?> type() {
        return RareMetals.CRATER.get();
    }
}
