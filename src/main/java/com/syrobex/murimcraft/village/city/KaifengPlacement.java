/*
 * Pins the capital to one chunk per world, found from the level seed through KaifengLayout's
 * centre coordinates. isPlacementChunk accepts only the chunk that holds that centre, and sites
 * reports the same centre as its only position. Both answers depend on the seed alone, so they
 * always agree.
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

/** Places the capital exactly once per world, in the chunk holding the seed's city centre. */
public final class KaifengPlacement extends AbstractSpreadingStructurePlacement implements FixedSites {

    /**
     * The codec reads only the shared placement fields, because this placement adds no fields of
     * its own.
     */
    public static final MapCodec<KaifengPlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
            placementCodec(i).apply(i, KaifengPlacement::new));

    public KaifengPlacement(Vec3i loc, AbstractSpreadingStructurePlacement.FrequencyReductionMethod frt, float freq, int salt, Optional<AbstractSpreadingStructurePlacement.ExclusionZone> ez) {
        super(loc, frt, freq, salt, ez);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState structureState, int x, int z) {
        long s = structureState.getLevelSeed();
        // Shifting right by 4 turns a block coordinate into its chunk coordinate and floors
        // negatives, so block -1 falls in chunk -1 and block 31 in chunk 1.
        return KaifengLayout.centreX(s) >> 4 == x && KaifengLayout.centreZ(s) >> 4 == z;
    }

    /** The single site: the city centre for this seed. */
    @Override
    public List<BlockPos> sites(ChunkGenerator generator, RandomState random, ChunkGeneratorStructureState structureState) {
        long s = structureState.getLevelSeed();
        // Y is 0 because only the column is fixed here.
        return List.of(new BlockPos(KaifengLayout.centreX(s), 0, KaifengLayout.centreZ(s)));
    }

    public MapCodec<KaifengPlacement> codec() { return CODEC; }
}
