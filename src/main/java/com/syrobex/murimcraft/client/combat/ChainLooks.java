package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.chain.AttackStyle;
import com.syrobex.murimcraft.combat.chain.ChainIndex;
import com.syrobex.murimcraft.combat.motion.MotionCues;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.net.ChainCue;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the combat chain's motion. Server cues ({@link ChainCue}) and the local
 * player's presses become swings that every renderer reads through {@link #of}.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ChainLooks {
    /** Share of the swing's twist applied as first-person camera roll. */
    public static final float FIRST_PERSON_ROLL = 0.6f;

    /**
     * The swing computed in pose for this entity and frame, so later renderers read it instead of
     * recomputing it; null when the entity is not swinging.
     */
    public static final ContextKey<Swinging> SWING =
            new ContextKey<>(Identifier.fromNamespaceAndPath("murimcraft", "chain_swing"));

    /** Entity id of the render state's owner, stamped beside {@link #SWING}. */
    public static final ContextKey<Integer> HOLDER =
            new ContextKey<>(Identifier.fromNamespaceAndPath("murimcraft", "chain_holder"));

    /**
     * Pose hooks, run by {@link #pose} in order. The first one that returns true claims the
     * pose, and the default body twist and spin are skipped.
     */
    public static final List<PoseHook> HOOKS = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface PoseHook {
        boolean pose(LivingEntity entity, LivingEntityRenderState state,
                AttackStyle.Swing swing, MotionCues.Light light, float progress);
    }

    private static final ChainIndex OWN = new ChainIndex();
    private static final Int2ObjectOpenHashMap<Trail> TRAILS = new Int2ObjectOpenHashMap<>();
    private static final List<Trail> TRAIL_VIEW = new ArrayList<>();
    private static float pressStrength = 1f;
    private static int ownEdge = -1;

    private ChainLooks() {
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // Payloads arrive off the client thread; execute moves accept onto it, where the level,
        // OWN and TRAILS are touched.
        event.register(ChainCue.TYPE,
                (cue, ctx) -> Minecraft.getInstance().execute(() -> accept(cue)));
    }

    /**
     * Applies a server cue. A cue whose style no longer resolves, or one that arrives with no
     * level, is dropped.
     */
    static void accept(ChainCue cue) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        AttackStyle style = AttackChains.style(mc.level.registryAccess(), cue.path());
        if (style == null) return;

        if (mc.player != null && cue.entity() == mc.player.getId()) {
            // Our own press already predicted this swing; resync only when the server
            // reports a different step or we have no live swing.
            MotionCues.Light own = MotionCues.light(cue.entity(), mc.level.getGameTime());
            // A mismatched step or a missing live swing resyncs OWN, so the next press continues
            // from the server's step.
            if (own == null || own.step() != cue.step()) {
                OWN.sync(cue.step(), style.swings().size(), cue.start(), cue.path());
            }
            // The server decides the edge colour of our next trails.
            ownEdge = cue.colour();
            if (own != null) {
                // Only a full swing keeps its trail; recolour it if the server's edge differs.
                Trail t = TRAILS.get(cue.entity());
                // A non-full swing drops the trail the local press may already have painted.
                if (!cue.full()) TRAILS.remove(cue.entity());
                else if (t != null && t.colour() != cue.colour())
                    TRAILS.put(cue.entity(), new Trail(t.entity(), t.key(), t.step(),
                            t.start(), t.yaw(), t.pitch(), cue.colour()));
                // Returning here keeps the predicted swing lit with its own start rather than
                // relighting it from the cue.
                return;
            }
        }
        // Other entities, and the local player with no live swing, are lit straight from the cue.
        MotionCues.light(cue.entity(), cue.path(), cue.step(), cue.start(),
                style.swing(cue.step()).duration());
        // Full swings of living entities leave a trail.
        if (cue.full() && mc.level.getEntity(cue.entity()) instanceof LivingEntity e)
            TRAILS.put(cue.entity(), new Trail(cue.entity(), cue.path(), cue.step(),
                    mc.level.getGameTime(), e.getYHeadRot(), e.getXRot(), cue.colour()));
    }

    /**
     * The local hand's swing for a press. A hit on a solid block keeps the vanilla swing;
     * otherwise the next chain step is lit and, on a near-full press, a trail is added.
     */
    public static SwingAnimation attackAnimation(LocalPlayer player, ItemStack stack,
            @Nullable HitResult hit) {
        SwingAnimation vanilla = stack.getAttackAnimation();
        // Only a hit on a non-air block keeps the vanilla swing; misses and entity hits go through
        // the chain.
        if (hit instanceof BlockHitResult b
                && hit.getType() == HitResult.Type.BLOCK
                && !player.level().getBlockState(b.getBlockPos()).isAir()) return vanilla;
        Identifier path = AttackChains.chainKey(player,
                AttackChains.chainPath(player.level().registryAccess(), stack));
        AttackStyle style = AttackChains.style(player.level().registryAccess(), path);
        if (style == null) return vanilla;
        long now = player.level().getGameTime();
        int resetTicks = ChainIndex.resetTicks(style.reset(),
                AttackChains.cooldownTicks(player));
        // Advances OWN to the next step; a press after resetTicks of idleness is expected to
        // restart the chain.
        int index = OWN.press(now, path, style.swings().size(), resetTicks);
        AttackStyle.Swing swing = style.swing(index);
        MotionCues.light(player.getId(), path, index, now, swing.duration());
        // Only a near-full press paints a trail.
        if (pressStrength > 0.9f) {
            // The edge colour applies only while circulation is active.
            int edge = Circulation.active(player) ? ownEdge : -1;
            TRAILS.put(player.getId(), new Trail(player.getId(), path, index,
                    now, player.getYHeadRot(), player.getXRot(), edge));
        }
        return AttackChains.animation(swing);
    }

    /** Records the attack strength at the time of the press. */
    public static void pressing(LocalPlayer player) {
        pressStrength = player.getAttackStrengthScale(0.5f);
    }

    /** A swing arc to draw, with the wielder's facing at its start. */
    public record Trail(int entity, Identifier key, int step, long start,
            float yaw, float pitch, int colour) {}

    /** Lifetime of a trail, in ticks. */
    static final int TRAIL_TICKS = 26;

    /** Live trails; expired ones are dropped. */
    public static List<Trail> trails(long now) {
        // TRAIL_VIEW is reused, so the returned list is overwritten by the next call and must not
        // be kept.
        TRAIL_VIEW.clear();
        if (TRAILS.isEmpty()) return TRAIL_VIEW;
        var it = TRAILS.values().iterator();
        while (it.hasNext()) {
            var t = it.next();
            // Expires after TRAIL_TICKS: a trail starting at 100 is still kept at 126 and dropped
            // at 127. A start more than 40 ticks ahead, as after game time moves back, is also
            // dropped.
            if (now - t.start() > TRAIL_TICKS || now < t.start() - 40L) it.remove();
            else TRAIL_VIEW.add(t);
        }
        return TRAIL_VIEW;
    }

    /** Number of stored trails. */
    public static int trailCount() {
        return TRAILS.size();
    }

    /**
     * A swing in progress, as every renderer computes it.
     *
     * @param ticks time since the swing began, including the partial tick
     */
    public record Swinging(MotionCues.Light light, AttackStyle.Swing swing,
            float progress, float ticks) {

        /** Body roll, rising and falling over the swing. */
        public float twist() {
            // Peaks midway: twist 20 gives 20 * sin(0.25π) ≈ 14.1 at progress 0.25, the full 20 at
            // 0.5, and 0 once finished.
            return progress >= 1 ? 0f : swing.twist() * Mth.sin(progress * Mth.PI);
        }

        /** Full-turn spin for SPIN accents, in degrees, eased with smoothstep. */
        public float spin() {
            if (swing.accent() != AttackStyle.Accent.SPIN || progress >= 1) return 0f;
            // Smoothstep: progress 0.5 gives t = 0.5, a 180° turn; 0.25 gives about 0.156, a 56°
            // turn. The sign follows the twist's sign.
            float t = progress * progress * (3f - 2f * progress);
            return 360f * t * (swing.twist() < 0f ? -1f : 1f);
        }
    }

    /** The swing an entity is in this frame, or null when it has none. */
    @Nullable
    public static Swinging of(LivingEntity e, float partial) {
        long now = e.level().getGameTime();
        MotionCues.Light light = MotionCues.light(e.getId(), now);
        if (light == null) return null;
        AttackStyle style = AttackChains.style(e.level().registryAccess(), light.path());
        if (style == null) return null;
        // ticks counts from the swing's start tick and includes the partial tick, e.g. 3 ticks in
        // at partial 0.4 gives 3.4.
        return new Swinging(light, style.swing(light.step()), light.progress(now, partial),
                now - light.start() + partial);
    }

    @SubscribeEvent
    static void mark(RegisterRenderStateModifiersEvent event) {
        // A typed local pins the method reference to the BiConsumer overload.
        BiConsumer<LivingEntity, LivingEntityRenderState> pose = ChainLooks::pose;
        event.registerEntityModifier(LivingEntityRenderer.class, pose);
    }

    /**
     * Stamps the swing and its holder into the render state, then applies the body twist
     * and spin unless a hook claims the pose.
     */
    static void pose(LivingEntity e, LivingEntityRenderState state) {
        Swinging s = of(e, Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false));
        state.setRenderData(SWING, s);
        // HOLDER is cleared together with SWING, so a reused render state never keeps a stale id.
        state.setRenderData(HOLDER, s == null ? null : e.getId());
        if (s == null) return;
        // HOOKS is copy-on-write, so hooks added during rendering do not disturb this loop.
        for (PoseHook hook : HOOKS)
            if (hook.pose(e, state, s.swing(), s.light(), s.progress())) return;
        // Turn the body and counter-turn the head by the same amount.
        float twist = s.twist();
        if (twist != 0f) {
            // The body turns and the head counter-turns by the same amount, keeping the gaze where
            // it was.
            state.bodyRot += twist;
            state.yRot -= twist;
        }
        float spin = s.spin();
        // Spin goes on the body only, with no head counter-turn.
        if (spin != 0f) state.bodyRot += spin;
    }

    /** The swing stored in a render state, or null. */
    @Nullable
    public static Swinging swinging(LivingEntityRenderState state) {
        return state.getRenderData(SWING);
    }

    /** Camera roll for the local player's current swing. */
    public static float firstPersonRoll(float partial) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return 0f;
        Swinging s = of(mc.player, partial);
        // For example, a twist of 20° becomes 12° of roll.
        return s == null ? 0f : s.twist() * FIRST_PERSON_ROLL;
    }
}
