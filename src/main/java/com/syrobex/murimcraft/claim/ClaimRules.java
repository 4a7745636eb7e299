package com.syrobex.murimcraft.claim;

import java.util.List;
import java.util.Locale;

/**
 * The parts of a sect claim that need no registry, level or player: which kinds of place can
 * be claimed and what each yields, how owed rent builds up from time alone, and the key a
 * holding is stored under.
 *
 * <p>{@code ClaimService} reads the world.
 */
public final class ClaimRules {

    private ClaimRules() {}

    /** Game ticks per claim day (20 per second). */
    public static final long HAUL_TICKS = 24000L;

    /** Herb-valley cells are squares of 2^HERB_CELL_SHIFT (128) blocks on a side. */
    public static final int HERB_CELL_SHIFT = 7;

    /** The most days of haul a single claim may owe. */
    public static final int MAX_OWED = 7;

    /** The most claims one sect may hold at a time. */
    public static final int MAX_CLAIMS = 3;

    /** One item a holding yields per day — an item id and a count. */
    public record Yield(String item, int count) {}

    /** The kinds of claimable site, and what each yields per day. */
    public enum Kind {
        MINE(List.of(new Yield("minecraft:raw_iron", 4), new Yield("minecraft:coal", 8),
                new Yield("minecraft:raw_gold", 1))),
        HERB_VALLEY(List.of(new Yield("murimcraft:spirit_grass", 3),
                new Yield("murimcraft:wild_ginseng", 1)));

        private final List<Yield> haul;

        Kind(List<Yield> haul) {
            this.haul = haul;
        }

        /** The items one day of this kind yields. */
        public List<Yield> haul() {
            return haul;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Kind byId(String id) {
            // Case-insensitive inverse of id(). An unknown id throws IllegalArgumentException from
            // valueOf, and this is also the decode path for saved claims.
            return valueOf(id.toUpperCase(Locale.ROOT));
        }
    }

    /** Where a claim's rent stands: the time it is paid up to, and the days of haul owed. */
    public record Accrual(long paidTo, int owed) {}

    /**
     * Settle a claim to {@code now}: every whole day elapsed since {@code paidTo} becomes a
     * day's haul owed, to a maximum of {@link #MAX_OWED}. The remainder of a day carries
     * forward in {@code paidTo}.
     *
     * <p>A {@code now} at or before {@code paidTo} accrues nothing.
     */
    public static Accrual accrue(long paidTo, int owed, long now) {
        if (now <= paidTo) return new Accrual(paidTo, owed);
        long due = (now - paidTo) / HAUL_TICKS;
        // Reached when less than a full day has passed; paidTo is left as is so the part day is
        // not lost.
        if (due <= 0) return new Accrual(paidTo, owed);
        // Only whole days are moved into paidTo, so a part day is kept for the next settle. With
        // paidTo 0 and now 50000, due is 2, paidTo becomes 48000 and 2000 ticks carry forward. The
        // cap is applied in long arithmetic before the cast, so a huge gap still yields at most
        // MAX_OWED.
        return new Accrual(paidTo + due * HAUL_TICKS, (int) Math.min((long) MAX_OWED, owed + due));
    }

    /**
     * The key a claim is held under: kind, dimension and cell. The dimension is part of it
     * because the same coordinates in two dimensions are two different sites.
     */
    public static String key(Kind kind, String dimension, int cellX, int cellZ) {
        // Changing this format orphans every saved claim, because the ledger is keyed by this
        // string.
        return kind.id() + "@" + dimension + "@" + cellX + "," + cellZ;
    }

    /** The herb-valley cell a block column is in; Java's shift floors negative columns too. */
    public static int herbCell(int block) {
        // With a shift of 7, blocks 0 to 127 map to cell 0, 128 maps to cell 1, and -1 to -128 map
        // to cell -1.
        return block >> HERB_CELL_SHIFT;
    }
}
