/*
 * Holds a sect id and a centre point for a palace on a quay, and leaves all block and entity
 * placement to PalaceFabric. The centre and sect are saved to the tag by addAdditionalSaveData and
 * read back by the tag constructor under the same keys. postProcess makes a PalaceFabric.Writer
 * from the level, clip box and centre, builds over the writer's x0 to x1 and z0 to z1 span, then
 * places the household.
 */
package com.syrobex.murimcraft.hidden;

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

/**
 * The quay of the Eastern Sea Palace. The buildings and the sect's household
 * are both placed by {@link PalaceFabric}; this piece only holds the centre
 * and the sect id.
 */
public final class SeaQuayPiece extends StructurePiece {

    public static final int HALF = 36;
    public static final int FOUNDATION = 6;
    /**
     * REACH is the horizontal half-size of the bounding box, and the box runs from floor -
     * FOUNDATION up to floor + HALF + 4; for centre (0, 64, 0) that is x and z from -54 to 54 and
     * y from 58 to 104.
     */
    public static final int REACH = 54;

    /**
     * These re-export PalaceFabric's offsets so callers can read them from this piece.
     */
    public static final BlockPos MASTER_SPOT  = PalaceFabric.MASTER_SPOT;
    public static final BlockPos ELDER_WEST   = PalaceFabric.ELDER_WEST;
    public static final BlockPos ELDER_EAST   = PalaceFabric.ELDER_EAST;
    public static final BlockPos LANTERN      = PalaceFabric.LANTERN;
    public static final BlockPos WALL         = PalaceFabric.wall();
    public static final BlockPos POST         = PalaceFabric.POST;
    public static final BlockPos ROOF_EAVE    = PalaceFabric.ROOF_EAVE;
    public static final BlockPos CHANNEL      = PalaceFabric.CHANNEL;

    private final String sect;
    private final int cx, floor, cz;

    public SeaQuayPiece(String sect, int cx, int floor, int cz) {
        super(HiddenWorldgen.SEA_QUAY.get(), 0,
                new BoundingBox(cx - REACH, floor - FOUNDATION,
                                cz - REACH, cx + REACH, floor + HALF + 4, cz + REACH));
        this.sect = sect;
        this.cx = cx;
        this.floor = floor;
        this.cz = cz;
    }

    /**
     * A tag missing a key falls back to sect "eastern_sea_palace", centre x and z 0, and floor 64.
     */
    public SeaQuayPiece(CompoundTag tag) {
        super(HiddenWorldgen.SEA_QUAY.get(), tag);
        this.sect = tag.getStringOr("Sect", "eastern_sea_palace");
        this.cx = tag.getIntOr("CX", 0);
        this.floor = tag.getIntOr("CF", 64);
        this.cz = tag.getIntOr("CZ", 0);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Keys must match those read by the tag constructor, or reloaded pieces get the defaults.
        tag.putString("Sect", this.sect);
        tag.putInt("CX", this.cx);
        tag.putInt("CF", this.floor);
        tag.putInt("CZ", this.cz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                             RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
        // The palace first, then its household.
        PalaceFabric.Writer w = new PalaceFabric.Writer(level, clip, this.cx, this.floor, this.cz);
        PalaceFabric.build(w, w.x0(), w.x1(), w.z0(), w.z1());
        PalaceFabric.household(level, clip, this.cx, this.floor, this.cz, this.sect);
    }
}
