package com.syrobex.murimcraft.site.tomb;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The cultivator's tomb: one {@link TombPiece} centred on the middle of the chosen chunk,
 * its ground layer on the surface there, the entrance facing south.
 */
public final class TombStructure extends Structure {
    public static final MapCodec<TombStructure> CODEC = simpleCodec(TombStructure::new);

    public TombStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Taking the chunk's middle lets the tomb reach into neighbouring chunks on every side.
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // The top solid block: the piece's ground layer replaces it.
        int ground = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        // The piece's corner is set back by CENTRE on each axis so its middle lands on (x, z).
        int x0 = x - TombPiece.CENTRE;
        int z0 = z - TombPiece.CENTRE;
        // Never empty: every chunk the placement offers gets a tomb, whatever the terrain.
        return Optional.of(new GenerationStub(new BlockPos(x, ground, z),
                (Consumer<StructurePiecesBuilder>) builder ->
                        builder.addPiece(new TombPiece(x0, ground, z0, Direction.SOUTH))));
    }

    @Override
    public StructureType<?> type() {
        return MurimTombs.TOMB.get();
    }
}
