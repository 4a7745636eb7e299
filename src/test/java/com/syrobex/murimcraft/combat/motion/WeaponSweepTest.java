/*
 * Checks the rays a weapon swing casts for each kind, whether they touch an inflated box, the box
 * enclosing them, and where they make contact.
 */
package com.syrobex.murimcraft.combat.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.combat.motion.WeaponSweep.Kind;
import com.syrobex.murimcraft.combat.motion.WeaponSweep.Segment;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class WeaponSweepTest {
    private static final Vec3 O = new Vec3(0, 0, 0);

    @Test
    void arcCastsOneRayPerStartedStepIncludingBothEdges() {
        // A full 0-to-1 sweep over -20° to 20° casts 4 rays, and the two narrower slices cast 2
        // each.
        assertEquals(4, WeaponSweep.segments(Kind.ARC, O, 0f, 0f, 3, 0, -20, 20, 0, 1).size());
        assertEquals(2, WeaponSweep.segments(Kind.ARC, O, 0f, 0f, 3, 0, -20, 20, 0.5, 0.5).size());
        assertEquals(2, WeaponSweep.segments(Kind.ARC, O, 0f, 0f, 3, 0, -20, 20, 0.7, 0.2).size());
        List<Segment> v = WeaponSweep.segments(Kind.ARC_V, O, 0f, 80f, 3, 0, -60, 60, 0, 1);
        // At pitch 80 the first vertical ray points straight down to y = -3, and every ray keeps
        // the reach, 3, as its length.
        assertEquals(-3.0, v.get(0).b().y, 1e-6);
        for (Segment s : v) assertEquals(3.0, s.b().length(), 1e-6);
    }

    @Test
    void thrustTipGrowsWithTheLateFractionAndStartsPastMinReach() {
        List<Segment> t = WeaponSweep.segments(Kind.THRUST, O, 0f, 0f, 3, 1, 0, 0, 0.1, 0.5);
        assertEquals(1, t.size());
        // The thrust starts at the minimum reach of 1; at a late fraction of 0.5 the tip is at
        // 1.75, short of the full reach of 3.
        assertEquals(1.0, t.get(0).a().length(), 1e-6);
        assertEquals(1.75, t.get(0).b().length(), 1e-6);
        assertTrue(WeaponSweep.segments(Kind.THRUST, O, 0f, 0f, 3, 1, 0, 0, 0, 0.1).isEmpty());
        assertEquals(3.0, WeaponSweep.segments(Kind.PALM, O, 45f, 10f, 3, 0, 0, 0, 0, 0).get(0).b().length(), 1e-6);
    }

    @Test
    void hitsBoundsAndContact() {
        Segment through = new Segment(new Vec3(-5, 0.5, 0.5), new Vec3(5, 0.5, 0.5));
        Segment inside = new Segment(new Vec3(0.2, 0.2, 0.2), new Vec3(0.8, 0.8, 0.8));
        Segment near = new Segment(new Vec3(-5, 1.2, 0.5), new Vec3(5, 1.2, 0.5));
        AABB box = new AABB(0, 0, 0, 1, 1, 1);
        assertTrue(WeaponSweep.hits(box, 0, List.of(through)));
        assertTrue(WeaponSweep.hits(box, 0, List.of(inside)));
        assertFalse(WeaponSweep.hits(box, 0, List.of(near)));
        // The near ray passes 0.2 above the box, so only an inflation of 0.3 catches it.
        assertTrue(WeaponSweep.hits(box, 0.3, List.of(near)));
        assertFalse(WeaponSweep.hits(box, -1, List.of(near)));
        AABB b = WeaponSweep.bounds(List.of(through, near), 0.5);
        // Bounds pad the rays' extent by 0.5, giving -5 - 0.5 and 1.2 + 0.5; no rays give a
        // zero-size box.
        assertEquals(-5.5, b.minX, 1e-9);
        assertEquals(1.7, b.maxY, 1e-9);
        assertEquals(0.0, WeaponSweep.bounds(List.of(), 1).getXsize());
        // Contact is the point on the near ray above the box's middle; with no rays it is the box
        // centre.
        assertEquals(new Vec3(0.5, 1.2, 0.5), WeaponSweep.contact(box, List.of(near)));
        assertEquals(box.getCenter(), WeaponSweep.contact(box, List.of()));
    }
}
