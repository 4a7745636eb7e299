package com.syrobex.murimcraft.village.city;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The outer works around each procedural city: the curtain wall on its ring, the four gates
 * on its axes, the towers, the stone lip, the moat and its bank outside, the graded berm
 * inside, and the approach roads with their shoulders along the axes.
 *
 * <p>Only the overworld gets outer works.
 */
public final class CityOuter {
    /** Wall thickness in blocks. */
    public static final int THICK = 9;

    /** Curtain height above the wall foot. */
    public static final int HEIGHT = 8;

    /** Half the gate opening, in blocks. */
    public static final int GATE_HALF = 5;

    /** Half the road width, in blocks. Four blocks each side of centre. */
    public static final int ROAD = 4;

    /** How far in from the wall line a corner column takes the higher of its two footings. */
    public static final int TOWER = 7;

    /** Width of the stone apron outside the wall. */
    public static final int LIP = 3;

    /** Moat width past the lip. */
    public static final int MOAT_W = 7;

    /** Waterline depth under the wall foot. */
    public static final int MOAT_DROP = 2;

    /** Moat depth below its water. */
    public static final int MOAT_DEPTH = 3;

    /** Width of the graded earth inside the wall, from its inner face. */
    public static final int BERM = 64;

    /** Width of the slope outside the moat, measured from the moat's outer edge. */
    public static final int BANK = 6;

    /** Length of one footing cell along a wall side. */
    public static final int LATTICE = 48;

    /** Length of the ramp at the end of each footing cell towards the next cell's level. */
    public static final int RAMP = 8;

    /** How far the approach roads run past the wall line. */
    public static final int APRON = ROAD * 3 * 2;

    /** Deepest fill beneath a surface. */
    private static final int FILL = 72;

    /** Rings memoised per site and fixed epoch; cleared when it grows past 32 entries. */
    private static final ConcurrentHashMap<Key, CityExtent.Ring> RINGS = new ConcurrentHashMap<>();
    /** Sampled ground heights per column; cleared when it grows past 4096 entries. */
    private static final ConcurrentHashMap<Sample, Integer> SAMPLES = new ConcurrentHashMap<>();
    /** The arm profiles, four per site; cleared when it grows past 64 entries. */
    private static final ConcurrentHashMap<Arm, int[]> PROFILES = new ConcurrentHashMap<>();

    private record Key(long seed, int cx, int cz, int epoch) {}
    private record Arm(long seed, int cx, int cz, int side, int epoch) {}
    private record Sample(long seed, int x, int z) {}

    public static final int WALK = 3;

    /** Distance from the wall line to its inner face. */
    static final int FACE = 4;

    private CityOuter() {
    }

    /** The radius of the wall line, or 0 for a ring that was not placed. */
    public static int wallRadius(CityExtent.Ring ring) {
        // The wall line sits 8 blocks inside the ring's half-diameter.
        return ring.placed() ? ring.diameter() / 2 - 8 : 0;
    }

    /** Which layer of the outer works claims a column, or {@code NONE} for plain ground. */
    public enum Kind { NONE, WALL, GATE, ROAD, TOWER, MOAT, BERM, LIP, BANK, SHOULDER }

    /**
     * The outer works for one column, or {@link Kind#NONE} for ground the city does not touch.
     * Depends only on the ring and the position.
     */
    public static Kind kind(CityExtent.Ring ring, int x, int z) {
        if (ring == null || !ring.placed()) {
            return Kind.NONE;
        }
        int dx = x - ring.centreX();
        int dz = z - ring.centreZ();
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        int cheb = Math.max(ax, az);
        int r = wallRadius(ring);
        int core = ring.coreRadius();
        int walk = THICK / 2;
        // The order of these tests matters because bands overlap. The core is always left alone.
        // Corner towers come before gates, and gates before the flank towers and the plain wall.
        // Roads come before the lip and moat, so an approach road runs across them.
        if (cheb <= core) {
            return Kind.NONE;
        }
        // The corner tower spans r-3 to r+4 on both axes, so it sits slightly outside the wall's
        // r-4 to r+4 band on its inner edge.
        if (ax >= r - WALK && az >= r - WALK && ax <= r + walk && az <= r + walk) {
            return Kind.TOWER;
        }
        // The gate opening is 11 blocks wide (GATE_HALF each side of the axis) and goes through
        // the full wall thickness.
        boolean gate = ax <= GATE_HALF && Math.abs(az - r) <= walk
                || az <= GATE_HALF && Math.abs(ax - r) <= walk;
        if (gate) {
            return Kind.GATE;
        }
        // Flank towers stand on the wall band beside each gate, from 6 to 12 blocks off the axis.
        if (Math.abs(az - r) <= walk && ax > GATE_HALF && ax <= GATE_HALF + TOWER
                || Math.abs(ax - r) <= walk && az > GATE_HALF && az <= GATE_HALF + TOWER) {
            return Kind.TOWER;
        }
        if (Math.abs(cheb - r) <= walk) {
            return Kind.WALL;
        }
        boolean axis = ax <= ROAD || az <= ROAD;
        // Roads reach LATTICE / 2 = 24 blocks past the wall line. That is about as far as the
        // bank's outer edge at r+20.
        if (axis && cheb < r + LATTICE / 2) {
            return Kind.ROAD;
        }
        // With walk 4, the lip covers r+5 to r+7, the moat r+8 to r+14 and the bank r+15 to r+20.
        int lipIn = r + walk + 1;
        int lipOut = lipIn + LIP - 1;
        if (cheb >= lipIn && cheb <= lipOut) {
            return Kind.LIP;
        }
        int moatIn = lipOut + 1;
        int moatOut = moatIn + MOAT_W - 1;
        if (cheb >= moatIn && cheb <= moatOut) {
            return Kind.MOAT;
        }
        // The berm covers r-68 up to, but not including, the wall's inner edge at r-4.
        int bermIn = r - walk - BERM;
        if (cheb >= bermIn && cheb < r - walk) {
            return Kind.BERM;
        }
        if (cheb > moatOut && cheb <= moatOut + BANK) {
            return Kind.BANK;
        }
        // Shoulders lie only between the core and the berm, within 52 blocks of an axis. Columns
        // on the road itself have already returned ROAD.
        if (cheb < bermIn && (ax <= LATTICE + ROAD || az <= LATTICE + ROAD)) {
            return Kind.SHOULDER;
        }
        return Kind.NONE;
    }

    /**
     * The footing level at {@code along} on one wall side: one level per {@link #LATTICE}-block
     * cell, ramping to the next cell's level over the cell's last {@link #RAMP} blocks.
     * {@code height} gives the terrain height at a position along the side.
     */
    public static int footing(int along, IntUnaryOperator height) {
        // floorDiv keeps cells aligned for negative positions as well: along -1 falls in cell -1,
        // not cell 0.
        int cell = Math.floorDiv(along, LATTICE);
        int here = snap(cell, height);
        int local = along - cell * LATTICE;
        if (local < LATTICE - RAMP) {
            return here;
        }
        int next = snap(cell + 1, height);
        // The ramp covers the cell's last RAMP blocks and reaches the next level on its final
        // block. With here 64 and next 72, local 40 gives 65 and local 47 gives 72. Division
        // truncates toward zero, so a falling ramp rounds toward the upper level.
        return here + (next - here) * (local - (LATTICE - RAMP) + 1) / RAMP;
    }

    /** The avenue's block level at a Chebyshev distance, from {@link #avenueHalves}. */
    public static int avenueY(int floor, int gate, int core, int innerFace, int cheb) {
        int halves = avenueHalves(floor, gate, core, innerFace, cheb);
        // For example, floor 64, gate 70, core 40, innerFace 100 and cheb 70 give t = 0.5 and 130
        // + 6 = 136 halves, which is block 67 under a full block.
        return Math.floorDiv(halves - 1, 2);
    }

    /**
     * The avenue's surface in half-blocks: the floor level up to {@code core}, the gate level
     * from {@code innerFace} on, and a straight ramp between them.
     */
    public static int avenueHalves(int floor, int gate, int core, int innerFace, int cheb) {
        // Half-block units are offset by 2, so avenueY turns 2*floor+2 back into floor. An odd
        // count means a slab on top.
        int below = 2 * floor + 2;
        // A face at or inside the core leaves no ramp, and checking it here also keeps the
        // division below from using a zero or negative span.
        if (innerFace <= core || cheb <= core) {
            return below;
        }
        if (cheb >= innerFace) {
            return 2 * gate + 2;
        }
        double t = (double) (cheb - core) / (innerFace - core);
        return below + (int) Math.round(2 * (gate - floor) * t);
    }

    /**
     * Paints the outer works into one chunk. Walks every nearby site not claimed by
     * {@link CityFixed} whose works touch the chunk.
     */
    public static void build(WorldGenLevel level, ChunkAccess chunk) {
        ServerLevel server = level.getLevel();
        if (server.dimension() != Level.OVERWORLD) {
            return;
        }
        long seed = server.getSeed();
        ChunkPos at = chunk.getPos();
        int x0 = at.getMinBlockX();
        int z0 = at.getMinBlockZ();
        int[] alliance = CitySites.alliance(seed);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int[] site : CitySites.allPositions(seed)) {
            int cx = site[0];
            int cz = site[1];
            if (CityFixed.claims(seed, cx, cz)) {
                continue;
            }
            // A cheap prefilter: sites more than 40 chunks (640 blocks) away are skipped before
            // their ring is built.
            if (Math.max(Math.abs(at.x() - (cx >> 4)), Math.abs(at.z() - (cz >> 4))) > 40) {
                continue;
            }
            int core = CitySites.radius(seed, cx, cz);
            CityExtent.Ring ring = ring(seed, cx, cz, core);
            if (!ring.placed() || !touches(x0, z0, ring)) {
                continue;
            }
            // The alliance site gets the stone-brick palette; every other site gets blackstone and
            // deepslate.
            Palette palette = palette(cx == alliance[0] && cz == alliance[1]);
            // The centre sample is the avenue floor for all four arms.
            int floor = sample(level, ring.centreX(), ring.centreZ());
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    // Columns covered by CityFixed are never painted over, even inside this ring.
                    if (CityFixed.covers(seed, x, z)) {
                        continue;
                    }
                    Kind k = kind(ring, x, z);
                    if (k != Kind.NONE) {
                        paint(level, p, palette, ring, x, z, k, floor);
                    }
                }
            }
        }
    }

    /** Drops every memoised ring, sample and profile. */
    public static void forget() {
        RINGS.clear();
        SAMPLES.clear();
        PROFILES.clear();
    }

    /** The level of one footing cell: a weighted average of three samples around its centre. */
    private static int snap(int cell, IntUnaryOperator height) {
        // Each sample sits at a cell's middle, so a cell is levelled from its own centre and its
        // two neighbours' centres.
        int mid = cell * LATTICE + LATTICE / 2;
        int prev = height.applyAsInt(mid - LATTICE);
        int here = height.applyAsInt(mid);
        int next = height.applyAsInt(mid + LATTICE);
        // Weights 1:2:1. For example, 60, 64 and 70 give 258 / 4 = 64.
        int smooth = (prev + here * 2 + next) / 4;
        // Rounded down to an even level.
        return Math.floorDiv(smooth, 2) * 2;
    }

    private static CityExtent.Ring ring(long seed, int cx, int cz, int core) {
        // The key includes CityFixed's epoch, so rings built before an epoch change are no longer
        // hit.
        Key key = new Key(seed, cx, cz, CityFixed.epoch());
        CityExtent.Ring hit = RINGS.get(key);
        if (hit != null) {
            return hit;
        }
        // The size check and clear are separate steps, so the map can briefly hold a few more than
        // 32 entries.
        if (RINGS.size() > 32) {
            RINGS.clear();
        }
        CityExtent.Ring built = CityExtent.of(seed, cx, cz, core);
        // When two threads build the same ring, putIfAbsent makes both return the first one
        // stored.
        CityExtent.Ring raced = RINGS.putIfAbsent(key, built);
        return raced == null ? built : raced;
    }

    /** Whether a 16x16 square starting at {@code (x0, z0)} meets any part of the works. */
    static boolean touches(int x0, int z0, CityExtent.Ring ring) {
        int r = wallRadius(ring);
        int walk = THICK / 2;
        // outer is the bank's far edge, r+20.
        int outer = r + walk + LIP + MOAT_W + BANK;
        int dx0 = x0 - ring.centreX();
        int dx1 = dx0 + 15;
        int dz0 = z0 - ring.centreZ();
        int dz1 = dz0 + 15;
        // The square's nearest point and farthest corner decide it.
        int nearX = dx0 > 0 ? dx0 : dx1 < 0 ? -dx1 : 0;
        int nearZ = dz0 > 0 ? dz0 : dz1 < 0 ? -dz1 : 0;
        // lo and hi are the square's nearest and farthest Chebyshev distances from the centre.
        int lo = Math.max(nearX, nearZ);
        int hi = Math.max(Math.max(Math.abs(dx0), Math.abs(dx1)), Math.max(Math.abs(dz0), Math.abs(dz1)));
        if (lo > outer && lo > r + LATTICE / 2) {
            return false; // outside every band, roads included
        }
        // The berm reaches inward from the wall, so the whole square is tested against it.
        int inner = r - walk - BERM;
        // A one-block margin on each side keeps edge columns from being missed.
        if (hi >= inner - 1 && lo <= outer + 1) {
            return true;
        }
        // Roads and shoulders along the axes inside the berm.
        boolean axis = nearX <= LATTICE + ROAD || nearZ <= LATTICE + ROAD;
        // Near an axis the square can still hold road or shoulder columns, which lie anywhere
        // between the core and r+24.
        return axis && hi > ring.coreRadius() && lo <= r + LATTICE / 2;
    }

    private static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                              CityExtent.Ring ring, int x, int z, Kind kind, int floor) {
        int top = level.getMaxY() - 2;
        switch (kind) {
            case WALL -> curtain(level, p, palette, ring, x, z, deck(level, p, ring, x, z), HEIGHT, top, false);
            case GATE -> gate(level, p, palette, ring, x, z, top);
            case ROAD -> road(level, p, palette, ring, x, z, floor, top);
            // A tower rises WALK + 3 = 6 blocks above the curtain.
            case TOWER -> curtain(level, p, palette, ring, x, z, deck(level, p, ring, x, z), HEIGHT + WALK + 3, top, true);
            case MOAT -> moat(level, p, ring, x, z);
            case BERM -> berm(level, p, palette, ring, x, z);
            case LIP -> lip(level, p, palette, ring, x, z);
            case BANK -> bank(level, p, palette, ring, x, z);
            case SHOULDER -> shoulder(level, p, palette, ring, x, z, floor, top);
            default -> {
            }
        }
    }

    /**
     * The wall foot at a column, or the natural ground where the two differ by more than
     * 48 blocks.
     */
    private static int deck(WorldGenLevel level, BlockPos.MutableBlockPos p, CityExtent.Ring ring, int x, int z) {
        int foot = footAt(heights(level), ring, x, z);
        int natural = ground(level, p, x, z);
        // When the footing and the ground here differ by more than 48 blocks, the wall follows the
        // ground instead of standing on a tall plinth or sitting in a deep trench.
        return Math.abs(foot - natural) > 48 ? natural : foot;
    }

    /**
     * The berm level at a column from sampled heights: the wall foot at the inner face, blending
     * into the natural ground over {@link #BERM} columns.
     */
    static int bermY(WorldGenLevel level, CityExtent.Ring ring, int x, int z) {
        int face = wallRadius(ring) - FACE;
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        // The minimum of 1 keeps the column beside the face from taking the exact foot level and
        // lines this up with berm().
        int dist = Math.max(1, face - cheb);
        int natural = sample(level, x, z);
        if (dist >= BERM) {
            return natural;
        }
        int foot = footAt(heights(level), ring, x, z);
        if (Math.abs(foot - natural) > 48) {
            return natural;
        }
        // Linear blend, for example foot 70, natural 60 and dist 32 give 65.
        return foot + (natural - foot) * dist / BERM;
    }

    /** The wall foot for a column, read from the footing of the nearest wall side. */
    static int footAt(IntBinaryOperator height, CityExtent.Ring ring, int x, int z) {
        int r = wallRadius(ring);
        int dx = x - ring.centreX();
        int dz = z - ring.centreZ();
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        // nearest reads the footing along the north or south wall line, indexed by x. across reads
        // the east or west line, indexed by z.
        int nearest = footing(x, along -> height.applyAsInt(along, ring.centreZ() + (dz >= 0 ? r : -r)));
        int across = footing(z, along -> height.applyAsInt(ring.centreX() + (dx >= 0 ? r : -r), along));
        // Within TOWER of both lines, a column takes the higher footing, so a corner never drops
        // below either side.
        if (ax >= r - TOWER && az >= r - TOWER) {
            // Corners take the higher of the two sides.
            return Math.max(nearest, across);
        }
        return ax >= az ? across : nearest;
    }

    private static void curtain(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                                CityExtent.Ring ring, int x, int z, int foot, int height, int top, boolean tower) {
        int dx = x - ring.centreX();
        int dz = z - ring.centreZ();
        int cheb = Math.max(Math.abs(dx), Math.abs(dz));
        // The last FACE+1 = 5 columns from r+3 outward count as the outer face.
        boolean outer = cheb >= wallRadius(ring) + FACE - 1;
        // The wall's outward face.
        Direction out = Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        int natural = ground(level, p, x, z);
        int min = level.getMinY() + 1;
        // Fill from below the ground up to the foot, at most FILL blocks deep.
        int from = Math.max(min, Math.max(Math.min(natural, foot) - 1, foot - FILL));
        for (int y = from; y < foot && y <= top; y++) {
            set(level, p, x, y, z, palette.foot);
        }
        if (from < foot && from <= top) {
            CityColumn.footing(level, p, x, z, from, palette.foot);
        }
        // The loop bound is clamped to top, so a wall near build height is cut short.
        for (int y = foot, walk = Math.min(top, foot + height); y < walk; y++) {
            // The two lowest courses of the outer face are stairs facing out.
            BlockState block = outer && y < foot + 2
                    ? palette.stair.setValue(StairBlock.FACING, out).setValue(StairBlock.HALF, Half.BOTTOM)
                    : (x + z + y) % 11 == 0 ? palette.cracked : palette.body;
            set(level, p, x, y, z, block);
        }
        int walk = Math.min(top, foot + height);
        if (walk <= top) {
            set(level, p, x, walk, z, palette.walk);
        }
        // Battlements on the outer face: every other column, or every column on a tower.
        if (outer && (tower || (x + z) % 2 == 0) && walk + 1 <= top) {
            set(level, p, x, walk + 1, z, palette.body);
        }
        // The clearance starts one block higher on the outer face so the battlement block stays.
        cut(level, p, x, z, walk + (outer ? 2 : 1), Math.max(natural, walk) + 4, top);
    }

    /** A gate column: road at the gate foot, an open passage above and a lintel block on top. */
    private static void gate(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette, CityExtent.Ring ring,
                             int x, int z, int top) {
        // All columns of one gate share the foot at the axis crossing, so the passage floor is
        // level across its width.
        int foot = gateFoot(level, ring, x, z);
        int own = ground(level, p, x, z);
        if (Math.abs(foot - own) > 48) {
            foot = own;
        }
        int natural = ground(level, p, x, z);
        fillTo(level, p, x, z, foot, palette.road, palette.foot, natural);
        // The cleared passage runs to foot+HEIGHT and is then capped there with the lintel block.
        clear(level, p, x, z, foot + 1, foot + HEIGHT, top);
        if (foot + HEIGHT <= top) {
            set(level, p, x, foot + HEIGHT, z, palette.body);
        }
        cut(level, p, x, z, foot + HEIGHT + 1, Math.max(natural, foot + HEIGHT) + 3, top);
    }

    /** One column of approach road, on its arm's half-block profile. */
    private static void road(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                             CityExtent.Ring ring, int x, int z, int floor, int top) {
        int dx = x - ring.centreX();
        int dz = z - ring.centreZ();
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        int cheb = Math.max(ax, az);
        // Sides follow armProfile's numbering: 0 north, 1 south, 2 west, 3 east.
        int side = ax <= ROAD ? (dz >= 0 ? 1 : 0) : (dx >= 0 ? 3 : 2);
        int halves = halvesAt(profile(level, ring, side, floor), ring.coreRadius(), cheb);
        // An even count gives a full block at y. For example, 136 halves is block 67, and 137 is a
        // slab on 68.
        int y = Math.min(top, Math.floorDiv(halves - 1, 2));
        // An odd half-block count is topped with a slab.
        boolean half = (halves & 1) == 1 && y < top;
        int natural = ground(level, p, x, z);
        fillTo(level, p, x, z, y, half ? palette.roadHalf : palette.road, palette.foot, natural);
        cut(level, p, x, z, y + 1, Math.max(natural, y) + 4, top);
    }

    /** The wall foot where the axis through a column crosses the wall line. */
    private static int gateFoot(WorldGenLevel level, CityExtent.Ring ring, int x, int z) {
        return gateFoot(heights(level), ring, x, z);
    }

    static int gateFoot(IntBinaryOperator height, CityExtent.Ring ring, int x, int z) {
        int dx = x - ring.centreX();
        int dz = z - ring.centreZ();
        int r = wallRadius(ring);
        // The foot is measured where the column's nearer axis meets the wall line, so the gate and
        // its arm read the same value.
        return Math.abs(dx) >= Math.abs(dz)
                ? footAt(height, ring, ring.centreX() + (dx >= 0 ? r : -r), ring.centreZ())
                : footAt(height, ring, ring.centreX(), ring.centreZ() + (dz >= 0 ? r : -r));
    }

    /**
     * An arm's road profile in half-blocks, from the core out to the wall's inner face, graded
     * by {@link RingGrade} between the floor and the gate foot. Side 0 is north, 1 south,
     * 2 west, 3 east.
     */
    public static int[] armProfile(CityExtent.Ring ring, int side, int floor, IntBinaryOperator height) {
        int r = wallRadius(ring);
        int sx = side == 3 ? 1 : side == 2 ? -1 : 0;
        int sz = side == 1 ? 1 : side == 0 ? -1 : 0;
        int cx = ring.centreX();
        int cz = ring.centreZ();
        int gate = gateFoot(height, ring, cx + sx * r, cz + sz * r);
        // The profile is sampled straight out along the axis from the centre.
        return RingGrade.profile(floor, gate, ring.coreRadius(), r - FACE,
                cheb -> height.applyAsInt(cx + sx * cheb, cz + sz * cheb));
    }

    /** The deck in half-blocks at a Chebyshev position: the profile, clamped past its ends. */
    public static int halvesAt(int[] profile, int core, int cheb) {
        // Positions inside the core read the first entry; positions past the inner face read the
        // last.
        return profile[Math.max(0, Math.min(profile.length - 1, cheb - core))];
    }

    /** {@link #armProfile} memoised per site, side and fixed epoch. */
    private static int[] profile(WorldGenLevel level, CityExtent.Ring ring, int side, int floor) {
        // Profiles are also keyed by epoch. floor is not part of the key, because it is derived
        // from the same centre sample each time.
        Arm key = new Arm(level.getLevel().getSeed(), ring.centreX(), ring.centreZ(),
                side, CityFixed.epoch());
        int[] hit = PROFILES.get(key);
        if (hit != null) {
            return hit;
        }
        if (PROFILES.size() > 64) {
            PROFILES.clear();
        }
        int[] built = armProfile(ring, side, floor, heights(level));
        int[] raced = PROFILES.putIfAbsent(key, built);
        return raced == null ? built : raced;
    }

    /** The ground beside an approach road, banked from the road level to the natural surface. */
    private static void shoulder(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                                CityExtent.Ring ring, int x, int z, int floor, int top) {
        int dx = x - ring.centreX();
        int dz = z - ring.centreZ();
        int ax = Math.abs(dx);
        int az = Math.abs(dz);
        // Where a column lies near both axes, the greater offset decides which arm it banks
        // against.
        boolean northSouth = ax <= LATTICE + ROAD && az > ax;
        int side = northSouth ? (dz >= 0 ? 1 : 0) : (dx >= 0 ? 3 : 2);
        // past counts blocks outward from the road edge.
        int past = (northSouth ? ax : az) - ROAD;
        int cheb = northSouth ? az : ax;
        int road = RingGrade.top(halvesAt(profile(level, ring, side, floor), ring.coreRadius(), cheb));
        int natural = ground(level, p, x, z);
        int y = Math.min(top, RingGrade.bank(road, natural, past));
        BlockState[] soil = soil(level, p, x, natural, z, true);
        if (y == natural) {
            // Ground left at its level still loses its snow and ice inside the walls.
            if (snowy(level.getBlockState(p.set(x, natural, z)))) {
                set(level, p, x, natural, z, soil[0]);
            }
            if (level.getBlockState(p.set(x, natural + 1, z)).is(Blocks.SNOW)) {
                set(level, p, x, natural + 1, z, Blocks.AIR.defaultBlockState());
            }
            return;
        }
        if (y > natural) {
            fillTo(level, p, x, z, y, soil[0], soil[1], natural);
        } else {
            cut(level, p, x, z, y + 1, natural + 4, top);
            set(level, p, x, y, z, soil[0]);
        }
        face(level, p, palette.foot, x, z, y);
    }

    private static BlockState[] soil(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                     int x, int y, int z) {
        return soil(level, p, x, y, z, false);
    }

    /**
     * The surface and fill blocks matching the ground at a column. Inside the walls snow and
     * ice become trodden earth.
     */
    private static BlockState[] soil(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                                     boolean inside) {
        BlockState top = level.getBlockState(p.set(x, y, z));
        if (top.is(BlockTags.DIRT)) {
            return new BlockState[]{top, Blocks.DIRT.defaultBlockState()};
        }
        if (top.is(BlockTags.SAND)) {
            return new BlockState[]{top, Blocks.SANDSTONE.defaultBlockState()};
        }
        if (snowy(top)) {
            if (inside) {
                return new BlockState[]{trodden(x, z), Blocks.DIRT.defaultBlockState()};
            }
            return new BlockState[]{Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.STONE.defaultBlockState()};
        }
        // Anything other than dirt, sand, snow, stone or gravel is resurfaced as grass over dirt.
        if (!top.is(BlockTags.BASE_STONE_OVERWORLD) && !top.is(Blocks.GRAVEL)) {
            return new BlockState[]{Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState()};
        }
        return new BlockState[]{top, top};
    }

    private static boolean snowy(BlockState s) {
        return s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.PACKED_ICE)
                || s.is(Blocks.ICE) || s.is(Blocks.BLUE_ICE);
    }

    private static BlockState trodden(int x, int z) {
        // About one column in seven becomes coarse dirt, one gravel, and the rest podzol.
        int r = Math.floorMod(x * 73856093 ^ z * 19349663, 7);
        return r == 0 ? Blocks.COARSE_DIRT.defaultBlockState()
                : r == 1 ? Blocks.GRAVEL.defaultBlockState() : Blocks.PODZOL.defaultBlockState();
    }

    /** A sampling source for code running at build time. */
    private static IntBinaryOperator heights(WorldGenLevel level) {
        return (x, z) -> sample(level, x, z);
    }

    /**
     * The berm: grade from the wall foot at the inner face to the natural surface across
     * {@link #BERM} columns.
     */
    private static void berm(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                             CityExtent.Ring ring, int x, int z) {
        int r = wallRadius(ring);
        int walk = THICK / 2;
        int face = r - walk;
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        int dist = Math.max(1, face - cheb);
        int foot = deck(level, p, ring, x, z);
        int natural = ground(level, p, x, z);
        // For example, foot 70, natural 60 and dist 32 give 65. The berm meets natural ground at
        // dist 64.
        int y = foot + (natural - foot) * dist / BERM;
        // Next to the wall the berm is built of the wall's foot stone.
        BlockState[] soil = dist <= 3 ? new BlockState[]{palette.foot, palette.foot}
                : soil(level, p, x, natural, z, true);
        fillTo(level, p, x, z, y, soil[0], soil[1], natural);
        face(level, p, palette.foot, x, z, y);
        cut(level, p, x, z, y + 1, Math.max(natural, y) + 3, level.getMaxY() - 2);
    }

    /** The lip: a stone apron outside the wall, at the wall foot level. */
    private static void lip(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                            CityExtent.Ring ring, int x, int z) {
        int foot = deck(level, p, ring, x, z);
        int natural = ground(level, p, x, z);
        fillTo(level, p, x, z, foot, palette.foot, palette.foot, natural);
        cut(level, p, x, z, foot + 1, Math.max(natural, foot) + 3, level.getMaxY() - 2);
    }

    /** The bank: a grade from the wall foot level outside the moat to natural ground, faced
        with stone. */
    private static void bank(WorldGenLevel level, BlockPos.MutableBlockPos p, Palette palette,
                             CityExtent.Ring ring, int x, int z) {
        int r = wallRadius(ring);
        int moatOuter = r + THICK / 2 + LIP + MOAT_W;
        int cheb = Math.max(Math.abs(x - ring.centreX()), Math.abs(z - ring.centreZ()));
        // At dist BANK (6) the slope reaches natural ground. For example, foot 70, natural 58 and
        // dist 3 give 64.
        int dist = Math.max(1, cheb - moatOuter);
        int foot = deck(level, p, ring, x, z);
        int natural = ground(level, p, x, z);
        int y = foot + (natural - foot) * dist / BANK;
        BlockState[] soil = soil(level, p, x, natural, z);
        fillTo(level, p, x, z, y, soil[0], soil[1], natural);
        cut(level, p, x, z, y + 1, Math.max(natural, y) + 3, level.getMaxY() - 2);
        face(level, p, palette.foot, x, z, y);
    }

    /** The moat: water {@link #MOAT_DROP} below the wall foot over a stone bed. */
    private static void moat(WorldGenLevel level, BlockPos.MutableBlockPos p, CityExtent.Ring ring,
                             int x, int z) {
        int foot = deck(level, p, ring, x, z);
        int min = level.getMinY() + 1;
        // If the deck would put the water at the world floor, the local ground is used instead. If
        // that is also too low, the moat is skipped.
        if (foot - MOAT_DROP <= min) {
            foot = ground(level, p, x, z);
        }
        int water = foot - MOAT_DROP;
        int bottom = water - MOAT_DEPTH;
        if (water <= min) {
            return;
        }
        bottom = Math.max(bottom, min);
        int natural = ground(level, p, x, z);
        int top = level.getMaxY() - 2;
        // A single stone layer seals the bed under the lowest water block.
        for (int y = bottom - 1; y < bottom; y++) {
            set(level, p, x, y, z, Blocks.STONE.defaultBlockState());
        }
        for (int y = bottom; y <= water && y <= top; y++) {
            set(level, p, x, y, z, Blocks.WATER.defaultBlockState());
        }
        // Everything above the waterline is cleared, so the banks are open.
        cut(level, p, x, z, water + 1, Math.max(natural, foot) + 3, top);
    }

    /** Faces up to four blocks under a graded surface with stone, stopping at air or fluid. */
    private static void face(WorldGenLevel level, BlockPos.MutableBlockPos p, BlockState stone,
                             int x, int z, int top) {
        // Stops at air or fluid so caves and water under a slope are not sealed.
        for (int y = top - 1; y >= top - 4 && y > level.getMinY(); y--) {
            BlockState s = level.getBlockState(p.set(x, y, z));
            if (s.isAir() || !s.getFluidState().isEmpty()) {
                return;
            }
            set(level, p, x, y, z, stone);
        }
    }

    /**
     * Fills a column up to {@code surface}, at most {@link #FILL} blocks deep, and caps it with
     * {@code top}. Surfaces outside the build height are skipped.
     */
    private static void fillTo(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                               int surface, BlockState top, BlockState fill, int natural) {
        int min = level.getMinY() + 1;
        int max = level.getMaxY() - 2;
        if (surface < min || surface > max) {
            return;
        }
        // The same depth rule as the curtain: fill at most FILL blocks and at most one block below
        // the lower of ground and surface.
        int from = Math.max(min, Math.max(Math.min(natural, surface) - 1, surface - FILL));
        for (int y = from; y < surface; y++) {
            set(level, p, x, y, z, fill);
        }
        if (from < surface) {
            CityColumn.footing(level, p, x, z, from, fill);
        }
        set(level, p, x, surface, z, top);
    }

    /** Clears a column from {@code from} to {@code to} and underpins what is left. */
    private static void cut(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                            int from, int to, int top) {
        clear(level, p, x, z, from, to, top);
        // The column is underpinned from the cut height.
        CityColumn.underpin(level, p, x, z, Math.min(top, to));
    }

    private static void clear(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
                              int from, int to, int top) {
        for (int y = from, hi = Math.min(top, to); y <= hi; y++) {
            BlockState state = level.getBlockState(p.set(x, y, z));
            if (!state.isAir()) {
                set(level, p, x, y, z, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** Flag 2: clients are told, neighbours are not updated. */
    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z,
                            BlockState state) {
        // Flag 2 only, so placing water or sand here triggers no neighbour updates during
        // generation.
        level.setBlock(p.set(x, y, z), state, 2);
    }

    /**
     * The topmost solid block of a column, looking at most 16 blocks below the world surface
     * heightmap.
     */
    private static int ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        int min = level.getMinY() + 2;
        if (y < min) {
            return min;
        }
        // Scans down past leaves, plants and other replaceable blocks, up to 16 blocks.
        for (int i = 0; i < 16 && y > min; y--, i++) {
            BlockState below = level.getBlockState(p.set(x, y - 1, z));
            if (!below.isAir() && !below.canBeReplaced()) {
                return y - 1;
            }
        }
        return Math.max(min, y - 1);
    }

    /** The generator's surface height at a column, memoised per seed and column. */
    private static int sample(WorldGenLevel level, int x, int z) {
        long seed = level.getLevel().getSeed();
        Sample key = new Sample(seed, x, z);
        Integer hit = SAMPLES.get(key);
        if (hit != null) {
            return hit;
        }
        if (SAMPLES.size() > 4096) {
            SAMPLES.clear();
        }
        // The block beneath the generated surface.
        ChunkGenerator gen = level.getLevel().getChunkSource().getGenerator();
        // This reads the generator, not the chunk, so heights agree across chunks that are not yet
        // built.
        int top = gen.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level.getLevel(),
                level.getLevel().getChunkSource().randomState());
        // One block below the reported surface, never under min+2.
        int solid = Math.max(level.getMinY() + 2, top - 1);
        Integer raced = SAMPLES.putIfAbsent(key, solid);
        return raced == null ? solid : raced;
    }

    /** A palette of blocks held once, so painting allocates nothing per column. */
    private record Palette(BlockState foot, BlockState body, BlockState cracked, BlockState walk,
                           BlockState road, BlockState roadHalf, BlockState stair) {
    }

    private static Palette palette(boolean alliance) {
        if (alliance) {
            return new Palette(
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.CRACKED_STONE_BRICKS.defaultBlockState(),
                    Blocks.SMOOTH_STONE.defaultBlockState(),
                    Blocks.STONE_BRICKS.defaultBlockState(),
                    Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                    Blocks.STONE_BRICK_STAIRS.defaultBlockState());
        }
        return new Palette(
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState());
    }
}
