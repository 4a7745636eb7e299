/*
 * Checks FxLod, the level of detail for effect layers. of picks a level from a distance, with the
 * caster's own effects at full detail. draws decides per primitive which layers survive a level,
 * quads counts the quads a layer builds at a level, and fit demotes whole effects to keep a set of
 * demands within a quad budget. The layer helper varies only the primitive, the span flag and the
 * params map, so each assertion isolates one of these.
 */
package com.syrobex.murimcraft.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.FxStyle.Primitive;
import com.syrobex.murimcraft.fx.FxLod.Demand;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class FxLodTest {

    /**
     * Every other field is fixed: additive pipeline, cast trigger, lifetime (2, 2, 4), a single
     * colour and no optional parts, so results depend only on the three arguments.
     */
    private static FxStyle.Layer layer(Primitive p, boolean spanActive, Map<String, Float> params) {
        return new FxStyle.Layer(p, FxStyle.Pipeline.ADDITIVE, 0, FxStyle.Trigger.CAST, 0, spanActive, 0.5f, 0.3f,
                Optional.empty(), null, null, new FxStyle.Lifetime(2, 2, 4), List.of(0xFFFFFF), params, Optional.empty());
    }

    @Test
    void levelFollowsDistanceWithInclusiveBoundsAndCasterAlwaysFull() {
        // The caster gets L0 even at 1000 blocks. Otherwise the bounds are inclusive: 16 is still
        // L1, 48 is L2 and 128 is L3, while 128.01 is culled. segments is the share of the full
        // segment count drawn, 1 at L0 and a half at L3.
        assertEquals(FxLod.L0, FxLod.of(true, 1000));
        assertEquals(FxLod.L1, FxLod.of(false, 16));
        assertEquals(FxLod.L2, FxLod.of(false, 48));
        assertEquals(FxLod.L3, FxLod.of(false, 128));
        assertEquals(FxLod.CULLED, FxLod.of(false, 128.01));
        assertEquals(1f, FxLod.L0.segments());
        assertEquals(0.5f, FxLod.L3.segments());
    }

    @Test
    void smallPrimitivesDropFirstAndShadesNeverDrawFar() {
        // Billboards stop at L2 and ribbons at L3 unless the span flag is set. Rings still draw at
        // L3, shades do not draw at L3 even with the flag, and CULLED draws nothing.
        assertTrue(FxLod.L1.draws(layer(Primitive.BILLBOARD, false, Map.of())));
        assertFalse(FxLod.L2.draws(layer(Primitive.BILLBOARD, false, Map.of())));
        assertTrue(FxLod.L2.draws(layer(Primitive.RIBBON, false, Map.of())));
        assertFalse(FxLod.L3.draws(layer(Primitive.RIBBON, false, Map.of())));
        assertTrue(FxLod.L3.draws(layer(Primitive.RIBBON, true, Map.of())));
        assertTrue(FxLod.L3.draws(layer(Primitive.RING, false, Map.of())));
        assertFalse(FxLod.L3.draws(layer(Primitive.SHADE, true, Map.of())));
        assertFalse(FxLod.CULLED.draws(layer(Primitive.RING, false, Map.of())));
    }

    @Test
    void quadCountsFollowEachPrimitivesBuild() {
        // A layer that does not draw counts 0 quads. A ribbon at L0 counts 64 segments times one
        // strand times 2. At L1 the segments halve to 32, and threads 2 gives three strands.
        assertEquals(0, FxLod.L2.quads(layer(Primitive.BILLBOARD, false, Map.of())));
        assertEquals(64 * 1 * 2, FxLod.L0.quads(layer(Primitive.RIBBON, false, Map.of())));
        assertEquals(32 * 3 * 2, FxLod.L1.quads(layer(Primitive.RIBBON, false, Map.of("threads", 2f))));
        // Blade arcs combine the cross, smear and threads params into totals given only as numbers
        // here: 1008 at L0 and 280 at L1.
        assertEquals(1008, FxLod.L0.quads(layer(Primitive.BLADE_ARC, false, Map.of("cross", 1f, "smear", 2f))));
        assertEquals(280, FxLod.L1.quads(layer(Primitive.BLADE_ARC, false, Map.of("threads", 2f))));
        // A projectile count of 40 still yields 16 * 2 quads, so the count is limited. A trail
        // yields 24 quads per pair per projectile at L0 and 12 at L1.
        assertEquals(16 * 2, FxLod.L0.quads(layer(Primitive.PROJECTILE, false, Map.of("count", 40f))));
        assertEquals(3 * 24 * 2, FxLod.L0.quads(layer(Primitive.PROJECTILE_TRAIL, false, Map.of("count", 3f))));
        assertEquals(3 * 12 * 2, FxLod.L1.quads(layer(Primitive.PROJECTILE_TRAIL, false, Map.of("count", 3f))));
        // A plum in mode 0 counts 13 * 14 quads, and with no params it falls back to a layout of
        // 150.
        assertEquals(13 * 14, FxLod.L0.quads(layer(Primitive.PLUM, false, Map.of("mode", 0f))));
        assertEquals(150, FxLod.L0.quads(layer(Primitive.PLUM, false, Map.of())));
        assertEquals(2 * 11, FxLod.L0.quads(layer(Primitive.DRAIN_ORB, false, Map.of())));
    }

    @Test
    void fitDemotesFarthestFirstOneLevelAtATimeAndNeverTheCaster() {
        // The costs give the quads at L0 to L3, and CULLED costs nothing. The caster sits at L0 at
        // distance 500, and the others at L1 at 10 and 40. A budget of 200 fits as asked (100 + 50
        // + 50). At 170 the farthest non-caster drops to L2 (100 + 50 + 20). At 150 its L3 would
        // still cost 160, so it is culled. At 140 the nearer one must go to L2 (120), because L1
        // would be 150. At a budget of 0 the caster keeps L0 though it exceeds the budget.
        int[] cost = {100, 50, 20, 10};
        List<Demand> demands = List.of(new Demand(FxLod.L0, 500, cost), new Demand(FxLod.L1, 10, cost),
                new Demand(FxLod.L1, 40, cost));
        assertEquals(List.of(FxLod.L0, FxLod.L1, FxLod.L1), FxLod.fit(demands, 200));
        assertEquals(List.of(FxLod.L0, FxLod.L1, FxLod.L2), FxLod.fit(demands, 170));
        assertEquals(List.of(FxLod.L0, FxLod.L1, FxLod.CULLED), FxLod.fit(demands, 150));
        assertEquals(List.of(FxLod.L0, FxLod.L2, FxLod.CULLED), FxLod.fit(demands, 140));
        assertEquals(List.of(FxLod.L0, FxLod.CULLED, FxLod.CULLED), FxLod.fit(demands, 0));
    }
}
