/*
 * Holds the settings and per-frame results for a volley of up to 64 shots, and places each shot
 * along its flight. params reads a float map into the launch settings and resets every per-shot
 * clip to 1. launch, fwd, up, right, seed and wave are only read here, so they must be set before
 * shots are placed. Each frame, shot(i, time) works out that shot's timing and calls at(i, frac),
 * which writes pos, dir and shotUp in one of three modes: rising straight up, dropping from the
 * sky onto a landing point, or flying out along a yawed, pitched and optionally weaving line.
 * Those outputs are overwritten on every call.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.fx.FxReach;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

final class ProjectileFlight {

    /**
     * Launch point and the direction frame that every shot is placed from; each position written
     * to pos is launch plus offsets along these vectors.
     */
    final Vector3f launch = new Vector3f(), fwd = new Vector3f(), up = new Vector3f(), right = new Vector3f();
    long seed;
    int count;
    float distance;
    float travel;
    float burstTicks;
    float stagger;
    float spread;
    float jitter;
    float weave;
    float weavePhase;
    float sky;
    float lift;
    float charge;
    float roll;
    float spin;
    boolean ride;
    boolean upright;

    /**
     * Per-shot fraction of travel a shot may cover before its burst starts, indexed by shot
     * number; the length of 64 matches the cap on count.
     */
    final float[] clip = new float[64];

    FxPath wave;

    /**
     * Output of the last at() call for one shot: position, heading and a roll reference vector.
     */
    final Vector3f pos = new Vector3f(), dir = new Vector3f(), shotUp = new Vector3f();

    /**
     * Set by shot(). progress is the clamped fraction of travel flown. impact runs from 0 to 1
     * over the burst after the shot stops. age is the ticks since the shot's stagger slot, with
     * charge time included.
     */
    float progress;
    float impact;
    float age;

    /**
     * Ticks shot i has flown at time t. Shot 2 with stagger 3 and charge 5 at t = 20 gives 20 - 6
     * - 5 = 9; the value is negative while the shot is still waiting.
     */
    float flown(int i, float t) {
        return t - i * stagger - charge;
    }

    void params(Map<String, Float> p, float reach, int in, int hold, int out) {
        // count is clamped to 1..64 so every index fits clip. travel and burst_ticks default to
        // the in+hold and out phase lengths and are kept at least 1 because shot() divides by
        // them. Angles arrive in degrees and are stored in radians.
        this.count = Math.clamp(Math.round(p.getOrDefault("count", 1f)), 1, 64);
        this.distance = p.getOrDefault("distance", reach);
        this.travel = Math.max(1f, p.getOrDefault("travel", (float) Math.max(1, in + hold)));
        this.burstTicks = Math.max(1f, p.getOrDefault("burst_ticks", (float) Math.max(1, out)));
        this.stagger = Math.max(0f, p.getOrDefault("stagger", 0f));
        this.spread = (float) Math.toRadians(p.getOrDefault("spread_deg", 0f));
        this.jitter = (float) Math.toRadians(p.getOrDefault("jitter_deg", 0f));
        this.weave = p.getOrDefault("weave", 0f);
        // NaN marks that no weave_phase was given, so at() picks a random phase for each shot.
        this.weavePhase = p.containsKey("weave_phase")
                ? (float) Math.toRadians(p.get("weave_phase")) : Float.NaN;
        this.sky = p.getOrDefault("sky", 0f);
        this.lift = p.getOrDefault("lift", 0f);
        this.ride = p.getOrDefault("ride", 0f) > 0f;
        this.upright = p.getOrDefault("upright", 0f) > 0f;
        this.charge = Math.max(0f, p.getOrDefault("charge", 0f));
        this.roll = (float) Math.toRadians(p.getOrDefault("roll", 0f));
        this.spin = (float) Math.toRadians(p.getOrDefault("spin", 0f));
        Arrays.fill(clip, 1f);
    }

    /**
     * Runs the plain overload with FxReach.dataReach(src) as the fallback distance, then replaces
     * distance and travel with the results of FxReach.flight, which receives the caller's reach
     * and the map.
     */
    void params(Map<String, Float> p, @Nullable Technique src, float reach, int in, int hold, int out) {
        params(p, FxReach.dataReach(src), in, hold, out);
        FxReach.Flight f = FxReach.flight(src, reach, p, in, hold);
        this.distance = f.distance();
        this.travel = f.travel();
    }

    /**
     * Tick at which the last shot's burst ends: count 3, stagger 2, charge 4, travel 10, burst 5
     * gives 4 + 4 + 10 + 5 = 23.
     */
    float end() {
        return (count - 1) * stagger + charge + travel + burstTicks;
    }

    boolean shot(int i, float time) {
        age = time - i * stagger;
        float flown = age - charge;
        float shotTravel = travel * clip[i];
        // False before shot i's stagger slot or once its burst is over; a clip below 1 shortens
        // the flight, so the burst starts and ends sooner.
        if (age < 0 || flown > shotTravel + burstTicks) return false;
        // Example: travel 10, clip 0.5 and burst 4 at flown 7 give progress clamped to 0.5 and
        // impact (7 - 5) / 4 = 0.5.
        progress = Math.clamp(flown / travel, 0f, clip[i]);
        impact = flown <= shotTravel ? 0f : (flown - shotTravel) / burstTicks;
        at(i, progress);
        float turn = roll + spin * age;
        // The roll is applied after at() has rebuilt shotUp, so it never builds up across frames.
        if (turn != 0f) shotUp.rotateAxis(turn, dir.x, dir.y, dir.z);
        return true;
    }

    private final Vector3f yawDir = new Vector3f();
    private final Vector3f landPoint = new Vector3f();

    boolean at(int i, float frac) {
        // Spreads shots evenly across spread: with 5 shots, shot 0 sits at -spread/2, shot 2
        // straight ahead and shot 4 at +spread/2. Jitter then adds a seeded yaw offset scaled by
        // jitter and a pitch offset scaled by half of jitter.
        float yaw = count == 1 ? 0f : (i / (count - 1f) - 0.5f) * spread;
        yaw += jitter * (FxPrimitives.rand(seed, i, 90) - 0.5f);
        float pitch = jitter * 0.5f * (FxPrimitives.rand(seed, i, 91) - 0.5f);
        // Upright shots ignore pitch and rise along world Y by distance times frac plus lift.
        // shotUp is the horizontal part of the yawed heading, falling back to +X when that part is
        // nearly zero.
        if (upright) {
            yawDir.set(fwd).mul(Mth.cos(yaw)).fma(Mth.sin(yaw), right);
            dir.set(0f, 1f, 0f);
            pos.set(launch).add(0f, distance * frac + lift, 0f);
            shotUp.set(yawDir.x, 0f, yawDir.z);
            if (shotUp.lengthSquared() < 1e-6f) shotUp.set(1f, 0f, 0f);
            shotUp.normalize();
            return true;
        }
        // Sky shots move along -up onto a landing point 0.6 times distance out along the yawed
        // heading. They start sky + lift above that point and end lift above it at frac 1.
        if (sky > 0) {
            yawDir.set(fwd).mul(Mth.cos(yaw)).fma(Mth.sin(yaw), right);
            // With more than one shot, each landing distance is also scaled by 0.7 plus 0.6 times
            // a seeded draw.
            float land = distance * 0.6f * (count == 1 ? 1f : 0.7f + 0.6f * FxPrimitives.rand(seed, i, 92));
            landPoint.set(launch).fma(land, yawDir);
            pos.set(landPoint).fma(sky * (1f - frac) + lift, up);
            dir.set(up).negate();
            shotUp.set(yawDir);
            return true;
        }
        dir.set(fwd).mul(Mth.cos(yaw)).fma(Mth.sin(yaw), right);
        dir.mul(Mth.cos(pitch)).fma(Mth.sin(pitch), up).normalize();
        // Riding shots follow the wave's travel curve over elapsed ticks instead of a linear share
        // of distance.
        float along = ride && wave != null ? wave.travel(frac * travel) : distance * frac;
        pos.set(launch).fma(along, dir).fma(lift, up);
        if (weave != 0f) {
            // With weave_phase set, each next shot is shifted by pi, so neighbouring shots swing
            // opposite ways.
            float ph = Float.isNaN(weavePhase)
                    ? (float) Math.PI * 2 * FxPrimitives.rand(seed, i, 93)
                    : weavePhase + (float) Math.PI * i;
            // The envelope is 0 at launch, peaks near frac 0.43 and is back to 0 from about frac
            // 0.87 on, so the weave leaves the start and the last stretch of the flight unmoved.
            // The vertical swing is 0.6 of the sideways one.
            float env = Mth.sin((float) Math.PI * Math.min(1f, frac * 1.15f)),
                    w = weave * env,
                    k = 6.9115043f * frac + ph;
            pos.fma(w * Mth.cos(k), right).fma(w * 0.6f * Mth.sin(k), up);
        }
        // Removes the part of up that lies along dir to get a roll reference perpendicular to the
        // heading; when dir is parallel to up, right cross dir is used instead.
        shotUp.set(up).fma(-up.dot(dir), dir);
        if (shotUp.lengthSquared() < 1e-6f) shotUp.set(right).cross(dir);
        shotUp.normalize();
        return true;
    }
}
