/*
 * Handles the client's request to flip the sender's max-jump setting. The packet carries no data.
 * On the server the handler toggles the flag in the player's QiData attachment and echoes the
 * resulting state to the action bar.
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

/** Toggles the player's max-jump setting and reports the new state. */
public record JumpControlPayload() implements CustomPacketPayload {

    public static final Type<JumpControlPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "jump_control"));

    /**
     * The unit codec writes no bytes, and each decode yields this one shared empty instance.
     */
    public static final StreamCodec<FriendlyByteBuf, JumpControlPayload> STREAM_CODEC =
            StreamCodec.unit(new JumpControlPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(JumpControlPayload payload, IPayloadContext context) {
        // enqueueWork defers the attachment change and the message to the main thread instead of
        // the network thread.
        context.enqueueWork(() -> {
            // Any sender that is not a ServerPlayer is silently ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;
            QiData qiData = player.getData(HPAttachments.QI_DATA.get());
            qiData.toggleMaxJumpEnabled();

            // Passing true shows the component above the hotbar rather than in chat.
            player.sendSystemMessage(qiData.getMaxJumpComponent(), true);
        });
    }
}
