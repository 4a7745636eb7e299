package com.syrobex.murimcraft.village.city;

import net.minecraft.core.Direction;

/**
 * Galleries, stairs and eaves set against the foot of a terrace drop, and
 * the hedges that screen the taller drops.
 *
 * <p>Everything here is decided from the plan and the level map alone, so
 * any column can be asked about independently and gets the same answer.
 */
public final class TangEdge {

    /**
     * A drop must be at least this many levels before any edge piece stands at its foot; line and
     * core test the same bound.
     */
    static final int MIN_DROP = 5;
    /**
     * Stairs only climb drops up to this rise; a taller drop gets at most a gallery.
     */
    static final int MAX_STAIR = 12;
    /**
     * Galleries are laid in segments of this many columns along the face, counted from a multiple
     * of SEG plus one.
     */
    static final int SEG = 12;
    /**
     * Only the first RUN columns of a segment can carry gallery, so with SEG 12 the last column of
     * each segment stays free as the gap.
     */
    static final int RUN = 11;
    public static final int DEEP = 2;
    static final int HEDGE_DROP = 8;
    static final int HEDGE_GAP = 9;

    public enum Mode { GALLERY, STAIR, EAVE }

    /**
     * An edge piece standing on a column.
     *
     * <p>{@code top} is the level of the terrace above, {@code low} the
     * level of the ground the piece stands on. The piece faces the drop on
     * {@code toWall}, is {@code depth} columns deep, and is column
     * {@code i} of a run of {@code n} laid out along {@code climb}.
     */
    public record Edge(Mode mode, Direction toWall, int depth, int top, int low,
                       int i, int n, Direction climb) { }

    private TangEdge() { }

    // --- footing ---

    /** A lot column with no row or building on or beside it. */
    static boolean open(TangCity.Plan plan, int x, int z) {
        // Rows, roads and everything not a lot are never footing.
        if (TangCity.kind(plan, x, z) != TangGround.Kind.LOT
                || TangCity.rowAt(plan, x, z) != null) return false;
        int dx = x - plan.centreX();
        int dz = z - plan.centreZ();
        // nothing of this kind stands in the garden ward
        if (plan.ward(TangCity.wardOf(dx), TangCity.wardOf(dz)) == TangCity.Ward.GARDEN) return false;
        // Buildings are indexed by chunk, so only those listed in this column's chunk are checked
        // against the one-column margin round each building.
        for (int b : plan.buildingIndex().getOrDefault(TangCity.chunkKey(x >> 4, z >> 4), new int[0])) {
            TangCity.Building q = plan.buildings().get(b);
            if (x >= q.x0() - 1 && x <= q.x1() + 1
                    && z >= q.z0() - 1 && z <= q.z1() + 1) return false;
        }
        return true;
    }

    private static boolean terrace(TangCity.Plan plan, int x, int z) {
        TangGround.Kind k = TangCity.kind(plan, x, z);
        return k == TangGround.Kind.LOT || k == TangGround.Kind.RING;
    }

    /**
     * The terrace one step on in {@code d}, at least five above
     * {@code low}, with {@code deep} open columns behind it all at exactly
     * {@code low} (half level {@code 2 * low}). Returns the terrace level,
     * or {@code MIN_VALUE} when the edge fails.
     */
    static int line(TangCity.Plan plan, TangTerrain.Levels lv,
                    int x, int z, Direction d, int deep, int low) {
        int wx = x + d.getStepX(), wz = z + d.getStepZ();
        if (!terrace(plan, wx, wz)) return Integer.MIN_VALUE;
        int top = TangTerrain.level(plan, lv, wx, wz);
        if (top - low < MIN_DROP) return Integer.MIN_VALUE;
        for (int k = 0; k < deep; k++) {
            // Columns are counted back from the face, away from the drop, starting with the column
            // itself.
            int cx = x - k * d.getStepX(), cz = z - k * d.getStepZ();
            if (!open(plan, cx, cz)) return Integer.MIN_VALUE;
            // Half levels are compared so that a column sitting on a half step fails the
            // flat-ground test.
            if (TangTerrain.half(plan, lv, cx, cz) != 2 * low) return Integer.MIN_VALUE;
        }
        return top;
    }

    // --- placement ---

    /**
     * The edge piece standing on {@code (x, z)}, if any.
     *
     * <p>Besides the galleries and stairs found by {@link #core}, this adds
     * eaves: one extra column behind a two-deep gallery, and one column
     * past either end of a gallery run.
     */
    public static Edge at(TangCity.Plan plan, TangTerrain.Levels lv, long seed, int x, int z) {
        Edge e = core(plan, lv, seed, x, z);
        // Eaves are only looked for where no gallery or stair already stands, and only on open
        // lot.
        if (e == null && TangCity.kind(plan, x, z) == TangGround.Kind.LOT
                && open(plan, x, z)) {
            int y = TangTerrain.level(plan, lv, x, z);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                Edge g = core(plan, lv, seed, x + d.getStepX(), z + d.getStepZ());
                // A column behind a two-deep gallery, facing the same wall, becomes a third-deep
                // eave; its ground may be at most two above the gallery floor.
                if (g == null || g.mode() != Mode.GALLERY || g.depth() != 2
                        || g.toWall() != d || y > g.low() + 2) continue;
                return new Edge(Mode.EAVE, d, 3, g.top(), g.low(),
                        g.i(), g.n(), g.climb());
            }
            // eaves past the first and last column of a gallery run
            for (Direction a : Direction.Plane.HORIZONTAL) {
                Edge g = core(plan, lv, seed, x - a.getStepX(), z - a.getStepZ());
                if (g == null || g.mode() != Mode.GALLERY
                        || y > g.low() + 2) continue;
                // Past the last column, i is set to n, one beyond the run.
                if (a == g.climb() && g.i() == g.n() - 1) {
                    return new Edge(Mode.EAVE, g.toWall(), g.depth(), g.top(),
                            g.low(), g.n(), g.n(), g.climb());
                }
                // Before the first column, i is -1, one before the run.
                if (a == g.climb().getOpposite() && g.i() == 0) {
                    return new Edge(Mode.EAVE, g.toWall(), g.depth(), g.top(),
                            g.low(), -1, g.n(), g.climb());
                }
            }
        }
        return e;
    }

    /** Whether {@code (x, z)} is the terrace column right above a one-deep gallery. */
    public static boolean overGallery(TangCity.Plan plan, TangTerrain.Levels lv,
                                      long seed, int x, int z) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Edge e = core(plan, lv, seed, x + d.getStepX(), z + d.getStepZ());
            if (e != null && e.mode() == Mode.GALLERY && e.depth() == 1
                    && e.toWall() == d.getOpposite()) return true;
        }
        return false;
    }

    /**
     * Whether a door at {@code (x, z)} facing {@code out} opens onto the
     * middle column of a one-deep gallery two steps away.
     */
    public static boolean galleryDoor(TangCity.Plan plan, TangTerrain.Levels lv,
                                      long seed, int x, int z, Direction out) {
        // The gallery column is two steps out from the door, so the door sits one column beyond
        // the gallery's outer side.
        Edge e = core(plan, lv, seed, x + 2 * out.getStepX(), z + 2 * out.getStepZ());
        return e != null && e.mode() == Mode.GALLERY && e.depth() == 1
                && e.toWall() == out.getOpposite() && e.i() == e.n() / 2;
    }

    // --- the found edge ---

    private static Edge core(TangCity.Plan plan, TangTerrain.Levels lv,
                             long seed, int x, int z) {
        if (TangCity.kind(plan, x, z) != TangGround.Kind.LOT) return null;
        int half = TangTerrain.half(plan, lv, x, z);
        // An odd half level means a half step, which no edge piece stands on.
        if (half % 2 != 0 || !open(plan, x, z)) return null;
        int low = half / 2;

        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Depth 2 tries the face one column further on, so this column is the back row of a
            // two-deep piece.
            for (int depth = 1; depth <= 2; depth++) {
                int x1 = x + (depth - 1) * d.getStepX();
                int z1 = z + (depth - 1) * d.getStepZ();
                // A two-deep piece needs its front column open as well; otherwise no deeper try is
                // made in this direction.
                if (depth > 1 && !open(plan, x1, z1)) break;
                int wx = x1 + d.getStepX(), wz = z1 + d.getStepZ();
                if (!terrace(plan, wx, wz)
                        || TangTerrain.level(plan, lv, wx, wz) - low < MIN_DROP) continue;
                Edge e = stretch(plan, lv, seed, x1, z1, d, low, depth);
                if (e != null) return e;
                // Only the nearest face that meets the drop is tried in each direction, even when
                // stretch gives nothing.
                break;
            }
        }
        return null;
    }

    private static Edge stretch(TangCity.Plan plan, TangTerrain.Levels lv, long seed,
                                int x1, int z1, Direction d, int low, int depth) {
        Direction along = d.getClockWise();
        int ax = along.getStepX(), az = along.getStepZ();

        // Both depths check the same DEEP columns behind the face.
        int top = line(plan, lv, x1, z1, d, depth == 1 ? DEEP : DEEP, low);
        if (top == Integer.MIN_VALUE) return null;

        // a stair takes precedence over a gallery at the face itself
        if (depth == 1) {
            Edge stair = stair(plan, lv, seed, x1, z1, d, low, top);
            if (stair != null) return stair;
        }

        // galleries run in segments along the face, one column left free between them
        boolean alongX = along.getAxis() == Direction.Axis.X;
        int a = alongX ? x1 : z1, across = alongX ? z1 : x1;
        // Example: a = 25 gives s = 2, a0 = 25, i = 0; a = 24 gives a0 = 13, i = 11, which is past
        // RUN and so the free gap.
        int s = Math.floorDiv(a, SEG), a0 = s * SEG + 1;
        int i = a - a0;
        if (i < 0 || i >= RUN) return null;

        // each segment stands or not as a whole
        long h = CityPlanner.mix(seed ^ 0xed6eL, s * 4 + d.get2DDataValue(), across);
        // About six segments in ten get a gallery.
        if (Math.floorMod(h, 10) >= 6) return null;

        // grow the run both ways along the face while the ground holds
        top = line(plan, lv, x1, z1, d, DEEP, low);
        if (top == Integer.MIN_VALUE || depth > DEEP) return null;
        int r0 = i, r1 = i;
        // The run is bounded by the segment, 0 to RUN - 1, so runs never join across the free
        // column.
        while (r0 > 0 && gallery(plan, lv, seed,
                x1 + (r0 - 1 - i) * ax, z1 + (r0 - 1 - i) * az, d, low, top)) r0--;
        while (r1 < RUN - 1 && gallery(plan, lv, seed,
                x1 + (r1 + 1 - i) * ax, z1 + (r1 + 1 - i) * az, d, low, top)) r1++;
        int n = r1 - r0 + 1;
        // Runs shorter than four are dropped, and a run never stands where this column could carry
        // a stair.
        if (n < 4 || stair(plan, lv, seed, x1, z1, d, low, top) != null) return null;
        return new Edge(Mode.GALLERY, d, depth, top, low, i - r0, n, along);
    }

    private static boolean gallery(TangCity.Plan plan, TangTerrain.Levels lv, long seed,
                                   int x1, int z1, Direction d, int low, int top) {
        return line(plan, lv, x1, z1, d, DEEP, low) == top
                && stair(plan, lv, seed, x1, z1, d, low, top) == null;
    }

    // --- the stair ---

    private static Edge stair(TangCity.Plan plan, TangTerrain.Levels lv, long seed,
                              int x1, int z1, Direction d, int low, int top) {
        int rise = top - low;
        // A stair climbs one level per column, so its length equals the rise.
        if (rise > MAX_STAIR) return null;
        Direction along = d.getClockWise();
        int ax = along.getStepX(), az = along.getStepZ();

        for (int sign = -1; sign <= 1; sign += 2) {
            // The sign says which way along the face the flight climbs; each search side has its
            // own hash parity below so the two sides do not both claim a top.
            boolean walk = sign > 0;
            // m is how far along the face the top of the flight lies from this column, so this
            // column is step rise - 1 - m.
            for (int m = 0; m < rise; m++) {
                int gx = x1 + sign * m * ax + d.getStepX();
                int gz = z1 + sign * m * az + d.getStepZ();
                if (!open(plan, gx, gz) || TangTerrain.level(plan, lv, gx, gz) != top) continue;
                // the top of the flight must lead on to open terrace
                if (!open(plan, gx + d.getStepX(), gz + d.getStepZ())
                        && !open(plan, gx + sign * ax, gz + sign * az)) continue;
                long h = CityPlanner.mix(seed ^ 0x57a1L, gx, gz);
                // The low bit of the hash must match the climbing side, so one top column serves
                // only one direction.
                if ((h & 1) != (walk ? 1 : 0)) continue;
                // About seven tops in ten are kept.
                if (Math.floorMod(h >>> 4, 10) >= 7) continue;

                // every column of the flight needs a full edge line under it
                boolean ok = true;
                for (int k = 0; k < rise && ok; k++) {
                    // Columns walk back from the top at the foot of the face, covering every step
                    // of the flight.
                    int lx = gx - d.getStepX() - sign * k * ax;
                    int lz = gz - d.getStepZ() - sign * k * az;
                    ok = line(plan, lv, lx, lz, d, DEEP, low) == top;
                }
                if (!ok) continue;

                return new Edge(Mode.STAIR, d, 1, top, low,
                        rise - 1 - m, rise, walk ? along : along.getOpposite());
            }
        }
        return null;
    }

    // --- the screen ---

    /**
     * Whether a hedge stands at {@code (x, z)} along the foot of a drop of
     * at least {@code HEDGE_DROP}, clear of any gallery, stair or eave.
     */
    public static boolean hedge(TangCity.Plan plan, TangTerrain.Levels lv,
                                long seed, int x, int z) {
        if (TangCity.kind(plan, x, z) != TangGround.Kind.LOT) return false;
        int half = TangTerrain.half(plan, lv, x, z);
        if (half % 2 != 0 || !open(plan, x, z)) return false;
        int low = half / 2;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int wx = x + d.getStepX(), wz = z + d.getStepZ();
            if (!terrace(plan, wx, wz)
                    || TangTerrain.level(plan, lv, wx, wz) - low < HEDGE_DROP) continue;
            Direction along = d.getClockWise();
            int ax = along.getStepX(), az = along.getStepZ();
            // leave a gap every HEDGE_GAP columns along the face
            if (Math.floorMod(along.getAxis() == Direction.Axis.X
                    ? x : z, HEDGE_GAP) == 0) return false;
            // the column behind must be open and level with this one
            int bx = x - d.getStepX(), bz = z - d.getStepZ();
            if (!open(plan, bx, bz)
                    || TangTerrain.half(plan, lv, bx, bz) != half) return false;
            // open neighbours along the face must not be lower, and must be flat two deep
            for (int s = -1; s <= 1; s += 2) {
                int nx = x + s * ax, nz = z + s * az;
                if (!open(plan, nx, nz)) continue;
                int nh = TangTerrain.half(plan, lv, nx, nz);
                // A lower neighbour, or one not flat two deep, would leave a step showing beside
                // the hedge.
                if (nh < half || !open(plan, nx - d.getStepX(), nz - d.getStepZ())
                        || TangTerrain.half(plan, lv, nx - d.getStepX(), nz - d.getStepZ()) != nh) return false;
            }
            // The hedge keeps two columns clear along the face and one back from any edge piece,
            // eaves included.
            for (int s = -2; s <= 2; s++) {
                for (int k = 0; k <= 1; k++) {
                    if (at(plan, lv, seed, x + s * ax - k * d.getStepX(),
                            z + s * az - k * d.getStepZ()) != null) return false;
                }
            }
            return true;
        }
        return false;
    }

    /** Whether {@code (x, z)} lies beside the last column of a stair facing it. */
    public static boolean landing(TangCity.Plan plan, TangTerrain.Levels lv, long seed,
                                  int x, int z) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Edge e = core(plan, lv, seed, x + d.getStepX(), z + d.getStepZ());
            if (e != null && e.mode() == Mode.STAIR && e.toWall() == d.getOpposite()
                    && e.i() == e.n() - 1) return true;
        }
        return false;
    }
}
