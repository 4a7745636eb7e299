package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.world.NoiseHeights;
import com.syrobex.murimcraft.world.geo.Geography;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The trunk routes as a built way: decks along the trunk roads, spanning water and
 * deep gaps with spaced piers, and a towpath beside the canal.
 *
 * <p>The deck height is a function of the arc-length abscissa along each road,
 * solved per 512-block tile against the generator's ground model and cached.
 */
public final class GrandRoads {

    /** What the network lays over a column. */
    public enum Kind { NONE, DECK, BRIDGE, TOWPATH }

    /**
     * Depth in blocks of the deck band; the deck itself is one block thick here, so this value
     * sets no geometry in the shown code.
     */
    public static final int DECK = 3;

    private static final int CLEAR = 240;

    private GrandRoads() {}

    /** Pure decision for one column: what sits here, if anything. */
    public static Kind column(long seed, int x, int z) {
        // A seat within 440 blocks takes precedence over any trunk.
        if (SectSeatSites.near(seed, x, z, 440) >= 0) return Kind.NONE;  // never plan near a sect seat
        if (reserved(seed, x, z)) return Kind.NONE;         //   or over a city or supreme site
        double d = Geography.roadDistance(seed, x, z);
        // Cheap distance test first; the road lookup below is only reached within 48 blocks of a
        // trunk.
        if (d > 48.0) return Kind.NONE;                     //   clear of every trunk
        Geography.Road road = Geography.road(seed, x, z);
        if (road == null) return Kind.NONE;                 //   clear of every trunk
        if (road == Geography.Road.CANAL) {                 // the towpath runs ALONG the water
            // Both bounds are inclusive, so the towpath is a strip about three blocks wide on each
            // side of the canal, leaving the channel itself untouched.
            return (d >= 4.0 && d <= 6.0)
                    ? Kind.TOWPATH : Kind.NONE;             //   (4..6 out — never in the channel)
        }
        // Roads other than the canal get a deck up to 3 blocks either side of the centre line,
        // about seven blocks wide.
        return d <= 3 ? Kind.DECK : Kind.NONE;
    }

    public static void lay(WorldGenLevel level, ChunkAccess chunk) {
        if (!(level instanceof WorldGenRegion region)
                || region.getLevel().dimension() != Level.OVERWORLD) return;
        long seed = region.getLevel().getSeed();
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        // Sampled at the chunk centre; 64 covers the 48-block reach of column() plus the
        // half-diagonal of a chunk, about 11 blocks.
        if (Geography.roadDistance(seed, x0 + 8, z0 + 8) > 64.0) return; // nothing within reach

        Ground ground = ground(region);
        RoadStyles.Snapshot styles = RoadStyles.of(region.registryAccess());

        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            Kind kind = column(seed, x, z);
            if (kind == Kind.NONE) continue;
            // WORLD_SURFACE_WG above OCEAN_FLOOR_WG means fluid is standing on this column.
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, dx, dz);
            int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, dx, dz);
            boolean water = top > floor;
            if (kind == Kind.TOWPATH && water) continue;    // a towpath is never laid over water

            // A towpath column takes its height from the canal profile, since the nearest road
            // there is the canal itself.
            Geography.Road road = kind == Kind.TOWPATH ? Geography.Road.CANAL
                    : Geography.road(seed, x, z);
            double along = Geography.roadAlong(seed, road, x, z);
            int half = height(seed, road, along, ground);
            // Keeps at least CUT blocks of headroom plus a margin below the build top, and two
            // blocks above the floor, so the loops below stay inside the chunk.
            int y = Math.clamp(RoadGeometry.blockY(half), chunk.getMinY() + 2, chunk.getMaxY() - CUT - 2);
            boolean slab = RoadGeometry.slab(half);
            RoadStyles.Palette pal = kind == Kind.TOWPATH ? towpath(styles)
                    : styles.at(seed, x, z, road == Geography.Road.GUANDAO ? RoadTier.ROAD : RoadTier.GRAND);
            // Beyond 2.5 from the centre a deck column counts as edge, and the palette draws those
            // columns differently.
            boolean edge = kind == Kind.DECK && Geography.roadDistance(seed, x, z) > 2.5;
            BlockPos at = new BlockPos(x, y, z);
            BlockState footing = pal.footing, deck = slab ? pal.half(edge, at) : pal.surface(edge, at);

            // Open headroom before the deck lands: natural blocks above it are cleared;
            // fluids and anything not natural stop the clearing, as does open air
            // more than three blocks up.
            BlockPos pos = new BlockPos(x, y, z);
            for (int up = 1; up <= CUT; up++) {
                BlockPos q = pos.above(up);
                BlockState s = chunk.getBlockState(q);
                // Air low down does not stop the clearing, so an overhang resting on a gap of up
                // to three blocks is still cut away.
                if (s.isAir()) { if (up > 3) break; }
                else if (s.getFluidState().isEmpty() && WorldRoads.natural(s)) {
                    // Flag 0 writes without neighbour updates, as is usual during worldgen.
                    chunk.setBlockState(q, Blocks.AIR.defaultBlockState(), 0);
                } else break;
            }
            chunk.setBlockState(pos, deck, 0);
            int depth = 0;
            // Counts at most five hollow blocks; a count of 5 reads as a deep gap.
            for (int d = 1; d <= 5; d++) {
                BlockState s = chunk.getBlockState(pos.below(d));
                if (!hollow(s)) break;
                depth++;
            }
            // Over water, or over a gap deeper than four blocks, the deck spans;
            // otherwise the gap beneath it is filled with footing.
            boolean span = water || depth > FILL;
            if (!span) {
                for (int d = 1; d <= depth; d++) chunk.setBlockState(pos.below(d), footing, 0);
            } else if (slab) {
                // A spanning slab still gets one block of footing beneath it.
                chunk.setBlockState(pos.below(), footing, 0);
            }

            // Spaced piers along the axis of a span, every 12 blocks of abscissa,
            // reaching down until they meet something solid.
            if (span && Geography.roadDistance(seed, x, z) < 1.5
                    && Math.floorMod((int) Math.floor(along), PIER_EVERY) == 0) {
                // Stops 96 blocks down or one block above the minimum Y, whichever comes first.
                for (int d = 1; d <= 96 && pos.getY() - d > chunk.getMinY(); d++) {
                    BlockPos leg = pos.below(d);
                    if (!hollow(chunk.getBlockState(leg))) break;
                    chunk.setBlockState(leg, pal.pier, 0);
                }
            }
        }
    }

    /** Block Y of the deck laid at a column, or {@code Integer.MIN_VALUE} where there is none. */
    public static int deckUnder(WorldGenLevel level, int x, int z) {
        if (!(level instanceof WorldGenRegion region)
                || region.getLevel().dimension() != Level.OVERWORLD) return Integer.MIN_VALUE;
        long seed = region.getLevel().getSeed();
        // Same early exit as in column(); the result must match what lay() placed, so the height
        // path is the same one.
        if (Geography.roadDistance(seed, x, z) > 48.0) return Integer.MIN_VALUE;
        Kind kind = column(seed, x, z);
        if (kind == Kind.NONE) return Integer.MIN_VALUE;
        Geography.Road road = kind == Kind.TOWPATH ? Geography.Road.CANAL : Geography.road(seed, x, z);
        if (road == null) return Integer.MIN_VALUE;
        return RoadGeometry.blockY(height(seed, road, Geography.roadAlong(seed, road, x, z), ground(region)));
    }

    /** Road style id used for the canal towpath. */
    private static final Identifier TOWPATH =
            Identifier.fromNamespaceAndPath("murimcraft", "towpath");

    private static RoadStyles.Palette towpath(RoadStyles.Snapshot styles) {
        RoadStyles.Palette p = styles.byId(TOWPATH, RoadTier.TRAIL);
        // Seed 0 at the origin is used as a fixed lookup to pick some trail palette when no
        // towpath style is registered.
        return p != null ? p : styles.at(0L, 0, 0, RoadTier.TRAIL); // fall back to the default trail style
    }

    /** Nothing to stand on: air, any fluid, or a replaceable block. */
    private static boolean hollow(BlockState s) {
        // Replaceable blocks such as grass count as hollow, so footing and piers overwrite them.
        return s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced();
    }

    /** Ground as the generator models it, column by column. */
    @FunctionalInterface
    public interface Ground {
        /**
         * {@code {ground, floor}}: the floor is the least height over water,
         * {@code Integer.MIN_VALUE} on dry land.
         */
        int[] at(int x, int z);
    }

    /**
     * The generator's own model of the ground as a function of position. Where water
     * covers the terrain, the water surface counts as ground and as the floor.
     */
    static Ground ground(WorldGenRegion region) {
        ServerLevel level = region.getLevel();
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        if (gen instanceof NoiseBasedChunkGenerator noise) {
            // One corner cache shared by every lookup through this ground.
            ConcurrentHashMap<Long, Double> corners = new ConcurrentHashMap<>();
            return (x, z) -> {
                int[] s = NoiseHeights.checked(
                        NoiseHeights.approxWet(noise, x, z, level, random, corners));
                // s[1] is taken to be the water level and s[0] the terrain height; a deck over
                // water rides one above the surface.
                return s[1] > s[0]
                        ? new int[] {s[1] + 1, s[1] + 1}   // covered: ride the water surface
                        : new int[] {s[0], Integer.MIN_VALUE};
            };
        }
        return (x, z) -> new int[] {
                gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random) - 1,
                Integer.MIN_VALUE};
    }

    /**
     * The deck's height, in half blocks, at an abscissa along a road. The profile is
     * cut into 512-block tiles, each solved independently from knots its neighbours
     * compute identically, and interpolated linearly between whole blocks.
     */
    public static int height(long seed, Geography.Road road, double along, Ground ground) {
        // Floor, not truncation, so negative abscissae land in tile -1 and not tile 0.
        int k = (int) Math.floor(along / 512.0);
        double[] t = tile(seed, road, k, ground);
        double j = along - k * 512.0;
        // j can reach 512.0 through rounding; clamping to 511 with f then at 1 reads t[512], the
        // shared end knot.
        int i = Math.clamp((int) Math.floor(j), 0, 511);
        double f = Math.clamp(j - i, 0, 1);
        // Stays in half blocks: for example t[i]=130 and t[i+1]=131 at f=0.5 give 130.5, which
        // rounds to 131, a block at 65 with a slab.
        return (int) Math.round(t[i] * (1 - f) + t[i + 1] * f);
    }

    static final int CUT = 12;                // headroom cleared above a deck; a profile may cut up to this far below ground
    static final int FILL = 4;
    static final int PIER_EVERY = 12;         // pier pitch along the spans
    static final int TILE = 512;              // abscissa per cached tile
    static final int SAMPLE = 4;              // blocks between profile samples
    static final int WINDOW = 8;              // half-window of the averaging pass
    static final double GRADE = 1.0 / 3.0;    // the grade limit tried first
    static final double STEEPEST = 0.5;       // the steepest grade a profile may be relaxed to

    private static final Map<Long, double[]> TILES = new ConcurrentHashMap<>();

    static double[] tile(long seed, Geography.Road road, int k, Ground ground) {
        // Mixes seed, road and tile index into one key; distinct triples can collide in principle.
        long key = seed * 31 + road.ordinal() * 1_000_003L + k;
        double[] hit = TILES.get(key);
        if (hit != null) return hit;
        double[] made = profileTile(k, s -> {
            double[] p = Geography.roadAt(seed, road, s);
            return ground.at((int) Math.floor(p[0]), (int) Math.floor(p[1]));
        });
        // A blunt bound on memory: the whole cache is dropped once it passes 512 tiles.
        if (TILES.size() > 512) TILES.clear();
        TILES.putIfAbsent(key, made); // a racing thread computed it identically
        return made;
    }

    /**
     * Pure profile synthesis. {@code at} gives the ground at an abscissa. Solved in
     * half-block units throughout: the ground is averaged, clamped to a grade
     * envelope between the tile's knots, kept above any water floor, and the grade
     * is relaxed step by step while the deck would cut too deep.
     */
    static double[] profileTile(int k, DoubleFunction<int[]> at) {
        int n = TILE, s = SAMPLE;
        double[] floor = new double[n + 1];
        double[] gFine = new double[n + 1];
        int[] prev = null; int pj = 0;
        for (int j = 0; j <= n; j += s) {
            // The ground is sampled every SAMPLE blocks and interpolated linearly in between.
            int[] c = at.apply(k * (double) TILE + j);
            if (prev != null) {
                for (int q = pj + 1; q < j; q++) {
                    double fr = (double) (q - pj) / s;
                    gFine[q] = 2 * (prev[0] * (1 - fr) + c[0] * fr);
                    // Between two samples the higher water floor is taken; if either side is dry,
                    // the MIN_VALUE loses to the other side and the wet value wins.
                    floor[q] = 2.0 * Math.max(prev[1], c[1]);
                    // Both sides dry means there is no floor at all.
                    if (prev[1] == Integer.MIN_VALUE && c[1] == Integer.MIN_VALUE) floor[q] = Double.NEGATIVE_INFINITY;
                }
            }
            // Everything is doubled into half blocks, matching height() and knot().
            gFine[j] = 2.0 * c[0];
            floor[j] = c[1] == Integer.MIN_VALUE ? Double.NEGATIVE_INFINITY : 2.0 * c[1];
            prev = c; pj = j;
        }
        // Moving average of the ground over a window of 2 * WINDOW + 1 blocks.
        double[] target = new double[n + 1];
        for (int j = 0; j <= n; j++) {
            double sum = 0; int cnt = 0, hi = Math.min(n, j + WINDOW), lo = Math.max(0, j - WINDOW);
            for (int q = lo; q <= hi; q++) { sum += gFine[q]; cnt++; }
            target[j] = sum / cnt;
        }
        // Both ends are pinned to knots the neighbouring tiles compute identically.
        double h0 = knot(k, at), h1 = knot(k + 1, at);
        // The grade must at least allow reaching one knot from the other.
        double need = Math.abs(h0 - h1) / n + 1e-6;
        double grade = Math.max(GRADE, need);
        double[] t;
        while (true) {
            t = target.clone();
            t[0] = h0;
            // The forward pass limits rise and fall from the left end; the backward pass then pins
            // the right end and limits slope from that side.
            for (int j = 1; j <= n; j++) t[j] = Math.clamp(t[j], t[j - 1] - grade, t[j - 1] + grade); // forward
            t[n] = h1;
            for (int j = n - 1; j >= 0; j--) t[j] = Math.clamp(t[j], t[j + 1] - grade, t[j + 1] + grade); // backward
            // Raising to the water floor can break the grade, so the re-passes below only lift
            // neighbours and never lower them.
            for (int j = 1; j < n; j++) t[j] = Math.max(t[j], floor[j]);                             // stay above water
            for (int j = 1; j < n; j++) t[j] = Math.max(t[j], t[j - 1] - grade);                     // safety re-passes
            for (int j = n - 1; j > 0; j--) t[j] = Math.max(t[j], t[j + 1] - grade);
            double worst = 0;
            for (int j = 0; j <= n; j++) worst = Math.max(worst, gFine[j] - t[j]);
            // worst is measured in half blocks, so 2 * CUT allows a cut of up to CUT blocks below
            // the ground. The loop always ends once the grade reaches the cap.
            if (worst <= 2 * CUT || grade >= Math.max(STEEPEST, need)) break;
            // Grade grows by 25% per round: from 1/3 it reaches 0.5 in two rounds.
            grade = Math.min(Math.max(STEEPEST, need), grade * 1.25);   // steepen and solve again
        }
        return t;
    }

    /** Height at a tile boundary: the ground averaged over ±16 blocks, raised to any water floor there. */
    static double knot(int k, DoubleFunction<int[]> at) {
        double sum = 0, wet = Double.NEGATIVE_INFINITY; int cnt = 0;
        for (int q = -16; q <= 16; q += 4) {
            int[] c = at.apply(k * (double) TILE + q);
            sum += c[0]; cnt++;
            // Only the sample at the boundary itself contributes water, keeping both neighbouring
            // tiles in agreement.
            if (q == 0 && c[1] != Integer.MIN_VALUE) wet = 2.0 * c[1];
        }
        // The ground average is rounded to a whole half block, so both tiles see exactly the same
        // knot.
        return Math.max(Math.round(2 * sum / cnt), wet);
    }

    /** Columns within 240 blocks of a city or a supreme site. */
    private static boolean reserved(long seed, int x, int z) {
        for (int[] c : CitySites.allPositions(seed)) {
            long dx = (long) x - c[0], dz = (long) z - c[1];
            // Widened to long so the squared distance does not overflow for far-apart coordinates.
            if (dx * dx + dz * dz <= (long) CLEAR * CLEAR) return true;
        }
        for (int i = 0; i < Geography.supremeCount(); i++) {
            long dx = (long) x - Geography.supremeX(seed, i), dz = (long) z - Geography.supremeZ(seed, i);
            if (dx * dx + dz * dz <= (long) CLEAR * CLEAR) return true;
        }
        return false;
    }
}
