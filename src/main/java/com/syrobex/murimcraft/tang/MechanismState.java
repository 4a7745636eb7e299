package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The mechanism's state: its charge, the selected mode, the sleeve's blades and the number of boxes.
 */
public record MechanismState(int charge, int mode, int sleeve, int boxes) {

    /** The most charge a mechanism holds. */
    public static final int MAX_CHARGE = 100;
    /** The most blades the sleeve holds. */
    public static final int SLEEVE_MAX = 3;

    /** Freshly made: a full charge, the repeater, a full sleeve, one box. */
    public static final MechanismState FRESH = new MechanismState(MAX_CHARGE, 0, SLEEVE_MAX, 1);

    /**
     * Saved values outside these ranges fail to decode rather than being clamped; boxes are capped
     * at eight, the same ceiling withBoxes uses.
     */
    public static final Codec<MechanismState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, MAX_CHARGE).fieldOf("charge").forGetter(MechanismState::charge),
            Codec.intRange(0, Mode.values().length - 1).fieldOf("mode").forGetter(MechanismState::mode),
            Codec.intRange(0, SLEEVE_MAX).fieldOf("sleeve").forGetter(MechanismState::sleeve),
            Codec.intRange(0, 8).fieldOf("boxes").forGetter(MechanismState::boxes)
    ).apply(i, MechanismState::new));

    /**
     * The network form checks no ranges, so a received mode past the last constant is still read
     * safely through selected(), which wraps it.
     */
    public static final StreamCodec<ByteBuf, MechanismState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MechanismState::charge,
            ByteBufCodecs.VAR_INT, MechanismState::mode,
            ByteBufCodecs.VAR_INT, MechanismState::sleeve,
            ByteBufCodecs.VAR_INT, MechanismState::boxes,
            MechanismState::new
    );

    /** The mechanism in hand -- the wheel's cursor. */
    public enum Mode {
        REPEATER,
        HEAVY,
        LAUNCHER,
        TRAP,
        CALTROP,
        THUNDER,
        NEEDLE_BOX,
        SLEEVE,
        TURRET;

        /** Wrapping lookup, so any index maps to a mode. */
        public static Mode of(int ordinal) {
            Mode[] all = values();
            // floorMod keeps negative indexes in range: with nine modes, -1 maps to TURRET and 9
            // back to REPEATER.
            return all[Math.floorMod(ordinal, all.length)];
        }

        public Mode next() {
            return of(ordinal() + 1);
        }

        public Mode previous() {
            return of(ordinal() - 1);
        }

        /** The lang key of the mechanism's name. */
        public String key() {
            // Locale.ROOT keeps the key stable under locales whose lowercasing differs, such as
            // Turkish dotted and dotless i.
            return "murimcraft.mechanism.mode." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The mode actually held. */
    public Mode selected() {
        return Mode.of(mode);
    }

    /** A changed charge, floored at nothing and ceilinged at the maximum. */
    public MechanismState withCharge(int next) {
        // Math.clamp, so a spend larger than the charge leaves zero, never a negative charge.
        return new MechanismState(Math.clamp(next, 0, MAX_CHARGE), mode, sleeve, boxes);
    }

    public MechanismState withMode(Mode next) {
        return new MechanismState(charge, next.ordinal(), sleeve, boxes);
    }

    public MechanismState withSleeve(int next) {
        return new MechanismState(charge, mode, Math.clamp(next, 0, SLEEVE_MAX), boxes);
    }

    public MechanismState withBoxes(int next) {
        return new MechanismState(charge, mode, sleeve, Math.clamp(next, 0, 8));
    }

    /** One point of charge regained, unchanged once full. */
    public MechanismState regenerated() {
        // Returning this when full avoids building a new state every tick for no change.
        return charge >= MAX_CHARGE ? this : withCharge(charge + 1);
    }
}
