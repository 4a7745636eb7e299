package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** An inert structure piece: it only marks a bounding box and places no blocks itself. */
public final class KaifengPiece extends StructurePiece {

    /** Covers one 16×16 column from eight below the floor to forty above it. */
    public KaifengPiece(int x0, int z0, int floor) {
        // The box is floor-8 to floor+40, clamped at y=0. Together with the empty postProcess, it
        // only reserves space; the blocks are painted elsewhere.
        super(CityPieces.KAIFENG_PIECE.get(), 0, new BoundingBox(x0, Math.max(0, floor - 8), z0, x0 + 15, floor + 32 + 8, z0 + 15));
    }

    public KaifengPiece(CompoundTag tag) { super(CityPieces.KAIFENG_PIECE.get(), tag); }

    /**
     * No extra state is saved, so a reloaded piece is rebuilt from the tag's bounding box alone.
     */
    @Override protected void addAdditionalSaveData(StructurePieceSerializationContext c, CompoundTag tag) {}

    @Override public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator cg, RandomSource r, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // No blocks.
    }
}
