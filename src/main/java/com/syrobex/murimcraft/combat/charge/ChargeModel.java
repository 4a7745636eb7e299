package com.syrobex.murimcraft.combat.charge;

/**
 * The shared <b>charge</b> maths both client and server must agree on: the
 * rate clamp, the per-kind bar delay, the hold clamp, and the charge→ticks
 * conversion. {@link ChargeServer} owns the authoritative value.
 */
public final class ChargeModel {
    private ChargeModel() {}

    /**
     * What is being charged. The ordinal rides the wire, so it is part of the
     * protocol — <b>append, never reorder</b>.
     */
    public enum Kind {
        /** Heavy charge. */
        HEAVY(6),
        /** Charged leap. */
        LEAP(0),
        /** Footwork quick-dash. */
        DASH(0);

        /** Ticks of hold before the bar appears at all. */
        public final int delay;

        Kind(int delay) {
            this.delay = delay;
        }

        /** Wire ordinal → kind, defaulting to {@link #HEAVY} when out of range. */
        public static Kind of(int wire) {
            // Indexes are read straight off the wire, so a negative or too-large ordinal from a
            // client falls back to HEAVY instead of throwing.
            Kind[] all = values();
            return wire >= 0 && wire < all.length ? all[wire] : HEAVY;
        }
    }

    /** Bounds of the charge rate. */
    public static final float MIN_RATE = 0.25f;
    public static final float MAX_RATE = 2.5f;

    /** Longest hold that counts, in ticks. */
    public static final int MAX_TICKS = 600;

    /** Clamp the caster's rate into [{@link #MIN_RATE}, {@link #MAX_RATE}]; NaN counts as 1. */
    public static float clampRate(float f) {
        // Math.clamp would pass NaN through, so NaN is mapped to the base rate before clamping.
        return Float.isNaN(f) ? 1f : Math.clamp(f, MIN_RATE, MAX_RATE);
    }

    /**
     * The charge <i>value</i> a hold of {@code ticks} ticks has reached.
     *
     * <p>Rises linearly to 1 at {@link #fullTicks}; holding past that decays
     * back toward 0.8.
     */
    public static float charge(int ticks, float realmFactor) {
        if (ticks <= 0) {
            return 0f;
        }
        float rate = clampRate(realmFactor);
        float fullAt = fullTicks(rate);
        // Holds are capped at MAX_TICKS, so a 10000-tick hold charges the same as a 600-tick one.
        int t = Math.min(ticks, MAX_TICKS);
        if (t <= fullAt) {
            // One tick is one tenth of a charge at the base rate.
            return Math.min(1f, 0.1f * t * rate);
        }
        // Past a full charge, holding longer decays toward 0.8.
        return 0.8f + 0.2f / ((t - fullAt) + 1f);
    }

    /** Ticks held past the kind's bar delay. */
    public static int barTicks(Kind kind, int heldTicks) {
        return Math.max(0, heldTicks - kind.delay);
    }

    /**
     * The authoritative hold length out of a client's claim and the server's own
     * clock. The claim may exceed the server's measurement by at most
     * {@code allowanceTicks}, and never exceeds {@link #MAX_TICKS}.
     */
    public static int held(int clientTicks, long serverTicks, int allowanceTicks) {
        // Negative server or allowance ticks are floored at 0, so a clock running backwards cannot
        // lower the cap below the allowance alone.
        long cap = Math.max(0L, serverTicks) + Math.max(0, allowanceTicks);
        // Min first, then floor.
        return (int) Math.max(0L, Math.min(Math.min(clientTicks, cap), MAX_TICKS));
    }

    /**
     * Ticks needed to reach {@code charge} (clamped to 0..1) at this rate.
     * Never less than one.
     */
    public static int ticksFor(float charge, float realmFactor) {
        float rate = clampRate(realmFactor);
        // ceil with an epsilon so float rounding does not add a tick.
        return Math.max(1, (int) Math.ceil(Math.clamp(charge, 0f, 1f) / (0.1f * rate) - 1e-4f));
    }

    /** Ticks to a full charge at this rate. */
    public static float fullTicks(float realmFactor) {
        // At rate 2.5 a full charge takes 4 ticks; at rate 0.25 it takes 40.
        return 10f / clampRate(realmFactor);
    }
}
