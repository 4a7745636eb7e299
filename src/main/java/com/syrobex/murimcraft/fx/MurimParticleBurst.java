package com.syrobex.murimcraft.fx;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * One particle emission sent to clients. Particles from {@link #KINDS} travel
 * as an index; dust travels as colour and scale, block particles as a block
 * state id. Any other particle cannot be sent.
 */
public record MurimParticleBurst(
        int kind, // index into KINDS, or DUST, or BLOCK
        int argb, // dust colour
        float scale, // dust size
        int blockState, // block state, by registry id
        double x, double y, double z, // the emission
        float dx, float dy, float dz,
        float speed,
        int count, // 0 when velocity is set
        boolean velocity, // dx/dy/dz are motion
        boolean cue,
        boolean force, // sent at the longer range
        boolean alwaysShow,
        int sourceId // source entity id, or -1
) implements CustomPacketPayload {
    /**
     * Payload id; it must match what the client registered.
     */
    public static final CustomPacketPayload.Type<MurimParticleBurst> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "particle_burst"));

    /** Range for ordinary bursts. */
    public static final double NEAR = 32;

    /** Range for forced bursts. */
    public static final double FAR = 512;

    /**
     * The wire index is a position in this array, so new entries go at the end; reordering or
     * removing one changes what clients draw.
     */
    private static final ParticleOptions[] KINDS = {
            ParticleTypes.SOUL, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.LARGE_SMOKE,
            ParticleTypes.SMOKE, ParticleTypes.SNOWFLAKE, ParticleTypes.END_ROD,
            ParticleTypes.HAPPY_VILLAGER, ParticleTypes.FLAME, ParticleTypes.ASH,
            ParticleTypes.ENCHANTED_HIT, ParticleTypes.SWEEP_ATTACK, ParticleTypes.ENCHANT,
            ParticleTypes.WAX_ON, ParticleTypes.CRIT,
    };

    /** Kind for dust particles, rebuilt from colour and scale. */
    private static final int DUST = KINDS.length;
    /** Kind for block particles, sent as a block state id. */
    private static final int BLOCK = KINDS.length + 1;

    /**
     * Packs a particle for sending, or returns null for a particle type that
     * cannot be sent.
     */
    public static @Nullable MurimParticleBurst of(ParticleOptions particle,
            double x, double y, double z, double dx, double dy, double dz,
            double speed, int count, boolean cue, boolean force, boolean alwaysShow, int sourceId) {
        // -1 means no kind found yet; it stays -1 for types that cannot be sent.
        int kind = -1;
        int argb = 0;
        int blockState = 0;
        float scale = 1;

        if (particle instanceof DustParticleOptions dust) {
            kind = DUST;
            // Only the colour and scale are kept; anything else about the dust option is lost.
            argb = rgb(dust.getColor());
            scale = dust.getScale();
        } else if (particle instanceof BlockParticleOption block) {
            kind = BLOCK;
            // Sent as the registry id, so client and server need the same block state ids.
            blockState = Block.BLOCK_STATE_REGISTRY.getId(block.getState());
        } else
            for (int i = 0; i < KINDS.length; i++)
                if (KINDS[i] == particle) {
                    kind = i;
                    break;
                }

        // Callers must handle null; such particles are not sent at all.
        if (kind < 0)
            return null;

        // A count of zero or less means dx/dy/dz are a velocity.
        boolean velocity = count <= 0;
        return new MurimParticleBurst(kind, argb, scale, blockState,
                x, y, z, (float) dx, (float) dy, (float) dz, (float) speed,
                velocity ? 0 : count, velocity, cue, force, alwaysShow, sourceId);
    }

    /**
     * Packs channels in 0..1 to 0xRRGGBB; (1, 0.5, 0) gives 0xFF8000. Values outside 0..1 spill
     * into other bytes.
     */
    private static int rgb(Vector3f c) {
        return (Math.round(c.x() * 255) << 16) | (Math.round(c.y() * 255) << 8) | Math.round(c.z() * 255);
    }

    /** A copy of this burst at another position. */
    public MurimParticleBurst at(double x, double y, double z) {
        // Keeps every other field, including count and the velocity flag.
        return new MurimParticleBurst(kind, argb, scale, blockState, x, y, z, dx, dy, dz,
                speed, count, velocity, cue, force, alwaysShow, sourceId);
    }

    /** Broadcast range: {@link #FAR} when forced, otherwise {@link #NEAR}. */
    public double range() {
        return force ? FAR : NEAR;
    }

    /** The particle, or null for an unknown kind or block state. */
    public @Nullable ParticleOptions particle() {
        // Kinds read off the wire are checked here, so an out-of-range kind gives null rather than
        // an exception.
        if (kind >= 0 && kind < KINDS.length)
            return KINDS[kind];
        if (kind == DUST)
            return new DustParticleOptions(argb, scale);
        if (kind == BLOCK) {
            BlockState s = Block.BLOCK_STATE_REGISTRY.byId(blockState);
            // An unknown block state id gives null.
            return s == null ? null : new BlockParticleOption(ParticleTypes.BLOCK, s);
        }
        return null;
    }

    @Override
    public CustomPacketPayload.Type<MurimParticleBurst> type() {
        return TYPE;
    }

    public static final StreamCodec<ByteBuf, MurimParticleBurst> STREAM_CODEC = StreamCodec.of(
            MurimParticleBurst::write, MurimParticleBurst::read);

    private static void write(ByteBuf buf, MurimParticleBurst m) {
        // Kind is written as one byte and read back signed; kinds up to 127 round-trip.
        buf.writeByte(m.kind);
        buf.writeInt(m.argb);
        buf.writeFloat(m.scale);
        // Values are written in this order and read back in the same order; the two methods must
        // change together.
        ByteBufCodecs.VAR_INT.encode(buf, m.blockState);
        buf.writeDouble(m.x);
        buf.writeDouble(m.y);
        buf.writeDouble(m.z);
        buf.writeFloat(m.dx);
        buf.writeFloat(m.dy);
        buf.writeFloat(m.dz);
        buf.writeFloat(m.speed);
        ByteBufCodecs.VAR_INT.encode(buf, m.count);
        // Four booleans packed into bits 1, 2, 4 and 8.
        int flags = (m.velocity ? 1 : 0) | (m.cue ? 2 : 0) | (m.force ? 4 : 0) | (m.alwaysShow ? 8 : 0);
        buf.writeByte(flags);
        // Shifted by one so -1 (no source) goes over the wire as 0 and stays a one-byte varint.
        ByteBufCodecs.VAR_INT.encode(buf, m.sourceId + 1);
    }

    private static MurimParticleBurst read(ByteBuf buf) {
        int kind = buf.readByte();
        int argb = buf.readInt();
        float scale = buf.readFloat();
        int blockState = ByteBufCodecs.VAR_INT.decode(buf);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float dx = buf.readFloat();
        float dy = buf.readFloat();
        float dz = buf.readFloat();
        float speed = buf.readFloat();
        int count = ByteBufCodecs.VAR_INT.decode(buf);
        int flags = buf.readByte();
        // Undoes the shift on write: a 0 on the wire becomes -1.
        int sourceId = ByteBufCodecs.VAR_INT.decode(buf) - 1;
        return new MurimParticleBurst(kind, argb, scale, blockState, x, y, z, dx, dy, dz, speed,
                count, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, sourceId);
    }
}
