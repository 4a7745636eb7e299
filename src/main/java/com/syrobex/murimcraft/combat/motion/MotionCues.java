package com.syrobex.murimcraft.combat.motion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The most recent motion cue per entity, kept for a short while after it ends so that it
 * can be looked up later in the cast.
 */
public final class MotionCues {
    /**
     * Ticks a cue stays readable after its active window (or a light's duration) ends.
     */
    static final int KEEP_TICKS = 40;

    /** One cue: the motion kind and its timeline, counted from {@code start}. */
    public record Cue(Motion.Kind kind, long start, int windup, int active) {
        /**
         * The tick the strike is released, e.g. start 100 with windup 4 gives 104.
         */
        public long released() {
            return start + windup;
        }

        /** The phase at {@code now}: "windup", "active" or "recovery". */
        public String phase(long now) {
            long t = now - start;
            if (t < windup) return "windup";
            // With start 100, windup 4 and active 3: ticks 100–103 are "windup", 104–106 are
            // "active", and 107 onward is "recovery".
            return t - windup < active ? "active" : "recovery";
        }

        /** Elapsed ticks in the current phase. */
        public long tick(long now) {
            long t = now - start;
            if (t < windup) return t;
            // In recovery this counts from the end of active, e.g. now 108 gives 1.
            return t - windup < active ? t - windup : t - windup - active;
        }
    }

    private static final Map<Integer, Cue> CUES = new ConcurrentHashMap<>();

    private MotionCues() {
    }

    public static void begin(int entityId, Motion.Kind kind, long start, int windup, int active) {
        // Pruning runs only once more than 512 entities hold a cue. It drops cues already past the
        // keep window as of the new start.
        if (CUES.size() > 512) CUES.values().removeIf(c -> start - c.released() > c.active() + KEEP_TICKS);
        CUES.put(entityId, new Cue(kind, start, windup, active));
    }

    public static @Nullable Cue current(int entityId, long now) {
        Cue c = CUES.get(entityId);
        // A cue expires after released + active + KEEP_TICKS. A cue whose start lies in the future
        // is also hidden.
        return c == null || now - c.released() > c.active() + KEEP_TICKS || now < c.start() ? null : c;
    }

    // ---- light cues: a path step with a plain duration ----

    public record Light(Identifier path, int step, long start, int duration) {
        /** The pose kind name for this path step. */
        public String kind() {
            return "light/" + path.getNamespace() + "/" + path.getPath() + "/" + step;
        }

        public float progress(long now, float partial) {
            // The max with 1 guards against a zero duration. The partial tick smooths progress
            // between ticks.
            return Math.clamp((now - start + partial) / Math.max(1f, duration), 0f, 1f);
        }
    }

    private static final Map<Integer, Light> LIGHTS = new ConcurrentHashMap<>();

    public static void light(int entityId, Identifier path, int step, long start, int duration) {
        // Same pruning rule as for cues, measured from the light's start plus its duration.
        if (LIGHTS.size() > 512) LIGHTS.values().removeIf(l -> start - l.start() > l.duration() + KEEP_TICKS);
        LIGHTS.put(entityId, new Light(path, step, start, duration));
    }

    public static @Nullable Light light(int entityId, long now) {
        Light l = LIGHTS.get(entityId);
        return l == null || now - l.start() > l.duration() + KEEP_TICKS || now < l.start() ? null : l;
    }
}
