package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;

import org.jspecify.annotations.Nullable;

/**
 * Effects-quality tier, read by every emitter so the whole client dials down together. It scales
 * particle counts, geometry segment counts and the particle budget.
 */
public enum EffectsQuality {

    /**
     * The scales hold the fraction of particles and segments each tier keeps. HIGH skips both
     * scales in scaleCount and scaleSegments, so its 1.0 is never multiplied.
     */
    LOW(0.25f, 0.25f, 300),
    MEDIUM(0.5f, 0.5f, 800),
    HIGH(1.0f, 1.0f, 2000);

    /** The largest particle budget of any tier. */
    public static final int MAX_BUDGET = 2000;

    /**
     * This is a single shared mutable tier with no synchronization, so every emitter reads
     * whatever setCurrent wrote last.
     */
    private static EffectsQuality current = HIGH;

    private final float particleScale;
    private final float segmentScale;
    private final int budget;

    EffectsQuality(float particleScale, float segmentScale, int budget) {
        this.particleScale = particleScale;
        this.segmentScale = segmentScale;
        this.budget = budget;
    }

    public static EffectsQuality current() {
        return current;
    }

    /** Switch tier; {@code null} falls back to HIGH. */
    public static void setCurrent(EffectsQuality quality) {
        current = quality == null ? HIGH : quality;
    }

    public float particleScale() {
        return particleScale;
    }

    public float segmentScale() {
        return segmentScale;
    }

    /** The live-particle cap this tier enforces. */
    public int particleBudget() {
        return budget;
    }

    /** Whether cheaper shapes are drawn; LOW only. */
    public boolean cheapShapes() {
        return this == LOW;
    }

    /** Whether particles leave a motion smear; off on LOW. */
    public boolean smear() {
        return this != LOW;
    }

    /** Ground scorches kept per impact, scaling with the tier. */
    public int scorchMarks() {
        return switch (this) {
            case LOW -> 6;
            case MEDIUM -> 16;
            case HIGH -> 32;
        };
    }

    /** Ticks a ground scorch persists. */
    public int scorchTicks() {
        return switch (this) {
            case LOW -> 160;
            case MEDIUM -> 300;
            case HIGH -> 600;
        };
    }

    /** Whether extra strands are drawn; off on LOW. */
    public boolean extraStrands() {
        return this != LOW;
    }

    /** Scales a particle count by the tier; {@code cue} particles and HIGH keep the full count. */
    public int scaleCount(int full, boolean cue) {
        // Zero or negative counts give 0 before the cue and HIGH shortcut, so a cue never passes a
        // negative count through.
        if (full <= 0) return 0;
        if (cue || this == HIGH) return full;
        // Non-cue counts on LOW and MEDIUM round half up, so 10 particles on LOW give round(2.5) =
        // 3 and 1 particle on MEDIUM gives round(0.5) = 1; only a count below 2 on LOW can round
        // to 0.
        return Math.max(0, Math.round(full * particleScale));
    }

    /** Keep-or-drop for a single particle given a uniform {@code roll}; {@code cue} and HIGH always keep. */
    public boolean admitOne(boolean cue, float roll) {
        if (cue || this == HIGH) return true;
        // With a roll uniform in [0, 1), this keeps about a particleScale share of particles, so a
        // quarter on LOW and half on MEDIUM.
        return roll < particleScale;
    }

    /** {@link #scaleCount} for a geometry segment count, floored at 4 and capped at {@code full}. */
    public int scaleSegments(int full, boolean cue) {
        if (full <= 0) return 0;
        if (cue || this == HIGH) return full;
        // The floor of 4 keeps a shape drawable: 8 segments on LOW give round(2.0) = 2, raised to
        // 4. The min keeps a full count below 4 from being raised past full.
        return Math.max(4, Math.min(full, Math.round(full * segmentScale)));
    }

    /** Domain shader detail for one tier. */
    public record DomainDetail(float fogScale, float crackleScale, boolean interiorPattern, boolean edge) {}

    /** Domain shader detail for this tier. */
    public DomainDetail domainDetail() {
        return switch (this) {
            case LOW -> new DomainDetail(0.25f, 0.0f, false, true);
            case MEDIUM -> new DomainDetail(0.5f, 0.5f, true, true);
            case HIGH -> new DomainDetail(1.0f, 1.0f, true, true);
        };
    }

    /** The per-beam tint chain as a pure function: {@code designed × qualityScale × tint}. */
    public static float withTint(float designed, float qualityScale, float tint) {
        return designed * qualityScale * tint;
    }

    /** Whether a layer is a cue that quality scaling must keep: hit and perfect layers, rings and telegraphs. */
    public static boolean cue(FxStyle.Primitive primitive, FxStyle.Trigger trigger, String layerName) {
        if (trigger == FxStyle.Trigger.HIT || trigger == FxStyle.Trigger.PERFECT) return true;
        if (primitive == FxStyle.Primitive.RING) return true;
        // A null layer name is never a telegraph. The match is a case-sensitive substring test, so
        // any name containing "telegraph" counts.
        return layerName != null && layerName.contains("telegraph");
    }

    /** Whether the named layer of {@code style} is a cue; {@code false} when the style has no such layer. */
    public static boolean cue(FxStyle style, String layerName, Technique.@Nullable Archetype archetype) {
        FxStyle.Layer layer = style.layers().get(layerName);
        if (layer == null) return false;
        if (cue(layer.primitive(), layer.trigger(), layerName)) return true;
        if (layer.trigger() != FxStyle.Trigger.CAST) return false;
        if (archetype == Technique.Archetype.FAN) return true;
        // An undelayed cast layer of a telegraphed style is a cue when a delayed cast layer follows it.
        if (!style.telegraph().isEmpty() && layer.delay() <= 0) {
            return style.layers().values().stream()
                    .anyMatch(l -> l.trigger() == FxStyle.Trigger.CAST && l.delay() > 0);
        }
        return false;
    }

}
