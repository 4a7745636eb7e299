/*
 * Asks to discard an adopted entry named by an identifier. Its Kind says whether the entry is a
 * technique, art, method or path, and the codec writes the identifier followed by the kind's
 * ordinal.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Discard something the player has adopted: a technique, art, method or path.
 */
public record ForgetTechnique(Identifier id, ForgetTechnique.Kind kind) implements CustomPacketPayload {

    public enum Kind { TECHNIQUE, ART, METHOD, PATH }

    public static final Type<ForgetTechnique> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "forget_technique"));

    /**
     * Out-of-range ordinals are clamped rather than wrapped, so anything below 0 decodes as
     * TECHNIQUE and anything above 3 decodes as PATH.
     */
    public static final StreamCodec<ByteBuf, ForgetTechnique> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, ForgetTechnique::id,
                    ByteBufCodecs.idMapper(
                            (int ordinal) -> Kind.values()[Math.clamp(ordinal, 0, Kind.values().length - 1)],
                            Kind::ordinal),
                    ForgetTechnique::kind,
                    ForgetTechnique::new);

    @Override
    public Type<ForgetTechnique> type() {
        return TYPE;
    }
}
