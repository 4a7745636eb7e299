package com.syrobex.murimcraft.client.cine;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cine.CineMath;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.feel.Heartbeat;
import com.syrobex.murimcraft.data.Cutscene;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.mixin.ClientInputAccessor;
import com.syrobex.murimcraft.net.CinePlay;
import com.syrobex.murimcraft.net.CineStop;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/** Client-side cutscene driver: tracks the active play, samples its shot each frame and supplies the
 *  camera, FOV pin, input lock and sound ducking. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class Director {
    static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            Identifier.fromNamespaceAndPath("murimcraft", "cinematics"));
    /** Skips the current skippable scene, or exits when you are merely watching someone else's cutscene. */
    static final KeyMapping SKIP = new KeyMapping("key.murimcraft.skip_cinematic",
            InputConstants.Type.KEYBOARD, 42, CATEGORY);
    /** Sound categories turned down while the grade ducks. */
    private static final SoundSource[] DUCKED = {SoundSource.MUSIC, SoundSource.RECORDS, SoundSource.WEATHER,
            SoundSource.BLOCKS, SoundSource.HOSTILE, SoundSource.NEUTRAL, SoundSource.AMBIENT};
    /** Heartbeat source driven by the active shot. */
    static final Identifier HEARTBEAT = Identifier.fromNamespaceAndPath("murimcraft", "cinematic");

    private static @Nullable Play play;
    /** Accumulated skip offset added to the play clock. */
    private static float skip;
    /** Elapsed time of the active play, refreshed per frame; the overlay reads it. */
    private static float time;
    /** The shot under the clock, refreshed per frame. */
    private static Cutscene.@Nullable Shot shot;
    /** Pinned FOV for the current shot; negative = no pin. */
    private static float fov = -1f;
    /** The duck volume last pushed, so the sound-engine update fires only when it moves. */
    private static float duckGain = 1f;
    /** Set while the world FOV is being computed; the FOV pin applies only then. */
    public static boolean worldFovPass;
    /** The player's hurt time at the last tick, to notice new damage. */
    private static long lastHurt;

    private Director() {}

    @SubscribeEvent
    static void registerHandlers(RegisterClientPayloadHandlersEvent event) {
        // A stop only ends the play if it names the caster of the current play, so a stale stop
        // for another cutscene is ignored.
        event.register(CinePlay.TYPE, (payload, ctx) -> start(payload));
        event.register(CineStop.TYPE, (payload, ctx) -> {
            if (play != null && play.caster == payload.caster()) end();
        });
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(SKIP);
    }

    static void start(CinePlay p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !CineConfig.get(CineConfig.ENABLED)) return;
        // Don't replace a local self-cast with someone else's viewer cutscene.
        if (play != null && !play.viewer && p.viewer()) return;

        Cutscene c = mc.level.registryAccess().lookupOrThrow(MurimRegistries.CUTSCENE)
                .getValue(ResourceKey.create(MurimRegistries.CUTSCENE, p.cutscene()));
        // Unknown cutscene ids are dropped silently and any current play keeps running.
        if (c == null) return;
        play = new Play(p.cutscene(), c, p.caster(), p.anchor(), p.yaw(), p.startTick(), p.viewer());
        skip = 0f;
        // The baseline is taken now so damage taken before the play began does not count as new
        // damage on the first tick.
        lastHurt = mc.player == null ? 0 : mc.player.hurtTime;
        Murimcraft.LOGGER.debug("cinematic {} caster={} viewer={}", p.cutscene(), p.caster(), p.viewer());
    }

    static void end() {
        play = null;
        shot = null;
        fov = -1f;
    }

    public static boolean active() {
        return play != null && shot != null;
    }

    static @Nullable Play play() {
        return play;
    }

    static float time() {
        return time;
    }

    static Cutscene.@Nullable Shot shot() {
        return shot;
    }

    /** Heartbeat strength requested by the current shot, capped at 1. */
    public static float heartbeat() {
        Cutscene.Shot s = shot;
        if (s == null) return 0f;
        for (Cutscene.Effect e : s.effects()) {
            if (e.type() == Cutscene.EffectType.HEARTBEAT) return Math.min(e.value(), 1f);
        }
        return 0f;
    }

    static boolean has(Cutscene.EffectType type) {
        Cutscene.Shot s = shot;
        if (s == null) return false;
        for (Cutscene.Effect e : s.effects()) if (e.type() == type) return true;
        return false;
    }

    /** Per frame: advance the play clock, pick the shot under it, update the grade and duck the sound. */
    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        Play p = play;
        if (p != null && mc.level != null) {
            // Game time minus the start tick plus the partial tick gives a smooth clock between
            // ticks; skip shifts the whole clock forward. A start tick in the future yields
            // negative time and no shot.
            time = mc.level.getGameTime() - p.start + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) + skip;
            shot = time < 0f ? null : p.cutscene.shotAt(time);
        } else {
            shot = null;
        }
        // The grade is updated every frame even without a play, so it can fade out after the play
        // ends.
        CineGrade.update(shot, time);
        // Push volume changes only when the gain moves noticeably or returns to full.
        float gain = 1f - 0.85f * CineGrade.duck();
        // The second clause forces a final push to exactly 1, since small steps near full volume
        // may stay under the 0.01 threshold.
        if (Math.abs(gain - duckGain) > 0.01f || (gain == 1f && duckGain != 1f)) {
            duckGain = gain;
            for (SoundSource s : DUCKED) mc.getSoundManager().updateCategoryVolume(s, gain);
        }
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Play p = play;
        if (p == null) return;
        if (mc.level == null || mc.player == null || !CineConfig.get(CineConfig.ENABLED)) {
            end();
            return;
        }
        // The tick clock has no partial tick, unlike the frame clock.
        float t = mc.level.getGameTime() - p.start + skip;
        Heartbeat.drive(HEARTBEAT, heartbeat());
        // Updated every tick, before any early return, so the comparison is always against the
        // previous tick.
        boolean hurt = mc.player.hurtTime > lastHurt;
        lastHurt = mc.player.hurtTime;
        if (t >= p.cutscene.length()) { end(); return; }
        // Watchers: leave early when hurt, or when the caster is out of tracking range.
        if (p.viewer && (hurt || mc.level.getEntity(p.caster) == null)) {
            end();
            return;
        }

        // All queued presses are drained so they do not carry over to a later play.
        while (SKIP.consumeClick()) {
            if (p.viewer) {
                end();
                continue;
            }
            // Adding the gap to skip jumps the clock exactly to the skip target; further presses
            // then do nothing because t is no longer below it.
            if (p.cutscene.skippable() && t < p.cutscene.skipTarget()) skip += p.cutscene.skipTarget() - t;
        }
    }

    /** The camera for this frame, or null to keep the vanilla view. */
    public static @Nullable View override(Vec3 vanilla, float vYaw, float vPitch, float partial) {
        Play p = play;
        Cutscene.Shot s = shot;
        Minecraft mc = Minecraft.getInstance();
        if (p == null || s == null || mc.level == null) return null;

        Entity caster = mc.level.getEntity(p.caster);
        // Fixed shots, or a caster out of range, place the camera relative to the anchor instead
        // of the caster.
        Vec3 base = s.camera().mode() == Cutscene.Mode.FIXED || caster == null
                ? p.anchor : caster.getPosition(partial);
        CineMath.View v;
        float u = 1f;
        if (s.camera().mode() == Cutscene.Mode.GAMEPLAY) {
            // Hand-off back to the player: ease from the previous shot's endpoint into the vanilla view.
            // Without a directly preceding non-gameplay shot the vanilla view is used as is.
            int i = p.cutscene.shots().indexOf(s);
            Cutscene.Shot prev = i > 0 ? p.cutscene.shots().get(i - 1) : null;
            // The hand-off needs a non-gameplay shot ending exactly where this one starts;
            // otherwise there is no pose to ease from.
            if (prev == null || prev.camera().mode() == Cutscene.Mode.GAMEPLAY || prev.to() != s.from()) return null;
            v = CineMath.view(prev, prev.to(), p.yaw);
            if (prev.camera().mode() == Cutscene.Mode.FIXED) base = p.anchor;
            u = CineMath.progress(s, time);
        } else {
            v = CineMath.view(s, time, p.yaw);
        }

        // Keep the camera out of blocks between the caster and the wanted offset.
        Vec3 pos = clip(mc, base, base.add(v.x(), v.y(), v.z()));

        // Handheld shake: sum of sines over the play clock, scaled by the grade, the feel config and
        // the screen-effect option.
        float shake = CineGrade.shake()
                * (float) (FeelConfig.SPEC.isLoaded() ? FeelConfig.SHAKE.get() : 1.0)
                * mc.options.screenEffectScale().get().floatValue();
        float t = time * 0.05f;
        float yaw = v.yaw() + shake * (Mth.sin(t * 37f) + 0.5f * Mth.sin(t * 91f));
        float pitch = v.pitch() + shake * (Mth.sin(t * 43f + 1f) + 0.5f * Mth.sin(t * 77f + 2f));

        // The FOV pin is recorded as a side effect of computing the view, so onFov depends on this
        // running earlier in the frame.
        fov = v.fov();
        if (s.camera().mode() == Cutscene.Mode.GAMEPLAY) {
            // Once the hand-off is complete, the vanilla view takes over untouched.
            if (u >= 1f) return null;
            Vec3 at = pos.lerp(vanilla, u);
            return new View(at, CineMath.lerpAngle(u, yaw, vYaw), Mth.lerp(u, pitch, vPitch),
                    Mth.lerp(u, v.roll(), 0f), at.distanceTo(vanilla) > 1.5);
        }
        // Shake can push pitch past straight up or down, so it is clamped; the hand-off path eases
        // toward the vanilla pitch instead.
        return new View(pos, yaw, Mth.clamp(pitch, -90f, 90f), v.roll(), true);
    }

    /** Casts from a pivot above {@code base} toward {@code want} and, on a hit, stops a quarter block
     *  short of the first solid; otherwise {@code want} is returned unchanged. */
    private static Vec3 clip(Minecraft mc, Vec3 base, Vec3 want) {
        // The pivot is 1.2 blocks above the base rather than the base itself, so casts do not
        // start inside the ground the caster stands on.
        Vec3 pivot = base.add(0, 1.2, 0);
        BlockHitResult hit = mc.level.clip(new ClipContext(pivot, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.MISS) return want;
        Vec3 d = want.subtract(pivot);
        double len = d.length();
        // A zero-length offset has no direction to back off along.
        if (len < 1e-6) return want;
        // The hit point is moved a quarter block back toward the pivot along the cast line.
        return hit.getLocation().subtract(d.scale(0.25 / len));
    }

    @SubscribeEvent
    static void onFov(ViewportEvent.ComputeFov event) {
        // The pin applies only in the world FOV pass, leaving other FOV computations alone.
        if (!active() || fov < 0f || !worldFovPass) return;
        // A gameplay hand-off eases the pin toward the live FOV.
        if (shot.camera().mode() == Cutscene.Mode.GAMEPLAY) {
            event.setFOV(Mth.lerp(CineMath.progress(shot, time), fov, event.getFOV()));
        } else {
            event.setFOV(fov);
        }
    }

    // Input lock: while the shot asks for it, movement, turning and interaction are suppressed.
    private static boolean locked() {
        return active() && has(Cutscene.EffectType.INPUT_LOCK);
    }

    @SubscribeEvent
    static void onMove(MovementInputUpdateEvent event) {
        if (!locked()) return;
        event.getInput().keyPresses = Input.EMPTY;
        ((ClientInputAccessor) event.getInput()).murimcraft$setMoveVector(Vec2.ZERO);
    }

    @SubscribeEvent
    static void onTurn(CalculatePlayerTurnEvent event) {
        // A sensitivity of -1/3 makes the mouse turn factor zero, so the camera cannot be turned.
        if (locked()) event.setMouseSensitivity(-0.3333333333333333); // brings the sensitivity curve to zero
    }

    /**
     * Highest priority so the interaction is cancelled before other listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!locked()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    static void onHand(RenderHandEvent event) {
        // The held item is hidden for the whole play, not only while input is locked.
        if (active()) event.setCanceled(true);
    }

    /** Disconnect mid-play: stop the play, reset the grade and restore the ducked sound categories. */
    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        end();
        CineGrade.reset();
        // Restored here because onFrame may not run again once disconnected.
        if (duckGain != 1f) {
            duckGain = 1f;
            for (SoundSource s : DUCKED) Minecraft.getInstance().getSoundManager().updateCategoryVolume(s, 1f);
        }
    }

    record Play(Identifier id, Cutscene cutscene, int caster, Vec3 anchor, float yaw, long start, boolean viewer) {}

    /** Camera pose for the renderer; {@code detached} marks a camera placed away from the player. */
    public record View(Vec3 pos, float yaw, float pitch, float roll, boolean detached) {}
}
