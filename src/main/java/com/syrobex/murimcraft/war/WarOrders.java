package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The order queue's pure parts: the countermand rule and timing.
 * A standing order from a more senior rank countermands a new one, but
 * only for {@link #AUTHORITY_MINUTES} after it was issued.
 */
public final class WarOrders {

    /** How long a senior standing order countermands juniors (game minutes). */
    public static final int AUTHORITY_MINUTES = 10;
    /** Hard cap on parked orders; enqueue drops the oldest beyond it. */
    public static final int MAX_PENDING = 64;

    /** One order in flight. */
    public record Pending(String sect, String issuer, int rank, String kind,
                          int x, int z, long issued, long arrives,
                          String unit, String warId) {

        /** Construction for callers that never carry a unit. */
        public Pending(String sect, String issuer, int rank, String kind, int x, int z,
                       long issued, long arrives) {
            // Orders built this way carry no unit and no war, and save with those fields empty.
            this(sect, issuer, rank, kind, x, z, issued, arrives, "", "");
        }

        public static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("sect").forGetter(Pending::sect),
                Codec.STRING.optionalFieldOf("issuer", "").forGetter(Pending::issuer),
                Codec.INT.optionalFieldOf("rank", 0).forGetter(Pending::rank),
                Codec.STRING.fieldOf("kind").forGetter(Pending::kind),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Pending::x),
                Codec.INT.optionalFieldOf("z", 0).forGetter(Pending::z),
                Codec.LONG.optionalFieldOf("issued", 0L).forGetter(Pending::issued),
                Codec.LONG.optionalFieldOf("arrives", 0L).forGetter(Pending::arrives),
                // Missing in older data: loads as empty.
                Codec.STRING.optionalFieldOf("unit", "").forGetter(Pending::unit),
                Codec.STRING.optionalFieldOf("war", "").forGetter(Pending::warId)
        ).apply(i, Pending::new));
    }

    private WarOrders() {}

    public enum Verdict { APPLY, COUNTERMANDED }

    /**
     * May an order of {@code rank} land over one standing from
     * {@code standingRank}, issued at {@code standingMinute}?
     * Only a strictly higher standing rank countermands, and only within
     * the authority window; equal rank applies.
     */
    public static Verdict judge(int rank, int standingRank,
                                long standingMinute, long nowMinute) {
        // Example: standing rank 3 issued at minute 100, new rank 2 at minute 109 is
        // countermanded; at minute 110 the gap is 10, not under 10, so it applies.
        if (standingRank > rank
                && nowMinute - standingMinute < AUTHORITY_MINUTES) {
            return Verdict.COUNTERMANDED;
        }
        return Verdict.APPLY;
    }

    /**
     * Pull the orders that have landed from the queue, earliest-arriving
     * first (issue time, then sect, breaking ties). Removes them from {@code queue}.
     */
    public static List<Pending> due(List<Pending> queue, long now) {
        List<Pending> out = new ArrayList<>();
        for (Pending p : queue) {
            // An order arriving exactly at now counts as landed.
            if (p.arrives() <= now) out.add(p);
        }
        // Removal happens before sorting so the caller's queue keeps its own order for what
        // remains.
        queue.removeAll(out);
        // Ties on arrival fall back to issue time and then sect name, so equal orders come out in
        // a fixed order every time.
        out.sort(Comparator.comparingLong(Pending::arrives)
                .thenComparingLong(Pending::issued).thenComparing(Pending::sect));
        return out;
    }

    /** Park a dispatched order, dropping the oldest past the hard cap. */
    public static void enqueue(List<Pending> queue, Pending order) {
        // The queue is in insertion order, so the oldest parked order is always at the front and
        // is the one dropped.
        queue.add(order);
        while (queue.size() > MAX_PENDING) queue.removeFirst();
    }
}
