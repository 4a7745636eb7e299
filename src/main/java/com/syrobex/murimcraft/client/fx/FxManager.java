package com.syrobex.murimcraft.client.fx;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.fx.EffectRange;
import com.syrobex.murimcraft.fx.FxAim;
import com.syrobex.murimcraft.fx.FxInstance;
import com.syrobex.murimcraft.fx.FxLod;
import com.syrobex.murimcraft.fx.FxPlay;
import com.syrobex.murimcraft.fx.FxStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Live data-driven skill effects on the client.
 *
 * <p>Each inbound {@code FxPlay} builds the matching {@link FxInstance} and
 * admits it to the render set under the client's budget. A log-out wipes
 * everything live so a reconnect never carries a stale effect.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxManager {
    /** Most effect instances admitted at once. */
    public static final int MAX_INSTANCES = 96;
    /** The quad budget a single frame may render across all visible effects. */
    public static final int QUAD_BUDGET = 24000;
    /** Reach used when a skill declares none. */
    static final double DEFAULT_REACH = 8.0;

    /** Set when the {@code murimcraft.harness} system property is present. */
    private static final boolean HARNESS = System.getProperty("murimcraft.harness") != null;

    /**
     * Unanchored, unheld effects in admission order; spawn admits into it only through
     * FxInstance.admit, which is given MAX_INSTANCES as its cap.
     */
    private static final List<FxInstance> active = new ArrayList<>();
    /** Effects pinned to entities (see {@link #anchor}), keyed by entity id. */
    private static final Map<Integer, FxInstance> anchored = new LinkedHashMap<>();
    /** Channeled casts being held open (see {@link #hold}). */
    private static final Map<Long, FxInstance> held = new LinkedHashMap<>();
    /** Arrival order counter for new instances. */
    private static long serial;

    private FxManager() {}

    // ---- inbound: streams and aim ------------------------------------------

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        // Payloads all arrive through spawn, so an effect that is unknown, out of view or already
        // over is dropped there rather than here.
        event.register(FxPlay.TYPE, (payload, context) -> spawn(payload));
        event.register(FxAim.TYPE, (payload, context) -> {
            FxAim aim = payload;
            // Re-aim every live stream matching this seed and effect.
            for (FxInstance fx : active) {
                // Only streams in the active list are matched; anchored and held instances never
                // receive a re-aim from this path.
                if (fx.play().seed() == aim.seed() && fx.play().fx().equals(aim.fx())) {
                    fx.aim(aim.origin(), aim.direction());
                    // Mark the release at the stream's current age.
                    ClientLevel lvl = Minecraft.getInstance().level;
                    // With no level there is no game clock to date the release against, so the
                    // stream is re-aimed but no release age is recorded.
                    if (lvl != null) {
                        fx.released(fx.age(lvl.getGameTime(), Minecraft.getInstance().getDeltaTracker()
                                .getGameTimeDeltaPartialTick(false)));
                    }
                }
            }
        });
        // Stop-early: matching streams play only through the cut tick.
        event.register(FxStop.TYPE, (payload, context) -> {
            FxStop stop = payload;
            for (FxInstance fx : active) {
                // Every matching stream is cut, so two live copies sharing a seed and effect both
                // stop at the same tick.
                if (fx.play().seed() == stop.seed() && fx.play().fx().equals(stop.fx())) {
                    fx.cut(stop.gameTime());
                }
            }
        });
    }

    /** Drops every live effect, anchor and held channel. */
    public static void clearAll() {
        active.clear();
        anchored.clear();
        held.clear();
    }

    // ---- spawn -------------------------------------------------------------

    /** Builds and admits one effect from a stream. */
    public static void spawn(FxPlay play) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Dropped silently when there is no world or the payload fails its own check; nothing is
        // logged for either case.
        if (level == null || !play.sane()) {
            return;
        }

        RegistryAccess access = level.registryAccess();
        Tiered<FxStyle> tiered = Moves.fx(access, play.fx());
        if (tiered == null) {
            // Unknown id: the content this packet refers to is absent here.
            Murimcraft.LOGGER.warn("FxManager: unknown fx {}", play.fx().identifier());
            return;
        }

        Tiered<Technique> technique = Moves.technique(access, play.fx().identifier());
        // A missing technique does not abort the spawn: the effect still plays, just with zero
        // active ticks, no windup and the default reach.
        Technique t = technique == null ? null : technique.at(play.tier());
        // Without a technique the stream has no active ticks.
        int activeTicks = t == null ? 0 : t.feel().value().at(play.tier()).timeline().active();

        // An effect counts as the local player's own only when the packet names a caster and that
        // id matches the player; own effects are passed to the LOD choice in visible.
        boolean own = play.caster().isPresent()
                && mc.player != null
                && play.caster().getAsInt() == mc.player.getId();
        // The serial increments even if the instance is later rejected as expired or out of view,
        // so serials are ordered but not contiguous.
        FxInstance fx = new FxInstance(play, tiered.at(play.tier()), t,
                activeTicks, reach(t), own, level.getGameTime(), serial++);
        // Tell the shape how long it winds up before release; without a
        // technique it has none.
        if (t != null) {
            fx.windup(t.feel().value().at(play.tier()).timeline().windup());
        }

        // A stream that arrives after it would already have finished is discarded before any range
        // check or admission.
        if (fx.expired(level.getGameTime())) {
            return;
        }
        // A traveling shot is judged by its path's distance to the camera;
        // anything else by its origin and, if known, its caster.
        if (fx.path() > 0.0) {
            // Without a player there is no camera to measure from, so traveling shots are admitted
            // unchecked, matching inView below.
            if (mc.player != null) {
                double dSq = fx.distanceToSqr(mc.gameRenderer.mainCamera().position());
                if (!EffectRange.inView(dSq, ClientView.chunks())) {
                    return;
                }
            }
        } else if (!inView(mc, play.origin())) {
            return;
        } else if (play.caster().isPresent()) {
            Entity caster = level.getEntity(play.caster().getAsInt());
            if (caster != null && !inView(mc, caster.position())) {
                return;
            }
        }
        // The admission result is only reported to the harness log; a refused instance is simply
        // not added.
        boolean admitted = FxInstance.admit(active, fx, MAX_INSTANCES);
        if (HARNESS) {
            Murimcraft.LOGGER.info("MURIM_FX spawn id={} tier={} start={} now={} own={} admitted={} active={}",
                    play.fx().identifier(), play.tier(), play.startTick(),
                    level.getGameTime(), own, admitted, active.size());
        }
    }

    /** The reach a technique declares, or the default. */
    static double reach(Technique t) {
        if (t == null) {
            return DEFAULT_REACH;
        }
        double r = 0;
        // The largest of these shape parameters sets the reach, with two blocks of margin.
        // Example: radius 5 and length 12 give 14; if none is set or all are zero, the reach is 8.
        for (String k : java.util.List.of("length", "range", "height", "width", "radius", "distance", "max_radius")) {
            r = Math.max(r, t.params().getOrDefault(k, 0f));
        }
        return r == 0 ? DEFAULT_REACH : r + 2.0;
    }

    // ---- anchors -----------------------------------------------------------

    /** Pins a persistent effect to an entity (see {@link FxInstance}). */
    public static void anchor(int entityId, FxInstance fx) {
        anchored.put(entityId, fx);
    }

    /** Releases an anchor so its effect plays out and expires. */
    public static void releaseAnchor(int entityId) {
        anchored.remove(entityId);
    }

    /** The effect pinned to this entity, or {@code null}. */
    static @Nullable FxInstance anchored(int entityId) {
        return anchored.get(entityId);
    }

    // ---- held-open channels (driven by FxAim) -------------------------------

    /** The held channel instance for this key, or {@code null}. */
    static @Nullable FxInstance held(long key) {
        return held.get(key);
    }

    /** Pins a freshly-built channel under the given key. */
    static void hold(long key, FxInstance fx) {
        held.put(key, fx);
    }

    /** Drops a held channel. */
    static void releaseHeld(long key) {
        held.remove(key);
    }

    /** The keys of channels still held. */
    static Set<Long> heldKeys() {
        return held.keySet();
    }

    /** The newest cast stream of this skill from this source, or {@code null}. */
    static @Nullable FxInstance latestCast(
            ResourceKey<Tiered<FxStyle>> fx, int casterId) {
        FxInstance found = null;
        for (FxInstance i : active) {
            if (i.play().fx().equals(fx) && i.play().caster().isPresent()
                    && i.play().caster().getAsInt() == casterId
                    && (found == null || i.serial() > found.serial())) {
                found = i;
            }
        }
        return found;
    }

    /** Re-anchors in place — see {@link FxInstance#moveTo}. */
    public static void moveAnchor(int entityId, Vec3 origin) {
        FxInstance fx = anchored.get(entityId);
        if (fx != null) {
            fx.moveTo(origin);
        }
    }

    // ---- ticking: reap the dead --------------------------------------------

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Losing the level mid-session also empties every collection, so nothing from the previous
        // world can survive into the next one.
        if (level == null) {
            active.clear();
            anchored.clear();
            held.clear();
            return;
        }
        long now = level.getGameTime();
        // Anchored and held effects expire by time as well, so a pin never keeps an effect alive
        // past its end.
        active.removeIf(fx -> fx.expired(now));
        anchored.values().removeIf(fx -> fx.expired(now));
        held.values().removeIf(fx -> fx.expired(now));
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        active.clear();
        anchored.clear();
        held.clear();
    }

    // ---- frame: what to render ----------------------------------------------

    /**
     * The instances that should draw this frame: started, in the view frustum,
     * within view range, and not culled by their LOD. Each survivor gets the
     * LOD that fits the frame's quad budget.
     *
     * @param camera            render-camera position
     * @param frustum           this frame's culling frustum
     * @param gameTime          current game tick
     * @param partialTick       this frame's interpolation fraction (see {@link FxInstance#age})
     */
    public static List<FxInstance> visible(Vec3 camera, Frustum frustum, long gameTime, float partialTick) {
        if (active.isEmpty() && anchored.isEmpty() && held.isEmpty()) {
            return List.of();
        }
        List<FxInstance> shown = new ArrayList<>();
        List<FxLod.Demand> demands = new ArrayList<>();
        // An instance stored in more than one collection is walked, and may be drawn, once per
        // collection.
        List<FxInstance> playing = new ArrayList<>(active.size() + anchored.size() + held.size());
        playing.addAll(active);
        playing.addAll(anchored.values());
        playing.addAll(held.values());
        for (FxInstance fx : playing) {
            // Negative age means the start tick is still in the future, so the effect has not
            // begun yet.
            if (fx.age(gameTime, partialTick) < 0.0f || !frustum.isVisible(fx.bounds())) {
                continue;
            }
            double d = fx.distanceTo(camera);
            if (!EffectRange.inView(d * d, ClientView.chunks())) {
                continue; // beyond the client's view distance
            }
            FxLod lod = FxLod.of(fx.own(), d);
            if (lod == FxLod.CULLED) {
                continue; // too far for any LOD
            }
            shown.add(fx);
            demands.add(fx.demand(lod, d));
        }
        // Fit every demand into one frame's quad budget; culled ones are dropped.
        List<FxLod> fitted = FxLod.fit(demands, QUAD_BUDGET);
        List<FxInstance> out = new ArrayList<>(shown.size());
        for (int i = 0; i < shown.size(); i++) {
            if (fitted.get(i) == FxLod.CULLED) {
                continue;
            }
            shown.get(i).lod(fitted.get(i));
            out.add(shown.get(i));
        }
        // Read-only so a renderer cannot alter the manager's own bookkeeping through the returned
        // list.
        return Collections.unmodifiableList(out);
    }

    /** Live instance count. */
    public static int count() {
        return active.size() + anchored.size() + held.size();
    }

    private static boolean inView(Minecraft mc, Vec3 origin) {
        // Without a player there is no meaningful camera, so everything counts as in view.
        if (mc.player == null) {
            return true;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        return EffectRange.inView(camera.distanceToSqr(origin), ClientView.chunks());
    }
}
