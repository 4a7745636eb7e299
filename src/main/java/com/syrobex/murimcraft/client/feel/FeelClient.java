package com.syrobex.murimcraft.client.feel;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.fx.render.FxRenderer;
import com.syrobex.murimcraft.combat.guard.GuardCues;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.fx.FeelHit;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Client side of hit feel: hit-stop, camera shake and FOV punch for each
 * {@link FeelHit}, built from the technique's {@link Feel} and scaled by
 * {@link FeelConfig}. With the harness property set, every hit is logged as a
 * {@code MURIM_FEEL} line.
 *
 * <p>Hit-stop pins the render state of the attacker and target to a snapshot
 * taken on the first frame of the stop, through a LivingEntityRenderer
 * render-state modifier, for as long as the stop lasts.</p>
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FeelClient {
    /** The local player's part in a hit. */
    public enum Role {ATTACKER, TARGET, NEAR}

    /**
     * Read once at class load; setting the property later has no effect.
     */
    private static final boolean HARNESS = System.getProperty("murimcraft.harness") != null;

    /**
     * One shared camera state: shake, FOV punch and the hit-stop window for all hits.
     */
    private static final Trauma camera = new Trauma();
    /** Entity id -> frozen animation snapshot; null until first seen in-window. */
    private static final Map<Integer, Snapshot> frozen = new HashMap<>();

    private FeelClient() {}

    /** Wall-clock time in milliseconds. */
    static long now() { return System.nanoTime() / 1_000_000L; }

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        event.register(FeelHit.TYPE, (payload, ctx) -> onHit(payload));
    }

    @SubscribeEvent
    static void registerFreeze(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(LivingEntityRenderer.class, FeelClient::freeze);
    }

    /** The reaction a hit carries: the technique's feel at the hit's tier, or
     *  else a feel registered under the same id. Empty when neither exists or
     *  no level is loaded. */
    public static Optional<Feel.Reaction> reaction(FeelHit hit) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return Optional.empty();
        Tiered<Technique> tech = Moves.technique(mc.level.registryAccess(), hit.technique());
        // A technique's own feel wins; a standalone feel under the same id is only a fallback.
        Tiered<Feel> byLevel = tech != null ? tech.at(hit.tier()).feel().value()
                : mc.level.registryAccess().lookupOrThrow(MurimRegistries.FEEL).getValue(hit.technique());
        if (byLevel == null) return Optional.empty();
        Feel feel = byLevel.at(hit.tier());
        // Flag bit 4 marks a perfect hit.
        return (hit.flags() & 4) != 0 ? feel.onPerfect() : feel.onHit();
    }

    public static Role role(FeelHit hit) {
        var me = Minecraft.getInstance().player;
        // MIN_VALUE stands in for having no player so it matches no entity id, and the role falls
        // to NEAR.
        int id = me == null ? Integer.MIN_VALUE : me.getId();
        return id == hit.attacker() ? Role.ATTACKER
                : id == hit.target() ? Role.TARGET : Role.NEAR;
    }

    static void onHit(FeelHit hit) {
        // Guard cues fire for every hit, even ones without a reaction.
        GuardCues.fire(hit.technique(), hit.attacker(), hit.target());

        Optional<Feel.Reaction> found = reaction(hit);
        if (found.isEmpty()) return;
        Role role = role(hit);
        long nowMs = now();
        Feel.Reaction r = found.get();
        float scale = hit.scale();

        // Attacker and target both freeze when the local player takes part.
        boolean sharedFreeze = role != Role.NEAR && r.hitstopMs() > 0;
        if (sharedFreeze) {
            // Stop length in ms, scaled by hit strength and the comfort slider; rounding can bring
            // it to 0.
            long stop = Math.round(r.hitstopMs() * scale * FeelConfig.get(FeelConfig.HIT_STOP));
            if (stop > 0) {
                // Snapshots left over from an ended stop are dropped first.
                if (!camera.stopped(nowMs)) frozen.clear();
                camera.stop(stop, nowMs);
                // Null marks an entity to be captured on its next rendered frame; putIfAbsent
                // keeps a snapshot already taken in a running stop.
                frozen.putIfAbsent(hit.attacker(), null);
                frozen.putIfAbsent(hit.target(), null);
            }
        }
        if (role == Role.ATTACKER || (role == Role.TARGET && hit.mutual())) {
            // Shake added per hit is capped at 1 whatever the scale.
            camera.add(Math.min(1f, r.shake() * scale), nowMs);
            // The FOV punch scales with the hit, but never past 1.5x.
            camera.punch(r.fovPunch() * Math.min(scale, 1.5f), nowMs);
        }
        if (HARNESS) {
            Murimcraft.LOGGER.info("MURIM_FEEL hit tech={} role={} flags={} stop_ms={}"
                            + " shake={} fov={} scale={}", hit.technique(), role, hit.flags(),
                    r.hitstopMs(), r.shake(), r.fovPunch(), scale);
        }
        // Runs for every hit with a reaction, whatever the role.
        ImpactFrames.onHit(hit, r, role);
    }

    // ---- hit-stop -------------------------------------------------------

    private static void freeze(LivingEntity entity, LivingEntityRenderState state) {
        // Only entities taking part in the current stop.
        if (frozen.isEmpty() || !frozen.containsKey(entity.getId())) return;
        // The stop has ended, so all pins are dropped and this frame renders live.
        if (!camera.stopped(now())) {
            frozen.clear();
            return;
        }
        Snapshot snap = frozen.get(entity.getId());
        // Only armed states carry a swing, so others record 0.
        float swing = state instanceof ArmedEntityRenderState armed ? armed.swingAnimation : 0f;
        if (snap == null) {
            // First frame of the stop: capture the pose.
            frozen.put(entity.getId(), new Snapshot(state.x, state.y, state.z,
                    state.ageInTicks, state.bodyRot, state.yRot, state.xRot,
                    state.walkAnimationPos, state.walkAnimationSpeed, swing));
            // The capture frame itself renders unchanged; pinning starts from the next frame.
            return;
        }
        state.x = snap.x;
        state.y = snap.y;
        state.z = snap.z;
        state.ageInTicks = snap.age;
        state.bodyRot = snap.bodyRot;
        state.yRot = snap.yRot;
        state.xRot = snap.xRot;
        state.walkAnimationPos = snap.walkPos;
        state.walkAnimationSpeed = snap.walkSpeed;
        if (state instanceof ArmedEntityRenderState armed) armed.swingAnimation = snap.attackTime;
    }

    /** While the local player is frozen in a stop, horizontal motion is zeroed
     *  and upward motion dropped. */
    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        var player = Minecraft.getInstance().player;
        if (player == null || !frozen.containsKey(player.getId())) return;
        if (!camera.stopped(now())) return;
        Vec3 motion = player.getDeltaMovement();
        // Falling is kept so the player cannot hang in the air during a stop.
        player.setDeltaMovement(0, Math.min(motion.y, 0), 0);
    }

    // ---- drawn motion ---------------------------------------------------

    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        // Set every frame so a slider change applies with no reload.
        FxRenderer.shadeScale = (float) FeelConfig.get(FeelConfig.TINT);
    }

    @SubscribeEvent
    static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // Vanilla's Distortion Effects slider dims fullscreen effects; shake is
        // damped by the same factor so the one accessibility control covers it.
        float factor = (float) (FeelConfig.get(FeelConfig.SHAKE) * mc.options.screenEffectScale().get());
        // Sliders at 0 skip the sampling altogether.
        if (factor <= 0) return;
        float[] shake = camera.shake(now());
        if (shake[0] == 0 && shake[1] == 0 && shake[2] == 0) return;
        event.setYaw(event.getYaw() + shake[0] * factor);
        event.setPitch(event.getPitch() + shake[1] * factor);
        event.setRoll(event.getRoll() + shake[2] * factor);
    }

    @SubscribeEvent
    static void onFov(ViewportEvent.ComputeFov event) {
        float punch = camera.fov(now());
        if (punch != 0) {
            // Vanilla's FOV Effects slider scales the punch.
            float factor = Minecraft.getInstance().options.fovEffectScale().get().floatValue();
            event.setFOV(event.getFOV() + punch * factor);
        }
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids do not carry over between sessions, so pins are cleared.
        frozen.clear();
    }

    private record Snapshot(double x, double y, double z, float age, float bodyRot,
                            float yRot, float xRot, float walkPos, float walkSpeed,
                            float attackTime) {}
}
