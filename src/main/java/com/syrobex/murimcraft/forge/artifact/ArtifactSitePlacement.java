/*
 * Places exactly one artifact site per world, at the column ArtifactSites.site computes from the
 * seed for this placement's kind. isPlacementChunk accepts only the chunk that contains that
 * column, and sites returns the same column for FixedSites, so both agree without stored state.
 * The kind is read from the codec's "site" field next to the usual spread placement fields.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.village.locate.FixedSites;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;

/** Placement of one artifact site: the single chunk {@link ArtifactSites#site} names for the seed. */
public final class ArtifactSitePlacement extends AbstractSpreadingStructurePlacement implements FixedSites {

    public static final MapCodec<ArtifactSitePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .and(DataCodecs.enumCodec(ArtifactSites.Kind.class).fieldOf("site").forGetter(p -> p.kind))
            .apply(i, ArtifactSitePlacement::new));

    private final ArtifactSites.Kind kind;

    public ArtifactSitePlacement(Vec3i offset, FrequencyReductionMethod reduction, float frequency, int salt,
                                 Optional<ExclusionZone> exclusion, ArtifactSites.Kind kind) {
        super(offset, reduction, frequency, salt, exclusion);
        this.kind = kind;
    }

    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        BlockPos site = ArtifactSites.site(state.getLevelSeed(), kind);
        // An arithmetic shift gives the chunk by floor division, so x -1 falls in chunk -1, not 0.
        return site.getX() >> 4 == x && site.getZ() >> 4 == z;
    }

    @Override
    public List<BlockPos> sites(ChunkGenerator generator, RandomState random, ChunkGeneratorStructureState state) {
        // Recomputed from the seed on each call rather than cached.
        return List.of(ArtifactSites.site(state.getLevelSeed(), kind));
    }

    public MapCodec<ArtifactSitePlacement> codec() {
        return CODEC;
    }
}
