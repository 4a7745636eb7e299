package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/**
 * Kaifeng's outer city: everything past the inner moat. Its wall runs on the frame's edge
 * ({@link KaifengLayout#X0} .. {@link KaifengLayout#Z1}) with bastions, gates and water gates and
 * a moat outside it; inside lie the avenues from its gates, the road round the inner moat, the
 * walled sites (temples, the Jinming pool, the granary, the jadewood garden), the hill with its
 * stairway, and the wards between them. All coordinates are layout coordinates.
 */
public final class KaifengOuter {

    private KaifengOuter() {
    }

    /** Half the outer wall's thickness; its faces stand at +-{@value #WALL}. */
    static final int WALL = 4;
    /** The wall road inside the wall, between these (negative) distances from its line. */
    static final int WALL_ROAD_IN = -13;
    static final int WALL_ROAD_OUT = -9;
    /** The outer moat, between these distances outside the wall's line. */
    static final int MOAT_IN = 12;
    static final int MOAT_OUT = 40;
    /** Bastions: spacing, width and how far they stand out. */
    static final int BASTION_EVERY = 100;
    static final int BASTION_W = 8;
    static final int BASTION_OUT = 10;
    /** The road round the inner moat, between these distances outside the inner wall's line. */
    static final int RING_IN = 128;
    static final int RING_OUT = 136;
    /** A gate's bridge spans these distances outside the wall. */
    static final int BRIDGE_IN = 4;
    static final int BRIDGE_OUT = 44;

    /** A walled site: its box and the thickness of its wall (0 for none). */
    public record Site(String id, int x0, int z0, int x1, int z1, int wall) {
        public boolean contains(int lx, int lz, int margin) {
            // The margin grows the box on all four sides; a negative margin shrinks it.
            return lx >= x0 - margin && lx <= x1 + margin && lz >= z0 - margin && lz <= z1 + margin;
        }
    }

    /** A hall of the outer city, standing {@code base} blocks above the floor (11 on the wall walk). */
    public record Hall(KaifengHall.Spec spec, int base) {
        boolean holds(int lx, int lz) {
            return lx >= spec.x0() && lx <= spec.x1() && lz >= spec.z0() && lz <= spec.z1();
        }
    }

    /** An avenue: along z ({@code ns}) or x, at {@code at}, from {@code a0} to {@code a1}, {@code half} wide each side. */
    public record Avenue(String id, boolean ns, int at, int a0, int a1, int half) {
        boolean holds(int lx, int lz) {
            int across = ns ? lx : lz;
            int along = ns ? lz : lx;
            // Inclusive on both ends, so an avenue is 2*half+1 wide; the imperial avenues are 25.
            return Math.abs(across - at) <= half && along >= a0 && along <= a1;
        }
    }

    /** A gate of the outer wall: its side, where along the wall it stands, its half opening, and whether water passes it. */
    public record Gate(String id, KaifengLayout.Side side, int at, int half, boolean water) {
    }

    /**
     * One walled lot of the granary: its box, its kind, a hash for its looks, and the buildings
     * in it. {@code a} runs along x from its west side, {@code b} along z from its gate side.
     */
    public record GranaryLot(int x0, int z0, int x1, int z1, int kind, int hash, List<KaifengLots.Plot> plots) {
        public int a(int lx, int lz) { return lx - x0; }

        public int b(int lx, int lz) { return lz - z0; }

        public int along() { return x1 - x0 + 1; }

        public int depth() { return z1 - z0 + 1; }

        /** The gate, three wide, in the middle of the north side. */
        public boolean gate(int lx, int lz) {
            // Midpoint by integer division. On a 60-wide lot this is x0+29, so the gate covers
            // x0+28 .. x0+30.
            return lz == z0 && Math.abs(lx - (x0 + x1) / 2) <= 1;
        }

        /** The yard behind the gate: the middle third, the front half deep. */
        public boolean court(int lx, int lz) {
            int a = a(lx, lz), b = b(lx, lz);
            // On a 60 by 50 lot this is a 21..39 and b 1..24.
            return b > 0 && b < depth() / 2 && a > along() / 3 && a < 2 * along() / 3;
        }

        /** The kitchen garden in the back third. */
        public boolean garden(int lx, int lz) {
            int a = a(lx, lz), b = b(lx, lz);
            // Stops one short of the back and side edges, leaving the lot's wall line clear. On a
            // 60 by 50 lot this is a 1..58 and b 33..48.
            return b >= 2 * depth() / 3 && b < depth() - 1 && a > 0 && a < along() - 1;
        }

        boolean holds(int lx, int lz) {
            return lx >= x0 && lx <= x1 && lz >= z0 && lz <= z1;
        }
    }

    // ------------------------------------------------------------------ the fixed places

    /** The Jinming pool west of the city, with its causeway and its ship. */
    public static final Site JINMING = new Site("jinming", -1010, 660, -700, 1120, 3);
    /** The imperial granary in the south-east. */
    public static final Site GRANARY = new Site("granary", 1880, 1700, 2300, 2120, 3);
    /** The jadewood garden in the north-east. */
    public static final Site JADEWOOD = new Site("jadewood", 1500, -720, 1980, -420, 2);

    /** The first row of the granary's lots. */
    public static final int GLOT_Z0 = GRANARY.z0() + 60;
    private static final int GLOT_W = 60;
    private static final int GLOT_D = 50;
    private static final int GLOT_GAP = 10;

    /** The outer avenues, from the outer gates to the inner moat's road, and the cross streets. */
    public static final List<Avenue> AVENUES = List.of(
            new Avenue("imperial_n", true, KaifengLayout.AXIS, KaifengLayout.Z0, -RING_IN, 12),
            new Avenue("imperial_s", true, KaifengLayout.AXIS, KaifengLayout.WZ + RING_IN, KaifengLayout.Z1, 12),
            new Avenue("west_n", false, 498, KaifengLayout.X0, -RING_IN, 8),
            new Avenue("west_m", false, 932, KaifengLayout.X0, -RING_IN, 8),
            new Avenue("east_n", false, 674, KaifengLayout.WX + RING_IN, KaifengLayout.X1, 8),
            new Avenue("east_m", false, 938, KaifengLayout.WX + RING_IN, KaifengLayout.X1, 8),
            new Avenue("south_cross", false, 2520, KaifengLayout.X0, KaifengLayout.X1, 6),
            new Avenue("west_line", true, -600, KaifengLayout.Z0, KaifengLayout.Z1, 6),
            new Avenue("east_line", true, 1800, KaifengLayout.Z0, KaifengLayout.Z1, 6),
            new Avenue("pan_tower", false, -336, KaifengLayout.X0, KaifengLayout.X1, 6));

    /** The outer wall's gates: one where each avenue leaves the city, and the water gates. */
    public static final List<Gate> GATES = List.of(
            new Gate("fengqiu", KaifengLayout.Side.NORTH, KaifengLayout.AXIS, 6, false),
            new Gate("nanxun", KaifengLayout.Side.SOUTH, KaifengLayout.AXIS, 6, false),
            new Gate("wansheng", KaifengLayout.Side.WEST, 498, 4, false),
            new Gate("shuntian", KaifengLayout.Side.WEST, 932, 4, false),
            new Gate("cao", KaifengLayout.Side.EAST, 674, 4, false),
            new Gate("song", KaifengLayout.Side.EAST, 938, 4, false),
            new Gate("longjin", KaifengLayout.Side.WEST, 2520, 3, false),
            new Gate("west_line_n", KaifengLayout.Side.NORTH, -600, 3, false),
            new Gate("east_line_s", KaifengLayout.Side.SOUTH, 1800, 3, false),
            new Gate("bian_west", KaifengLayout.Side.WEST, KaifengLayout.RIVER_Z - 30, KaifengLayout.RIVER_HALF + 6, true),
            new Gate("bian_east", KaifengLayout.Side.EAST, KaifengLayout.RIVER_Z + 60, KaifengLayout.RIVER_HALF + 6, true),
            new Gate("cai", KaifengLayout.Side.SOUTH, -400, 24, true));

    /** The hill and the tower on it, north-west of the inner city, with a stairway up from the south. */
    static final int HILL_X = -760;
    static final int HILL_Z = -600;
    static final int HILL_R = 130;
    static final int HILL_TOP = 40;
    static final int HILL_RISE = 24;
    static final int STAIR_HALF = 4;

    /** The Jinming pool inside its site. */
    private static final KaifengWater.Pond POOL = new KaifengWater.Pond("jinming_pool",
            JINMING.x0() + 30, JINMING.z0() + 40, JINMING.x1() - 30, JINMING.z1() - 40, 0.1, 3.0, 4,
            KaifengWater.Shore.IMPERIAL, 71);
    private static final int JX = (JINMING.x0() + JINMING.x1()) / 2;
    private static final int JZ = (JINMING.z0() + JINMING.z1()) / 2;

    /** The gate halls on the outer wall, over the land gates. */
    private static final List<Hall> GATE_HALLS = gateHalls();

    private static List<Hall> gateHalls() {
        List<Hall> out = new ArrayList<>();
        for (Gate g : GATES) {
            if (g.water()) continue;
            boolean ns = g.side() == KaifengLayout.Side.NORTH || g.side() == KaifengLayout.Side.SOUTH;
            int line = lineOf(g.side());
            // The hall spans the opening plus 6 each side, through the wall's thickness. Fengqiu,
            // for example, gets AXIS-12 .. AXIS+12.
            int x0 = ns ? g.at() - g.half() - 6 : line - WALL;
            int x1 = ns ? g.at() + g.half() + 6 : line + WALL;
            int z0 = ns ? line - WALL : g.at() - g.half() - 6;
            int z1 = ns ? line + WALL : g.at() + g.half() + 6;
            out.add(new Hall(new KaifengHall.Spec(g.id() + "_gate_hall", x0, z0, x1, z1,
                    1, 1, 2, 5, 3, 1, "grey", 4, !ns), 11));
        }
        return List.copyOf(out);
    }

    /** The granary's lots: two rows of walled lots south of its forecourt. */
    private static final List<GranaryLot> GRANARY_LOTS = granaryLots();

    private static List<GranaryLot> granaryLots() {
        List<GranaryLot> out = new ArrayList<>();
        int k = 0;
        for (int row = 0; row < 2; row++) {
            int z0 = GLOT_Z0 + row * (GLOT_D + GLOT_GAP);
            // Twenty-block margins each side. With the granary's x from 1880 to 2300, lots start
            // at 1900, 1970, 2040, 2110 and 2180: five a row, ten in all.
            for (int x0 = GRANARY.x0() + 20; x0 + GLOT_W <= GRANARY.x1() - 20; x0 += GLOT_W + GLOT_GAP) {
                // The products may overflow int. floorMod still lands in 0 .. 2^20-1, so the kind
                // below is 1..4 and never negative.
                int hash = Math.floorMod((x0 * 73856093) ^ (z0 * 19349663), 1 << 20);
                int kind = 1 + Math.floorMod(hash, 4);
                List<KaifengLots.Plot> plots = List.of(new KaifengLots.Plot("murimcraft:city/market/warehouse",
                        x0 + 4, z0 + GLOT_D / 2 + 2, 14, 10, Direction.NORTH));
                // Adding the running index k makes each lot's hash differ from any other lot's
                // with the same base hash.
                out.add(new GranaryLot(x0, z0, x0 + GLOT_W - 1, z0 + GLOT_D - 1, kind, hash + k++, plots));
            }
        }
        return List.copyOf(out);
    }

    /** Buildings of the outer city placed as lots: the granary lots' warehouses. */
    public static final List<KaifengLots.Plot> PLOTS = plots();

    private static List<KaifengLots.Plot> plots() {
        List<KaifengLots.Plot> out = new ArrayList<>();
        for (GranaryLot l : GRANARY_LOTS) out.addAll(l.plots());
        return List.copyOf(out);
    }

    /**
     * Built lazily by jadewoodGarden(); volatile so a garden written on one thread is seen whole
     * on another.
     */
    private static volatile KaifengGarden jadewood;

    // ------------------------------------------------------------------ the wall

    /** Whether a column lies past the inner city and its moat. */
    public static boolean pastInner(int lx, int lz) {
        // Strictly beyond the inner moat's outer edge.
        return KaifengLayout.outward(lx, lz) > KaifengLayout.MOAT_OUT;
    }

    /** Signed distance outside the outer wall's line; negative inside the city. */
    public static int outward(int lx, int lz) {
        // Largest of the four signed distances, so corners measure to the nearer side. Any column
        // inside the frame is negative.
        return Math.max(Math.max(KaifengLayout.X0 - lx, lx - KaifengLayout.X1),
                Math.max(KaifengLayout.Z0 - lz, lz - KaifengLayout.Z1));
    }

    private static int lineOf(KaifengLayout.Side side) {
        return switch (side) {
            case NORTH -> KaifengLayout.Z0;
            case SOUTH -> KaifengLayout.Z1;
            case WEST -> KaifengLayout.X0;
            case EAST -> KaifengLayout.X1;
        };
    }

    /** Position along a gate's wall, from the gate's middle. */
    public static int along(Gate g, int lx, int lz) {
        return (g.side() == KaifengLayout.Side.NORTH || g.side() == KaifengLayout.Side.SOUTH ? lx : lz) - g.at();
    }

    /** Distance outside a gate's wall line; negative inside the city. */
    public static int normal(Gate g, int lx, int lz) {
        return switch (g.side()) {
            case NORTH -> KaifengLayout.Z0 - lz;
            case SOUTH -> lz - KaifengLayout.Z1;
            case WEST -> KaifengLayout.X0 - lx;
            case EAST -> lx - KaifengLayout.X1;
        };
    }

    /** The gate within {@code alongMargin} of its opening and {@code normalMargin} past the wall's faces, or null. */
    public static @Nullable Gate gateNear(int lx, int lz, int alongMargin, int normalMargin) {
        // The first match in list order is returned. With both margins 0, this is the opening
        // through the wall's thickness.
        for (Gate g : GATES) {
            int n = normal(g, lx, lz);
            if (Math.abs(along(g, lx, lz)) <= g.half() + alongMargin && n >= -WALL - normalMargin
                    && n <= WALL + normalMargin) {
                return g;
            }
        }
        return null;
    }

    /** The land gate whose bridge crosses the column, or null. */
    public static @Nullable Gate bridge(int lx, int lz) {
        for (Gate g : GATES) {
            if (g.water()) continue;
            int n = normal(g, lx, lz);
            // Starts just past the wall's outer face (n 5) and is exactly as wide as the gate's
            // opening.
            if (Math.abs(along(g, lx, lz)) <= g.half() && n > BRIDGE_IN && n <= BRIDGE_OUT) return g;
        }
        return null;
    }

    private static boolean bastion(int lx, int lz) {
        // Near the north or south line, bastions are spaced along x; elsewhere along z.
        boolean ns = Math.abs(lz - KaifengLayout.Z0) <= BASTION_OUT + WALL || Math.abs(lz - KaifengLayout.Z1) <= BASTION_OUT + WALL;
        int along = ns ? lx : lz;
        // Bastions occupy positions 50..57, 150..157 and so on along the wall. None stand within
        // 14 of a gate's opening.
        if (Math.floorMod(along - BASTION_EVERY / 2, BASTION_EVERY) >= BASTION_W) return false;
        return gateNear(lx, lz, BASTION_W + 6, BASTION_OUT) == null;
    }

    // ------------------------------------------------------------------ cells

    /** The cell of an outer column, or null where the outer city has nothing of its own there. */
    public static KaifengLayout.@Nullable Cell cell(int lx, int lz) {
        // Order matters. Each test below wins over the later ones, so gates beat bastions,
        // bastions beat the moat, and halls and the ship beat sites.
        int out = outward(lx, lz);
        // Past 48 (BRIDGE_OUT plus WALL) nothing is built. This matches the gate way in road(),
        // which ends where gateNear's margin runs out.
        if (out > BRIDGE_OUT + 4) return KaifengLayout.Cell.FIELD;
        if (out >= -WALL && out <= WALL) {
            Gate g = gateNear(lx, lz, 0, 0);
            if (g != null) return g.water() ? KaifengLayout.Cell.O_SLUICE : KaifengLayout.Cell.O_OPEN;
            return bastion(lx, lz) ? KaifengLayout.Cell.O_TOWER : KaifengLayout.Cell.O_WALL;
        }
        // Bastion faces stand out to 10, and the moat starts at 12. That leaves column 11 as field
        // or road between them.
        if (out > WALL && out <= BASTION_OUT && bastion(lx, lz)) return KaifengLayout.Cell.O_TOWER;
        if (out > WALL) {
            if (bridge(lx, lz) != null) return KaifengLayout.Cell.O_BRIDGE;
            if (KaifengLayout.wet(lx, lz) != null) return KaifengLayout.Cell.O_WATER;
            if (out >= MOAT_IN && out <= MOAT_OUT) return KaifengLayout.Cell.O_MOAT;
            return road(lx, lz) ? KaifengLayout.Cell.O_ROAD : KaifengLayout.Cell.FIELD;
        }
        // Inside the outer wall.
        if (hallAt(lx, lz) != null && !road(lx, lz)) return KaifengLayout.Cell.O_MARK;
        if (ship(lx, lz)) return KaifengLayout.Cell.SHIP;
        Site s = site(lx, lz, 0);
        if (s != null) {
            int ring = Math.min(Math.min(lx - s.x0(), s.x1() - lx), Math.min(lz - s.z0(), s.z1() - lz));
            // Every site opens in the middle of its south side, a 9-wide gap through the wall's
            // thickness.
            boolean gate = Math.abs(lx - (s.x0() + s.x1()) / 2) <= 4 && lz >= s.z1() - s.wall();
            if (ring < s.wall() && !gate) return KaifengLayout.Cell.SITE_WALL;
            // Jinming water is decided here, because a site returns before the general water test
            // below.
            if (jinmingWater(lx, lz) && !jinmingBridge(lx, lz)) return KaifengLayout.Cell.O_WATER;
            return KaifengLayout.Cell.SITE;
        }
        if (hill(lx, lz) > 0) return KaifengLayout.Cell.HILL;
        if (KaifengLayout.wet(lx, lz) != null) return KaifengLayout.Cell.O_WATER;
        if (road(lx, lz)) return KaifengLayout.Cell.O_ROAD;
        return null;
    }

    /** Whether an outer column is road: an avenue, the wall road, the inner moat's ring road or a gate's way. */
    public static boolean road(int lx, int lz) {
        for (Avenue a : AVENUES) if (a.holds(lx, lz)) return true;
        int out = outward(lx, lz);
        if (out >= WALL_ROAD_IN && out <= WALL_ROAD_OUT) return true;
        int inner = KaifengLayout.outward(lx, lz);
        // Only counted inside the wall road's inner edge, so the ring never overlaps the wall
        // road.
        if (inner >= RING_IN && inner <= RING_OUT && out < WALL_ROAD_IN) return true;
        // The margin lets n reach 48. The test below keeps only n 45..48, the stretch of approach
        // between the bridge's end and the open field.
        Gate g = gateNear(lx, lz, 0, BRIDGE_OUT);
        return g != null && !g.water() && normal(g, lx, lz) > BRIDGE_OUT;
    }

    /** A road column's distance to its nearest kerb and to its centre line: {edge, centre}. */
    public static int[] across(int lx, int lz) {
        for (Avenue a : AVENUES) {
            if (!a.holds(lx, lz)) continue;
            int off = Math.abs((a.ns() ? lx : lz) - a.at());
            return new int[]{a.half() - off, off};
        }
        int out = outward(lx, lz);
        if (out >= WALL_ROAD_IN && out <= WALL_ROAD_OUT) {
            // Integer middle of -13..-9 is -11. For example, out -12 gives edge 1 and centre 1.
            int mid = (WALL_ROAD_IN + WALL_ROAD_OUT) / 2;
            return new int[]{Math.min(out - WALL_ROAD_IN, WALL_ROAD_OUT - out), Math.abs(out - mid)};
        }
        int inner = KaifengLayout.outward(lx, lz);
        int mid = (RING_IN + RING_OUT) / 2;
        // Columns that are road only as a gate's way fall through to here. The clamp keeps their
        // edge at 0.
        return new int[]{Math.max(0, Math.min(inner - RING_IN, RING_OUT - inner)), Math.abs(inner - mid)};
    }

    /** How far in from its kerb a road column lies; 0 on the kerb, negative off the road. */
    public static int roadEdge(int lx, int lz) {
        return road(lx, lz) ? across(lx, lz)[0] : -1;
    }

    /** Water depth past the inner moat: the outer moat, the pool and the courses; 0 when dry. */
    public static int waterDepth(int lx, int lz) {
        KaifengWater.Wet w = KaifengLayout.wet(lx, lz);
        if (w != null) return w.depth();
        KaifengWater.Wet pool = jinmingWet(lx, lz);
        if (pool != null && !jinmingBridge(lx, lz)) return pool.depth();
        int out = outward(lx, lz);
        // Bridges span n 5..44, covering the whole moat, so a bridge column is dry.
        if (out >= MOAT_IN && out <= MOAT_OUT && bridge(lx, lz) == null) {
            // Two deep at the moat's edges, rising one per four blocks inward, capped at 4. So out
            // 12 gives 2, out 20 gives 4, and the middle stays 4.
            return Math.min(4, 2 + Math.min(out - MOAT_IN, MOAT_OUT - out) / 4);
        }
        return 0;
    }

    /** Whether an outer column may hold a lot: inside the wall, off the roads, sites, hill and water. */
    public static boolean buildable(int lx, int lz) {
        // Keeps lots at least 3 blocks inside the wall road (out at most -16).
        if (!pastInner(lx, lz) || outward(lx, lz) > WALL_ROAD_IN - 3) return false;
        // And 3 clear of the ring road (inner distance at least 140).
        if (KaifengLayout.outward(lx, lz) <= RING_OUT + 3) return false;
        if (road(lx, lz) || site(lx, lz, 4) != null || hill(lx, lz) > 0 || hallAt(lx, lz) != null) return false;
        return waterDepth(lx, lz) == 0;
    }

    // ------------------------------------------------------------------ sites and halls

    /** The site whose box, grown by {@code margin}, holds the column, or null. */
    public static @Nullable Site site(int lx, int lz, int margin) {
        // Quarter sites are tested first, so they win wherever a box overlaps one of the three
        // fixed sites.
        for (Site s : KaifengQuarters.SITES) if (s.contains(lx, lz, margin)) return s;
        if (JINMING.contains(lx, lz, margin)) return JINMING;
        if (GRANARY.contains(lx, lz, margin)) return GRANARY;
        if (JADEWOOD.contains(lx, lz, margin)) return JADEWOOD;
        return null;
    }

    /** The hall standing on the column, or null. */
    public static @Nullable Hall hallAt(int lx, int lz) {
        for (Hall h : KaifengQuarters.HALLS) if (h.holds(lx, lz)) return h;
        for (Hall h : GATE_HALLS) if (h.holds(lx, lz)) return h;
        return null;
    }

    /** The granary lot holding the column, or null. */
    public static @Nullable GranaryLot granaryLotAt(int lx, int lz) {
        for (GranaryLot l : GRANARY_LOTS) if (l.holds(lx, lz)) return l;
        return null;
    }

    /** The jadewood garden: its pond lobes, island, walks and groves inside its site. */
    public static KaifengGarden jadewoodGarden() {
        // Read the volatile once into a local so the null test and the return use the same
        // instance.
        KaifengGarden g = jadewood;
        if (g == null) {
            int cx = (JADEWOOD.x0() + JADEWOOD.x1()) / 2;
            int cz = (JADEWOOD.z0() + JADEWOOD.z1()) / 2;
            g = new KaifengGarden(JADEWOOD.x0() + JADEWOOD.wall(), JADEWOOD.z0() + JADEWOOD.wall(),
                    JADEWOOD.x1() - JADEWOOD.wall(), JADEWOOD.z1() - JADEWOOD.wall(),
                    List.of(new KaifengGarden.Lobe(cx - 40, cz, 70, 45), new KaifengGarden.Lobe(cx + 70, cz + 20, 40, 30)),
                    List.of(new KaifengGarden.Lobe(cx - 30, cz - 5, 14, 10)),
                    List.of(new int[]{JADEWOOD.x0() + 10, JADEWOOD.z1() - 20}, new int[]{cx, JADEWOOD.z1() - 20},
                            new int[]{JADEWOOD.x1() - 10, JADEWOOD.z1() - 20}),
                    List.of(new KaifengGarden.Grove(JADEWOOD.x0() + 50, JADEWOOD.z0() + 50, 35, KaifengTrees.Kind.CHERRY, 40),
                            new KaifengGarden.Grove(JADEWOOD.x1() - 50, JADEWOOD.z0() + 50, 35, KaifengTrees.Kind.PINE, 40)),
                    List.of(new KaifengGarden.Rockery(cx + 20, cz + 60, 12, 8, 6)),
                    List.of(),
                    (a, b) -> !jadewoodPond(a, b));
            jadewood = g;
        }
        return g;
    }

    /** Whether a column is the jadewood garden's pond. */
    public static boolean jadewoodPond(int lx, int lz) {
        if (!JADEWOOD.contains(lx, lz, 0)) return false;
        int cx = (JADEWOOD.x0() + JADEWOOD.x1()) / 2;
        int cz = (JADEWOOD.z0() + JADEWOOD.z1()) / 2;
        // Same two lobes as jadewoodGarden, minus the island lobe. With the site's centre at
        // (1740, -570), the big lobe centres on (1700, -570).
        boolean lobe = inLobe(lx, lz, cx - 40, cz, 70, 45) || inLobe(lx, lz, cx + 70, cz + 20, 40, 30);
        return lobe && !inLobe(lx, lz, cx - 30, cz - 5, 14, 10);
    }

    private static boolean inLobe(int lx, int lz, int cx, int cz, int rx, int rz) {
        double a = (lx - cx) / (double) rx, b = (lz - cz) / (double) rz;
        // Closed ellipse: the boundary counts as inside.
        return a * a + b * b <= 1.0;
    }

    // ------------------------------------------------------------------ the Jinming pool

    /** The pool's water at a column, or null. */
    public static KaifengWater.@Nullable Wet jinmingWet(int lx, int lz) {
        return KaifengWater.wet(lx, lz, new KaifengWater.Pond[]{POOL}, new KaifengWater.Channel[0]);
    }

    public static boolean jinmingWater(int lx, int lz) {
        return jinmingWet(lx, lz) != null;
    }

    /** The arched causeway across the pool, north to south on its middle. */
    public static boolean jinmingBridge(int lx, int lz) {
        // Seven wide on x -855, running inside the site wall's rows. It covers the shore as well
        // as the water.
        return JINMING.contains(lx, lz, 0) && Math.abs(lx - JX) <= 3
                && lz > JINMING.z0() + JINMING.wall() && lz < JINMING.z1() - JINMING.wall();
    }

    /** The causeway's rise in half blocks at a row: an arch over the pool's middle. */
    public static int jinmingBridgeHalves(int lz) {
        double half = (POOL.z1() - POOL.z0()) / 2.0;
        // The causeway peaks at 8 halves on the pool's middle row and falls to 0 at the pool's
        // ends and beyond. Half-way out, t is 0.5, giving 6.
        double t = Math.min(1.0, Math.abs(lz - JZ) / Math.max(1.0, half));
        return (int) Math.round(8 * (1.0 - t * t));
    }

    /** The dragon ship moored in the pool, east of the causeway. */
    public static boolean ship(int lx, int lz) {
        // An ellipse 4 across and 25 long, centred 70 east of the causeway at (-785, 890).
        double a = (lx - (JX + 70)) / 4.0, b = (lz - JZ) / 25.0;
        return a * a + b * b <= 1.0;
    }

    // ------------------------------------------------------------------ the hill

    /** The hill's rise above the floor at a column; 0 off the hill. */
    public static int hill(int lx, int lz) {
        double d = Math.hypot(lx - HILL_X, lz - HILL_Z);
        if (d >= HILL_R) return 0;
        if (d <= HILL_TOP) return HILL_RISE;
        double t = (HILL_R - d) / (HILL_R - HILL_TOP);
        // Terraced: the slope climbs in steps of three.
        return Math.max(1, (int) (HILL_RISE * t) / 3 * 3);
    }

    /** Whether a column is on the hill's top platform. */
    public static boolean platform(int lx, int lz) {
        return Math.hypot(lx - HILL_X, lz - HILL_Z) <= HILL_TOP;
    }

    /** How the hill's top is laid: 2 the tower's paved pad, 1 the court round it, 0 the grass beyond. */
    public static int crownGround(int lx, int lz) {
        double d = Math.hypot(lx - HILL_X, lz - HILL_Z);
        return d <= 12 ? 2 : d <= 24 ? 1 : 0;
    }

    /** Where a tree may stand on the hill's top: on its grass, off the stairway, three in from the edge. */
    public static boolean crownTree(int lx, int lz) {
        // This leaves a ring of grass with d over 24 and at most 37.
        return platform(lx, lz) && crownGround(lx, lz) == 0 && !stairAxis(lx, lz)
                && Math.hypot(lx - HILL_X, lz - HILL_Z) <= HILL_TOP - 3;
    }

    /** Whether a column lies on the stairway up the hill's south face. */
    public static boolean stairAxis(int lx, int lz) {
        // Nine wide, from just south of the hill's centre down to its foot.
        return Math.abs(lx - HILL_X) <= STAIR_HALF && lz > HILL_Z && lz <= HILL_Z + HILL_R;
    }

    /** The stairway's height in half blocks at a row: a steady climb from the foot to the top. */
    public static int stairHalves(int lz) {
        int foot = HILL_Z + HILL_R;
        int top = HILL_Z + HILL_TOP;
        if (lz <= top) return 2 * HILL_RISE;
        if (lz >= foot) return 0;
        // Linear from 0 at the foot (lz -470) to 48 halves at the top's edge (lz -560). For
        // example, lz -515 gives 24.
        return (int) Math.round(2.0 * HILL_RISE * (foot - lz) / (double) (foot - top));
    }

    // ------------------------------------------------------------------ districts

    private record District(String name, int x0, int z0, int x1, int z1) {
    }

    private static final List<District> DISTRICTS = List.of(
            new District("Jinming Ward", KaifengLayout.X0, 500, -300, 1300),
            new District("Xiangguo Ward", 1380, 900, KaifengLayout.X1, 1600),
            new District("Pan Tower Ward", KaifengLayout.X0, -500, 0, -200),
            new District("Sangjia Wazi", 700, 2100, 1015, 2450),
            new District("Fairgrounds", 1015, 2100, 1400, 2450),
            new District("Forsaken Quarter", KaifengLayout.X0, 1900, 0, KaifengLayout.Z1),
            new District("Fengqiu Ward", 0, KaifengLayout.Z0, KaifengLayout.WX, -150),
            new District("Nanxun Ward", 0, KaifengLayout.WZ + 150, KaifengLayout.WX, KaifengLayout.Z1),
            new District("Wansheng Ward", KaifengLayout.X0, -200, -300, 500),
            new District("Cao Gate Ward", 1380, 0, KaifengLayout.X1, 900),
            new District("Wuzhang Ward", 1380, 1600, KaifengLayout.X1, KaifengLayout.Z1),
            new District("Chenzhou Ward", -300, 1300, 0, 1900),
            new District("Willow Bank Ward", KaifengLayout.X0, 1300, -300, 1900),
            new District("Kiln Ward", KaifengLayout.X0, KaifengLayout.Z0, 0, -500));

    /** The district of an outer column; "Outer Fields" beyond the wall; null where none is named. */
    public static @Nullable String district(int lx, int lz) {
        // Anything past the wall's line counts as fields, including the wall's outer half and the
        // moat.
        if (outward(lx, lz) > 0) return "Outer Fields";
        for (District d : DISTRICTS) {
            // Upper bounds are exclusive, so a shared edge belongs to one ward; where boxes
            // overlap, the first in the list wins.
            if (lx >= d.x0() && lx < d.x1() && lz >= d.z0() && lz < d.z1()) return d.name();
        }
        return null;
    }
}
