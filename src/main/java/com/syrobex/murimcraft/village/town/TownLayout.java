/*
 * Checks whether eleven lots joined by streets and four approach roads fit the terrain around a
 * given centre, and returns the chosen heights as a Plan. find reads terrain through a rotated,
 * cached local view and takes each lot's floor interval from its samples. It picks each lot floor
 * from a slope-limited plane through the lot centres, then grades the east-west streets from the
 * lot doors, the side streets between them, and the approaches out to the edge terminals. Street
 * heights use half-block units: a top t rests on deck block floorDiv(t - 1, 2). Any failed check
 * passes a short reason to the caller's consumer and yields an empty result.
 */
package com.syrobex.murimcraft.village.town;

import com.syrobex.murimcraft.village.highland.GreenhouseLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

public final class TownLayout {
    /**
     * Offset either within a slot (supports, corners) or within the town's local grid (terminals).
     */
    public record Node(int x, int z) {}

    public record Slot(String name, int x, int z, int width, int depth) {
        /**
         * Approach slots survey every cell, while other slots use a node lattice on each axis, so
         * a 7 by 49 side street gets 2 by 9 = 18 supports. The order is x outer, z inner, and
         * ground and wet arrays elsewhere are indexed in this order.
         */
        public List<Node> supports() {
            List<Node> out = new ArrayList<>();
            if (name.startsWith("approach_")) {
                for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) out.add(new Node(x, z));
            } else {
                for (int x : nodes(width)) for (int z : nodes(depth)) out.add(new Node(x, z));
            }
            return List.copyOf(out);
        }
    }

    /**
     * rows[r] lists, by ascending x, the lot indices served by street slot 11 + r, and doors[r][i]
     * is the local x of the door of rows[r][i] on that street.
     */
    public record Grid(List<Slot> slots, int[][] rows, int[][] doors) {}
    /**
     * Door offsets from a lot's x, indexed by lot index; the market and the four middle lots take
     * fixed offsets in grid instead.
     */
    private static final int[] DOOR = new int[11];
    static {
        DOOR[1] = 20; DOOR[2] = 11; DOOR[3] = 14; DOOR[8] = 14; DOOR[9] = 10; DOOR[10] = 11;
    }
    /**
     * Three arrangements that differ only in the x of the three north lots and the three south
     * lots; streets, approaches and every size are shared.
     */
    public static final List<Grid> GRIDS = List.of(
        grid(7, 54, 84, 7, 43, 91), grid(45, 90, 7, 36, 79, 7), grid(72, 7, 35, 85, 7, 52));
    public static final List<Slot> SLOTS = GRIDS.get(0).slots();
    /**
     * The market's centre (47 + 27 / 2, 63 + 23 / 2); find places this local point at the
     * requested world position.
     */
    public static final int CENTER_X = 60, CENTER_Z = 74;
    public static final List<Node> TERMINALS = terminals();
    /**
     * One for the centre probe, one per grid-0 support and per terminal, and ten more for the
     * other lot centres, which miss their support lattices: the farm's centre (20, 24) has x 20,
     * which is not among nodes(41) = 0, 6, ..., 36, 40.
     */
    public static final int MAX_COLUMNS = 1 + SLOTS.stream().mapToInt(s -> s.supports().size()).sum()
        + TERMINALS.size() + 10;
    /**
     * Greatest depth of surface above ground that a wet column may have and still be buildable,
     * before SHALLOW_BONUS is added.
     */
    public static final int SHALLOW = 4;
    /**
     * Per-thread addition to SHALLOW, read on every Column.shallow call, so widening it affects
     * only the setting thread; it starts at 0.
     */
    static final ThreadLocal<Integer> SHALLOW_BONUS = ThreadLocal.withInitial(() -> 0);
    /**
     * Blocks a floor or deck may sit above sampled ground, before slack is added.
     */
    public static final int FILL = 12;
    /**
     * Blocks a floor or deck may sit below sampled ground, before slack is added.
     */
    public static final int CUT = 8;
    /**
     * Bound on each axis slope of the lot plane, in blocks per block.
     */
    private static final double MAX_SLOPE = 0.3;

    /**
     * Arguments are the x of farm, greenhouse, warehouse, tavern, lodge and windmill. find relies
     * on the slot order: 0 to 10 are lots, 11 to 14 the east-west streets from north to south, 15
     * to 17 the west side streets, 18 to 20 the east ones, and 21 to 24 the approaches north,
     * south, west and east.
     */
    private static Grid grid(int farm, int greenhouse, int warehouse, int tavern, int lodge, int windmill) {
        List<Slot> slots = List.of(
            new Slot("market", 47, 63, 27, 23), new Slot("farm", farm, 7, 41, 49),
            new Slot("greenhouse", greenhouse, 7, 23, 49), new Slot("warehouse", warehouse, 7, 29, 49),
            new Slot("blacksmith", 7, 63, 15, 23), new Slot("baker", 28, 63, 15, 23),
            new Slot("alchemist", 78, 63, 15, 23), new Slot("brewer", 99, 63, 15, 23),
            new Slot("tavern", tavern, 93, 29, 35), new Slot("lodge", lodge, 93, 35, 35),
            new Slot("windmill", windmill, 93, 23, 35), new Slot("street_n", 0, 0, 121, 7),
            new Slot("street_a", 0, 56, 121, 7), new Slot("street_b", 0, 86, 121, 7),
            new Slot("street_s", 0, 128, 121, 7), new Slot("street_wn", 0, 7, 7, 49),
            new Slot("street_wm", 0, 63, 7, 23), new Slot("street_ws", 0, 93, 7, 35),
            new Slot("street_en", 114, 7, 7, 49), new Slot("street_em", 114, 63, 7, 23),
            new Slot("street_es", 114, 93, 7, 35), new Slot("approach_n", 58, -6, 5, 6),
            new Slot("approach_s", 58, 135, 5, 6), new Slot("approach_w", -6, 57, 6, 5),
            new Slot("approach_e", 121, 57, 6, 5));
        // Positions vary by grid, so rows are sorted: in grid 1 the warehouse at 7 comes before
        // the farm at 45 and the greenhouse at 90, giving {3, 1, 2}.
        int[] north = sortedByX(slots, 1, 2, 3), south = sortedByX(slots, 8, 9, 10);
        // Row r pairs with street 11 + r: the north lots, then the middle lots in x order, then
        // the south lots for both street_b and street_s, so rows 2 and 3 share one array.
        int[][] rows = {north, new int[]{4, 5, 0, 6, 7}, south, south}, doors = new int[4][];
        for (int r = 0; r < 4; r++) {
            doors[r] = new int[rows[r].length];
            for (int i = 0; i < rows[r].length; i++) {
                int k = rows[r][i];
                Slot s = slots.get(k);
                // The market door is at 47 + 13 = 60 and middle lots at x + 7; on street_s the
                // lodge uses 17 instead of DOOR[9], so in grid 0 its door moves from 53 to 60.
                doors[r][i] = s.x() + (
                    k == 0 ? 13 : k >= 4 && k <= 7 ? 7 : r == 3 && k == 9 ? 17 : DOOR[k]);
            }
        }
        return new Grid(slots, rows, doors);
    }

    /**
     * Stream sorting is stable, so slots with equal x keep the given order.
     */
    private static int[] sortedByX(List<Slot> slots, int... index) {
        return Arrays.stream(index).boxed()
            .sorted(Comparator.comparingInt(i -> slots.get(i).x())).mapToInt(Integer::intValue).toArray();
    }

    /**
     * The two-argument form sets surface equal to ground, which makes a wet column of that kind
     * never shallow.
     */
    public record Column(int ground, boolean dry, int surface) {
        public Column(int ground, boolean dry) { this(ground, dry, ground); }
        /**
         * Example: ground 60 with surface 63 and no bonus has depth 3 ≤ 4, so it is shallow.
         */
        public boolean shallow() { return !dry && surface > ground
            && surface - ground <= SHALLOW + SHALLOW_BONUS.get(); }
        public boolean buildable() { return dry || shallow(); }
    }
    /**
     * find wraps the caller's instance in a cached view keyed by local coordinates.
     */
    @FunctionalInterface public interface Terrain { Column at(int x, int z); }

    /**
     * floors holds the lot floors and then each street slot's lowest deck block. decks holds
     * half-unit street tops, as empty arrays for lots. exits holds each terminal side's highest
     * ground, and columns the number of distinct terrain columns sampled.
     */
    public record Plan(int originX, int originZ, int floor, int rotation, boolean cold,
        List<int[]> ground, int[] floors, List<int[]> decks, int[] exits, int columns, int grid) {
        public Plan(int originX, int originZ, int floor, int rotation, boolean cold,
            List<int[]> ground, int[] floors, List<int[]> decks, int[] exits, int columns) {
            this(originX, originZ, floor, rotation, cold, ground, floors, decks, exits, columns, 0);
        }
        public List<Slot> slots() { return GRIDS.get(grid).slots(); }
        /**
         * Uses the same offset as find's origin, so worldX(CENTER_X, CENTER_Z) equals the cx
         * passed to find.
         */
        public int worldX(int x, int z) { return originX + GreenhouseLayout.dx(x, z, rotation); }
        public int worldZ(int x, int z) { return originZ + GreenhouseLayout.dz(x, z, rotation); }
        /**
         * Built only from the origin, so plans with the same origin share a key whatever their
         * rotation or grid.
         */
        public String group() { return "town-" + originX + "-" + originZ; }
    }

    private TownLayout() {}

    /**
     * Ground at each lot's integer centre cell, the same cell find checks for lot_center_dry; only
     * slots 0 to 10 are read.
     */
    private static double[] centreGrounds(List<Slot> slots, Terrain local) {
        double[] out = new double[11];
        for (int i = 0; i < 11; i++) {
            Slot s = slots.get(i);
            out[i] = local.at(s.x() + s.width() / 2, s.z() + s.depth() / 2).ground();
        }
        return out;
    }

    /**
     * Evaluates against grid 0's slot positions.
     */
    static double plane(int index, int own, double[] g) {
        return plane(SLOTS, index, own, g);
    }

    /** Least-squares plane through the lot centre grounds, slope-limited, evaluated at the lot's centre. */
    static double plane(List<Slot> slots, int index, int own, double[] g) {
        // Means use exact half-cell centres, unlike the integer cells sampled for g.
        double mx = 0, mz = 0, mg = 0;
        for (int i = 0; i < 11; i++) {
            Slot s = slots.get(i);
            mx += s.x() + s.width() / 2.0; mz += s.z() + s.depth() / 2.0; mg += g[i];
        }
        mx /= 11.0; mz /= 11.0; mg /= 11.0;
        // Each slope is regressed on its own axis against the mean ground.
        double sxx = 0, szz = 0, sxg = 0, szg = 0;
        for (int i = 0; i < 11; i++) {
            Slot s = slots.get(i);
            double dx = s.x() + s.width() / 2.0 - mx, dz = s.z() + s.depth() / 2.0 - mz;
            sxx += dx * dx; szz += dz * dz;
            sxg += dx * (g[i] - mg); szg += dz * (g[i] - mg);
        }
        // Clamping bounds a floor's distance from the mean on steep sites: with mean 64 and bx
        // clamped to 0.3, a lot 20 blocks east of the mean centre gets 64 + 6 = 70 before the z
        // term.
        double bx = Math.clamp(sxg / sxx, -MAX_SLOPE, MAX_SLOPE);
        double bz = Math.clamp(szg / szz, -MAX_SLOPE, MAX_SLOPE);
        Slot s = slots.get(index);
        return mg + bx * (s.x() + s.width() / 2.0 - mx) + bz * (s.z() + s.depth() / 2.0 - mz);
    }

    /**
     * Offsets 0, 6, 12, ... below size, plus size - 1 when the step misses it: nodes(23) is 0, 6,
     * 12, 18, 22, and nodes(121) is 0 to 120 by 6. Size must be at least 1 for getLast.
     */
    private static List<Integer> nodes(int size) {
        List<Integer> out = new ArrayList<>();
        for (int n = 0; n < size; n += 6) out.add(n);
        if (out.getLast() != size - 1) out.add(size - 1);
        return out;
    }

    /**
     * Five points per side, one block beyond each approach, interleaved north, south, west, east,
     * so that side s of point n is index n * 4 + s.
     */
    private static List<Node> terminals() {
        List<Node> out = new ArrayList<>();
        for (int n = 0; n < 5; n++) {
            out.add(new Node(58 + n, -7));
            out.add(new Node(58 + n, 141));
            out.add(new Node(-7, 57 + n));
            out.add(new Node(127, 57 + n));
        }
        return List.copyOf(out);
    }

    /**
     * Uses grid 0 and no slack, and discards reasons.
     */
    public static Optional<Plan> find(int cx, int cz, int rotation, boolean cold, Terrain terrain) {
        return find(cx, cz, rotation, cold, terrain, reason -> { });
    }

    public static Optional<Plan> find(int cx, int cz, int rotation, boolean cold, Terrain terrain,
        Consumer<String> rejected) {
        return find(cx, cz, rotation, cold, terrain, rejected, 0);
    }

    public static Optional<Plan> find(int cx, int cz, int rotation, boolean cold, Terrain terrain,
        Consumer<String> rejected, int slack) {
        return find(0, cx, cz, rotation, cold, terrain, rejected, slack);
    }

    public static Optional<Plan> find(int grid, int cx, int cz, int rotation, boolean cold,
        Terrain terrain, Consumer<String> rejected, int slack) {
        Grid layout = GRIDS.get(grid);
        List<Slot> slots = layout.slots();
        // Slack loosens cut and fill here and later also the terminal tolerances.
        int fill = FILL + slack, cut = CUT + slack;
        // Chosen so that local (CENTER_X, CENTER_Z) maps to (cx, cz).
        int ox = cx - GreenhouseLayout.dx(CENTER_X, CENTER_Z, rotation);
        int oz = cz - GreenhouseLayout.dz(CENTER_X, CENTER_Z, rotation);
        // The cache lives for one call, so every column is read from terrain at most once, and its
        // size becomes Plan.columns.
        HashMap<Long, Column> cache = new HashMap<>();
        // Packs x into the high 32 bits and unsigned z into the low 32 bits, so distinct local
        // points never share a key.
        Terrain local = (x, z) -> cache.computeIfAbsent(((long) x << 32) ^ (z & 0xffff_ffffL),
            k -> terrain.at(ox + GreenhouseLayout.dx(x, z, rotation),
                oz + GreenhouseLayout.dz(x, z, rotation)));
        // The value is unused; the call puts the centre column into the cache before any lot check
        // runs.
        local.at(CENTER_X, CENTER_Z).ground();
        ArrayList<int[]> ground = new ArrayList<>(), surfaces = new ArrayList<>();
        int[] floors = new int[25];
        ArrayList<int[]> decks = new ArrayList<>();
        int[] lowLot = new int[11], highLot = new int[11];
        Arrays.fill(lowLot, Integer.MIN_VALUE);
        Arrays.fill(highLot, Integer.MAX_VALUE);
        // Corners are checked first, which rejects cheaply before the full support survey. Each
        // lot's floor interval is [max(ground - cut, surface if wet), ground + fill] intersected
        // over the samples.
        for (int index = 0; index < 11; index++) {
            Slot slot = slots.get(index);
            for (Node corner : List.of(new Node(0, 0), new Node(slot.width() - 1, 0),
                new Node(0, slot.depth() - 1), new Node(slot.width() - 1, slot.depth() - 1))) {
                Column c = local.at(slot.x() + corner.x(), slot.z() + corner.z());
                if (!c.buildable()) return reject(rejected, "lot_corner_dry:" + slot.name());
                // Dry ground 64 with cut 8 raises low to 56, while a wet column with surface 66
                // raises it to 66.
                lowLot[index] = Math.max(lowLot[index],
                    c.dry() ? c.ground() - cut : Math.max(c.ground() - cut, c.surface()));
                highLot[index] = Math.min(highLot[index], c.ground() + fill);
                if (lowLot[index] > highLot[index]) return reject(rejected, "lot_corner_relief:" + slot.name());
            }
        }
        // Highest terminal ground per side, indexed as in TERMINALS.
        int[] tmax = new int[4];
        for (int side = 0; side < 4; side++) {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (int n = 0; n < 5; n++) {
                Node p = TERMINALS.get(n * 4 + side);
                Column c = local.at(p.x(), p.z());
                if (!c.dry()) return reject(rejected, "terminal_dry:" + side);
                min = Math.min(min, c.ground());
                max = Math.max(max, c.ground());
            }
            // Five terminal grounds 63, 64, 64, 64, 64 differ by 1 and pass with no slack.
            if (max - min > 1 + slack) return reject(rejected, "terminal_cross_slope:" + side);
            tmax[side] = max;
        }
        double[] centres = centreGrounds(slots, local);
        for (int index = 0; index < 25; index++) {
            Slot slot = slots.get(index);
            // Both arrays run parallel to supports(); wet holds Integer.MIN_VALUE for dry columns
            // so later max() checks ignore them.
            int[] survey = new int[slot.supports().size()], wet = new int[survey.length];
            int i = 0, low = index < 11 ? lowLot[index] : Integer.MIN_VALUE,
                high = index < 11 ? highLot[index] : Integer.MAX_VALUE;
            for (Node p : slot.supports()) {
                Column c = local.at(slot.x() + p.x(), slot.z() + p.z());
                if (!c.buildable()) return reject(rejected,
                    (index < 11 ? "lot_ground_dry:" : "road_ground_dry:") + slot.name());
                wet[i] = c.dry() ? Integer.MIN_VALUE : c.surface();
                survey[i++] = c.ground();
                if (index < 11) {
                    low = Math.max(low, c.dry() ? c.ground() - cut : Math.max(c.ground() - cut, c.surface()));
                    high = Math.min(high, c.ground() + fill);
                    if (low > high) return reject(rejected, "lot_relief:" + slot.name());
                }
            }
            ground.add(survey);
            // Placeholder, replaced for slots 11 to 24 once each street is fitted; lots keep an
            // empty array.
            decks.add(new int[0]);
            surfaces.add(wet);
            if (index < 11) {
                Column c = local.at(slot.x() + slot.width() / 2, slot.z() + slot.depth() / 2);
                if (!c.buildable()) return reject(rejected, "lot_center_dry:" + slot.name());
                // The plane value is rounded and then forced into the surveyed interval: 71.6 with
                // interval [60, 70] gives 70.
                floors[index] = Math.clamp(Math.round(
                    plane(slots, index, c.ground(), centres)), low, high);
            }
        }
        int[][] doors = layout.doors(), rowFloors = new int[4][];
        for (int row = 0; row < 4; row++) {
            int[] lots = layout.rows()[row];
            rowFloors[row] = new int[lots.length];
            for (int i = 0; i < lots.length; i++) rowFloors[row][i] = floors[lots[i]];
        }
        // The north and south streets aim their gate at the terminal height in half units, and
        // street_a aims its ends at the west and east terminals.
        int[][] profiles = {
            streetProfile(doors[0], rowFloors[0], 2 * (tmax[0] + 1)),
            streetProfile(doors[1], rowFloors[1], null, 2 * (tmax[2] + 1), 2 * (tmax[3] + 1)),
            streetProfile(doors[2], rowFloors[2], null),
            streetProfile(doors[3], rowFloors[3], 2 * (tmax[1] + 1))};
        for (int row = 0; row < 4; row++) {
            Slot slot = slots.get(11 + row);
            // street_s ignores its door-based profile and follows averaged terrain instead.
            if (row == 3) profiles[row] = terrainStreet(slot, ground.get(14));
            if (profiles[row] == null) return reject(rejected, "door_grade_gap:" + row);
            int[] values = new int[slot.width() * slot.depth()];
            for (int x = 0; x < slot.width(); x++)
                for (int z = 0; z < slot.depth(); z++)
                    values[x * slot.depth() + z] = profiles[row][x];
            // Pinned positions: both side-street crossings, each door's x ± 1, and the gate
            // columns on the north and south streets.
            HashMap<Integer, Integer> fixed = new HashMap<>();
            for (int x = 0; x <= 6; x++) fixed.put(x, profiles[row][x]);
            for (int x = 114; x <= 120; x++) fixed.put(x, profiles[row][x]);
            if (row != 3) for (int door : doors[row])
                for (int x = door - 1; x <= door + 1; x++) fixed.put(x, profiles[row][x]);
            if (row == 0 || row == 3) for (int x = 58; x <= 62; x++)
                fixed.put(x, profiles[row][x]);
            int[] fitted = fitStreet(cut, fill, slot, ground.get(11 + row), surfaces.get(11 + row),
                values, true, fixed, null, null);
            if (fitted == null) return reject(rejected, "street_interval:" + slot.name());
            decks.set(11 + row, fitted);
            // Writes back the fitted heights so that side streets and approaches start from what
            // was built.
            for (int x = 0; x < 121; x++) profiles[row][x] = fitted[x * slot.depth()];
        }
        for (int side = 0; side < 2; side++) for (int segment = 0; segment < 3; segment++) {
            int index = 15 + side * 3 + segment;
            Slot slot = slots.get(index);
            int[] values = new int[slot.width() * slot.depth()];
            // Reads the middle (x 3 or 117) of the 7-wide crossing on the streets above and below.
            int start = profiles[segment][side == 0 ? 3 : 117];
            int end = profiles[segment + 1][side == 0 ? 3 : 117];
            // from and to are the last z of the street above and the first z of the street below:
            // in segment 0, z 31 is step 25 of 50, so start 130 and end 136 give 133.
            int from = segment == 0 ? 6 : segment == 1 ? 62 : 92, to = segment == 0 ? 56 : segment == 1 ? 86 : 128;
            for (int x = 0; x < slot.width(); x++)
                for (int z = 0; z < slot.depth(); z++)
                    values[x * slot.depth() + z] = interpolate(start, end,
                        slot.z() + z - from, to - from);
            // The ends may differ from start and end by one half-step, so the crossing joins
            // without a jump.
            int[] fitted = fitStreet(cut, fill, slot, ground.get(index), surfaces.get(index),
                values, false, Map.of(), start, end);
            if (fitted == null) return reject(rejected, "street_interval:" + slot.name());
            decks.set(index, fitted);
        }
        // Street heights where each approach meets the town: the gate middle of the north and
        // south streets, and street_a's end columns.
        int[] exits = new int[4], starts = {
            profiles[0][60], profiles[3][60], profiles[1][3], profiles[1][117]};
        for (int side = 0; side < 4; side++) {
            int max = tmax[side];
            // Six approach blocks allow six half-steps: start 130 and terminal ground 66 give 134,
            // a difference of 4.
            if (Math.abs(2 * (max + 1) - starts[side]) > 6 + 2 * slack)
                return reject(rejected, "terminal_rise:" + side);
            exits[side] = max;
            Slot slot = slots.get(21 + side);
            int[] values = new int[slot.width() * slot.depth()];
            for (int x = 0; x < slot.width(); x++) for (int z = 0; z < slot.depth(); z++)
                values[x * slot.depth() + z] = interpolate(starts[side], 2 * (max + 1),
                    approachStep(side, x, z), 6);
            boolean alongX = side >= 2;
            // last is the approach index next to the terminal and first the index next to the
            // street; for side 0 the terminal sits at z -7, so last is z index 0.
            int last = side == 0 || side == 2 ? 0 : 5, first = 5 - last;
            HashMap<Integer, Integer> fixed = new HashMap<>();
            fixed.put(last, 2 * (max + 1));
            int[] fitted = fitStreet(cut, fill, slot, ground.get(21 + side), surfaces.get(21 + side),
                values, alongX, fixed, first == 0 ? starts[side] : null, first == 5 ? starts[side] : null);
            if (fitted == null) return reject(rejected, "street_interval:" + slot.name());
            decks.set(21 + side, fitted);
        }
        for (int index = 11; index < 25; index++) {
            Slot slot = slots.get(index);
            int[] values = decks.get(index);
            List<Node> nodes = slot.supports();
            // A street's floor is its lowest deck block over all cells.
            floors[index] = Integer.MAX_VALUE;
            for (int x = 0; x < slot.width(); x++) for (int z = 0; z < slot.depth(); z++) {
                int top = values[x * slot.depth() + z];
                // A top of 131 gives floorDiv(130, 2) = 65, and a top of 130 gives 64.
                floors[index] = Math.min(floors[index], Math.floorDiv(top - 1, 2));
                // Neighbouring cells in either axis may differ by at most one half-step.
                if (x > 0 && Math.abs(top - values[(x - 1) * slot.depth() + z]) > 1
                    || z > 0 && Math.abs(top - values[x * slot.depth() + z - 1]) > 1)
                    return reject(rejected, "street_half_step:" + slot.name());
            }
            for (int n = 0; n < nodes.size(); n++) {
                Node p = nodes.get(n);
                int deck = Math.floorDiv(values[p.x() * slot.depth() + p.z()] - 1, 2);
                int g = ground.get(index)[n];
                // Each support must lie within fill below and cut above its deck block, and a wet
                // surface may not rise above the deck.
                if (g < deck - fill || g > deck + cut || surfaces.get(index)[n] > deck)
                    return reject(rejected, "pier_depth_or_cut:" + slot.name());
            }
        }
        // Plan.floor is the market's floor.
        return Optional.of(new Plan(ox, oz, floors[0], rotation, cold, List.copyOf(ground),
            floors, List.copyOf(decks), exits, cache.size(), grid));
    }

    /**
     * Sends the reason to the consumer and returns the empty result for find to pass on.
     */
    private static Optional<Plan> reject(Consumer<String> rejected, String reason) {
        rejected.accept(reason);
        return Optional.empty();
    }

    /**
     * Profiles street_s from terrain alone: the average support ground per x becomes a half-unit
     * anchor, and the ends and gate are flattened.
     */
    private static int[] terrainStreet(Slot slot, int[] ground) {
        TreeMap<Integer, Integer> heights = new TreeMap<>();
        HashMap<Integer, Integer> counts = new HashMap<>(), sums = new HashMap<>();
        List<Node> nodes = slot.supports();
        for (int n = 0; n < nodes.size(); n++) {
            int x = nodes.get(n).x();
            sums.merge(x, ground[n], Integer::sum);
            counts.merge(x, 1, Integer::sum);
        }
        for (var e : sums.entrySet())
            heights.put(e.getKey(), 2 * (Math.round((float) e.getValue() / counts.get(e.getKey())) + 1));
        int[] out = new int[121];
        // nodes(121) includes 0 and 120, so every x lies between two anchors.
        for (int x = 0; x < 121; x++) out[x] = atAnchor(heights, x);
        // Averages the two corner tops and rounds to a whole block in half units: 130 and 133 give
        // 65.75, which becomes 66 and then 132.
        int west = Math.round((out[0] + out[6]) / 4f) * 2;
        int east = Math.round((out[114] + out[120]) / 4f) * 2;
        // A top of 131 rounds up to 132.
        int gate = Math.round(out[60] / 2f) * 2;
        for (int x = 0; x <= 6; x++) out[x] = west;
        for (int x = 114; x <= 120; x++) out[x] = east;
        for (int x = 58; x <= 62; x++) out[x] = gate;
        return out;
    }

    /**
     * Fits a one-dimensional profile along the slot's main axis within ground, water, pin and end
     * bounds, then copies it across the other axis.
     */
    private static int[] fitStreet(int cut, int fill, Slot slot, int[] ground, int[] wet, int[] desired,
        boolean alongX, Map<Integer, Integer> fixed, Integer before, Integer after) {
        int length = alongX ? slot.width() : slot.depth();
        int[] low = new int[length], high = new int[length], result = new int[length];
        Arrays.fill(low, -10000);
        Arrays.fill(high, 10000);
        List<Node> nodes = slot.supports();
        for (int n = 0; n < nodes.size(); n++) {
            int i = alongX ? nodes.get(n).x() : nodes.get(n).z();
            // Half-unit forms of the lot rules: ground 64 with cut 8 and fill 12 allows tops 113
            // to 154, that is deck blocks 56 to 76. Positions without supports keep ±10000.
            low[i] = Math.max(low[i], Math.max(2 * ground[n] - 2 * cut + 1,
                wet[n] == Integer.MIN_VALUE ? Integer.MIN_VALUE : 2 * wet[n] + 1));
            high[i] = Math.min(high[i], 2 * ground[n] + 2 * fill + 2);
        }
        // Pins override nothing but narrow the interval to exactly the pinned value.
        for (var e : fixed.entrySet()) {
            int i = e.getKey(), v = e.getValue();
            low[i] = Math.max(low[i], v);
            high[i] = Math.min(high[i], v);
        }
        if (before != null) {
            low[0] = Math.max(low[0], before - 1); high[0] = Math.min(high[0], before + 1);
        }
        if (after != null) {
            low[length - 1] = Math.max(low[length - 1], after - 1);
            high[length - 1] = Math.min(high[length - 1], after + 1);
        }
        // The forward and backward passes make every bound reachable one half-step from its
        // neighbours, so the sweep below fails only where an interval is empty.
        for (int i = 1; i < length; i++) {
            low[i] = Math.max(low[i], low[i - 1] - 1); high[i] = Math.min(high[i], high[i - 1] + 1);
        }
        for (int i = length - 2; i >= 0; i--) {
            low[i] = Math.max(low[i], low[i + 1] - 1); high[i] = Math.min(high[i], high[i + 1] + 1);
        }
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                low[i] = Math.max(low[i], result[i - 1] - 1);
                high[i] = Math.min(high[i], result[i - 1] + 1);
            }
            if (low[i] > high[i]) return null;
            // The desired value is read from the first row or column of the broadcast array, which
            // is constant across the other axis.
            result[i] = Math.clamp(desired[alongX ? i * slot.depth() : i], low[i], high[i]);
        }
        int[] out = new int[slot.width() * slot.depth()];
        for (int x = 0; x < slot.width(); x++) for (int z = 0; z < slot.depth(); z++)
            out[x * slot.depth() + z] = result[alongX ? x : z];
        return out;
    }

    private static int[] streetProfile(int[] x, int[] floor, Integer gate) {
        return streetProfile(x, floor, gate, null, null);
    }

    private static int[] streetProfile(int[] x, int[] floor, Integer gate,
        Integer west, Integer east) {
        TreeMap<Integer, Integer> anchors = new TreeMap<>();
        for (int i = 0; i < x.length; i++) {
            // Both cells beside a door take the lot's floor in half units; when two doors share a
            // cell, the later one wins.
            anchors.put(x[i] - 1, 2 * (floor[i] + 1));
            anchors.put(x[i] + 1, 2 * (floor[i] + 1));
        }
        // End and gate segments are bounded by the door anchors only, not by each other.
        TreeMap<Integer, Integer> doors = new TreeMap<>(anchors);
        // Ends without a terminal target take the first or last lot's floor and skip rounding.
        segment(anchors, doors, 0, 6, west != null ? west : 2 * (floor[0] + 1), west != null);
        segment(anchors, doors, 114, 120, east != null ? east : 2 * (floor[floor.length - 1] + 1), east != null);
        if (gate != null) segment(anchors, doors, 58, 62, gate, true);
        int[] profile = new int[121];
        // Anchors at 0 and 120 always exist, so atAnchor is defined for every x; a jump of more
        // than one half-step rejects the whole profile.
        for (int n = 0; n < 121; n++) {
            profile[n] = atAnchor(anchors, n);
            if (n > 0 && Math.abs(profile[n] - profile[n - 1]) > 1) return null;
        }
        return profile;
    }

    // Flat stretch from a to b at the wanted height, kept within one half-step per block of every door anchor.
    private static void segment(TreeMap<Integer, Integer> anchors,
        TreeMap<Integer, Integer> doors, int a, int b, int want, boolean even) {
        // A door anchor d blocks away allows ±d half-steps, so lo and hi bound every height
        // reachable from all doors.
        int lo = Integer.MIN_VALUE, hi = Integer.MAX_VALUE;
        for (var e : doors.entrySet()) {
            int k = e.getKey(), dist = k < a ? a - k : k > b ? k - b : 0;
            lo = Math.max(lo, e.getValue() - dist);
            hi = Math.min(hi, e.getValue() + dist);
        }
        // When the doors disagree, the wanted height is kept unchanged.
        int top = lo > hi ? want : Math.clamp(want, lo, hi);
        if (even) {
            // Rounds to a whole block and steps back inside the bounds when possible: 131 with hi
            // 131 becomes 132 and then 130.
            top = 2 * Math.round(top / 2f);
            if (top > hi && top - 2 >= lo) top -= 2;
            if (top < lo && top + 2 <= hi) top += 2;
        }
        anchors.put(a, top);
        anchors.put(b, top);
    }

    /**
     * x must lie between the smallest and the largest key, or an entry is null.
     */
    private static int atAnchor(TreeMap<Integer, Integer> anchors, int x) {
        var lo = anchors.floorEntry(x);
        var hi = anchors.ceilingEntry(x);
        return lo.getKey().equals(hi.getKey())
            ? lo.getValue()
            : interpolate(lo.getValue(), hi.getValue(), x - lo.getKey(), hi.getKey() - lo.getKey());
    }

    private static int interpolate(int start, int end, int step, int length) {
        // Rounds the fraction of the distance: start 130, end 136, step 2 of 6 gives 132.
        return start + Math.round((end - start) * ((float) step / length));
    }

    /**
     * Blocks from the street edge for each approach cell: on side 0 the cell at z 5 is step 1 and
     * z 0 is step 6, next to the terminal.
     */
    public static int approachStep(int side, int x, int z) {
        return switch (side) {
            case 0 -> 6 - z;
            case 1 -> z + 1;
            case 2 -> 6 - x;
            default -> x + 1;
        };
    }

    public static int halfTop(int floor, int exit, int step) {
        // Half-unit top after step thirds of the climb from floor to exit: floor 64, exit 67 and
        // step 2 give 130 + 2 = 132.
        return 2 * (floor + 1) + Math.round((exit - floor) * step / 3f);
    }
}
