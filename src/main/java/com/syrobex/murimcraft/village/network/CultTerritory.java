package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.world.geo.Anchor;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.OuterRealm;
import com.syrobex.murimcraft.world.geo.WorldScale;

/// Cult presence, as pure functions of (cultSeed, position). Supreme-city
/// checks are made against every supreme city, not only the capital.
public final class CultTerritory {

    private CultTerritory() {}

    /// Center of the cult territory: the divine mountain anchor.
    public static int centerX(long cultSeed) {
        return Geography.anchorX(cultSeed, Anchor.DIVINE_MOUNTAIN);
    }
    public static int centerZ(long cultSeed) {
        return Geography.anchorZ(cultSeed, Anchor.DIVINE_MOUNTAIN);
    }
    public static double distance(long cultSeed, double x, double z) {
        return Math.hypot(x - centerX(cultSeed), z - centerZ(cultSeed));
    }

    /// Outer edge of the town belt (the Tianshan radius).
    public static final int RADIUS = OuterRealm.TIANSHAN_RADIUS;
    /// Distance from world spawn inside which no orthodox town is placed.
    public static final int NEUTRAL_RADIUS = 500;

    public enum Kind {
        TOWN,
        SITE,
        OUTPOST,
        /// Orthodox-sect settlements; their weight comes from orthodoxWeight.
        ORTHODOX_TOWN;

        /// Kind for a type name, or null for an unknown one.
        static Kind parse(String s) {
            return switch (s) {
                case "town" -> TOWN;
                case "site" -> SITE;
                case "outpost" -> OUTPOST;
                case "orthodox_town" -> ORTHODOX_TOWN;
                default -> null;
            };
        }
    }

    /// Guard tier (0..7) of the cult territory at (x,z), from geography: nearer
    /// the center ⇒ stricter. 0 = outside.
    public static int guardFloor(long cultSeed, double x, double z) {
        double d = distance(cultSeed, x, z);
        if (d < 300) return 7;                                       // inner sanctum
        if (supremeCity(cultSeed, x, z)) return 6;                   // any supreme's city
        return d < CAPITAL_RING ? 5 : d < RADIUS ? 3
               : d < RADIUS + VILLAGE_BELT ? 1 : 0;
    }

    /// Outer edge of the capital ring around the sanctum.
    public static final int CAPITAL_RING = WorldScale.of(1000);
    /// Width of the village belt past the town belt.
    public static final int VILLAGE_BELT = WorldScale.of(400);
    /// Distance past RADIUS where the frontier ring ends.
    public static final int FRONTIER = WorldScale.of(700);
    /// Extra reach of outposts past RADIUS before they start fading.
    public static final int OUTPOST_EDGE = WorldScale.of(300);

    /// Radius of a supreme sect's city around its center.
    public static final int SUPREME_CITY = 272;
    /// Distance from the alliance city inside which no orthodox town is placed.
    public static final int ORTHODOX_MIN = 440;

    /// True inside SOME supreme sect's city.
    public static boolean supremeCity(long cultSeed, double x, double z) {
        // distance() measures from the capital; every supreme sits within the
        // ring (+jitter), so a point outside that range can't be in any city.
        double d = distance(cultSeed, x, z);
        // The band is the supreme ring widened by the jitter, a 16-block margin and the city
        // radius on both sides; it only skips the per-supreme loop and never changes the answer.
        if (d < Geography.SUPREME_RING - (Geography.SUPREME_JITTER + 16) - SUPREME_CITY
                || d > Geography.SUPREME_RING + (Geography.SUPREME_JITTER + 16) + SUPREME_CITY) return false;
        for (int i = 0; i < Geography.supremeCount(); i++) {
            double dd = Math.hypot(x - Geography.supremeX(cultSeed, i), z - Geography.supremeZ(cultSeed, i));
            if (dd <= SUPREME_CITY) return true;
        }
        return false;
    }

    /// Ring name for a distance from the center.
    public static String ring(double distCenter) {
        return distCenter < 300 ? "sanctum" : distCenter < CAPITAL_RING ? "capital"
                : distCenter < RADIUS ? "town_belt" : distCenter < RADIUS + VILLAGE_BELT ? "village_belt"
                : distCenter < RADIUS + FRONTIER ? "frontier" : "outside";
    }

    /// Ring name at a position: inside any supreme's city (outside the
    /// sanctum) it is "supreme_city", else the ring by distance from the center.
    public static String ring(long cultSeed, double X, double Z) {
        // The sanctum check keeps the inner 300 blocks named "sanctum" even where a supreme city
        // overlaps it, matching guardFloor, which tests the sanctum first.
        return supremeCity(cultSeed, X, Z) && distance(cultSeed, X, Z) >= 300 ? "supreme_city"
                : ring(distance(cultSeed, X, Z));
    }

    /// Distance from the alliance city up to which orthodox towns have full weight.
    public static final int ORTHODOX_MAX = WorldScale.of(1400);
    /// Width of the fade to zero past ORTHODOX_MAX.
    public static final int ORTHODOX_SOFT = 200;
    public static double orthodoxWeight(long cultSeed, double x, double z) {
        int[] al = CitySites.alliance(cultSeed);
        // None near world spawn or inside the alliance city itself.
        double d = Math.hypot(x - al[0], z - al[1]);
        if (Math.hypot(x, z) < NEUTRAL_RADIUS || d < ORTHODOX_MIN) return 0;
        if (d <= ORTHODOX_MAX) return 1.0;
        // Linear fade past ORTHODOX_MAX: with ORTHODOX_SOFT 200, a point 100 past it weighs 0.5,
        // and one 200 or more past it weighs 0.
        return Math.max(0, 1 - (d - ORTHODOX_MAX) / (double) ORTHODOX_SOFT);
    }

    /// Density 0..1 of a town/site/outpost by distance from the center and from
    /// world spawn.
    public static double weight(Kind kind, double distCenter, double distSpawn) {
        double w;
        w = switch (kind) {
            case TOWN -> distCenter < 300 ? 0.0 : distCenter < CAPITAL_RING ? 0.8
                    : distCenter < RADIUS ? 1.0 : 0.0;
            case SITE -> distCenter < 300 ? 0.0 : distCenter < CAPITAL_RING ? 0.5
                    : distCenter < RADIUS ? 0.8 : 0.0;
            case OUTPOST -> distCenter < 300 ? 0.25 : distCenter < CAPITAL_RING ? 0.6
                    : distCenter < RADIUS ? 1.0 : 0.7;
            case ORTHODOX_TOWN -> 0.0;  // weighted by orthodoxWeight instead
        };
        // Past the edge the density fades linearly to zero over `outer` blocks.
        double edge = kind == Kind.OUTPOST ? RADIUS + OUTPOST_EDGE : RADIUS;
        double outer = 300.0;
        if (distCenter > edge) {
            // Past the edge the ring value is replaced by a fixed base, not faded from it, so a
            // SITE jumps from 0 to 1.0 just outside RADIUS before fading; an OUTPOST starts at 0.7
            // at RADIUS+OUTPOST_EDGE.
            w = kind == Kind.OUTPOST ? 0.7 : kind == Kind.TOWN ? 0.8 : 1.0;
            w *= Math.max(0, 1 - (distCenter - edge) / outer);
        }
        if (distSpawn < NEUTRAL_RADIUS) { // near world spawn only sparse outposts
            // Applied last so it overrides every ring and fade: near spawn only outposts survive,
            // capped at 0.1.
            w = kind == Kind.OUTPOST ? Math.min(w, 0.1) : 0.0;
        }
        return w;
    }

    // --- spawn gate: deterministic thinning ---

    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);

    /// Turns the spawn gate off (accept everything) for the current thread.
    public static void bypass(boolean on) {
        if (on) {
            BYPASS.set(true);
        } else {
            // remove() rather than set(false) drops the thread's entry, and the initial value
            // false then applies again.
            BYPASS.remove();
        }
    }

    /// Unknown kind names always accept.
    public static boolean accepts(String kind, long seed, int chunkX, int chunkZ) {
        Kind k = Kind.parse(kind);
        return k == null || accepts(k, seed, chunkX, chunkZ);
    }

    /// Deterministic per-chunk coin: full weight always spawns, zero never does,
    /// fractional weight hashes (seed, chunk, kind) into a fixed threshold so a
    /// given chunk's answer never changes.
    public static boolean accepts(Kind kind, long seed, int chunkX, int chunkZ) {
        if (BYPASS.get()) return true;
        // Weights are sampled at the chunk's center block, so every block in a chunk gets the same
        // answer.
        double cx = chunkX * 16 + 8, cz = chunkZ * 16 + 8;
        double w = kind == Kind.ORTHODOX_TOWN ? orthodoxWeight(seed, cx, cz)
                : weight(kind, distance(seed, cx, cz), Math.hypot(cx, cz));
        // The early returns keep weights of 0 and 1 exact, so no hash value can flip them.
        if (w >= 1) return true;
        if (w <= 0) return false;
        // Mixing the kind ordinal in gives each kind its own coin for the same chunk, so one
        // kind's acceptance says nothing about another's.
        long h = seed ^ (0x9E3779B97F4A7C15L * (kind.ordinal() + 1));
        h ^= chunkX * 0xBF58476D1CE4E5B9L;
        h = Long.rotateLeft(h, 31) * 0x94D049BB133111EBL;
        h ^= chunkZ * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        // The top 53 bits become a uniform double in [0,1), so a chunk is accepted with
        // probability w, and always the same way for a given seed.
        return (h >>> 11) * 0x1.0p-53 < w;
    }
}
