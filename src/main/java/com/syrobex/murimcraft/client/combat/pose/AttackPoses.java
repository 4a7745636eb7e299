/*
 * Loads attack poses from JSON resources under attack_pose in every namespace, caches them until a
 * resource reload clears the cache, and picks one for each living entity's render state every
 * frame. Two paths set a pose: chainHook, registered at client setup, handles swings, and hold,
 * registered as a render-state modifier, handles spin and lunge motion cues and pose-capture pins.
 * Both end in own, which stores an Active under POSE, turns the body and clears the vanilla swing.
 * Later, pose, npcSpin and item read POSE back to blend angles onto model parts and rotate held
 * items. Entities matched by an OWNERS predicate are skipped.
 */
package com.syrobex.murimcraft.client.combat.pose;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.CaptureHook;
import com.syrobex.murimcraft.client.combat.ChainLooks;
import com.syrobex.murimcraft.client.combat.MotionLooks;
import com.syrobex.murimcraft.client.tang.TangStance;
import com.syrobex.murimcraft.combat.chain.AttackStyle;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.combat.motion.MotionCues;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.dev.PoseCapture;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Data-driven attack poses. Each pose is a resource at
 * {@code <ns>:attack_pose/<weapon path>/<kind>.json} (or under {@code default}),
 * sampled over the swing or motion and blended onto the model parts and held items.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class AttackPoses {
    /** Active pose this frame: the asset and its current weighted sample. */
    public record Active(Identifier id, AttackPose pose, AttackPose.Sample sample) {}

    /**
     * Having any value under this key marks the render state as posed. chainHook, hold, owns,
     * pose, npcSpin and item all test for it.
     */
    public static final ContextKey<Active> POSE =
            new ContextKey<>(Identifier.fromNamespaceAndPath("murimcraft", "attack_pose"));

    /** Predicates claiming an entity; claimed entities are left to their owner. */
    public static final List<Predicate<LivingEntity>> OWNERS = new CopyOnWriteArrayList<>();

    /**
     * Fallback weapon path. swingId(DEFAULT, "lunge") gives murimcraft:default/lunge, which is
     * loaded from murimcraft's attack_pose/default/lunge.json.
     */
    static final Identifier DEFAULT = Identifier.fromNamespaceAndPath("murimcraft", "default");

    /**
     * Used both to list resources and to strip the "attack_pose/" prefix from their paths, so both
     * uses must stay in step.
     */
    private static final String DIR = "attack_pose";

    /**
     * Null means not loaded. The reload listener sets it back to null, and all() rebuilds it
     * lazily on its next call.
     */
    private static @Nullable Map<Identifier, AttackPose> poses;

    private AttackPoses() {}

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        // Adds chainHook once per client start, so swings can be posed through the chain hook
        // list.
        ChainLooks.HOOKS.add(AttackPoses::chainHook);
    }

    @SubscribeEvent
    static void reloads(AddClientReloadListenersEvent event) {
        // The listener only drops the cache. The new resources are parsed on the next all() call,
        // not during the reload.
        event.addListener(
                Identifier.fromNamespaceAndPath("murimcraft", "attack_pose"),
                (ResourceManagerReloadListener) manager -> poses = null);
    }

    @SubscribeEvent
    static void modifiers(RegisterRenderStateModifiersEvent event) {
        BiConsumer<LivingEntity, LivingEntityRenderState> hold = AttackPoses::hold;
        // Registered for LivingEntityRenderer, so hold sees the render state of each living entity
        // that renderer handles.
        event.registerEntityModifier(
                LivingEntityRenderer.class, hold);
    }

    public static Map<Identifier, AttackPose> all() {
        // The field is read once into a local, so a reload that nulls the cache mid-call still
        // leaves this call a map to return.
        Map<Identifier, AttackPose> loaded = poses;
        if (loaded != null) return loaded;
        loaded = new HashMap<>();
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // Every .json under attack_pose in any namespace is read; files with other extensions are
        // ignored.
        for (Map.Entry<Identifier, Resource> e : rm.listResources(
                        DIR, file -> file.getPath().endsWith(".json"))
                .entrySet()) {
            String path = e.getKey().getPath();
            // The prefix and the suffix are cut off. For example,
            // murimcraft:attack_pose/sword/lunge.json becomes murimcraft:sword/lunge, the same
            // form that swingId builds.
            Identifier id = Identifier.fromNamespaceAndPath(
                    e.getKey().getNamespace(),
                    path.substring(DIR.length() + 1, path.length() - ".json".length()));
            try (Reader in = e.getValue().openAsReader()) {
                DataResult<AttackPose> result = AttackPose.CODEC.parse(
                        JsonOps.INSTANCE, JsonParser.parseReader(in));
                // Codec errors are logged. A partial result is still kept when one is present, and
                // a file with none is skipped.
                Optional<AttackPose> pose =
                        result.resultOrPartial(err -> Murimcraft.LOGGER.warn("attack_pose {}: {}", id, err));
                if (pose.isPresent()) loaded.put(id, pose.get());
            } catch (Exception ex) {
                // An IO or JSON syntax failure skips only this file; the remaining files still
                // load.
                Murimcraft.LOGGER.warn("attack_pose {}: {}", id, ex.toString());
            }
        }
        // An empty or partly failed result is cached too, and it is not retried until the next
        // reload.
        poses = loaded;
        return loaded;
    }

    /** Asset id for a weapon path + swing kind: {@code <ns>:<path>/<swing>}. */
    public static Identifier swingId(Identifier path, String swing) {
        // For example, path murimcraft:sword with swing "lunge" gives murimcraft:sword/lunge.
        return Identifier.fromNamespaceAndPath(path.getNamespace(), path.getPath() + "/" + swing);
    }

    private static boolean owned(LivingEntity e) {
        // True as soon as any predicate matches. The copy-on-write list lets owners be added while
        // this loop iterates.
        for (Predicate<LivingEntity> p : OWNERS) if (p.test(e)) return true;
        return false;
    }

    static boolean chainHook(
            LivingEntity e,
            LivingEntityRenderState state,
            AttackStyle.Swing swing,
            MotionCues.Light light,
            float progress) {
        // Returning early when a pose is already set keeps own from adding the body turn twice in
        // one frame.
        if (state.getRenderData(POSE) != null) return true;
        // Claimed entities and entities using an item keep their own pose
        if (owned(e) || e.isUsingItem()) return false;
        // A lunge or spin motion pose takes precedence over the chain swing.
        if (holds(e, state)) return true;
        Identifier id = swingId(light.path(), swing.id());
        AttackPose pose = all().get(id);
        // A finished swing is left to vanilla
        if (pose == null || progress >= 1.0f) return false;
        own(state, id, pose, pose.sample(progress));
        return true;
    }

    static void hold(LivingEntity e, LivingEntityRenderState state) {
        // The pin check only runs while a capture is active. If pinned does not claim the entity,
        // the normal motion-pose path below still runs.
        if (CaptureHook.active() && pinned(e, state)) return; // held by pose capture
        // Skips when chainHook already set a pose this frame or an owner claims the entity.
        if (state.getRenderData(POSE) != null || owned(e)) return;
        holds(e, state);
    }

    /**
     * Pose capture: an entity named {@code pose_pin:<column>} is held at that
     * key of the pose being captured, turned a quarter per view.
     */
    private static boolean pinned(LivingEntity e, LivingEntityRenderState state) {
        String capture = CaptureHook.captureId();
        if (capture == null || !PoseCapture.is(capture) || e.getCustomName() == null) return false;
        String name = e.getCustomName().getString();
        if (!name.startsWith("pose_pin:")) return false;
        // The text after the "pose_pin:" prefix is the column index.
        int column = Integer.parseInt(name.substring("pose_pin:".length()));
        List<String> list = PoseCapture.poses(PoseCapture.cls(capture));
        int frame = CaptureHook.captureFrame();
        // Each pose takes five consecutive frames. For example, frame 12 is entry 12 / 5 = 2, view
        // 12 % 5 = 2; past the end of the list, the last entry is reused.
        int views = 5; // frames per pose
        String entry = list.get(Math.min(list.size() - 1, frame / views));
        int view = frame % views;
        if (entry.equals("rest")) {
            // Views 0 to 3 add 0, 90, 180 and 270 degrees to the body. View 4 keeps the entity's
            // own body rotation.
            if (view < views - 1) state.bodyRot += 90.f * view;
            state.yRot = 0.f;
            return true; // rest: only turned, no pose
        }
        Identifier id = Identifier.fromNamespaceAndPath("murimcraft", entry);
        AttackPose pose = all().get(id);
        if (pose == null) return false;
        // The column picks a key's time; past the last key, the end of the pose
        float t = column < pose.keys().size()
                ? pose.keys().get(column).t()
                : pose.timing() == AttackPose.Timing.MOTION ? 0.9f : 1.0f;
        if (view < views - 1) state.bodyRot += 90.f * view;
        state.yRot = 0.f;
        // Sampled through the two-argument form, with the key time chosen above.
        own(state, id, pose, pose.sample(t, true));
        // Set after own, so a pinned state carries both POSE and PINNED.
        state.setRenderData(PINNED, true);
        if (id.getPath().endsWith("/spin")) {
            // Spin poses also show the spin state and its qi colour
            state.isAutoSpinAttack = true;
            state.setRenderData(MotionLooks.QI_SPIN, 0x9FD8FF);
        }
        return true;
    }

    /** Set on entities held by pose capture. */
    public static final ContextKey<Boolean> PINNED =
            new ContextKey<>(Identifier.fromNamespaceAndPath("murimcraft", "attack_pose_pin"));

    private static boolean holds(LivingEntity e, LivingEntityRenderState state) {
        // Returns true only when it sets a pose. When no motion is live anywhere, the lookup for
        // this entity is skipped.
        if (MotionLooks.count() == 0) return false;
        MotionLooks.Live live = MotionLooks.of(e);
        if (live == null) return false;
        long now = e.level().getGameTime();
        // Adding the partial tick to the whole game ticks lets progress move smoothly between
        // ticks.
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Within a spin cue's spin window the spin pose plays; otherwise only lunging motions pose
        String kind;
        float t;
        // The spin window runs from release to release + spin. Example: release 100 and spin 10
        // play the spin pose from tick 100 through 109.
        if (live.cue.spinning()
                && now >= live.cue.release()
                && now < live.cue.release() + live.cue.spin()) {
            kind = "spin";
            t = AttackPose.motionProgress(now - live.cue.start() + partial, live.cue.windup(), live.cue.spin());
        } else {
            Motion.Kind motion = live.kind();
            if (motion != Motion.Kind.LUNGE && motion != Motion.Kind.THRUST && motion != Motion.Kind.POINT_STRIKE) return false;
            kind = "lunge";
            t = AttackPose.motionProgress(now - live.cue.start() + partial, live.cue.windup(), live.cue.active());
        }
        // A finished motion is not posed.
        if (t >= 1.0f) return false;
        // The weapon's own pose first, then the default one
        Identifier path = WeaponPaths.pathOf(e.level().registryAccess(), e.getMainHandItem());
        Map<Identifier, AttackPose> all = all();
        Identifier id = path == null ? null : swingId(path, kind);
        AttackPose pose = id == null ? null : all.get(id);
        // The assignment inside the call replaces id, so the stored Active names the default asset
        // that was actually used.
        if (pose == null) pose = all.get(id = swingId(DEFAULT, kind));
        if (pose == null) return false;
        own(state, id, pose, pose.sample(t));
        return true;
    }

    /**
     * Weight of the lunge pose for the first-person view, 0 when no lunge
     * pose is playing.
     */
    public static float firstPersonLunge(LivingEntity e, float partial) {
        // Mirrors the lunge branch of holds, but only returns the sampled weight and never writes
        // to a render state.
        if (MotionLooks.count() == 0 || owned(e)) return 0.0F;
        MotionLooks.Live live = MotionLooks.of(e);
        if (live == null) return 0;
        float t;
        // Nothing to lead once a spin is released
        if (live.cue.spinning() && e.level().getGameTime() >= live.cue.release())
            return 0;

        Motion.Kind motion = live.kind();
        if (motion != Motion.Kind.LUNGE && motion != Motion.Kind.THRUST && motion != Motion.Kind.POINT_STRIKE) return 0;
        t = AttackPose.motionProgress(e.level().getGameTime() - live.cue.start() + partial, live.cue.windup(), live.cue.active());
        if (t >= 1.0f) return 0;
        Identifier path = WeaponPaths.pathOf(e.level().registryAccess(), e.getMainHandItem());
        // Weapon asset first, then the default lunge. With neither, the weight is 0.
        AttackPose pose = path == null ? null : all().get(swingId(path, "lunge"));
        if (pose == null) pose = all().get(swingId(DEFAULT, "lunge"));
        return pose == null ? 0.0F : pose.sample(t).weight();
    }

    private static void own(LivingEntityRenderState state, Identifier id, AttackPose pose, AttackPose.Sample sample) {
        // From here on the state counts as posed.
        state.setRenderData(POSE, new Active(id, pose, sample));
        if (sample.turn() != 0.0f) {
            // Example: turn 30 at weight 0.5 with a left main arm gives −15. The body gains it and
            // yRot loses the same amount, so the two changes cancel in their sum.
            float turn = sample.turn() * sample.weight() * (left(state) ? -1.0f : 1.0f);
            state.bodyRot += turn;
            state.yRot -= turn;
        }
        // The pose replaces the vanilla swing
        if (state instanceof ArmedEntityRenderState armed) {
            // Clearing both swing fields stops vanilla's swing from playing on top of the pose.
            armed.currentSwing = null;
            armed.swingAnimation = 0.0f;
        }
    }

    private static boolean left(LivingEntityRenderState state) {
        // Render states that are not armed count as right-handed.
        return state instanceof ArmedEntityRenderState armed && armed.mainArm == HumanoidArm.LEFT;
    }

    public static boolean owns(LivingEntityRenderState state) {
        return state.getRenderData(POSE) != null;
    }

    /**
     * Blends the sampled pose onto the humanoid model parts, on top of
     * vanilla's pose.
     */
    public static void pose(HumanoidModel<?> model, HumanoidRenderState state) {
        Active active = state.getRenderData(POSE);
        // Using an item or a sleeved stance keeps vanilla's pose. At zero weight nothing changes.
        if (active == null || state.isUsingItem || TangStance.sleeved(state)) return;
        AttackPose.Sample sample = active.sample();
        float weight = sample.weight();
        if (weight <= 0f) return;
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        float sign = right ? 1f : -1f;
        // Main and off parts follow handedness, and sign mirrors yaw and roll for left-handers.
        ModelPart mainArm = right ? model.rightArm : model.leftArm;
        ModelPart offArm = right ? model.leftArm : model.rightArm;
        ModelPart mainLeg = right ? model.rightLeg : model.leftLeg;
        ModelPart offLeg = right ? model.leftLeg : model.rightLeg;

        // Without body angles, the arms use the model's current body yaw.
        float bodyYaw = model.body.yRot;
        if (sample.body() != null) {
            set(model.body, sample.body(), sign, weight);
            bodyYaw = model.body.yRot;
            float lean = model.body.xRot;
            // A lean moves the legs to stay under the hips
            if (!state.isCrouching && !state.isPassenger && Math.abs(lean) > 0.001f) {
                // Each leg is placed on a 12-unit radius around the hip. Lean 0 gives z 0 and y
                // 12; a lean of 0.5 radians gives about z 5.75 and y 10.53, blended by weight.
                float z = 12.0f * Mth.sin(lean);
                float y = 12.0f * Mth.cos(lean);
                model.rightLeg.z = Mth.lerp(weight, model.rightLeg.z, z);
                model.leftLeg.z = Mth.lerp(weight, model.leftLeg.z, z);
                model.rightLeg.y = Mth.lerp(weight, model.rightLeg.y, y);
                model.leftLeg.y = Mth.lerp(weight, model.leftLeg.y, y);
            }
            // Keep the shoulders attached at the posed body yaw
            float s = state.ageScale;
            // These positions are set outright, not blended. At yaw 0 the right arm sits at x −5
            // and the left at x 5, scaled by ageScale.
            model.rightArm.z = Mth.sin(bodyYaw) * 5.0f * s;
            model.rightArm.x = -Mth.cos(bodyYaw) * 5.0f * s;
            model.leftArm.z = -Mth.sin(bodyYaw) * 5.0f * s;
            model.leftArm.x = Mth.cos(bodyYaw) * 5.0f * s;
        }
        // Aiming poses add the head's pitch to the arms
        float pitch = model.head.xRot;
        if (sample.mainArm() != null)
            set(mainArm, sample.mainArm(), sign, weight, bodyYaw, active.pose().aim() * pitch);
        if (sample.offArm() != null)
            set(offArm, sample.offArm(), sign, weight, bodyYaw, active.pose().aimOff() ? active.pose().aim() * pitch : 0f);

        // Passengers keep vanilla's legs
        if (state.isPassenger) return;
        if (sample.mainLeg() != null) set(mainLeg, sample.mainLeg(), sign, weight);
        if (sample.offLeg() != null) set(offLeg, sample.offLeg(), sign, weight);
    }

    /**
     * Applies an active spin pose to renderers that pose their own parts.
     * Returns whether it did.
     */
    public static boolean npcSpin(
            ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg, ModelPart leftLeg,
            ArmedEntityRenderState state, boolean riding) {
        // Only spin assets count, and only while the state shows the spin attack. Body, aim and
        // yaw offsets are not applied here.
        Active active = state.getRenderData(POSE);
        if (active == null || !state.isAutoSpinAttack || !active.id().getPath().endsWith("/spin"))
            return false;
        AttackPose.Sample sample = active.sample();
        float weight = sample.weight();
        if (weight <= 0f) return false;
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        float sign = right ? 1f : -1f;
        if (sample.mainArm() != null)
            set(right ? rightArm : leftArm, sample.mainArm(), sign, weight);
        if (sample.offArm() != null)
            set(right ? leftArm : rightArm, sample.offArm(), sign, weight);
        // The caller's riding flag decides this, not the state.
        if (!riding) { // riders keep their legs
            if (sample.mainLeg() != null)
                set(right ? rightLeg : leftLeg, sample.mainLeg(), sign, weight);
            if (sample.offLeg() != null)
                set(right ? leftLeg : rightLeg, sample.offLeg(), sign, weight);
        }
        return true;
    }

    /** Linear blend: degrees in, radians out; Y and Z mirror with handedness. */
    private static void set(ModelPart part, float[] angles, float sign, float weight) {
        set(part, angles, sign, weight, 0f, 0f);
    }

    /**
     * Weight 1 replaces the angles and weight 0 keeps them. Example: angles {−90, 20, 10} with
     * sign −1 at weight 0.5 move x halfway to −π/2, and y halfway to −20 degrees in radians.
     */
    private static void set(ModelPart part, float[] angles, float sign, float weight, float addYaw, float addPitch) {
        part.xRot = Mth.lerp(weight, part.xRot, angles[0] * Mth.DEG_TO_RAD + addPitch);
        part.yRot = Mth.lerp(weight, part.yRot, sign * angles[1] * Mth.DEG_TO_RAD + addYaw);
        part.zRot = Mth.lerp(weight, part.zRot, sign * angles[2] * Mth.DEG_TO_RAD);
    }

    /**
     * Rotates a held item around the pose's pivot (in pixels), scaled by the
     * sample's weight.
     */
    public static void item(
            ArmedEntityRenderState state, HumanoidArm arm, PoseStack pose) {
        Active active = state.getRenderData(POSE);
        // Posed states are the only ones changed.
        if (active == null) return;
        if (state instanceof HumanoidRenderState humanoid && humanoid.isUsingItem) return;
        AttackPose.Sample sample = active.sample();
        boolean main = arm == state.mainArm;
        // The arm is compared with mainArm, so a left-handed main hand uses item and the other
        // hand uses offItem.
        float[] rot = main ? sample.item() : sample.offItem();
        if (rot == null || sample.weight() <= 0f) return;
        float sign = arm == HumanoidArm.RIGHT ? 1f : -1f;
        float weight = sample.weight();
        Quaternionf q = new Quaternionf()
                .rotationXYZ(rot[0] * Mth.DEG_TO_RAD, sign * rot[1] * Mth.DEG_TO_RAD, sign * rot[2] * Mth.DEG_TO_RAD);
        // Below full weight, the rotation is slerped from identity. At weight 0.5 it turns
        // halfway.
        if (weight < 1f) q = new Quaternionf().slerp(q, weight);
        float[] p = active.pose().pivot();
        // The pivot is in pixels, so it is divided by 16 into model units, with x mirrored.
        // Example: pivot {0, 8, 0} turns around (0, 0.5, 0).
        pose.rotateAround(q, sign * p[0] / 16f, p[1] / 16f, p[2] / 16f);
    }
}
