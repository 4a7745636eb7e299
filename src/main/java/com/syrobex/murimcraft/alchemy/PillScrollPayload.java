/*
 * A server-to-client message carrying a recipe identifier and whether this use taught it for the
 * first time, which tells the client to open the scroll. The stream codec writes the identifier,
 * then the boolean, and register adds the type to the mod bus as a play-to-client payload.
 */
package com.syrobex.murimcraft.alchemy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * 단방문을 사용하면 서버가 클라이언트에 보내 단방문을 열게 합니다.
 * {@code learned}는 이번에 처음 배웠는지입니다.
 */
public record PillScrollPayload(Identifier recipe, boolean learned)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PillScrollPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("murimcraft", "pill_scroll_open"));

    /**
     * Field order here is the wire order, identifier then boolean, and the constructor takes them
     * back in that order.
     */
    public static final StreamCodec<ByteBuf, PillScrollPayload> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, PillScrollPayload::recipe,
            ByteBufCodecs.BOOL, PillScrollPayload::learned,
            PillScrollPayload::new);

    @Override
    public Type<PillScrollPayload> type() {
        return TYPE;
    }

    static void register(IEventBus modBus) {
        // The registrar is created with version "1", and the type is registered only for the
        // server-to-client direction.
        modBus.addListener(RegisterPayloadHandlersEvent.class,
                e -> e.registrar("1").playToClient(TYPE, STREAM_CODEC));
    }
}
