/*
 * Handles the client's request to toggle meditation for the sending player. The handler flips the
 * meditating flag in QiData and uses the returned new state to choose its side effects. Starting
 * meditation grants the MEDITATE advancement, plays a start sound and clears battle stance.
 * Stopping only reports the change. The payload itself has no fields.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.advancement.HPAdvancements;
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Toggles meditation. Starting meditation cancels active battle stance. */
public record MeditationPayload() implements CustomPacketPayload {
    public static final Type<MeditationPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "meditation"));

    public static final StreamCodec<FriendlyByteBuf, MeditationPayload> STREAM_CODEC =
            StreamCodec.unit(new MeditationPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MeditationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            QiData qi = player.getData(HPAttachments.QI_DATA.get());
            // toggleMeditating returns the state after the flip, so true here means meditation has
            // just started.
            boolean meditating = qi.toggleMeditating();
            if (meditating) {
                // The advancement is awarded on every start; whether repeat awards matter is up to
                // HPAdvancements.award.
                HPAdvancements.award(player, HPAdvancements.MEDITATE);

                // Play meditation start sound
                ServerLevel level = player.level();
                // A null player argument means the sound is not excluded for anyone, so the
                // meditator hears it along with nearby players; the volume is 0.5 and the pitch is
                // 1.0.
                level.playSound(null, player.blockPosition(),
                        HPSounds.MEDITATION_START.get(),
                        SoundSource.PLAYERS, 0.5F, 1.0F);
            }
            // Stance is cleared only when meditation starts. Ending meditation leaves battle
            // stance as it was.
            if (meditating && qi.isBattleStance()) {
                qi.setBattleStance(false);
            }
            // The action-bar text reflects the toggled state, not the stance change.
            player.sendSystemMessage(Component.literal(
                    meditating ? "Meditation begun." : "Meditation ended."), true);
        });
    }
}
