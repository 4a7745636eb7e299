// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.util.RandomSource;
import net.minecraft.util.SequencedPriorityIterator;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.apache.commons.lang3.mutable.MutableObject;

/** Assembles a jigsaw structure piece by piece from template pools. */
public final class JigsawPlacement {
    private JigsawPlacement() {
    }

    /** A placed piece whose jigsaws are still to be followed. */
    record PieceState(PoolElementStructurePiece piece, MutableObject<VoxelShape> free, int depth) {
    }

    /**
     * Follows the jigsaws of placed pieces: each jigsaw takes the first element of its pool whose
     * box, placed at the jigsaw with the source's rotation, overlaps no piece placed so far.
     */
    static final class Placer {
        private final Registry<StructureTemplatePool> pools;
        private final int maxDepth;
        private final ChunkGenerator chunkGenerator;
        private final StructureTemplateManager structureTemplateManager;
        private final List<? super PoolElementStructurePiece> pieces;
        private final RandomSource random;
        private final SequencedPriorityIterator<PieceState> placing = new SequencedPriorityIterator<>();

        Placer(Registry<StructureTemplatePool> pools, int maxDepth, ChunkGenerator chunkGenerator,
                StructureTemplateManager structureTemplateManager, List<? super PoolElementStructurePiece> pieces,
                RandomSource random) {
            this.pools = pools;
            this.maxDepth = maxDepth;
            this.chunkGenerator = chunkGenerator;
            this.structureTemplateManager = structureTemplateManager;
            this.pieces = pieces;
            this.random = random;
        }

        void tryPlacingChildren(PoolElementStructurePiece source, MutableObject<VoxelShape> free, int depth,
                boolean useExpansionHack, LevelHeightAccessor heights, RandomState randomState, PoolAliasLookup aliases,
                LiquidSettings liquids) {
            Rotation rotation = source.getRotation();
            for (StructureTemplate.JigsawBlockInfo jigsaw : source.getElement().getShuffledJigsawBlocks(
                    structureTemplateManager, source.getPosition(), rotation, random)) {
                Optional<Holder.Reference<StructureTemplatePool>> pool = pools.get(aliases.lookup(jigsaw.pool()));
                if (pool.isEmpty()) continue;
                BlockPos at = jigsaw.info().pos();
                for (StructurePoolElement candidate : pool.get().value().getShuffledTemplates(random)) {
                    BoundingBox box = candidate.getBoundingBox(structureTemplateManager, at, rotation);
                    AABB shape = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1)
                            .deflate(0.25);
                    if (overlaps(shape)) continue;
                    PoolElementStructurePiece child = new PoolElementStructurePiece(structureTemplateManager, candidate, at,
                            candidate.getGroundLevelDelta(), rotation, box, liquids);
                    source.addJunction(new JigsawJunction(at.getX(), at.getY(), at.getZ(), 0, candidate.getProjection()));
                    pieces.add(child);
                    if (depth + 1 <= maxDepth) placing.add(new PieceState(child, free, depth + 1), jigsaw.placementPriority());
                    break;
                }
            }
        }

        private boolean overlaps(AABB shape) {
            for (Object placed : pieces) {
                if (!(placed instanceof StructurePiece piece)) continue;
                BoundingBox b = piece.getBoundingBox();
                if (shape.intersects(new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1))) {
                    return true;
                }
            }
            return false;
        }
    }
}
