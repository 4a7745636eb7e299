/*
 * Declares the client config spec for hit feel, effects quality, flight and war-table options,
 * then reads it through small getters. Every value is defined on one shared builder in field
 * order, and SPEC is built from it last. Because static fields initialize top to bottom, a value
 * declared after SPEC would not be in the built spec. Each getter checks SPEC.isLoaded() and falls
 * back to a default before the config is loaded, so callers can read values early without failing.
 */
package com.syrobex.murimcraft.client.feel;

import com.syrobex.murimcraft.fx.EffectsQuality;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client comfort controls for hit feel and effects. The scalars run from 0.0
 * (off) to 1.0 (as designed). Shake is further multiplied by vanilla's
 * Distortion Effects slider, so one accessibility control covers both.
 */
public final class FeelConfig {
    /** Impact-frame style on crits and finishers. */
    public enum ImpactFrames {
        /** Two-tone with polarity flips. */
        FULL,
        /** No flips, half contrast, lines only. */
        REDUCED,
        /** No impact frames. */
        OFF
    }

    /**
     * Each define call below adds its entry to this builder as the static initializer runs from
     * top to bottom.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * defineInRange clamps the value to 0.0 to 1.0 and defaults to 1.0. Callers multiply design
     * values by it, so 0 switches the effect off.
     */
    public static final ModConfigSpec.DoubleValue SHAKE = BUILDER
            .comment("Camera shake on hits (0 = off, 1 = as designed). Multiplied by vanilla Distortion Effects.")
            .defineInRange("shake", 1.0, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue HIT_STOP = BUILDER
            .comment("Hit-stop length (0 = no freeze, 1 = as designed).")
            .defineInRange("hitStop", 1.0, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue FLASH = BUILDER
            .comment("Brightness of impact-frame flashes and white-outs (0 = none, 1 = as designed).")
            .defineInRange("flash", 1.0, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue TINT = BUILDER
            .comment("Local darkening and desaturation behind strikes, and the heart-demon aura and eye tint (0 = off, 1 = as designed).")
            .defineInRange("tint", 1.0, 0.0, 1.0);
    /**
     * Each comment string is passed as a separate argument, giving one comment line per string.
     */
    public static final ModConfigSpec.EnumValue<ImpactFrames> IMPACT_FRAMES = BUILDER
            .comment("Impact frames on crits and finishers: FULL (two-tone with polarity flips), REDUCED (no flips,",
                    "half contrast, lines only) or OFF. Hide Lightning Flashes caps this at REDUCED.")
            .defineEnum("impactFrames", ImpactFrames.FULL);
    public static final ModConfigSpec.EnumValue<EffectsQuality> EFFECTS_QUALITY =
            BUILDER.comment("Murimcraft visual effects. HIGH is the full look. MEDIUM is about half the particles and fewer",
                    "trail segments. LOW is about a quarter, with cheaper shapes. Domain edges, enemy telegraphs and",
                    "hit feedback stay. The tint and intensity sliders above still apply on top.")
            .translation("murimcraft.configuration.effectsQuality")
            .defineEnum("effectsQuality", EffectsQuality.HIGH);

    /**
     * Read through flightParticles(), which routes through get() so it also falls back to the
     * default before load.
     */
    public static final ModConfigSpec.DoubleValue FLIGHT_PARTICLES = BUILDER
            .comment("Qinggong particle count (0 = off, 1 = as designed). A future effects-quality slider multiplies this.")
            .defineInRange("flightParticles", 1.0, 0.0, 1.0);
    public static final ModConfigSpec.BooleanValue FLIGHT_FOV = BUILDER
            .comment("Widen the view a little while cruising or bursting. Vanilla FOV Effects scales it.")
            .define("flightFov", true);
    public static final ModConfigSpec.BooleanValue FLIGHT_ROLL = BUILDER
            .comment("Bank the camera while turning in flight, at most 8 degrees.")
            .define("flightRoll", false);
    public static final ModConfigSpec.BooleanValue AUTO_CIRCULATE = BUILDER
            .comment("Circulate Qi by itself when a foe hits you while your qi is still (a startled gather).",
                    "Off: only the Circulate Qi key (R) and a pressed qi art start it.")
            .translation("murimcraft.configuration.autoCirculate")
            .define("autoCirculate", true);

    /** The war table's relief detail. */
    public enum MapQuality {
        /** Every 8th column. */
        LOW,
        /** Every 4th column. */
        MEDIUM,
        /** Every 2nd column. */
        HIGH
    }

    public static final ModConfigSpec.BooleanValue WAR_MAP_3D = BUILDER
            .comment("Draw the war table's relief and tokens. Off leaves the wooden table.")
            .define("warMap3d", true);
    public static final ModConfigSpec.EnumValue<MapQuality> WAR_MAP_QUALITY = BUILDER
            .comment("War-table relief detail. The table is coarser than the flat map: LOW (every 8th column),",
                    "MEDIUM (every 4th) or HIGH (every 2nd).")
            .defineEnum("warMapQuality", MapQuality.MEDIUM);

    /**
     * Must stay after every define call, since building snapshots what the builder holds at this
     * point.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private FeelConfig() {}

    /**
     * Returns the configured value once the spec is loaded and the declared default otherwise; for
     * example, HIT_STOP reads 1.0 before load.
     */
    public static double get(ModConfigSpec.DoubleValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static double flightParticles() {
        return get(FLIGHT_PARTICLES);
    }

    /**
     * Uses the same loaded-or-default pattern as get(), written out here for a boolean value.
     */
    public static boolean flightFov() {
        return SPEC.isLoaded() ? FLIGHT_FOV.get() : FLIGHT_FOV.getDefault();
    }

    public static boolean flightRoll() {
        return SPEC.isLoaded() ? FLIGHT_ROLL.get() : FLIGHT_ROLL.getDefault();
    }

    /**
     * Before load this returns true directly rather than calling getDefault(). That only matches
     * because WAR_MAP_3D defaults to true, so changing that default would not change the pre-load
     * result.
     */
    public static boolean warMap3d() {
        return !SPEC.isLoaded() || WAR_MAP_3D.get();
    }

    /** Relief voxel resolution for the chosen quality. */
    public static int warMapVoxels() {
        // Before load MEDIUM is written in literally, matching the declared default, instead of
        // being read from the spec.
        MapQuality quality = SPEC.isLoaded() ? WAR_MAP_QUALITY.get() : MapQuality.MEDIUM;
        // The switch covers every MapQuality constant, so no default branch is needed, and adding
        // a constant without a case stops compilation. Voxels rise as quality rises: LOW 8, MEDIUM
        // 16, HIGH 24.
        return switch (quality) {
            case LOW -> 8;
            case MEDIUM -> 16;
            case HIGH -> 24;
        };
    }

    /** Sampling stride in map columns. */
    public static int warMapStride() {
        // Uses the same pre-load fallback as warMapVoxels, so the two stay paired at MEDIUM before
        // load.
        MapQuality quality = SPEC.isLoaded() ? WAR_MAP_QUALITY.get() : MapQuality.MEDIUM;
        // The stride is the step between sampled columns. MEDIUM gives 4, sampling every 4th
        // column, so a higher quality means a smaller stride.
        return switch (quality) {
            case LOW -> 8;
            case MEDIUM -> 4;
            case HIGH -> 2;
        };
    }
}
