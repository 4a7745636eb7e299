/*
 * Works out, for each cast, where each shot of a ProjectileFlight is stopped by a living body or a
 * block and where it meets the ground, and keeps the result in a bounded map under the caller's
 * long key. of() samples each shot's start and end through the flight's at(), which overwrites the
 * flight's pos, dir and shotUp. Results are stored by shot index in flat arrays, with three
 * entries per shot for points and normals. clip holds the fraction of travel a shot may fly, and
 * world, normal and point read a recorded hit back.
 */
package com.syrobex.murimcraft.client.fx.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

final class ShotHits {

    /**
     * Depth in blocks of the downward ground probe; it is also added below the end of the block
     * ray for sky shots.
     */
    static final float DROP = 3.5f;

    /**
     * An evicted cast is rebuilt from scratch on its next of() call.
     */
    private static final int MAX_CASTS = 96;

    /**
     * Indexed by shot number; at and normal hold x, y, z at i*3, and ground tells whether at holds
     * a recorded hit.
     */
    final float[] clip, normal;
    final double[] at;
    final boolean[] ground, scorched;

    /**
     * Shots already computed for this cast. of() starts from this count, so earlier shots are
     * never redone, even if blocks have changed since.
     */
    private int done;

    // Access-ordered map that evicts the least recently used cast once full.
    private static final Map<Long, ShotHits> CACHE = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, ShotHits> e) {
            return size() > MAX_CASTS;
        }
    };

    ShotHits() {
        this.clip = new float[64];
        this.at = new double[clip.length * 3];
        this.normal = new float[clip.length * 3];
        this.ground = new boolean[clip.length];
        this.scorched = new boolean[clip.length];
    }

    /**
     * Returns null when no client level is loaded. at(i, 0) and at(i, 1) give camera-relative
     * points, so both are shifted by camera into world space.
     */
    static @Nullable ShotHits of(long key, ProjectileFlight f, Vec3 camera, float pad, int caster) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        ShotHits hits = CACHE.computeIfAbsent(key, k -> new ShotHits());
        int n = Math.min(f.count, hits.clip.length);
        for (int i = hits.done; i < n; i++) {
            f.at(i, 0f);
            fromOffset.set(f.pos);
            f.at(i, 1f);
            toOffset.set(f.pos);
            Vec3 from = camera.add(fromOffset.x, fromOffset.y, fromOffset.z);
            Vec3 to = camera.add(toOffset.x, toOffset.y, toOffset.z);
            // Only the block ray is extended; end and full keep the landing point.
            if (f.sky > 0) to = to.add(0, -DROP, 0);
            hits.ground[i] = false;
            Vec3 end = camera.add(toOffset.x, toOffset.y, toOffset.z);
            double full = Math.max(from.distanceTo(end), 0.001);
            hits.clip[i] = 1f;
            // Upright shots skip the wall and body tests and only probe for ground.
            if (!f.upright) {
                BlockHitResult hit = level.clip(new ClipContext(from, to,
                        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
                double wall = hit.getType() == HitResult.Type.BLOCK
                        ? from.distanceTo(hit.getLocation()) : Double.MAX_VALUE;
                double body = f.sky > 0 ? Double.MAX_VALUE : firstBody(level, from, end, pad, caster);
                // A body counts only if it is nearer than any wall and within the flight length.
                // The shot is clipped there, to at least 0.05 of its flight, and the ground probe
                // starts from the shortened end. Example: a body 3 blocks along a straight
                // 12-block flight gives clip 0.25.
                if (body < wall && body < full) {
                    hits.clip[i] = Math.max(0.05f, fraction(f, i, body, full));
                    end = from.add(end.subtract(from).scale(body / full));
                } else if (hit.getType() == HitResult.Type.BLOCK) {
                    hits.clip[i] = f.sky > 0 ? 1f : Math.max(0.05f, fraction(f, i, wall, full));
                    put(hits, i, hit);
                    continue;
                }
            }
            BlockHitResult down = level.clip(new ClipContext(end, end.add(0, -DROP, 0),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (down.getType() == HitResult.Type.BLOCK) put(hits, i, down);
        }
        // Math.max keeps done from shrinking when a call with fewer shots reuses a cast.
        hits.done = Math.max(hits.done, n);
        return hits;
    }

    /**
     * Turns a distance from the shot's start into a flight fraction. Straight flights use dist /
     * full clamped to 0..1. The search also leaves f.pos overwritten.
     */
    static float fraction(ProjectileFlight f, int i, double dist, double full) {
        if (!(f.ride && f.wave != null)) return (float) Math.clamp(dist / full, 0, 1);
        // Path is not straight: bisect for the progress at which the shot has moved dist from its start.
        f.at(i, 0f);
        float x0 = f.pos.x, y0 = f.pos.y, z0 = f.pos.z;
        float lo = 0, hi = 1;
        // Sixteen halvings narrow the fraction to within 1/65536; the search relies on
        // straight-line distance from the start growing as progress grows.
        for (int step = 0; step < 16; step++) {
            float mid = 0.5f * (lo + hi);
            f.at(i, mid);
            double d = Math.sqrt((f.pos.x - x0) * (f.pos.x - x0) + (f.pos.y - y0) * (f.pos.y - y0)
                    + (f.pos.z - z0) * (f.pos.z - z0));
            if (d < dist) lo = mid;
            else hi = mid;
        }
        return Math.clamp(0.5f * (lo + hi), 0, 1);
    }

    private static double firstBody(ClientLevel level, Vec3 from, Vec3 to, float pad, int caster) {
        // Searches the segment's box, grown by pad plus half a block, for living entities that are
        // alive, not spectating and not the caster.
        AABB sweep = new AABB(from, to).inflate(pad + 0.5);
        double best = Double.MAX_VALUE;
        for (var e : level.getEntitiesOfClass(LivingEntity.class, sweep,
                v -> v.getId() != caster && v.isAlive() && !v.isSpectator())) {
            AABB box = e.getBoundingBox().inflate(pad);
            // A body whose padded box already holds the start point is skipped, so a shot that
            // starts inside it is not stopped at distance zero.
            if (box.contains(from)) continue;
            Optional<Vec3> at = box.clip(from, to);
            // Keeps the nearest entry point; Double.MAX_VALUE means no body was found.
            if (at.isPresent()) best = Math.min(best, from.distanceTo(at.get()));
        }
        return best;
    }

    private static void put(ShotHits hits, int i, BlockHitResult hit) {
        Vec3 point = hit.getLocation();
        Direction side = hit.getDirection();
        hits.at[i * 3] = point.x;
        hits.at[i * 3 + 1] = point.y;
        hits.at[i * 3 + 2] = point.z;
        // Direction steps give a unit axis normal for the hit face, such as 0, 1, 0 for a top
        // face.
        hits.normal[i * 3] = side.getStepX();
        hits.normal[i * 3 + 1] = side.getStepY();
        hits.normal[i * 3 + 2] = side.getStepZ();
        hits.ground[i] = true;
    }

    @Nullable
    Vec3 world(int i) {
        // Null when shot i recorded no hit.
        return ground[i] ? new Vec3(at[i * 3], at[i * 3 + 1], at[i * 3 + 2]) : null;
    }

    Vector3f normal(int i, Vector3f out) {
        return out.set(normal[i * 3], normal[i * 3 + 1], normal[i * 3 + 2]);
    }

    /**
     * Hit point relative to the camera, pushed 0.04 blocks out along the face normal so it sits
     * just off the surface.
     */
    Vector3f point(int i, Vec3 camera, Vector3f out) {
        return out.set(
                (float) (at[i * 3] - camera.x + 0.04 * normal[i * 3]),
                (float) (at[i * 3 + 1] - camera.y + 0.04 * normal[i * 3 + 1]),
                (float) (at[i * 3 + 2] - camera.z + 0.04 * normal[i * 3 + 2]));
    }

    /**
     * Scratch vectors shared by every of() call, so calls must not overlap.
     */
    private static final Vector3f fromOffset = new Vector3f();
    private static final Vector3f toOffset = new Vector3f();
}
