/*
 * Places a surveyed site template and prepares its ground from the survey saved in the piece. The
 * piece's own bounding box is widened to cover the approach and the fill depth. During each
 * chunk's post-processing it rebuilds the stored footprint and approach heights in survey order,
 * fills blackstone from each surveyed ground up to the floor, paves and clears the approach, and
 * only then places the template clipped to that chunk. The survey and size are written to and read
 * back from the piece's tag, so the same work can repeat after a reload.
 */
package com.syrobex.murimcraft.village.highland;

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

/**
 * World-surveyed template site. Surveyed ground below the floor is filled with
 * blackstone and the south approach is paved and cleared before the template is placed.
 */
public final class GreenhousePiece extends TemplateStructurePiece {

    private final int width;
    private final int depth;
    /**
     * Surveyed ground heights in the same order as GreenhouseLayout.Plan.ground.
     */
    private final int[] ground;

    private static Identifier template(String site) {
        return Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_village/poi/" + site);
    }

    public GreenhousePiece(StructureTemplateManager templates, GreenhouseLayout.Plan plan) {
        this(templates, plan, "greenhouse");
    }

    public GreenhousePiece(StructureTemplateManager templates, GreenhouseLayout.Plan plan, String site) {
        // Rotation.values() is indexed by plan.rotation, so the plan's rotation must be 0..3. The
        // template is anchored at the plan origin at floor height.
        super(MurimHighlands.PIECE.get(), 0, templates, template(site), template(site).toString(),
                settings(Rotation.values()[plan.rotation()]),
                new BlockPos(plan.originX(), plan.floor(), plan.originZ()));
        this.width = plan.width();
        this.depth = plan.depth();
        // The array is cloned so the piece keeps its own copy of the heights.
        this.ground = plan.ground().clone();
        expandBounds();
    }

    public GreenhousePiece(StructureTemplateManager templates, CompoundTag tag) {
        super(MurimHighlands.PIECE.get(), tag, templates,
                id -> settings(tag.read("GreenhouseRotation", Rotation.LEGACY_CODEC).orElse(Rotation.NONE)));
        // A missing size falls back to the default greenhouse size. A missing survey throws from
        // orElseThrow.
        width = tag.getIntOr("SiteWidth", GreenhouseLayout.WIDTH);
        depth = tag.getIntOr("SiteDepth", GreenhouseLayout.DEPTH);
        ground = tag.getIntArray("SurveyGround").orElseThrow();
        // The same bounds and length the layout produces. They keep every ground[i++] in
        // postProcess inside the array.
        if (width < 3 || width > 49 || depth < 3 || depth > 49
                || ground.length != width * depth + GreenhouseLayout.APPROACH * 3) {
            throw new IllegalArgumentException("Invalid greenhouse survey length");
        }
        expandBounds();
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().setRotation(rotation).setIgnoreEntities(false)
                .setFinalizeEntities(true).addProcessor(JigsawReplacementProcessor.INSTANCE);
    }

    /**
     * Uses the layout's dx and dz with the rotation ordinal, so local (x, z) finds the same world
     * column that was surveyed at that index.
     */
    public BlockPos at(int x, int y, int z) {
        return templatePosition.offset(GreenhouseLayout.dx(x, z, getRotation().ordinal()), y,
                GreenhouseLayout.dz(x, z, getRotation().ordinal()));
    }

    private void expandBounds() {
        BlockPos a = at(0, -3, -GreenhouseLayout.APPROACH);
        // The box spans from 3 below the floor at the approach front to at least 10 above the
        // floor, or the template's top if higher, at the far corner. Min and max are needed
        // because rotation can flip either axis.
        BlockPos b = at(width - 1, Math.max(10, template.getSize().getY() - 1), depth - 1);
        boundingBox = new BoundingBox(Math.min(a.getX(), b.getX()), a.getY(), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), b.getY(), Math.max(a.getZ(), b.getZ()));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.store("GreenhouseRotation", Rotation.LEGACY_CODEC, getRotation());
        tag.putIntArray("SurveyGround", ground);
        tag.putInt("SiteWidth", width);
        tag.putInt("SiteDepth", depth);
    }

    /**
     * Fills each block from surveyed ground up to one below the floor. Ground 60 with floor 64
     * fills 60..63, and ground at or above the floor fills nothing. Only blocks inside this
     * chunk's clip box are written.
     */
    private void support(WorldGenLevel level, BoundingBox clip, int x, int z, int surveyedGround) {
        for (int y = surveyedGround; y < templatePosition.getY(); y++) {
            BlockPos p = at(x, y - templatePosition.getY(), z);
            if (clip.isInside(p)) level.setBlock(p, Blocks.BLACKSTONE.defaultBlockState(), 2);
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos realChunk) {
        int i = 0;
        // i must walk exactly the survey order, footprint rows first and approach rows after, or
        // heights land on the wrong columns.
        for (int z = 0; z < depth; z++) for (int x = 0; x < width; x++) support(level, clip, x, z, ground[i++]);
        for (int z = -GreenhouseLayout.APPROACH; z < 0; z++) {
            for (int x = width / 2 - 1; x <= width / 2 + 1; x++) {
                support(level, clip, x, z, ground[i++]);
                BlockPos floor = at(x, 0, z);
                // The outermost approach row is a slab and the others are full blocks. The three
                // blocks above each are cleared to air.
                if (clip.isInside(floor)) level.setBlock(floor,
                        z == -GreenhouseLayout.APPROACH ? Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState()
                                : Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 2);
                for (int y = 1; y <= 3; y++) {
                    BlockPos p = at(x, y, z);
                    if (clip.isInside(p)) level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // Limits the template to the clip box so each chunk places only its own part.
        placeSettings.setBoundingBox(clip);
        template.placeInWorld(level, templatePosition, realChunk, placeSettings, random, 2);
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox clip) {
        // Data markers are left untouched.
    }
}
