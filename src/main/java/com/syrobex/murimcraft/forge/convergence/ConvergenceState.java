/*
 * Holds one finished evaluation of the ceremony: per-condition lights, offerings and price,
 * target, copy and d, terms, element, path, hearth and verdict. Its methods only read these
 * fields: readiness comes from the verdict, and sacrificed() is true when any offering was laid.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.syrobex.murimcraft.fire.FireElement;
import com.syrobex.murimcraft.forge.artifact.LedgerRules;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The fully evaluated ceremony.
 */
public record ConvergenceState(EnumMap<ConvergenceCondition, Light> lights, List<Offering> offerings,
                               ConvergenceRules.Price price, @Nullable Identifier targetId, int copy, int d,
                               LedgerRules.Terms terms, FireElement element, @Nullable Identifier path,
                               @Nullable BlockPos hearth, boolean longquan, ConvergenceRules.Verdict verdict) {

    public boolean ready() {
        return verdict.ok();
    }

    /** The condition's light, dark when absent. */
    public Light light(ConvergenceCondition c) {
        // lights may lack a condition; a missing one reads as DARK, not null.
        return lights.getOrDefault(c, Light.DARK);
    }

    public boolean lit(ConvergenceCondition c) {
        return light(c) == Light.LIT;
    }

    public boolean sacrificed() {
        return !offerings.isEmpty();
    }
}
