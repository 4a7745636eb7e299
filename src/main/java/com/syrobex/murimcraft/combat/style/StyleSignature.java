package com.syrobex.murimcraft.combat.style;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.data.DataCodecs;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Each style's one structural sign — a mechanic that the numbers in
 * {@link MartialStyle.Moves} cannot express. The base hooks are no-ops;
 * a signature overrides only the hooks it needs.
 */
public enum StyleSignature {

    /** No signature — the style fights on motions, numbers, and flavour alone. */
    NONE,

    /** A forward release shortly after a motion hit keeps the hit's velocity. */
    UNBROKEN_ADVANCE {
        @Override
        public Vec3 releaseBase(LivingEntity caster, Vec3 now, Styles.State s, long tick, boolean forward) {
            // Applies only on a forward release within six ticks of the last motion hit and once a
            // hit velocity is stored; otherwise the current velocity is kept.
            return forward && tick - s.lastMotionHit <= ADVANCE_TICKS
                    && s.hitVelocity != null ? s.hitVelocity : now;
        }
    },

    /** Counters, and ramps up the more the target is wounded. */
    TAIJI_FLOW {
        @Override public boolean counters() { return true; }
        @Override public float ramp(MartialStyle style, LivingEntity target) {
            float max = target.getMaxHealth();
            // A target with no max health counts as unhurt. At half health with ramp 0.8 the
            // factor is 1 + 0.8 × 0.5 = 1.4.
            float share = max <= 0f ? 1f : Math.clamp(target.getHealth() / max, 0f, 1f);
            return 1f + style.counter().ramp() * (1f - share);
        }
    },

    /** Full light strikes shortly after a motion hit. */
    PLUM_FLOW {
        @Override public boolean fullLight(Styles.State s, long tick) {
            // Inclusive: a hit on tick t gives full light strikes through tick t + 10.
            return tick - s.lastMotionHit <= PLUM_TICKS;
        }
    },

    /** Bonus from the flank, and against demonic targets. */
    MOON_FLANK {
        @Override public float blowFactor(LivingEntity caster, LivingEntity target) {
            // Both bonuses stack: a flanked demonic target takes 1.25 × 1.15 ≈ 1.44.
            return (flank(caster, target) ? FLANK_MULT : 1f)
                    * (Demonic.is(target) ? WARDEN_MULT : 1f);
        }
    },

    /** Thrusts do not bite. */
    AZURE_LINE {
        @Override public boolean bites(boolean thrust, boolean flurry, int pass) { return !thrust; }
    },

    SLEEVE_STEP,

    UNMOVING_ROOT,

    /** Keeps its run; a flurry bites only on every other pass. */
    PINE_WIND {
        @Override public boolean keepsRun() { return true; }
        @Override public boolean bites(boolean thrust, boolean flurry, int pass) {
            // Bites on even passes only, starting with pass 0; non-flurry strikes always bite.
            return !flurry || pass % 2 == 0;
        }
    },

    /** Bonus when striking from at least the target's eye level, and a larger fall factor. */
    FROM_ABOVE {
        @Override public float blowFactor(LivingEntity caster, LivingEntity target) {
            // The caster's feet need only reach 0.2 below the target's eyes.
            return caster.getY() >= target.getEyeY() - 0.2 ? ABOVE_MULT : 1f;
        }
        @Override public float fallFactor() { return ABOVE_FALL; }
    },

    STAR_SHIFT,

    FORMATION_LINE,

    DIRTY,

    /** A forward release shortly after a lunge adds the lunge kick. */
    STRAIGHT_SHAFT {
        @Override public Vec3 releaseBase(LivingEntity caster, Vec3 now, Styles.State s, long tick, boolean forward) {
            // Adds the stored lunge kick onto the current velocity rather than replacing it.
            return forward && tick - s.lastLunge <= SHAFT_TICKS && s.lungeKick != null
                    ? now.add(s.lungeKick) : now;
        }
    },

    POUNCE,

    /** Stronger in water or rain. */
    TIDE {
        @Override public double situation(LivingEntity e) {
            // Rain counts only where it actually falls on the entity's block.
            return e.isInWater() || e.level().isRainingAt(e.blockPosition()) ? TIDE_MULT : 1.0;
        }
    },

    FROST_PARRY,

    WITHDRAW,

    BLAST_STEP;

    /**
     * Decoded by enum name, so renaming a constant breaks data that names it.
     */
    public static final Codec<StyleSignature> CODEC = DataCodecs.enumCodec(StyleSignature.class);

    /** Unbroken Advance: ticks after a motion hit when the hit still carries. */
    public static final int ADVANCE_TICKS = 6;
    /** Plum Flow: ticks after a motion hit with full light strikes. */
    public static final int PLUM_TICKS = 10;
    /** Moon Flank: blow bonus from the flank, and against demonic targets. */
    public static final float FLANK_MULT = 1.25f;
    public static final float WARDEN_MULT = 1.15f;
    public static final int SLEEVE_TICKS = 8;
    /** From Above: fall factor and blow bonus. */
    public static final float ABOVE_FALL = 1.3f;
    public static final float ABOVE_MULT = 1.2f;
    /** Straight Shaft: ticks after a lunge when a release adds its kick. */
    public static final int SHAFT_TICKS = 10;
    /** Tide: bonus in rain or water. */
    public static final double TIDE_MULT = 1.2;
    public static final double WITHDRAW_KICK = 0.6;
    public static final int FROST_TICKS = 40;
    public static final float DIRTY_BLIND_CHANCE = 0.25f;
    public static final int DIRTY_BLIND_TICKS = 20;
    public static final double POUNCE_RADIUS = 2.0;
    public static final double BLAST_RADIUS = 2.0;
    public static final double BLAST_PUSH = 1.0;
    public static final float LINE_STABILITY = 0.1f;
    public static final float LINE_MAX = 0.3f;
    public static final double LINE_RADIUS = 2.0;
    public static final float ROOT_STABILITY = 0.05f;
    public static final float STAR_RETURN = 0.5f;

    // --- Hooks: defaults that leave behaviour unchanged. ---

    public Vec3 releaseBase(LivingEntity caster, Vec3 now, Styles.State s, long tick, boolean forward) { return now; }

    public boolean counters() { return false; }

    public float ramp(MartialStyle style, LivingEntity target) { return 1f; }

    public boolean fullLight(Styles.State s, long tick) { return false; }

    public float blowFactor(LivingEntity caster, LivingEntity target) { return 1f; }

    public boolean bites(boolean thrust, boolean flurry, int pass) { return true; }

    public boolean keepsRun() { return false; }

    public float fallFactor() { return 1f; }

    public double situation(LivingEntity e) { return 1.0; }

    /** Is the caster outside the target's forward view (horizontally)? */
    public static boolean flank(LivingEntity caster, LivingEntity target) {
        Vec3 look = target.getLookAngle();
        Vec3 f = new Vec3(look.x, 0, look.z);
        Vec3 to = new Vec3(caster.getX() - target.getX(), 0, caster.getZ() - target.getZ());
        // When the target looks straight up or down, or the two stand at the same spot, this is
        // never a flank.
        if (f.lengthSqr() < 1e-6 || to.lengthSqr() < 1e-6) return false;
        // A dot product below 0.2 means the caster is more than about 78° off the target's facing.
        return f.normalize().dot(to.normalize()) < 0.2;
    }
}
