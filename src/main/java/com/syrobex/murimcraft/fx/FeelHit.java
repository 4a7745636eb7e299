package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.SwordTier;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A landed technique hit: the technique, the sword tier, the attacker and target entity ids, the hit
 * point and flag bits, with a feel scale packed into the flags.
 */
public record FeelHit(
        /** The technique that landed. */
        Identifier technique,
        /** The sword's tier, or {@code null} when there is none. */
        @Nullable SwordTier tier,
        /** The attacker's entity id. */
        int attacker,
        int target,
        /** Where the hit landed. */
        Vec3 point,
        int flags
) implements CustomPacketPayload {

    /** The hit was critical. */
    public static final int CRITICAL = 1;
    /** The hit was a finisher. */
    public static final int FINISHER = 1 << 1;
    /** The hit was perfect. */
    public static final int PERFECT = 1 << 2;
    /** The hit was mutual. */
    public static final int MUTUAL = 1 << 3;

    /**
     * The feel scale, packed into {@code flags} bits 8..15 in steps of 0.05. {@code 0} means unset and
     * reads as full force; a packed scale is kept at least 1 step so it never collides with that.
     */
    private static final int SCALE_SHIFT = 8;
    private static final int SCALE_MASK = 0xFF;

    /** {@code flags} with {@code scale} packed in. */
    public static int scaled(int flags, float scale) {
        // Scale is stored in steps of 0.05: 0.5 packs as 10 and 1.0 as 20. Anything up to 0.025,
        // including 0 or a negative scale, clamps to 1 so it stays apart from the unset value 0.
        // The top value 255 caps the scale at 12.75.
        int s = Math.clamp(Math.round(scale * 20f), 1, SCALE_MASK);
        // Only bits 8..15 are replaced. The flag bits 0..3 and any other bits in flags pass
        // through unchanged.
        return (flags & ~(SCALE_MASK << SCALE_SHIFT)) | (s << SCALE_SHIFT);
    }

    /** The packed scale, {@code 1} when unset. */
    public float scale() {
        int s = (flags >>> SCALE_SHIFT) & SCALE_MASK;
        // A hit built without scaled() has 0 in these bits and so reads as full force 1.0.
        return s == 0 ? 1f : s / 20f;
    }

    public static final CustomPacketPayload.Type<FeelHit> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "feel_hit"));

    // Tier as its ordinal byte; -1 or any out-of-range value decodes to null.
    private static final StreamCodec<ByteBuf, @Nullable SwordTier> TIER = ByteBufCodecs.BYTE.map(
            b -> b >= 0 && b < SwordTier.values().length ? SwordTier.values()[b] : null,
            t -> (byte) (t == null ? -1 : t.ordinal()));

    public static final StreamCodec<ByteBuf, FeelHit> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, FeelHit::technique,
            TIER, FeelHit::tier,
            ByteBufCodecs.VAR_INT, FeelHit::attacker,
            ByteBufCodecs.VAR_INT, FeelHit::target,
            Vec3.STREAM_CODEC, FeelHit::point,
            ByteBufCodecs.VAR_INT, FeelHit::flags,
            FeelHit::new
    );

    /** Whether the hit is critical, a finisher or perfect. */
    public boolean framed() {
        // MUTUAL is left out of this mask, so a hit carrying only the mutual flag is not framed.
        return (flags & (CRITICAL | FINISHER | PERFECT)) != 0;
    }

    public boolean mutual() {
        return (flags & MUTUAL) != 0;
    }

    @Override
    public CustomPacketPayload.Type<FeelHit> type() {
        return TYPE;
    }
}
