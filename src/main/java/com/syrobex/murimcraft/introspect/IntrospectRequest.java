/*
 * An empty client-to-server payload whose arrival asks the server for a fresh introspect read-out;
 * it carries no data, and the shared INSTANCE stands for every request.
 */
package com.syrobex.murimcraft.introspect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The client's read-out request: a zero-byte trigger, handled server-side by the handler registered in
 * {@link Introspection}.
 */
public record IntrospectRequest() implements CustomPacketPayload {

    public static final IntrospectRequest INSTANCE = new IntrospectRequest();

    public static final CustomPacketPayload.Type<IntrospectRequest> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "introspect_request"));

    /**
     * The unit codec writes nothing and always decodes to INSTANCE; with no components, every
     * request equals it.
     */
    public static final StreamCodec<ByteBuf, IntrospectRequest> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<IntrospectRequest> type() {
        return TYPE;
    }
}
