// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Structures on rings around the world origin; the stand-in works out no ring positions. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    /**
     * Decodes to null without reading any field; Minecraft's codec reads distance, spread and
     * count.
     */
    public static final MapCodec<ConcentricRingsStructurePlacement> CODEC = MapCodec.unit(() -> null);

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
            float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        List<ChunkPos> ring = state.getRingPositionsFor(this);
        return ring != null && ring.contains(new ChunkPos(chunkX, chunkZ));
    }

    @Override
    public MapCodec<ConcentricRingsStructurePlacement> codec() {
        return CODEC;
    }
}
