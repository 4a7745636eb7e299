package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.war.MassHits;

import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.AABB;

/**
 * Applies a cast's blow to mass formations through {@link MassHits}.
 */
final class CastMass {

    private CastMass() {
    }

    /**
     * Hits formation figures inside the shape, each at most
     * {@code perFigure} times, up to {@code capacity} fresh figures (0 for
     * no cap), with damage scaled per figure box by {@code fraction}. Does
     * nothing for visuals-only casts or when mass hits are inactive.
     */
    static void hit(ActiveCast c, HitShape shape, int perFigure, int capacity,
                    ToDoubleFunction<AABB> fraction) {
        if (c.visualsOnly || !MassHits.active(c.level)) return;
        // The nonlethal flag is true only for a positive parameter value.
        boolean nonlethal = c.technique.param("nonlethal", 0f) > 0;
        var blow = MassHits.Blow.technique(
                c.caster, c.caster.position(), c.base, c.element, nonlethal,
                c.technique.param("demonic_mult", 1f));
        MassHits.Result r = MassHits.apply(c.level, shape, blow,
                c.figureHits, perFigure, capacity, fraction);
        // Only fresh figures count toward the cast's target budget, which is what capped waves
        // check.
        c.targets += r.fresh();
        c.figuresHit(r.landed(), r.killed(), r.amount(), r.first());
    }
}
