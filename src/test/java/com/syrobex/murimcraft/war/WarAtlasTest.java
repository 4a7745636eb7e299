/*
 * Checks the atlas of sampled map columns: put stores its own copy, and reports a change and bumps
 * the revision only when the stride or bytes differ. Each change is queued as dirty until
 * drainDirty hands it out in batches. A snapshot carries samples and revision but not the dirty
 * queue, and strideAt samples more finely closer to a front.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class WarAtlasTest {

    @Test
    void onlyChangedSamplesBumpTheRevisionAndQueueForTheDrain() {
        WarAtlas a = new WarAtlas();
        byte[] cols = {1, 2, 3};
        // Changing the caller's array after put leaves the stored column at 1.
        assertTrue(a.put(-1, 5, 2, cols));
        cols[0] = 9;
        assertEquals(1, a.get(-1, 5).columns()[0]);
        // Identical bytes at the same stride are no change, while a new stride alone is one, so
        // three true puts give revision 3.
        assertFalse(a.put(-1, 5, 2, new byte[]{1, 2, 3}));
        assertTrue(a.put(-1, 5, 4, new byte[]{1, 2, 3}));
        assertTrue(a.put(0, 0, 1, new byte[]{7}));
        assertEquals(3, a.revision());
        // Each of the three changes was queued, so a limit of 2 hands out two, the next call the
        // third, then nothing.
        assertEquals(2, a.drainDirty(2).size());
        assertEquals(1, a.drainDirty(5).size());
        assertEquals(List.of(), a.drainDirty(5));
        WarAtlas b = new WarAtlas();
        // The loaded copy keeps the revision and samples but starts with nothing dirty.
        b.load(a.snapshot());
        assertEquals(3, b.revision());
        assertTrue(b.has(-1, 5));
        assertEquals(List.of(), b.drainDirty(9));
        // The rectangle covers the (-1,5) sample but not (0,0).
        assertEquals(1, b.in(new WarSurface.Rect(-1, 5, 0, 6)).size());
    }

    @Test
    void strideFollowsTheDistanceToTheFrontsAndIsCoarsestOutside() {
        Identifier sect = Identifier.fromNamespaceAndPath("murimcraft", "a");
        // A single front at (0,0) is the only reference point for the strides below.
        WarState state = new WarState(0, 0, 1, Map.of(), Map.of(), List.of(), Map.of(),
                List.of(new WarState.Front(0, 0, sect, true, "a")), Map.of());
        WarAtlas a = new WarAtlas();
        // Distance 1 gives stride 1, 10 gives 2, and 20 or more the coarsest stride 4; with no
        // front at all everything is sampled at 4.
        assertEquals(1, a.strideAt(state, 1, 1));
        assertEquals(2, a.strideAt(state, 10, 1));
        assertEquals(4, a.strideAt(state, 20, 1));
        assertEquals(4, a.strideAt(state, 500, 1));
        assertEquals(4, a.strideAt(WarState.EMPTY, 1, 1));
    }
}
