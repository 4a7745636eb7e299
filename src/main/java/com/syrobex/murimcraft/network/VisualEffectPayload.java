/*
 * Sends one visual animation event from the server to the client: a type code, a world position, a
 * colour and one extra integer whose meaning depends on the type. Once the payload arrives, the
 * client handler is run on the main thread.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.client.HPVisualEvents;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 -> 客户端：单次视觉动画事件
 *
 * @param effectType 动画类型常量
 * @param x          事件 X 坐标
 * @param y          事件 Y 坐标
 * @param z          事件 Z 坐标
 * @param color      颜色
 * @param extraData  附加参数（各类型含义不同）
 */
public record VisualEffectPayload(
        int effectType,
        double x, double y, double z,
        int color,
        int extraData
) implements CustomPacketPayload {

    /**
     * These are the values for effectType. They are sent as plain ints, so the numbers themselves
     * are the protocol and must match on both sides.
     */
    public static final int BREAKTHROUGH_CEREMONY = 0;
    public static final int DOMAIN_ENTRY = 1;
    public static final int DOMAIN_EXIT = 2;
    public static final int PRESSURE_WAVE = 3;
    public static final int HIT_STOP = 4;
    public static final int BUFF_ACTIVATE_FLASH = 5;

    public static final Type<VisualEffectPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "visual_effect"));

    /**
     * The layout is int, three doubles, int, int, 36 bytes in all. Encode and decode must list the
     * fields in this same order, or the position and later fields are misread.
     */
    public static final StreamCodec<FriendlyByteBuf, VisualEffectPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public VisualEffectPayload decode(FriendlyByteBuf buf) {
                    int type = buf.readInt();
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    int color = buf.readInt();
                    int extra = buf.readInt();
                    return new VisualEffectPayload(type, x, y, z, color, extra);
                }

                @Override
                public void encode(FriendlyByteBuf buf, VisualEffectPayload msg) {
                    buf.writeInt(msg.effectType());
                    buf.writeDouble(msg.x());
                    buf.writeDouble(msg.y());
                    buf.writeDouble(msg.z());
                    buf.writeInt(msg.color());
                    buf.writeInt(msg.extraData());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Visual state lives on the client's main thread, so the handler is queued there rather than
     * run where the packet was read.
     */
    public static void handle(VisualEffectPayload msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            HPVisualEvents.handleVisualEffect(msg);
        });
    }
}
