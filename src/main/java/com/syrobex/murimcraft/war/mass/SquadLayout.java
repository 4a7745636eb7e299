package com.syrobex.murimcraft.war.mass;

import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.ColumnLayout;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Formation geometry for squads: slot positions around an anchor and heading, block offsets per
 * unit type, formed shapes, deployment slots and the pairing of figures to slots.
 *
 * <p>Slot {@code k} sits at row {@code k / WIDTH}, column {@code k % WIDTH}.</p>
 */
public final class SquadLayout {

    private SquadLayout() {}

    /** World position on the x/z plane. */
    public record Pos(double x, double z) {}

    public static final int TEAM    = 12;   // figures across one squad block
    public static final int WIDTH   = 12;   // slots per row
    public static final int ROWS    = 4;    // rows per squad
    public static final int SQUAD   = WIDTH * ROWS; // slots per squad

    /** Spacing (blocks) between neighbouring files of a squad. */
    public static final double ACROSS = 1.3;
    public static final double DEEP    = 1.5;  // spacing between rows, along the facing

    /** Gap (blocks) between neighbouring squad blocks. */
    public static final double GAP = 2.5;

    /** Wedge tiers: each tier steps sideways by this fraction of a block width. */
    public static final double WEDGE_ACROSS = 0.55;
    public static final double WEDGE_BACK   = 7.5;   // depth added per wedge tier
    public static final double WEDGE_SLANT  = 0.4;   // extra depth per block of sideways offset within a squad

    /** Extra depth for cavalry and siege under {@link SquadShape#REAR_GUARD}. */
    public static final double REAR_WITHDRAW = 24.0;

    /** Block offset (across, back) of the {@code squadIndex}-th of {@code squads} squads of one type. */
    public static double[] blockOffset(UnitType type, int squadIndex, int squads) {
        // One block width is 12 * 1.3 + 2.5 = 18.1 blocks, so neighbouring squads stand 18.1 apart
        // centre to centre.
        double bw = TEAM * ACROSS + GAP;
        // Centres the squads on the anchor: with 3 squads, indices 0, 1, 2 sit at -18.1, 0 and
        // +18.1 across.
        double a = (squadIndex - (squads - 1) / 2.0) * bw;
        double dd = switch (type) {
            case ELITES   -> -8.0;              // elite block, ahead of the line
            case INFANTRY -> 0.0;               // line anchor
            case ARCHERS  -> 10.0;              // rear ranged block
            case SIEGE    -> 10.0 + 12.0;       // siege block directly behind archers
            case CAVALRY  -> 8.0;               // cavalry wing
            default       -> 0.0;
        };
        // Cavalry ignores the centred spread and overrides the across offset with alternating
        // wings: even indices on one side, odd on the other.
        if (type == UnitType.CAVALRY) {
            double side = (squadIndex % 2 == 0) ? 1.0 : -1.0;
            int pair = squadIndex / 2;
            dd = 8.0;
            // Each wing pair steps one block width further out; squad 0 sits at 18.1 * 1.5 + 10 =
            // 37.15 across, squad 2 at 55.25.
            a  = side * (bw * 1.5 + 10.0 + pair * bw);
        }
        return new double[]{a, dd};
    }

    /** Block offset (across, back) of a squad, laid out from the army's real head counts per kind:
     *  elites centred within the infantry line, archers and siege behind, cavalry on alternating
     *  wings. With no elites or infantry, the first present kind takes the front line. */
    public static double[] blockOffset(int[] realCounts, int kind, int squadIndex) {
        double bw = TEAM * ACROSS + GAP;
        int elites = squadsOf(realCounts, UnitType.ELITES);
        int infantry = squadsOf(realCounts, UnitType.INFANTRY);
        int cavalry = squadsOf(realCounts, UnitType.CAVALRY);
        int archers = squadsOf(realCounts, UnitType.ARCHERS);
        int close = elites + infantry;
        // Without close-order squads, cavalry, else archers, else siege form the front line.
        UnitType promoted = close > 0 ? null
                : cavalry > 0 ? UnitType.CAVALRY
                : archers > 0 ? UnitType.ARCHERS
                : UnitType.SIEGE;
        // The promoted kind takes the infantry's place on the front line, centred on the anchor at
        // zero depth.
        if (promoted != null && kind == promoted.ordinal()) {
            int bodies = Math.max(1, squadsOf(realCounts, promoted));
            return new double[]{(squadIndex - (bodies - 1) / 2.0) * bw, 0.0};
        }
        // Clamped so an out-of-range kind still indexes UnitType.values() instead of throwing.
        int safe = Math.max(0, Math.min(UnitType.COUNT - 1, kind));
        UnitType type = UnitType.values()[safe];
        switch (type) {
            case ELITES, INFANTRY -> {
                // Elites are inserted after the first half of the infantry squads, so with 4
                // infantry and 1 elite the ranks run I, I, E, I, I.
                int eliteRank = infantry / 2;
                int rank = switch (type) {
                    case ELITES -> eliteRank + squadIndex;
                    case INFANTRY -> squadIndex < eliteRank
                            ? squadIndex
                            : elites + squadIndex;
                    default -> squadIndex;
                };
                // Ranks span 0..close-1 and are centred on the anchor across the whole close-order
                // line.
                return new double[]{(rank - (close - 1) / 2.0) * bw, 0.0};
            }
            case ARCHERS -> {
                double colsBack = 10.0;
                int n = Math.max(1, archers);
                return new double[]{(squadIndex - (n - 1) / 2.0) * bw, colsBack};
            }
            case SIEGE -> {
                int n = Math.max(1, squadsOf(realCounts, UnitType.SIEGE));
                // Siege stands 10 back, or 22 when archers occupy the row at 10.
                int colsBack = 10 + (archers > 0 ? 12 : 0);
                return new double[]{(squadIndex - (n - 1) / 2.0) * bw, colsBack};
            }
            default -> {
                // Cavalry wings start just outside half the close-order line plus 4 blocks, so
                // they never overlap it; at least one block width is assumed.
                double closeHalf = Math.max(close, 1) * bw / 2.0;
                double side = (squadIndex % 2 == 0) ? 1.0 : -1.0;
                int pair = squadIndex / 2;
                double lateral = side * (closeHalf + 4.0 + bw / 2.0 + pair * bw);
                return new double[]{lateral, 8.0};
            }
        }
    }

    /** Position and facing {@code {x, z, hx, hz}} of slot {@code slot} in the
     *  {@code squadIndex}-th squad of {@code kind} under the given shape, laid out from the
     *  army's real head counts. */
    public static double[] formed(int shape, int[] realCounts, int kind,
                                  int squadIndex, int slot,
                                  double ax, double az, double hx, double hz) {
        double ln = Math.hypot(hx, hz);
        // A zero-length heading falls back to facing +z so the division below is never by zero.
        if (ln < 1e-9) { hx = 0; hz = 1; ln = 1; }
        hx /= ln; hz /= ln;
        // An out-of-range kind is clamped to a valid ordinal, as in blockOffset.
        kind = Math.max(0, Math.min(UnitType.COUNT - 1, kind));
        return switch (shape) {
            case SquadShape.WEDGE -> wedge(realCounts, kind, squadIndex, slot, ax, az, hx, hz);
            case SquadShape.SQUARE -> square(realCounts, kind, squadIndex, slot, ax, az, hx, hz);
            case SquadShape.SKIRMISH, SquadShape.LOOSE -> {
                double w = SquadShape.spacing(shape);
                double[] b = blockOffset(realCounts, kind, squadIndex);
                double[] lineOff = lineOffset(slot);
                double across = (b[0] + lineOff[0]) * w;
                double back = (b[1] + lineOff[1]) * w;
                // LOOSE figures get a deterministic jitter on both axes, keyed on kind/block/slot.
                if (shape == SquadShape.LOOSE) {
                    int h = hash(kind, squadIndex, slot);
                    // Each axis takes 8 bits of the hash, giving an offset within ±0.45 of the
                    // spacing on that axis.
                    across += (((h & 0xFF) / 255.0) - 0.5) * 0.9 * ACROSS;
                    back   += ((((h >>> 8) & 0xFF) / 255.0) - 0.5) * 0.9 * DEEP;
                }
                Pos p = place(ax, az, hx, hz, across, back);
                yield new double[]{p.x(), p.z(), hx, hz};
            }
            default -> {
                double[] b = blockOffset(realCounts, kind, squadIndex);
                double back = b[1];
                // Only cavalry and siege are withdrawn under the rear guard; every other kind
                // keeps its line depth.
                if (shape == SquadShape.REAR_GUARD
                        && (kind == UnitType.CAVALRY.ordinal() || kind == UnitType.SIEGE.ordinal())) {
                    back += REAR_WITHDRAW;
                }
                Pos p = line(slot, ax, az, hx, hz, b[0], back);
                yield new double[]{p.x(), p.z(), hx, hz};
            }
        };
    }

    /** Kinds that form the wedge, in order from the point outwards. */
    private static final int[] WEDGE_POINT =
            {UnitType.CAVALRY.ordinal(), UnitType.ELITES.ordinal(), UnitType.INFANTRY.ordinal()};

    private static double[] wedge(int[] realCounts, int kind, int squadIndex, int slot,
                                  double ax, double az, double hx, double hz) {
        double bw = TEAM * ACROSS + GAP;
        int before = 0, rank = -1;
        for (int k : WEDGE_POINT) {
            int n = squadsOf(realCounts, UnitType.values()[k]);
            // A squad's wedge rank counts all squads of the kinds before it in WEDGE_POINT, so
            // cavalry lead, then elites, then infantry.
            if (k == kind) rank = before + squadIndex;
            before += n;
        }
        // The fallback loop only runs when cavalry, elites and infantry are all absent, so archers
        // and siege rank from zero.
        if (before == 0) {
            // No wedge kinds present: archers, then siege, form the wedge instead.
            for (int k : new int[]{UnitType.ARCHERS.ordinal(), UnitType.SIEGE.ordinal()}) {
                int n = squadsOf(realCounts, UnitType.values()[k]);
                if (k == kind) rank = before + squadIndex;
                before += n;
            }
        }
        double across;
        double back;
        double[] lineOff = lineOffset(slot);
        if (rank >= 0) {
            // Point squad at rank 0, then alternating sides, each pair one tier further back.
            int tier = (rank + 1) / 2;
            // Rank 1 goes to one side and rank 2 to the other, both at tier 1; ranks 3 and 4 are
            // tier 2, and so on.
            double side = rank == 0 ? 0.0 : (rank % 2 == 1 ? 1.0 : -1.0);
            across = side * tier * bw * WEDGE_ACROSS + lineOff[0];
            // The slant pushes figures further back the farther they stand from the squad's centre
            // file, bending each block into the wedge's angle.
            back = tier * WEDGE_BACK + lineOff[1] + Math.abs(lineOff[0]) * WEDGE_SLANT;
        } else {
            // Kinds outside the wedge stand one tier behind its last tier, computed from the total
            // number of wedge squads.
            int tier = before / 2 + 1;
            int n = Math.max(1, squadsOf(realCounts, UnitType.values()[kind]));
            int deeperKinds = n - 1;
            // Remaining kinds line up behind the wedge; siege stands further back when archers are present.
            double srow = (kind == UnitType.SIEGE.ordinal()
                    && squadsOf(realCounts, UnitType.ARCHERS) > 0) ? 10.0 : 0.0;
            across = (squadIndex - deeperKinds / 2.0) * bw + lineOff[0];
            back = tier * WEDGE_BACK + 2.0 + srow + lineOff[1];
        }
        Pos at = place(ax, az, hx, hz, across, back);
        return new double[]{at.x(), at.z(), hx, hz};
    }

    /** Whether a kind stands on the outer faces of a square: elites and infantry when present,
     *  otherwise the first present of cavalry, archers and siege. All other kinds stand inside. */
    private static boolean squareFace(int[] realCounts, int kind) {
        int close = count(realCounts, UnitType.ELITES) + count(realCounts, UnitType.INFANTRY);
        if (close > 0) return kind == UnitType.ELITES.ordinal() || kind == UnitType.INFANTRY.ordinal();
        for (UnitType t : new UnitType[]{UnitType.CAVALRY, UnitType.ARCHERS, UnitType.SIEGE})
            if (count(realCounts, t) > 0) return kind == t.ordinal();
        // With no figures at all, every kind counts as a face kind.
        return true;
    }

    /** A hollow square: face figures are dealt round-robin onto the four sides, the rest fill a
     *  grid in the core. Side length and depth follow the real head counts. */
    private static double[] square(int[] realCounts, int kind, int squadIndex, int slot,
                                   double ax, double az, double hx, double hz) {
        int face = 0, inner = 0, g = -1;
        for (int k = 0; k < UnitType.COUNT; k++) {
            int n = k < realCounts.length ? Math.max(0, realCounts[k]) : 0;
            boolean onFace = squareFace(realCounts, k);
            // g is the figure's index within the face pool or the inner pool, counting all figures
            // of earlier kinds in that pool first.
            if (k == kind) g = (onFace ? face : inner) + squadIndex * SQUAD + slot;
            if (onFace) face += n; else inner += n;
        }
        boolean facing = squareFace(realCounts, kind);
        // Face figures are split evenly over four sides, rounding up: 30 face figures give 8 per
        // side.
        int perSide = Math.max(1, (face + 3) / 4);
        // Longer sides get more ranks: up to 10 per side is one rank, up to 24 is two, beyond that
        // three.
        int depth   = perSide <= 10 ? 1 : perSide <= 24 ? 2 : 3;
        int perRank = Math.max(1, (perSide + depth - 1) / depth);
        // Half-size of the square: large enough for one face rank and for the inner core.
        double rFace  = (perRank - 1) * ACROSS / 2.0 + depth * DEEP + 0.5;
        double rInner = Math.sqrt(Math.max(0, inner) * ACROSS * DEEP) / 2.0 + depth * DEEP + 1.5;
        double r = Math.max(rFace, rInner);
        // Spacing along a side, stretched to fill the side but never tighter than ACROSS.
        double sep = perRank <= 1 ? ACROSS
                : Math.max(ACROSS, (2.0 * (r - depth * DEEP) - ACROSS) / (perRank - 1));

        Pos c = place(ax, az, hx, hz, 0, r);   // square centre, r behind the anchor
        if (facing) {
            // Consecutive face figures go to different sides in turn, so losses and additions
            // spread evenly over all four faces.
            int side = Math.floorMod(g, 4), idx = Math.floorDiv(g, 4);
            double sx, sz;
            switch (side) {   // front, left, back, right faces (unit vectors)
                case 1 -> { sx = -hz; sz = hx; }
                case 2 -> { sx = -hx; sz = -hz; }
                case 3 -> { sx = hz;  sz = -hx; }
                default -> { sx = hx; sz = hz; }
            }
            // Clamped so rounding overflow stays in the last rank instead of adding a deeper one.
            int rank = Math.min(depth - 1, idx / perRank);
            int file = idx % perRank;
            double across = (file - (perRank - 1) / 2.0) * sep;
            double back   = r - rank * DEEP;
            double nx = -sz, nz = sx;   // along-the-side axis
            return new double[]{c.x() + sx * back + nx * across, c.z() + sz * back + nz * across, sx, sz};
        } else {
            // Inner figures fill a grid centred in the square.
            double halfSide = Math.max(1.0, r - depth * DEEP - 1.0);
            // The inner grid is sized to the square's inner width; inner figures beyond it add
            // rows, not columns.
            int perRow = Math.max(1, (int) Math.floor(2.0 * halfSide / ACROSS) + 1);
            int rows = Math.max(1, (inner + perRow - 1) / perRow);
            int file = g % perRow, row = g / perRow;
            Pos p = place(c.x(), c.z(), hx, hz, (file - (perRow - 1) / 2.0) * ACROSS,
                    (row - (rows - 1) / 2.0) * DEEP);
            return new double[]{p.x(), p.z(), hx, hz};
        }
    }

    private static int count(int[] counts, UnitType type) {
        return type.ordinal() < counts.length ? Math.max(0, counts[type.ordinal()]) : 0;
    }

    /** Deterministic scatter seed for loose slots. */
    private static int hash(int kind, int squadIndex, int slot) {
        int h = (kind * 0x9E3779B1) ^ (squadIndex * 0x85EBCA77) ^ (slot * 0xC2B2AE3D);
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        return h;
    }

    private static int squadsOf(int[] realCounts, UnitType type) {
        int n = type.ordinal() < realCounts.length ? Math.max(0, realCounts[type.ordinal()]) : 0;
        // Squads per kind round up: 49 figures need 2 squads of 48 slots.
        return (n + SQUAD - 1) / SQUAD;
    }

    /**
     * Slot remap after the figure in {@code startIndex} of {@code total} slots is lost: entry
     * {@code i} is the old slot whose figure moves into slot {@code i}. The figures behind the
     * lost one in its column step forward one row and the last figure fills the column's rear
     * slot. An out-of-range index shifts every later slot down by one.
     */
    public static int[] closeRanks(int total, int startIndex) {
        int[] moves = new int[Math.max(0, total - 1)];
        for (int i = 0; i < moves.length; i++) moves[i] = i;
        if (startIndex < 0 || startIndex >= total) {
            // Out of range the remap is the plain shift; a negative index shifts every slot, a
            // too-large one keeps every slot.
            for (int i = 0; i < moves.length; i++) moves[i] = i < startIndex ? i : i + 1;
            return moves;
        }
        int cursor = startIndex;
        // Walks down the lost figure's column one row at a time, so each figure behind it moves up
        // by WIDTH slots.
        while (cursor + WIDTH < total) {
            moves[cursor] = cursor + WIDTH;
            cursor += WIDTH;
        }
        // The last figure overall fills the vacated rear slot, keeping slots 0..total-2
        // contiguous.
        if (cursor < total - 1) moves[cursor] = total - 1;
        return moves;
    }

    /** Number of rows a deployed group of {@code n} figures is drawn up in. */
    public static int lineRows(int n) {
        return n <= 5 ? 1 : n <= 17 ? 2 : 3;
    }

    /** Deployment positions {@code {xs, zs}} for figures of the given kinds: infantry line at the
     *  anchor, elites ahead, archers and siege behind, cavalry split onto both wings. */
    public static double[][] deploySlots(int[] kinds, double ax, double az, double hx, double hz) {
        int n = kinds.length;
        double[] sx = new double[n], sz = new double[n];
        int[] seen = new int[UnitType.COUNT];
        int[] total = new int[UnitType.COUNT];
        int inf = UnitType.INFANTRY.ordinal();
        int[] kind = new int[n];
        for (int i = 0; i < n; i++) {
            // Unknown kinds are deployed as infantry so the counts and UnitType lookup stay in
            // range.
            kind[i] = (kinds[i] >= 0 && kinds[i] < UnitType.COUNT) ? kinds[i] : inf;
            total[kind[i]]++;
        }
        int rows = lineRows(total[inf]);
        int width = Math.max(1, (total[inf] + rows - 1) / rows);
        double lineHalf = (width - 1) * ACROSS / 2.0;
        // With no infantry the line still reserves one row of depth for the archers and siege
        // behind it.
        int lineDepth = total[inf] == 0 ? 1 : rows;
        for (int i = 0; i < n; i++) {
            UnitType type = UnitType.values()[kind[i]];
            int kindIndex = seen[kind[i]]++;
            int kindTotal = total[kind[i]];
            int local = kindIndex;
            double centre = 0.0;
            double anchorBack = 0.0;
            switch (type) {
                case ELITES -> anchorBack = -3.5;
                case ARCHERS -> anchorBack = lineDepth * DEEP + 4.0;
                case SIEGE -> anchorBack = lineDepth * DEEP + 4.0
                        + lineRows(total[UnitType.ARCHERS.ordinal()]) * DEEP + 4.0;
                case CAVALRY -> {
                    int rank = kindIndex % 2;
                    // Cavalry alternate wings, so each wing gets half of them; with 5, the right
                    // wing (even indices) gets 3, the left 2.
                    kindTotal = (total[kind[i]] + 1 - rank) / 2;
                    local = kindIndex / 2;
                    int wingRows = lineRows(kindTotal);
                    int wingWidth = Math.max(1, (kindTotal + wingRows - 1) / wingRows);
                    double side = rank == 0 ? 1.0 : -1.0;
                    centre = side * (lineHalf + 4.0 + (wingWidth - 1) * ACROSS / 2.0);
                    anchorBack = 1.5;
                }
            }
            int rankRows = lineRows(kindTotal);
            int rankWidth = Math.max(1, (kindTotal + rankRows - 1) / rankRows);
            int row = local / rankWidth;
            int col = local % rankWidth;
            // The last row may be short and is centred on its own width rather than the full
            // row's.
            int cols = Math.min(rankWidth, kindTotal - row * rankWidth);
            double across = centre + (col - (cols - 1) / 2.0) * ACROSS;
            double back = anchorBack + row * DEEP;
            Pos p = place(ax, az, hx, hz, across, back);
            sx[i] = p.x();
            sz[i] = p.z();
        }
        return new double[][]{sx, sz};
    }

    /** March slot of a squad's echelon along the column route. */
    public static ColumnLayout.Slot column(ArmyRoute route, double startS, int echelonIndex,
                                           int squadsPerEchelon) {
        return ColumnLayout.slot(route, startS, echelonIndex, squadsPerEchelon);
    }

    /** Direct column position for armies walked without a plotted route. */
    public static Pos march(int slot, double ax, double az, double hx, double hz) {
        int width = 3;
        int col = slot % width;
        int row = slot / width;
        return place(ax, az, hx, hz, (col - (width - 1) / 2.0) * 1.8, row * 2.0);
    }

    /**
     * Pairs figures at {@code (fx, fz)} with slots at {@code (sx, sz)}: entry {@code i} is the
     * slot for figure {@code i}. Both are matched in the same front-to-back, then sideways, order,
     * then pairs whose paths cross swap slots.
     */
    public static int[] assign(double[] fx, double[] fz, double[] sx, double[] sz, double hx, double hz) {
        int n = fx.length;
        double ln = Math.hypot(hx, hz);
        if (ln < 1e-9) { hx = 0; hz = 1; ln = 1; }
        double ux = hx / ln, uz = hz / ln;
        double lx = -uz, lz = ux;
        Integer[] figures = new Integer[n];
        Integer[] slots = new Integer[n];
        for (int i = 0; i < n; i++) {
            figures[i] = i;
            slots[i] = i;
        }
        // Figures and slots are both ranked front-most first, then left to right, so the k-th
        // figure takes the k-th slot.
        Arrays.sort(figures,
                Comparator.comparingDouble((Integer i) -> -(fx[i] * ux + fz[i] * uz))
                        .thenComparingDouble(i -> fx[i] * lx + fz[i] * lz));
        Arrays.sort(slots,
                Comparator.comparingDouble((Integer i) -> -(sx[i] * ux + sz[i] * uz))
                        .thenComparingDouble(i -> sx[i] * lx + sz[i] * lz));
        int[] out = new int[n];
        for (int k = 0; k < n; k++) out[figures[k]] = slots[k];
        // Untangle crossing paths, with a bounded number of passes.
        int swapped = 1;
        // Each swap can create new crossings, so passes are capped at 4n + 8 to guarantee
        // termination.
        for (int pass = 0; swapped > 0 && pass < 4 * n + 8; pass++) {
            swapped = 0;
            for (int a = 0; a < n; a++) {
                for (int b = a + 1; b < n; b++) {
                    if (cross(fx[a], fz[a], sx[out[a]], sz[out[a]], fx[b], fz[b], sx[out[b]], sz[out[b]])) {
                        int t = out[a];
                        out[a] = out[b];
                        out[b] = t;
                        swapped++;
                    }
                }
            }
        }
        return out;
    }

    /** Whether segments a-b and c-d properly cross (touching or collinear does not count). */
    public static boolean cross(double ax, double az, double bx, double bz, double cx, double cz, double dx, double dz) {
        double d1 = orient(ax, az, bx, bz, cx, cz);
        double d2 = orient(ax, az, bx, bz, dx, dz);
        double d3 = orient(cx, cz, dx, dz, ax, az);
        double d4 = orient(cx, cz, dx, dz, bx, bz);
        // Strictly negative products exclude touching endpoints and collinear overlaps; the small
        // margin absorbs rounding noise.
        return d1 * d2 < -1e-12 && d3 * d4 < -1e-12;
    }

    private static double orient(double ax, double az, double bx, double bz, double cx, double cz) {
        return (bx - ax) * (cz - az) - (bz - az) * (cx - ax);
    }

    /**
     * The world position of a slot: {@code k} expanded to an (across, back) cell, shifted by
     * {@code across0, back0} and placed through {@link #place} about the anchor.
     */
    public static Pos line(int k, double ax, double az, double hx, double hz,
                           double across0, double back0) {
        double[] cell = lineOffset(k);
        return place(ax, az, hx, hz, across0 + cell[0], back0 + cell[1]);
    }

    public static double[] lineOffset(int k) {
        int row = k / WIDTH, col = k % WIDTH;
        // Columns are centred on the anchor: column 0 sits 5.5 * 1.3 = 7.15 blocks to the right.
        return new double[]{(col - (WIDTH - 1) / 2.0) * ACROSS, row * DEEP};
    }

    /** (across, back) -> world: one unit to the LEFT of the facing (hx,hz) is (-hz, hx);
     *  positive back is behind the anchor. */
    public static Pos place(double ax, double az, double hx, double hz, double across, double back) {
        double ln = Math.hypot(hx, hz);
        if (ln < 1e-9) { hx = 0; hz = 1; ln = 1; }
        hx /= ln; hz /= ln;
        double lx = -hz, lz = hx;
        return new Pos(ax + lx * across - hx * back, az + lz * across - hz * back);
    }

    /**
     * The number of living figures before figure {@code k} in the {@code alive} bit mask,
     * or {@code -1} if figure {@code k} is not alive.
     */
    public static int rank(long alive, int k) {
        // Only valid for k in 0..63, since shifts of a long use the count mod 64.
        return ((alive >>> k) & 1L) == 0 ? -1 : Long.bitCount(alive & ((1L << k) - 1));
    }

}
