/*
 * Pins ColumnBudget's line fitting, scroll clamping and block heights.
 */
package com.syrobex.murimcraft.client.introspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColumnBudgetTest {

    @Test
    void linesThatFitAndScrollClamp() {
        // 35 pixels at 10 per line fit 3 whole lines, while no space or a zero line height fits
        // none.
        assertEquals(3, ColumnBudget.linesThatFit(0, 35, 10));
        assertEquals(0, ColumnBudget.linesThatFit(10, 10, 10));
        assertEquals(0, ColumnBudget.linesThatFit(0, 35, 0));
        assertEquals(0, ColumnBudget.clampScroll(-3, 10, 4));
        // The scroll ceiling is total minus visible, 10 − 4 = 6, and 0 when everything fits; a
        // negative visible count gives a ceiling of 10 here.
        assertEquals(6, ColumnBudget.clampScroll(9, 10, 4));
        assertEquals(0, ColumnBudget.clampScroll(2, 3, 4));
        assertEquals(10, ColumnBudget.clampScroll(12, 10, -1));
    }

    @Test
    void blockHeightsAndOffsets() {
        assertEquals(14, ColumnBudget.conditionHeight(0, false, 5));
        assertEquals(14 + 20 + 18 + 10, ColumnBudget.conditionHeight(2, true, 0));
        assertEquals(ColumnBudget.sourcesTop(0, 1), ColumnBudget.sourcesTop(0, 0));
        assertEquals(100 + ColumnBudget.CONTENT_TOP + ColumnBudget.METHOD + 32, ColumnBudget.sourcesTop(100, 3));
        assertEquals(100 + 186, ColumnBudget.contentLimit(100));
    }
}
