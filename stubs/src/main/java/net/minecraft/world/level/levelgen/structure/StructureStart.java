// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** One laid-out structure: the structure, its start chunk and its pieces. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieceContainer;
    private int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public int getReferences() {
        return references;
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            cachedBoundingBox = BoundingBox.encapsulatingBoxes(getPieces().stream().map(StructurePiece::getBoundingBox).toList())
                    .orElse(new BoundingBox(0, 0, 0, 0, 0, 0));
        }
        return cachedBoundingBox;
    }

    /** Lets every piece that reaches into the chunk box place its blocks there. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        List<StructurePiece> pieces = getPieces();
        if (pieces.isEmpty()) return;
        // The reference here is the first box's center with its own Y. Minecraft takes that center
        // at the box's minimum Y and also runs the structure's after-place step, which this stub
        // skips.
        BlockPos reference = pieces.getFirst().getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, reference);
            }
        }
    }
}
