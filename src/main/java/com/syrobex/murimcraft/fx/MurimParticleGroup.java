/*
 * Packs up to MAX particle bursts into one client-bound payload, so several emissions travel as a
 * single packet instead of one packet each.
 */
package com.syrobex.murimcraft.fx;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Several particle bursts sent together in one payload.
 */
public record MurimParticleGroup(List<MurimParticleBurst> bursts) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MurimParticleGroup> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "particle_group"));

    /** The most bursts one group may carry. */
    public static final int MAX = 32;

    @Override
    public CustomPacketPayload.Type<MurimParticleGroup> type() {
        return TYPE;
    }

    /**
     * The list codec writes a count and then each burst with the burst's own codec; a group of
     * more than MAX bursts fails to encode or decode instead of being cut short.
     */
    public static final StreamCodec<ByteBuf, MurimParticleGroup> STREAM_CODEC = MurimParticleBurst.STREAM_CODEC
            .apply(ByteBufCodecs.list(MAX))
            .map(MurimParticleGroup::new, MurimParticleGroup::bursts);
}
