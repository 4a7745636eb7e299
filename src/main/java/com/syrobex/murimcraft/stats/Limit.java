package com.syrobex.murimcraft.stats;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Limits the player can set on their own stats.
 * <p>
 * Each limit has a unit for display and a step for the slider. {@link #comfortable} limits default to
 * a vanilla-like value instead of the body's maximum when the player has chosen nothing.
 */
public enum Limit implements StringRepresentable {

    /**
     * The three-argument form marks a comfort default; all others default to the body's maximum.
     */
    WALK_SPEED(Unit.BLOCKS_PER_SECOND, 0.1F, true),
    SPRINT_SPEED(Unit.BLOCKS_PER_SECOND, 0.1F, true),
    JUMP_HEIGHT(Unit.BLOCKS, 0.05F, true),
    SPRINT_LEAP(Unit.BLOCKS_PER_SECOND, 0.1F),
    AIR_STEPS(Unit.COUNT, 1.0F),
    SAFE_FALL(Unit.BLOCKS, 0.5F),
    FLIGHT_SPEED(Unit.BLOCKS_PER_SECOND, 0.5F),
    STRIKE_FORCE(Unit.DAMAGE, 0.5F),
    /** Technique output, as a percent. */
    TECHNIQUE_POWER(Unit.PERCENT, 1.0F),
    MAX_HEALTH(Unit.HEALTH, 1.0F),
    FALL_RESIST(Unit.PERCENT, 1.0F),
    STEP_HEIGHT(Unit.BLOCKS, 0.05F),
    SWIM_SPEED(Unit.PERCENT, 1.0F),
    KNOCKBACK_RESIST(Unit.PERCENT, 1.0F),
    /** Night vision, either on or off. Off by default. */
    NIGHT_SIGHT(Unit.TOGGLE, 1.0F, true);

    public enum Unit {
        /** Blocks per second. */
        BLOCKS_PER_SECOND,
        /** Blocks. */
        BLOCKS,
        /** A count. */
        COUNT,
        /** Attack damage. */
        DAMAGE,
        /** A percentage, 0-100. */
        PERCENT,
        /** Health points. */
        HEALTH,
        /** On or off, nothing in between. */
        TOGGLE
    }

    /**
     * Serialized names come from getSerializedName, so renaming a constant changes saved data and
     * wire names.
     */
    public static final Codec<Limit> CODEC = StringRepresentable.fromEnum(Limit::values);

    public final Unit unit;
    /** Slider resolution, in the limit's own unit. */
    public final float step;
    /** Whether the default is a comfort value rather than the body's maximum. */
    public final boolean comfortable;

    Limit(Unit unit, float step) {
        this(unit, step, false);
    }

    Limit(Unit unit, float step, boolean comfortable) {
        this.unit = unit;
        this.step = step;
        this.comfortable = comfortable;
    }

    /**
     * Lower case with Locale.ROOT keeps names stable under locales whose case rules differ, such
     * as Turkish.
     */
    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Round to the slider grid.
     */
    public float snap(float v) {
        // Example: step 0.05 and v 1.27 give round(25.4) = 25, so 1.25. The result can carry float
        // error, like 1.2500001.
        return Math.round(v / step) * step;
    }

}
