package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * City plan constants and the build directives derived from a plan.
 *
 * <p>Every position here is relative to the plan's origin, which sits {@link #CENTRE}
 * blocks west and north of the city centre.
 */
public final class CityLayout {

    /** The smallest wall ring radius. */
    public static final int MIN_RADIUS = 176;
    /** The largest wall ring radius. */
    public static final int MAX_RADIUS = 208;

    /** Footprint centre, relative to the origin. */
    public static final int CENTRE = 208;

    /** The footprint's side: two of the largest radius plus the centre column. */
    public static final int SIZE = 2 * MAX_RADIUS + 1;

    /** Intra-city road width. */
    public static final int ROAD = 9;

    /** The gate ramp's width across its run. */
    public static final int ONGSEONG = 21;

    public static final int ONGSEONG_DEPTH = 10;

    /** Outward directions, indexed by gate side. */
    public static final int[][] OUTWARD = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};

    /** The side of one fabric tile. */
    public static final int TILE = 16;

    /** The west (or north) edge of a gate ramp, centred on the footprint's axis. */
    public static int ongseongX() {
        return CENTRE - ONGSEONG / 2; // 198
    }

    /** The wall face's coordinate on the given side: beyond the centre for sides 0 and 2, before it otherwise. */
    public static int face(int radius, int side) {
        return side == 0 || side == 2 ? CENTRE + radius : CENTRE - radius;
    }

    private CityLayout() {}

    /** One city's plan: its origin, floor heights, gate ramps, lots and wall radius. */
    public record Plan(
            int originX, int originZ,
            int[] floors,      // all entries share one anchored height
            List<Ramp> ramps,
            int[] lots,
            int radius) {

        public int worldX(int x) { return originX + x; }

        public int worldZ(int z) { return originZ + z; }

        /** The footprint's module group name. */
        public String group() { return "city-" + originX + "-" + originZ; }

        /** The anchored height. */
        public int floor() { return floors[0]; }
    }

    /** A gate's ramp: its gate side and the top height of each step along its run. */
    public record Ramp(int gate, int[] tops) {}

    /** One build directive. */
    public record Spec(String kind, String name, int x, int z, int w, int d, int rot, int floor,int a,int b) {}

    /** A module's size and anchor. */
    public record Module(int sx,int sy,int sz,int ax,int az) {}
    
    /**
     * The plan for a city centred at {@code (centreX, centreZ)}: one ramp per gate side, and
     * an origin placing the footprint's centre on the given centre.
     */
    public static Plan plan(int centreX, int centreZ, int floor, int radius) {
        ArrayList<Ramp> ramps = new ArrayList<>(4);
        int[] tops = new int[ONGSEONG_DEPTH];
        // Every ramp step shares the same top, which is twice the floor plus 2.
        Arrays.fill(tops,2 * floor+2);
        // Each ramp is given its own copy of the array, so changing one ramp's tops cannot affect
        // another.
        for (int g = 0; g < 4; g++)ramps.add(new Ramp(g, tops.clone()));
        return new Plan(centreX - CENTRE, centreZ - CENTRE,
                new int[]{floor, floor,floor},
                List.copyOf(ramps), new int[0],radius);
    }
    
    public static List<int[]> gatePorts(Plan plan) {
        List<int[]> out = new ArrayList<>();
        for (Ramp ramp : plan.ramps()) {
            int g = ramp.gate();
            int[] dir = OUTWARD[g];
            // The port lies two blocks beyond the end of the ramp.
            int reach = ramp.tops().length + 2;
            int sx = CityLayout.CENTRE + dir[0] * plan.radius();
            int sz = CityLayout.CENTRE + dir[1] * plan.radius();
            out.add(new int[]{plan.worldX(sx + dir[0] * reach), plan.worldZ(sz + dir[1] * reach)});
        }
        return out;
    }
    
    /**
     * The build directives of a plan: the hub, one fabric tile per {@link #TILE}-square
     * cell that holds city ground, the layout's own specs, and one ramp per gate.
     */
    public static List<Spec> specs(Plan plan, Map<String, Module> modules) {
        return specs(plan, modules, 0, CityStyle.CULT);
    }

    public static List<Spec> specs(Plan plan, Map<String, Module> modules, long worldSeed) {
        return specs(plan, modules, worldSeed, CityStyle.CULT);
    }

    public static List<Spec> specs(Plan plan, Map<String, Module> modules, long worldSeed, CityStyle style) {
        ArrayList<Spec> out = new ArrayList<>();
        int f = plan.floor(); // every run shares one floor
        out.add(new Spec("ground", "hub", CENTRE, CENTRE, 1, 1, 0, f,0,3));
        CityPlanner.Layout layout = CityPlanner.of(worldSeed, plan, modules, style);
        // The scan starts at −40, 40 blocks before the origin, which puts tile centres every 16
        // blocks. It ends at 453, the same outer bound the index uses.
        int lo = Math.floorDiv(-44, TILE) * TILE + TILE / 2;
        int hi = 453;
        for (int z = lo; z < hi; z += TILE) {
            for (int x = lo; x < hi; x += TILE) {
                int w = Math.min(TILE, hi - x);
                int d = Math.min(TILE, hi - z);
                int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
                int x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
                for (int zz = z; zz < z + d; zz++) {
                    for (int xx = x; xx < x + w; xx++) {
                        if (layout.at(xx, zz) != 0) {
                            x0 = Math.min(x0, xx);
                            z0 = Math.min(z0, zz);
                            x1 = Math.max(x1, xx);
                            z1 = Math.max(z1, zz);
                        }
                    }
                }
                // If a tile has no city column, x1 stays at MIN_VALUE and no spec is emitted.
                // Otherwise the spec is the tight box around that tile's city columns.
                if (x1 >= x0) {
                    out.add(new Spec("fabric", "tile", x0, z0, x1 - x0 + 1, z1 - z0 + 1, 0, f,0,0));
                }
            }
        }
        out.addAll(layout.specs());
        // One gate ramp per side, laid just outside the wall on that side.
        for (Ramp ramp : plan.ramps()) {
            int n = ramp.tops().length;
            int g = ramp.gate();           
            // east is one block past the wall face, and ramps on sides 1 and 3 end just before the
            // west face, n steps long.
            int ox = ongseongX(), west = CENTRE - plan.radius(), east = CENTRE + plan.radius() + 1;
            Spec spec = switch (g) {
                case 0 -> new Spec("ramp", "ramp0", ox, east, ONGSEONG, n, 0, f,g,0);               
                case 1 -> new Spec("ramp", "ramp1", west-n, ox,n, ONGSEONG, 0, f,g,0);
                case 2 -> new Spec("ramp", "ramp2", east, ox, n, ONGSEONG, 0, f,g,0);
                default -> new Spec("ramp", "ramp3", ox, west-n, ONGSEONG, n, 0, f,g,0);
            };
            out.add(spec);
        }
        return out;
    }
    /**
     * Placement origin for a module's pivot: the spec's min corner, shifted by the
     * module's size according to the spec's quarter-turns.
     */
    public static int[] pivot(Spec spec, Module m) {
        return switch (spec.rot()) {
            // The x and z sizes swap on odd quarter-turns, so the pivot moves to the corner that
            // the rotated module keeps fixed.
            case 1 -> new int[]{spec.x() + m.sz() - 1, spec.z()};
            case 2 -> new int[]{spec.x() + m.sx() - 1, spec.z() + m.sz() - 1};
            case 3 -> new int[]{spec.x(), spec.z() + m.sx() - 1};
            default -> new int[]{spec.x(), spec.z()};
        };
    }
}
