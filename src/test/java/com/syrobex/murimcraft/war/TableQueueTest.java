/*
 * Exercises the per-unit order queue: an idle unit with nothing queued runs a step at once,
 * otherwise steps queue first-in first-out up to MAX_STEPS, and following units form a separate
 * set of hunters. A queue that drains is dropped from the unit list, and loading saved queues
 * trims each to the cap and skips empty ones.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TableQueueTest {

    /**
     * Builds a move step that differs only in x, so each assertion can tell steps apart by their
     * x.
     */
    private static TableQueue.Step step(int x) {
        return new TableQueue.Step("move", x, 0, "p", 1, false);
    }

    @Test
    void anIdleUnitRunsAtOnceOthersQueueUpToTheLimit() {
        TableQueue q = new TableQueue();
        assertEquals(TableQueue.Add.NOW, q.add("u", step(0), true));
        // A NOW step is handed back to run and is not stored.
        assertTrue(q.isEmpty());
        assertEquals(TableQueue.Add.QUEUED, q.add("u", step(1), false));
        // Once a queue exists the idle flag no longer lets a step jump it, so order is kept.
        assertEquals(TableQueue.Add.QUEUED, q.add("u", step(2), true));
        // Steps 1 and 2 are already queued, so adding 3 through MAX_STEPS brings the queue to
        // exactly MAX_STEPS and the next add is refused.
        for (int i = 3; i <= TableQueue.MAX_STEPS; i++) q.add("u", step(i), false);
        assertEquals(TableQueue.Add.FULL, q.add("u", step(9), false));
        // next pops the head, which is still step 1.
        assertEquals(1, q.next("u").x());
        // a following unit queues even when idle
        q.follow("h", step(7));
        assertEquals(TableQueue.Add.QUEUED, q.add("h", step(8), true));
        // Units are listed in the order they first gained a queue.
        assertEquals(List.of("u", "h"), q.units());
        assertEquals(List.of("h"), q.hunters());
    }

    @Test
    void drainedQueuesDisappearAndLoadingCapsEachQueue() {
        TableQueue q = new TableQueue();
        q.add("u", step(1), false);
        assertEquals(1, q.next("u").x());
        assertNull(q.next("u"));
        assertEquals(List.of(), q.units());
        // Six saved steps for a are trimmed to MAX_STEPS, the empty list for b leaves b out of
        // units(), and c gets a follow step.
        q.load(Map.of("a", List.of(step(1), step(2), step(3), step(4), step(5), step(6)), "b", List.of()),
                Map.of("c", step(9)));
        assertEquals(TableQueue.MAX_STEPS, q.steps("a").size());
        assertEquals(List.of("a"), q.units());
        assertEquals(9, q.following("c").x());
        q.clear("c");
        assertNull(q.following("c"));
        // at replaces x and z, and the six-argument constructor gives the seventh component an
        // empty string.
        assertEquals(new TableQueue.Step("move", 5, 6, "p", 1, false, ""), step(0).at(5, 6));
    }
}
