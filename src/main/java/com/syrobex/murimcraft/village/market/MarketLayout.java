package com.syrobex.murimcraft.village.market;

import java.util.List;

/**
 * Plan of an underground market: where the shaft and surface platform sit,
 * the floor height, and the chambers and tunnels carved below. No world access.
 *
 * <p>Open space is the union of the ellipsoidal chambers and the tunnel
 * segments; the skin is a rock shell around it.
 */
public record MarketLayout(
        int shaftX,
        int shaftZ,
        int surface,
        int floor,
        List<int[]> chambers,   // {cx, cz, rx, rz, ry} centre and radii of each chamber
        List<int[]> tunnels     // {ax, az, bx, bz} horizontal segments
) {

    /** Floor sits this far below the surface. */
    public static final int DEPTH = 34;
    /** Limits for the floor height. */
    public static final int MIN_FLOOR = -40;
    public static final int MAX_FLOOR = 30;

    /** Half-width of the shaft, walls included. */
    public static final int SHAFT = 2;
    /** Half-width of the surface platform (9x9). */
    public static final int PLATFORM = 4;
    /** Half-width of connecting tunnels. */
    public static final int TUNNEL = 2;
    /** Height of tunnels above the floor. */
    public static final int TUNNEL_HEIGHT = 5;
    /** 3x3 ring around the shaft cell, clockwise from north-west. */
    public static final int[][] RING = {
            {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
    /** Furthest the cave reaches from the shaft along x or z. */
    public static final int REACH = 64;

    public static MarketLayout plan(int x, int z, int surface, int minY, net.minecraft.util.RandomSource random) {
        // DEPTH below the surface, clamped to the floor limits and kept at
        // least 12 above the world bottom.
        int floor = Math.clamp(surface - DEPTH, Math.max(MIN_FLOOR, minY + 12), MAX_FLOOR);

        // The hall lies off the shaft in one of the four horizontal directions.
        int dir = random.nextInt(4);
        int dx = dir == 0 ? 1 : dir == 2 ? -1 : 0;
        int dz = dir == 1 ? 1 : dir == 3 ? -1 : 0;
        // Hall radii; the longer one follows the direction away from the shaft.
        int hallRx = 15 + random.nextInt(4), hallRz = 10 + random.nextInt(3);
        if (dz != 0) {
            // Swapping keeps the longer radius on the axis leading away from the shaft.
            int t = hallRx; hallRx = hallRz; hallRz = t;
        }

        // Hall centre lies beyond the shaft, joined to it by a tunnel.
        int hcx = x + dx * (hallRx + 8), hcz = z + dz * (hallRz + 8);

        List<int[]> chambers = new java.util.ArrayList<>();
        List<int[]> tunnels = new java.util.ArrayList<>();
        chambers.add(new int[]{hcx, hcz, hallRx, hallRz, 10});
        tunnels.add(new int[]{x, z, hcx, hcz});

        // One side chamber to each side of the hall and one beyond its far end,
        // each joined to the hall by a tunnel.
        int[][] sides = {{-dz, dx}, {dz, -dx}, {dx, dz}};
        for (int[] s : sides) {
            int r = 7 + random.nextInt(4);
            // Beyond the far end clear the long radius; to the sides, the short radius plus a margin.
            int dist = (s[0] == dx && s[1] == dz ? Math.max(hallRx, hallRz) : Math.min(hallRx, hallRz) + 4)
                    + r + 6 + random.nextInt(4);
            // The jitter of -3..3 only applies across the direction of travel, since the abs term
            // is zero along it.
            int cx = hcx + s[0] * dist + random.nextInt(7) - 3 * Math.abs(s[1]);
            int cz = hcz + s[1] * dist + random.nextInt(7) - 3 * Math.abs(s[0]);
            // Keep the chamber, with its wobble and skin, within reach of the shaft.
            int fit = REACH - (int) Math.ceil(r * 1.09 + 1.5);
            cx = Math.clamp(cx, x - fit, x + fit);
            cz = Math.clamp(cz, z - fit, z + fit);
            chambers.add(new int[]{cx, cz, r, r - random.nextInt(2), 6 + random.nextInt(2)});
            tunnels.add(new int[]{hcx, hcz, cx, cz});
        }

        return new MarketLayout(x, z, surface, floor, List.copyOf(chambers), List.copyOf(tunnels));
    }

    public int[] hall() {
        return chambers.getFirst();
    }

    /** Hash noise in [0,1). */
    static double noise(int x, int y, int z) {
        // Multiplying by odd constants and xor-shifting mixes the coordinates; the top 53 bits
        // give a double in [0,1).
        long h = x * -7046029254386353131L ^ y * 7146057691288625177L ^ z * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1p-53;
    }

    /** Trilinear interpolation of {@link #noise} on a lattice with the given cell size. */
    static double smooth(int x, int y, int z, int cell) {
        int x0 = Math.floorDiv(x, cell), y0 = Math.floorDiv(y, cell), z0 = Math.floorDiv(z, cell);
        // floorDiv keeps fractions in [0,1) for negative coordinates too.
        double fx = (double) (x - x0 * cell) / cell;
        double fy = (double) (y - y0 * cell) / cell;
        double fz = (double) (z - z0 * cell) / cell;
        double v = 0;
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) for (int k = 0; k < 2; k++) {
            v += noise(x0 + i, y0 + j, z0 + k)
                    * (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy) * (k == 0 ? 1 - fz : fz);
        }
        return v;
    }

    /**
     * Open-space measure: above 1 inside a chamber or tunnel, rising towards 2
     * at its centre, and 0 outside them or at and below the floor.
     *
     * @param grow extra radius in blocks added to every chamber and tunnel
     */
    public double openness(int x, int y, int z, double grow) {
        if (y <= floor) return 0;
        int up = y - floor;
        double best = 0;
        for (int[] c : chambers) {
            // Radii vary by up to about 9% so the walls look rough.
            double wobble = 1 + 0.18 * (smooth(x, y, z, 6) - 0.5);
            double rx = c[2] * wobble + grow, rz = c[3] * wobble + grow, ry = c[4] * wobble + grow;
            double nx = (x - c[0]) / rx, nz = (z - c[1]) / rz, ny = up / ry;
            double e = nx * nx + nz * nz + ny * ny;
            // Overlapping shapes take the highest value, not a sum, so the measure stays below 2.
            if (e < 1) best = Math.max(best, 1 + (1 - e));
        }
        for (int[] t : tunnels) {
            double ax = t[0], az = t[1];
            double bx = t[2] - ax, bz = t[3] - az;
            double len2 = bx * bx + bz * bz;
            // A zero-length tunnel is treated as a point at its start.
            double u = len2 == 0 ? 0 : Math.clamp(((x - ax) * bx + (z - az) * bz) / len2, 0, 1);
            double px = ax + bx * u - x, pz = az + bz * u - z;
            double side = Math.sqrt(px * px + pz * pz) / (TUNNEL + 0.5 + grow);
            double top = up / (TUNNEL_HEIGHT + grow);
            // Tunnels are boxes in height: flat roof at TUNNEL_HEIGHT, round sides of radius
            // TUNNEL + 0.5.
            double e = Math.max(side, top);
            if (e < 1) best = Math.max(best, 1 + (1 - e));
        }
        return best;
    }

    public boolean open(int x, int y, int z) {
        return openness(x, y, z, 0) > 1;
    }

    /** Shell of rock about 1.5 blocks thick around the open space. */
    public boolean skin(int x, int y, int z) {
        // Because grow raises every radius, the skin is the band between the open space and a
        // shell 1.5 blocks out.
        return !open(x, y, z) && openness(x, y, z, 1.5) > 1;
    }

    /** Walkable floor cell. The shaft is not floor. */
    public boolean floorAt(int x, int z) {
        return open(x, floor + 1, z) && !inShaft(x, z);
    }

    public boolean inShaft(int x, int z) {
        return Math.abs(x - shaftX) <= SHAFT && Math.abs(z - shaftZ) <= SHAFT;
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} around the platform and chambers,
     * clamped to {@link #REACH} of the shaft. */
    public int[] bounds() {
        int x0 = shaftX - PLATFORM - TUNNEL, x1 = shaftX + PLATFORM + TUNNEL;
        int z0 = shaftZ - PLATFORM - TUNNEL, z1 = shaftZ + PLATFORM + TUNNEL;
        for (int[] c : chambers) {
            x0 = Math.min(x0, c[0] - c[2] - 4);
            x1 = Math.max(x1, c[0] + c[2] + 4);
            z0 = Math.min(z0, c[1] - c[3] - 4);
            z1 = Math.max(z1, c[1] + c[3] + 4);
        }
        x0 = Math.max(x0, shaftX - REACH);
        x1 = Math.min(x1, shaftX + REACH);
        z0 = Math.max(z0, shaftZ - REACH);
        z1 = Math.min(z1, shaftZ + REACH);
        // The box spans two below the floor for the bed and ten above the surface for the arch and
        // clearing.
        return new int[]{x0, floor - 2, z0, x1, surface + 10, z1};
    }
}
