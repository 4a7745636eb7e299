/*
 * Turns a framed hit into a brief silhouette flip. onHit filters by viewer role, config and
 * reaction, then builds an ImpactPlan through a shared rate limiter. It stores the frame style,
 * the hit point and the attacker and target ids. current() derives the present shot from the plan
 * and the FeelClient clock, and masked() tells entity rendering whether an id is drawn as a
 * silhouette. Each render frame, onFrame parks the spectator post effect while a shot runs,
 * restores it afterwards and drops the finished plan.
 */
package com.syrobex.murimcraft.client.feel;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.fx.FeelHit;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jspecify.annotations.Nullable;

/**
 * 임팩트 프레임 — 타격 순간 공격자와 대상의 윤곽을 잉크·판면색으로 짧게 플립한다.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ImpactFrames
{
    private ImpactFrames() {}

    /** 렌더러에 넘기는 지금 프레임의 임팩트 상태. */
    public record Shot(Feel.ImpactMode mode, int ink, int paper, Vec3 point,
                       int polarity, boolean white, boolean reduced, Set<Integer> silhouettes) {}

    /**
     * Presence of this system property turns on the MURIM_IMPACT log lines.
     */
    private static final boolean HARNESS = System.getProperty("murimcraft.harness") != null;

    /** 초당 플래시 횟수를 제한한다. */
    private static final ImpactPlan.Limiter limiter = new ImpactPlan.Limiter();
    /**
     * Replaced on each accepted hit, so a new hit cuts the running shot short; cleared by onFrame
     * once the shot ends.
     */
    private static @Nullable ImpactPlan plan;
    private static Feel.@Nullable ImpactFrame style;
    private static Vec3 point = Vec3.ZERO;
    private static Set<Integer> silhouettes = java.util.Set.of();
    /** 임팩트 동안 내려 둔 관전 후처리 효과. 끝나면 복원한다. */
    private static @Nullable Identifier suspended;

    static void onHit(FeelHit hit, Feel.Reaction reaction, FeelClient.Role role)
    {
        // Only non-NEAR viewers of framed hits whose reaction carries an impact frame get a shot.
        if (role == FeelClient.Role.NEAR || !hit.framed() || reaction.impactFrame().isEmpty()) return;
        // Before the config file loads, FULL is assumed.
        var mode = FeelConfig.SPEC.isLoaded() ? FeelConfig.IMPACT_FRAMES.get()
                : FeelConfig.ImpactFrames.FULL;
        if (mode == FeelConfig.ImpactFrames.OFF || FeelConfig.get(FeelConfig.FLASH) <= 0d) return;
        // The game's hide-lightning-flashes option also forces the reduced single frame.
        boolean reduced = mode == FeelConfig.ImpactFrames.REDUCED
                || Minecraft.getInstance().options.hideLightningFlash().get();
        var frame = reaction.impactFrame().get();
        // A hit is heavy with two or more flips, or when the flags value has bit 2 set (flags 3
        // qualifies).
        boolean heavy = frame.flips() >= 2 || (hit.flags() & 2) != 0;
        plan = ImpactPlan.plan(frame.flips(), heavy, reduced, limiter, FeelClient.now());
        style = frame;
        point = hit.point();
        silhouettes = java.util.Set.of(hit.attacker(), hit.target());
        if (HARNESS)
        {
            Murimcraft.LOGGER.info("MURIM_IMPACT plan flips={} white={} reduced={} hide_lightning={}",
                    plan.flips(), plan.whiteOut(), plan.reduced(),
                    Minecraft.getInstance().options.hideLightningFlash().get());
        }
    }

    /** 진행 중인 샷, 없으면 null. */
    public static @Nullable Shot current()
    {
        var p = plan;
        long now = FeelClient.now();
        // A plan whose window has not started or has passed yields no shot, even before onFrame
        // clears it.
        if (p == null || style == null || p.over(now)) return null;
        return new Shot(style.mode(), style.ink(), style.paper(), point, p.polarity(now), p.white(now),
                p.reduced(), silhouettes);
    }

    /** 이 엔티티가 지금 실루엣으로 그려지는지. */
    public static boolean masked(int entityId)
    {
        // The set lookup runs first, so a Shot is only built for the attacker and the target.
        return plan != null && silhouettes.contains(entityId) && current() != null;
    }

    /** 설정된 플래시 세기. */
    public static float flash()
    {
        return (float) FeelConfig.get(FeelConfig.FLASH);
    }

    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event)
    {
        var gameRenderer = Minecraft.getInstance().gameRenderer;
        boolean active = current() != null;
        // Capturing only while nothing is suspended keeps the stored effect from being overwritten
        // by a later frame of the same shot.
        if (active && suspended == null && gameRenderer.spectatedEntityPostEffect() != null)
        {
            suspended = gameRenderer.spectatedEntityPostEffect();
            gameRenderer.clearSpectatedEntityPostEffect();
            if (HARNESS) Murimcraft.LOGGER.info("MURIM_IMPACT post_effect suspended={}", suspended);
        }
        else if (!active && suspended != null)
        {
            // 그 사이 다른 효과가 걸렸으면 그대로 둔다.
            if (gameRenderer.spectatedEntityPostEffect() == null)
                gameRenderer.setSpectatedEntityPostEffect(suspended);
            if (HARNESS) Murimcraft.LOGGER.info("MURIM_IMPACT post_effect restored={}",
                    gameRenderer.spectatedEntityPostEffect());
            suspended = null;
        }

        // 샷이 끝나면 계획을 비운다.
        if (!active) plan = null;
    }
}
