/*
 * Carries a ring effect as one network payload: a front and a trail particle burst plus ring
 * geometry and counts. The stream codec writes the fields in a fixed order and reads them back in
 * the same order. On decode it clamps the point count to 0..MAX_POINTS and the debris count to
 * 0..64. The angle method spreads ring indices evenly over one full turn.
 */
package com.syrobex.murimcraft.fx;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A ring of paired particle bursts (a front and a trail) sent as one payload.
 */
public record MurimParticleRing(
        MurimParticleBurst front,
        MurimParticleBurst trail,
        float radius,
        int points,
        float inset,
        int debris,
        double groundY) implements CustomPacketPayload {
    public static final Type<MurimParticleRing> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "particle_ring"));

    /** Wire cap on {@link #points}; decode clamps to this. */
    public static final int MAX_POINTS = 512;

    /** Rotation of ring index {@code i} of {@link #points}. */
    public double angle(int i) {
        // Double division, so with 8 points index 2 gives 2π·2/8 = π/2. With 0 points the result
        // is NaN or infinity, and no exception is thrown.
        return (Math.PI * 2.0 * i) / points;
    }

    private static void write(ByteBuf buf, MurimParticleRing r) {
        MurimParticleBurst.STREAM_CODEC.encode(buf, r.front);
        MurimParticleBurst.STREAM_CODEC.encode(buf, r.trail);
        buf.writeFloat(r.radius);
        ByteBufCodecs.VAR_INT.encode(buf, r.points);
        buf.writeFloat(r.inset);
        ByteBufCodecs.VAR_INT.encode(buf, r.debris);
        buf.writeDouble(r.groundY);
    }

    /**
     * The fields must be read in exactly the order write emits them; any reordering misaligns
     * every later field.
     */
    private static MurimParticleRing read(ByteBuf buf) {
        MurimParticleBurst front = MurimParticleBurst.STREAM_CODEC.decode(buf);
        MurimParticleBurst trail = MurimParticleBurst.STREAM_CODEC.decode(buf);
        float radius = buf.readFloat();
        // Negative or oversized wire values become 0 or MAX_POINTS; encode sends the raw count
        // unclamped.
        int points = Math.clamp(ByteBufCodecs.VAR_INT.decode(buf), 0, MAX_POINTS);
        float inset = buf.readFloat();
        int debris = Math.clamp(ByteBufCodecs.VAR_INT.decode(buf), 0, 64);
        double groundY = buf.readDouble();
        return new MurimParticleRing(front, trail, radius, points, inset, debris, groundY);
    }

    public static final StreamCodec<ByteBuf, MurimParticleRing> STREAM_CODEC =
            StreamCodec.of(MurimParticleRing::write, MurimParticleRing::read);

    @Override
    public Type<MurimParticleRing> type() {
        return TYPE;
    }
}
