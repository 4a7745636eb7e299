/*
 * Tests the per-section tick timer. open stamps a start, close adds the elapsed time to a section,
 * and endServerTick pushes every section's totals for that tick into its stats. Calls from threads
 * other than the server's are not recorded. reset clears the counted ticks.
 */
package com.syrobex.murimcraft.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TickTimingsTest {

    @Test
    void onlyTheServerThreadRecordsAndEveryTickPushesEverySection() throws InterruptedException {
        TickTimings.reset();
        TickTimings.beginServerTick();
        TickTimings.close(Section.MASS, TickTimings.open());
        TickTimings.close(Section.MASS, TickTimings.open());
        // This other thread's ROADS timing and its endServerTick are both ignored, so no tick is
        // counted yet.
        Thread other = new Thread(() -> {
            TickTimings.close(Section.ROADS, TickTimings.open());
            TickTimings.endServerTick();
        });
        other.start();
        other.join();
        assertEquals(0, TickTimings.recordedTicks());
        TickTimings.endServerTick();
        assertEquals(1, TickTimings.recordedTicks());
        assertEquals(2, TickTimings.stats(Section.MASS).calls());
        // MASS saw two calls. ROADS had none but still got one sample, because each tick pushes
        // every section.
        assertEquals(0, TickTimings.stats(Section.ROADS).calls());
        assertEquals(1, TickTimings.stats(Section.ROADS).samples());
        // a future "opened" stamp clamps to zero
        TickTimings.close(Section.CITIES, System.nanoTime() + 1_000_000_000L);
        TickTimings.endServerTick();
        assertEquals(0, TickTimings.stats(Section.CITIES).maxNanos());
        assertTrue(TickTimings.stats(Section.CITIES).calls() == 1);
        TickTimings.reset();
        assertEquals(0, TickTimings.recordedTicks());
        // byId matches the lowercase id exactly, not the enum constant's name.
        assertEquals(Section.REALM_AI, Section.byId("realmai"));
        assertNull(Section.byId("REALM_AI"));
    }
}
