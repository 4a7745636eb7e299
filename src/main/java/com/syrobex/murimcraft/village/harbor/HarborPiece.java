/*
 * Places one harbor template, the sea harbor when large and the river dock otherwise, as a single
 * structure piece. The first constructor builds a fresh piece at an origin with a rotation; the
 * second rebuilds it from saved data, reading back the rotation that addAdditionalSaveData stored
 * under HarborRotation. Both paths share the placement settings, and postProcess stamps the
 * template clipped to the chunk being generated.
 */
package com.syrobex.murimcraft.village.harbor;

import com.syrobex.murimcraft.site.FoundationProcessor;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A harbor template (sea harbor or river dock) placed as one piece, with its
 *  rotation saved alongside. */
public final class HarborPiece extends TemplateStructurePiece {

    public HarborPiece(StructureTemplateManager manager, BlockPos origin,
                       Rotation rotation, boolean large) {
        super(MurimHarbors.HARBOR_PIECE.get(), 0, manager, templateId(large),
                templateId(large).toString(), settings(rotation), origin);
    }

    /**
     * A tag without HarborRotation yields Rotation.NONE; the id handed to the lambda is ignored,
     * since the settings depend only on rotation.
     */
    public HarborPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(MurimHarbors.HARBOR_PIECE.get(), tag, manager,
                id -> settings(tag.read("HarborRotation", Rotation.LEGACY_CODEC)
                        .orElse(Rotation.NONE)));
    }

    private static Identifier templateId(boolean large) {
        return Identifier.fromNamespaceAndPath("murimcraft",
                "village/demonic_village/poi/" + (large ? "sea_harbor" : "river_dock"));
    }

    /**
     * Entities in the template are kept and finalized, and jigsaw blocks are swapped for their
     * final blocks before the foundation step.
     */
    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .setRotation(rotation)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true)
                .addProcessor(JigsawReplacementProcessor.INSTANCE)
                // foundation of crimson stem and blackstone under the template
                .addProcessor(new FoundationProcessor(
                        Blocks.CRIMSON_STEM.defaultBlockState(),
                        Blocks.BLACKSTONE.defaultBlockState(), 28));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context,
                                         CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        // This key must match the one the tag constructor reads, or a reloaded piece loses its
        // rotation.
        tag.store("HarborRotation", Rotation.LEGACY_CODEC, getRotation());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures,
                            ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunk, BlockPos reference) {
        // Clipping to the current chunk's box makes each call write only that chunk's blocks, so a
        // template wider than a chunk is laid down across several calls; flag 2 sends changes to
        // clients without neighbour updates.
        placeSettings.setBoundingBox(chunkBox);
        template.placeInWorld(level, templatePosition, reference, placeSettings, random, 2);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox box) {}
}
