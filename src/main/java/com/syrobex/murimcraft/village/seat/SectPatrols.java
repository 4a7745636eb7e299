package com.syrobex.murimcraft.village.seat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.realm.RealmRules;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.WorldRoads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * <p>Sect guard patrols: for each sect seat, the road stretches leading out from it on its own
 * ground, and the beats walked around it (frontier watches, the ward ring, posts and rays).
 *
 * <p>Tuning sits in the {@code sect_patrols} realm-rules section.
 */
public final class SectPatrols {

    /**
     * Patrol keys start with this prefix; is, sectOf and home all read keys by it, so changing it
     * orphans every key already built.
     */
    public static final String PREFIX = "sect:";

    /** Default patrol reach in blocks, and how close to the seat a road stretch must start. */
    static final int SEAT_REACH = 480;

    /**
     * Read lazily by rules() and cached for the life of the process; volatile so every thread sees
     * the parsed record once it is set.
     */
    private static volatile Rules rules;

    /** Radius of the ward ring around a seat; post and ray beats start from it. */
    public static final int WARD = 480;

    /** How far past the ward ring a ray may look for the seat's own ground. */
    static final int RAY_SLIDE = 160;

    /** How many wet samples in a row a walk may wade through. */
    static final int WADE = 2;

    /** The shortest beat worth keeping, in blocks. */
    public static final int MIN_BEAT = 96;

    private SectPatrols() {
    }

    /**
     * <p>The sect-patrol realm-rules.
     *
     * @param roads          how many of the seat cell's road edges get a patrol
     * @param beats          how many beats each seat may plan
     * @param size           patrol size
     * @param reach          how far a patrol line may run, in blocks
     * @param pace           walking pace in blocks per second; 0 uses the default
     * @param replenishTicks ticks between replenishments
     */
    public record Rules(int roads, int beats, int size, int reach, double pace, int replenishTicks) {
        /**
         * Defaults match the codec's optional fields, so an absent or partial section falls back
         * field by field.
         */
        public static final Rules DEFAULT = new Rules(4, 8, 3, SEAT_REACH, 0, 6000);

        static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i
                .group(Codec.intRange(0, 4).optionalFieldOf("roads", DEFAULT.roads).forGetter(Rules::roads),
                        Codec.intRange(0, 16).optionalFieldOf("beats", DEFAULT.beats).forGetter(Rules::beats),
                        Codec.intRange(1, 12).optionalFieldOf("size", DEFAULT.size).forGetter(Rules::size),
                        Codec.intRange(16, 4096).optionalFieldOf("reach", DEFAULT.reach)
                                .forGetter(Rules::reach),
                        Codec.doubleRange(0, 8).optionalFieldOf("pace", DEFAULT.pace).forGetter(Rules::pace),
                        Codec.intRange(0, 1000000).optionalFieldOf("replenish_ticks", DEFAULT.replenishTicks)
                                .forGetter(Rules::replenishTicks))
                .apply(i, Rules::new));

        public double blocksPerSecond() {
            // A pace of 0 means "use the default", so 0 here gives 1.6 blocks per second rather
            // than a stalled patrol.
            return pace > 0 ? pace : 1.6;
        }
    }

    public static Rules rules() {
        Rules r = rules;
        if (r == null) {
            // Two threads may both parse on first use; each gets an equal record, so the race only
            // costs a repeat parse. A malformed section throws instead of silently using defaults.
            rules = r = RealmRules.section(MurimAlliance.ID.toString(), "sect_patrols")
                    .map(j -> Rules.CODEC.parse(JsonOps.INSTANCE, j)
                            .getOrThrow(m -> new IllegalStateException("realm_rules sect_patrols: " + m)))
                    .orElse(Rules.DEFAULT);
        }
        return r;
    }

    public static boolean is(String key) {
        return key.startsWith(PREFIX);
    }

    /** The sect a patrol key belongs to — {@code sect:mount_hua:edge:…} and
     *  {@code sect:mount_hua:beat:0} both map to {@code murimcraft:mount_hua}. Null for any other key. */
    public static String sectOf(String key) {
        if (!is(key)) return null;
        // Searching from just past the prefix finds the colon that ends the sect name; with no
        // further colon the whole rest is the sect.
        int end = key.indexOf(':', PREFIX.length());
        return "murimcraft:" + (end < 0 ? key.substring(PREFIX.length())
                : key.substring(PREFIX.length(), end));
    }

    /** The seat site of the sect a patrol key belongs to, re-derived from the key and the seed.
     *  Null for non-sect keys and unknown sects. */
    public static int[] home(long seed, String key) {
        String sect = sectOf(key);
        // sectOf returns "murimcraft:<name>", so the namespace is stripped again before looking
        // the name up in SECTS.
        int i = sect == null ? -1 : SectSeatSites.index(sect.substring(sect.indexOf(':') + 1));
        return i < 0 ? null : SectSeatSites.positions(seed)[i];
    }

    /** Every sect patrol the world runs: each roaded edge around each seat, and each seat's beats.
     *  An edge key carries the edge as {@code x:z:axis}. */
    public static void plan(ServerLevel level, BiConsumer<String, Supplier<List<int[]>>> plan) {
        // Sect patrols exist only in the overworld, and only where seats are generated.
        if (level.dimension() != Level.OVERWORLD || !SeatGrounds.seatsIn(level)) return;
        Rules r = rules();
        boolean roads = WorldRoads.enabled(level);
        long seed = level.getSeed();
        int[][] seats = SectSeatSites.positions(seed);
        for (int i = 0; i < seats.length; i++) {
            // Effectively final copy of the loop index for the lambdas below, which run later.
            int seat = i;
            int sx = seats[i][0], sz = seats[i][1];
            String sect = SectSeatSites.SECTS.get(i);
            // The four road edges touching the seat's cell, each clipped to the seat's own ground.
            int cx = NativeRoads.cellOfBlock(sx), cz = NativeRoads.cellOfBlock(sz);
            // Each entry is {cellX, cellZ, axis}; the order decides which edges survive when
            // rules.roads is below 4.
            int[][] edges = {{cx, cz, 1}, {cx - 1, cz, 0}, {cx, cz, 0}, {cx, cz - 1, 1}};
            // The roads flag is checked in the loop condition, so with roads disabled no edge keys
            // are offered at all.
            for (int e = 0; roads && e < Math.min(r.roads(), edges.length); e++) {
                int[] edge = edges[e];
                String key = PREFIX + sect + ":edge:" + edge[0] + ":" + edge[1] + ":" + edge[2];
                plan.accept(key, () -> {
                    List<int[]> points = new ArrayList<>();
                    for (BlockPos p : NativeRoads.centre(level, edge[0], edge[1], edge[2]))
                        points.add(new int[]{p.getX(), p.getZ()});
                    List<int[]> out = stretch(points, sx, sz, r.reach(), (x, z) -> {
                        SectTerritory.Claim c = SectTerritory.at(level, x, z);
                        // Border columns count as foreign, so a stretch stops before the claim
                        // edge rather than on it.
                        return c.owner() == seat && !c.border();
                    });
                    PerfLog.log("MURIM_SECT_PATROL {} road={} stretch={} from={}", key, points.size(),
                            out.size(),
                            out.isEmpty() ? "-"
                                    : out.getFirst()[0] + "," + out.getFirst()[1]
                                    + " to "
                                    + out.getLast()[0] + "," + out.getLast()[1]);
                    return out;
                });
            }
            // The beats: planned once per seat and shared by all of its beat keys.
            if (r.beats() > 0) {
                // Shared by all beat suppliers of this seat so the costly planning runs once,
                // whichever key is asked first; the lock on it keeps concurrent callers from
                // planning twice.
                AtomicReference<List<Beat>> once = new AtomicReference<>();
                Supplier<List<Beat>> all = () -> {
                    synchronized (once) {
                        if (once.get() == null) {
                            // Without roads there are no road end nodes, so no post beats are
                            // planned.
                            List<int[]> posts = roads ? posts(level, seat) : List.of();
                            List<Beat> out = beats(seed, seat, r.beats(), r.reach(), posts,
                                    (x, z) -> SectTerritory.at(level, x, z),
                                    dry(level));
                            once.set(out);
                            Murimcraft.LOGGER.info(
                                    "MURIM_SECT_PATROL {}{} beats={} [{}]", PREFIX, sect, out.size(),
                                    String.join(", ", out.stream().map(
                                            b -> b.name() + " " + Math.round(b.length())).toList()));
                        }
                        return once.get();
                    }
                };
                for (int beat = 0; beat < r.beats(); beat++) {
                    int slot = beat;
                    plan.accept(PREFIX + sect + ":beat:" + beat, () -> {
                        List<Beat> b = all.get();
                        // A seat may yield fewer beats than rules.beats; the surplus keys then
                        // return an empty line.
                        return slot < b.size() ? b.get(slot).points() : List.of();
                    });
                }
            }
        }
    }

    /** A {@link Ground} that holds on dry columns, sampled from the road planner's terrain context. */
    public static Ground dry(ServerLevel level) {
        var ctx = NativeRoads.context(level);
        return (x, z) -> {
            int[] c = ctx.column(x, z);
            // A column counts as dry when c[1] is not above c[0]; equal values are dry.
            return c[1] <= c[0];
        };
    }

    /** The road end nodes in the cells around a seat's cell (the seat's own cell excluded), as
     *  points, for {@link #beats}. */
    static List<int[]> posts(ServerLevel level, int seat) {
        int[] c = SectSeatSites.positions(level.getSeed())[seat];
        int cx = NativeRoads.cellOfBlock(c[0]), cz = NativeRoads.cellOfBlock(c[1]);
        List<int[]> out = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The seat's own cell is skipped; the loop covers the 5 by 5 cells around it, 24
                // in all.
                if (dx == 0 && dz == 0) continue;
                NativeRoads.end(level, cx + dx, cz + dz).ifPresent(n -> out.add(new int[]{n.x(), n.z()}));
            }
        }
        return out;
    }

    /**
     * One patrol beat.
     *
     * @param name   the beat's name, as logged
     * @param points the line as planned
     */
    public record Beat(String name, List<int[]> points) {
        /** The beat's length along its points. */
        public double length() {
            double l = 0;
            for (int i = 1; i < points.size(); i++)
                l += Math.hypot(points.get(i)[0] - points.get(i - 1)[0],
                        points.get(i)[1] - points.get(i - 1)[1]);
            return l;
        }
    }

    /** A test on a block column. */
    @FunctionalInterface
    public interface Ground {
        boolean own(int x, int z);
    }

    /**
     * A seat's beats, at most {@code max}, in this order:
     *
     * <p>{@code watch:<sect>} — along the frontier toward each neighbouring sect
     * ({@link SectTerritory#front}).
     *
     * <p>{@code ward} — the ring of radius {@link #WARD} around the seat, or its longest unbroken arc.
     *
     * <p>{@code post:x:z} — from the ward ring out to the nearest three road end nodes on the
     * seat's dry ground.
     *
     * <p>{@code ray:<deg>} — straight out from the ward ring at sixteen headings.
     *
     * <p>Beats shorter than {@link #MIN_BEAT} or with fewer than two points are dropped.
     *
     * @param claims the territory claim at a column
     * @param dry    dry-land test; null treats all ground as dry
     */
    public static List<Beat> beats(long seed, int seat, int max, int reach, List<int[]> posts,
                                   BiFunction<Integer, Integer, SectTerritory.Claim> claims,
                                   Ground dry) {
        int[] c = SectSeatSites.positions(seed)[seat];
        // Own ground for ward and walk: the seat's claim, not on the border, wet or dry.
        Ground mine = (x, z) -> {
            SectTerritory.Claim claim = claims.apply(x, z);
            return claim.owner() == seat && !claim.border();
        };
        // With no dry test nothing is wet, so own equals mine.
        Ground wet = dry == null ? (x, z) -> false : (x, z) -> !dry.own(x, z);
        Ground own = (x, z) -> mine.own(x, z) && !wet.own(x, z);
        List<Beat> out = new ArrayList<>();
        // Watches go first and can use up the whole max, leaving no ward, post or ray beats.
        for (int j = 0; j < SectSeatSites.SECTS.size() && out.size() < max; j++) {
            if (j == seat) continue;
            int[] front = SectTerritory.front(seed, seat, j, claims);
            if (front == null) continue; // no shared frontier with this sect
            List<int[]> watch = watch(c, front, reach, own);
            if (watch.size() >= 2) add(out, new Beat("watch:" + SectSeatSites.SECTS.get(j), watch));
        }
        if (out.size() < max) add(out, new Beat("ward", ward(c, mine, wet)));
        // Posts: road end nodes on the seat's dry ground, past the ward ring, nearest first.
        List<int[]> near = new ArrayList<>();
        for (int[] p : posts) {
            double d = Math.hypot(p[0] - c[0], p[1] - c[1]);
            // Posts must lie at least MIN_BEAT past the ring, so a post beat can reach the minimum
            // length; e.g. with reach 480 the band is 576 to 1440 blocks from the seat.
            if (d >= WARD + MIN_BEAT && d <= WARD + reach * 2 && own.own(p[0], p[1])) near.add(p);
        }
        near.sort(Comparator.comparingDouble(
                p -> Math.hypot(p[0] - c[0], p[1] - c[1])));
        for (int i = 0; i < Math.min(3, near.size()) && out.size() < max; i++) {
            int[] p = near.get(i);
            double a = Math.atan2(p[1] - c[1], p[0] - c[0]);
            // The post beat starts where the heading to the post crosses the ward ring.
            int[] from = {(int) Math.round(c[0] + Math.cos(a) * WARD),
                    (int) Math.round(c[1] + Math.sin(a) * WARD)};
            add(out, new Beat("post:" + p[0] + ":" + p[1], walk(line(from, p), mine, wet)));
        }
        // Rays: straight out from the ward ring, cut to the reach.
        for (int i = 0; i < 16 && out.size() < max; i++) {
            // The eight compass headings first, then the eight between them.
            int deg = i < 8 ? i * 45 : (i - 8) * 45 + 22;
            double a = Math.toRadians(deg);
            List<int[]> ray = line(
                    new int[]{(int) Math.round(c[0] + Math.cos(a) * WARD),
                            (int) Math.round(c[1] + Math.sin(a) * WARD)},
                    new int[]{(int) Math.round(c[0] + Math.cos(a) * (WARD + RAY_SLIDE + reach)),
                            (int) Math.round(c[1] + Math.sin(a) * (WARD + RAY_SLIDE + reach))});
            // the ray must reach the seat's own dry ground within RAY_SLIDE of the ring
            int s = 0;
            // Skips up to RAY_SLIDE blocks of foreign or wet ground at the start; 160 / 16 allows
            // samples 0 to 10.
            while (s < ray.size() && s * STEP <= RAY_SLIDE
                    && !own.own(ray.get(s)[0], ray.get(s)[1]))
                s++;
            // A ray that finds no own ground within the slide is dropped rather than starting
            // further out.
            if (s >= ray.size() || s * STEP > RAY_SLIDE) continue;
            // Both walk and cut apply: the line stops at foreign ground or a long wade, then at
            // reach blocks.
            add(out, new Beat("ray:" + deg, cut(walk(ray.subList(s, ray.size()), mine, wet), reach)));
        }
        return List.copyOf(out);
    }

    private static void add(List<Beat> out, Beat b) {
        // Points are copied so later changes to a caller's list cannot alter a kept beat.
        if (b.points().size() >= 2 && b.length() >= MIN_BEAT)
            out.add(new Beat(b.name(), List.copyOf(b.points())));
    }

    /**
     * A frontier watch: from the frontier point, scan toward the seat for the first own ground
     * (the anchor), then walk either way across that heading, each stop pulled toward the seat
     * until it lands on own ground. A side stops where no own ground is found or the next stop
     * jumps too far from the last.
     *
     * @return the watch line through the anchor; empty when no anchor is found
     */
    static final int WATCH_BACK = 640;
    /**
     * WATCH_BACK caps how far from the front the anchor search runs; WATCH_PULL caps how far each
     * side stop is pulled seatward.
     */
    static final int WATCH_PULL = 320;

    static List<int[]> watch(int[] seat, int[] front, int reach, Ground own) {
        double ux = seat[0] - front[0], uz = seat[1] - front[1];
        double n = Math.hypot(ux, uz);
        // A front within a block of the seat gives no heading, so no watch.
        if (n < 1) return List.of();
        ux /= n;
        uz /= n;
        int[] anchor = null;
        for (int s = 0; s <= WATCH_BACK && anchor == null; s += STEP) {
            int x = (int) Math.round(front[0] + ux * s), z = (int) Math.round(front[1] + uz * s);
            if (own.own(x, z)) anchor = new int[]{x, z};
        }
        if (anchor == null) return List.of();
        // Walk each way from the anchor, perpendicular to the heading (±tx,±tz).
        double tx = -uz, tz = ux;
        List<int[]> left = new ArrayList<>(), right = new ArrayList<>();
        for (int side = -1; side <= 1; side += 2) {
            List<int[]> into = side < 0 ? left : right;
            int[] last = anchor;
            for (int s = STEP; s <= reach / 2; s += STEP) {
                double bx = anchor[0] + tx * side * s, bz = anchor[1] + tz * side * s;
                int[] got = null;
                for (int k = 0; k <= WATCH_PULL && got == null; k += STEP) {
                    int x = (int) Math.round(bx + ux * k), z = (int) Math.round(bz + uz * k);
                    if (own.own(x, z)) got = new int[]{x, z};
                }
                // A stop more than 48 blocks from the last one would make the line jump, so that
                // side ends there.
                if (got == null || Math.hypot(got[0] - last[0], got[1] - last[1]) > 48) break;
                into.add(got);
                last = got;
            }
        }
        // The left side was collected outward, so it is reversed to keep the line in order through
        // the anchor.
        List<int[]> out = new ArrayList<>(left.reversed());
        out.add(anchor);
        out.addAll(right);
        return out;
    }

    /** Sample spacing along patrol lines. */
    static final int STEP = 16;

    /**
     * The ward ring: points every {@link #STEP} on the circle of radius {@link #WARD} around the
     * seat. Foreign ground and water runs longer than {@link #WADE} break it; shorter water runs are
     * skipped. Unbroken, the whole ring is returned closed; otherwise its longest unbroken arc.
     */
    static List<int[]> ward(int[] seat, Ground mine, Ground wet) {
        // Enough points for about STEP spacing; with WARD 480 and STEP 16 that is ceil(188.5) =
        // 189.
        int n = (int) Math.ceil(2 * Math.PI * WARD / STEP);
        int[][] ring = new int[n][];
        boolean[] own = new boolean[n];
        boolean[] water = new boolean[n];
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n;
            ring[k] = new int[]{(int) Math.round(seat[0] + Math.cos(a) * WARD),
                    (int) Math.round(seat[1] + Math.sin(a) * WARD)};
            own[k] = mine.own(ring[k][0], ring[k][1]);
            // Water only counts on own ground; foreign points are breaks regardless.
            water[k] = own[k] && wet.own(ring[k][0], ring[k][1]);
        }
        boolean[] breaks = new boolean[n];
        int first = -1;
        for (int k = 0; k < n; k++) {
            if (!own[k]) {
                breaks[k] = true;
            } else if (water[k]) {
                // length of the water run this point belongs to
                int len = 1;
                // Runs are measured both ways, wrapping round the ring; an all-water ring counts
                // up to 2n-1, still a break.
                for (int d = 1; d < n && water[(k + d) % n]; d++) len++;
                for (int d = 1; d < n && water[(k - d + n) % n]; d++) len++;
                // Short wet runs of WADE or fewer points do not break the ring but their points
                // are left out of the line.
                breaks[k] = len > WADE;
            }
            if (breaks[k] && first < 0) first = k;
        }
        if (first < 0) {
            List<int[]> all = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                if (!water[k]) all.add(ring[k]);
            }
            // Closes the ring by repeating its first dry point. Reaching here means no break, and
            // an all-wet ring has WADE-long runs broken, so at least one dry point exists.
            all.add(all.getFirst());
            return all;
        }
        List<int[]> best = List.of();
        List<int[]> run = new ArrayList<>();
        // Starting just past a break and ending on it means no arc wraps across the list's end, so
        // arcs are not split.
        for (int s = 1; s <= n; s++) {
            int k = (first + s) % n;
            if (!breaks[k] && !water[k]) run.add(ring[k]);
            if (breaks[k] || s == n) {
                if (run.size() > best.size()) best = run;
                run = new ArrayList<>();
            }
        }
        return best;
    }

    /** Points from {@code a} to {@code b}, both included, about {@link #STEP} apart. */
    static List<int[]> line(int[] a, int[] b) {
        // At least one segment, so a==b still gives two points; integer division truncates each
        // point toward a.
        int n = Math.max(1, (int) Math.round(Math.hypot(b[0] - a[0], b[1] - a[1]) / STEP));
        List<int[]> out = new ArrayList<>();
        for (int k = 0; k <= n; k++)
            out.add(new int[]{a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n});
        return out;
    }

    /** The dry points of a line up to where it leaves the seat's ground or wades more than
     *  {@link #WADE} wet points in a row. */
    static List<int[]> walk(List<int[]> line, Ground mine, Ground wet) {
        List<int[]> out = new ArrayList<>();
        int wading = 0;
        for (int[] p : line) {
            if (!mine.own(p[0], p[1])) break;
            if (!wet.own(p[0], p[1])) {
                wading = 0;
                out.add(p);
                continue;
            }
            // Wet points are never added; a fourth wet sample in a row ends the walk.
            if (++wading > WADE) break;
        }
        return out;
    }

    /** The points up to {@code reach} blocks along the line. */
    static List<int[]> cut(List<int[]> points, int reach) {
        List<int[]> out = new ArrayList<>();
        double walked = 0;
        for (int[] p : points) {
            if (!out.isEmpty())
                walked += Math.hypot(p[0] - out.getLast()[0], p[1] - out.getLast()[1]);
            // The point that would pass reach is dropped, so the line never exceeds reach blocks.
            if (walked > reach) break;
            out.add(p);
        }
        return out;
    }

    /** The stretch of a road a seat patrols: oriented to start at the end nearer the seat, which
     *  must lie within {@link #SEAT_REACH} of it, and cut at {@code reach} blocks or where
     *  {@code own} ground ends. Empty when fewer than two points remain. */
    public static List<int[]> stretch(List<int[]> road, int sx, int sz, int reach, Ground own) {
        if (road.size() < 2) return List.of();
        List<int[]> points = new ArrayList<>(road);
        // Orients the road so the patrol starts at the end nearer the seat.
        if (d2(points.getLast(), sx, sz) < d2(points.getFirst(), sx, sz)) Collections.reverse(points);
        // A road whose near end is farther off than SEAT_REACH gets no patrol.
        if (d2(points.getFirst(), sx, sz) > (long) SEAT_REACH * SEAT_REACH) return List.of();
        List<int[]> out = new ArrayList<>();
        double walked = 0;
        int[] last = null;
        for (int[] p : points) {
            if (last != null) walked += Math.hypot(p[0] - last[0], p[1] - last[1]);
            if (walked > reach || !own.own(p[0], p[1])) break;
            out.add(p);
            last = p;
        }
        return out.size() < 2 ? List.of() : List.copyOf(out);
    }

    private static long d2(int[] p, int x, int z) {
        // Long arithmetic keeps the squares from overflowing int for far-apart coordinates.
        long dx = p[0] - x, dz = p[1] - z;
        return dx * dx + dz * dz;
    }

}
