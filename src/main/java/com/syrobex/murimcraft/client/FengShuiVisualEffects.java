/*
 * Fog and client tick handlers both read ClientFengShuiData and act only past fixed thresholds: a
 * dominant element value of 80 or a demonic value of 30. Fog blends toward an element color, or
 * toward a red demonic tint when no element reaches 80, and particles spawn around the local
 * player every tenth player tick. Colors move by linear interpolation in blendColor, and particle
 * offsets come from rand.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.fengshui.AreaClassification;
import com.syrobex.murimcraft.fengshui.FengShuiElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side visual effects for feng shui area influence.
 * - Fog color tinted by the dominant element
 * - Ambient particle effects near sacred/holy areas
 * - Particle density scales with feng shui value
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FengShuiVisualEffects {

    private FengShuiVisualEffects() {}

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float max = ClientFengShuiData.getDominantValue();
        // The demonic tint applies only while no element reaches 80; at 80 or above the element
        // tint is used and demonic is ignored for fog.
        if (max < 80f) {
            if (ClientFengShuiData.demonic > 30f) {
                // Demonic 45 gives 0.15; 60 or more caps at 0.3.
                float intensity = Math.min(0.3f, (ClientFengShuiData.demonic - 30f) / 100f);
                event.setRed(blendColor(event.getRed(), 0.3f, intensity));
                event.setGreen(blendColor(event.getGreen(), 0.0f, intensity));
                event.setBlue(blendColor(event.getBlue(), 0.0f, intensity));
            }
            return;
        }
        // Max 100 gives 0.1; 130 or more caps at 0.25.
        float intensity = Math.min(0.25f, (max - 80f) / 200f);
        switch (ClientFengShuiData.getDominantElement()) {
            case FIRE -> {
                event.setRed(blendColor(event.getRed(), 1.0f, intensity));
                event.setGreen(blendColor(event.getGreen(), 0.5f, intensity));
                event.setBlue(blendColor(event.getBlue(), 0.2f, intensity));
            }
            case WATER -> {
                event.setRed(blendColor(event.getRed(), 0.2f, intensity));
                event.setGreen(blendColor(event.getGreen(), 0.4f, intensity));
                event.setBlue(blendColor(event.getBlue(), 0.8f, intensity));
            }
            case WOOD -> {
                event.setRed(blendColor(event.getRed(), 0.2f, intensity));
                event.setGreen(blendColor(event.getGreen(), 0.7f, intensity));
                event.setBlue(blendColor(event.getBlue(), 0.2f, intensity));
            }
            case EARTH -> {
                event.setRed(blendColor(event.getRed(), 0.7f, intensity));
                event.setGreen(blendColor(event.getGreen(), 0.55f, intensity));
                event.setBlue(blendColor(event.getBlue(), 0.2f, intensity));
            }
            case METAL -> {
                event.setRed(blendColor(event.getRed(), 0.8f, intensity));
                event.setGreen(blendColor(event.getGreen(), 0.8f, intensity));
                event.setBlue(blendColor(event.getBlue(), 0.85f, intensity));
            }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing to draw before a world and player exist, or while the game is paused.
        if (player == null || mc.level == null) return;
        if (mc.isPaused()) return;
        // Throttles spawning to every tenth tick of the player's own counter, half a second at the
        // normal 20 ticks per second.
        if (player.tickCount % 10 != 0) return;

        float max = ClientFengShuiData.getDominantValue();
        // A demonic value of exactly 30 passes this check but spawns no soul flames, since that
        // branch needs more than 30.
        if (max < 80f && ClientFengShuiData.demonic < 30f) return;

        double px = player.getX();
        double py = player.getY() + 1.0;
        double pz = player.getZ();

        if (ClientFengShuiData.demonic > 30f) {
            // Spawn demonic particles
            for (int i = 0; i < 3; i++) {
                mc.level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                        px + rand(3), py + rand(2), pz + rand(3), 0, 0.02, 0);
            }
        }

        // Past here only element, blessed and holy particles remain, and all of them need a
        // dominant value of 80 or more.
        if (max < 80f) return;

        FengShuiElement dominant = ClientFengShuiData.getDominantElement();
        // The int cast steps the count: 80 gives 2, 100 gives 3, 125 gives 4.
        int particleCount = 2 + (int)((max - 80f) / 20f);

        for (int i = 0; i < particleCount; i++) {
            // Picked inside the loop, but the element is fixed for this call, so every particle in
            // the batch is the same type.
            SimpleParticleType particle = switch (dominant) {
                case FIRE -> ParticleTypes.SMALL_FLAME;
                case WATER -> ParticleTypes.RAIN;
                case WOOD -> ParticleTypes.COMPOSTER;
                case EARTH -> ParticleTypes.ASH;
                case METAL -> ParticleTypes.END_ROD;
                default -> ParticleTypes.ENCHANT;
            };

            mc.level.addParticle(particle,
                    px + rand(5), py + rand(3), pz + rand(5),
                    0, 0.01, 0);
        }

        // Blessed land adds four end rod particles; holy land below adds six with a wider spread
        // and a faster rise.
        if (ClientFengShuiData.getArea() == AreaClassification.BLESSED_LAND) {
            for (int i = 0; i < 4; i++) {
                mc.level.addParticle(ParticleTypes.END_ROD,
                        px + rand(4), py + rand(2), pz + rand(4),
                        0, 0.03, 0);
            }
        }

        if (ClientFengShuiData.getArea() == AreaClassification.HOLY_LAND) {
            for (int i = 0; i < 6; i++) {
                mc.level.addParticle(ParticleTypes.END_ROD,
                        px + rand(6), py + rand(3), pz + rand(6),
                        0, 0.05, 0);
            }
        }
    }

    private static float blendColor(float current, float target, float intensity) {
        // Linear move toward target: current 0.5, target 1.0, intensity 0.2 gives 0.6; intensity 0
        // leaves the color unchanged.
        return current + (target - current) * intensity;
    }

    private static double rand(double magnitude) {
        // Uniform offset in [-magnitude/2, magnitude/2), so rand(5) spreads particles about 2.5
        // blocks either way.
        return (Math.random() - 0.5) * magnitude;
    }
}
