package com.syrobex.murimcraft.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.hierarchy.CultHierarchy;
import com.syrobex.murimcraft.village.locate.FixedSites;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.palace.PalaceReach;
import com.syrobex.murimcraft.village.palace.SeatTerrain;
import com.syrobex.murimcraft.village.town.TownReservedSpread;
import com.syrobex.murimcraft.world.WorldNoise;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Pins the cult's seat to a single chunk near the centre of the cult territory.
 *
 * <p>The site is searched in square rings around the territory centre, preferring
 * frost peaks, then highland, then any land, and always requiring the pad to be
 * dry ({@link #dry}). If nothing qualifies, the territory centre itself is used.
 */
public final class CultSeat extends AbstractSpreadingStructurePlacement implements FixedSites {
    /** Ring radius, in blocks, of the frost-mountain search. */
    public static final int SEARCH_RADIUS = 384;
    /** Distance between probed columns, in blocks. */
    public static final int STEP = 32;
    /** The single Y at which biomes are probed. */
    private static final int PROBE_Y = 100;

    /** The X the seat search starts from: the cult territory centre. */
    public static int targetX(long seed) {
        return CultTerritory.centerX(seed);
    }

    /** The Z the seat search starts from: the cult territory centre. */
    public static int targetZ(long seed) {
        return CultTerritory.centerZ(seed);
    }

    /**
     * Carries only the standard placement fields. The seat position is always derived from the
     * world and is never serialized.
     */
    public static final MapCodec<CultSeat> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i)
            .apply(i, CultSeat::new));

    // Memoizes the deterministic result of find() per structure state; it may be
    // asked from several threads, hence the synchronized access.
    private static final Map<ChunkGeneratorStructureState, ChunkPos> CACHE =
            new WeakHashMap<>();

    /** Ring radius, in blocks, of the highland and plain-land fallback searches. */
    public static final int LAND_RADIUS = 1536;
    /** Lowest surface Y a pad column may have to count as dry. */
    public static final int MIN_SURFACE = 66;
    /**
     * The distance, in blocks, from the pad centre to each of the four side columns that dry()
     * checks.
     */
    public static final int FOOTPRINT = 24;

    public CultSeat(Vec3i offset, FrequencyReductionMethod type, float frequency, int salt,
            Optional<ExclusionZone> exclusion) {
        super(offset, type, frequency, salt, exclusion);
    }

    public static boolean frostMountain(Holder<Biome> b) {
        return b.is(Biomes.FROZEN_PEAKS) || b.is(Biomes.JAGGED_PEAKS) || b.is(Biomes.SNOWY_SLOPES);
    }

    /**
     * Land here is any biome that is not ocean, river, beach or stony shore, as read from the
     * biome probed at PROBE_Y.
     */
    public static boolean land(Holder<Biome> b) {
        return !b.is(BiomeTags.IS_OCEAN) && !b.is(BiomeTags.IS_RIVER)
                && !b.is(BiomeTags.IS_BEACH) && !b.is(Biomes.STONY_SHORE);
    }

    public static boolean highland(Holder<Biome> b) {
        return land(b) && (b.is(BiomeTags.IS_MOUNTAIN) || b.is(BiomeTags.IS_HILL));
    }

    /// Top solid Y at a column, scanned downward in steps of two through the
    /// `unbiased` density; -64 if nothing solid is found down to Y 40.
    public static int surface(RandomState rs, int x, int z) {
        var sampler = unbiased(rs);
        // Starts at Y 250 and stops above Y 40, so solid terrain outside that band is never seen.
        // A column that finds nothing returns -64, which is always below MIN_SURFACE and so is
        // never dry.
        for (int y = 250; y > 40; y -= 2)
            if (WorldNoise.sample(sampler, x, y, z) > 0.0f) return y;
        return -64;
    }

    // One sampler per RandomState over the router's final density with the seat
    // terrain adapter applied.
    private static DensitySampler unbiased(RandomState rs) {
        synchronized (UNBIASED) {
            // The sampler is built once per RandomState and kept, because surface() needs it for
            // every probed column. Since the map is weak, an entry lasts only while its
            // RandomState is still referenced.
            return UNBIASED.computeIfAbsent(rs, r ->
                    r.getSampler(SeatTerrain
                            .unbiased(WorldNoise.router(r).finalDensity())));
        }
    }

    private static final Map<RandomState, DensitySampler> UNBIASED =
            new WeakHashMap<>();

    /** Dry means the PAD is dry, not the centre: the centre and four points a footprint away. */
    public static boolean dry(RandomState rs, int x, int z) {
        // The four side probes sit FOOTPRINT blocks out on each axis. The check is
        // short-circuited, so the first low column ends it.
        return surface(rs, x, z) >= MIN_SURFACE
                && surface(rs, x + FOOTPRINT, z) >= MIN_SURFACE
                && surface(rs, x - FOOTPRINT, z) >= MIN_SURFACE
                && surface(rs, x, z + FOOTPRINT) >= MIN_SURFACE
                && surface(rs, x, z - FOOTPRINT) >= MIN_SURFACE;
    }

    /**
     * @param wanted which kind of land is wanted — the frost mountain first, then
     *               highland, then any land.
     * @return the first matching dry chunk, ring by ring outward, or {@code null}
     */
    private static ChunkPos ring(BiomeSource gen,
                                 RandomState rs, long seed, int radius,
                                 Predicate<Holder<Biome>> wanted) {
        int tx = targetX(seed), tz = targetZ(seed);
        var src = gen.createUncachedResolver(rs);
        // A radius of 384 gives rings 0 to 12, and 1536 gives 0 to 48. The r = 0 ring is the
        // single centre chunk.
        for (int r = 0; r <= radius / 32; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only the outer edge of each square is probed, so rings run from the centre
                    // outward and the first hit is the nearest one, measured in the Chebyshev
                    // sense. Rings are always 32 blocks apart, whatever STEP says.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Snaps the probe to the middle of the 16-block chunk that holds the ring
                    // point. For example, tx + dx*32 = 1000 gives (1000 >> 4 << 4) + 8 = 1000, and
                    // -5 gives -16 + 8 = -8. The arithmetic shift rounds toward negative infinity,
                    // so negative coordinates still land in their own chunk.
                    int x = ((tx + dx * 32) >> 4 << 4) + 8;
                    int z = ((tz + dz * 32) >> 4 << 4) + 8;
                    var b = src.getNoiseBiome(QuartPos.fromBlock(x),
                            QuartPos.fromBlock(PROBE_Y), QuartPos.fromBlock(z));
                    // The cheap biome test runs first. dry() samples five columns, and each one
                    // can take up to about 105 density samples.
                    if (wanted.test(b) && dry(rs, x, z))
                        return ChunkPos.containing(new BlockPos(x, 0, z));
                }
        return null;
    }

    /**
     * Find the seat, with {@link SeatTerrain#UNBIASED_BIOMES} switched on for the
     * duration of the search and restored afterwards.
     */
    public static ChunkPos find(BiomeSource gen,
                                RandomState rs, long seed) {
        // The previous value is saved and put back in the finally block, so a nested or failing
        // search cannot leave the flag switched on.
        boolean was = SeatTerrain.UNBIASED_BIOMES.get().booleanValue();
        SeatTerrain.UNBIASED_BIOMES.set(true);
        try {
            return findOnWorldBiomes(gen, rs, seed);
        } finally {
            SeatTerrain.UNBIASED_BIOMES.set(was);
        }
    }

    private static ChunkPos findOnWorldBiomes(BiomeSource gen,
                                              RandomState rs, long seed) {
        // The order of these searches sets the priority. The frost search uses only the 384
        // radius, while both fallbacks use 1536, so a far frost peak loses to a nearer highland.
        ChunkPos site = ring(gen, rs, seed, SEARCH_RADIUS, CultSeat::frostMountain);
        if (site == null) site = ring(gen, rs, seed, LAND_RADIUS, CultSeat::highland);
        if (site == null) site = ring(gen, rs, seed, LAND_RADIUS, CultSeat::land);
        return site != null ? site : ChunkPos.containing(new BlockPos(targetX(seed), 0, targetZ(seed)));
    }

    /** Derived once from the world's own seed and biome source, then cached. */
    public static ChunkPos find(ChunkGeneratorStructureState state) {
        // The lock is not held during the search itself. Two threads can both miss and compute the
        // seat, but find() is deterministic for a given state, so both put the same value.
        synchronized (CACHE) {
            ChunkPos hit = CACHE.get(state);
            if (hit != null) return hit;
        }
        long seed = state.getLevelSeed();
        // Without a biome source there is nothing to scan; fall back to the territory centre.
        BiomeSource biomes =
                TownReservedSpread.biomeSource(state);
        ChunkPos result = biomes == null ? ChunkPos.containing(new BlockPos(targetX(seed), 0, targetZ(seed)))
                : find(biomes, state.randomState(), seed);
        // The territory-centre fallback is cached as well, so a state with no biome source is
        // never scanned again.
        synchronized (CACHE) { CACHE.put(state, result); }
        return result;
    }

    /**
     * Only the seat's own chunk answers.
     */
    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int cx, int cz) {
        // Cheap bounding check first, so the expensive search only runs for chunks
        // near the territory centre.
        int reserve = 98;
        // This is the territory centre in chunk coordinates. 98 chunks is 1568 blocks, which
        // covers LAND_RADIUS (1536) plus the 8-block snap to a chunk middle, so any seat find()
        // can return lies inside this box.
        int px = targetX(state.getLevelSeed()) >> 4;
        int pz = targetZ(state.getLevelSeed()) >> 4;
        // Chunks outside the box are rejected without triggering the cached search.
        if (Math.abs(cx - px) > reserve || Math.abs(cz - pz) > reserve) return false;
        var seat = find(state);
        return seat.x() == cx && seat.z() == cz;
    }

    /** The {@link FixedSites} contract — the one site this placement fixes. */
    @Override
    public List<BlockPos> sites(ChunkGenerator generator, RandomState random,
                                ChunkGeneratorStructureState state) {
        ChunkPos c = find(state);
        // Y is 0 here. The site fixes only the column.
        return List.of(new BlockPos(c.getMiddleBlockX(), 0, c.getMiddleBlockZ()));
    }

    @Override
    public MapCodec<CultSeat> codec() {
        return CODEC;
    }

    /** Per-world flag recording that the seat has already been populated. */
    public static final class Populated extends SavedData {
        public static final Codec<Populated> CODEC = RecordCodecBuilder.create(i ->
                i.group(Codec.BOOL.fieldOf("done").forGetter(p -> p.done))
                        .apply(i, Populated::new));
        public static final SavedDataType<Populated> TYPE =
                new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "cult_seat_populated"),
                        Populated::new, CODEC);
        private boolean done;

        public Populated() {}
        /**
         * Used by the codec to restore the saved flag. The public constructor starts a world with
         * the flag unset.
         */
        Populated(boolean done) { this.done = done; }
    }

    /**
     * Populate the seat once per world.
     */
    public static void populateOnce(ServerLevel level, BlockPos origin) {
        Populated done = level.getDataStorage().computeIfAbsent(Populated.TYPE);
        // The flag is set and marked dirty before anything is placed. If the population below
        // throws, it will not be retried in this world.
        if (done.done) return;
        done.done = true;
        done.setDirty();
        // Place the officials on the inner terrace, in the plan's local frame so the
        // layout follows the palace rotation.
        PalaceLayout.Plan scene = PalaceReach.plan(level);
        BiFunction<Integer, Integer, BlockPos> at;
        if (scene == null) {
            // No plan: populate at the surface above the given position.
            origin = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, origin);
            CultHierarchy.populateSeat(level, origin);
            return;
        }
        // This is one block above the inner floor, so the officials stand on it and not inside it.
        final int mat = scene.innerFloor() + 1;
        final int throneZ = -12;
        // Offsets are taken relative to a point 12 blocks along -Z in the plan's local frame.
        // worldX and worldZ then map them into world coordinates, so the same offsets follow any
        // palace rotation.
        at = (dx, dz) -> new BlockPos(scene.worldX(dx, throneZ + dz),
                mat,
                scene.worldZ(dx, throneZ + dz));
        var pavilion = CultHierarchy.populateSeat(level, at.apply(0, 0), at);
        Murimcraft.LOGGER.info("Cult seat populated on the inner terrace (rotation {}): {}",
                scene.rotation(), pavilion.stream().map(v -> v.rank() + "@" + v.blockPosition().toShortString()).toList());
    }
}
