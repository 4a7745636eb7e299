// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.SequencedPriorityIterator;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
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

    /**
     * Lays out a jigsaw structure: a random element of the start pool, turned at random, placed at the position with
     * its ground level on the heightmap when one is given; then, while depth is left, the pieces its jigsaws join.
     * The stub stands at the start piece's middle; no element in the pool, no stub.
     */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, int maxDepth, BlockPos pos, boolean useExpansionHack,
            Optional<Heightmap.Types> projectStartToHeightmap, PoolAliasLookup aliases, LiquidSettings liquids) {
        RandomSource random = context.random();
        StructureTemplateManager templates = context.structureTemplateManager();
        List<StructurePoolElement> elements = startPool.value().getShuffledTemplates(random);
        if (elements.isEmpty()) return Optional.empty();
        StructurePoolElement start = elements.getFirst();
        Rotation rotation = Rotation.values()[random.nextInt(Rotation.values().length)];
        PoolElementStructurePiece piece = new PoolElementStructurePiece(templates, start, pos, start.getGroundLevelDelta(),
                rotation, start.getBoundingBox(templates, pos, rotation), liquids);
        BoundingBox box = piece.getBoundingBox();
        int x = (box.minX() + box.maxX()) / 2;
        int z = (box.minZ() + box.maxZ()) / 2;
        int y = projectStartToHeightmap.map(type -> pos.getY() + context.chunkGenerator().getFirstFreeHeight(x, z, type,
                context.heightAccessor(), context.randomState())).orElse(pos.getY());
        piece.move(0, y - (box.minY() + piece.getGroundLevelDelta()), 0);
        List<PoolElementStructurePiece> pieces = new ArrayList<>();
        pieces.add(piece);
        if (maxDepth > 0) {
            Placer placer = new Placer(context.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL), maxDepth,
                    context.chunkGenerator(), templates, pieces, random);
            // The free-space holder starts empty and is passed along to each child, but nothing in
            // this stub reads it. Minecraft keeps each child inside the free space left in the
            // structure's allowed bounds instead.
            placer.placing.add(new PieceState(piece, new MutableObject<>(), 0), 0);
            while (placer.placing.hasNext()) {
                PieceState next = placer.placing.next();
                placer.tryPlacingChildren(next.piece(), next.free(), next.depth(), useExpansionHack,
                        context.heightAccessor(), context.randomState(), aliases, liquids);
            }
        }
        return Optional.of(new Structure.GenerationStub(new BlockPos(x, y, z), builder -> pieces.forEach(builder::addPiece)));
    }

    /** A placed piece whose jigsaws are still to be followed. */
    record PieceState(PoolElementStructurePiece piece, MutableObject<VoxelShape> free, int depth) {
    }

    /**
     * Follows the jigsaws of placed pieces. Each jigsaw takes the first element of its pool (below the depth; its
     * fallback pool's after them, and at the depth only those) that, in some turn, has a jigsaw named as this one's
     * target facing back at it, and whose box, so joined, overlaps no piece placed so far.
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

        /**
         * This stub never reads useExpansionHack, heights or randomState. Minecraft uses the
         * expansion hack for box growth and the heights to set terrain-matching pieces on the
         * ground.
         */
        void tryPlacingChildren(PoolElementStructurePiece source, MutableObject<VoxelShape> free, int depth,
                boolean useExpansionHack, LevelHeightAccessor heights, RandomState randomState, PoolAliasLookup aliases,
                LiquidSettings liquids) {
            for (StructureTemplate.JigsawBlockInfo jigsaw : source.getElement().getShuffledJigsawBlocks(
                    structureTemplateManager, source.getPosition(), source.getRotation(), random)) {
                Optional<Holder.Reference<StructureTemplatePool>> pool = pools.get(aliases.lookup(jigsaw.pool()));
                if (pool.isEmpty()) continue;
                List<StructurePoolElement> candidates = new ArrayList<>();
                if (depth < maxDepth) candidates.addAll(pool.get().value().getShuffledTemplates(random));
                Holder<StructureTemplatePool> fallback = pool.get().value().getFallback();
                if (fallback != null) candidates.addAll(fallback.value().getShuffledTemplates(random));
                Direction front = JigsawBlock.getFrontFacing(jigsaw.info().state());
                BlockPos target = jigsaw.info().pos().relative(front);
                List<Rotation> turns = new ArrayList<>(List.of(Rotation.values()));
                joining:
                for (StructurePoolElement candidate : candidates) {
                    Collections.shuffle(turns, new java.util.Random(random.nextLong()));
                    for (Rotation turn : turns) {
                        for (StructureTemplate.JigsawBlockInfo joint : candidate.getShuffledJigsawBlocks(
                                structureTemplateManager, BlockPos.ZERO, turn, random)) {
                            // Only the joint's name and opposite front facing are checked here.
                            // Minecraft also requires the top facings to match unless the source
                            // jigsaw's joint is rollable.
                            if (!jigsaw.target().equals(joint.name())
                                    || JigsawBlock.getFrontFacing(joint.info().state()) != front.getOpposite()) continue;
                            BlockPos at = target.subtract(joint.info().pos());
                            BoundingBox box = candidate.getBoundingBox(structureTemplateManager, at, turn);
                            AABB shape = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1,
                                    box.maxZ() + 1).deflate(0.25);
                            // The shape is tested against every placed piece, the source included.
                            // Minecraft lets a child joined by a jigsaw inside its parent's box
                            // sit within that parent.
                            if (overlaps(shape)) continue;
                            PoolElementStructurePiece child = new PoolElementStructurePiece(structureTemplateManager,
                                    candidate, at, candidate.getGroundLevelDelta(), turn, box, liquids);
                            // The junction goes only to the source, with the jigsaw's own y as
                            // ground and a height step of 0. Minecraft adds a junction to both
                            // pieces and uses the real ground height and step.
                            source.addJunction(new JigsawJunction(jigsaw.info().pos().getX(), jigsaw.info().pos().getY(),
                                    jigsaw.info().pos().getZ(), 0, candidate.getProjection()));
                            pieces.add(child);
                            if (depth + 1 <= maxDepth) {
                                placing.add(new PieceState(child, free, depth + 1), jigsaw.placementPriority());
                            }
                            break joining;
                        }
                    }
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
