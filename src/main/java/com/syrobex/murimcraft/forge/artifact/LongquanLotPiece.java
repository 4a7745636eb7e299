/*
 * Places one Longquan lot from its structure template, and restores it from saved chunk data. The
 * placing constructor derives the template id and world position from the lot, and the loading
 * constructor supplies the same placement settings through settings(). postProcess keeps the
 * bounding box as it was before placement.
 */
package com.syrobex.murimcraft.forge.artifact;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One Longquan lot, placed from its template relative to the town's origin.
 */
public final class LongquanLotPiece extends TemplateStructurePiece {

    /** Place the lot at its offset from the town's centre, one below the floor level. */
    public LongquanLotPiece(StructureTemplateManager manager,
                            LongquanLots.Lot lot, int cx, int floor, int cz) {
        // Position is the town centre plus the lot's offset, one block below the floor. Example:
        // cx 100, floor 64, cz -20 and a lot at x 8, z 4 give 108, 63, -16. The template id string
        // is also passed as the piece's template name.
        super(Artifacts.LOT_PIECE.get(), 0, manager, id(lot.name()),
                id(lot.name()).toString(), settings(),
                new BlockPos(cx + lot.x(), floor - 1, cz + lot.z()));
    }

    public LongquanLotPiece(StructureTemplateManager manager, CompoundTag tag) {
        // The settings function ignores the template it is given and returns the same settings
        // used at placement, so reloaded pieces place identically.
        super(Artifacts.LOT_PIECE.get(), tag, manager, template -> settings());
    }

    public static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("murimcraft", "site/longquan/" + name);
    }

    private static StructurePlaceSettings settings() {
        // Entities stored in the template are skipped.
        return new StructurePlaceSettings().setIgnoreEntities(true).setKnownShape(true);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
    }

    /** Keeps the piece's bounding box unchanged by placement. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures,
                            ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunk, BlockPos reference) {
        // Holds the box from before placement and assigns it back afterwards, so any box the
        // superclass sets while placing is discarded.
        BoundingBox footprint = boundingBox;
        super.postProcess(level, structures, generator, random, chunkBox, chunk, reference);
        boundingBox = footprint;
    }

    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox box) {} // the lots mark nothing
}
