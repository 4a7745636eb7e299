/*
 * Every chunk but the one holding TangCity.centre(seed) gets Optional.empty(). In that chunk the
 * height comes from TangTerrain under a noise-based generator and from the generator's
 * WORLD_SURFACE_WG base height otherwise, and both the stub position and the single Marker use
 * that centre column and height.
 */
package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * 唐城的结构锚点：只在 {@link TangCity#centre} 所在区块生成一个 {@link Marker}，自身不放方块。
 */
public final class TangCityStructure extends Structure {

    /**
     * simpleCodec reads and writes only the shared StructureSettings, so this type has no fields
     * of its own.
     */
    public static final MapCodec<TangCityStructure> CODEC = simpleCodec(TangCityStructure::new);

    public TangCityStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        long seed = context.seed();
        int[] xz = TangCity.centre(seed);
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives too: -1
        // maps to chunk -1 and 31 to chunk 1.
        if (context.chunkPos().x() != (xz[0] >> 4) || context.chunkPos().z() != (xz[1] >> 4)) {
            return Optional.empty();
        }
        int h;
        // 噪声生成器下取 TangTerrain 的台基高度（无分层数据时为 64）；其他生成器取地表高度
        if (context.chunkGenerator() instanceof NoiseBasedChunkGenerator) {
            TangTerrain.Levels levels = TangTerrain.levels(context.randomState(), seed);
            // TangCity.of(seed) with the sampled levels gives the terrace height at the centre
            // column.
            h = levels == null ? 64 : TangTerrain.level(TangCity.of(seed), levels, xz[0], xz[1]);
        } else {
            h = context.chunkGenerator().getBaseHeight(xz[0], xz[1], Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
        }
        // A final copy so the lambda can capture the height.
        final int height = h;
        return Optional.of(new GenerationStub(new BlockPos(xz[0], height, xz[1]),
                (StructurePiecesBuilder pieces) -> pieces.addPiece(new Marker(xz[0], height, xz[1]))));
    }

    @Override
    public StructureType<?> type() {
        return CityPieces.TANG_CITY.get();
    }

    /** 两格高的空标记片段，不放方块。 */
    public static final class Marker extends StructurePiece {

        public Marker(int x, int y, int z) {
            // x..x, y..y+1, z..z: one column two blocks tall.
            super(CityPieces.TANG_MARKER.get(), 0, new BoundingBox(x, y, z, x, y + 1, z));
        }

        /**
         * The superclass restores the bounding box from the tag, so nothing extra is saved.
         */
        public Marker(CompoundTag tag) {
            super(CityPieces.TANG_MARKER.get(), tag);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {}

        @Override
        public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator cg, RandomSource random,
                                BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        }
    }
}
