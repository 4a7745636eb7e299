/*
 * Decides which chunks start a city by checking each chunk against positions derived from the
 * level seed, not by a spacing grid. CityPlacement accepts any chunk that holds one of the cult
 * city positions, and the nested Alliance accepts only the chunk of the single alliance position.
 * Both also expose their centres through sites() for FixedSites callers.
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
 * Places the cult cities at the fixed sites derived from the level seed.
 */
public final class CityPlacement extends AbstractSpreadingStructurePlacement implements FixedSites {

    /**
     * The codec reads only the shared placement fields; the city positions themselves are never
     * stored and come from the seed alone.
     */
    public static final MapCodec<CityPlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
            placementCodec(i).apply(i, CityPlacement::new));

    public CityPlacement(Vec3i offset, FrequencyReductionMethod reduction, float frequency, int seed,
                        Optional<ExclusionZone> exclusion) {
        super(offset, reduction, frequency, seed, exclusion);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The positions are computed again from the seed on every call. The shift by 4 turns a
        // block coordinate into a chunk coordinate and rounds down, even for negatives: x 17 gives
        // chunk 1 and x -1 gives chunk -1.
        for (int[] p : CitySites.positions(state.getLevelSeed()))
            if (p[0] >> 4 == chunkX && p[1] >> 4 == chunkZ) return true;
        return false;
    }

    /** The city centres, at y 0. */
    @Override
    public List<BlockPos> sites(ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState state) {
        // This list comes from CitySites.of, which also takes the biome source and random state,
        // while isPlacementChunk reads CitySites.positions from the seed alone.
        return CitySites.of(generator.getBiomeSource(), randomState, state.getLevelSeed()).stream()
                .map(s -> new net.minecraft.core.BlockPos(s.centreX(), 0, s.centreZ())).toList();
    }

    @Override
    public MapCodec<CityPlacement> codec() {
        return CODEC;
    }

    /** The alliance's city, at its single fixed site. */
    public static final class Alliance extends AbstractSpreadingStructurePlacement implements FixedSites {

        public static final MapCodec<Alliance> CODEC = RecordCodecBuilder.mapCodec(i ->
                placementCodec(i).apply(i, Alliance::new));

        public Alliance(Vec3i offset, FrequencyReductionMethod reduction, float frequency, int seed,
                        Optional<ExclusionZone> exclusion) {
            super(offset, reduction, frequency, seed, exclusion);
        }

        @Override
        protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
            // p holds the alliance site as x then z.
            int[] p = CitySites.alliance(state.getLevelSeed());
            return p[0] >> 4 == chunkX && p[1] >> 4 == chunkZ;
        }

        @Override
        public List<BlockPos> sites(ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState state) {
            int[] p = CitySites.alliance(state.getLevelSeed());
            // Returns a one-element list, so callers get exactly one alliance centre.
            return List.of(new BlockPos(p[0], 0, p[1]));
        }

        @Override
        public MapCodec<Alliance> codec() {
            return CODEC;
        }
    }
}
