/*
 * Defines a fighting style as one record built from six sections, each with its own codec and
 * fallback value, so a data file may leave out any field or section and get the default instead.
 * The Moves fields are read straight from the top-level object, while guard, heavy, counter, ai
 * and attack each sit under their own key. Callers use the decoded style through sectGuard, which
 * mixes Guard numbers with the AI guard bias, through signature, which comes from Moves, and
 * through recovery, which chooses between the style's tick counts and the motion's.
 */
package com.syrobex.murimcraft.combat.style;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.chain.AttackFlavour;
import com.syrobex.murimcraft.combat.guard.GuardRules;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;

/**
 * A fighting style read from data: movement, guard, heavy blow, counter,
 * AI tuning and attack flavour.
 */
public record MartialStyle(Moves moves, Guard guard, Heavy heavy, Counter counter, Ai ai, AttackFlavour attack) {

    /** How a style carries its user through a fight. */
    public record Moves(
            Stance stance,
            float impulse,
            int sustainTicks,
            float windup,
            float air,
            float water,
            int recoveryHit,
            int recoveryMiss,
            float flow,
            boolean guardCancel,
            float momentum,
            float power,
            boolean retreat,
            float guardBreak,
            StyleSignature signature   // the one structural mechanic (NONE = none)
    ) {
        /**
         * Neutral movement: every multiplier is 1, water is 0.3, retreat is on and no signature is
         * set. It must stay declared above MAP_CODEC, because the codec reads DEFAULT.air and
         * DEFAULT.water while the class is initialising, and a later declaration would still be
         * null at that point.
         */
        public static final Moves DEFAULT = new Moves(Stance.NEUTRAL, 1f, 1, 1f, 1f, 0.3f, 0, 0, 0f, false, 1f, 1f, true, 1f, StyleSignature.NONE);

        /**
         * A map codec with no field name of its own, so its fields are merged into the top level
         * of MartialStyle.CODEC. Each range bounds a value that is present in the data, and a
         * missing key takes the listed default.
         */
        public static final MapCodec<Moves> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Stance.CODEC.optionalFieldOf("stance", Stance.NEUTRAL).forGetter(Moves::stance),
                Codec.floatRange(0.2f, 1.6f).optionalFieldOf("impulse", 1f).forGetter(Moves::impulse),
                Codec.intRange(1, 6).optionalFieldOf("sustain_ticks", 1).forGetter(Moves::sustainTicks),
                Codec.floatRange(0.3f, 2.0f).optionalFieldOf("windup", 1f).forGetter(Moves::windup),
                Codec.floatRange(0f, 1.5f).optionalFieldOf("air", DEFAULT.air).forGetter(Moves::air),
                Codec.floatRange(0f, 1.5f).optionalFieldOf("water", DEFAULT.water).forGetter(Moves::water),
                Codec.intRange(1, 40).optionalFieldOf("recovery_hit", 0).forGetter(Moves::recoveryHit),
                Codec.intRange(1, 40).optionalFieldOf("recovery_miss", 0).forGetter(Moves::recoveryMiss),
                Codec.floatRange(0f, 1f).optionalFieldOf("flow", 0f).forGetter(Moves::flow),
                Codec.BOOL.optionalFieldOf("guard_cancel", false).forGetter(Moves::guardCancel),
                Codec.floatRange(0f, 3f).optionalFieldOf("momentum", 1f).forGetter(Moves::momentum),
                Codec.floatRange(0.3f, 3.0f).optionalFieldOf("power", 1f).forGetter(Moves::power),
                Codec.BOOL.optionalFieldOf("retreat", true).forGetter(Moves::retreat),
                Codec.floatRange(0f, 4f).optionalFieldOf("guard_break", 1f).forGetter(Moves::guardBreak),
                StyleSignature.CODEC.optionalFieldOf("signature", StyleSignature.NONE).forGetter(Moves::signature)
        ).apply(i, Moves::new));
    }

    /** Broad fighting posture of a style. */
    public enum Stance {
        /**
         * NEUTRAL is the stance used when the data gives none.
         */
        FORWARD, CIRCULAR, ROOTED, FLOWING, STRAIGHT, EVASIVE, RANGED, MIRROR, FORMATION, WILD, NEUTRAL;

        /**
         * The enum is parsed through the shared helper in DataCodecs, just as StyleSignature is.
         */
        public static final Codec<Stance> CODEC = DataCodecs.enumCodec(Stance.class);
    }

    /** How a style fends off strikes. */
    public record Guard(float reduction, int parryTicks, float stability, float speed, float redirect) {
        /**
         * All-zero guard: no reduction, no parry-window change, no stability, speed or redirect. A
         * style that omits "guard" gets this.
         */
        public static final Guard NONE = new Guard(0f, 0, 0f, 0f, 0f);

        /**
         * Reduction, parry_ticks and stability accept negative values, so a style can weaken a
         * guard as well as strengthen it. Speed and redirect can only be zero or more.
         */
        public static final Codec<Guard> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(-0.5f, 0.5f).optionalFieldOf("reduction", 0f).forGetter(Guard::reduction),
                Codec.intRange(-10, 10).optionalFieldOf("parry_ticks", 0).forGetter(Guard::parryTicks),
                Codec.floatRange(-2f, 2f).optionalFieldOf("stability", 0f).forGetter(Guard::stability),
                Codec.floatRange(0f, 1f).optionalFieldOf("speed", 0f).forGetter(Guard::speed),
                Codec.floatRange(0f, 3f).optionalFieldOf("redirect", 0f).forGetter(Guard::redirect)
        ).apply(i, Guard::new)));
    }

    /** How this style's heaviest blow lands — one of the shared motions,
     *  dialed by charge rate and travel. */
    public record Heavy(Motion.Kind motion, float chargeRate, float travel) {
        /**
         * When "heavy" is absent, the heaviest blow is a STEP_CUT with charge rate and travel both
         * at 1.
         */
        public static final Heavy DEFAULT = new Heavy(Motion.Kind.STEP_CUT, 1f, 1f);

        /**
         * Charge rate and travel are each kept between 0.5 and 2, so a style can at most halve or
         * double these.
         */
        public static final Codec<Heavy> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Motion.Kind.CODEC.optionalFieldOf("motion", Motion.Kind.STEP_CUT).forGetter(Heavy::motion),
                Codec.floatRange(0.5f, 2f).optionalFieldOf("charge_rate", 1f).forGetter(Heavy::chargeRate),
                Codec.floatRange(0.5f, 2f).optionalFieldOf("travel", 1f).forGetter(Heavy::travel)
        ).apply(i, Heavy::new)));
    }

    /** How a style turns an enemy's rush against them. */
    public record Counter(int window, float borrow, float ramp) {
        /**
         * A zero window, borrow and ramp make up the style used when "counter" is absent.
         * TAIJI_FLOW's ramp multiplier then stays at 1 for any target health.
         */
        public static final Counter NONE = new Counter(0, 0f, 0f);

        /**
         * The window is a whole number of ticks from 0 to 40, and borrow and ramp are each limited
         * to 0..2.
         */
        public static final Codec<Counter> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 40).optionalFieldOf("window", 0).forGetter(Counter::window),
                Codec.floatRange(0f, 2f).optionalFieldOf("borrow", 0f).forGetter(Counter::borrow),
                Codec.floatRange(0f, 2f).optionalFieldOf("ramp", 0f).forGetter(Counter::ramp)
        ).apply(i, Counter::new)));
    }

    /** How a body fights when nobody steers it. */
    public record Ai(float aggression, float guardBias, float parrySkill, float spacing, List<Motion.Kind> prefer) {
        /**
         * Declared above CODEC because the codec's defaults read these fields. An empty prefer
         * list gives the AI no preferred motions.
         */
        public static final Ai DEFAULT = new Ai(0.6f, 0.25f, 0.3f, 2.5f, List.of());

        /**
         * The first three values are fractions in 0..1. Spacing is a distance, up to 16.
         */
        public static final Codec<Ai> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 1f).optionalFieldOf("aggression", DEFAULT.aggression).forGetter(Ai::aggression),
                Codec.floatRange(0f, 1f).optionalFieldOf("guard_bias", DEFAULT.guardBias).forGetter(Ai::guardBias),
                Codec.floatRange(0f, 1f).optionalFieldOf("parry_skill", DEFAULT.parrySkill).forGetter(Ai::parrySkill),
                Codec.floatRange(0f, 16f).optionalFieldOf("spacing", DEFAULT.spacing).forGetter(Ai::spacing),
                Motion.Kind.CODEC.listOf().optionalFieldOf("prefer", List.of()).forGetter(Ai::prefer)
        ).apply(i, Ai::new)));
    }

    /**
     * The style used when every section falls back: every nested default put together.
     */
    public static final MartialStyle DEFAULT =
            new MartialStyle(Moves.DEFAULT, Guard.NONE, Heavy.DEFAULT, Counter.NONE, Ai.DEFAULT, AttackFlavour.NONE);

    /**
     * Guard, heavy, counter, ai and attack are read as nested objects under their keys. The Moves
     * fields are not nested.
     */
    public static final Codec<MartialStyle> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Moves.MAP_CODEC.forGetter(MartialStyle::moves),
                    Guard.CODEC.optionalFieldOf("guard", Guard.NONE).forGetter(MartialStyle::guard),
                    Heavy.CODEC.optionalFieldOf("heavy", Heavy.DEFAULT).forGetter(MartialStyle::heavy),
                    Counter.CODEC.optionalFieldOf("counter", Counter.NONE).forGetter(MartialStyle::counter),
                    Ai.CODEC.optionalFieldOf("ai", Ai.DEFAULT).forGetter(MartialStyle::ai),
                    AttackFlavour.CODEC.optionalFieldOf("attack", AttackFlavour.NONE).forGetter(MartialStyle::attack)
            ).apply(i, MartialStyle::new)), s -> null);

    /** This style's guard numbers in the engine's native shape. */
    public GuardRules.SectGuard sectGuard() {
        // The last argument, the guard bias, comes from the Ai section rather than from Guard.
        return new GuardRules.SectGuard(guard.reduction(), guard.parryTicks(),
                guard.stability(), guard.speed(), ai.guardBias());
    }

    /** The style's one structural mechanic — {@link StyleSignature#NONE} when it has none. */
    public StyleSignature signature() {
        // Passes through to Moves, where the codec reads it from the top-level "signature" key.
        return moves.signature();
    }

    /** Recovery ticks after a move: the style's own value when set, else the motion's, at least 1. */
    public int recovery(boolean hit, int motionTicks) {
        // A value of 0 stands for "not set", and 0 is also the codec default for both recovery
        // fields.
        int own = hit ? moves.recoveryHit() : moves.recoveryMiss();
        // With recoveryHit 12, a hit gives 12. With recoveryHit 0 and motionTicks 7, it gives 7.
        // With both at 0, the floor gives 1.
        return Math.max(1, own > 0 ? own : motionTicks);
    }
}
