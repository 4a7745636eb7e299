package com.syrobex.murimcraft.village.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BiPredicate;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

/**
 * Pure route maths: no Minecraft types.
 */
public final class RoadGeometry {
    private RoadGeometry() {
    }

    /**
     * Returns the edges of a relative neighborhood graph over hub positions.
     *
     * <p>An edge is kept when no third hub is closer to both of its endpoints
     * than the two hubs are to each other — equivalently, the lune spanned by
     * the pair is empty. Pairs at or beyond {@code maxLength} are never joined.</p>
     */
    public static List<int[]> neighbourhood(List<int[]> points, double maxLength) {
        int n = points.size();
        List<int[]> edges = new ArrayList<>();
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                double ab = dist2(points.get(a), points.get(b));
                if (ab <= 0.0 || ab >= maxLength * maxLength) {
                    continue;
                }
                boolean keep = true;
                for (int c = 0; c < n && keep; c++) {
                    if (c != a && c != b
                            && Math.max(dist2(points.get(a), points.get(c)),
                            dist2(points.get(b), points.get(c))) < ab) {
                        keep = false;
                    }
                }
                if (keep) {
                    edges.add(new int[]{a, b});
                }
            }
        }
        return edges;
    }

    static double dist2(int[] a, int[] b) {
        double dx = a[0] - b[0];
        double dz = a[1] - b[1];
        return dx * dx + dz * dz;
    }

    private static final int[][] EIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * A* on an integer grid. Returns the cell path from the start to the goal
     * inclusive, or an empty list when the cost blocks every route inside the
     * allowed detour corridor or the budget runs out.
     */
    public static List<int[]> search(int sx, int sz, int gx, int gz, int step, double detour,
                                     int budget, StepCost cost) {
        double straight = Math.hypot(gx - sx, gz - sz);
        // The search only keeps cells whose distance from the start plus distance to the goal
        // stays under this limit, an ellipse around the straight line. Example: a goal at (30, 40)
        // from (0, 0) with detour 1.2 and step 4 gives 50 * 1.2 + 8 = 68.
        double limit = straight * detour + 2 * step;
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        // f,g,i,j
        PriorityQueue<double[]> open = new PriorityQueue<>(Comparator.comparingDouble(e -> e[0]));
        // Nodes are grid indices relative to the start, not world coordinates, so the start is (0,
        // 0).
        best.put(pack(0, 0), 0.0);
        open.add(new double[]{straight, 0.0, 0, 0});
        while (!open.isEmpty() && budget-- > 0) {
            double[] e = open.remove();
            int i = (int) e[2];
            int j = (int) e[3];
            long key = pack(i, j);
            // The queue can hold older, costlier copies of a node; only the entry that matches the
            // best known cost is expanded.
            if (e[1] > best.getOrDefault(key, Double.MAX_VALUE)) {
                continue;
            }
            int x = sx + i * step;
            int z = sz + j * step;
            // Close enough to the goal: join it directly if that last leg is passable.
            if (Math.hypot(gx - x, gz - z) <= step * 1.5) {
                double last = (x == gx && z == gz) ? 0.0 : cost.cost(x, z, gx, gz);
                if (Double.isFinite(last)) {
                    List<int[]> cells = new ArrayList<>();
                    if (x != gx || z != gz) {
                        cells.add(new int[]{gx, gz});
                    }
                    Long node = key;
                    while (node != null) {
                        // The high half of the key is i and the low half is j; casting the long to
                        // int recovers a negative j.
                        cells.add(new int[]{sx + (int) (node >> 32) * step,
                                sz + (int) node.longValue() * step});
                        node = previous.get(node);
                    }
                    Collections.reverse(cells);
                    return List.copyOf(cells);
                }
            }
            for (int[] d : EIGHT) {
                int ni = i + d[0];
                int nj = j + d[1];
                int nx = sx + ni * step;
                int nz = sz + nj * step;
                // This uses the same ellipse test as the limit, applied to the neighbour's world
                // position.
                if (Math.hypot(nx - sx, nz - sz) + Math.hypot(gx - nx, gz - nz) > limit) {
                    continue;
                }
                double c = cost.cost(x, z, nx, nz);
                if (!Double.isFinite(c)) {
                    continue;
                }
                double g = e[1] + c;
                long nk = pack(ni, nj);
                if (g >= best.getOrDefault(nk, Double.MAX_VALUE)) {
                    continue;
                }
                best.put(nk, g);
                previous.put(nk, key);
                // The priority is g plus the straight distance still left to the goal.
                open.add(new double[]{g + Math.hypot(gx - nx, gz - nz), g, ni, nj});
            }
        }
        return List.of();
    }

    /** Chaikin corner cutting, keeping both end points fixed. */
    public static List<double[]> chaikin(List<int[]> points, int rounds) {
        List<double[]> line = new ArrayList<>();
        for (int[] p : points) {
            line.add(new double[]{p[0], p[1]});
        }
        // Each round replaces every segment with points at 1/4 and 3/4 of its length. The first
        // segment skips its 1/4 point and the last skips its 3/4 point, which keeps both ends
        // fixed. Example: 3 points become 4. A line of two points or fewer is returned unchanged.
        for (int r = 0; r < rounds && line.size() > 2; r++) {
            List<double[]> next = new ArrayList<>();
            next.add(line.getFirst());
            for (int k = 0; k + 1 < line.size(); k++) {
                double[] a = line.get(k);
                double[] b = line.get(k + 1);
                if (k > 0) {
                    next.add(new double[]{a[0] * 0.75 + b[0] * 0.25, a[1] * 0.75 + b[1] * 0.25});
                }
                if (k + 2 < line.size()) {
                    next.add(new double[]{a[0] * 0.25 + b[0] * 0.75, a[1] * 0.25 + b[1] * 0.75});
                }
            }
            next.add(line.getLast());
            line = next;
        }
        return line;
    }

    /** Turns a smooth line into a chain of edge-adjacent block cells. */
    public static List<int[]> rasterize(List<double[]> line) {
        List<int[]> out = new ArrayList<>();
        if (line.isEmpty()) {
            return out;
        }
        append(out, (int) Math.round(line.getFirst()[0]), (int) Math.round(line.getFirst()[1]));
        for (int k = 0; k + 1 < line.size(); k++) {
            double[] a = line.get(k);
            double[] b = line.get(k + 1);
            // Taking at least two samples per block of the longer axis means rounding never jumps
            // more than one cell on an axis. The +1 keeps at least one sample for a segment of
            // length zero.
            int samples = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) * 2.0) + 1;
            for (int s = 1; s <= samples; s++) {
                double t = (double) s / samples;
                append(out, (int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t));
            }
        }
        return out;
    }

    /** Adds a cell, inserting a corner cell when the move is diagonal. */
    private static void append(List<int[]> out, int x, int z) {
        if (out.isEmpty()) {
            out.add(new int[]{x, z});
            return;
        }
        int[] last = out.getLast();
        if (last[0] == x && last[1] == z) {
            return;
        }
        // A diagonal move first goes through the corner at the new x and the old z, so the chain
        // stays edge-adjacent.
        if (last[0] != x && last[1] != z) {
            step(out, x, last[1]);
        }
        step(out, x, z);
    }

    /** Adds a cell, or drops the last one when the move steps straight back. */
    private static void step(List<int[]> out, int x, int z) {
        // A move straight back onto the cell before the last one removes the last cell instead, so
        // there is no A, B, A in the chain.
        if (out.size() >= 2) {
            int[] back = out.get(out.size() - 2);
            if (back[0] == x && back[1] == z) {
                out.removeLast();
                return;
            }
        }
        out.add(new int[]{x, z});
    }

    public static int blockY(int half) {
        // Heights are in half blocks. Example: half 3 gives block 2 and is a slab; half 4 gives
        // block 2 and is a full block.
        return (half + 1) >> 1;
    }

    public static boolean slab(int half) {
        return (half & 1) != 0;
    }

    public static int surface16(int half) {
        // Example: half 3 gives (3 + 2) * 8 = 40.
        return (half + 2) * 8;
    }

    /**
     * Applies one grade to every cell. floor must be at least as long as ground, and
     * Integer.MIN_VALUE marks a cell with no floor.
     */
    public static int[] profile(int[] ground, int[] floor, int window, double grade) {
        double[] grades = new double[ground.length];
        Arrays.fill(grades, grade);
        return profile(ground, floor, window, grades);
    }

    /**
     * Deck heights in half blocks: the ground averaged over {@code window}
     * cells each side, limited to the grade between neighbours, and kept at or
     * above any floor that is set.
     */
    public static int[] profile(int[] ground, int[] floor, int window, double[] grades) {
        int n = ground.length;
        double[] t = new double[n];
        for (int i = 0; i < n; i++) {
            long sum = 0L;
            int count = 0;
            for (int k = Math.max(0, i - window); k <= Math.min(n - 1, i + window); k++) {
                sum += ground[k];
                count++;
            }
            // The average ground height in blocks is doubled to get half blocks. count is never
            // zero because the window always includes i.
            t[i] = 2.0 * sum / count;
        }
        // The forward pass and then the backward pass limit the change between neighbours to the
        // smaller of their two grades.
        for (int i = 1; i < n; i++) {
            double g = Math.min(grades[i - 1], grades[i]);
            t[i] = Math.clamp(t[i], t[i - 1] - g, t[i - 1] + g);
        }
        for (int i = n - 2; i >= 0; i--) {
            double g = Math.min(grades[i + 1], grades[i]);
            t[i] = Math.clamp(t[i], t[i + 1] - g, t[i + 1] + g);
        }
        // The floor is also in blocks and is doubled here. Raising a cell to its floor can break
        // the grade limit.
        for (int i = 0; i < n; i++) {
            if (floor[i] != Integer.MIN_VALUE) {
                t[i] = Math.max(t[i], 2.0 * floor[i]);
            }
        }
        // These two passes only raise cells, so raising to the floor is never undone and the grade
        // holds again on both sides of a raised cell.
        for (int i = 1; i < n; i++) {
            t[i] = Math.max(t[i], t[i - 1] - Math.min(grades[i - 1], grades[i]));
        }
        for (int i = n - 2; i >= 0; i--) {
            t[i] = Math.max(t[i], t[i + 1] - Math.min(grades[i + 1], grades[i]));
        }
        int[] h = new int[n];
        for (int i = 0; i < n; i++) {
            h[i] = (int) Math.round(t[i]);
        }
        return h;
    }

    /** Steepens the grade by half each round until no cut is deeper than {@code cut} or it reaches {@code steepest}. */
    public static int[] profile(int[] ground, int[] floor, int window, double grade, double steepest, int cut) {
        double g = grade;
        while (true) {
            int[] h = profile(ground, floor, window, g);
            if (g >= steepest || deepestCut(h, ground) <= 2 * cut) {
                return h;
            }
            g = Math.min(steepest, g * 1.5);
        }
    }

    static int deepestCut(int[] half, int[] ground) {
        int worst = 0;
        for (int i = 0; i < half.length; i++) {
            // Positive values mean the deck lies below the ground, in half blocks. The result is
            // never below zero.
            worst = Math.max(worst, 2 * ground[i] - half[i]);
        }
        return worst;
    }

    /**
     * Raises neighbouring columns, among those within {@code window} line
     * indices of each other, until no drop between them exceeds {@code maxStep}.
     */
    public static void relax(Map<Long, Column> columns, int maxStep, int window) {
        // Columns are immutable records, so a raised column replaces its map entry. A polled
        // column that is no longer in the map has been replaced and is skipped.
        ArrayDeque<Column> work = new ArrayDeque<>(columns.values());
        while (!work.isEmpty()) {
            Column polled = work.poll();
            Column c = columns.get(pack(polled.x, polled.z));
            if (c != polled) {
                continue;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    Column n = columns.get(pack(c.x + dx, c.z + dz));
                    // Only columns within window line indices of each other are compared, so a
                    // crossing at another height is not pulled up. Heights only rise, so the loop
                    // ends.
                    if (n != null && Math.abs(n.index - c.index) <= window && n.y < c.y - maxStep) {
                        // Example: c.y 10 with maxStep 2 lifts a neighbour at 6 to 8.
                        Column raised = new Column(n.x, c.y - maxStep, n.z, n.distance, n.index);
                        columns.put(pack(n.x, n.z), raised);
                        work.add(raised);
                    }
                }
            }
        }
    }

    /** Decides how expensive one grid step is; an infinite answer blocks it. */
    @FunctionalInterface
    public interface StepCost {
        double cost(int fromX, int fromZ, int toX, int toZ);
    }

    public record Column(int x, int y, int z, int distance, int index) {
    }

    /** Spreads a centre line into road columns of a fixed radius. */
    public static Map<Long, Column> sweep(List<int[]> centre, int[] deck, int radius) {
        return sweep(centre, deck, i -> radius);
    }

    /**
     * Spreads a centre line into unique road columns with a radius per point;
     * where samples overlap the nearest wins, the higher deck on a tie.
     */
    public static Map<Long, Column> sweep(List<int[]> centre, int[] deck, IntUnaryOperator radiusAt) {
        Map<Long, Column> columns = new LinkedHashMap<>();
        for (int i = 0; i < centre.size(); i++) {
            int[] c = centre.get(i);
            // A negative radius counts as zero, which leaves only the centre cell.
            int radius = Math.max(0, radiusAt.applyAsInt(i));
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // distance is the squared offset from the centre point; index records which
                    // line point produced the column.
                    Column next = new Column(c[0] + dx, deck[i], c[1] + dz, dx * dx + dz * dz, i);
                    // When samples overlap, the column with the smaller squared distance stays; on
                    // a tie, the higher deck stays. LinkedHashMap keeps the order in which cells
                    // were first seen.
                    columns.merge(pack(next.x, next.z), next, (old, add) ->
                            add.distance < old.distance || (add.distance == old.distance && add.y > old.y)
                                    ? add : old);
                }
            }
        }
        return columns;
    }

    public static int[] deckRadius(List<int[]> line, int[] deck, int wide) {
        return deckRadius(line, deck, wide, 2);
    }

    /**
     * Sweep radius per line point: {@code wide}, narrowed to 1 where the line
     * passes close to a later part of itself at a deck more than {@code same}
     * half blocks apart.
     */
    public static int[] deckRadius(List<int[]> line, int[] deck, int wide, int same) {
        int n = line.size();
        int[] radius = new int[n];
        // Every radius is at least 1, even when wide is 0 or negative.
        Arrays.fill(radius, Math.max(1, wide));
        if (wide <= 1) {
            return radius;
        }
        // apart is the Chebyshev distance within which two widened swept parts could touch.
        // Example: wide 3 gives 7.
        int apart = wide * 2 + 1;
        int step = 1;
        // step is the largest Chebyshev move between consecutive points, and never less than 1.
        for (int k = 1; k < n; k++) {
            step = Math.max(step,
                    Math.max(Math.abs(line.get(k)[0] - line.get(k - 1)[0]),
                            Math.abs(line.get(k)[1] - line.get(k - 1)[1])));
        }
        for (int i = 0; i < n; i++) {
            int x = line.get(i)[0];
            int z = line.get(i)[1];
            // The 10 points after i are never compared, so the line's own nearby points do not
            // count as crossings.
            int j = i + 11;
            while (j < n) {
                int d = Math.max(Math.abs(x - line.get(j)[0]), Math.abs(z - line.get(j)[1]));
                if (d >= apart) {
                    // Skip the points that cannot come back within reach yet.
                    j += (d - apart) / step + 1;
                    continue;
                }
                if (Math.abs(deck[i] - deck[j]) > same) {
                    radius[i] = 1;
                    radius[j] = 1;
                }
                j++;
            }
        }
        return radius;
    }

    public static boolean edge(Map<Long, Column> columns, Column c) {
        // A column is on the edge when any of its four side neighbours is missing.
        return !columns.containsKey(pack(c.x + 1, c.z)) || !columns.containsKey(pack(c.x - 1, c.z))
                || !columns.containsKey(pack(c.x, c.z + 1)) || !columns.containsKey(pack(c.x, c.z - 1));
    }

    /** A full-block column next to a nearby column at least a block higher. */
    public static boolean riser(Map<Long, Column> columns, Column c, int window) {
        if (slab(c.y)) {
            return false;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Column n = columns.get(pack(c.x + dx, c.z + dz));
                // y + 2 half blocks means one whole block higher.
                if (n != null && n != c && Math.abs(n.index - c.index) <= window && n.y >= c.y + 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 1 for a column standing a step above a side neighbour, where a stair goes; else 0. */
    public static int stair(Map<Long, Column> columns, Column c) {
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Column n = columns.get(pack(c.x + d[0], c.z + d[1]));
            if (n != null && n.y < c.y) {
                return 1;
            }
        }
        return 0;
    }

    public static long pack(int x, int z) {
        // z is masked to its low 32 bits so a negative z cannot smear ones over x; the two halves
        // never overlap, so the XOR acts as an OR. Example: pack(1, -1) is 0x00000001_FFFFFFFF,
        // and (int) of it gives back -1.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** A lifted route: the replacement cells and one deck height per cell, in half blocks. */
    public record Climbed(List<int[]> line, int[] deck) {
    }

    /** Why the last climb on this thread fell back to the original line. */
    static final ThreadLocal<String> climbNote = ThreadLocal.withInitial(() -> "");

    /**
     * Replaces stretches near the ends where the deck would float high above the
     * ground with descents that follow the terrain. Returns the original line and
     * a null deck when it cannot, with the reason left in {@link #climbNote}.
     */
    public static Climbed climb(List<int[]> line, int[] ground, int[] floor, boolean fromStart, boolean fromEnd,
                                int notice, int hover, int cut, int reach, int corridor, int budget,
                                IntBinaryOperator height, BiPredicate<Integer, Integer> blocked) {
        climbNote.set("");
        int n = line.size();
        // Fewer than 8 points, or neither end allowed, returns the line unchanged with a null
        // deck.
        if (n < 8 || !(fromStart || fromEnd)) {
            climbNote.set("short");
            return new Climbed(line, null);
        }
        // The deck used for the untouched parts and for finding spans always uses window 3 and
        // grade 1 half block per cell.
        int[] deck = profile(ground, floor, 3, 1.0);
        int[] start = fromStart ? floated(deck, ground, floor, true, notice, hover, reach) : null;
        int[] end = fromEnd ? floated(deck, ground, floor, false, notice, hover, reach) : null;
        // When both spans overlap, keep the one with the longer run.
        if (start != null && end != null && start[1] >= end[1]) {
            if (start[2] >= end[2]) {
                end = null;
            } else {
                start = null;
            }
        }
        if (start == null && end == null) {
            climbNote.set("no-span");
            return new Climbed(line, null);
        }
        List<int[]> pathS = start == null ? null : descend(line, start[0], start[1], hover, cut,
                corridor, budget, height, blocked);
        List<int[]> pathE = end == null ? null : descend(line, end[0], end[1], hover, cut,
                corridor, budget, height, blocked);
        if (pathS == null && pathE == null) {
            climbNote.set("no-path");
            return new Climbed(line, null);
        }
        // Stitch the untouched parts of the line and the descents together.
        List<int[]> out = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        int cursor = 0;
        // Output order: line up to the start anchor, then the start descent, then the line up to
        // the end rejoin, then the end descent reversed, then the rest. The end descent runs from
        // the last points back toward the middle, which is why it is reversed.
        if (pathS != null) {
            for (int i = 0; i < start[0]; i++) {
                addCell(out, ys, line.get(i)[0], line.get(i)[1], deck[i]);
            }
            for (int[] p : pathS) {
                addCell(out, ys, p[0], p[1], p[2]);
            }
            cursor = start[1] + 1;
        }
        if (pathE != null) {
            for (int i = cursor; i < end[1]; i++) {
                addCell(out, ys, line.get(i)[0], line.get(i)[1], deck[i]);
            }
            for (int i = pathE.size() - 1; i >= 0; i--) {
                addCell(out, ys, pathE.get(i)[0], pathE.get(i)[1], pathE.get(i)[2]);
            }
            cursor = end[0] + 1;
        }
        for (int i = cursor; i < n; i++) {
            addCell(out, ys, line.get(i)[0], line.get(i)[1], deck[i]);
        }
        // The joins can produce A, B, A or repeated cells. These are removed together with their
        // heights, so the two lists stay the same length.
        undoBacksteps(out, ys);
        if (!joined(out)) {
            climbNote.set("broken");
            return new Climbed(line, null);
        }
        int[] lift = new int[ys.size()];
        for (int i = 0; i < lift.length; i++) {
            lift[i] = ys.get(i);
        }
        // ease changes lift in place.
        if (!ease(lift)) {
            climbNote.set("lift");
            return new Climbed(line, null);
        }
        return new Climbed(out, lift);
    }

    /**
     * Limits each height to one half block from the previous one, carrying the
     * clipped amount forward; fails once the carry passes 16.
     */
    private static boolean ease(int[] walked) {
        // raw keeps the unclipped heights, because walked is overwritten as the loop goes.
        int[] raw = walked.clone();
        int excess = 0;
        for (int i = 1; i < walked.length; i++) {
            int want = raw[i];
            int min = walked[i - 1] - 1;
            int max = walked[i - 1] + 1;
            if (want < min) {
                want = min;
            } else if (want > max) {
                want = max;
            }
            excess = want - raw[i];
            // 16 half blocks is 8 blocks of height carried without catching up.
            if (excess > 16 || excess < -16) {
                return false;
            }
            walked[i] = want;
        }
        return true;
    }

    private static void addCell(List<int[]> line, List<Integer> ys, int x, int z, int y) {
        line.add(new int[]{x, z});
        ys.add(y);
    }

    private static void undoBacksteps(List<int[]> line, List<Integer> ys) {
        List<int[]> kept = new ArrayList<>();
        List<Integer> keptY = new ArrayList<>();
        for (int i = 0; i < line.size(); i++) {
            int x = line.get(i)[0];
            int z = line.get(i)[1];
            if (kept.size() >= 2) {
                int[] b = kept.get(kept.size() - 2);
                // An A, B, A pattern drops B and also skips the repeated A.
                if (b[0] == x && b[1] == z) {
                    kept.removeLast();
                    keptY.removeLast();
                    continue;
                }
            }
            // Skip a cell repeated in a row.
            if (!kept.isEmpty()) {
                int[] last = kept.getLast();
                if (last[0] == x && last[1] == z) {
                    continue;
                }
            }
            kept.add(line.get(i));
            keptY.add(ys.get(i));
        }
        line.clear();
        line.addAll(kept);
        ys.clear();
        ys.addAll(keptY);
    }

    /**
     * Looks from one end, up to {@code reach} points in, for a run of at least six
     * dry columns where the deck stands more than {@code notice} blocks above the
     * ground, ending where it comes back within {@code hover}. Returns the index to
     * descend from, the index to rejoin at and the run length, or null.
     */
    private static int[] floated(int[] deck, int[] ground, int[] floor, boolean fromStart,
                                 int notice, int hover, int reach) {
        int n = ground.length;
        int dir = fromStart ? 1 : -1;
        int begin = fromStart ? 0 : n - 1;
        int run = 0;
        int started = -1;
        int back = -1;
        // Steps go inward from one end for at most reach + 1 points. Water cells and cells near
        // the ground break a run; runs shorter than 6 are discarded.
        for (int k = 0; k <= reach; k++) {
            int i = begin + dir * k;
            if (i < 0 || i >= n) {
                break;
            }
            boolean water = floor[i] != Integer.MIN_VALUE;
            int gap = deck[i] - 2 * ground[i];
            if (water || gap <= 2 * notice) {
                // A run ends only on dry ground within hover. This is stricter than notice, so
                // cells between hover and notice neither extend nor end the run.
                if (run >= 6 && !water && gap <= 2 * hover) {
                    back = i;
                    break;
                }
                if (run > 0 && run < 6) {
                    run = 0;
                    started = -1;
                }
                continue;
            }
            if (run == 0) {
                started = i;
            }
            run++;
        }
        if (run >= 6 && back < 0) {
            // A run still floating at the end of the scan rejoins at the furthest index scanned.
            back = begin + dir * Math.min(reach, n - 1);
        }
        if (started < 0 || back < 0 || back == started) {
            return null;
        }
        // Walk the anchor back while the ground before it is higher.
        int anchor = fromStart ? Math.max(0, started - 1) : Math.min(n - 1, started + 1);
        if (fromStart) {
            while (anchor > 0 && 2 * (ground[anchor - 1] - ground[anchor]) > 1) {
                anchor--;
            }
        } else {
            while (anchor < n - 1 && 2 * (ground[anchor + 1] - ground[anchor]) > 1) {
                anchor++;
            }
        }
        if (anchor == back) {
            return null;
        }
        return new int[]{anchor, back, run};
    }

    /**
     * A* over cells and half-block heights from the line's anchor cell to its goal
     * cell, staying within {@code corridor} of the straight segment between them.
     * Returns x, z and height per cell, or null when nothing is found within budget.
     */
    private static List<int[]> descend(List<int[]> line, int anchor, int goal, int hover, int cut,
                                       int corridor, int budget, IntBinaryOperator height,
                                       BiPredicate<Integer, Integer> blocked) {
        int sx = line.get(anchor)[0];
        int sz = line.get(anchor)[1];
        int gx = line.get(goal)[0];
        int gz = line.get(goal)[1];
        int sy = height.applyAsInt(sx, sz);
        int gy = height.applyAsInt(gx, gz);
        if (sy == Integer.MIN_VALUE || gy == Integer.MIN_VALUE) {
            return null;
        }
        // From here on, heights are in half blocks.
        sy *= 2;
        gy *= 2;
        // The line's direction just past the anchor sets the preferred first heading.
        int next = anchor < goal ? Math.min(anchor + 1, line.size() - 1) : Math.max(anchor - 1, 0);
        int ox = Integer.signum(line.get(next)[0] - sx);
        int oz = Integer.signum(line.get(next)[1] - sz);
        Map<Long, Integer> best = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        PriorityQueue<long[]> open = new PriorityQueue<>(Comparator.comparingLong(e -> e[0]));
        long startKey = climbKey(sx, sz, sy);
        best.put(startKey, 0);
        // f, g, x, z, y
        open.add(new long[]{3L * climbH(sx, sz, sy, gx, gz, gy), 0, sx, sz, sy});
        int[][] step = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!open.isEmpty() && budget-- > 0) {
            long[] entry = open.remove();
            int x = (int) entry[2];
            int z = (int) entry[3];
            int y = (int) entry[4];
            long key = climbKey(x, z, y);
            if (entry[1] > best.getOrDefault(key, Integer.MAX_VALUE)) {
                continue;
            }
            // The search ends beside or on the goal cell at a height within hover of the goal's
            // ground. The last cell's height is clamped to one half block from y.
            if (Math.abs(x - gx) + Math.abs(z - gz) <= 1 && Math.abs(y - gy) <= 2 * hover) {
                List<int[]> nodes = new ArrayList<>();
                if (x != gx || z != gz) {
                    nodes.add(new int[]{gx, gz, Math.clamp(gy, y - 1, y + 1)});
                }
                Long node = key;
                while (node != null) {
                    nodes.add(new int[]{climbX(node), climbZ(node), climbY(node)});
                    node = previous.get(node);
                }
                Collections.reverse(nodes);
                return nodes;
            }
            // Near the anchor, keep heading the way the line leaves it while that is possible.
            int dist = Math.max(Math.abs(x - sx), Math.abs(z - sz));
            int fx = x + (ox != 0 ? ox : 0);
            // The forward step follows a single axis, x when the line moves in x, so it is always
            // a 4-neighbour.
            int fz = z + (ox == 0 ? oz : 0);
            // Within 14 cells of the anchor, any other move than forward costs 40 more while
            // forward stays legal.
            boolean forwardOk = dist < 14 && legal(fx, fz, y, hover, cut, height, blocked);
            for (int[] d : step) {
                int nx = x + d[0];
                int nz = z + d[1];
                if (segmentDistance(nx, nz, sx, sz, gx, gz) > corridor) {
                    continue;
                }
                // No immediate back-and-forth, and keep clear of the rest of the line.
                Long parent = previous.get(key);
                if (parent != null && climbX(parent) == nx && climbZ(parent) == nz) {
                    continue;
                }
                if (kept(line, anchor, goal, nx, nz)) {
                    continue;
                }
                int h = height.applyAsInt(nx, nz);
                if (h == Integer.MIN_VALUE || blocked.test(nx, nz)) {
                    continue;
                }
                h *= 2;
                // One half block per step at most, between cut below and hover above the ground.
                int lo = Math.max(y - 1, h - 2 * cut);
                int hi = Math.min(y + 1, h + 2 * hover);
                if (lo > hi) {
                    continue;
                }
                int ny = Math.clamp(h, lo, hi);
                // Never pass back near an earlier part of the path at a different height.
                if (crowded(previous, key, nx, nz, ny)) {
                    continue;
                }
                // Each step costs 10, plus 4 per half block above the ground and 2 per half block
                // cut below it, so filling costs more than cutting.
                int cost = 10 + 4 * Math.max(0, ny - h) + 2 * Math.max(0, h - ny);
                if (forwardOk && (nx != fx || nz != fz)) {
                    cost += 40;
                }
                // Dividing g by the base cost of 10 gives roughly the step count. Paths longer
                // than about 12 steps per block of corridor stop growing.
                if (entry[1] / 10 > corridor * 12) {
                    continue;
                }
                int g = (int) entry[1] + cost;
                long nk = climbKey(nx, nz, ny);
                if (g < best.getOrDefault(nk, Integer.MAX_VALUE)) {
                    best.put(nk, g);
                    previous.put(nk, key);
                    open.add(new long[]{g + 3L * climbH(nx, nz, ny, gx, gz, gy), g, nx, nz, ny});
                }
            }
        }
        return null;
    }

    /**
     * This uses the same height window as the neighbour loop in descend. Here the inputs are still
     * in blocks and are doubled.
     */
    private static boolean legal(int x, int z, int y, int hover, int cut,
                                 IntBinaryOperator height, BiPredicate<Integer, Integer> blocked) {
        int h = height.applyAsInt(x, z);
        if (h == Integer.MIN_VALUE || blocked.test(x, z)) {
            return false;
        }
        int lo = Math.max(y - 1, 2 * h - 2 * cut);
        int hi = Math.min(y + 1, 2 * h + 2 * hover);
        return lo <= hi;
    }

    /** Ceiling of the distance from a point to the start-goal segment, in blocks. */
    private static int segmentDistance(int x, int z, int sx, int sz, int gx, int gz) {
        double dx = gx - sx;
        double dz = gz - sz;
        double len2 = dx * dx + dz * dz;
        // t is the position of the projection along the segment, clamped to it. When start and
        // goal are the same cell, this is the plain distance to the start.
        double t = len2 == 0 ? 0 : Math.clamp(((x - sx) * dx + (z - sz) * dz) / len2, 0, 1);
        return (int) Math.ceil(Math.hypot(x - (sx + t * dx), z - (sz + t * dz)));
    }

    /**
     * Whether the path to {@code key}, ten or more steps back, passes within four
     * columns of the new cell at a height more than four half blocks away.
     */
    private static boolean crowded(Map<Long, Long> previous, long key, int nx, int nz, int ny) {
        int back = 0;
        Long node = key;
        // The 10 nearest ancestors are ignored so that ordinary climbing next to the current cell
        // is allowed. At most 400 ancestors are checked.
        while (node != null && back < 400) {
            if (back >= 10 && Math.abs(climbY(node) - ny) > 4
                    && Math.max(Math.abs(climbX(node) - nx), Math.abs(climbZ(node) - nz)) < 4) {
                return true;
            }
            node = previous.get(node);
            back++;
        }
        return false;
    }

    /** Whether the cell comes near a part of the line outside the stretch being replaced. */
    private static boolean kept(List<int[]> line, int anchor, int goal, int x, int z) {
        int lo = Math.min(anchor, goal);
        int hi = Math.max(anchor, goal);
        for (int i = 0; i < line.size(); i++) {
            if (i < lo || i > hi) {
                // Line points within 12 indices of the anchor or the goal are ignored, because the
                // path has to come close to them. Each call scans the whole line.
                if (Math.abs(i - anchor) > 12 && Math.abs(i - goal) > 12
                        && Math.max(Math.abs(line.get(i)[0] - x), Math.abs(line.get(i)[1] - z)) < 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Chebyshev distance over x, z and height, scaled to the step cost. */
    private static int climbH(int x, int z, int y, int gx, int gz, int gy) {
        // The scale of 10 matches the smallest step cost.
        return 10 * Math.max(Math.max(Math.abs(gx - x), Math.abs(gz - z)), Math.abs(gy - y));
    }

    private static boolean joined(List<int[]> line) {
        if (line.size() < 2) {
            return false;
        }
        for (int i = 1; i < line.size(); i++) {
            // Each step must move exactly one cell on one axis, with no A, B, A pattern.
            int d = Math.abs(line.get(i)[0] - line.get(i - 1)[0]) + Math.abs(line.get(i)[1] - line.get(i - 1)[1]);
            if (d != 1) {
                return false;
            }
            if (i >= 2 && line.get(i)[0] == line.get(i - 2)[0] && line.get(i)[1] == line.get(i - 2)[1]) {
                return false;
            }
        }
        return true;
    }

    private static long climbKey(int x, int z, int y) {
        // Each coordinate keeps only 21 bits, two's complement, so it is valid for
        // -1048576..1048575. Values outside that range wrap and can collide with other cells.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (z & 0x1FFFFF) << 21) | (y & 0x1FFFFF);
    }

    private static int climbX(long k) {
        return sign21((int) (k >>> 42));
    }

    private static int climbZ(long k) {
        return sign21((int) ((k >>> 21) & 0x1FFFFF));
    }

    private static int climbY(long k) {
        return sign21((int) (k & 0x1FFFFF));
    }

    private static int sign21(int v) {
        // Restores the sign of a 21-bit field: bit 20 set means negative. Example: 0x1FFFFF
        // becomes -1.
        return (v & 0x100000) == 0 ? v : v - 0x200000;
    }
}
