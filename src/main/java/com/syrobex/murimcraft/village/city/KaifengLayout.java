package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.world.geo.Anchor;
import com.syrobex.murimcraft.world.geo.Geography;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Kaifeng, the great city, as a whole: where it stands in a world, the frame it fills, the
 * plain it levels and the named anchor lots of its landmarks.
 *
 * <p>Layout coordinates ({@code lx}, {@code lz}) are blocks from the city's origin. The frame runs
 * from {@link #X0} to {@link #X1} across and {@link #Z0} to {@link #Z1} deep; around it the plain
 * fades back into the land over {@link #FADE} blocks. The city's north-south axis is {@link #AXIS}.
 */
public final class KaifengLayout {

    /** The frame, in layout coordinates. */
    public static final int X0 = -1182;
    /**
     * The frame is 3600 blocks across and 3860 deep. The inner wall's rectangle (0 to WX, 0 to WZ)
     * lies inside it.
     */
    public static final int X1 = 2418;
    public static final int Z0 = -880;
    public static final int Z1 = 2980;
    /** The band over which the plain meets the land again. */
    public static final int FADE = 200;
    /** The north-south axis the imperial way runs along. */
    public static final int AXIS = 626;
    /** The frame's middle row. */
    private static final int MID_Z = (Z0 + Z1) / 2;
    /**
     * The origin's offset from Kaifeng's anchor, so that the frame and its fade fill the
     * anchor's reserve ({@link com.syrobex.murimcraft.world.geo.CityReserve#KAIFENG}).
     */
    private static final int ANCHOR_DX = 622;
    /**
     * Kaifeng's anchor thus sits at layout (622, 956), 4 blocks west and 94 north of the centre
     * (626, 1050).
     */
    private static final int ANCHOR_DZ = 956;

    private KaifengLayout() {
    }

    // ------------------------------------------------------------------ the plan

    /**
     * What a column of the city is. The plain cells belong to the inner city; the {@code O_}
     * cells and the countryside kinds after them belong to the outer city ({@link KaifengOuter}).
     */
    public enum Cell {
        GROUND, WALL, TOWER, CORNER, OPEN, BRIDGE, MOAT, SLUICE, WATER, ROAD, SPAN,
        PALACE_WALL, PALACE_GATE, PALACE_BRIDGE, QUE, PALACE_IN, LOT, PLAZA, RUIN, MARK,
        O_WALL, O_TOWER, O_OPEN, O_SLUICE, O_BRIDGE, O_MARK, FIELD, HILL, SITE, SITE_WALL, SHIP,
        O_ROAD, O_MOAT, O_WATER
    }

    /** The side of a wall a gate stands in. */
    public enum Side { NORTH, SOUTH, WEST, EAST }

    /** A gate of the inner wall at ({@code x}, {@code z}) on its wall line; most cross the moat by a bridge. */
    public record Gate(String name, Side side, int x, int z, boolean bridge) {
        /** Offset along the wall from the gate's axis. */
        int along(int lx, int lz) {
            // Signed: the x offset for a north or south gate, otherwise the z offset. A column at
            // lz 504 by the liang gate (z 498) is 6 along.
            return side == Side.NORTH || side == Side.SOUTH ? lx - x : lz - z;
        }
    }

    /** A gate hall standing on the wall over a gate, {@code base} blocks above the floor. */
    public record WallHall(KaifengHall.Spec spec, int base) {
    }

    /** A gate of the palace court: its side, its axis along that side and the half width of its bridge. */
    public record CourtGate(Side side, int at, int half) {
    }

    /**
     * Where a water course passes the inner wall: the wall's side, and the stretch {@code a0} to
     * {@code a1} along it the sluice spans.
     */
    public record WaterGate(Side side, int a0, int a1) {
    }

    /** The inner wall's line: a rectangle from (0, 0) to ({@link #WX}, {@link #WZ}). */
    public static final int WX = 1236;
    public static final int WZ = 1904;
    /** Half the wall's thickness; its faces stand at +-{@value #WALL} from the line. */
    static final int WALL = 6;
    /** How far the bastions stand out, their spacing along the wall and their width. */
    static final int BASTION = 14;
    /**
     * A bastion covers along positions where floorMod(along - 60, 120) < 9: 60 to 68, 180 to 188
     * and so on.
     */
    static final int BASTION_EVERY = 120;
    static final int BASTION_W = 9;
    /**
     * The moat between these distances outside the wall line, past a broad bank with a path
     * along it; the moat's ring road follows just beyond, in the outer city.
     */
    static final int MOAT_IN = 110;
    /**
     * The moat is 14 blocks wide, 110 to 124 out. The bank path at 40 lies between it and the
     * wall's outer face at 6.
     */
    static final int MOAT_OUT = 124;
    static final int BERM_PATH = 40;
    /** Half the width of a gate passage and of its bridge. */
    static final int GATE_HALF = 4;

    /** The palace court's wall box (outer faces), its wall's thickness and its moat band outside it. */
    static final int PX0 = 435;
    static final int PX1 = 792;
    static final int PZ0 = 226;
    static final int PZ1 = 836;
    static final int PALACE_WALL = 6;
    static final int PALACE_MOAT_IN = 6;
    static final int PALACE_MOAT_OUT = 18;
    /** The que towers before the palace's south gate. */
    static final int QUE_Z0 = PZ1 + PALACE_MOAT_OUT + 4;
    /**
     * QUE_Z0 is 836 + 18 + 4 = 858, so the que towers fill rows 858 to 874, just south of the
     * palace moat.
     */
    static final int QUE_Z1 = QUE_Z0 + 16;

    /** The imperial way's half width, and the spans it runs north and south of the palace. */
    static final int WAY_HALF = 30;
    /**
     * From the wall's inner face (6) to 211 north of the palace, and from 851 to 1898 (WZ - WALL)
     * south of it. road() already excludes the palace box and its 18-block moat band.
     */
    private static final int[][] WAY = {{WALL, 211}, {851, 1898}};

    /** An inner street: along z ({@code ns}) or x, at {@code at}, from {@code a0} to {@code a1}. */
    private record Street(boolean ns, int at, int a0, int a1) {
    }

    /** The gate streets of the inner city. */
    private static final List<Street> STREETS = List.of(
            new Street(false, 498, WALL, 421),
            new Street(false, 674, 806, 1230),
            new Street(false, 932, WALL, 596),
            new Street(false, 938, 656, 1230),
            new Street(true, 196, WALL, 1280),
            new Street(false, 898, 806, 1230),
            new Street(false, 1444, 1100, 1230),
            new Street(false, 1684, WALL, 596));
    /**
     * Streets are 9 blocks wide, at plus or minus 4.
     */
    static final int STREET_HALF = 4;

    /** The Bian river through the inner city, and the Zhou bridge over it on the axis. */
    static final int RIVER_Z = 1396;
    static final int RIVER_HALF = 40;
    static final int SPAN_X0 = 596;
    static final int SPAN_X1 = 656;
    /**
     * The bridge covers x 596 to 656 and rows 1340 to 1452: the river's 80 blocks plus 16 on each
     * side.
     */
    static final int SPAN_HALF = 56;

    /** The inner wall's gates, where the imperial way and the gate streets meet the wall. */
    public static final List<Gate> GATES = List.of(
            new Gate("jingong", Side.NORTH, AXIS, 0, true),
            new Gate("gaotou", Side.NORTH, 196, 0, true),
            new Gate("zhuque", Side.SOUTH, AXIS, WZ, true),
            new Gate("liang", Side.WEST, 0, 498, true),
            new Gate("yiqiu", Side.WEST, 0, 932, true),
            new Gate("artisans", Side.WEST, 0, 1684, true),
            new Gate("wangchun", Side.EAST, WX, 674, true),
            new Gate("lijing", Side.EAST, WX, 938, true));

    /** The palace court's gates. */
    static final List<CourtGate> COURT_GATES = List.of(
            new CourtGate(Side.SOUTH, AXIS, 8),
            new CourtGate(Side.NORTH, AXIS, 6),
            new CourtGate(Side.WEST, 531, 6),
            new CourtGate(Side.EAST, 531, 6));

    /** Where the Bian passes the west and east walls. */
    static final List<WaterGate> WATER_GATES = List.of(
            new WaterGate(Side.WEST, RIVER_Z - RIVER_HALF - 4, RIVER_Z + RIVER_HALF + 4),
            new WaterGate(Side.EAST, RIVER_Z - RIVER_HALF - 4, RIVER_Z + RIVER_HALF + 4));

    /** The ponds of the inner city. */
    static final KaifengWater.Pond[] PONDS = {
            new KaifengWater.Pond("lotus_pond", 180, 420, 260, 480, 0.35, 2.0, 3,
                    KaifengWater.Shore.NATURAL, 57, new KaifengWater.Island(220, 450, 6))};

    /** The water courses: the Bian across the whole frame, the Cai from the south-west. */
    static final KaifengWater.Channel[] CHANNELS = {
            new KaifengWater.Channel("bian", new int[][]{{X0, RIVER_Z - 30}, {-200, RIVER_Z - 10}, {0, RIVER_Z},
                    {WX, RIVER_Z}, {1700, RIVER_Z + 20}, {X1, RIVER_Z + 60}},
                    RIVER_HALF, 5, 0.25, 60, KaifengWater.Shore.MIXED, 13, 2, 3),
            new KaifengWater.Channel("cai", new int[][]{{-400, Z1}, {-300, 2400}, {150, 2100}, {300, 1980}},
                    18, 3, 0.5, 40, KaifengWater.Shore.NATURAL, 29)};

    /** Gate halls over the gates, standing on the wall walk. */
    private static final List<WallHall> WALL_HALLS = wallHalls();

    /**
     * Each hall box spans 21 blocks along the wall, centred on the gate, and the wall's full 13
     * across. The last flag is true for west and east gates; each hall stands 18 above the floor.
     */
    private static List<WallHall> wallHalls() {
        List<WallHall> out = new ArrayList<>();
        for (Gate g : GATES) {
            boolean ns = g.side() == Side.NORTH || g.side() == Side.SOUTH;
            int x0 = ns ? g.x() - 10 : g.x() - WALL;
            int x1 = ns ? g.x() + 10 : g.x() + WALL;
            int z0 = ns ? g.z() - WALL : g.z() - 10;
            int z1 = ns ? g.z() + WALL : g.z() + 10;
            out.add(new WallHall(new KaifengHall.Spec(g.name() + "_gate_hall", x0, z0, x1, z1,
                    1, 1, 2, 6, 4, 1, "grey", 4, !ns), 18));
        }
        return List.copyOf(out);
    }

    // ------------------------------------------------------------------ cells

    /** The cell of a column. */
    public static Cell cell(int lx, int lz) {
        // Order matters. The outer city owns everything past the moat. After it, corners win over
        // the wall band, water gates over gates, and gates over bastions.
        int out = outward(lx, lz);
        if (out > MOAT_OUT) {
            Cell outer = KaifengOuter.cell(lx, lz);
            if (outer != null) return outer;
            if (plazaAt(lx, lz) != null) return Cell.PLAZA;
            return road(lx, lz) ? Cell.ROAD : waterDepth(lx, lz) > 0 ? Cell.WATER : Cell.GROUND;
        }
        // The wall band, its corners, bastions, gates and water gates.
        if (corner(lx, lz)) return Cell.CORNER;
        // The wall band is 13 columns, from 6 inside the line to 6 outside.
        if (out >= -WALL && out <= WALL) {
            if (waterGate(lx, lz) != null) return Cell.SLUICE;
            if (gateAt(lx, lz) != null) return Cell.OPEN;
            return bastion(lx, lz) ? Cell.TOWER : Cell.WALL;
        }
        // Bastions stand out to 14 from the line, 8 past the wall's outer face.
        if (out > WALL && out <= BASTION && bastion(lx, lz)) return Cell.TOWER;
        if (out > WALL) {
            // Outside the wall: the bridges, the moat, the river, the bank.
            Gate g = gateAt(lx, lz);
            // Bridges are checked before water so a deck wins over the moat it crosses, from 107
            // out.
            if (g != null && g.bridge() && out >= MOAT_IN - 3 && out <= MOAT_OUT + 3) return Cell.BRIDGE;
            // Shaped water wins over the moat, so the Bian runs on where it crosses it.
            if (wet(lx, lz) != null) return Cell.WATER;
            if (out >= MOAT_IN) return Cell.MOAT;
            // The bank, 7 to 109 out.
            return road(lx, lz) ? Cell.ROAD : Cell.GROUND;
        }
        // Inside the inner city.
        Cell palace = palace(lx, lz);
        // The palace and its moat come before the Zhou bridge, water and streets.
        if (palace != null) return palace;
        // The Zhou bridge comes before water, so its deck covers the Bian.
        if (span(lx, lz)) return Cell.SPAN;
        if (wet(lx, lz) != null) return Cell.WATER;
        if (road(lx, lz)) return Cell.ROAD;
        if (plazaAt(lx, lz) != null) return Cell.PLAZA;
        // Wards fill what no street, water or plaza has taken.
        Cell ward = KaifengWards.kind(lx, lz);
        return ward != null ? ward : Cell.GROUND;
    }

    /** The palace court's cells, or null off it. */
    private static @Nullable Cell palace(int lx, int lz) {
        int in = palaceInside(lx, lz);
        // 0 to 5 inside is the court wall's ring; 6 and deeper is the court.
        if (in >= PALACE_WALL) return Cell.PALACE_IN;
        if (in >= 0) return courtGateAt(lx, lz) != null ? Cell.PALACE_GATE : Cell.PALACE_WALL;
        // Outside the box, off is the distance past its outer face.
        int off = -in;
        // Bridges reach 20 out, 2 past the moat's outer edge, and are checked before the moat so
        // their deck wins.
        if (off <= PALACE_MOAT_OUT + 2 && courtBridge(lx, lz) != null) return Cell.PALACE_BRIDGE;
        // The palace moat fills 6 to 18 out, leaving a dry strip of 1 to 5 out.
        if (off >= PALACE_MOAT_IN && off <= PALACE_MOAT_OUT) return Cell.WATER;
        if (lz >= QUE_Z0 && lz <= QUE_Z1) {
            int dx = Math.abs(lx - AXIS);
            // Two towers, one each side of the axis, 10 to 30 from it, leaving 19 columns clear on
            // the way.
            if (dx >= 10 && dx <= 30) return Cell.QUE;
        }
        return null;
    }

    /** How far inside the palace court's wall box a column is; negative outside it. */
    private static int palaceInside(int lx, int lz) {
        // Inside, the distance to the nearest face. Outside, minus the larger overshoot, as with
        // outward().
        return Math.min(Math.min(lx - PX0, PX1 - lx), Math.min(lz - PZ0, PZ1 - lz));
    }

    private static @Nullable CourtGate courtGateAt(int lx, int lz) {
        for (CourtGate g : COURT_GATES) {
            boolean here = switch (g.side()) {
                // A gate column lies in the wall ring on its side, within half of the gate's axis.
                // The south gate is 17 wide, the rest 13.
                case NORTH -> lz <= PZ0 + PALACE_WALL && Math.abs(lx - g.at()) <= g.half();
                case SOUTH -> lz >= PZ1 - PALACE_WALL && Math.abs(lx - g.at()) <= g.half();
                case WEST -> lx <= PX0 + PALACE_WALL && Math.abs(lz - g.at()) <= g.half();
                case EAST -> lx >= PX1 - PALACE_WALL && Math.abs(lz - g.at()) <= g.half();
            };
            if (here) return g;
        }
        return null;
    }

    /** The palace gate whose bridge crosses this column of the palace moat, or null. */
    public static @Nullable CourtGate courtBridge(int lx, int lz) {
        int in = palaceInside(lx, lz);
        // Only outside the box and at most 20 beyond it.
        if (in >= 0 || -in > PALACE_MOAT_OUT + 2) return null;
        for (CourtGate g : COURT_GATES) {
            boolean here = switch (g.side()) {
                case NORTH -> lz < PZ0 && Math.abs(lx - g.at()) <= g.half();
                case SOUTH -> lz > PZ1 && Math.abs(lx - g.at()) <= g.half();
                case WEST -> lx < PX0 && Math.abs(lz - g.at()) <= g.half();
                case EAST -> lx > PX1 && Math.abs(lz - g.at()) <= g.half();
            };
            if (here) return g;
        }
        return null;
    }

    /** A palace bridge's deck rise in half blocks: highest over the middle of the moat. */
    public static int courtHalves(int lx, int lz) {
        int off = -palaceInside(lx, lz);
        // mid is 12. A column 12 out rises 4 halves; 5 or 19 out rises 2 (t = 0.5); 20 out also
        // rounds to 2 (t about 0.43).
        double mid = (PALACE_MOAT_IN + PALACE_MOAT_OUT) / 2.0;
        double t = Math.max(0.0, 1.0 - Math.abs(off - mid) / (mid + 2));
        return (int) Math.round(4 * t);
    }

    /** Signed distance outside the inner wall's line; negative inside. */
    public static int outward(int lx, int lz) {
        // Outside, how far past the most-exceeded side; inside, minus the distance to the nearest
        // side. (-5, 100) gives 5; (100, 100) gives -100.
        return Math.max(Math.max(-lx, lx - WX), Math.max(-lz, lz - WZ));
    }

    private static boolean corner(int lx, int lz) {
        // The nearest corner, chosen by halves of the rectangle.
        int cx = lx < WX / 2 ? 0 : WX;
        int cz = lz < WZ / 2 ? 0 : WZ;
        // A 19 by 19 box at each corner, reaching 10 outside the line and 8 inside.
        int fx0 = cx == 0 ? -10 : cx - 8, fx1 = cx == 0 ? 8 : cx + 10;
        int fz0 = cz == 0 ? -10 : cz - 8, fz1 = cz == 0 ? 8 : cz + 10;
        return lx >= fx0 && lx <= fx1 && lz >= fz0 && lz <= fz1;
    }

    /** Whether a column of the wall band lies in a bastion's stretch. */
    private static boolean bastion(int lx, int lz) {
        // Within 14 of the west or east line the wall runs along z, otherwise along x. Near a
        // corner both hold and z wins.
        int along = Math.abs(lx) <= BASTION || Math.abs(lx - WX) <= BASTION ? lz : lx;
        if (Math.floorMod(along - BASTION_EVERY / 2, BASTION_EVERY) >= BASTION_W) return false;
        // No bastion crowds a gate.
        for (Gate g : GATES) if (Math.abs(g.along(lx, lz)) <= BASTION_W + GATE_HALF + 6 && nearSide(g, lx, lz)) return false;
        // Reached only when no gate on this side lies within 19 along (9 + 4 + 6).
        return true;
    }

    private static boolean nearSide(Gate g, int lx, int lz) {
        return switch (g.side()) {
            // 128 either side of the line, inside as well as out, so a gate's strip also runs 128
            // into the city.
            case NORTH -> Math.abs(lz) <= MOAT_OUT + 4;
            case SOUTH -> Math.abs(lz - WZ) <= MOAT_OUT + 4;
            case WEST -> Math.abs(lx) <= MOAT_OUT + 4;
            case EAST -> Math.abs(lx - WX) <= MOAT_OUT + 4;
        };
    }

    /** The gate whose passage or bridge holds the column, or null. */
    private static @Nullable Gate gateAt(int lx, int lz) {
        for (Gate g : GATES) {
            // Gate passages are 9 wide.
            if (nearSide(g, lx, lz) && Math.abs(g.along(lx, lz)) <= GATE_HALF) return g;
        }
        return null;
    }

    /** A gate bridge's deck rise in half blocks, highest over the middle of the moat. */
    public static int bridgeHalves(int lx, int lz) {
        int out = outward(lx, lz);
        // mid is 117. At 117 the deck rises 6 halves; at 110 or 124 it rises 2 (t = 0.3); it
        // reaches 0 at 107 and 127.
        double mid = (MOAT_IN + MOAT_OUT) / 2.0;
        double t = Math.max(0.0, 1.0 - Math.abs(out - mid) / ((MOAT_OUT - MOAT_IN) / 2.0 + 3));
        return (int) Math.round(6 * t);
    }

    /** The moat's depth: shallow at its banks, five blocks in its middle; 0 off the moat. */
    public static int moatDepth(int lx, int lz) {
        int out = outward(lx, lz);
        // Depth 2 at either bank, one more for every 3 blocks in from the nearer bank.
        if (out < MOAT_IN || out > MOAT_OUT) return 0;
        return Math.min(5, 2 + Math.min(out - MOAT_IN, MOAT_OUT - out) / 3);
    }

    /** Where the moat begins, outward from the wall line. */
    public static int moatInner(int lx, int lz) {
        return MOAT_IN;
    }

    /** Where the bank's path runs, outward from the wall line. */
    public static int bermPath(int lx, int lz) {
        return BERM_PATH;
    }

    /** The gate hall over a wall column, or null. */
    public static @Nullable WallHall wallHall(int lx, int lz) {
        for (WallHall h : WALL_HALLS) {
            KaifengHall.Spec s = h.spec();
            if (lx >= s.x0() && lx <= s.x1() && lz >= s.z0() && lz <= s.z1()) return h;
        }
        return null;
    }

    /** The water gate a column of the wall belongs to, or null. */
    public static @Nullable WaterGate waterGate(int lx, int lz) {
        for (WaterGate g : WATER_GATES) {
            int n = wgNormal(g, lx, lz);
            int a = wgAlong(g, lx, lz);
            // From the moat's inner edge (110 out) to the wall's inner face (6 in). Along, rows
            // 1352 to 1440 for the Bian: its 80 blocks plus 4 each side.
            if (n >= -MOAT_IN && n <= WALL && a >= g.a0() && a <= g.a1()) return g;
        }
        return null;
    }

    /** Distance across a water gate's wall: 0 on the line, positive inside the city. */
    public static int wgNormal(WaterGate g, int lx, int lz) {
        return switch (g.side()) {
            case WEST -> lx;
            case EAST -> WX - lx;
            case NORTH -> lz;
            case SOUTH -> WZ - lz;
        };
    }

    /** Position along a water gate's wall. */
    public static int wgAlong(WaterGate g, int lx, int lz) {
        return g.side() == Side.WEST || g.side() == Side.EAST ? lz : lx;
    }

    // ------------------------------------------------------------------ streets and water

    /** Whether a column is street: the imperial way, the avenues and the gate roads, or an outer road. */
    public static boolean road(int lx, int lz) {
        // Past the moat the outer city decides.
        if (outward(lx, lz) > MOAT_OUT) return KaifengOuter.road(lx, lz);
        // Nothing within the palace box or its 18-block moat band is street, whatever crosses it.
        if (palaceInside(lx, lz) >= -PALACE_MOAT_OUT) return false;
        // The imperial way is 61 wide, 30 each side of the axis.
        if (Math.abs(lx - AXIS) <= WAY_HALF) {
            for (int[] w : WAY) if (lz >= w[0] && lz <= w[1]) return true;
        }
        for (Street st : STREETS) {
            int across = st.ns() ? lx : lz;
            int along = st.ns() ? lz : lx;
            if (Math.abs(across - st.at()) <= STREET_HALF && along >= st.a0() && along <= st.a1()) return true;
        }
        // The gate passages and their bridges carry the street on through the wall and the bank.
        for (Gate g : GATES) if (Math.abs(g.along(lx, lz)) <= GATE_HALF && nearSide(g, lx, lz)) return true;
        return false;
    }

    /** Whether a column is the Zhou bridge over the Bian, with its abutments. */
    static boolean span(int lx, int lz) {
        return lx >= SPAN_X0 && lx <= SPAN_X1 && Math.abs(lz - RIVER_Z) <= SPAN_HALF;
    }

    /** The Zhou bridge's deck rise in half blocks: an arch over the river. */
    public static int spanHalves(int lx, int lz) {
        // An arch: 12 halves over mid-river, 9 at 28 rows off (t = 0.5), 0 at 56 rows off and
        // beyond.
        double t = Math.min(1.0, Math.abs(lz - RIVER_Z) / (double) SPAN_HALF);
        return (int) Math.round(12 * (1.0 - t * t));
    }

    /** The height above the floor of the bridge's timber ribs at a row. */
    public static int spanRib(int lz) {
        // Half blocks rounded up to whole blocks, less 2: 4 at mid-river, -2 at the ends. AXIS is
        // passed only because the rise depends on the row alone.
        return (spanHalves(AXIS, lz) + 1) / 2 - 2;
    }

    /** Shaped water at a column (ponds and courses), or null. */
    public static KaifengWater.@Nullable Wet wet(int lx, int lz) {
        return KaifengWater.wet(lx, lz, PONDS, CHANNELS);
    }

    /** Signed distance to the nearest shore of shaped water, positive inside it. */
    public static double shore(int lx, int lz) {
        // With no water anywhere this stays at -1e9, so any pond or channel wins.
        double best = -1e9;
        for (KaifengWater.Pond p : PONDS) best = Math.max(best, p.shore(lx, lz));
        for (KaifengWater.Channel c : CHANNELS) best = Math.max(best, c.shore(lx, lz));
        return best;
    }

    /** The depth of water in a column: shaped water, the moats, or the outer city's; 0 when dry. */
    public static int waterDepth(int lx, int lz) {
        int out = outward(lx, lz);
        // Order: the outer city, shaped water, the outer moat, then the palace moat at a fixed 3.
        if (out > MOAT_OUT) return KaifengOuter.waterDepth(lx, lz);
        KaifengWater.Wet w = wet(lx, lz);
        if (w != null) return w.depth();
        if (out > WALL) return moatDepth(lx, lz);
        int off = -palaceInside(lx, lz);
        if (off >= PALACE_MOAT_IN && off <= PALACE_MOAT_OUT) return 3;
        return 0;
    }

    // ------------------------------------------------------------------ districts

    /** A named district of the inner city: a box in layout coordinates. */
    private record District(String name, int x0, int z0, int x1, int z1) {
    }

    private static final List<District> DISTRICTS = List.of(
            new District("Kaifeng Prefecture", 300, 880, 600, 1100),
            new District("Prosperity Haven", 300, 1100, 600, 1380),
            new District("Sundries Market", 656, 1100, 950, 1380),
            new District("Velvet Shade", 950, 1420, WX, 1684),
            new District("Imperial Artisan Court", 950, 674, WX, 932),
            new District("Furnace Area", 0, 1100, 300, 1380),
            new District("Wall Lanes", 0, 1684, 300, WZ),
            new District("Mud Lanes", 0, 1420, 300, 1684),
            new District("Kiln Lanes", 950, 1684, WX, WZ),
            new District("South Gate Avenue", 300, 1684, 950, WZ),
            new District("Lantern Ward", 300, 1420, 950, 1684),
            new District("Teahouse Ward", 950, 932, WX, 1380),
            new District("Orchid Ward", 0, 674, 300, 1100),
            new District("Plum Rain Ward", 0, 0, 300, 674),
            new District("Peony Garden", 950, 0, WX, 674),
            new District("Eastern Temple Ward", 656, 880, 950, 1100),
            new District("Silk Market", 300, 0, PX0, 880),
            new District("Brocade Market", PX1, 0, 950, 880));

    /** The district a column lies in, or null outside any. */
    public static @Nullable String district(int lx, int lz) {
        // Past the moat the outer city names the district. The wall band outward of the line, the
        // bank and the moat have none.
        if (outward(lx, lz) > MOAT_OUT) return KaifengOuter.district(lx, lz);
        if (outward(lx, lz) >= 0) return null;
        for (District d : DISTRICTS) {
            // Boxes are half-open: the x1 and z1 edges belong to the next box. The first listed
            // box wins. Columns in no box, such as the palace and the strip along the axis, get
            // null.
            if (lx >= d.x0() && lx < d.x1() && lz >= d.z0() && lz < d.z1()) return d.name();
        }
        return null;
    }

    // ------------------------------------------------------------------ chunks

    /**
     * Whether a chunk (by its corner in layout coordinates) has anything of the city to paint: the
     * frame, and the outer moat and bridges just beyond it.
     */
    public static boolean chunkPaints(int lx0, int lz0) {
        // A chunk spans its corner plus 15 blocks each way; that span is tested against the frame
        // widened by BRIDGE_OUT + 4.
        int m = KaifengOuter.BRIDGE_OUT + 4;
        return lx0 + 15 >= X0 - m && lx0 <= X1 + m && lz0 + 15 >= Z0 - m && lz0 <= Z1 + m;
    }

    /**
     * Whether a chunk lies wholly in the quiet wards: inside the wall, clear of the palace, the
     * streets, the water, the plazas, the marks and the lots.
     */
    public static boolean interiorChunk(int lx0, int lz0) {
        int lx1 = lx0 + 15, lz1 = lz0 + 15;
        // All four corners must lie at least 8 (WALL + 2) inside the wall line.
        if (outward(lx0, lz0) > -WALL - 2 || outward(lx1, lz1) > -WALL - 2
                || outward(lx0, lz1) > -WALL - 2 || outward(lx1, lz0) > -WALL - 2) return false;
        // The palace box grown by its moat plus 4, reaching south past the que towers to 878.
        if (lx1 >= PX0 - PALACE_MOAT_OUT - 4 && lx0 <= PX1 + PALACE_MOAT_OUT + 4
                && lz1 >= PZ0 - PALACE_MOAT_OUT - 4 && lz0 <= QUE_Z1 + 4) return false;
        if (KaifengWards.chunkHits(lx0, lz0, lx1, lz1)) return false;
        // Checks all 256 columns; shore() > -3 keeps the chunk 3 blocks from any shaped water.
        for (int x = lx0; x <= lx1; x++) {
            for (int z = lz0; z <= lz1; z++) {
                if (road(x, z) || plazaAt(x, z) != null || span(x, z) || shore(x, z) > -3) return false;
            }
        }
        return true;
    }

    /**
     * A landmark's lot: its centre and the half size of its square plaza.
     */
    public record AnchorLot(String name, int x, int z, int plaza) {
        public boolean contains(int lx, int lz) {
            // A square of side 2 * plaza + 1: 29 blocks for a plaza of 14.
            return Math.max(Math.abs(lx - x), Math.abs(lz - z)) <= plaza;
        }
    }

    /** The landmarks' lots, by the names the city's people look them up by. */
    public static final List<AnchorLot> ANCHORS = List.of(
            new AnchorLot("yamen", 540, 960, 14),
            new AnchorLot("prefecture", 420, 1010, 14),
            new AnchorLot("prosperity", 420, 1300, 12),
            new AnchorLot("sundries", 830, 1300, 12),
            new AnchorLot("velvet", 1130, 1560, 10),
            new AnchorLot("temple", 250, 780, 16),
            new AnchorLot("furnace", 230, 1300, 10),
            new AnchorLot("artisan", 1180, 760, 12),
            new AnchorLot("south_market", 760, 1760, 16),
            new AnchorLot("fairgrounds", 1200, 2200, 18),
            new AnchorLot("forsaken", -200, 2200, 12));

    /** What the planner must leave to Kaifeng: the frame and its fade, in every world. */
    public static final CityFixed.Layout FIXED = new CityFixed.Layout() {
        @Override
        public boolean claims(long seed, int centreX, int centreZ) {
            // claims and covers both take the frame plus its 200-block fade.
            return near(seed, centreX, centreZ);
        }

        @Override
        public boolean covers(long seed, int x, int z) {
            return near(seed, x, z);
        }
    };

    // ------------------------------------------------------------------ place

    public static int originX(long seed) {
        // World x is origin plus layout x, so a column's layout x is x - originX(seed).
        return Geography.anchorX(seed, Anchor.KAIFENG) - ANCHOR_DX;
    }

    public static int originZ(long seed) {
        return Geography.anchorZ(seed, Anchor.KAIFENG) - ANCHOR_DZ;
    }

    /** The origin, {x, z}. */
    public static int[] origin(long seed) {
        return new int[]{originX(seed), originZ(seed)};
    }

    /** The city's centre: on the axis, half way down the frame. */
    public static int centreX(long seed) {
        // 626 east of the origin; centreZ lies MID_Z (1050) south of it.
        return originX(seed) + AXIS;
    }

    public static int centreZ(long seed) {
        return originZ(seed) + MID_Z;
    }

    /** The frame in world blocks, {x0, z0, x1, z1}. */
    public static int[] footprint(long seed) {
        int ox = originX(seed);
        int oz = originZ(seed);
        // The frame alone; the fade around it is not included.
        return new int[]{ox + X0, oz + Z0, ox + X1, oz + Z1};
    }

    /** The city's key among the places people belong to. */
    public static String cityKey(long seed) {
        return "kaifeng";
    }

    /** Whether a column lies within the city's frame. */
    public static boolean inCity(long seed, int x, int z) {
        return beyond(x - originX(seed), z - originZ(seed)) <= 0;
    }

    /** Whether a column lies within the frame or the fade around it. */
    public static boolean near(long seed, int x, int z) {
        return beyond(x - originX(seed), z - originZ(seed)) <= FADE;
    }

    /** Whether a chunk touches the frame or its fade, where nothing else may be placed. */
    public static boolean blocksChunk(long seed, int chunkX, int chunkZ) {
        // chunkX << 4 is the chunk's west block. Unlike near(), this counts a chunk if any of its
        // columns touches the frame or fade.
        int lx0 = (chunkX << 4) - originX(seed);
        int lz0 = (chunkZ << 4) - originZ(seed);
        return lx0 + 15 >= X0 - FADE && lx0 <= X1 + FADE && lz0 + 15 >= Z0 - FADE && lz0 <= Z1 + FADE;
    }

    /** How far a layout column lies outside the frame; 0 or less inside. */
    static int beyond(int lx, int lz) {
        // Like outward(), but against the frame; 0 on its edge.
        return Math.max(Math.max(X0 - lx, lx - X1), Math.max(Z0 - lz, lz - Z1));
    }

    // ------------------------------------------------------------------ the plain

    /**
     * How much of a column is the city's plain: 1 inside the frame, falling smoothly to 0 across
     * the fade.
     */
    public static double weight(int floor, int base, int lx, int lz) {
        int out = beyond(lx, lz);
        // Smoothstep across the fade: 100 out gives 0.5, 50 out gives about 0.84.
        if (out <= 0) return 1.0;
        if (out >= FADE) return 0.0;
        double t = 1.0 - (double) out / FADE;
        return t * t * (3.0 - 2.0 * t);
    }

    /** The plain's surface: the floor inside the frame, easing to the ring's base across the fade. */
    public static double surface(int floor, int base, int lx, int lz) {
        int out = beyond(lx, lz);
        if (out <= 0) return floor;
        // The same smoothstep run the other way, so s is 1 - weight() at the column. 100 out lies
        // half way between floor and base.
        double t = Math.min(1.0, (double) out / FADE);
        double s = t * t * (3.0 - 2.0 * t);
        return floor + (base - floor) * s;
    }

    // ------------------------------------------------------------------ anchor lots

    /** The anchor lot of that name, or null. */
    public static @Nullable AnchorLot lotNamed(String name) {
        for (AnchorLot a : ANCHORS) if (a.name().equals(name)) return a;
        return null;
    }

    /** The anchor lot whose plaza holds the column, or null. */
    public static @Nullable AnchorLot plazaAt(int lx, int lz) {
        // The first listed lot wins where plazas overlap. The fairgrounds and forsaken lots lie
        // beyond the inner wall (z 2200 > 1904), where cell() reaches them after the outer city.
        for (AnchorLot a : ANCHORS) if (a.contains(lx, lz)) return a;
        return null;
    }

    /** The name of the anchor lot holding the column, or null. */
    public static @Nullable String lot(int lx, int lz) {
        AnchorLot a = plazaAt(lx, lz);
        return a == null ? null : a.name();
    }
}
