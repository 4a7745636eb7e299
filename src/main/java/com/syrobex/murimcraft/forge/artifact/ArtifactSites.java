package com.syrobex.murimcraft.forge.artifact;

import java.util.List;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where the artifact sites stand: one Longquan and one armoury per world, each drawn from the
 * world seed on a ring around the origin, kept clear of the places other systems claim
 * ({@link #avoid}).
 */
public final class ArtifactSites {

    /** The two sites, each with the radius of its grounds. */
    public enum Kind {
        /**
         * Arguments are the grounds radius, then the inner and outer ring distances from the
         * origin, in blocks. For example, Longquan lands 1200 to 2400 blocks out.
         */
        LONGQUAN(36, 1200, 2400),
        ARMOURY(18, 2000, 4000);

        /** The radius of the site's grounds, in blocks. */
        public final int radius;
        final int minRing;
        final int maxRing;

        Kind(int radius, int minRing, int maxRing) {
            this.radius = radius;
            this.minRing = minRing;
            this.maxRing = maxRing;
        }
    }

    /** Candidates drawn before the first one is taken whatever it meets. */
    static final int TRIES = 64;
    /** Room kept between a site's edge and a claimed place. */
    static final int CLEARANCE = 160;

    /** The places to keep clear of, by world seed. */
    private static LongFunction<List<BlockPos>> avoid = seed -> List.of();

    private ArtifactSites() {}

    /** Sets the places (by world seed) the sites keep clear of. */
    public static void avoid(LongFunction<List<BlockPos>> places) {
        // Replaces the previous supplier rather than adding to it. Set it before any site is
        // computed, or two callers may see different sites for one seed.
        avoid = places;
    }

    /** The site's centre column for this seed (y 0). */
    public static BlockPos site(long seed, Kind kind) {
        // The supplier is applied once per call, so its list must be the same for a seed every
        // time it is asked.
        List<BlockPos> claimed = avoid.apply(seed);
        // The minimum centre-to-place distance, e.g. Longquan's 36 + margin + 160. It is long so
        // keep * keep cannot overflow.
        long keep = (long) kind.radius + ArtifactSitePiece.margin(kind) + CLEARANCE;
        // The + 1 keeps the kind term nonzero for LONGQUAN (ordinal 0). Reordering Kind therefore
        // moves every world's sites.
        long h = seed * 0x9E3779B97F4A7C15L ^ (kind.ordinal() + 1) * 0xC2B2AE3D27D4EB4FL;
        BlockPos first = null;
        for (int k = 0; k < TRIES; k++) {
            // Each draw advances h, so candidate k depends on every earlier draw.
            h = mix(h + (long) k * 7146057691288625177L);
            // The top 53 bits times 2^-53 give a double in [0, 1), so the angle lies in [0, 2π).
            double angle = (h >>> 11) * 0x1.0p-53 * Math.PI * 2;
            // A second mix gives the distance bits apart from the angle's, so the distance lies in
            // [minRing, maxRing).
            double r = kind.minRing + (mix(h) >>> 11) * 0x1.0p-53 * (kind.maxRing - kind.minRing);
            BlockPos c = new BlockPos((int) Math.round(Math.cos(angle) * r), 0, (int) Math.round(Math.sin(angle) * r));
            if (first == null) first = c;
            boolean clear = claimed.stream().noneMatch(p -> {
                long dx = p.getX() - c.getX(), dz = p.getZ() - c.getZ();
                // Squared distances avoid a square root. The test is strict, so a place exactly
                // keep away still counts as clear.
                return dx * dx + dz * dz < keep * keep;
            });
            if (clear) return c;
        }
        // Nowhere clear: the first draw stands.
        return first;
    }

    /** The anvil of Ou Yezi's forge at Longquan. */
    public static BlockPos longquanAnvil(ServerLevel level) {
        // The anvil is a fixed offset from the seat, so it follows the seat's floor.
        return LongquanTown.seat(level.getServer()).offset(ArtifactSitePiece.OU_YEZI_ANVIL);
    }

    /** A 64-bit finaliser: spreads the bits of {@code z}. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
