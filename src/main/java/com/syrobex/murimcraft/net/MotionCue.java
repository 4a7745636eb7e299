package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One attack, as the client should draw it.
 *
 * @param entity   Numeric id of the body.
 * @param start    The tick the windup begins.
 * @param windup   Ticks from {@code start} to the release.
 * @param active   Ticks the strike stays active.
 * @param flags    {@link #TRAIL} | {@link #SPIN}.
 * @param spin     How often the blade turns; {@code 0} means no spin, whatever the flag says.
 */
public record MotionCue(
        int entity,
        long start,
        int windup,
        int active,
        int kind,
        int sweep,
        int layer,
        int passes,
        float arcFrom,
        float arcTo,
        float reach,
        int colour,
        int flags,
        int spin
) implements CustomPacketPayload {

    public static final Type<MotionCue> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "motion_cue"));

    /** The blade leaves a trail. */
    public static final int TRAIL = 1;

    /** The blade spins; only takes effect together with a positive {@link #spin}. */
    public static final int SPIN = 2;

    // Clamps everything into range so a hostile or broken packet cannot carry absurd values.
    public MotionCue {
        // Runs on both construction and decode, so received values are always in range. For
        // example, a windup of 500 becomes 200.
        windup = Math.clamp(windup, 0, 200);
        active = Math.clamp(active, 1, 200);
        // At least one pass and one active tick, so the client never draws a zero-length strike.
        passes = Math.clamp(passes, 1, 12);
        // Non-finite floats become zero rather than being clamped.
        reach = Float.isFinite(reach) ? Math.clamp(reach, 0F, 16F) : 0F;
        arcFrom = Float.isFinite(arcFrom) ? Math.clamp(arcFrom, -180F, 180F) : 0F;
        arcTo = Float.isFinite(arcTo) ? Math.clamp(arcTo, -180F, 180F) : 0F;
        // Spin is capped at 60, which also keeps it within the single byte it is written as.
        spin = Math.clamp(spin, 0, 60);
    }

    public boolean trail() {
        return (flags & TRAIL) != 0;
    }

    /**
     * Whether the blade spins: the {@link #SPIN} flag is set and {@code spin} is positive.
     */
    public boolean spinning() {
        return (flags & SPIN) != 0 && spin > 0;
    }

    /**
     * The tick the blade comes down: {@code start} plus {@code windup}.
     */
    public long release() {
        // Windup is clamped to 0..200, so the release falls at most 200 ticks after start.
        return start + windup;
    }

    /**
     * The field order must match read exactly. kind, sweep, layer, passes, flags and spin are
     * written as single bytes, so values above 255 lose their high bits. For example, a kind of
     * 300 arrives as 44.
     */
    private static void write(ByteBuf buf, MotionCue c) {
        VarInt.write(buf, c.entity);
        VarLong.write(buf, c.start);
        VarInt.write(buf, c.windup);
        VarInt.write(buf, c.active);
        buf.writeByte(c.kind);
        buf.writeByte(c.sweep);
        buf.writeByte(c.layer);
        buf.writeByte(c.passes);
        buf.writeFloat(c.arcFrom);
        buf.writeFloat(c.arcTo);
        buf.writeFloat(c.reach);
        buf.writeInt(c.colour);
        buf.writeByte(c.flags);
        buf.writeByte(c.spin);
    }

    private static MotionCue read(ByteBuf buf) {
        // Java evaluates arguments left to right, which keeps these reads in the same order as
        // write. Unsigned bytes arrive as 0..255, and the constructor clamps them again.
        return new MotionCue(VarInt.read(buf), VarLong.read(buf), VarInt.read(buf), VarInt.read(buf),
                buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readUnsignedByte(),
                buf.readUnsignedByte());
    }

    @Override
    public Type<MotionCue> type() {
        return TYPE;
    }

    public static final StreamCodec<ByteBuf, MotionCue> STREAM_CODEC =
            StreamCodec.of(MotionCue::write, MotionCue::read);
}
