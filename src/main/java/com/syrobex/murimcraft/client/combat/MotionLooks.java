package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.combat.motion.Layers;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.combat.motion.MotionCues;
import com.syrobex.murimcraft.net.MotionCue;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.jspecify.annotations.Nullable;

/** Client cache of the motion cue each entity is playing, keyed by entity id.
 *  Spawns wind-up dust and drives the Qi Spin overlay. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MotionLooks {

    /** Wind-down cross-fade, ticks. */
    public static final int FADE = 5;

    private static final Int2ObjectOpenHashMap<Live> LIVE = new Int2ObjectOpenHashMap<>();

    /** Reused list returned by {@link #live}. */
    private static final List<Live> VIEW = new ArrayList<>();

    private MotionLooks() {
    }

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The payload is handled on the client main thread, where the level and the cache are
        // used.
        event.register(MotionCue.TYPE, (payload, ctx) ->
            Minecraft.getInstance().execute(() -> accept(payload)));
    }

    static void accept(MotionCue cue) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Clears cues left over from a previous level before adding this one.
        sync(mc.level);
        Live live = new Live(cue);
        // One cue per entity; a new cue replaces the old one.
        LIVE.put(cue.entity(), live);
        MotionCues.begin(cue.entity(), live.kind(), cue.start(), cue.windup(), cue.active());
        if (live.layer() == Layers.Layer.BODY && cue.windup() > 0
            && mc.level.getEntity(cue.entity()) instanceof LivingEntity body && body.onGround()) {
            // Wind-up on the ground: six dust particles from the block below.
            BlockState ground = mc.level.getBlockState(body.blockPosition().below());
            if (!ground.isAir()) {
                BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
                for (int i = 0; i < 6; i++) {
                    // Six points 60 degrees apart, offset by the entity id so different entities
                    // do not share the same angles.
                    double a = i * Math.PI / 3 + body.getId();
                    mc.level.addParticle(dust, body.getX() + Math.cos(a) * 0.3, body.getY() + 0.05,
                        body.getZ() + Math.sin(a) * 0.3,
                        Math.cos(a) * 0.06, 0.04, Math.sin(a) * 0.06);
                }
            }
        }
    }

    /** Level the cache belongs to; the cache is cleared when the level changes. */
    private static @Nullable ClientLevel level;

    private static void sync(ClientLevel now) {
        if (level != now) {
            LIVE.clear();
            level = now;
        }
    }

    // ---- consumers ----

    /** Cues still showing at {@code now}; expired ones are removed from the cache.
     *  Returns a reused list. */
    public static List<Live> live(long now) {
        VIEW.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || LIVE.isEmpty()) return VIEW;
        sync(mc.level);
        for (var it = LIVE.values().iterator(); it.hasNext(); ) {
            Live live = it.next();
            // Removes entries past their end, and also those starting more than 40 ticks after
            // now.
            if (now > live.end() || now < live.cue.start() - 40) {
                it.remove();    // expired, or starts too far ahead
                continue;
            }
            VIEW.add(live);
        }
        return VIEW;
    }

    /** Live cue count. */
    public static int count() {
        return LIVE.size();
    }

    public static @Nullable Live of(Entity entity) {
        // Skips the hash lookup when nothing is cached.
        return LIVE.isEmpty() ? null : LIVE.get(entity.getId());
    }

    // ---- Qi Spin ----

    /** Render-state data: spin colour while spinning, null otherwise. */
    public static final ContextKey<Integer> QI_SPIN =
        new ContextKey<>(
            Identifier.fromNamespaceAndPath("murimcraft", "qi_spin"));

    public static @Nullable Integer spinColour(LivingEntity body, long now) {
        Live live = of(body);
        if (live == null || !live.cue.spinning()) return null;
        // Shows the colour from release through release + spin - 1, e.g. release 100 and spin 10
        // give ticks 100..109.
        long sinceRelease = now - live.cue.release();    // negative before release
        return sinceRelease >= 0 && sinceRelease < live.cue.spin() ? live.cue.colour() : null;
    }

    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        // One swirl layer on the player renderer of every skin model.
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<?> player = event.getPlayerRenderer(skin);
            if (player != null) {
                player.addLayer(new QiSpinLayer<>(player, event.getEntityModels()));
            }
        }
    }

    @SubscribeEvent
    static void mark(RegisterRenderStateModifiersEvent event) {
        // One modifier, two registrations: `LivingEntityRenderer` does not cover
        // `AvatarRenderer`.
        BiConsumer<LivingEntity, LivingEntityRenderState> spin =
            (entity, state) -> {
                Integer c = LIVE.isEmpty()
                    ? null : spinColour(entity, entity.level().getGameTime());
                // A null colour does not overwrite a colour already set on the state, so an
                // existing colour is kept.
                if (c == null && state.getRenderData(QI_SPIN) != null) return;
                state.setRenderData(QI_SPIN, c);
                if (c != null) {
                    // Only set, never cleared here.
                    state.isAutoSpinAttack = true;
                }
            };
        // Both registrations are needed; with only the first, players would get no colour.
        event.registerEntityModifier(LivingEntityRenderer.class, spin);
        event.registerEntityModifier(AvatarRenderer.class, spin);
    }

    /**
     * One cue's timeline on the client clock.
     */
    public static final class Live {
        public final MotionCue cue;
        public float yaw;
        public float pitch;
        public boolean aimed;

        Live(MotionCue cue) {
            this.cue = cue;
        }

        public Motion.Kind kind() {
            // Indexes past the end are clamped to the last constant. A negative index would still
            // throw.
            return Motion.Kind.values()[Math.min(cue.kind(), Motion.Kind.values().length - 1)];
        }

        public Motion.Sweep sweep() {
            return Motion.Sweep.values()[Math.min(cue.sweep(), Motion.Sweep.values().length - 1)];
        }

        public Layers.Layer layer() {
            return Layers.Layer.values()[Math.min(cue.layer(), Layers.Layer.values().length - 1)];
        }

        /** Last tick anything displays; the entry is dead after this. Covers the
         *  spin window too. */
        long end() {
            // For example release 100, active 8, spin 20 gives end 120; with spin 3 it would be
            // 113.
            return cue.release() + Math.max(cue.active() + FADE, cue.spin());
        }
    }

}
