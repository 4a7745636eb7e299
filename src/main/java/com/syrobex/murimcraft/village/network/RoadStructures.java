package com.syrobex.murimcraft.village.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The structures a road's deck needs: near-level landings at hairpin turns,
 * tunnels where the ground stands far above the deck, and bridge spans with their
 * piers and the arches between them.
 */
public final class RoadStructures {

    /** Fewest deep cells in a row that are bored as a tunnel. */
    public static final int TUNNEL_RUN = 6;

    /**
     * Blocks of ground kept above a tunnel's roof; tunnels() writes its own margin of three rather
     * than reading this value.
     */
    public static final int COVER = 2;

    /** Fewest cells of open channel that read as a river rather than a gutter. */
    public static final int RIVER = 10;

    /** Headroom under a span in blocks. */
    public static final int CLEARANCE = 4;

    /**
     * Package-visible; nothing in this class reads it.
     */
    static final int FILL = 4;

    /** The longest leg, in blocks, that hairpins() reads as part of a hairpin. */
    static final int HAIRPIN_LEG = 16;

    /** The cap on an arch's radius in arch(). */
    static final int VAULT = 9;

    /** A span whose deck stands this far above its lowest ground is a viaduct. */
    static final int VIADUCT = 40;

    private RoadStructures() {}

    /** The internal tunnel height for a tier. */
    public static int tunnelHeight(RoadTier tier) {
        return tier == RoadTier.GRAND || tier == RoadTier.STONE ? 5 : 4;
    }

    /** Spacing between street lamps for a tier. */
    public static int lampSpacing(RoadTier tier) {
        return switch (tier) {
            case GRAND -> 4;
            case STONE -> 6;
            default -> 8;
        };
    }

    /**
     * The per-cell grade along {@code line}: {@code grade} everywhere, except level
     * within {@code reach} samples of every hairpin apex.
     */
    public static double[] landings(List<int[]> line, List<int[]> coarse, double grade, int reach) {
        double[] grades = new double[line.size()];
        Arrays.fill(grades, grade);
        for (int[] apex : hairpins(coarse)) {
            int near = nearest(line, apex[0], apex[1]);
            // The window is clamped to the line, so an apex near either end levels fewer samples;
            // overlapping windows simply level the same cells again.
            for (int i = Math.max(0, near - reach); i <= Math.min(line.size() - 1, near + reach); i++) {
                grades[i] = 0;
            }
        }
        return grades;
    }

    /**
     * Hairpin turns along a coarse centre-line: a sharp turn at a sample gives that
     * sample as its apex; a turn folded over one short leg gives the leg's midpoint,
     * and the leg is skipped so the turn counts once.
     */
    public static List<int[]> hairpins(List<int[]> coarse) {
        List<int[]> out = new ArrayList<>();
        // A turn counts as a hairpin when the heading changes by more than 112.5 degrees, that is,
        // when the cosine between the segments drops below about -0.38.
        double limit = Math.cos(Math.toRadians(112.5));
        for (int k = 1; k + 1 < coarse.size(); k++) {
            int[] a = coarse.get(k - 1), b = coarse.get(k), c = coarse.get(k + 1);
            if (cos(a, b, b, c) < limit) {
                out.add(b);
            } else if (k + 2 < coarse.size() && Math.hypot(c[0] - b[0], c[1] - b[1]) <= HAIRPIN_LEG) {
                int[] d = coarse.get(k + 2);
                if (cos(a, b, c, d) < limit) {
                    out.add(new int[] {(b[0] + c[0]) / 2, (b[1] + c[1]) / 2});
                    k++; // the turn spans two samples, one apex
                }
            }
        }
        return out;
    }

    /**
     * The cosine of the turn where segment {@code ab} meets {@code cd} (degenerate
     * segments read as a straight 1).
     */
    private static double cos(int[] a, int[] b, int[] c, int[] d) {
        double ux = b[0] - a[0], uz = b[1] - a[1];
        double vx = d[0] - c[0], vz = d[1] - c[1];
        double len = Math.hypot(ux, uz) * Math.hypot(vx, vz);
        // A zero-length segment has no heading, so it reads as straight and can never make a
        // hairpin.
        return len == 0 ? 1 : (ux * vx + uz * vz) / len;
    }

    /** The index of the line sample nearest {@code (x, z)}. */
    static int nearest(List<int[]> line, int x, int z) {
        int best = 0;
        // Squared distances are kept in long so that large coordinates cannot overflow; ties keep
        // the earliest sample, and an empty line gives 0.
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < line.size(); i++) {
            long dx = line.get(i)[0] - x, dz = line.get(i)[1] - z;
            long d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Where to bore instead of cut: every run of at least six cells whose ground
     * stands above the tunnel's roof and the cover over it is a tunnel.
     *
     * @param ground the centre-line terrain
     * @param deck   the centre-line roadbed
     * @param height the internal tunnel height
     */
    public static boolean[] tunnels(int[] ground, int[] deck, int height) {
        int n = deck.length;
        boolean[] deep = new boolean[n], out = new boolean[n];
        // Deck values are in half blocks, so blockY converts them. A cell is deep when the ground
        // clears the roof by three more blocks: with the deck at block 64 and a height of 5, the
        // ground must reach 72.
        for (int i = 0; i < n; i++) deep[i] = ground[i] >= RoadGeometry.blockY(deck[i]) + height + 3;
        for (int i = 0; i < n; ) {
            if (!deep[i]) {
                i++;
                continue;
            }
            int j = i;
            while (j < n && deep[j]) j++;
            // Runs shorter than six cells stay open cuts, even when they are deep.
            if (j - i >= TUNNEL_RUN) for (int k = i; k < j; k++) out[k] = true;
            i = j;
        }
        return out;
    }

    /**
     * The deepest open cut outside the tunnels, {@code 2 · ground − deck} at its
     * worst cell.
     */
    public static int openCut(int[] ground, int[] deck, boolean[] tunnel) {
        int worst = 0;
        // The formula compares ground doubled against the half-block deck, so the result is the
        // cut depth in half blocks. It is never below 0, and it is 0 when every cell is a tunnel.
        for (int i = 0; i < deck.length; i++) if (!tunnel[i]) worst = Math.max(worst, 2 * ground[i] - deck[i]);
        return worst;
    }

    /**
     * One elevated stretch from cell {@code from} to {@code to}: its deck level,
     * whether it crosses a river, the cells of its piers and their thickness, and the
     * {@code scale} of cells to distance along the line.
     */
    public record Span(int from, int to, int deck, boolean river, int[] piers, int thickness, double scale) {
        public Span(int from, int to, int deck, boolean river, int[] piers, int thickness) {
            this(from, to, deck, river, piers, thickness, 1.0);
        }

        public int length() {
            return to - from + 1;
        }

        /** How many cells a pier reaches to each side of its centre. */
        public int halfCells() {
            // The epsilon keeps a product like 3 × 1.0 / 2 from flooring below its exact value:
            // thickness 3 at scale 1 gives 1 cell each side, and at scale 2 it gives 3.
            return (int) Math.floor((thickness * scale) / 2 + 1e-9);
        }

        /** Whether cell {@code i} sits under a pier. */
        public boolean pier(int i) {
            for (int p : piers) if (Math.abs(p - i) <= halfCells()) return true;
            return false;
        }
    }

    /**
     * The distance along the line to each sample: each step adds the mean advance per
     * sample over a window of six samples each side, clamped to [0.5, 1].
     */
    public static double[] along(List<int[]> line) {
        int n = line.size();
        int w = 6;
        double[] out = new double[n];
        for (int i = 1; i < n; i++) {
            int a = Math.max(0, i - w), b = Math.min(n - 1, i + w);
            // The window shrinks at the ends. Where it is a single sample the step counts as 1,
            // and the clamp keeps every step between half a cell and one cell.
            double rate = b > a ? Math.hypot(line.get(b)[0] - line.get(a)[0], line.get(b)[1] - line.get(a)[1]) / (b - a)
                    : 1;
            out[i] = out[i - 1] + Math.clamp(rate, 0.5, 1);
        }
        return out;
    }

    /** Cells per unit of distance along the line between {@code from} and {@code to}, at least one. */
    static double scale(double @Nullable [] along, int from, int to) {
        if (along == null || to <= from) return 1;
        double d = along[to] - along[from];
        // The result is never below 1, so a span whose cells advance faster than its distance
        // keeps its nominal pier spacing.
        return d > 0 ? Math.max(1, (to - from) / d) : 1;
    }

    public static List<Span> spans(int[] ground, int[] floor, int[] deck, RoadTier tier) {
        return spans(ground, floor, deck, tier, null);
    }

    /**
     * The bridge spans of a line: runs over water or standing more than four blocks
     * above the ground, each deck raised above its highest water.
     */
    public static List<Span> spans(int[] ground, int[] floor, int[] deck, RoadTier tier, double @Nullable [] along) {
        int n = deck.length;
        boolean[] gap = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Water under the deck, or a drop of more than four blocks.
            gap[i] = floor[i] != Integer.MIN_VALUE || RoadGeometry.blockY(deck[i]) - ground[i] > CLEARANCE;
        }
        // A dry break of at most three cells between two gaps joins them.
        for (int i = 1; i + 1 < n; i++) {
            if (gap[i]) continue;
            int a = i, b = i;
            while (b + 1 < n && !gap[b + 1] && b - a < 2) b++;
            if (a > 0 && gap[a - 1] && b + 1 < n && gap[b + 1] && b - a < 2) for (int k = a; k <= b; k++) gap[k] = true;
        }
        List<Span> out = new ArrayList<>();
        int i = 0;
        while (i < n) {
            if (!gap[i]) {
                i++;
                continue;
            }
            int j = i, wet = 0, water = Integer.MIN_VALUE;
            while (j < n && gap[j]) {
                if (floor[j] != Integer.MIN_VALUE) {
                    wet++;
                    water = Math.max(water, floor[j]);
                }
                j++;
            }
            // A span extends one cell past its gap at each end to rest on its abutments, clamped
            // to the line.
            int from = Math.max(0, i - 1), to = Math.min(n - 1, j);
            // Shorter runs are left as deck on ground, with no span.
            if (to - from + 1 >= 3) {
                int level = Integer.MIN_VALUE;
                for (int k = from; k <= to; k++) level = Math.max(level, deck[k]);
                boolean river = wet >= RIVER;
                // Over a river the deck stands at least four blocks above the highest water,
                // doubled to half blocks.
                if (river) level = Math.max(level, 2 * (water + CLEARANCE));
                // Adding 1 and clearing the low bit rounds half blocks up to an even value: 131
                // becomes 132, and 132 stays 132.
                level = (level + 1) & ~1; // round up to a whole block
                int low = Integer.MAX_VALUE;
                for (int k = from; k <= to; k++) low = Math.min(low, ground[k]);
                // level / 2 is the deck in blocks. On any tier but a trail, standing more than
                // VIADUCT above the lowest ground makes the span a viaduct.
                boolean viaduct = tier != RoadTier.TRAIL && (level / 2) - low > VIADUCT;
                // A viaduct spaces its piers at one and a half times the tier's spacing and makes
                // them two cells thicker.
                int spacing = viaduct ? pierSpacing(tier) * 3 / 2 : pierSpacing(tier);
                double scale = scale(along, from, to);
                out.add(new Span(from, to, level, river,
                        piers(from, to, spacing, scale),
                        viaduct ? pierThickness(tier) + 2 : pierThickness(tier), scale));
            }
            // Skipping j is safe because j is dry or past the end, and it was already taken as
            // this span's far abutment.
            i = j + 1;
        }
        return out;
    }

    public static List<Span> viaducts(
            List<Span> spans, int[] ground, int[] floor, int[] deck, RoadTier tier, int hang,
            boolean @Nullable [] hanging) {
        return viaducts(spans, ground, floor, deck, tier, hang, hanging, null);
    }

    /**
     * Widens spans over the tall runs beside them and adds spans for the other runs
     * that hang more than {@code hang} blocks, merging ranges less than three cells
     * apart. Returns {@code spans} itself when nothing changed.
     */
    public static List<Span> viaducts(
            List<Span> spans,
            int[] ground,
            int[] floor,
            int[] deck,
            RoadTier tier,
            int hang,
            boolean @Nullable [] hanging,
            double @Nullable [] along) {
        int n = deck.length;
        boolean[] tall = new boolean[n], in = new boolean[n];
        int[] h = new int[n];
        for (int i = 0; i < n; i++) {
            h[i] = RoadGeometry.blockY(deck[i]) - ground[i];
            // A hanging cell is treated as at least one block above hang, so it always forces a
            // span.
            if (hanging != null && hanging[i]) h[i] = Math.max(h[i], hang + 1);
            // Water stands the run off the ground exactly as a drop does.
            tall[i] = floor[i] != Integer.MIN_VALUE || h[i] > 4;
        }
        for (Span s : spans) for (int k = s.from(); k <= s.to(); k++) in[k] = true;
        // A span reaches over the tall runs at each end when they hang higher than hang.
        List<int[]> ranges = new ArrayList<>();
        boolean ext = false;
        for (int si = 0; si < spans.size(); si++) {
            Span s = spans.get(si);
            int from = s.from(), to = s.to();
            int a = from, b = to, top = 0;
            // Growth stops at cells already inside a span, so two neighbouring spans never claim
            // the same tall cells.
            while (a - 1 >= 0 && tall[a - 1] && !in[a - 1]) {
                a--;
                top = Math.max(top, h[a]);
            }
            if (top > hang) from = a;
            top = 0;
            while (b + 1 < n && tall[b + 1] && !in[b + 1]) {
                b++;
                top = Math.max(top, h[b]);
            }
            if (top > hang) to = b;
            ext |= from != s.from() || to != s.to();
            // A thin-pier span that hangs high is rebuilt as well.
            ext |= slender(s, h, tier, hang);
            ranges.add(new int[] {from, to, si});
        }
        // The widened ranges are marked before the search for standalone runs, so cells a span has
        // taken never start a second span.
        for (int[] r : ranges) for (int k = r[0]; k <= r[1]; k++) in[k] = true;
        for (int i = 0; i < n; ) {
            if (tall[i] && !in[i]) {
                int j = i, top = 0;
                while (j < n && tall[j] && !in[j]) top = Math.max(top, h[j++]);
                if (top > hang) {
                    // A new run gets abutments one cell past each end, like spans() does. The
                    // index -1 marks it as owning no original span.
                    ranges.add(new int[] {Math.max(0, i - 1), Math.min(n - 1, j), -1});
                    ext = true;
                }
                i = j;
            } else i++;
        }
        // Returning the same list lets a caller check with identity whether anything changed.
        if (!ext) return spans;
        ranges.sort(Comparator.comparingInt(r -> r[0]));
        List<Span> out = new ArrayList<>();
        for (int r = 0; r < ranges.size(); ) {
            int from = ranges.get(r)[0], to = ranges.get(r)[1];
            List<Span> own = new ArrayList<>();
            // Ranges that start within three cells of the current end merge into one span, taking
            // on every original span inside.
            while (r < ranges.size() && ranges.get(r)[0] <= to + 3) {
                to = Math.max(to, ranges.get(r)[1]);
                if (ranges.get(r)[2] >= 0) own.add(spans.get(ranges.get(r)[2]));
                r++;
            }
            if (own.size() == 1 && own.getFirst().from() == from && own.getFirst().to() == to
                    && !slender(own.getFirst(), h, tier, hang)) {
                out.add(own.getFirst()); // an untouched span stands as measured
                continue;
            }
            int top = 0, level = Integer.MIN_VALUE;
            boolean river = false, thick = false;
            for (int k = from; k <= to; k++) top = Math.max(top, h[k]);
            for (Span s : own) {
                level = Math.max(level, s.deck());
                river |= s.river();
                thick |= s.thickness() > pierThickness(tier);
            }
            // A merged range with no original span takes its level from the raw deck, without the
            // rounding and river lift spans() applies.
            if (level == Integer.MIN_VALUE) for (int k = from; k <= to; k++) level = Math.max(level, deck[k]);
            boolean massive = tier != RoadTier.TRAIL && (top > hang || thick);
            int spacing = massive ? pierSpacing(tier) * 3 / 2 : pierSpacing(tier);
            double scale = scale(along, from, to);
            out.add(new Span(
                    from,
                    to,
                    level,
                    river,
                    piers(from, to, spacing, scale),
                    massive ? pierThickness(tier) + 2 : pierThickness(tier),
                    scale));
        }
        return out;
    }

    /** Whether a span on thin piers stands higher than {@code hang} anywhere. */
    private static boolean slender(Span s, int[] h, RoadTier tier, int hang) {
        // A trail never counts, nor do piers already thicker than the tier's base thickness.
        if (tier == RoadTier.TRAIL || s.thickness() > pierThickness(tier)) return false;
        for (int k = s.from(); k <= s.to(); k++) if (h[k] > hang) return true;
        return false;
    }

    /**
     * The footing beside a massive span's piers at cell {@code i}: 3 within one step
     * outside a pier, 1 within two, else 0.
     */
    public static int footing(Span s, int i, RoadTier tier) {
        if (tier == RoadTier.TRAIL || s.thickness() <= pierThickness(tier)) return 0;
        int half = s.halfCells();
        for (int p : s.piers()) {
            int cells = Math.abs(p - i) - half; // cells beyond the pier's own width
            if (cells > 0) {
                // The distance past the pier face is in units along the line; the small epsilons
                // let exact steps of 1 and 2 count after the floating-point division.
                double d = cells / s.scale();
                if (d <= 1.000000001) return 3;
                if (d <= 2.000000001) return 1;
            }
        }
        return 0;
    }

    /** The floor with every span's run raised to half its deck. */
    public static int[] raised(int[] floor, List<Span> spans) {
        int[] out = floor.clone();
        // deck is in half blocks, so halving it gives the block the run is raised to.
        for (Span s : spans) for (int k = s.from(); k <= s.to(); k++) out[k] = Math.max(out[k], s.deck() / 2);
        return out;
    }

    /**
     * The arch rise under span {@code s} at cell {@code i}, measured between the piers
     * either side: none on a trail; on massive piers a circular arch of radius at most
     * nine between the pier faces; otherwise a rise of one to four blocks.
     */
    public static int arch(Span s, int i, RoadTier tier) {
        if (tier == RoadTier.TRAIL) return 0;
        int prev = s.from(), next = s.to();
        for (int p : s.piers()) {
            // prev becomes the last pier at or before i and next the first pier at or after it. If
            // i sits on a pier, both are that pier, which gives the minimal rise.
            if (p <= i) prev = p;
            if (p >= i) {
                next = p;
                break;
            }
        }
        if (s.thickness() > pierThickness(tier)) {
            double a = (i - prev) / s.scale(), b = (next - i) / s.scale();
            double face = s.thickness() / 2.0;
            // The span's own ends carry no pier, so only real piers take away half their face
            // width.
            if (prev != s.from()) a -= face;
            if (next != s.to()) b -= face;
            double r = (a + b) / 2; // half the clear opening between the faces
            // Under a pier, or where the opening has no width, the rise falls back to 1 plus the
            // half-opening capped at 9.
            if (r <= 0 || a <= 0 || b <= 0) return 1 + (int) Math.round(Math.min(VAULT, Math.max(r, 0)));
            double radius = Math.min(VAULT, r);
            double x = Math.abs(a - r); // distance from the middle of the opening
            // An opening wider than 18 stays flat in its middle, and only the last nine from each
            // face curve down.
            double sag = x <= r - radius
                    ? 0
                    : radius - Math.sqrt(Math.max(0, radius * radius - (x - (r - radius)) * (x - (r - radius))));
            return 1 + (int) Math.round(sag);
        }
        double half = (next - prev) / 2.0;
        // Zero width between piers cannot happen with the distinct piers from piers(), but it
        // returns a fixed rise of 3.
        if (half <= 0) return 3;
        double t = Math.min(i - prev, next - i);
        double rise = Math.min(4, Math.max(1, half / 2));
        double u = (half - t) / half;
        // This is an elliptical profile: 1 at midspan and 1 + rise at the piers. Half widths of 8
        // or more cap the rise at 4.
        return 1 + (int) Math.round(rise * (1 - Math.sqrt(Math.max(0, 1 - u * u))));
    }

    /** The piers a span stands on, spaced evenly along it. */
    public static int[] piers(int from, int to, int spacing, double scale) {
        int length = to - from + 1;
        // This truncates, so a span shorter than one spacing gets no piers. For example, from 0 to
        // 39 with spacing 16 and scale 1 gives 2 piers, at cells 13 and 27.
        int count = (int) (length / (spacing * scale));
        int[] piers = new int[count];
        for (int k = 1; k <= count; k++) piers[k - 1] = from + (int) Math.round((double) k * length / (count + 1));
        return piers;
    }

    /** Centre-line spacing between piers, in cells. */
    public static int pierSpacing(RoadTier tier) {
        return switch (tier) {
            case GRAND, STONE -> 16;
            case ROAD -> 10;
            case TRAIL -> 6;
        };
    }

    /** Across one pier, in cells: one on a trail, three otherwise. */
    public static int pierThickness(RoadTier tier) {
        return tier == RoadTier.TRAIL ? 1 : 3;
    }
}
