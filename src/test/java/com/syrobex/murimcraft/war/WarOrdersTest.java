/*
 * Checks order timing: judge decides whether a senior standing order countermands an incoming one,
 * due removes arrived orders from the pending list in arrival order, and enqueue keeps the list at
 * MAX_PENDING by dropping the oldest.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WarOrdersTest {

    /**
     * Builds a pending order for a sect in which only the issue and arrival ticks vary.
     */
    private static WarOrders.Pending order(String sect, long issued, long arrives) {
        return new WarOrders.Pending(sect, "p", 1, "move", 0, 0, issued, arrives);
    }

    @Test
    void aSeniorStandingOrderCountermandsJuniorsOnlyWithinTheWindow() {
        // Rank 2 under rank 3, issued at 100, is countermanded at 109 but applies from 110, so the
        // window is ten ticks; equal and higher ranks apply.
        assertEquals(WarOrders.Verdict.COUNTERMANDED, WarOrders.judge(2, 3, 100, 109));
        assertEquals(WarOrders.Verdict.APPLY, WarOrders.judge(2, 3, 100, 110));
        assertEquals(WarOrders.Verdict.APPLY, WarOrders.judge(3, 3, 100, 101));
        assertEquals(WarOrders.Verdict.APPLY, WarOrders.judge(4, 3, 100, 101));
    }

    @Test
    void dueOrdersLeaveTheQueueEarliestFirstAndTheQueueDropsItsOldestPastTheCap() {
        List<WarOrders.Pending> q = new ArrayList<>(List.of(order("b", 5, 20), order("a", 5, 20),
                order("c", 1, 30), order("d", 9, 10)));
        // Orders arriving by 20 leave the list: d at 10 first, then a and b, which tie on both
        // times and come out by sect name, while c stays.
        List<WarOrders.Pending> due = WarOrders.due(q, 20);
        assertEquals(List.of("d", "a", "b"), due.stream().map(WarOrders.Pending::sect).toList());
        assertEquals(List.of("c"), q.stream().map(WarOrders.Pending::sect).toList());
        List<WarOrders.Pending> full = new ArrayList<>();
        // The two orders over the cap push out s0 and s1.
        for (int i = 0; i < WarOrders.MAX_PENDING + 2; i++) WarOrders.enqueue(full, order("s" + i, i, i));
        assertEquals(WarOrders.MAX_PENDING, full.size());
        assertEquals("s2", full.getFirst().sect());
    }
}
