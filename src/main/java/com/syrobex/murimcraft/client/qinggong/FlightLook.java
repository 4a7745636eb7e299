package com.syrobex.murimcraft.client.qinggong;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.syrobex.murimcraft.client.cine.Director;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightMode;
import com.syrobex.murimcraft.qinggong.FlightState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * The client-side look of qinggong flight: limb poses, lying flat while crushed,
 * particle flourishes, the wind loop, the FOV widening and the camera roll.
 * Cosmetic only.
 *
 * <p>Per-entity flight state is captured into each render state through a
 * {@link RegisterRenderStateModifiersEvent} modifier and read back by the pose
 * and lay methods.</p>
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FlightLook {

    /** The flight state captured into each entity's render state for the frame. */
    static final ContextKey<FlightState> STATE =
            new ContextKey<>(Identifier.fromNamespaceAndPath("murimcraft", "flight_pose"));

    /**
     * Camera roll in degrees, kept between -8 and 8; it decays by 0.85 per frame and moves against
     * the turn.
     */
    private static float roll;
    /**
     * Player yaw from the last camera-angle frame; only read when yawKnown is true.
     */
    private static float lastYaw;
    /**
     * False after leaving the world or leaving free flight, so the first frame back counts as a
     * turn of zero.
     */
    private static boolean yawKnown;
    /**
     * The wind loop now playing, if any; replaced once it stops or the sound manager drops it.
     */
    private static FlightWindSound windSound;

    /** Whether the client-only side camera is on. */
    private static boolean sideCamera;

    private FlightLook() {}

    // --- render-state capture + seams ----------------------------------------

    @SubscribeEvent
    static void mark(RegisterRenderStateModifiersEvent event) {
        // Registered for both renderer classes, so player renders get the capture too, not only
        // other living entities.
        event.registerEntityModifier(LivingEntityRenderer.class, FlightLook::capture);
        event.registerEntityModifier(AvatarRenderer.class, FlightLook::capture);
    }

    /**
     * Runs once per entity per frame, before the model poses, so pose and lay read this frame's
     * flight state.
     */
    private static void capture(LivingEntity entity, LivingEntityRenderState state) {
        var s = FlightAttachments.get(entity);
        // Only stash states that have something to show; null otherwise.
        state.setRenderData(STATE, s.mode() == FlightMode.NONE && s.pangTicks() == 0 && s.impactTicks() == 0 ? null : s);
    }

    /** Whether this frame's model state carries a flight state. */
    public static boolean posing(HumanoidRenderState state) {
        // Null means no mode, pang or impact, as capture stores it.
        return state.getRenderData(STATE) != null;
    }

    /**
     * Adds the limb pose for the current travel mode on top of the model's pose.
     * Player renders only get the glide pose here.
     */
    public static void pose(HumanoidModel<?> model, HumanoidRenderState state) {
        FlightState s = state.getRenderData(STATE);
        if (s == null)
            return;
        // Players only take the glide pose; a crushed player is laid flat by layPlayer instead.
        if (state instanceof AvatarRenderState && s.mode() != FlightMode.GLIDE)
            return;
        // Age in ticks includes the partial tick, so the bob stays smooth between ticks.
        float t = state.ageInTicks;
        switch (s.mode()) {
            case HOVER, TREAD -> {
                // Arms raised and spread, with a slow bob of the body.
                model.rightArm.xRot += -0.35f;
                model.leftArm.xRot += -0.35f;
                model.rightArm.zRot += 0.25f;
                model.leftArm.zRot += -0.25f;
                // Period of about 42 ticks (2*pi / 0.15), moving the body up to 0.6 model units
                // either way.
                model.body.y += Mth.sin(t * 0.15f) * 0.6f;
            }
            // Lean pitch in radians: burst 1.25 (about 72 degrees), cruise 0.9, glide 0.55.
            case CRUISE -> lean(model, 0.9f);
            case BURST -> lean(model, 1.25f);
            case GLIDE -> lean(model, 0.55f);
            default -> {}
        }
    }

    /** Leans the body forward by {@code pitch}, head partly held back, legs trailing. */
    private static void lean(HumanoidModel<?> model, float pitch) {
        model.body.xRot += pitch;
        // The head takes back 35% of the lean, so burst leaves about 0.81 radians of head tilt.
        model.head.xRot += -pitch * 0.35f;
        model.rightArm.xRot += -0.15f;
        model.leftArm.xRot += -0.15f;
        model.rightLeg.xRot += 0.25f;
        model.leftLeg.xRot += 0.15f;
    }

    /**
     * Lays a crushed player flat: adds whatever part of the 90 degree tilt the
     * swim animation has not yet applied.
     */
    public static void layPlayer(AvatarRenderState state, PoseStack poseStack) {
        FlightState s = state.getRenderData(STATE);
        if (s == null || s.mode() != FlightMode.CRUSH)
            return;
        // Example: swimAmount 0.4 leaves 0.6 missing, so the rotation adds -54 degrees on top of
        // the swim's 36.
        float missing = 1.0f - Mth.clamp(state.swimAmount, 0f, 1f);
        if (missing > 0f)
            poseStack.rotate(Axis.XP.rotationDegrees(-90.0f * missing));
        // Shift the body down until the player is visually swimming.
        if (!state.isVisuallySwimming)
            poseStack.translate(0f, -1f, 0.3f);
    }

    /**
     * Lays a crushed mob flat. Players are skipped; they get the forced swimming
     * pose and {@link #layPlayer} instead.
     */
    public static void layMob(LivingEntityRenderState state, PoseStack poseStack) {
        if (state instanceof AvatarRenderState)
            return;
        FlightState s = state.getRenderData(STATE);
        if (s == null || s.mode() != FlightMode.CRUSH)
            return;
        // Mobs get no swim animation, so the whole 90 degrees is applied here.
        poseStack.rotate(Axis.XP.rotationDegrees(-90.0f));
        poseStack.translate(0f, -1f, 0.3f);
    }

    // --- client tick: flourishes, wind ----------------------------------------

    @SubscribeEvent
    static void beforeTick(ClientTickEvent.Pre event) {
        // Force the swimming pose on crushed players before the tick runs.
        Minecraft mc = Minecraft.getInstance();
        // Runs before the tick, so the forced pose is in place when the player's pose and box
        // update.
        if (mc.level == null)
            return;
        for (Player p : mc.level.players())
            lieFlat(p);
    }

    private static void lieFlat(Player p) {
        boolean crush = FlightAttachments.get(p).mode() == FlightMode.CRUSH;
        if (crush) {
            // Set only on change, so the pose is not set again every tick.
            if (p.getForcedPose() != Pose.SWIMMING)
                p.setForcedPose(Pose.SWIMMING);
        } else if (p.getForcedPose() == Pose.SWIMMING) {
            // Only a swimming pose is cleared, so a forced pose other than swimming is left in
            // place.
            p.setForcedPose(null);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The reset here, in angles and at the start keeps roll from reading a yaw saved in
        // another world.
        if (mc.level == null || mc.player == null) {
            // A stale yaw would snap the first roll after re-entering.
            yawKnown = false;
            return;
        }
        // Flourishes for the local player and every living entity within 48 blocks.
        AABB near = mc.player.getBoundingBox().inflate(48);
        flourishes(mc.player);
        // Holds only living entities within 48 blocks of the local player, so flourishes stay
        // nearby.
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class, near, LivingEntity::isAlive))
            if (e != mc.player)
                flourishes(e);
        // Runs every tick; wind itself decides when a new loop is started.
        wind(mc);
    }

    /** Turns the side camera on or off. */
    public static void sideCamera(boolean enabled) {
        sideCamera = enabled;
    }

    /**
     * The side camera's view, or null when it is off: placed 6.5 blocks to the
     * player's side, a little behind and above the eyes, looking at a point 1.2
     * blocks ahead of the eyes.
     */
    public static Director.View sideCamera(float partialTick) {
        if (!sideCamera)
            return null;
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        if (p == null)
            return null;
        Vec3 look = p.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no flat forward, so +Z is used.
        forward = forward.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : forward.normalize();
        // Turning forward by 90 degrees about the vertical: forward (0,0,1) gives right (-1,0,0).
        Vec3 right = new Vec3(-forward.z, 0, forward.x);       // forward × up
        Vec3 head = p.getEyePosition(partialTick);
        Vec3 focus = head.add(look.normalize().scale(1.2));    // 1.2 blocks ahead at eye height
        Vec3 eye = head
                .add(right.scale(6.5))
                .add(forward.scale(-1.2))                       // pulled back behind the position
                .add(0, 0.35, 0);
        Vec3 d = focus.subtract(eye);
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // Yaw in the game's convention: facing +Z is 0 and facing -X is 90.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        // Pitch is positive when looking down, hence -d.y.
        float pitch = (float) (Mth.atan2(-d.y, horiz) * Mth.RAD_TO_DEG);
        return new Director.View(eye, yaw, pitch, 0f, true);
    }

    private static void flourishes(LivingEntity e) {
        var s = FlightAttachments.get(e);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;

        // End-rod ring while pang is active, unless sonic is armed or the mode is cruise or burst.
        if (s.pangTicks() > 0 && s.sonicArmed() == 0
                && s.mode() != FlightMode.CRUISE && s.mode() != FlightMode.BURST)
            ring(e, 0.9, 0.15, ParticleTypes.END_ROD, 10);

        // Landing impact: a ring of puffs at the feet every third tick.
        if (s.impactTicks() > 0 && s.impactTicks() % 3 == 0) {
            // The six puffs go through the particle budget, which may lower the count.
            int n = FlightFxBudget.count(6);
            for (int i = 0; i < n; i++) {
                // max(1, n) guards the division; when the count is 0 the loop doesn't run.
                double a = 2 * Math.PI * i / Math.max(1, n);
                // Puffs start 0.4 blocks out and drift outward at 0.05 per tick.
                mc.level.addParticle(ParticleTypes.POOF, e.getX() + Math.cos(a) * 0.4,
                        e.getY() + 0.1, e.getZ() + Math.sin(a) * 0.4,
                        Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05);
            }
        }
    }

    /** A horizontal ring of particles at {@code y} offset, turning with the entity's age, {@code n} budget-capped. */
    private static void ring(LivingEntity e, double radius, double y, ParticleOptions type, int n) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        n = FlightFxBudget.count(n);
        for (int i = 0; i < n; i++) {
            // 0.15 radians per tick of age, so the ring turns once every 42 ticks or so.
            double a = 2 * Math.PI * i / Math.max(1, n) + e.tickCount * 0.15;
            mc.level.addParticle(type, e.getX() + Math.cos(a) * radius,
                    e.getY() + y, e.getZ() + Math.sin(a) * radius, 0, 0.01, 0);
        }
    }

    // --- wind -----------------------------------------------------------------

    private static void wind(Minecraft mc) {
        if (!FlightWindSound.wants(mc.player))
            return;
        // A loop that is still alive and playing is kept; only a stopped or dropped one is
        // replaced.
        if (windSound != null && !windSound.isStopped()
                && mc.getSoundManager().isActive(windSound))
            return;
        // Start a new loop; it stops itself once flight no longer wants it.
        windSound = new FlightWindSound(mc.player);
        // The sound ticks itself from here on and stops once wants() turns false.
        mc.getSoundManager().play(windSound);
    }

    // --- FOV + camera roll ----------------------------------------------------

    @SubscribeEvent
    static void fov(ViewportEvent.ComputeFov event) {
        // Director shots keep their own FOV.
        if (!FeelConfig.flightFov() || Director.active())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return;
        var s = FlightAttachments.get(mc.player);
        if (s.mode() != FlightMode.CRUISE && s.mode() != FlightMode.BURST)
            return;
        // Scaled by the fov-effect option like other fov effects.
        float scale = mc.options.fovEffectScale().get().floatValue();
        // Example: throttle 1 at full fov-effect scale widens the view by 15%, so 70 becomes 80.5.
        event.setFOV(event.getFOV() * (1.0f + 0.15f * s.throttle() * scale));
    }

    @SubscribeEvent
    static void angles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return;
        var s = FlightAttachments.get(mc.player);

        // Landing impact shake on the pitch, scaled by the shake setting and the
        // screen-effect option.
        float shake = 0;
        if (s.impactTicks() > 0) {
            double scale = FeelConfig.get(FeelConfig.SHAKE)
                    * mc.options.screenEffectScale().get();
            // Up to 0.6 degrees times the scales; sin(ticks * 1.7) alternates sign as the impact
            // counts down.
            shake = (float) (scale * 0.6f * Mth.sin(s.impactTicks() * 1.7f));
        }
        if (shake != 0)
            event.setPitch(event.getPitch() + shake);

        // Camera roll from the yaw change between frames in free flight, decaying toward zero.
        if (!FeelConfig.flightRoll() || Director.active() || !s.mode().freeFlight()) {
            roll = 0;
            yawKnown = false;
            return;
        }
        float yaw = mc.player.getYRot();
        // wrapDegrees keeps a turn across the ±180 seam short: 179 to -179 counts as 2, not -358.
        float turn = yawKnown ? Mth.wrapDegrees(yaw - lastYaw) : 0;
        lastYaw = yaw;
        yawKnown = true;
        // Example: a 10 degree turn from roll 0 gives -3.5; held still after that, it shrinks by
        // 15% each frame.
        roll = Mth.clamp(roll * 0.85f - turn * 0.35f, -8f, 8f);
        event.setRoll(event.getRoll() + roll);
    }
}
