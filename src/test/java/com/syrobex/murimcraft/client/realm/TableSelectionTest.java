/*
 * Unit tests for the table's selection model. They cover plain and additive clicks, box selection
 * over picked points, numbered groups with timed recall, pruning by a predicate, and loading saved
 * groups.
 */
package com.syrobex.murimcraft.client.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.realm.TableSelection.Pick;
import com.syrobex.murimcraft.client.realm.TableSelection.Recall;
import java.util.List;
import org.junit.jupiter.api.Test;

class TableSelectionTest {

    @Test
    void clickReplacesOrTogglesAndBoxCatchesDistinctKeysInside() {
        TableSelection s = new TableSelection();
        s.click("a", false);
        s.click("b", true);
        // An additive click on a key that is already selected removes it, so a, then b, then a
        // again leaves only b. A plain click then replaces everything with c.
        s.click("a", true);
        assertEquals(List.of("b"), s.selected());
        s.click("c", false);
        assertEquals(List.of("c"), s.selected());
        List<Pick> picks = List.of(new Pick("x", 5, 5), new Pick("x", 6, 6), new Pick("y", 10, 0), new Pick("z", 11, 0));
        // The box from (10,10) to (0,0) takes x once, even though x is picked twice, and takes y
        // at (10,0). It misses z at x 11, so it reports 2 and, being additive, keeps c.
        assertEquals(2, s.box(picks, 10, 10, 0, 0, true));
        assertEquals(List.of("c", "x", "y"), s.selected());
        // A zero-size box at (11,0) still catches z on its edge, and without the additive flag it
        // replaces the selection.
        assertEquals(1, s.box(picks, 11, 0, 11, 0, false));
        assertEquals(List.of("z"), s.selected());
    }

    @Test
    void groupsAssignRecallDoubleTapAndRetainOnlyTheLiving() {
        TableSelection s = new TableSelection();
        s.click("a", false);
        s.click("b", true);
        s.assign(3);
        s.assign(10);
        s.clear();
        assertEquals(Recall.EMPTY, s.recall(1, 0, false));
        // Group 3 is recalled three times: the one at 1000 selects, the one at 1400 centres, and
        // the one at 1801 selects again. Group 1 was never assigned, so recalling it is EMPTY.
        assertEquals(Recall.SELECT, s.recall(3, 1000, false));
        assertEquals(Recall.CENTRE, s.recall(3, 1400, false));
        assertEquals(Recall.SELECT, s.recall(3, 1801, false));
        assertEquals(3, s.groupOf("b"));
        // A key in no group reports 0.
        assertEquals(0, s.groupOf("q"));
        // retain returns true only when it removed something. Dropping a leaves group 3 as just b,
        // and a predicate that keeps everything returns false.
        assertTrue(s.retain(k -> !k.equals("a")));
        assertEquals(List.of("b"), s.group(3));
        assertFalse(s.retain(k -> true));
        // load replaces the groups: the single list becomes group 1 and group 3 is left empty.
        s.load(List.of(List.of("k")));
        assertEquals(List.of("k"), s.group(1));
        assertEquals(List.of(), s.group(3));
    }
}
