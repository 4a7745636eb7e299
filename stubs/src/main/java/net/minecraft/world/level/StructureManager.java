// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Finds the structures of a level: each chunk keeps the starts that begin in it and references to
 * the starts that reach into it.
 */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    private ChunkAccess chunk(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    /** The structures that reach into the chunk holding the position, with their start chunks. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        return chunk(pos.getX() >> 4, pos.getZ() >> 4).getAllReferences();
    }

    /** The starts of structures passing the test that reach into the chunk. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Predicate<Structure> test) {
        List<StructureStart> out = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> e : chunk(chunkX, chunkZ).getAllReferences().entrySet()) {
            if (!test.test(e.getKey())) continue;
            for (LongIterator it = e.getValue().iterator(); it.hasNext(); ) {
                StructureStart start = startAt(it.nextLong(), e.getKey());
                if (start != null && start.isValid()) out.add(start);
            }
        }
        return out;
    }

    private StructureStart startAt(long packedChunk, Structure structure) {
        return chunk(ChunkPos.getX(packedChunk), ChunkPos.getZ(packedChunk)).getAllStarts().get(structure);
    }

    /** The start of the structure whose bounds hold the position, or an invalid start. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : startsForStructure(pos.getX() >> 4, pos.getZ() >> 4, s -> s == structure)) {
            if (start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return getStructureWithPieceAt(pos, (Holder<Structure> h) -> h.value() == structure);
    }

    public StructureStart getStructureWithPieceAt(int x, int y, int z, Structure structure) {
        return getStructureWithPieceAt(new BlockPos(x, y, z), structure);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, (Holder<Structure> h) -> h.is(tag));
    }

    /** The start of a structure passing the test with a piece whose box holds the position. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) {
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (StructureStart start : startsForStructure(pos.getX() >> 4, pos.getZ() >> 4,
                s -> test.test(registry.wrapAsHolder(s)))) {
            for (StructurePiece piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
