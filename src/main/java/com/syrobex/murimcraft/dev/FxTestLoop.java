package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.fx.MurimFx;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The FX test loop: a Mannequin stand-in plays one FX style again every {@link #PERIOD} ticks, so
 * the capture harness always has an effect in flight. Side effects play where they stand; travelling
 * effects start at {@link #TRAVEL_ORIGIN} and run across the camera. It also holds a capture's
 * player on the seat a stage put them in, until the next capture is armed, and walks a tour's camera
 * through its stops in step with the harness's frames.
 */
public final class FxTestLoop {
    private FxTestLoop() { }

    /** Where a side effect plays, before the floor offset. */
    public static final Vec3 SIDE_ORIGIN = new Vec3(0.5, 0, 0.5);
    /** The direction a side effect is cast in: east, across the camera's view. */
    public static final Vec3 SIDE_DIRECTION = new Vec3(1, 0, 0);
    /** Where a travelling effect starts, before the floor offset: west of the side origin. */
    public static final Vec3 TRAVEL_ORIGIN = new Vec3(-7.5, 0, 0.5);
    /** The direction a travelling effect runs in: east, so it crosses the whole frame. */
    public static final Vec3 TRAVEL_DIRECTION = new Vec3(1, 0, 0);

    /** Ticks between two plays of the looped effect. */
    static final int PERIOD = 40;

    /** Tag on every stand-in, so a new one replaces the last. */
    static final String TAG = "murimcraft.fxtest";

    /** What the loop plays; null when no effect is looping. */
    private record Loop(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, @Nullable SwordTier tier, long seed,
            boolean travel, int floor, long next) { }

    /** A seat held for the capture: the player and the pose they were put in. */
    private record Seat(UUID player, Vec3 at, float yaw, float pitch) { }

    /** One camera stop of a tour: the eye, and the point it looks at. */
    record Stop(String name, Vec3 eye, Vec3 look) { }

    /** A step of a tour, given the stop on show and the ticks since the tour began. */
    @FunctionalInterface
    interface Beat {
        void at(ServerLevel level, ServerPlayer camera, int stop, long elapsed);
    }

    /**
     * A tour in progress: its stops, the stop from which the clock is set to {@code switchTime}
     * (-1 for never), what runs on reaching each stop and on every tick, and the stop on show.
     */
    private record Tour(ServerLevel level, UUID camera, List<Stop> stops, int switchAt, int switchTime,
            @Nullable Beat arrive, @Nullable Beat each, long start, int shown) { }

    /** Ticks from arming to the first frame, and between frames: the harness's own settings. */
    private static final int SETTLE = Integer.getInteger("murimcraft.capture.settle", 200);
    /**
     * This is clamped to at least 1 because step() divides by it. SETTLE has no clamp.
     */
    private static final int INTERVAL = Math.max(1, Integer.getInteger("murimcraft.capture.interval", 20));
    /** Ticks ahead of its frame that a stop is taken, so the view has settled when it is shot. */
    static final int LEAD = 12;

    private static @Nullable Loop loop;
    private static @Nullable Seat seat;
    private static @Nullable Mannequin standIn;
    private static @Nullable Tour tour;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(FxTestLoop::tick);
    }

    /**
     * Starts looping {@code fx} from a fresh stand-in, first play at once. Travelling effects cast
     * from the travel origin; all others from the side origin.
     */
    static boolean start(ServerLevel level, ResourceKey<Tiered<FxStyle>> fx, @Nullable SwordTier tier, long seed,
            boolean travel, int floor) {
        // The origins are given at y 0, so the floor is added to stand the Mannequin on the
        // player's level.
        Vec3 at = (travel ? TRAVEL_ORIGIN : SIDE_ORIGIN).add(0, floor, 0);
        Mannequin m = standIn(level, at, travel ? TRAVEL_DIRECTION : SIDE_DIRECTION);
        if (m == null) return false;
        // next is the current game time, so the first play happens at the next tick's check.
        loop = new Loop(level, fx, tier, seed, travel, floor, level.getGameTime());
        return true;
    }

    /** Stops the loop and any tour and frees the held seat; the last stand-in stays until the next one. */
    static void stop() {
        loop = null;
        seat = null;
        tour = null;
    }

    /**
     * Walks {@code camera} through {@code stops}: stop n is taken {@link #LEAD} ticks before frame
     * n, the last one held after. On reaching stop {@code switchAt} the clock is set to
     * {@code switchTime}.
     */
    static void tour(ServerLevel level, ServerPlayer camera, List<Stop> stops, int switchAt, int switchTime,
            @Nullable Beat arrive, @Nullable Beat each) {
        // An empty plan starts nothing and leaves any existing tour as it was.
        if (stops.isEmpty()) return;
        // shown starts at -1, so the first step always counts as a change and takes stop 0. The
        // copy keeps the stops fixed if the caller's list changes later.
        tour = new Tour(level, camera.getUUID(), List.copyOf(stops), switchAt, switchTime, arrive, each,
                level.getGameTime(), -1);
    }

    /** Keeps the player where the stage put them, facing the same way, until the next capture. */
    public static void holdSeat(ServerPlayer player) {
        // The seat is the pose at this call, and tick() undoes later moves away from it.
        seat = new Seat(player.getUUID(), player.position(), player.getYRot(), player.getXRot());
    }

    /**
     * A silent, invulnerable Mannequin at {@code pos} facing {@code dir}; the previous stand-in is
     * removed first. Null when the entity could not be made.
     */
    public static @Nullable Mannequin standIn(ServerLevel level, Vec3 pos, Vec3 dir) {
        // Replacing the field changes the loop's source, because tick() plays from whatever
        // standIn now holds.
        if (standIn != null && !standIn.isRemoved()) standIn.discard();
        standIn = null;
        Mannequin m = Mannequin.create(EntityTypes.MANNEQUIN, level);
        // On failure standIn stays null, so a running loop ends on its next tick.
        if (m == null) return null;
        // Yaw is atan2(-x, z) in degrees: (0, 0, 1) gives 0 and (1, 0, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        m.snapTo(pos.x, pos.y, pos.z, yaw, 0f);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        m.setNoGravity(true);
        m.setPermanentlyInvulnerable(true);
        m.setSilent(true);
        m.addTag(TAG);
        level.addFreshEntity(m);
        standIn = m;
        return m;
    }

    private static void tick(ServerTickEvent.Post event) {
        Seat s = seat;
        if (s != null) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(s.player());
            if (p == null) {
                seat = null;
            } else if (p.position().distanceToSqr(s.at()) > 0.01) {
                p.teleportTo(p.level(), s.at().x, s.at().y, s.at().z, Set.of(), s.yaw(), s.pitch(), true);
                p.setDeltaMovement(Vec3.ZERO);
            }
        }
        Tour t = tour;
        // The tour steps before the loop plays, every tick.
        if (t != null) step(event, t);
        Loop l = loop;
        if (l == null) return;
        Mannequin m = standIn;
        // The loop ends with its stand-in, e.g. when a later capture replaced it.
        if (m == null || m.isRemoved()) {
            loop = null;
            return;
        }
        long now = l.level().getGameTime();
        if (now < l.next()) return;
        // The next play is scheduled from this tick: 40 ticks, which is two seconds at 20 ticks a
        // second.
        loop = new Loop(l.level(), l.fx(), l.tier(), l.seed(), l.travel(), l.floor(), now + PERIOD);
        MurimFx.play(l.level(), l.fx(), l.seed(), m.position(),
                l.travel() ? TRAVEL_DIRECTION : SIDE_DIRECTION, m, l.tier());
    }

    private static void step(ServerTickEvent.Post event, Tour t) {
        ServerPlayer camera = event.getServer().getPlayerList().getPlayer(t.camera());
        // The tour ends if its camera player has left.
        if (camera == null) {
            tour = null;
            return;
        }
        long elapsed = t.level().getGameTime() - t.start();
        // Worked with SETTLE 200, INTERVAL 20 and LEAD 12: stop 0 holds until elapsed 208, when
        // stop 1 is taken 12 ticks before frame 1 at 220. Stop n comes at 188 + 20n, capped at the
        // last stop.
        int stop = elapsed + LEAD < SETTLE ? 0
                : (int) Math.min(t.stops().size() - 1, (elapsed + LEAD - SETTLE) / INTERVAL);
        if (stop != t.shown()) {
            tour = t = new Tour(t.level(), t.camera(), t.stops(), t.switchAt(), t.switchTime(), t.arrive(),
                    t.each(), t.start(), stop);
            // Game time rises by one per tick, so the index climbs by at most one and reaches
            // switchAt once. -1 or an index past the last stop never matches.
            if (stop == t.switchAt()) LifeShots.command(t.level(), "time set " + t.switchTime());
            Stop s = t.stops().get(stop);
            Vec3 d = s.look().subtract(s.eye());
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            // Pitch is negative when looking up: a look point 10 above and 10 across gives -45.
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
            camera.teleportTo(t.level(), s.eye().x, s.eye().y - camera.getEyeHeight(), s.eye().z, Set.of(),
                    yaw, pitch, true);
            camera.setDeltaMovement(Vec3.ZERO);
            // arrive runs once per stop change, while each runs below on every tick with the stop
            // on show.
            if (t.arrive() != null) t.arrive().at(t.level(), camera, stop, elapsed);
        }
        if (t.each() != null) t.each().at(t.level(), camera, stop, elapsed);
    }
}
