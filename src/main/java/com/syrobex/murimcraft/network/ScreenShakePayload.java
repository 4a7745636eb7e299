/*
 * Carries a screen shake from the server to the client: an intensity, a duration in ticks and a
 * shake type. A hand-written codec puts these on the wire, and on arrival they are passed to the
 * client visual handler.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.client.HPVisualEvents;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 -> 客户端：画面震动效果。
 */
public record ScreenShakePayload(float intensity, int durationTicks, int shakeType) implements CustomPacketPayload {

    public static final Type<ScreenShakePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "screen_shake"));

    /**
     * Fields go on the wire as float, int, int, 12 bytes in total. Decode must read them in the
     * same order encode writes them, or every value after the first mismatch is misread.
     */
    public static final StreamCodec<FriendlyByteBuf, ScreenShakePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ScreenShakePayload decode(FriendlyByteBuf buf) {
                    float intensity = buf.readFloat();
                    int duration = buf.readInt();
                    int type = buf.readInt();
                    return new ScreenShakePayload(intensity, duration, type);
                }

                @Override
                public void encode(FriendlyByteBuf buf, ScreenShakePayload msg) {
                    buf.writeFloat(msg.intensity());
                    buf.writeInt(msg.durationTicks());
                    buf.writeInt(msg.shakeType());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScreenShakePayload msg, IPayloadContext context) {
        // Client rendering state belongs to the main thread, so the handler is queued there rather
        // than run where the packet was read.
        context.enqueueWork(() -> {
            HPVisualEvents.handleScreenShake(msg);
        });
    }
}
