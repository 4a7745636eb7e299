/*
 * Client-to-server toggle for the player's battle stance, carrying no data. On the server thread
 * the handler flips the stance in QiData. If the player is leaving the stance while a domain is
 * active, the domain is deactivated. It then plays an engage or release sound, shows a status
 * message and sends a QiSyncPayload so the client reflects the new state.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPSounds;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BattleStancePayload() implements CustomPacketPayload {
    public static final Type<BattleStancePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "battle_stance"));
    /**
     * A unit codec writes no bytes and always decodes to this same instance.
     */
    public static final StreamCodec<FriendlyByteBuf, BattleStancePayload> STREAM_CODEC =
            StreamCodec.unit(new BattleStancePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleStancePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            QiData data = player.getData(HPAttachments.QI_DATA.get());
            // toggleBattleStance returns the new state: true means the stance was just engaged.
            boolean active = data.toggleBattleStance();

            // Deactivate domain if active and we are leaving battle stance
            if (!active && data.isDomainActive()) {
                data.deactivateDomain();
                player.sendSystemMessage(Component.literal("Your domain collapses as you leave battle stance."), true);
            }

            // Play sound
            ServerLevel level = player.level();
            // A null player argument leaves no one out, so the sender hears the sound too; release
            // plays slightly higher (pitch 1.1) than engage (0.9).
            level.playSound(null, player.blockPosition(),
                    active ? HPSounds.BATTLE_STANCE_ENGAGE.get() : HPSounds.BATTLE_STANCE_RELEASE.get(),
                    SoundSource.PLAYERS, 0.7f, active ? 0.9f : 1.1f);

            // The true flag shows the message above the hotbar rather than in chat.
            player.sendSystemMessage(Component.literal(active ? "Battle stance engaged." : "Battle stance released."), true);
            PacketDistributor.sendToPlayer(player, QiSyncPayload.from(player, data));
        });
    }
}
