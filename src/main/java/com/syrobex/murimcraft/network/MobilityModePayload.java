/*
 * Handles the client's request to advance the sender's mobility mode. The handler cycles the mode
 * in QiData and checks the result against the player's level-based cap, resetting to mode 0 if the
 * result is too high. It then reports the mode on the action bar and sends a full QiSyncPayload
 * back, so the client's copy matches the server's final mode.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Cycles the mobility mode, falling back to mode 0 when the player's level doesn't allow the next one. */
public record MobilityModePayload() implements CustomPacketPayload {
    public static final Type<MobilityModePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "mobility_mode"));
    public static final StreamCodec<FriendlyByteBuf, MobilityModePayload> STREAM_CODEC =
            StreamCodec.unit(new MobilityModePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MobilityModePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            QiData qiData = player.getData(HPAttachments.QI_DATA.get());
            // The returned value is the mode that cycling produced, before any cap check.
            int requestedMode = qiData.cycleMobilityMode();
            // If the cap is 1 and cycling yields 2, then 2 > 1 and the mode is reset to 0. If
            // cycling yields 1, it is kept.
            if (requestedMode > qiData.getLevelBasedMaximumMobilityMode()) {
                qiData.setMobilityMode(0);
            }
            player.sendSystemMessage(qiData.getMobilityModeComponent(), true);
            // The sync is sent after the possible reset, so the client never sees an over-cap
            // mode.
            PacketDistributor.sendToPlayer(player, QiSyncPayload.from(player, qiData));
        });
    }
}
