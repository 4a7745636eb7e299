/*
 * Checks LordSeat.gaps, which compares a player's Merit with the seat's Bars and lists each unmet
 * bar as a Gap, in enum order, or nothing when every bar is met.
 */
package com.syrobex.murimcraft.living;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.living.LordSeat.Bars;
import com.syrobex.murimcraft.living.LordSeat.Gap;
import com.syrobex.murimcraft.living.LordSeat.Merit;
import java.util.List;
import org.junit.jupiter.api.Test;

class LordSeatTest {
    /**
     * The jobs bar asks for the guard and cook bits; Merit holding all 31 bits still passes, so
     * extra jobs never count against it.
     */
    private static final int GUARD_COOK = LordSeat.bit(JobKind.GUARD) | LordSeat.bit(JobKind.COOK);
    private static final Bars BARS = new Bars(10, 2, 5, GUARD_COOK, 1, 4);

    @Test
    void seatOpensWhenEveryBarIsMetAndExtraJobBitsDoNotMatter() {
        assertEquals(List.of(), LordSeat.gaps(new Merit(10, 2, 5, LordSeat.JOBS, 1, true, true, 4), BARS));
        assertEquals(31, LordSeat.JOBS);
    }

    @Test
    void gapsListEveryShortfallInEnumOrder() {
        assertEquals(List.of(Gap.values()),
                LordSeat.gaps(new Merit(9, 1, 4, LordSeat.bit(JobKind.GUARD) | LordSeat.bit(JobKind.TEA), 0, false, false, 3), BARS));
        // Holding cook but not guard, and elders false, gives exactly JOBS and ELDERS.
        assertEquals(List.of(Gap.JOBS, Gap.ELDERS),
                LordSeat.gaps(new Merit(10, 2, 5, LordSeat.bit(JobKind.COOK), 1, true, false, 4), BARS));
    }
}
