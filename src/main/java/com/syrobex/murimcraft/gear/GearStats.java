package com.syrobex.murimcraft.gear;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the active treasure stats from what is <b>actually worn</b>. Pure:
 * callers feed in a flat list of {@link Worn} contributions.
 *
 * <p>Two rules enforced here:</p>
 * <ul>
 *   <li><b>Own-slot only</b> — a contribution counts iff its stat belongs to
 *       its worn-in slot <i>and</i> the item was made for a slot of that kind.
 *       Anything else is dropped silently.</li>
 *   <li><b>Best item wins</b> — if two contributions for the same stat appear,
 *       the higher value wins, clamped to the cap.</li>
 * </ul>
 */
public final class GearStats {

    private GearStats() {
    }

    /**
     * One treasure contribution.
     *
     * @param wornIn  slot the item occupies
     * @param madeFor slot the item was data-authored for
     * @param value   the stat's fraction for this item
     */
    public record Worn(SlotKind wornIn, SlotKind madeFor, GearStat stat, float value) {
    }

    /** Active stat levels, each a clamped fraction, best item wins. */
    public static Map<GearStat, Float> resolve(List<Worn> worn) {
        // EnumMap keeps stat order stable and needs no hashing.
        Map<GearStat, Float> out = new EnumMap<>(GearStat.class);
        for (Worn w : worn) {
            if (w == null || w.stat() == null) continue;
            // An item counts only when it sits in a slot of its own kind and the stat matches that
            // kind: a ring stat on a pendant adds nothing.
            if (w.wornIn() != w.madeFor() || w.stat().kind != w.wornIn()) continue;
            // Negative values become 0 and values above cap become cap; e.g. 0.4 BLADE_GUARD gives
            // 0.30.
            float v = Math.clamp(w.value(), 0F, w.stat().cap);
            // Max, not sum: two rings at 0.10 and 0.12 QI_REGEN give 0.12.
            out.merge(w.stat(), v, Math::max);
        }
        return out;
    }

    /** Active level for one stat (0 when unworn). */
    public static float value(List<Worn> worn, GearStat stat) {
        // Resolves every stat for a single lookup; call resolve once when several stats are
        // needed.
        return resolve(worn).getOrDefault(stat, 0F);
    }
}
