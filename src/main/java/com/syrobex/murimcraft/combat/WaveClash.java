package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.healer.MidAirClash;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Waves meeting waves: when the fronts of two live WAVE casts of opposed casters meet this tick,
 * they clash as bolts do in the air ({@link MidAirClash}) — the weaker breaks, or both burst.
 */
final class WaveClash {
    private WaveClash() {}

    /** Clashes every pair of live, opposed waves whose fronts meet this tick. */
    static void run(ServerLevel level, List<ActiveCast> casts) {
        for (int i = 0; i < casts.size(); i++) {
            ActiveCast a = casts.get(i);
            MidAirClash.Front fa = front(a);
            if (fa == null) continue;
            // Starting at i + 1 clashes each pair once per tick and never pairs a cast with
            // itself.
            for (int j = i + 1; j < casts.size(); j++) {
                ActiveCast b = casts.get(j);
                // A wave broken earlier this tick has no front left.
                if (a.cancelled) break;
                // If b was broken earlier this tick, front(b) returns null and the pair is
                // skipped.
                MidAirClash.Front fb = front(b);
                if (fb == null || !MidAirClash.opposed(a.caster, b.caster) || !MidAirClash.meets(fa, fb)) continue;
                MidAirClash.clash(level, side(a), side(b), MidAirClash.meetingPoint(fa, fb), System.currentTimeMillis());
            }
        }
    }

    /** The front of a live wave this tick, or null for any other cast. */
    private static MidAirClash.Front front(ActiveCast c) {
        if (c.cancelled || c.visualsOnly || c.technique.archetype() != Technique.Archetype.WAVE) return null;
        int k = c.activeTick();
        if (k < 0 || c.direction == null) return null;
        double length = c.param("length", 8f) + c.reachBonus;
        // Speed is per second and the server runs 20 ticks a second. The default of 20 gives 1
        // block per tick.
        double step = c.param("speed", 20f) / 20.0;
        // Past its travel length the wave has gone on as a carrier, which clashes as a bolt.
        if (step * k >= length && k > 0) return null;
        Vec3 at = c.pivot().add(c.direction.scale(Math.min(length, step * k)));
        // Width and height are passed as half extents. The defaults of 1 and 2 give 0.5 and 1.0.
        return new MidAirClash.Front(at, c.direction.scale(step), c.param("width", 1f) / 2.0, c.param("height", 2f) / 2.0);
    }

    private static MidAirClash.Side side(ActiveCast c) {
        return new MidAirClash.Side() {
            public LivingEntity owner() { return c.caster; }
            public float power() { return c.base; }
            public void shatter() { c.cancel(); }
            // Weakening overwrites base on the cast itself, and shattering cancels it.
            public void weaken(float newPower) { c.base = newPower; }
        };
    }
}
