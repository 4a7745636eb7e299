/*
 * Asks the server to flip the sending player's max-speed switch; the payload has no fields, so the
 * request itself is the whole message.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端 -> 服务端：切换最大速度功能开关
 */
public record SpeedControlPayload() implements CustomPacketPayload {

    public static final Type<SpeedControlPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "speed_control"));

    /**
     * A unit codec writes and reads zero bytes and decodes to this one shared empty instance.
     */
    public static final StreamCodec<FriendlyByteBuf, SpeedControlPayload> STREAM_CODEC =
            StreamCodec.unit(new SpeedControlPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpeedControlPayload msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player has qi data to change, and on any other context the
            // request does nothing. The new state is shown in the action bar, since the second
            // argument marks the message as an overlay.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                QiData qiData = serverPlayer.getData(HPAttachments.QI_DATA.get());
                qiData.toggleMaxSpeedEnabled();
                serverPlayer.sendSystemMessage(qiData.getMaxSpeedComponent(), true);
            }
        });
    }
}
