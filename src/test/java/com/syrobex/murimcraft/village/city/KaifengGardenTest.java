/*
 * Builds one fixed KaifengGarden and probes its queries per column: water for pond cells, shore
 * for the rim, walk for the distance to a path, and rock for rockery height.
 */
package com.syrobex.murimcraft.village.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class KaifengGardenTest {

    /** A pond centred at (20, 20), an islet at (26, 20), a walk along z = 5 and a rockery at (35, 35). */
    private static KaifengGarden garden() {
        // 40 by 40 bounds, a radius-10 pond lobe, an islet of radius 2, one walk from (0, 5) to
        // (40, 5), a rockery and a predicate that accepts every column.
        return new KaifengGarden(0, 0, 40, 40,
                List.of(new KaifengGarden.Lobe(20, 20, 10, 10)),
                List.of(new KaifengGarden.Lobe(26, 20, 2, 2)),
                List.of(new int[]{0, 5, 40, 5}),
                List.of(), List.of(new KaifengGarden.Rockery(35, 35, 4, 4, 6)), List.of(), (x, z) -> true);
    }

    @Test
    void thePondFillsItsLobeButNotItsIsletsAndStopsBeforeTheRim() {
        KaifengGarden g = garden();
        assertTrue(g.water(20, 20));
        assertFalse(g.water(26, 20));
        // (20, 33) lies past the lobe's reach and (-1, 20) outside the bounds, so both are dry.
        assertFalse(g.water(20, 33));
        assertFalse(g.water(-1, 20));
        // Stepping along x 20 from the centre finds the first dry cell. Its shore is 1, while (20,
        // 38) further out is 0.
        int edge = 20;
        while (g.water(20, edge)) edge++;
        assertEquals(1, g.shore(20, edge));
        assertEquals(0, g.shore(20, 38));
    }

    @Test
    void walksAreMeasuredInTenthsAndKeepWaterAndRockAway() {
        KaifengGarden g = garden();
        // On the walk line walk reads 0, two blocks off it reads 2, and beyond the walk's reach or
        // end it reads 99.
        assertEquals(0.0, g.walk(10, 5));
        assertEquals(2.0, g.walk(10, 7));
        assertEquals(99.0, g.walk(10, 30));
        assertEquals(99.0, g.walk(50, 5));
        assertTrue(g.rock(35, 35) > 0);
        assertEquals(0, g.rock(35, 20));
        // A walk through the pond's centre keeps water off its own cells, while water remains five
        // blocks away.
        KaifengGarden crossed = new KaifengGarden(0, 0, 40, 40, List.of(new KaifengGarden.Lobe(20, 20, 10, 10)), List.of(),
                List.of(new int[]{0, 20, 40, 20}), List.of(), List.of(), List.of(), (x, z) -> true);
        assertFalse(crossed.water(20, 20));
        assertTrue(crossed.water(20, 25));
    }
}
