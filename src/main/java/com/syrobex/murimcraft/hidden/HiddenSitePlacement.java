package com.syrobex.murimcraft.hidden;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.mixin.StructureStateBiomesAccessor;
import com.syrobex.murimcraft.village.locate.FixedSites;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SichuanRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;

/**
 * Placement for hidden sect gates: a fixed set of sites drawn by {@link HiddenSiteRing} from the seed
 * and salt, filtered by biome, spacing, distance from the cult territory and the Sichuan rule.
 */
public final class HiddenSitePlacement extends AbstractSpreadingStructurePlacement implements FixedSites {

    /**
     * How many sites, at which radii and spacing, and on which biomes.
     */
    public record Rules(
            int count,
            int minRadius,
            int maxRadius,
            int spacing,
            int clearOfCult,
            TagKey<Biome> biomes,
            // With a bearing the sites lie in a sector around it; without, anywhere on the ring.
            Optional<Float> bearing,
            float spread,
            int biomeMargin) {

        static final MapCodec<Rules> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 16).fieldOf("count").forGetter(Rules::count),
                Codec.intRange(0, 100_000).fieldOf("min_radius").forGetter(Rules::minRadius),
                Codec.intRange(0, 100_000).fieldOf("max_radius").forGetter(Rules::maxRadius),
                Codec.intRange(0, 100_000).optionalFieldOf("spacing", 800).forGetter(Rules::spacing),
                Codec.intRange(0, 100_000).optionalFieldOf("clear_of_cult", 0).forGetter(Rules::clearOfCult),
                TagKey.codec(Registries.BIOME).fieldOf("biomes").forGetter(Rules::biomes),
                Codec.floatRange(0f, 360f).optionalFieldOf("bearing").forGetter(Rules::bearing),
                Codec.floatRange(1f, 360f).optionalFieldOf("spread", 40f).forGetter(Rules::spread),
                // Distance to each side of a site that must carry the biome tag as well.
                Codec.intRange(0, 2048).optionalFieldOf("biome_margin", 0).forGetter(Rules::biomeMargin)
        ).apply(i, Rules::new));
    }

    public static final MapCodec<HiddenSitePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .and(Rules.CODEC.forGetter(p -> p.rules))
            .apply(i, HiddenSitePlacement::new));

    /**
     * Candidates drawn per site.
     */
    public static final int TRIES_PER_SITE = 128;

    /**
     * Block height the surface biome is sampled at.
     */
    static final int BIOME_Y = 200;

    private final Rules rules;
    private final int count;
    private final int minRadius;
    private final int maxRadius;
    private final int spacing;
    private final int clearOfCult;
    private final TagKey<Biome> biomes;
    /**
     * Sites per seed and biome source; cleared once it holds more than eight entries.
     */
    private record MemoKey(long seed, BiomeSource source) {}

    private final Map<MemoKey, List<BlockPos>> memo = new HashMap<>();

    /**
     * Block height sampled instead when the first sample reads as a cave biome.
     */
    static final int SKY_Y = 320;

    public HiddenSitePlacement(
            Vec3i offset,
            FrequencyReductionMethod reduction,
            float frequency,
            int salt,
            Optional<ExclusionZone> exclusion,
            Rules rules) {
        super(offset, reduction, frequency, salt, exclusion);
        this.rules = rules;
        this.count = rules.count();
        // The min and max radius are swapped into order here, so a config with min above max still
        // gives a valid ring.
        this.minRadius = Math.min(rules.minRadius(), rules.maxRadius());
        this.maxRadius = Math.max(rules.minRadius(), rules.maxRadius());
        this.spacing = rules.spacing();
        this.clearOfCult = rules.clearOfCult();
        this.biomes = rules.biomes();
    }

    /**
     * Candidate positions drawn from the seed and salt, in a fixed order.
     */
    public List<int[]> candidates(long seed) {
        List<int[]> out = new ArrayList<>();
        // The seed and salt are mixed with fixed odd constants, so the same seed and salt always
        // give the same candidate list.
        long h = seed * 0x9E3779B97F4A7C15L ^ salt() * 0xC2B2AE3D27D4EB4FL;

        boolean sector = rules.bearing().isPresent();
        float bearing = rules.bearing().orElse(0f);
        float spread = rules.spread();
        // A sector covers less of the ring than the full circle, so it draws four times as many
        // candidates: count 3 gives 384, or 1536 with a bearing.
        int tries = count * TRIES_PER_SITE * (sector ? 4 : 1);

        for (int k = 0; k < tries; k++) {
            // Each step feeds the last hash back in along with a per-index offset, so candidate k
            // depends on all of the ones before it.
            h = HiddenSiteRing.mix(h + (long) k * 7146057691288625177L);
            out.add(sector
                    ? HiddenSiteRing.sector(h, minRadius, maxRadius, bearing, spread)
                    : HiddenSiteRing.full(h, minRadius, maxRadius));
        }

        return out;
    }

    /**
     * The sites for this seed and biome source, in draw order; memoised.
     */
    public List<BlockPos> sites(BiomeSource source, RandomState random, long seed) {
        // The lock is held only for the lookup and the store. Two threads can both miss the cache
        // and compute the same list; the result is the same either way.
        synchronized (memo) {
            List<BlockPos> hit = memo.get(new MemoKey(seed, source));
            if (hit != null) {
                return hit;
            }
        }

        BiomeResolver resolver = source.createUncachedResolver(random);
        // Retry without the margin when it leaves no site.
        List<BlockPos> out = pick(resolver, seed, rules.biomeMargin());
        if (out.isEmpty() && rules.biomeMargin() > 0) {
            out = pick(resolver, seed, 0);
        }

        // Nothing carries the biome tag: fall back to the first candidate that is not ocean, river or beach.
        if (out.isEmpty()) {
            // The fallback skips the spacing and margin checks and takes at most one site, so the
            // sites list may hold fewer than count entries.
            for (int[] c : candidates(seed)) {
                if (clearOfCult > 0) {
                    long dx = c[0] - CultTerritory.centerX(seed);
                    long dz = c[1] - CultTerritory.centerZ(seed);
                    if (dx * dx + dz * dz < (long) clearOfCult * clearOfCult) {
                        continue;
                    }
                }

                if (SichuanRule.refusesBig(seed, c[0], c[1], "")) {
                    continue;
                }

                Holder<Biome> biome = surfaceBiome(resolver, c[0], c[1]);
                if (!biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_DEEP_OCEAN) && !biome.is(BiomeTags.IS_RIVER) && !biome.is(BiomeTags.IS_BEACH)) {
                    out.add(new BlockPos(c[0], 0, c[1]));
                    break;
                }
            }
        }

        // The stored list is immutable, so callers sharing the cached copy cannot change it.
        List<BlockPos> sites = List.copyOf(out);
        synchronized (memo) {
            // The cache is bounded by clearing it once it holds more than eight entries, not by
            // evicting the oldest.
            if (memo.size() > 8) {
                memo.clear();
            }

            memo.put(new MemoKey(seed, source), sites);
        }

        return sites;
    }

    private List<BlockPos> pick(BiomeResolver resolver, long seed, int margin) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] c : candidates(seed)) {
            // Candidates are taken in draw order until count sites are found; the first candidate
            // to pass each check wins.
            if (out.size() >= count) {
                break;
            }

            if (clearOfCult > 0) {
                long dx = c[0] - CultTerritory.centerX(seed);
                long dz = c[1] - CultTerritory.centerZ(seed);
                if (dx * dx + dz * dz < (long) clearOfCult * clearOfCult) {
                    continue;
                }
            }

            // Spacing is only checked against sites already accepted, so an earlier site always
            // wins a conflict.
            if (out.stream().anyMatch(p -> p.distToCenterSqr(c[0], 0, c[1]) < (double) spacing * spacing)) {
                continue;
            }

            // Skip ground the Sichuan rule refuses.
            if (SichuanRule.refusesBig(seed, c[0], c[1], "")) {
                continue;
            }

            if (!tagged(resolver, c[0], c[1])) {
                continue;
            }

            // Each side at the margin must carry the tag too.
            if (margin > 0
                    && (!tagged(resolver, c[0] + margin, c[1])
                            || !tagged(resolver, c[0] - margin, c[1])
                            || !tagged(resolver, c[0], c[1] + margin)
                            || !tagged(resolver, c[0], c[1] - margin))) {
                continue;
            }

            out.add(new BlockPos(c[0], 0, c[1]));
        }

        return out;
    }

    private boolean tagged(BiomeResolver resolver, int x, int z) {
        return surfaceBiome(resolver, x, z).is(biomes);
    }

    /**
     * The biome at {@link #BIOME_Y}, or at {@link #SKY_Y} where that sample reads as a cave biome.
     */
    public static Holder<Biome> surfaceBiome(BiomeResolver resolver, int x, int z) {
        // Noise biomes are stored in quarter-block cells, so block coordinates are shifted right
        // by 2 before sampling.
        Holder<Biome> b = resolver.getNoiseBiome(x >> 2, BIOME_Y >> 2, z >> 2);
        // At Y 200, a cave biome would hide the surface biome, so the sample is taken again higher
        // up.
        if (b.is(Biomes.DRIPSTONE_CAVES) || b.is(Biomes.LUSH_CAVES) || b.is(Biomes.DEEP_DARK)) {
            b = resolver.getNoiseBiome(x >> 2, SKY_Y >> 2, z >> 2);
        }

        return b;
    }

    /**
     * The site nearest to {@code (fromX, fromZ)}, if any.
     */
    public Optional<BlockPos> nearest(BiomeSource source, RandomState random, long seed, int fromX, int fromZ) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : sites(source, random, seed)) {
            double d = p.distToCenterSqr(fromX, 0, fromZ);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }

        // An empty result means no site exists for this seed.
        return Optional.ofNullable(best);
    }

    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        BiomeSource source = ((StructureStateBiomesAccessor) state).murimcraft$biomeSource();
        for (BlockPos p : sites(source, state.randomState(), state.getLevelSeed())) {
            // A chunk is a placement chunk only if it holds one of the fixed sites; the spread
            // settings inherited from the parent are not used here.
            if (p.getX() >> 4 == x && p.getZ() >> 4 == z) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<BlockPos> sites(ChunkGenerator generator, RandomState random, ChunkGeneratorStructureState state) {
        return sites(generator.getBiomeSource(), random, state.getLevelSeed());
    }

    public MapCodec<HiddenSitePlacement> codec() {
        return CODEC;
    }
}
