package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.chain.AttackStyle;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Tracks the world-space tip of the weapon held by a swinging entity, sampled while its
 * main hand renders.
 */
public final class ChainTips {
    /**
     * time is an absolute tick: the swing's start plus the ticks elapsed, partial tick included.
     */
    public record Sample(float time, Vec3 at) {}

    /** Tip samples for one swing, keyed by the swing's start tick. */
    public static final class Track {
        public final long start;
        public final List<Sample> samples = new ArrayList<>();
        /**
         * Unit direction from the grip to the last tip found; null until the first sample.
         */
        @Nullable Vector3f lastDir;
        Track(long start) {this.start = start;}
    }

    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();

    /** Most samples kept per track; the oldest is dropped beyond this. */
    static final int MAX_SAMPLES = 400;
    /** Minimum spacing of kept samples, in ticks; closer ones replace the last sample. */
    static final float SAMPLE_TICKS = 0.1f;

    private static int holder = -1;
    private static long holderStart;
    private static float holderTime;

    private static final Vector3f GRIP = new Vector3f();
    private static final Vector3f FORWARD = new Vector3f();

    /** Fraction of the grip-to-tip distance that counts as the tip, from the attack style. */
    private static float tipShare = 1f;

    /** Starts tracking for the main arm of a render state that is mid-swing. */
    public static void begin(ArmedEntityRenderState state, boolean mainArm, Matrix4f handPose) {
        // Cleared first, so an off arm or a skipped state leaves nothing tracked.
        holder = -1;
        if (!mainArm) return;
        ChainLooks.Swinging s = ChainLooks.swinging(state);
        Integer id = state.getRenderData(ChainLooks.HOLDER);
        // A finished swing is still tracked while the vanilla swing is running: && binds tighter
        // than ||.
        if (s == null || id == null || s.progress() >= 1f && state.currentSwing == null) return;
        holder = id;
        holderStart = s.light().start();
        holderTime = s.light().start() + s.ticks();
        float yaw = (float) Math.toRadians(state.bodyRot);
        // Horizontal facing from the body yaw; bodyRot 0 gives (0, 0, 1).
        FORWARD.set(-Math.sin(yaw), 0, Math.cos(yaw));
        // The grip is the hand pose's translation, in the same camera-relative space as the
        // transformed extents.
        handPose.getTranslation(GRIP);
        AttackStyle style = AttackChains.style(Minecraft.getInstance().level.registryAccess(),
                s.light().path());
        tipShare = style == null ? 1f : style.tip();
    }

    /** Whether a tip is being tracked. */
    public static boolean tracking() {return holder >= 0;}

    public static void end() {holder = -1;}

    public static void layer(Matrix4f pose, Vector3fc[] extents) {
        if (holder < 0 || extents.length == 0) return;
        Track t = TRACKS.get(holder);
        // A new swing start replaces the entity's previous track.
        if (t == null || t.start != holderStart) {
            t = new Track(holderStart);
            TRACKS.put(holder, t);
        }
        // The oldest sample is dropped before the new one is checked, even when this call later
        // adds nothing.
        if (t.samples.size() >= MAX_SAMPLES) t.samples.remove(0);

        // Take the point farthest from the grip that lies roughly along the previous tip
        // direction (or forward at first); fall back to any direction.
        Vector3fc side = t.lastDir != null ? t.lastDir : FORWARD;
        // 0.3 keeps points within about 72° of the last tip direction; the first sample accepts
        // the whole half facing forward.
        float keep = t.lastDir != null ? 0.3f : 0f;
        Vector3f best = farthest(pose, extents, side, keep);
        // -2 is below any cosine, so this pass accepts every direction.
        if (best == null) best = farthest(pose, extents, side, -2f);
        if (best == null) return;
        // tipShare 0.75 places the tip three quarters of the way from the grip.
        if (tipShare < 1f) best.sub(GRIP).mul(tipShare).add(GRIP); // pull the tip toward the grip
        Vector3f dir = new Vector3f(best).sub(GRIP);
        if (dir.lengthSquared() > 1e-6f) t.lastDir = dir.normalize();
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Pose positions are camera-relative; adding the camera position gives world coordinates.
        Vec3 world = new Vec3(cam.x + best.x, cam.y + best.y, cam.z + best.z);
        List<Sample> s = t.samples;
        if (!s.isEmpty()) {
            Sample last = s.get(s.size() - 1);
            if (last.time() >= holderTime) return; // time has not advanced
            // A sample within SAMPLE_TICKS of the one before the last replaces the last, so kept
            // samples stay at least 0.1 tick apart.
            if (s.size() >= 2 && holderTime - s.get(s.size() - 2).time() < SAMPLE_TICKS) {
                s.set(s.size() - 1, new Sample(holderTime, world));
                return;
            }
        }
        s.add(new Sample(holderTime, world));
    }

    /** The tip track of an entity's swing that started near {@code start}, or null. */
    @Nullable
    public static Track track(int entity, long start) {
        Track t = TRACKS.get(entity);
        // Allows up to 4 ticks of difference between the caller's start and the track's start.
        return t != null && Math.abs(t.start - start) <= 4 ? t : null;
    }

    /** Drops tracks older than a trail's lifetime. */
    public static void prune(long now) {
        if (TRACKS.isEmpty()) return;
        // Uses the same expiry rule as trails, so a track outlives no trail that might draw it.
        TRACKS.values().removeIf(t -> now - t.start > ChainLooks.TRAIL_TICKS
                || now < t.start - 40);
    }

    /**
     * The transformed extent farthest from the grip whose direction is aligned with
     * {@code side} by at least {@code min}, or null.
     */
    @Nullable
    private static Vector3f farthest(Matrix4f pose, Vector3fc[] extents, Vector3fc side, float min) {
        Vector3f p = new Vector3f();
        Vector3f best = null;
        float far = -1f;
        for (Vector3fc e : extents) {
            p.set(e);
            pose.transformPosition(p);
            Vector3f d = new Vector3f(p).sub(GRIP);
            float len = d.length();
            // Points at the grip are skipped, which also guards the division by len.
            if (len < 1e-4f) continue;
            float along = d.dot(side) / len;
            if (along < min) continue;
            if (len > far) {
                far = len;
                best = new Vector3f(p);
            }
        }
        return best;
    }
}
