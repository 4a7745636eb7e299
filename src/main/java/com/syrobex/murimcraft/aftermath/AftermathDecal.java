package com.syrobex.murimcraft.aftermath;

import com.syrobex.murimcraft.data.Aftermath;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * A move's scar, traced on the ground (server → players in range). Carries enough to re-draw the same blast: where it
 * hit, a direction + lengths for the trail, which surface positions were scarred, and a seed for the marks.
 */
public record AftermathDecal(
        Aftermath.Trace trace,
        Vec3 origin,
        float dirX, float dirZ,      // horizontal heading (for lines/slash/trail)
        float length, float width,   // line / slash reach
        float radius,                // mark / crater size
        long seed,                   // mark-scatter seed → client draws the same blast-marks
        int ticks,                   // how long the scar stays
        List<Long> surface) implements CustomPacketPayload {

    /**
     * Sent surface lists are capped at this many entries by the list codec; a longer list fails to
     * encode or decode rather than being cut short.
     */
    public static final int MAX_BLOCKS = 1024;   // wire cap for the surface list
    /**
     * Distance from the origin, in blocks, within which players are meant to receive the scar.
     */
    public static final double RANGE = 96.0;

    public static final CustomPacketPayload.Type<AftermathDecal> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "aftermath_decal"));

    /**
     * Trace travels as its ordinal in one byte. Decoding wraps any out-of-range byte with
     * floorMod, so a bad value maps onto some trace instead of throwing. Reordering or adding
     * Trace constants changes what old ordinals mean.
     */
    private static final StreamCodec<ByteBuf, Aftermath.Trace> TRACE = ByteBufCodecs.BYTE
            .map(b -> Aftermath.Trace.values()[Math.floorMod(b, Aftermath.Trace.values().length)],
                    t -> (byte) t.ordinal());

    // The five shape dimensions travel together as one composite slot.
    private static final StreamCodec<ByteBuf, float[]> SHAPE =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, s -> s[0],
                    ByteBufCodecs.FLOAT, s -> s[1],
                    ByteBufCodecs.FLOAT, s -> s[2],
                    ByteBufCodecs.FLOAT, s -> s[3],
                    ByteBufCodecs.FLOAT, s -> s[4],
                    (a, b, c, d, e) -> new float[] {a, b, c, d, e});

    /**
     * Field order here is the wire order and must match on both sides. The five shape floats ride
     * as one composite slot so the whole record fits the six-field composite.
     */
    public static final StreamCodec<ByteBuf, AftermathDecal> STREAM_CODEC =
            StreamCodec.composite(
                    TRACE, AftermathDecal::trace,
                    Vec3.STREAM_CODEC, AftermathDecal::origin,
                    SHAPE, d -> new float[] {d.dirX, d.dirZ, d.length, d.width, d.radius},
                    ByteBufCodecs.LONG, AftermathDecal::seed,
                    ByteBufCodecs.VAR_INT, AftermathDecal::ticks,
                    ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(MAX_BLOCKS)), AftermathDecal::surface,
                    (trace, origin, shape, seed, ticks, surface)
                            -> new AftermathDecal(trace, origin, shape[0], shape[1], shape[2], shape[3],
                                    shape[4], seed, ticks, surface));

    @Override
    public CustomPacketPayload.Type<AftermathDecal> type() {
        return TYPE;
    }
}
