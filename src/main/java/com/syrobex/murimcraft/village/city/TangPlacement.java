/*
 * Places the city at one spot derived from the world seed. The chunk check accepts only the chunk
 * holding the block centre from TangCity.centre, and sites returns that same block, so a placement
 * test and a locate agree on where the city is. Neither stores the centre; each recomputes it from
 * the level seed on every call.
 */
package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.locate.FixedSites;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;

/**
 * Where Tang City stands in the world: one per world seed, at the derived
 * centre, and nowhere else.
 */
public final class TangPlacement extends AbstractSpreadingStructurePlacement implements FixedSites {

    /**
     * Only the common spreading-placement fields are encoded; this class adds none of its own.
     */
    public static final MapCodec<TangPlacement> CODEC = RecordCodecBuilder.mapCodec(inst -> placementCodec(inst)
            .apply(inst, TangPlacement::new));

    public TangPlacement(Vec3i locateOffset,
                         FrequencyReductionMethod frequencyReductionMethod,
                         float frequency,
                         int salt,
                         Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        int[] c = TangCity.centre(state.getLevelSeed());
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so block x = -1 falls in chunk -1, not chunk 0.
        return (c[0] >> 4) == chunkX && (c[1] >> 4) == chunkZ;
    }

    @Override
    public List<BlockPos> sites(ChunkGenerator generator,
                                RandomState random,
                                ChunkGeneratorStructureState state) {
        int[] c = TangCity.centre(state.getLevelSeed());
        // One site only, with y set to 0, since only the x and z of the centre are derived.
        return List.of(new BlockPos(c[0], 0, c[1]));
    }

    public MapCodec<TangPlacement> codec() {
        return CODEC;
    }
}
