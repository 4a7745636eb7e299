package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A brew in progress: heat is sampled every few ticks against a band that drifts over time,
 * accumulating purity inside the band and impurity outside it.
 */
public final class FurnaceBrew {
    public static final int   SAMPLE_TICKS  = 5;
    public static final float SAMPLE_SECONDS = SAMPLE_TICKS / 20f;
    /** How far the band wanders, before scaling by the drift scale. */
    public static final float DRIFT        = 5f;
    /** Points per insertion made inside its window. See {@link #maxPurity}. */
    public static final float INSERT_POINTS = 5f;
    public static final float PREP_POINTS  = 1f;
    public static final float MISSING_POINTS = 10f;

    public record Phase(float lo, float hi, float seconds) {}

    private final List<Phase> phases;
    private final float tierFactor;
    private final float driftScale;

    private long rng;
    private boolean steady;
    private float lift;
    private float driftTarget;
    private float drift;
    private int ticks, phase;
    private float phaseElapsed;

    public float purity, impurity, secondsInBand, secondsOut;

    public FurnaceBrew(List<Phase> phases, float tierFactor, float driftScale, long seed) {
        this.phases = phases;
        this.tierFactor = tierFactor;
        this.driftScale = driftScale;
        // The seed is mixed so that small or neighbouring seeds still start the generator far
        // apart.
        this.rng = seed * 0x9E3779B97F4A7C15L + 0x1234567;
    }

    public void setSteady(boolean v) { steady = v; }

    /** Heat inside the band shifted up by this amount also counts as in band. */
    public void setLift(float lift) { this.lift = lift; }

    public float lift() { return lift; }

    public boolean done() { return phase >= phases.size(); }

    public List<Phase> phases() { return java.util.Collections.unmodifiableList(phases); }

    /**
     * The index is clamped so that the current phase still works once the brew is done; this needs
     * at least one phase, or get fails.
     */
    public int phaseIndex() { return Math.min(phase, phases.size() - 1); }

    public float phaseElapsed() { return phaseElapsed; }

    public float totalSeconds() {
        float t = 0;
        for (Phase p : phases) t += p.seconds;
        return t;
    }

    public float currentDrift() { return drift; }
    public Phase current() { return phases.get(Math.min(phase, phases.size() - 1)); }
    public float lo() { return current().lo + drift; }
    public float hi() { return current().hi + drift; }

    private float nextUnit() {
        rng = rng * 6364136223846793005L + 1442695040888963407L;
        // The top 24 of the state's high bits become a float in [0, 1); 24 bits fit a float
        // mantissa exactly.
        return (rng >>> 40 & 0xFFFFFF) / (float) (1 << 24);
    }

    /** Advance one tick, judging heat only at sample points. */
    public void tick(float heat) {
        if (done()) return;
        ticks++;
        // Every 100 ticks (on ticks 1, 101, 201 and so on) a new target is picked in the range
        // ±DRIFT * driftScale, which is ±5 at scale 1.
        if (ticks % (SAMPLE_TICKS * 20) == 1)
            driftTarget = (nextUnit() * 2 - 1) * DRIFT * driftScale;
        // Steady halves how far the band drifts.
        float chase = steady ? driftTarget * 0.5f : driftTarget;
        // Drift moves 2% of the way toward its target each tick, so the band slides smoothly
        // instead of jumping.
        drift += (chase - drift) * 0.02f;
        if (ticks % SAMPLE_TICKS != 0) return;
        sample(heat);
    }

    private void sample(float heat) {
        float lo = lo(), hi = hi();
        boolean in = (heat >= lo && heat <= hi)
                || (lift > 0 && heat >= lo + lift && heat <= hi + lift);
        if (in) {
            purity += SAMPLE_SECONDS * tierFactor;
            secondsInBand += SAMPLE_SECONDS;
        } else {
            // Distance from the nearest edge, not from the centre.
            float dist = heat < lo ? lo - heat : heat - hi;
            // Being out of band costs at least the sample time, plus a tenth of that per degree
            // away from the nearest edge; at 10° outside, a sample costs 0.5 instead of 0.25.
            impurity += SAMPLE_SECONDS * (1 + dist / 10f);
            secondsOut += SAMPLE_SECONDS;
        }
        phaseElapsed += SAMPLE_SECONDS;
        // The small tolerance stops float build-up from 0.25 steps from delaying the phase change
        // by one extra sample.
        if (phaseElapsed >= current().seconds - 1e-4f) { phase++; phaseElapsed = 0; }
    }

    /**
     * Saved state of a brew, including the RNG, so a restored brew continues exactly where
     * it left off. Phases are flattened as lo, hi, seconds triples.
     */
    public record Snapshot(
            List<Float> phases, float tierFactor, float driftScale, long rng,
            float driftTarget, float drift, int ticks, int phase, float phaseElapsed,
            float purity, float impurity, float secondsInBand, float secondsOut) {
        public static final com.mojang.serialization.Codec<Snapshot> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        com.mojang.serialization.Codec.FLOAT.listOf().fieldOf("phases").forGetter(Snapshot::phases),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("tier_factor").forGetter(Snapshot::tierFactor),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("drift_scale").forGetter(Snapshot::driftScale),
                        com.mojang.serialization.Codec.LONG.fieldOf("rng").forGetter(Snapshot::rng),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("drift_target").forGetter(Snapshot::driftTarget),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("drift").forGetter(Snapshot::drift),
                        com.mojang.serialization.Codec.INT.fieldOf("ticks").forGetter(Snapshot::ticks),
                        com.mojang.serialization.Codec.INT.fieldOf("phase").forGetter(Snapshot::phase),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("phase_elapsed").forGetter(Snapshot::phaseElapsed),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("purity").forGetter(Snapshot::purity),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("impurity").forGetter(Snapshot::impurity),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("in_band").forGetter(Snapshot::secondsInBand),
                        com.mojang.serialization.Codec.FLOAT.fieldOf("out_band").forGetter(Snapshot::secondsOut)
                ).apply(i, Snapshot::new));
    }

    public Snapshot snapshot() {
        List<Float> flat = new java.util.ArrayList<>();
        for (Phase p : phases) { flat.add(p.lo); flat.add(p.hi); flat.add(p.seconds); }
        return new Snapshot(flat, tierFactor, driftScale, rng, driftTarget, drift, ticks, phase,
                phaseElapsed, purity, impurity, secondsInBand, secondsOut);
    }

    public static FurnaceBrew restore(Snapshot s) {
        List<Phase> ph = new java.util.ArrayList<>();
        // A trailing group of fewer than three values is ignored.
        for (int i = 0; i + 2 < s.phases.size(); i += 3)
            ph.add(new Phase(s.phases.get(i), s.phases.get(i + 1), s.phases.get(i + 2)));
        FurnaceBrew b = new FurnaceBrew(ph, s.tierFactor, s.driftScale, 0);
        // The rng is overwritten after construction, so the restored brew carries on with the
        // saved sequence rather than a new seed.
        b.rng = s.rng; b.driftTarget = s.driftTarget; b.drift = s.drift; b.ticks = s.ticks;
        b.phase = s.phase; b.phaseElapsed = s.phaseElapsed; b.purity = s.purity;
        b.impurity = s.impurity; b.secondsInBand = s.secondsInBand; b.secondsOut = s.secondsOut;
        return b;
    }

    /** Best reachable purity: every second in band plus points for windowed insertions. */
    public float maxPurity(int windowedInsertions) {
        return totalSeconds() * tierFactor + INSERT_POINTS * windowedInsertions;
    }

    /** Upper bound on potency used by {@link #score}. */
    private static final float POTENCY_CEILING = 1.5f;

    /** Potency times net purity relative to {@link #maxPurity}; never negative. */
    public static float score(float potency, float purity, float impurity, float maxPurity) {
        // A maxPurity of zero or less gives quality 0, which avoids dividing by zero.
        float quality = maxPurity <= 0 ? 0 : (purity - impurity) / maxPurity;
        return Math.min(Math.max(potency, 0), POTENCY_CEILING) * Math.max(quality, 0);
    }

    /** Grade 0–3 for a score, limited by {@code cap}; -1 means the brew failed. */
    public static int grade(float score, int cap) {
        if (score < 0.25f) return -1;
        // Score thresholds: 0.25 is grade 0, 0.5 is grade 1, 0.75 is grade 2 and 0.95 is grade 3.
        // A score below 0.25 returns -1 before the cap is applied.
        int g = score < 0.5f ? 0 : score < 0.75f ? 1 : score < 0.95f ? 2 : 3;
        return Math.min(g, cap);
    }

    /** Pills produced for a grade; {@code roll} decides between two counts where needed. */
    public static int yield(int grade, float roll) {
        // Grade 3, and any other grade not listed, gives 2 or 3 pills depending on the roll.
        return switch (grade) {
            case 0 -> 1;
            case 1 -> roll < 0.5f ? 1 : 2;
            case 2 -> 2;
            case 4 -> 3;
            default -> roll < 0.5f ? 2 : 3;
        };
    }
}
