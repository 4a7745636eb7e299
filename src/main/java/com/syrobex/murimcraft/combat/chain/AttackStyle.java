package com.syrobex.murimcraft.combat.chain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.motion.WeaponSweep;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.SwingAnimationType;

/**
 * A weapon path's attack chain, read from data ({@code murimcraft:attack_style}, keyed by the path):
 * the swings a combo runs through in order, and how long an idle wielder keeps the chain.
 *
 * @param swings the chain's swings, first to finisher
 * @param reset how long the chain waits for the next press, in swing windows of the wielder
 * @param tip where the weapon's tip sits between grip and blade end, for trails (1 = the end)
 * @param trail the trail's length in blocks; 0 = the default steel length
 */
public record AttackStyle(List<Swing> swings, float reset, float tip, float trail) {

    /** How a swing's blow meets the bodies around it. */
    public enum Sweep {
        /**
         * The data names and the sweep kinds differ: VERTICAL is drawn and struck as ARC_V.
         */
        ARC(WeaponSweep.Kind.ARC),
        VERTICAL(WeaponSweep.Kind.ARC_V),
        THRUST(WeaponSweep.Kind.THRUST),
        PALM(WeaponSweep.Kind.PALM);

        public static final Codec<Sweep> CODEC = DataCodecs.enumCodec(Sweep.class);

        /** The sweep geometry it is drawn and struck with. */
        public final WeaponSweep.Kind kind;

        Sweep(WeaponSweep.Kind kind) {
            this.kind = kind;
        }
    }

    /** An extra flourish of the body during a swing. */
    public enum Accent {
        NONE, SPIN;

        public static final Codec<Accent> CODEC = DataCodecs.enumCodec(Accent.class);
    }

    /**
     * The reach of a swing.
     *
     * @param sweep the geometry
     * @param aim yaw offset from the look, in degrees
     * @param reach scale on the weapon's reach
     * @param minReach a minimum reach of its own; 0 = the weapon's
     * @param tilt pitch tilt, in degrees, taken off the look
     * @param arcFrom the arc's start, in degrees
     * @param arcTo the arc's end, in degrees
     * @param width the sweep's radius; 0 = the weapon's capsule
     */
    public record Shape(Sweep sweep, float aim, float reach, float minReach, float tilt,
                        float arcFrom, float arcTo, float width) {
        /**
         * A flat 90° arc centred on the look, from -45° to 45°, at the weapon's own reach and
         * capsule width.
         */
        public static final Shape DEFAULT = new Shape(Sweep.ARC, 0f, 1f, 0f, 0f, -45f, 45f, 0f);

        /**
         * Each missing field takes DEFAULT's value, so a partial shape overrides only the fields
         * it names.
         */
        public static final Codec<Shape> CODEC = RecordCodecBuilder.create(i -> i.group(
                Sweep.CODEC.optionalFieldOf("sweep", DEFAULT.sweep).forGetter(Shape::sweep),
                Codec.FLOAT.optionalFieldOf("aim", DEFAULT.aim).forGetter(Shape::aim),
                Codec.floatRange(0.1f, 3f).optionalFieldOf("reach", DEFAULT.reach).forGetter(Shape::reach),
                Codec.floatRange(0f, 6f).optionalFieldOf("min_reach", DEFAULT.minReach).forGetter(Shape::minReach),
                Codec.floatRange(-90f, 90f).optionalFieldOf("tilt", DEFAULT.tilt).forGetter(Shape::tilt),
                Codec.floatRange(-180f, 180f).optionalFieldOf("arc_from", DEFAULT.arcFrom).forGetter(Shape::arcFrom),
                Codec.floatRange(-180f, 180f).optionalFieldOf("arc_to", DEFAULT.arcTo).forGetter(Shape::arcTo),
                Codec.floatRange(0f, 4f).optionalFieldOf("width", DEFAULT.width).forGetter(Shape::width)
        ).apply(i, Shape::new));
    }

    /**
     * One swing of the chain.
     *
     * @param id the swing's name, keying its pose
     * @param swing the hand animation
     * @param duration the swing's length in ticks
     * @param damage factor on the blow
     * @param knockback factor on the knockback
     * @param step the body's step along the aim on a full swing
     * @param cooldown factor on the wielder's swing window
     * @param move movement speed share while swinging (1 = no slow)
     * @param share the share of the blow the sweep deals to bodies beside the target
     * @param sound the swing's sound; empty = the default sweep or stab
     * @param shape the swing's reach
     * @param twist body roll at mid-swing, in degrees
     * @param accent an extra flourish
     */
    public record Swing(String id, SwingAnimationType swing, int duration, float damage, float knockback,
                        float step, float cooldown, float move, float share, Optional<Identifier> sound,
                        Shape shape, float twist, Accent accent) {
        /**
         * Only id is required (1 to 64 characters); duration is 1 to 100 ticks with a default of
         * 6.
         */
        public static final Codec<Swing> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.string(1, 64).fieldOf("id").forGetter(Swing::id),
                DataCodecs.enumCodec(SwingAnimationType.class).optionalFieldOf("swing", SwingAnimationType.WHACK)
                        .forGetter(Swing::swing),
                Codec.intRange(1, 100).optionalFieldOf("duration", 6).forGetter(Swing::duration),
                Codec.floatRange(0f, 5f).optionalFieldOf("damage", 1f).forGetter(Swing::damage),
                Codec.floatRange(0f, 5f).optionalFieldOf("knockback", 1f).forGetter(Swing::knockback),
                Codec.floatRange(0f, 2f).optionalFieldOf("step", 0f).forGetter(Swing::step),
                Codec.floatRange(0.2f, 5f).optionalFieldOf("cooldown", 1f).forGetter(Swing::cooldown),
                Codec.floatRange(0f, 1f).optionalFieldOf("move", 1f).forGetter(Swing::move),
                DataCodecs.UNIT.optionalFieldOf("share", 0f).forGetter(Swing::share),
                Identifier.CODEC.optionalFieldOf("sound").forGetter(Swing::sound),
                Shape.CODEC.optionalFieldOf("shape", Shape.DEFAULT).forGetter(Swing::shape),
                Codec.floatRange(-180f, 180f).optionalFieldOf("twist", 0f).forGetter(Swing::twist),
                Accent.CODEC.optionalFieldOf("accent", Accent.NONE).forGetter(Swing::accent)
        ).apply(i, Swing::new));
    }

    /**
     * A chain holds 1 to 16 swings. Because the list is never empty, swing() and last() can take
     * the index modulo its size.
     */
    public static final Codec<AttackStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
            Swing.CODEC.listOf(1, 16).fieldOf("swings").forGetter(AttackStyle::swings),
            Codec.floatRange(1f, 20f).optionalFieldOf("reset", 2f).forGetter(AttackStyle::reset),
            Codec.floatRange(0.1f, 1f).optionalFieldOf("tip", 1f).forGetter(AttackStyle::tip),
            Codec.floatRange(0f, 8f).optionalFieldOf("trail", 0f).forGetter(AttackStyle::trail)
    ).apply(i, AttackStyle::new));

    /** The swing at a chain index; an index past the end wraps. */
    public Swing swing(int index) {
        // floorMod keeps negative indexes in range too: with 4 swings, index 5 plays swing 1 and
        // index -1 plays swing 3.
        return swings.get(Math.floorMod(index, swings.size()));
    }

    /** Whether the index is the chain's finisher. */
    public boolean last(int index) {
        // With 3 swings, indexes 2, 5 and 8 are finishers; in a one-swing chain every index is the
        // finisher.
        return Math.floorMod(index, swings.size()) == swings.size() - 1;
    }
}
