package com.syrobex.murimcraft.village.seat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * A sect's seat, planned: the summit and terraces of its mountain ({@link Profile}), the halls
 * placed on the summit ({@link Module}), the features shaped around them (pools, steps, mounts and
 * peaks), its ring wall, and the garden and paving it wears. All offsets are blocks from the seat's
 * centre; heights are blocks above the seat's floor. +z is the front, where the stair comes down.
 */
public final class SeatPlan {

    /** What a feature is. */
    public enum Kind { MOUNT, POOL, STEPS, PEAK }

    /** The trees and crops of a seat. */
    public enum Garden { FROST, PLUM, BLOSSOM, WILLOW, PINE, CYPRESS, BAMBOO }

    /** The courtyard paving of a seat. */
    public enum Paving { BRICK, FLAGS, SNOW, MOSSY }

    /** A feature's outline. */
    public interface Shape {
        /** Distance from the outline, 0 or less inside it. */
        double outside(double x, double z);

        int centreX();

        int centreZ();
    }

    public record Circle(int cx, int cz, int r) implements Shape {
        @Override public double outside(double x, double z) {
            // A signed distance: negative inside the circle, zero on its rim.
            return Math.hypot(x - cx, z - cz) - r;
        }

        @Override public int centreX() { return cx; }

        @Override public int centreZ() { return cz; }
    }

    /** A ridge or a flight: a segment of half width {@code half}. */
    public record Line(int x0, int z0, int x1, int z1, int half) implements Shape {
        @Override public double outside(double x, double z) {
            double dx = x1 - x0, dz = z1 - z0;
            double dd = dx * dx + dz * dz;
            // The point is projected onto the segment and clamped to its ends. A zero-length
            // segment acts as a circle round its first end.
            double t = dd <= 0 ? 0 : Math.clamp(((x - x0) * dx + (z - z0) * dz) / dd, 0.0, 1.0);
            return Math.hypot(x - (x0 + dx * t), z - (z0 + dz * t)) - half;
        }

        /** How far along the segment the point lies, 0 to 1. */
        double along(double x, double z) {
            double dx = x1 - x0, dz = z1 - z0;
            double dd = dx * dx + dz * dz;
            return dd <= 0 ? 0 : Math.clamp(((x - x0) * dx + (z - z0) * dz) / dd, 0.0, 1.0);
        }

        /**
         * Integer division truncates toward zero, so an odd sum rounds toward 0. Example: (-40 +
         * 40) / 2 = 0, and (-3 + 0) / 2 = -1.
         */
        @Override public int centreX() { return (x0 + x1) / 2; }

        @Override public int centreZ() { return (z0 + z1) / 2; }
    }

    /**
     * A shaped feature. {@code height} is its top above the floor (a pool's water surface, the top
     * step of a flight); {@code slope} is how many blocks its flank runs out per block of drop.
     */
    public record Feature(Kind kind, Shape shape, int height, double slope) {

        /** Whether it raises ground above the hillside. */
        public boolean raises() {
            return kind == Kind.MOUNT || kind == Kind.PEAK;
        }

        /** Whether the column lies on its top, not on its flank. */
        public boolean top(int x, int z) {
            // Sampling at +0.5 measures from the column's centre, not its corner.
            return shape.outside(x + 0.5, z + 0.5) <= 0;
        }

        /** Whether the column at this lift is bare rock: a peak always, a mount high on its flank. */
        public boolean rock(int lift) {
            // && binds tighter than ||. A mount of height 14 is rock from lift 11 up.
            return kind == Kind.PEAK || kind == Kind.MOUNT && lift > height - 4;
        }

        /** Whether the rock stands sheer at this lift. */
        public boolean sheer(int lift) {
            // Integer halving: a peak of height 46 stands sheer above lift 23.
            return kind == Kind.PEAK && lift > height / 2;
        }

        /** Whether the flank is cut square: a ridge's long sides. */
        public boolean clip() {
            return kind == Kind.PEAK && shape instanceof Line;
        }

        /** How far from its centre a mount's flank runs out over a {@code drop} below the floor. */
        public double mountReach(int drop) {
            // A line counts as radius 0. Example: r 10, height 14, slope 1.4, drop 5 gives 10 + 19
            // * 1.4 = 36.6.
            double r = shape instanceof Circle c ? c.r() : 0;
            return r + (height + drop) * slope;
        }

        /** How far past its outline the flank runs out over a {@code drop} below the floor. */
        public double footReach(int drop) {
            // A pool's negative height counts as 0, and the reach is never under 2. Example: slope
            // 1.0, drop 3 gives 3.
            return Math.max(2.0, (Math.max(0, height) + drop) * slope);
        }

        /** The ground this feature gives a column, or MIN_VALUE where it does not reach. */
        int lift(int x, int z, int hillLift) {
            double out = shape.outside(x + 0.5, z + 0.5);
            return switch (kind) {
                case POOL -> out <= 0 ? height : Integer.MIN_VALUE;
                case STEPS -> {
                    // STEPS on a circle give nothing: a flight needs a line.
                    if (out > 0 || !(shape instanceof Line l)) yield Integer.MIN_VALUE;
                    // The flight falls from its top at the first end to the hillside at the other.
                    double t = l.along(x + 0.5, z + 0.5);
                    // The low end never rises above the top. Example: height 0, hillLift -8, t 0.5
                    // gives -4.
                    int low = Math.min(height, hillLift);
                    yield (int) Math.round(height + (low - height) * t);
                }
                case MOUNT, PEAK -> {
                    if (out <= 0) yield height;
                    // The slope is floored at 0.1 so a flat slope cannot divide by zero. Example:
                    // height 14, slope 1.4, out 7 gives 9. The flank counts only where it stands
                    // above the hillside, so it never digs.
                    int h = (int) Math.floor(height - out / Math.max(0.1, slope));
                    yield h > hillLift ? h : Integer.MIN_VALUE;
                }
            };
        }
    }

    /**
     * The ring wall round the summit: an ellipse {@code ax} by {@code az} blocks, {@code h} high,
     * open at the front for the gate.
     */
    public record Wall(int ax, int az, int h, boolean red) {

        /** Whether the column is wall. */
        public boolean at(int dx, int dz) {
            // The gate gap is 7 columns wide (dx -3 to 3) across the whole front half.
            if (dz > 0 && Math.abs(dx) <= 3) return false;
            // e is 1 on the ellipse, so r / e is the ellipse's own radius along this ray. The r >
            // 0 test keeps the centre, where e is 0, out.
            double e = Math.hypot(dx / (double) ax, dz / (double) az);
            double r = Math.hypot(dx, dz);
            // One block thick along the ellipse, measured along the column's own ray.
            return r > 0 && Math.abs(r - r / e) <= 0.75;
        }

        /** Whether the column is within {@code half} blocks of one of the four corner towers. */
        public boolean tower(int dx, int dz, int half) {
            // At a 45° parameter, (ax·√½, az·√½) lies on the ellipse. Example: ax 56 puts the
            // tower near x 39.6.
            double c = Math.sqrt(0.5);
            for (int sx : new int[]{1, -1}) {
                for (int sz : new int[]{1, -1}) {
                    double tx = sx * ax * c, tz = sz * az * c;
                    if (Math.abs(dx - tx) <= half && Math.abs(dz - tz) <= half) return true;
                }
            }
            return false;
        }

        /** The step that leads out of the wall from this column. */
        public int[] outward(int dx, int dz) {
            // This is the ellipse's outward normal, snapped to its larger axis. At the centre both
            // parts are 0 and the step is {0, 0}.
            double nx = dx / (double) (ax * ax), nz = dz / (double) (az * az);
            return Math.abs(nx) >= Math.abs(nz)
                    ? new int[]{(int) Math.signum(nx), 0} : new int[]{0, (int) Math.signum(nz)};
        }
    }

    /**
     * One hall placed on the seat: its footprint from ({@code x}, {@code z}) over {@code sx} by
     * {@code sz} blocks, standing {@code y} above the floor, its template turned by {@code rot}.
     */
    public record Module(String name, String template, int x, int y, int z, int sx, int sz, Rotation rot) {

        /** Where the template's corner goes so that it fills the footprint when turned. */
        public int originX() {
            // Turning pivots on the template corner, so a quarter or half turn moves the corner to
            // the far x edge. Example: x -46 and sx 17 give -30.
            return switch (rot) {
                case CLOCKWISE_90, CLOCKWISE_180 -> x + sx - 1;
                default -> x;
            };
        }

        public int originZ() {
            return switch (rot) {
                case CLOCKWISE_180, COUNTERCLOCKWISE_90 -> z + sz - 1;
                default -> z;
            };
        }

        /** A point of the template, as an offset from the seat's centre. */
        public int[] at(int tx, int tz) {
            return switch (rot) {
                // tx and tz start at 0, so turned points run back from the origin and stay inside
                // the footprint.
                case CLOCKWISE_90 -> new int[]{originX() - tz, originZ() + tx};
                case CLOCKWISE_180 -> new int[]{originX() - tx, originZ() - tz};
                case COUNTERCLOCKWISE_90 -> new int[]{originX() + tz, originZ() - tx};
                default -> new int[]{originX() + tx, originZ() + tz};
            };
        }

        public boolean contains(int dx, int dz) {
            // Half-open: the footprint covers x to x + sx - 1.
            return dx >= x && dx < x + sx && dz >= z && dz < z + sz;
        }

        /** Whether the column lies within {@code margin} blocks of the footprint. */
        public boolean near(int dx, int dz, int margin) {
            // Half-open like contains, widened by margin on every side.
            return dx >= x - margin && dx < x + sx + margin && dz >= z - margin && dz < z + sz + margin;
        }
    }

    /**
     * The mountain: a summit ellipse {@code ax} by {@code az}, {@code terraces} terraces of
     * {@code terraceH} blocks every {@code terraceW} ending {@code terraceEnd} out, then cliffs of
     * {@code cliffH} every {@code cliffEvery} blocks; {@code held} blocks past the summit stay the
     * sect's ground; the floor is at least {@code minFloor} and rises {@code riseMin} plus up to
     * {@code riseSpan} over the land.
     */
    public record Profile(int ax, int az, int terraces, int terraceH, int terraceW, int terraceEnd,
                          int cliffH, int cliffEvery, int held, int minFloor, int riseMin, int riseSpan) {
    }

    private final String sect;
    private final Profile profile;
    private final List<Module> modules;
    private final List<Feature> features;
    private final List<Wall> walls;
    private final Garden garden;
    private final Paving paving;
    private final boolean natural;
    private final double rugged;
    private final double warp;
    private final double soft;
    private final double fieldArc;
    private final int clear;
    private final int footMin;
    private final double axis;
    private final double steep;
    private final double steepAt;
    private final double hold;
    private final double holdAt;
    private final double holdWide;
    private final boolean holdBoth;
    private final int grove;
    private final int reach;

    private SeatPlan(String sect, Profile profile, List<Module> modules, List<Feature> features, List<Wall> walls,
                     Garden garden, Paving paving, boolean natural, double rugged, double warp, double soft,
                     double fieldArc, int clear, int footMin, double axis, double steep, double steepAt,
                     double hold, double holdAt, double holdWide, boolean holdBoth, int grove, int reach) {
        this.sect = sect;
        this.profile = profile;
        // The lists are copied into immutable ones, so the plan cannot be changed through the
        // lists its builder passed in.
        this.modules = List.copyOf(modules);
        this.features = List.copyOf(features);
        this.walls = List.copyOf(walls);
        this.garden = garden;
        this.paving = paving;
        this.natural = natural;
        this.rugged = rugged;
        this.warp = warp;
        this.soft = soft;
        this.fieldArc = fieldArc;
        this.clear = clear;
        this.footMin = footMin;
        this.axis = axis;
        this.steep = steep;
        this.steepAt = steepAt;
        this.hold = hold;
        this.holdAt = holdAt;
        this.holdWide = holdWide;
        this.holdBoth = holdBoth;
        this.grove = grove;
        this.reach = reach;
    }

    // ------------------------------------------------------------------ lookup

    private static final Map<String, SeatPlan> PLANS = plans();

    /** The plan of a sect; the first sect's for an unknown one. */
    public static SeatPlan of(String sect) {
        SeatPlan p = PLANS.get(sect);
        // The fallback is whichever sect comes first in SectSeatSites.SECTS.
        return p != null ? p : PLANS.get(SectSeatSites.SECTS.getFirst());
    }

    /** The plan of the sect at {@code index} in {@link SectSeatSites#SECTS}. */
    public static SeatPlan of(int index) {
        List<String> sects = SectSeatSites.SECTS;
        // floorMod wraps any index, so -1 picks the last sect.
        return of(sects.get(Math.floorMod(index, sects.size())));
    }

    public String sect() { return sect; }
    public Profile profile() { return profile; }
    public List<Module> modules() { return modules; }
    public List<Feature> features() { return features; }
    public Garden garden() { return garden; }
    public Paving paving() { return paving; }
    /** Whether the mountain keeps its natural shape rather than cut terraces. */
    public boolean natural() { return natural; }
    /** How broken the cliffs are, 0 to 1. */
    public double rugged() { return rugged; }
    /** How far the terrace lines wander, 0 for true ellipses. */
    public double warp() { return warp; }
    /** How much the cliffs are softened into slopes, 0 to 1. */
    public double soft() { return soft; }
    /** The arc of the terraces, in radians about the front, that is farmed. */
    public double fieldArc() { return fieldArc; }
    /** Headroom kept over the highest ground of the summit. */
    public int clear() { return clear; }
    /** A floor the seat never stands below; 0 for none. */
    public int footMin() { return footMin; }
    /** How much the mountain is drawn out along its axis, 0 to 1. */
    public double axis() { return axis; }
    /** How much steeper one side is, and which way it faces (radians, 0 east, pi/2 south). */
    public double steep() { return steep; }
    public double steepAt() { return steepAt; }
    /** How far the mountain is held out on one side, which way, how wide, and whether both ways. */
    public double hold() { return hold; }
    public double holdAt() { return holdAt; }
    public double holdWide() { return holdWide; }
    public boolean holdBoth() { return holdBoth; }
    /** Spacing of the garden's trees. */
    public int grove() { return grove; }
    /** How far the sect's ground reaches at the least. */
    public int reach() { return reach; }

    /** The hall of that name, or null. */
    public @Nullable Module module(String name) {
        for (Module m : modules) if (m.name().equals(name)) return m;
        return null;
    }

    /** The hall standing on the column, or null. */
    public @Nullable Module at(int dx, int dz) {
        // Where footprints overlap, the first hall in list order wins.
        for (Module m : modules) if (m.contains(dx, dz)) return m;
        return null;
    }

    /** The feature reaching the column, or null. */
    public @Nullable Feature feature(int dx, int dz, int hillLift) {
        // List order decides between overlapping features, the same order lift uses.
        for (Feature f : features) if (f.lift(dx, dz, hillLift) != Integer.MIN_VALUE) return f;
        return null;
    }

    /** Whether a feature stands behind the summit. */
    public boolean behind(Feature f) {
        // A centre past the summit ellipse's back edge. Example: mount_hua's ridge centres at z
        // -95, beyond -52.
        return f.shape().centreZ() < -profile.az();
    }

    /** The wall on the column, or null. */
    public @Nullable Wall wall(int dx, int dz) {
        for (Wall w : walls) if (w.at(dx, dz)) return w;
        return null;
    }

    /**
     * The planned ground's rise above the floor: a hall's pad, else a feature's ground, else
     * Integer.MIN_VALUE where the plan leaves the hillside ({@code hillLift}) as it is.
     */
    public int lift(int dx, int dz, int hillLift) {
        Module m = at(dx, dz);
        // A hall's pad outranks any feature on the same column.
        if (m != null) return m.y();
        for (Feature f : features) {
            int l = f.lift(dx, dz, hillLift);
            if (l != Integer.MIN_VALUE) return l;
        }
        return Integer.MIN_VALUE;
    }

    /** How far the seat's grounds reach from its centre. */
    public int groundReach() {
        // Example: mount_hua gives max(58, 52) + 36 + 14 = 108, so its reach of 120 wins.
        return Math.max(Math.max(profile.ax(), profile.az()) + profile.terraceEnd() + profile.held(), reach);
    }

    /** Whether the column lies on the seat's grounds. */
    public boolean holds(int dx, int dz) {
        double ax = profile.ax() + profile.terraceEnd() + profile.held();
        double az = profile.az() + profile.terraceEnd() + profile.held();
        // An elliptical test that ignores reach, so groundReach can extend past what holds
        // accepts.
        return (dx * dx) / (ax * ax) + (dz * dz) / (az * az) <= 1.0;
    }

    // ------------------------------------------------------------------ the plans

    private static Map<String, SeatPlan> plans() {
        // Map.copyOf keeps no insertion order, so the plans are found only by key.
        Map<String, SeatPlan> out = new java.util.LinkedHashMap<>();
        // Profile runs ax, az, terraces, terraceH, terraceW, terraceEnd, cliffH, cliffEvery, held,
        // minFloor, riseMin, riseSpan. After paving come natural, rugged, warp, soft, fieldArc,
        // clear, footMin, axis, steep, steepAt, hold, holdAt, holdWide, holdBoth, grove, reach.
        out.put("mount_hua", new SeatPlan("mount_hua", new Profile(58, 52, 4, 6, 9, 36, 10, 7, 14, 96, 40, 30),
                halls("mount_hua", 0), List.of(
                        new Feature(Kind.POOL, new Circle(0, 30, 6), -1, 1.0),
                        new Feature(Kind.PEAK, new Line(-40, -90, 40, -100, 10), 46, 0.6)),
                List.of(new Wall(56, 50, 6, false)), Garden.PLUM, Paving.FLAGS,
                false, 0.6, 0.3, 0.2, Math.PI / 2, 12, 0, 0.2, 0.5, Math.PI / 2, 0, 0, 0, false, 9, 120));
        out.put("shaolin", new SeatPlan("shaolin", new Profile(62, 54, 3, 5, 10, 30, 8, 8, 16, 80, 24, 24),
                halls("shaolin", 0), List.of(
                        new Feature(Kind.STEPS, new Line(0, 54, 0, 70, 3), 0, 1.0),
                        new Feature(Kind.MOUNT, new Circle(-70, -40, 10), 14, 1.4)),
                List.of(new Wall(60, 52, 7, true)), Garden.PINE, Paving.BRICK,
                false, 0.2, 0.2, 0.5, Math.PI / 3, 10, 0, 0.0, 0.0, 0, 0.4, -Math.PI / 2, 0, true, 11, 110));
        out.put("wudang", new SeatPlan("wudang", new Profile(56, 56, 5, 5, 8, 40, 9, 7, 12, 90, 36, 32),
                halls("wudang", 0), List.of(
                        new Feature(Kind.POOL, new Circle(0, 28, 5), -1, 1.0),
                        new Feature(Kind.PEAK, new Circle(0, -96, 14), 52, 0.5)),
                List.of(new Wall(54, 54, 6, true)), Garden.CYPRESS, Paving.FLAGS,
                false, 0.4, 0.5, 0.3, Math.PI / 2, 14, 0, 0.3, 0.3, -Math.PI / 2, 0, 0, 0, false, 10, 120));
        out.put("namgung", new SeatPlan("namgung", new Profile(64, 56, 2, 4, 12, 24, 6, 9, 18, 72, 16, 16),
                halls("namgung", 0), List.of(
                        new Feature(Kind.POOL, new Circle(-28, 26, 7), -1, 1.0)),
                List.of(new Wall(62, 54, 6, false)), Garden.WILLOW, Paving.BRICK,
                false, 0.1, 0.1, 0.6, Math.PI * 2 / 3, 8, 0, 0.5, 0.0, 0, 0, 0, 0, false, 8, 100));
        out.put("emei", new SeatPlan("emei", new Profile(54, 50, 4, 6, 8, 32, 11, 6, 12, 100, 44, 30),
                halls("emei", 0), List.of(
                        new Feature(Kind.PEAK, new Circle(50, -80, 12), 50, 0.5),
                        new Feature(Kind.STEPS, new Line(0, 50, 0, 64, 3), 0, 1.0)),
                List.of(new Wall(52, 48, 5, false)), Garden.BAMBOO, Paving.MOSSY,
                true, 0.7, 0.6, 0.2, Math.PI / 2, 14, 0, 0.2, 0.6, 0, 0.5, Math.PI, 0.3, false, 7, 115));
        out.put("qingcheng", new SeatPlan("qingcheng", new Profile(52, 52, 5, 5, 7, 35, 9, 7, 12, 88, 34, 28),
                halls("qingcheng", 0), List.of(
                        new Feature(Kind.POOL, new Circle(0, 28, 5), -1, 1.0),
                        new Feature(Kind.MOUNT, new Circle(60, 10, 9), 16, 1.2)),
                List.of(new Wall(50, 50, 5, false)), Garden.CYPRESS, Paving.MOSSY,
                true, 0.5, 0.4, 0.4, Math.PI / 2, 12, 0, 0.1, 0.2, Math.PI / 4, 0.4, -Math.PI / 2, 0.2, false, 8, 110));
        out.put("kunlun", new SeatPlan("kunlun", new Profile(56, 50, 3, 7, 9, 27, 12, 6, 14, 120, 48, 36),
                halls("kunlun", 0), List.of(
                        new Feature(Kind.PEAK, new Line(-50, -84, 50, -84, 12), 60, 0.5),
                        new Feature(Kind.PEAK, new Circle(-80, -20, 10), 40, 0.6)),
                List.of(new Wall(54, 48, 6, false)), Garden.FROST, Paving.SNOW,
                true, 0.8, 0.3, 0.1, Math.PI / 3, 16, 110, 0.4, 0.7, -Math.PI / 2, 0.5, Math.PI / 2, 0.4, true, 12, 125));
        return Map.copyOf(out);
    }

    /**
     * The seven halls every seat holds ({@link SeatLayout#REQUIRED}) and its wall cell, laid out on
     * the summit: the main hall at the back, library and alchemy to the sides, smithy and market
     * forward, the quest hall beside the gatehouse at the front.
     */
    private static List<Module> halls(String sect, int y) {
        List<Module> out = new ArrayList<>();
        // sx and sz are the footprint in world axes, already turned. The main hall covers x -15 to
        // 15 and z -44 to -22.
        out.add(hall(sect, "main_hall", -15, y, -44, 31, 23, Rotation.NONE));
        out.add(hall(sect, "library", -46, y, -22, 17, 15, Rotation.CLOCKWISE_90));
        out.add(hall(sect, "alchemy", 30, y, -22, 15, 13, Rotation.COUNTERCLOCKWISE_90));
        out.add(hall(sect, "smithy", 30, y, 2, 15, 13, Rotation.COUNTERCLOCKWISE_90));
        out.add(hall(sect, "market", -44, y, 2, 21, 15, Rotation.CLOCKWISE_90));
        out.add(hall(sect, "quest_hall", 8, y, 18, 23, 17, Rotation.NONE));
        out.add(hall(sect, "gatehouse", -7, y, 38, 15, 9, Rotation.NONE));
        out.add(hall(sect, "wall_cell", -30, y, 22, 9, 9, Rotation.NONE));
        return out;
    }

    private static Module hall(String sect, String name, int x, int y, int z, int sx, int sz, Rotation rot) {
        // The template is named sect/hall, so each sect needs its own set.
        return new Module(name, sect + "/" + name, x, y, z, sx, sz, rot);
    }
}
