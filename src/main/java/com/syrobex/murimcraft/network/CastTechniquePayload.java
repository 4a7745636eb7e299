/*
 * Client-to-server request to cast the technique in one of the player's five slots. On the server
 * thread the handler checks the slot range and lets TechniqueExecutor.cast do the work. It shows
 * the returned message and awards advancements for a successful cast and for any fully
 * comprehended technique. It always finishes with a QiSyncPayload so the client sees the new qi
 * state.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.technique.TechniqueExecutor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CastTechniquePayload(int slot) implements CustomPacketPayload {
    public static final Type<CastTechniquePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "cast_technique"));
    /**
     * The slot is sent as a fixed 4-byte int through the composite codec.
     */
    public static final StreamCodec<FriendlyByteBuf, CastTechniquePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, CastTechniquePayload::slot,
            CastTechniquePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CastTechniquePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Slots outside 0–4 disconnect the sender.
            if (payload.slot() < 0 || payload.slot() > 4) {
                context.disconnect(Component.literal("Invalid Murimcraft technique slot."));
                return;
            }

            TechniqueExecutor.CastResult result = TechniqueExecutor.cast(player, payload.slot());
            // The cast message is shown whether the cast succeeded or not.
            player.sendSystemMessage(result.message(), true);

            if (result.success()) {
                HPAdvancements.award(player, HPAdvancements.CAST_TECHNIQUE);
            }

            QiData data = player.getData(HPAttachments.QI_DATA.get());
            // Check for 100% comprehension on any technique
            for (float comp : data.getComprehension().values()) {
                if (comp >= 1.0f) { HPAdvancements.award(player, HPAdvancements.MASTER_TECHNIQUE); break; }
            }

            PacketDistributor.sendToPlayer(player, QiSyncPayload.from(player, data));
        });
    }
}
