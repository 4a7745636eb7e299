/*
 * Client-side effect state driven by server payloads: screen shake, a full-screen colour overlay,
 * a soul-particle pressure ring, a hit-stop flag and a periodic sect aura. The two handle methods
 * take ScreenShakePayload and VisualEffectPayload values and write static countdowns and
 * parameters. onCameraAngles and onRenderGui read that state every frame without changing it.
 * onClientTick is the only place the shake and overlay timers count down, once per game tick. All
 * state is shared mutable statics, so a newer effect overwrites an older one rather than queueing.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.network.ScreenShakePayload;
import com.syrobex.murimcraft.network.VisualEffectPayload;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * 血池视觉效果客户端事件处理。
 *
 * 功能：
 * 1. 屏幕震动 — 通过修改相机角度实现程序化震动
 * 2. 全屏覆写 — 领域展开/崩坏时的颜色叠加
 * 3. 领域压制粒子 — 境界碾压时的灵魂粒子环绕
 * 4. 命中停顿(Hit-stop)
 * 5. 门派气场 — 拥有抗性/力量/吸收效果的玩家持续散发门派特色粒子
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HPVisualEvents {

    private HPVisualEvents() {}

    /** 震动状态 */
    private static float shakeIntensity = 0.0F;
    /**
     * Remaining shake ticks; the shake is active only while this is positive.
     */
    private static int shakeTicks = 0;
    /**
     * Full duration of the current shake, used as the divisor for progress; it is always set
     * together with shakeTicks, so it is nonzero whenever a shake is running.
     */
    private static int shakeStartTicks = 0;
    private static int shakeType = 0;
    /**
     * Taken from System.nanoTime so that each shake starts its sine noise at a different phase.
     */
    private static long shakeSeed = 0;

    /** 命中停顿 */
    private static int hitStopTicks = 0;

    /** 领域展开全屏覆写 */
    private static int domainOverlayTicks = 0;
    /**
     * Holds only RGB; the alpha is derived from the remaining overlay ticks at render time.
     */
    private static int domainOverlayColor = 0xFFFFFF;

    /** 领域压制粒子 */
    private static int pressureTicks = 0;
    /**
     * Adds to the base of two soul particles spawned per tick while pressure lasts.
     */
    private static int pressureRealmDiff = 0;

    /** 门派气场计数器 */
    private static int auraTickCounter = 0;

    /** 视觉随机数生成器 */
    private static final Random VISUAL_RANDOM = new Random();

    // ===== 屏幕震动 =====

    /**
     * 接收服务端震动指令，设置震动状态
     */
    public static void handleScreenShake(ScreenShakePayload payload) {
        // 如果新震动更强或当前无震动，则覆盖
        if (payload.intensity() >= shakeIntensity || shakeTicks <= 0) {
            // Replaces the current shake only if the new one is at least as strong or none is
            // running; the stored intensity is the peak, not the decayed value, so a 0.3 shake is
            // ignored while a 0.6 shake still has any ticks left.
            shakeIntensity = payload.intensity();
            shakeTicks = payload.durationTicks();
            shakeStartTicks = payload.durationTicks();
            shakeType = payload.shakeType();
            shakeSeed = System.nanoTime();
        }
    }

    /**
     * 通过 ViewportEvent.ComputeCameraAngles 修改相机角度实现震动。
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shakeTicks <= 0) return;

        // 衰减系数：根据震动类型和剩余时间计算
        float progress = (float) shakeTicks / (float) shakeStartTicks; // 1.0 → 0.0
        // Example: a 20-tick shake with 10 ticks left has progress 0.5, giving decay 0.25 for type
        // 0, 0.5 for type 1 and about 0.71 for type 2.
        float decay;

        switch (shakeType) {
            case 0 -> { // 二次衰减
                decay = progress * progress; // 起始强、快速消退
            }
            case 1 -> { // 线性衰减
                decay = progress;
            }
            case 2 -> { // 平方根衰减（领域/爆发）
                decay = (float) Math.sqrt(progress); // 持续更久
            }
            default -> decay = progress;
        }

        // 使用正弦噪声生成震动偏移（看起来更自然）
        float time = (shakeStartTicks - shakeTicks) * 0.7f;

        // 主频震动 + 随机扰动
        float seedPhase = (float) (shakeSeed % 100000L);
        // Each axis mixes two sines with weights summing to 1, so noise stays within -1 to 1.
        // Since time changes only per game tick, the offset is constant across the frames of one
        // tick.
        float noiseX = Mth.sin(time * 7.13f + seedPhase * 0.0001f) * 0.7f
                     + Mth.sin(time * 13.37f + seedPhase * 0.0003f) * 0.3f;
        float noiseY = Mth.sin(time * 11.29f + seedPhase * 0.0002f) * 0.6f
                     + Mth.sin(time * 5.71f + seedPhase * 0.0005f) * 0.4f;

        // 应用震动到相机角度
        float rollOffset = noiseX * shakeIntensity * decay * 4.0f;
        // Peak offsets are 4 times intensity for roll and 2 times intensity for pitch, in the
        // event's degree angles; intensity 0.6 at full decay allows up to 2.4 degrees of roll.
        float pitchOffset = noiseY * shakeIntensity * decay * 2.0f;

        event.setRoll(event.getRoll() + rollOffset);
        event.setPitch(event.getPitch() + pitchOffset);

        // The countdown runs in onClientTick, so a shake lasts its duration in game ticks.
    }

    // ===== 视觉效果 =====

    /**
     * 接收视觉效果指令，设置对应效果参数
     */
    public static void handleVisualEffect(VisualEffectPayload payload) {
        // Effect types outside 0 to 5 match no case and change nothing.
        switch (payload.effectType()) {
            case 0 -> { // 领域崩坏
                // Unlike handleScreenShake, this replaces any running shake regardless of its
                // strength.
                shakeIntensity = 0.6f;
                shakeTicks = 25;
                shakeStartTicks = 25;
                shakeType = 2;
                shakeSeed = System.nanoTime();
            }
            case 1 -> { // 领域展开覆写
                domainOverlayTicks = 25;
                domainOverlayColor = payload.color();
            }
            case 2 -> { // 领域崩坏覆写
                domainOverlayTicks = 10;
                domainOverlayColor = 0x333333;
            }
            case 3 -> { // 领域压制
                pressureTicks = 15;
                pressureRealmDiff = payload.extraData();
                // 压制触发辅助小震动
                float pressureShake = Math.min(0.5f, 0.12f * payload.extraData());
                // Example: extraData 3 gives 0.36; 5 or more is capped at 0.5. A strictly stronger
                // value is needed here, whereas handleScreenShake also accepts an equal one.
                if (pressureShake > shakeIntensity || shakeTicks <= 0) {
                    shakeIntensity = pressureShake;
                    shakeTicks = 12;
                    shakeStartTicks = 12;
                    shakeType = 1; // 线性衰减震动
                    shakeSeed = System.nanoTime();
                }
            }
            case 4 -> { // 命中停顿
                // Read through isHitStopped; it counts down in onClientTick only while a player
                // and level exist.
                hitStopTicks = payload.extraData();
            }
            case 5 -> { // 爆发
                // The alpha scale in onRenderGui is fixed to 25 ticks, so this 6-tick burst starts
                // at only about 0.084 alpha.
                domainOverlayTicks = 6;
                domainOverlayColor = payload.color();
            }
        }
    }

    // ===== 全屏覆写 =====

    /**
     * 全屏颜色覆写：领域展开/崩坏时在屏幕上叠加颜色
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (domainOverlayTicks <= 0) return;

        GuiGraphicsExtractor graphics = event.getGuiGraphics();

        // 计算透明度：开始强，逐渐消退
        float alpha = (float) domainOverlayTicks / 25.0f * 0.35f;
        // Example: 25 ticks gives 0.35 (alpha byte 89) and 10 ticks gives 0.14 (byte 35). The
        // clamp caps longer overlays at 0.35.
        alpha = Math.max(0, Math.min(0.35f, alpha));

        int alphaByte = ((int) (alpha * 255)) & 0xFF;
        int overlayRGB = domainOverlayColor & 0xFFFFFF;
        // Packs alpha into the top byte over the RGB bits to form the ARGB value fill expects.
        int overlayColor = (alphaByte << 24) | overlayRGB;

        // Covers the whole scaled GUI area, drawn after the rest of the GUI.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), overlayColor);
        // The countdown runs in onClientTick, so the overlay's length follows game ticks.
    }

    // ===== 客户端粒子 + 门派气场 =====

    /**
     * 客户端 Tick 事件
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // These timers count down before the player check, so a shake or overlay still runs out
        // while no player or level exists.
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (domainOverlayTicks > 0) {
            domainOverlayTicks--;
        }
        if (mc.player == null || mc.level == null) return;
        var player = mc.player;

        // 命中停顿倒计时
        if (hitStopTicks > 0) {
            hitStopTicks--;
        }

        // ===== 领域压制灵魂粒子 =====
        if (pressureTicks > 0) {
            // Example: a realm difference of 3 spawns 5 particles per tick, for 15 ticks in total.
            int count = 2 + pressureRealmDiff;
            for (int i = 0; i < count; i++) {
                double angle = VISUAL_RANDOM.nextDouble() * 2.0 * Math.PI;
                // Particles start on a ring 1.5 to 3 blocks from the player, 0.5 to 2 blocks above
                // their feet.
                double dist = 1.5 + VISUAL_RANDOM.nextDouble() * 1.5;
                double px = player.getX() + Math.cos(angle) * dist;
                double pz = player.getZ() + Math.sin(angle) * dist;
                double py = player.getY() + 0.5 + VISUAL_RANDOM.nextDouble() * 1.5;

                // 往玩家方向飘动的灵魂粒子
                double vx = (player.getX() - px) * 0.08;
                // Horizontal velocity is 8% of the offset toward the player, so a particle 2
                // blocks away drifts inward at 0.16 per tick while rising slowly.
                double vy = 0.01;
                double vz = (player.getZ() - pz) * 0.08;

                mc.level.addParticle(ParticleTypes.SOUL, px, py, pz, vx, vy, vz);
            }
            pressureTicks--;
        }

        // ===== 门派气场 =====
        auraTickCounter++;
        // The aura spawns only once every 10 ticks, regardless of the pressure state.
        if (auraTickCounter >= 10) {
            auraTickCounter = 0;

            // 仅在拥有抗性/力量/吸收效果时显示气场
            if (player.hasEffect(net.minecraft.world.effect.MobEffects.RESISTANCE) ||
                player.hasEffect(net.minecraft.world.effect.MobEffects.STRENGTH) ||
                player.hasEffect(net.minecraft.world.effect.MobEffects.ABSORPTION)) {

                net.minecraft.core.particles.SimpleParticleType particle = getClientAuraParticle();
                // One or two particles per pulse.
                int count = 1 + VISUAL_RANDOM.nextInt(2);

                for (int i = 0; i < count; i++) {
                    // Spread within 0.3 blocks of the player horizontally and up to 0.4 above the
                    // feet, each rising at 0.02 per tick.
                    double px = player.getX() + (VISUAL_RANDOM.nextDouble() - 0.5) * 0.6;
                    double py = player.getY() + 0.1 + VISUAL_RANDOM.nextDouble() * 0.3;
                    double pz = player.getZ() + (VISUAL_RANDOM.nextDouble() - 0.5) * 0.6;
                    mc.level.addParticle(particle, px, py, pz, 0, 0.02, 0);
                }
            }
        }
    }

    /**
     * 检查是否处于命中停顿状态
     */
    public static boolean isHitStopped() {
        return hitStopTicks > 0;
    }

    // ===== 门派气场粒子映射 =====

    private static net.minecraft.core.particles.SimpleParticleType getClientAuraParticle() {
        // Reads the organization name kept in ClientQiData. A null or empty name, or any name not
        // matched exactly and case-sensitively below, falls back to ENCHANT.
        String org = ClientQiData.organizationName;
        if (org == null || org.isEmpty()) {
            return net.minecraft.core.particles.ParticleTypes.ENCHANT;
        }
        return switch (org) {
            case "Shaolin" -> net.minecraft.core.particles.ParticleTypes.END_ROD;
            case "Wudang" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Mount Hua" -> net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES;
            case "Emei" -> net.minecraft.core.particles.ParticleTypes.END_ROD;
            case "Northern Palace" -> net.minecraft.core.particles.ParticleTypes.SNOWFLAKE;
            case "Kongtong" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Qingcheng" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Zhongnan" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Diancang" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Tang Clan" -> net.minecraft.core.particles.ParticleTypes.CRIT;
            case "Namgung Clan" -> net.minecraft.core.particles.ParticleTypes.END_ROD;
            case "Zhuge Clan" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Peng Clan" -> net.minecraft.core.particles.ParticleTypes.CRIT;
            case "Moyong Clan" -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
            case "Asura Sword Palace" -> net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME;
            case "Iron Demon Fist Palace" -> net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME;
            case "Shadow Venom Palace" -> net.minecraft.core.particles.ParticleTypes.SOUL;
            case "Eclipse Bow Palace" -> net.minecraft.core.particles.ParticleTypes.SOUL;
            case "Abyssal Spear Palace" -> net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME;
            case "Crimson Devouring Palace" -> net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME;
            case "Fist King Lineage" -> net.minecraft.core.particles.ParticleTypes.CRIT;
            case "Sword Saint Lineage" -> net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK;
            case "Medicine Immortal Lineage" -> net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER;
            case "Phantom Thief Lineage" -> net.minecraft.core.particles.ParticleTypes.SOUL;
            case "Martial Dragon" -> net.minecraft.core.particles.ParticleTypes.FLAME;
            default -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
        };
    }
}
