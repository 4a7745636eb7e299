/*
 * Restricts a structure to the one chunk that holds a single sect's seat site, and reports that
 * site as its only location. Both isPlacementChunk and sites look up the sect's index in
 * SectSeatSites and read its seed-derived position, so an unknown sect name gives no placement
 * chunk and no sites. The sect name is read from a "sect" field alongside the standard
 * spreading-placement fields.
 */
package com.syrobex.murimcraft.village.seat;

import com.mojang.serialization.Codec;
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
 * <p>Where a sect's seat stands — one fixed site per sect, taken from {@link SectSeatSites}: the
 * seat is placed only in the chunk holding that site.
 */
public final class SectSeatPlacement extends AbstractSpreadingStructurePlacement implements FixedSites {

    public static final MapCodec<SectSeatPlacement> CODEC =
            RecordCodecBuilder.mapCodec(i -> placementCodec(i)
                    .and(Codec.STRING.fieldOf("sect").forGetter(SectSeatPlacement::sect))
                    .apply(i, SectSeatPlacement::new));

    private final String sect;

    public SectSeatPlacement(Vec3i offset, FrequencyReductionMethod method, float frequency, int salt,
                             Optional<ExclusionZone> exclusion, String sect) {
        super(offset, method, frequency, salt, exclusion);
        this.sect = sect;
    }

    public String sect() {
        return sect;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        int i = SectSeatSites.index(sect);
        if (i < 0) return false;
        int[] p = SectSeatSites.positions(state.getLevelSeed())[i];
        // Shifting a block coordinate right by 4 gives its chunk coordinate: a site at x = 37
        // falls in chunk 2, and one at x = -5 in chunk -1, since the shift rounds toward negative
        // infinity.
        return (p[0] >> 4) == chunkX && (p[1] >> 4) == chunkZ;
    }

    @Override
    public List<BlockPos> sites(ChunkGenerator generator, RandomState random, ChunkGeneratorStructureState state) {
        int i = SectSeatSites.index(sect);
        if (i < 0) return List.of();
        int[] p = SectSeatSites.positions(state.getLevelSeed())[i];
        // The returned position has y 0; only its x and z come from the site.
        return List.of(new BlockPos(p[0], 0, p[1]));
    }

    public MapCodec<SectSeatPlacement> codec() {
        return CODEC;
    }
}
