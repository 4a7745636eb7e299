/*
 * Client-to-server request to attempt a realm breakthrough, carrying no data. On the server thread
 * the handler passes the player's QiData to BreakthroughManager.attempt and acts on the returned
 * chance and success flag. Advancements, the ceremony effects or the failure sound follow from
 * that result. Last, the result message and its rounded percentage go to chat. The private
 * ceremony method spawns particles and sound around the player and sends a screen-shake payload to
 * every server player within the surrounding 32-block box.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.cultivation.BreakthroughManager;
import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.event.MeditationEvents;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPSounds;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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

public record BreakthroughPayload() implements CustomPacketPayload {
    public static final Type<BreakthroughPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "breakthrough"));
    /**
     * A unit codec writes no bytes and always decodes to the same instance.
     */
    public static final StreamCodec<FriendlyByteBuf, BreakthroughPayload> STREAM_CODEC = StreamCodec.unit(new BreakthroughPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // ── CEREMONY RENDERING ──────────────────────────────────────────────────

    private static void spawnBreakthroughCeremony(ServerPlayer player, QiData data) {
        ServerLevel level = player.level();
        Organization org = data.getOrganization();
        // The aura particle is chosen from the player's organization and qi type, so the column
        // differs between players.
        ParticleOptions auraParticle = MeditationEvents.getAuraParticle(org, data.getQiType());

        // 1. Aura surge from ground to sky (8 height, 12 particles per block)
        for (int y = 0; y < 8; y++) {
            // Eight layers from foot level upward, each sending 12 particles spread 0.4
            // horizontally, give 96 particles in total.
            level.sendParticles(auraParticle,
                    player.getX(), player.getY() + y, player.getZ(),
                    12, 0.4, 0.2, 0.4, 0.02);
        }

        // 2. Ring of end rods at base
        for (int i = 0; i < 24; i++) {
            // The 24 points are 2π/24 apart (15°) on a circle of radius 3 around the player; for
            // example, i = 6 gives angle π/2, which puts the point at z + 3.
            double angle = 2 * Math.PI * i / 24;
            level.sendParticles(ParticleTypes.END_ROD,
                    player.getX() + Math.cos(angle) * 3, player.getY() + 0.3,
                    player.getZ() + Math.sin(angle) * 3,
                    2, 0.1, 0.3, 0.1, 0.01);
        }

        // 3. Burst at the player
        level.sendParticles(ParticleTypes.EXPLOSION,
                player.getX(), player.getY() + 1, player.getZ(),
                2, 0.2, 0.2, 0.2, 0.0);

        // 4. Success sound
        level.playSound(null, player.blockPosition(),
                HPSounds.BREAKTHROUGH_SUCCESS.get(),
                SoundSource.PLAYERS, 1.5f, 0.7f);

        // 5. Screen Shake for nearby players (within 32 blocks)
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                player.getBoundingBox().inflate(32))) {
            float dist = (float) nearby.position().distanceTo(player.position());
            // Shake fades with distance and never drops below 0.1: dist 0 gives 0.5, dist 16 gives
            // 0.25, and anything from 25.6 blocks out gives 0.1.
            float shakeIntensity = Math.max(0.1f, 0.5f - (dist / 64.0f));
            PacketDistributor.sendToPlayer(nearby,
                    new ScreenShakePayload(shakeIntensity, 20, 2));
        }
    }

    public static void handle(BreakthroughPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            QiData data = player.getData(HPAttachments.QI_DATA.get());
            // The second argument is passed as 0f; the returned result carries the success flag,
            // the chance and the message used below.
            BreakthroughManager.BreakthroughResult result = BreakthroughManager.attempt(data, 0f);

            // A chance above zero counts as a real attempt for the advancement whether or not it
            // succeeded.
            if (result.chance() > 0f) HPAdvancements.award(player, HPAdvancements.ATTEMPT_BREAKTHROUGH);
            if (result.success()) {
                // The realm level is read from data after attempt(), so a success reports the
                // level just reached.
                HPAdvancements.awardRealmLevel(player, data.getLevel());
                spawnBreakthroughCeremony(player, data);
            } else if (result.chance() > 0f) {
                ServerLevel sl = player.level();
                sl.playSound(null, player.blockPosition(),
                        HPSounds.BREAKTHROUGH_FAIL.get(),
                        SoundSource.PLAYERS, 0.8f, 0.5f);
            }
            // The chance is shown as a rounded percentage, e.g. 0.375 becomes 38%. With no true
            // flag, this goes to chat rather than above the hotbar.
            player.sendSystemMessage(Component.literal(
                    result.message() + " Chance: " + Math.round(result.chance() * 100) + "%"));
        });
    }
}
