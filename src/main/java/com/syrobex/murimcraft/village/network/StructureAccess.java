package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.village.SurveyFan;
import com.syrobex.murimcraft.world.BiomeColumns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Plans trail access from standalone structures (cult sites, bandit camps, tombs) to the nearest
 * road the lattice has planned. Stands are read from each structure set's own placement, so a
 * path starts where the structure can actually generate.
 */
public final class StructureAccess {

    /**
     * Upper bound exported for callers; nothing in this class reads it.
     */
    public static final int CAP = 320;

    /** Distance within which a site counts as already touching the road. */
    static final int ADJACENT = 8;

    /** Planned candidates tried before the distance cutoff applies. */
    static final int EDGE_TRIES = 4;

    /** Slack over the best distance within which later candidates are still tried. */
    static final int TRY_SLACK = 100;

    /** Most candidates screened, nearest first. */
    static final int MAX_SCREENED = 72;

    /**
     * Farthest a stand's access is looked for; a chunk whose middle lies deeper than this plus one
     * chunk inside the heartland radius skips the stand search entirely.
     */
    static final int REACH = 592;

    /** Extra screening distance for cell pairs next to a town. */
    static final int TOWN_SLACK = 400;

    public enum Faction {
        ALLIANCE,
        CULT,
        BANDIT,
        NEUTRAL
    }

    public enum Status {
        /** The site is itself a lattice node with an edge. */
        LATTICE_END,
        /** A path was laid from the stand to the road that reaches it. */
        PATH,
        /** The road already lies at the site; there was nothing to lay. */
        ADJACENT,
        /** No planned road lies near enough. */
        NO_ROAD,
        /** Planning failed or produced no usable path. */
        UNPLANNED,
        /** The site lies within a settlement's bounds. */
        SETTLEMENT,
        /** Inside the cult heartland radius. */
        HEARTLAND
    }

    /** A catalogued structure's stand that passed its placement check. */
    public record Stand(String set, Faction faction, WorldRoads.Kind kind,
                        int chunkX, int chunkZ, int x, int z, int reach) {
        long key() { return ChunkPos.pack(chunkX, chunkZ); }
    }

    public record Access(Stand stand, Status status, int[] entrance, int[] junction,
                         WorldRoads.Road road) {
        public boolean connected() { return status == Status.LATTICE_END || status == Status.PATH || status == Status.ADJACENT; }
    }

    /**
     * One structure set's placement, read once per context, with its stands memoised per grid cell.
     */
    record StandSpread(String set, Faction faction, int reach,
                       NativeRoads.Spread spread,
                       ConcurrentHashMap<Long, Optional<Stand>> memo) {
    }

    // ---------------------------------------------------------------------------------------------
    // Roster
    // ---------------------------------------------------------------------------------------------

    /** A catalogued structure set with its road kind, faction and reach. */
    private record Def(String set, WorldRoads.Kind kind, Faction faction, int reach) {}

    /**
     * Filled once in the static block and never changed afterwards; the order here fixes the order
     * of spreads and so of stands returned by standsIn.
     */
    private static final List<Def> DEFS = new ArrayList<>();
    static {
        for (String site : List.of("demonic_great_farm", "demonic_tavern", "demonic_mine",
                "demonic_greenhouse", "demonic_windmill",
                "demonic_sea_harbor", "demonic_river_dock")) {
            // Every cult site gets a 16-block half-width, so its square runs 32 blocks on a side
            // around the chunk middle.
            DEFS.add(new Def("murimcraft:" + site, WorldRoads.Kind.SITE, Faction.CULT, 16));
        }
        // Bandit camps and tombs are obstacles; their paths are planned as from a site.
        DEFS.add(new Def("murimcraft:bandit_camp", WorldRoads.Kind.OBSTACLE, Faction.BANDIT, 24));
        DEFS.add(new Def("murimcraft:cultivator_tomb", WorldRoads.Kind.OBSTACLE, Faction.NEUTRAL, 20));
    }

    /**
     * Read once at class load; setting the property to "off" makes ensureTouching return without
     * resolving anything.
     */
    private static final boolean OFF = "off".equals(System.getProperty("murimcraft.structurePaths"));

    private StructureAccess() {}

    // ---------------------------------------------------------------------------------------------
    // Stands
    // ---------------------------------------------------------------------------------------------

    private static List<StandSpread> spreads(NativeRoads.Context ctx) {
        // Unsynchronised fast path; the list is built once per context and published as an
        // immutable copy, so a racing reader sees either null or the finished list.
        List<StandSpread> out = ctx.standalone;
        if (out != null) return out;
        synchronized (ctx) {
            // Second check under the context lock so two threads never build the spreads twice.
            if (ctx.standalone != null) return ctx.standalone;
            List<StandSpread> built = new ArrayList<>();
            // Outside the overworld the list stays empty and every stand query returns nothing.
            if (Level.OVERWORLD.equals(ctx.inputs.dimension())) {
                Registry<StructureSet> sets = ctx.inputs.registries().lookupOrThrow(Registries.STRUCTURE_SET);
                for (Def d : DEFS) {
                    NativeRoads.Spread s = NativeRoads.spreadOf(sets, d.set, d.kind);
                    // A set whose placement cannot be read is left out rather than failing the
                    // whole context.
                    if (s != null) built.add(new StandSpread(d.set, d.faction, d.reach, s, new ConcurrentHashMap<>()));
                }
            }
            return ctx.standalone = List.copyOf(built);
        }
    }

    /**
     * The catalogued stands whose chunk lies in the rectangle, given in chunk coordinates.
     */
    public static List<Stand> standsIn(NativeRoads.Context ctx, int minChunkX, int minChunkZ,
                                       int maxChunkX, int maxChunkZ) {
        List<Stand> out = new ArrayList<>();
        for (StandSpread sp : spreads(ctx)) {
            int spacing = sp.spread().placement().spacing();
            // One grid cell of margin on each side because a cell's potential chunk may fall
            // outside the cell's own span; the exact chunk is filtered below. With spacing 32 and
            // chunks 0..40, cells -1..2 are scanned.
            for (int gx = Math.floorDiv(minChunkX, spacing) - 1;
                 gx <= Math.floorDiv(maxChunkX, spacing) + 1; gx++)
                for (int gz = Math.floorDiv(minChunkZ, spacing) - 1;
                     gz <= Math.floorDiv(maxChunkZ, spacing) + 1; gz++) {
                    Stand s = stand(ctx, sp, gx, gz);
                    if (s != null && s.chunkX >= minChunkX && s.chunkX <= maxChunkX
                            && s.chunkZ >= minChunkZ && s.chunkZ <= maxChunkZ) {
                        out.add(s);
                    }
                }
        }
        return out;
    }

    private static Stand stand(NativeRoads.Context ctx, StandSpread sp, int gx, int gz) {
        // Packs the two grid indices into one key; masking gz keeps a negative value from smearing
        // its sign over gx's high half.
        long key = ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
        Optional<Stand> hit = sp.memo().get(key);
        if (hit == null) {
            int spacing = sp.spread().placement().spacing();
            ChunkPos chunk = sp.spread().placement()
                    .getPotentialStructureChunk(ctx.inputs.seed(), gx * spacing, gz * spacing);
            Stand found = null;
            // A failed placement check is logged and memoised as no stand, so it is not retried
            // for this cell.
            try {
                if (NativeRoads.admits(ctx, sp.spread(), chunk)) {
                    found = new Stand(sp.set(), sp.faction(), sp.spread().kind(), chunk.x(), chunk.z(),
                            chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), sp.reach());
                }
            } catch (RuntimeException e) {
                Murimcraft.LOGGER.warn("Structure paths: {} at {},{} not checked",
                        sp.set(), chunk.x(), chunk.z(), e);
            }
            final Stand made = found;
            // computeIfAbsent keeps whichever result landed first when two threads raced, so both
            // callers return the same stand.
            hit = sp.memo().computeIfAbsent(key, k -> Optional.ofNullable(made));
        }
        return hit.orElse(null);
    }

    /** The potential sites within `radius` of a point, in the same order every time. */
    public static List<Stand> standsNear(NativeRoads.Context ctx, double x, double z, double radius) {
        List<Stand> out = new ArrayList<>();
        // One extra chunk of margin so stands just past the radius edge still reach the distance
        // check.
        int r = (int) Math.ceil(radius / 16.0) + 1;
        int cx = Math.floorDiv((int) Math.floor(x), 16);
        int cz = Math.floorDiv((int) Math.floor(z), 16);
        for (Stand s : standsIn(ctx, cx - r, cz - r, cx + r, cz + r)) {
            if (Math.hypot(s.x - x, s.z - z) <= radius) out.add(s);
        }
        // Sorted by packed chunk key so the result is the same whatever order the spreads were
        // scanned in.
        out.sort(java.util.Comparator.comparingLong(Stand::key));
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Resolution.
    // ---------------------------------------------------------------------------------------------

    /**
     * Resolves, in parallel, the access of every stand near the chunk that the memo does not
     * hold yet.
     */
    static void ensureTouching(NativeRoads.Memo memo, ChunkPos chunk) {
        NativeRoads.Context ctx = memo.ctx;
        if (OFF || spreads(ctx).isEmpty()) {
            return;
        }
        // Deep inside the heartland no stand in reach can lie outside it.
        if (CultTerritory.distance(ctx.inputs.seed(), chunk.getMiddleBlockX(), chunk.getMiddleBlockZ()) + REACH + 16
                <= CultTerritory.RADIUS) {
            return;
        }
        // Search box in chunks; stands farther than 600 blocks on either axis are dropped below.
        int r = 38;
        List<Runnable> pending = new ArrayList<>();
        for (Stand s : standsIn(ctx, chunk.x() - r, chunk.z() - r, chunk.x() + r, chunk.z() + r)) {
            if (Math.abs(s.x - chunk.getMiddleBlockX()) > 600
                    || Math.abs(s.z - chunk.getMiddleBlockZ()) > 600) {
                continue;
            }
            // Stands already resolved are not handed to the fan again.
            if (memo.access.containsKey(s.key())) continue;
            pending.add(() -> resolve(memo, s));
        }
        // Each task goes through resolve, whose lock and double check keep parallel tasks from
        // computing a stand twice.
        if (!pending.isEmpty()) SurveyFan.run(pending);
    }

    /** Resolve cached on the unit's own memo. */
    public static Access resolve(NativeRoads.Memo memo, Stand s) {
        Access known = memo.access.get(s.key());
        if (known != null) return known;
        // Checked again under the per-area lock so each stand is computed once.
        Object lock = NativeRoads.accessLock(memo, s.chunkX, s.chunkZ);
        // Locks per area rather than globally, so stands in different areas plan in parallel.
        synchronized (lock) {
            known = memo.access.get(s.key());
            if (known != null) return known;
            long began = System.nanoTime();
            Access made;
            try {
                made = compute(memo, s);
            } catch (RuntimeException e) {
                Murimcraft.LOGGER.warn("Structure paths: {} at {},{} failed", s.set, s.x, s.z, e);
                // A failure is stored as UNPLANNED so the same stand is not retried on every
                // request.
                made = new Access(s, Status.UNPLANNED, null, null, null);
            }
            memo.access.put(s.key(), made);
            long ms = (System.nanoTime() - began) / 1_000_000L;
            PerfLog.log("Structure paths: {} at {},{} -> {} {} in {} ms", s.set, s.x, s.z,
                    made.status, made.junction == null ? "" : made.junction[0] + "," + made.junction[1], ms);
            return made;
        }
    }

    /** One-shot form; a batch should use the {@link NativeRoads.Memo} overload instead. */
    public static Access resolve(NativeRoads.Context ctx, Stand s) {
        return resolve(NativeRoads.memoOf(ctx), s);
    }

    private static Access compute(NativeRoads.Memo memo, Stand s) {
        NativeRoads.Context ctx = memo.ctx;
        if (CultTerritory.distance(ctx.inputs.seed(), s.x, s.z) <= CultTerritory.RADIUS) {
            return new Access(s, Status.HEARTLAND, null, null, null);
        }

        // A site standing inside the bounds of a nearby settlement needs no path of its own.
        int sx = NativeRoads.cellOfBlock(s.x);
        int sz = NativeRoads.cellOfBlock(s.z);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Neighbour cells farther than 200 blocks from the site are skipped; the site's own
            // cell is always looked at.
            if ((dx != 0 || dz != 0) && rectDistance(s.x, s.z, sx + dx, sz + dz, 1, 1) > 200) continue;
            NativeRoads.Light l = end(ctx, sx + dx, sz + dz);
            if (l == null || !settlement(l.kind())) continue;
            // A settlement node standing exactly on the site is the site itself, not a settlement
            // around it.
            if (l.x() == s.x && l.z() == s.z) continue;
            // Only settlements whose footprint could overlap the site are looked at in full.
            if (Math.hypot(l.x() - s.x, l.z() - s.z) >= footprint(l.kind()) + s.reach) continue;
            WorldRoads.Node n = NativeRoads.site(ctx, sx + dx, sz + dz).orElse(null);
            if (n != null && settlement(n.kind())
                    && (n.x() != s.x || n.z() != s.z)) {
                // The settlement box is widened by 40 blocks plus the site's reach; a 24-reach
                // camp counts as inside within 64 blocks of the box.
                int g = 40 + s.reach;
                int[] box = n.box();
                if (s.x >= box[0] - g && s.x <= box[2] + g
                        && s.z >= box[1] - g && s.z <= box[3] + g) {
                    return new Access(s, Status.SETTLEMENT, null, null, null);
                }
            }
        }

        // A site that is its own cell's node and has an edge is already on the network.
        WorldRoads.Node self = NativeRoads.site(ctx, sx, sz).orElse(null);
        if (self != null && self.x() == s.x && self.z() == s.z && hasEdge(ctx, sx, sz)) {
            return new Access(s, Status.LATTICE_END, new int[]{s.x, s.z}, new int[]{s.x, s.z}, null);
        }

        // Collect candidate lattice edges around the site, with a screening distance for each.
        record Cand(int cellX, int cellZ, int axis, double dist) {}
        List<Cand> cands = new ArrayList<>();
        // Cells -3..2 cover both endpoints' cells, since an edge on axis 0 spans cells dx and
        // dx+1.
        for (int dx = -3; dx <= 2; dx++) for (int dz = -3; dz <= 2; dz++) for (int axis = 0; axis < 2; axis++) {
            // Width and height are 2 cells along the edge's axis, matching the two cells the edge
            // joins.
            if (rectDistance(s.x, s.z, sx + dx, sz + dz, axis == 0 ? 2 : 1, axis == 1 ? 2 : 1) > 416) continue;
            NativeRoads.Light a = NativeRoads.lightOf(ctx, sx + dx, sz + dz).orElse(null);
            NativeRoads.Light b = NativeRoads.lightOf(ctx, sx + dx + (axis == 0 ? 1 : 0),
                    sz + dz + (axis == 1 ? 1 : 0)).orElse(null);
            // Next to a town the edge is assumed and screened by its cell rectangle alone.
            boolean guess = a != null && b != null
                    && (a.kind() == WorldRoads.Kind.TOWN || b.kind() == WorldRoads.Kind.TOWN);
            int ex, ez, fx, fz;
            double measure;
            if (guess) {
                ex = a.x(); ez = a.z(); fx = b.x(); fz = b.z();
                measure = rectDistance(s.x, s.z, sx + dx, sz + dz, axis == 0 ? 2 : 1, axis == 1 ? 2 : 1);
            } else {
                Optional<WorldRoads.Road> existing = NativeRoads.edge(ctx, sx + dx, sz + dz, axis);
                if (existing.isEmpty()) {
                    continue;
                }
                ex = existing.get().a.x(); ez = existing.get().a.z();
                fx = existing.get().b.x(); fz = existing.get().b.z();
                measure = Math.min(segmentDistance(s.x, s.z, ex, ez, fx, fz),
                        rectDistance(s.x, s.z, sx + dx, sz + dz, axis == 0 ? 2 : 1, axis == 1 ? 2 : 1));
            }
            // An edge that ends on the site itself is skipped.
            if ((ex == s.x && ez == s.z) || (fx == s.x && fz == s.z)) continue;
            // Town-adjacent guesses get an extra 400 blocks because they are measured by cell
            // rectangle only and never by the road line.
            if (measure > 416 + (guess ? TOWN_SLACK : 0)) continue;
            cands.add(new Cand(sx + dx, sz + dz, axis, measure));
        }
        // Ties broken by cell and axis so the screening order, and with it the chosen junction, is
        // deterministic.
        cands.sort(java.util.Comparator.comparingDouble(Cand::dist)
                .thenComparingInt(Cand::cellX).thenComparingInt(Cand::cellZ).thenComparingInt(Cand::axis));

        // Nearest point on a planned road's centre line among the candidates.
        int[] best = null;
        double bestD = Double.MAX_VALUE;
        int tried = 0;
        for (int i = 0; i < Math.min(MAX_SCREENED, cands.size()); i++) {
            Cand c = cands.get(i);
            // After four planned edges, later candidates whose screening distance exceeds the best
            // found by more than 100 blocks cannot win and end the scan.
            if (tried >= EDGE_TRIES && c.dist > bestD + TRY_SLACK) break;
            WorldRoads.Road r = NativeRoads.plannedEdge(memo, c.cellX, c.cellZ, c.axis);
            if (r == null) continue; // no planned road there
            tried++;
            for (BlockPos p : r.plannedOrNull().centre()) {
                double d = Math.hypot(p.getX() - s.x, p.getZ() - s.z);
                if (d < bestD) { bestD = d; best = new int[]{p.getX(), p.getZ()}; }
            }
        }
        // More than 320 blocks from the site's edge to the road counts as no road.
        if (best == null || bestD - s.reach > ADJACENT * 40) {
            return new Access(s, Status.NO_ROAD, null, null, null);
        }

        boolean touches = bestD - s.reach < ADJACENT;
        // The entrance is the side midpoint of the site's square nearest the junction.
        List<int[]> ports = List.of(
                new int[]{s.x - s.reach, s.z}, new int[]{s.x + s.reach, s.z},
                new int[]{s.x, s.z - s.reach}, new int[]{s.x, s.z + s.reach});
        int[] entrance = null;
        for (int[] p : ports) {
            if (entrance == null
                    || RoadGeometry.dist2(p, best) < RoadGeometry.dist2(entrance, best)) entrance = p;
        }
        // A road reaching within 8 blocks of the nearest side midpoint also counts as touching
        // even if the centre is farther.
        if (!touches && Math.hypot(entrance[0] - best[0], entrance[1] - best[1]) < ADJACENT) {
            touches = true;
        }
        if (touches) {
            return new Access(s, Status.ADJACENT, entrance, best, null);
        }

        // Plan a trail from the site to the junction point on the road.
        WorldRoads.Node stand = new WorldRoads.Node(s.kind == WorldRoads.Kind.OBSTACLE ? WorldRoads.Kind.SITE : s.kind,
                s.x, s.z, new BlockPos(s.x, 64, s.z), ports,
                new int[]{s.x - s.reach, s.z - s.reach, s.x + s.reach, s.z + s.reach}, List.of());
        WorldRoads.Node junction = new WorldRoads.Node(WorldRoads.Kind.SITE, best[0], best[1],
                new BlockPos(best[0], 64, best[1]), List.of(best),
                new int[]{best[0], best[1], best[0], best[1]}, List.of());
        // Id sets bit 30 and keeps the low 28 bits of the key's hash, putting access trails in
        // their own id range.
        WorldRoads.Road road = new WorldRoads.Road(0x50000000 | Long.hashCode(s.key()) & 0x0FFFFFFF,
                stand, junction, RoadTier.TRAIL);
        Holder<Biome> biome = BiomeColumns.get(ctx.inputs.generator().getBiomeSource(),
                ctx.inputs.random(), s.x, 64, s.z);
        road.style = AccessStyle.choose(s.faction, biome);

        WorldRoads.Planned planned = NativeRoads.keepOut(ctx, road, NativeRoads.segmentBox(ctx, stand, junction));
        // A centre line of fewer than two points is no path; the road is not stored in the graph.
        if (planned.centre().size() < 2) {
            return new Access(s, Status.UNPLANNED, road.from, best, null);
        }
        road.setPlanned(planned);
        memo.graph.access.add(road);
        return new Access(s, Status.PATH, road.from, best, road);
    }

    /** The end a cell carries; for a town it is the town's site node, or none if that is missing. */
    private static NativeRoads.Light end(NativeRoads.Context ctx, int cx, int cz) {
        NativeRoads.Light l = NativeRoads.lightOf(ctx, cx, cz).orElse(null);
        if (l != null && l.kind() == WorldRoads.Kind.TOWN) {
            WorldRoads.Node n = NativeRoads.site(ctx, cx, cz).orElse(null);
            if (n != null) {
                return new NativeRoads.Light(n.kind(), n.x(), n.z(), cx, cz);
            }
            // A town cell whose site node is missing yields no end at all.
            return null;
        }
        return l;
    }

    /**
     * Whether any lattice edge leaves or enters the cell.
     */
    private static boolean hasEdge(NativeRoads.Context ctx, int cx, int cz) {
        // The last two checks catch edges leaving the west and north neighbours, which end in this
        // cell.
        return NativeRoads.edge(ctx, cx, cz, 0).isPresent()
                || NativeRoads.edge(ctx, cx, cz, 1).isPresent()
                || NativeRoads.edge(ctx, cx - 1, cz, 0).isPresent()
                || NativeRoads.edge(ctx, cx, cz - 1, 1).isPresent();
    }

    private static int footprint(WorldRoads.Kind k) {
        return switch (k) {
            case CITY -> 160; case SEAT -> 120; case TOWN -> 96; default -> 56;
        };
    }

    private static boolean settlement(WorldRoads.Kind k) {
        return k == WorldRoads.Kind.TOWN || k == WorldRoads.Kind.VILLAGE || k == WorldRoads.Kind.CITY
                || k == WorldRoads.Kind.SEAT || k == WorldRoads.Kind.HAMLET;
    }

    /** Distance from a point to a rectangle of 512-block cells, both in blocks. */
    static double rectDistance(double px, double pz, int cellX, int cellZ, int w, int h) {
        double size = 512.0;
        double x0 = cellX * size, z0 = cellZ * size, x1 = x0 + w * size, z1 = z0 + h * size;
        return Math.hypot(Math.max(0, Math.max(x0 - px, px - x1)),
                Math.max(0, Math.max(z0 - pz, pz - z1)));
    }

    /** Distance from a point to a segment. */
    static double segmentDistance(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
        // t is clamped to [0,1] so the nearest point stays on the segment; a zero-length segment
        // measures to its start.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / l2));
        return Math.hypot(ax + t * dx - px, az + t * dz - pz);
    }

    // ---------------------------------------------------------------------------------------------
    // Region view
    // ---------------------------------------------------------------------------------------------

    public static List<Access> access(NativeRoads.Context ctx, double x, double z, double radius) {
        return near(ctx, x, z, radius);
    }

    /**
     * The stands near a point resolved to their access.
     */
    public static List<Access> near(NativeRoads.Context ctx, double x, double z, double radius) {
        NativeRoads.Memo memo = NativeRoads.memoOf(ctx);
        List<Access> out = new ArrayList<>();
        for (Stand s : standsNear(ctx, x, z, radius)) {
            out.add(resolve(memo, s));
        }
        return out;
    }
}
