package com.syrobex.murimcraft.world.geo;

/**
 * The outer realms: seven palaces and cults set on a ring around the world
 * centre, plus Tianshan, the Heavenly Demon Cult, on the divine mountain. Also
 * the open waste that lies past the painted edge of the world.
 *
 * <p>A realm's reach is its base radius bent by angular and positional noise.
 * Tianshan's reach is further widened so that it takes in the ground around
 * each Supreme Master's seat.
 */
public final class OuterRealm {

    private OuterRealm() {}

    /** Mean distance of the ring of realm centres from the world origin. */
    public static final int BAND = WorldScale.of(11000);
    /** Mean radius at which the open waste takes over; wobbled by noise. */
    public static final int SOFT_EDGE = WorldScale.of(12000);

    /** The realm indices. */
    public static final int ICE       = 0;
    public static final int SHADOW    = 1;
    public static final int EAST_SEA  = 2;
    public static final int SERPENT   = 3;
    public static final int BEAST     = 4;
    public static final int BLOOD     = 5;
    public static final int BUDALA    = 6;
    /** Tianshan, the Heavenly Demon Cult, centred on the divine mountain. */
    public static final int TIANSHAN  = 7;
    public static final int COUNT     = 8;

    /** Base reach of Tianshan, and of every other realm. */
    public static final int TIANSHAN_RADIUS = WorldScale.of(1600);
    public static final int REALM_RADIUS      = WorldScale.of(750);

    /** Distance from a Supreme Master's seat that Tianshan's reach is widened to cover. */
    public static final int SUPREME_HOLD = 700;

    /** Display names, the formal label. */
    private static final String[] NAMES = {
        "Northern Sea Ice Palace", "Shadow Cult", "Eastern Sea Palace",
        "Poison Serpent Cult", "Southern Beast Palace", "Blood Cult",
        "Budala Palace", "Heavenly Demon Cult"
    };

    /** Short labels for the minimap, by realm index. */
    public static final String[] SHORT = {
        "Ice Palace", "Shadow Cult", "Eastern Sea", "Serpent Cult", "Beast Palace",
        "Blood Cult", "Budala", "Tianshan"
    };

    /** The realm's signature colour, by realm index. */
    public static final int[] COLOUR = {
        0xC5D5E0, // ICE
        0x8A93A0, // SHADOW
        0x3E7388, // EAST_SEA
        0x5A6B48, // SERPENT
        0xC2B06A, // BEAST
        0xC4A06A, // BLOOD
        0xB7A48A, // BUDALA
        0xE4EAF0, // TIANSHAN
    };

    /** The climate of each realm: five channels per realm, by realm index. */
    private static final double[][] CLIMATE = {
        { -0.72, -0.40,  0.62, -0.82,  0.67 },   // ICE
        { -0.55, -0.40,  0.18,  0.25,  0.33 },   // SHADOW
        {  0.10,  0.00, -0.30,  0.25,  0.33 },   // EAST_SEA
        {  0.05,  0.00,  0.18,  0.80, -0.33 },   // SERPENT
        {  0.40, -0.20,  0.18,  0.25,  0.33 },   // BEAST
        {  0.80, -0.50,  0.18,  0.25,  0.33 },   // BLOOD
        { -0.72, -0.40,  0.62, -0.82,  0.67 },   // BUDALA
        { -0.72, -0.05,  0.62, -0.82,  0.67 },   // TIANSHAN
    };

    /** The open-waste kinds. */
    public static final int WASTE_SAND        = 0;
    public static final int WASTE_BADLANDS    = 1;
    public static final int WASTE_ERODED      = 2;
    public static final int WASTE_GRAVEL      = 3;
    public static final int WASTE_SALT        = 4;
    public static final int WASTE_SEA         = 5;

    /** The climate of each open-waste kind, in the same five channels as {@link #CLIMATE}. */
    private static final double[][] WASTE = {
        {  0.80, -0.55,  0.50, -0.30,  0.33 },   // SAND
        {  0.80,  0.00,  0.55, -0.30,  0.33 },   // BADLANDS
        {  0.80, -0.80,  0.55, -0.30,  0.33 },   // ERODED
        { -0.20, -0.70,  0.40,  0.50,  0.33 },   // GRAVEL
        {  0.80, -0.55,  0.50, -0.30,  0.33 },   // SALT
        {  0.10, -0.40, -0.35,  0.25,  0.33 },   // SEA
    };

    // Realm centres sit a quarter turn apart, starting due north, pushed
    // radially and sideways by seed noise.
    private static final double BAND_START = -Math.PI / 2, BAND_STEP = Math.PI / 4;
    private static final double BAND_RADIAL = WorldScale.of(500.0), BAND_TANGENT = WorldScale.of(400.0);

    /**
     * BAND_STEP is an eighth of a turn, so the seven ring realms take indices 0..6 at 45° apart
     * from due north and one slot of the eight is left empty; Tianshan never uses its band angle.
     */
    private static double bandAngle(int band) { return BAND_START + band * BAND_STEP; }

    /** The screen name of a realm. */
    public static String name(int realm) { return NAMES[realm]; }

    /** The base reach of a realm: Tianshan has its own, the others share {@code REALM_RADIUS}. */
    public static int radius(int realm) {
        return realm == TIANSHAN ? TIANSHAN_RADIUS : REALM_RADIUS;
    }

    public static int centerX(long s, int realm) {
        if (realm == TIANSHAN)              return Geography.anchorX(s, Anchor.DIVINE_MOUNTAIN);
        return (int) Math.round(centre(s, realm)[0]);
    }
    public static int centerZ(long s, int realm) {
        if (realm == TIANSHAN)              return Geography.anchorZ(s, Anchor.DIVINE_MOUNTAIN);
        return (int) Math.round(centre(s, realm)[1]);
    }

    /** A ring realm's centre: its band angle, pushed out radially and sideways by seed noise. */
    private static double[] centre(long s, int realm) {
        double ang = bandAngle(realm);
        // Each realm gets its own hash from the seed; the radial push uses the low bits and the
        // sideways push the bits from 20 up, so the two offsets differ for one realm.
        long h = Geography.mix(s, 2017 + realm * 31L);
        // unit() minus 0.5 spans ±BAND_RADIAL/2, so a centre's distance from the origin stays
        // within BAND ± BAND_RADIAL/2.
        double dr = (Geography.unit(h) - 0.5) * BAND_RADIAL;
        double dt = (Geography.unit(h >>> 20) - 0.5) * BAND_TANGENT;
        double r = BAND + dr;
        // Rotates the (radial, tangent) offset by the band angle, so dt moves the centre along the
        // ring rather than toward the origin.
        return new double[] {
            Math.cos(ang) * r - Math.sin(ang) * dt,
            Math.sin(ang) * r + Math.cos(ang) * dt };
    }

    /**
     * The realm whose reach covers a column, the nearest centre winning where
     * several do, or {@code -1} where none does.
     */
    public static int cover(long seed, int x, int z) {
        // Centres are cached per seed, so repeated calls for one seed skip recomputing all eight
        // centres.
        Centres c = centres(seed);
        double r = Math.hypot(x, z);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < COUNT; i++) {
            // Positive radial means the column lies farther from the origin than the realm centre,
            // which selects the outward noise amplitude.
            double radial = r - c.len[i];
            // cheap radial rejection before the noised reach
            if (Math.abs(radial) <= c.maxReach(i, radial) + 1.0) {
                int cx = c.x[i];
                int cz = c.z[i];
                double d = Math.hypot((double) x - cx, (double) z - cz);
                // Strict < keeps the lower index when two centres are equally near.
                if (d <= reach(seed, i, x, z, cx, cz, radial) && d < bestD) {
                    best = i;
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** How fully a realm covers a column: 1 well inside, fading smoothly to 0 at its reach. */
    public static double coverWeight(long seed, int x, int z, int realm) {
        // Accepts the -1 from cover() directly, giving no weight.
        if (realm < 0) {
            return 0.0;
        }
        int cx = centerX(seed, realm);
        int cz = centerZ(seed, realm);
        double d = Math.hypot((double) x - cx, (double) z - cz);
        double edge = reach(seed, realm, x, z, cx, cz);
        // For example, with edge 900 the weight is 1 out to 620, then falls by smoothstep: at d =
        // 760, t = 0.5 gives 0.5.
        double fade = 280.0;
        if (d >= edge) {
            return 0.0;
        }
        if (d <= edge - fade) {
            return 1.0;
        }
        double t = (edge - d) / fade;
        return t * t * (3.0 - 2.0 * t);
    }

    private static double reach(long s, int realm, int x, int z, int cx, int cz) {
        // Derives radial the same way cover() does, from the centre's distance to the origin, so
        // both agree on the reach.
        return reach(s, realm, x, z, cx, cz, Math.hypot(x, z) - Math.hypot(cx, cz));
    }

    /**
     * A realm's reach at a column, given the column's distance from the origin
     * relative to the realm centre's ({@code radial}).
     */
    private static double reach(long s, int realm, int x, int z, int cx, int cz, double radial) {
        double edge = radius(realm) + lobes(s, realm, x, z, cx, cz) * amp(realm, radial);
        return realm == TIANSHAN ? holdSupremes(s, x, z, cx, cz, edge) : edge;
    }

    /** The positional scale of the reach noise. */
    private static final double REACH_NOISE = WorldScale.of(900.0);

    /** Reach noise in [-0.5, 0.5]: angular lobes around the centre plus positional noise. */
    private static double lobes(long seed, int realm, int x, int z, int cx, int cz) {
        double dx = (double) x - cx;
        double dz = (double) z - cz;
        double d = Math.hypot(dx, dz);
        // At or very near the centre the direction is undefined, so a fixed direction (east) is
        // used instead of dividing by about zero.
        double c = d < 1.0 ? 1.0 : dx / d;
        double s = d < 1.0 ? 0.0 : dz / d;
        // The angular term samples noise on a small circle of radius 1.5 in noise space, so the
        // lobes wrap smoothly around the centre; the offset by realm gives each realm its own
        // pattern.
        double n = 0.62 * Geography.noise(seed ^ (2834L + realm * 17L), 20 + realm * 7 + c * 1.5, 20.0 + s * 1.5)
                + 0.38 * Geography.noise(seed ^ (2835L + realm * 17L), x / (REACH_NOISE * 0.42), z / (REACH_NOISE * 0.42));
        // Stretching by 1.8 then clamping keeps the noise within ±0.5, so the reach swings by at
        // most half the amplitude either way; maxReach relies on this bound.
        return Math.clamp((n - 0.5) * 1.8, -0.5, 0.5);
    }

    /** Reach noise amplitude outward and inward of the centre, and the width of the blend between them. */
    private static final double OUT_TIANSHAN = WorldScale.of(1400.0);
    private static final double OUT_REALM = WorldScale.of(800.0);
    private static final double IN_TIANSHAN = WorldScale.of(400.0);
    private static final double IN_REALM = WorldScale.of(280.0);
    private static final double AMP_BLEND = WorldScale.of(300.0);

    /** The centres of the last seed asked for. */
    private static volatile Centres last;

    private static double amp(int realm, double radial) {
        double in = realm == TIANSHAN ? IN_TIANSHAN : IN_REALM;
        double out = realm == TIANSHAN ? OUT_TIANSHAN : OUT_REALM;
        // Blends the inward amplitude into the outward one across ±AMP_BLEND of radial; at radial
        // 0, t is 0.5.
        double t = Math.clamp((radial + AMP_BLEND) / (2.0 * AMP_BLEND), 0.0, 1.0);
        return in + (out - in) * t * t * (3.0 - 2.0 * t);
    }

    /** Every realm's centre and its distance from the origin, for one seed. */
    private record Centres(long seed, int[] x, int[] z, double[] len) {
        static Centres of(long seed) {
            int[] x = new int[COUNT];
            int[] z = new int[COUNT];
            double[] len = new double[COUNT];
            for (int i = 0; i < COUNT; i++) {
                x[i] = OuterRealm.centerX(seed, i);
                z[i] = OuterRealm.centerZ(seed, i);
                len[i] = Math.hypot(x[i], z[i]);
            }
            return new Centres(seed, x, z, len);
        }

        /** An upper bound on a realm's reach at this radial offset. */
        double maxReach(int realm, double radial) {
            double noise = OuterRealm.radius(realm) + 0.5 * OuterRealm.amp(realm, radial);
            // Tianshan's bound must also cover holdSupremes, which can push its reach out to the
            // far seat ring plus SUPREME_HOLD.
            return realm == TIANSHAN ? Math.max(noise, Geography.SUPREME_RING + Geography.SUPREME_JITTER + 32 + 1400.0) : noise;
        }
    }

    private static Centres centres(long seed) {
        // Reads the volatile field once, so a concurrent swap to another seed cannot mix two seeds
        // in one call; a record is built whole before it is published.
        Centres c = last;
        if (c == null || c.seed() != seed) {
            last = c = Centres.of(seed);
        }
        return c;
    }

    /** Widens Tianshan's reach so that it covers everything within {@link #SUPREME_HOLD} of a Supreme Master. */
    private static double holdSupremes(long seed, int x, int z, int cx, int cz, double edge) {
        double ox = (double) x - cx;
        double oz = (double) z - cz;
        // Squared test first to skip the square root for columns too far from the centre for any
        // seat to matter.
        double far = Geography.SUPREME_RING + Geography.SUPREME_JITTER + 32 + SUPREME_HOLD + 1;
        if (ox * ox + oz * oz > far * far) {
            return edge;
        }
        double d = Math.hypot(ox, oz);
        if (d > Geography.SUPREME_RING + Geography.SUPREME_JITTER + 32 + SUPREME_HOLD) {
            return edge;
        }
        for (int i = 0; i < Geography.supremeCount(); i++) {
            double sx = (double) x - Geography.supremeX(seed, i);
            double sz = (double) z - Geography.supremeZ(seed, i);
            // Squared pre-check with a one-block margin before the exact hypot comparison.
            if (sx * sx + sz * sz < (SUPREME_HOLD + 1.0) * (SUPREME_HOLD + 1.0)) {
                double s = Math.hypot(sx, sz);
                if (s < SUPREME_HOLD) {
                    // Sets the reach to the column's own distance plus what is left of the hold,
                    // so a column s blocks from a seat is still inside with SUPREME_HOLD - s to
                    // spare and coverWeight fades over that margin.
                    edge = Math.max(edge, d + SUPREME_HOLD - s);
                }
            }
        }
        return edge;
    }

    // The open waste past the soft edge.
    private static final double WASTE_RAMP = WorldScale.of(700.0);
    private static final double WOBBLE = WorldScale.of(1600.0);
    private static final double WOBBLE_FINE = WorldScale.of(500.0);
    private static final double WOBBLE_SCALE = WorldScale.of(1400.0);
    private static final double WOBBLE_FINE_SCALE = WorldScale.of(420.0);
    private static final double SEA_SCALE = WorldScale.of(2200.0);
    private static final double WASTE_SCALE = WorldScale.of(1800.0);
    /** Half-width of the blend across a waste-kind boundary. */
    private static final double WASTE_MIX = 0.035;

    /** How far a column has passed into the open waste: 0 inside, 1 beyond, smooth between. */
    public static double wasteOpen(long seed, int x, int z) {
        double r = Math.hypot(x, z);
        // inside the furthest the wobbled ramp can reach in
        if (r <= SOFT_EDGE - WASTE_RAMP - (WOBBLE + WOBBLE_FINE) / 2.0 - 1.0) {
            return 0.0;
        }
        double wobble = (Geography.noise(seed ^ 0xb12L, x / WOBBLE_SCALE, z / WOBBLE_SCALE) - 0.5) * WOBBLE
                + (Geography.noise(seed ^ 0xc34L, x / WOBBLE_FINE_SCALE, z / WOBBLE_FINE_SCALE) - 0.5) * WOBBLE_FINE;
        double edge = SOFT_EDGE + wobble;
        double t0 = edge - WASTE_RAMP;
        double t1 = edge + WASTE_RAMP;
        if (r <= t0) {
            return 0.0;
        }
        if (r >= t1) {
            return 1.0;
        }
        double t = (r - t0) / (t1 - t0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** The open-waste kind at a column. */
    public static int wasteKind(long seed, int x, int z) {
        // Same noise and 0.34 threshold as the sea blend in wasteClimate(long, int, int,
        // double[]); keep the two in step.
        if (Geography.noise(seed ^ 0x5ea1L, x / SEA_SCALE, z / SEA_SCALE) < 0.34) {
            return WASTE_SEA;
        }
        double n = Geography.noise(seed ^ 0x5a17L, x / WASTE_SCALE, z / WASTE_SCALE);
        // These thresholds must match WASTE_CUTS.
        if (n < 0.22) {
            return WASTE_SAND;
        }
        if (n < 0.4) {
            return WASTE_BADLANDS;
        }
        if (n < 0.58) {
            return WASTE_ERODED;
        }
        if (n < 0.78) {
            return WASTE_GRAVEL;
        }
        return WASTE_SALT;
    }

    /**
     * A realm's climate channel at a column. Near the Eastern Sea Palace's centre
     * the altitude, ruggedness and erosion channels give way to a beach.
     */
    public static double climate(int realm, int channel, long seed, int x, int z) {
        if (realm == EAST_SEA && (channel == 2 || channel == 3 || channel == 4)) {
            double d = Math.hypot((double) x - centerX(seed, realm), (double) z - centerZ(seed, realm));
            // Within 180 blocks the beach values hold; from 180 to 300 they smoothstep back to the
            // realm's own.
            if (d < 300.0) {
                // Beach values equal SERPENT's channels 2..4.
                double beach = channel == 2 ? 0.05 : channel == 3 ? 0.8 : -0.33;
                if (d <= 180.0) {
                    return beach;
                }
                double t = (d - 180.0) / 120.0;
                double s = t * t * (3.0 - 2.0 * t);
                return beach + (CLIMATE[realm][channel] - beach) * s;
            }
        }
        return CLIMATE[realm][channel];
    }

    public static double tint(int realm, int channel) {
        return CLIMATE[realm][channel];
    }

    public static double wasteClimate(int kind, int channel) {
        return WASTE[kind][channel];
    }

    /** The noise thresholds between the land waste kinds. */
    private static final double[] WASTE_CUTS = {0.22, 0.4, 0.58, 0.78};

    /** The open waste's climate at a column, blended across kind boundaries and toward the sea. */
    public static void wasteClimate(long seed, int x, int z, double[] out) {
        double n = Geography.noise(seed ^ 0x5a17L, x / WASTE_SCALE, z / WASTE_SCALE);
        int kind;
        // Counts the cuts n has passed, giving the kind index 0..4 matching wasteKind.
        for (kind = 0; kind < WASTE_CUTS.length && n >= WASTE_CUTS[kind]; kind++) {}
        for (int c = 0; c < 5; c++) {
            out[c] = WASTE[kind][c];
        }
        // At the boundary itself the weight is 0.5 on both sides, so climate is continuous across
        // it; it falls to 0 at WASTE_MIX away.
        if (kind > 0 && n - WASTE_CUTS[kind - 1] < WASTE_MIX) {
            mix(out, WASTE[kind - 1], 0.5 - 0.5 * (n - WASTE_CUTS[kind - 1]) / WASTE_MIX);
        } else if (kind < WASTE_CUTS.length && WASTE_CUTS[kind] - n < WASTE_MIX) {
            mix(out, WASTE[kind + 1], 0.5 - 0.5 * (WASTE_CUTS[kind] - n) / WASTE_MIX);
        }
        double sea = Geography.noise(seed ^ 0x5ea1L, x / SEA_SCALE, z / SEA_SCALE);
        // Sea weight is 1 at noise 0.34 - WASTE_MIX, 0.5 at 0.34 and 0 at 0.34 + WASTE_MIX.
        double seaW = 1.0 - smooth((sea - (0.34 - WASTE_MIX)) / (2.0 * WASTE_MIX));
        if (seaW > 0.0) {
            mix(out, WASTE[WASTE_SEA], seaW);
        }
    }

    private static double smooth(double t) {
        if (t <= 0.0) {
            return 0.0;
        }
        if (t >= 1.0) {
            return 1.0;
        }
        return t * t * (3.0 - 2.0 * t);
    }

    private static void mix(double[] out, double[] to, double w) {
        for (int c = 0; c < 5; c++) {
            out[c] = out[c] * (1.0 - w) + to[c] * w;
        }
    }

    /** The map colour of an open-waste kind. */
    public static int wasteColour(int kind) {
        return switch (kind) {
            case WASTE_BADLANDS -> 0xC4784A;
            case WASTE_ERODED -> 0xA85A3A;
            case WASTE_GRAVEL -> 0x9A9186;
            case WASTE_SEA -> 0x3E7388;
            default -> 0xE2C37A;
        };
    }
}
