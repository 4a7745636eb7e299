/*
 * Tests the clock arithmetic of CityHours against one set of hours on a 24000-tick day. night,
 * day, shift, intoShift and signal all measure from the bell and the drum. curfew and nightMarket
 * then split the night by whether a city is walled.
 */
package com.syrobex.murimcraft.village.city.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.village.city.CityDistrict;
import com.syrobex.murimcraft.village.city.life.CityHours.Signal;

import org.junit.jupiter.api.Test;

class CityHoursTest {
    /** Bell at dawn (23000), drum at dusk (12500), night market until 18000. */
    private static final LifeRules.Hours H = new LifeRules.Hours(23000, 12500, 18000);

    @Test
    void nightRunsFromTheDrumToTheBellAndTheDayWrapsTheClock() {
        // Times wrap modulo 24000 into 0..23999: 24100 acts as 100, -2000 as 22000 (night), and
        // tod(-1) gives 23999.
        assertFalse(CityHours.night(H, 12499));
        assertTrue(CityHours.night(H, 12500));
        assertFalse(CityHours.night(H, 24000 + 100));
        assertTrue(CityHours.night(H, 22999));
        assertFalse(CityHours.night(H, 23000));
        assertTrue(CityHours.night(H, -2000));
        assertEquals(23999, CityHours.tod(-1));
    }

    @Test
    void theCityDayStartsAtTheBellAndEachBellAndDrumOpenAShift() {
        // The day index changes at the bell, not at tick 0. 23000 through 46999 is day 0, and tick
        // 100 still belongs to day -1.
        assertEquals(0, CityHours.day(H, 23000));
        assertEquals(0, CityHours.day(H, 24000 + 22999));
        assertEquals(1, CityHours.day(H, 24000 + 23000));
        assertEquals(-1, CityHours.day(H, 100));
        // A shift opens at each bell and drum: the bell at 23000 opens shift 0, the drum at 36500
        // shift 1 and the bell at 47000 shift 2.
        assertEquals(0, CityHours.shift(H, 23000));
        assertEquals(1, CityHours.shift(H, 24000 + 12500));
        assertEquals(2, CityHours.shift(H, 24000 + 23000));
        // intoShift counts ticks since the last bell or drum: 24100 is 1100 after the bell at
        // 23000, 13000 is 500 after the drum, and 23500 is 500 after the bell.
        assertEquals(1100, CityHours.intoShift(H, 24000 + 100));
        assertEquals(500, CityHours.intoShift(H, 13000));
        assertEquals(500, CityHours.intoShift(H, 23500));
    }

    @Test
    void walledCitiesKeepCurfewAndOpenOnesANightMarket() {
        // Curfew needs both a walled city and night; 6000 is day.
        assertTrue(CityHours.curfew(H, true, 13000));
        assertFalse(CityHours.curfew(H, false, 13000));
        assertFalse(CityHours.curfew(H, true, 6000));
        // The night market needs an open city and a time from the drum up to, but not including,
        // 18000.
        assertTrue(CityHours.nightMarket(H, false, 13000));
        assertFalse(CityHours.nightMarket(H, false, 18000));
        assertFalse(CityHours.nightMarket(H, true, 13000));
        assertFalse(CityHours.nightMarket(H, false, 6000));
    }

    @Test
    void signalReportsTheLatestBellOrDrumCrossed() {
        // A bell or drum counts as crossed when it lies after the first time and at or before the
        // second, so 12499 to 12500 catches the drum and 12500 to 12600 does not.
        assertEquals(Signal.DRUM, CityHours.signal(H, 12499, 12500));
        assertEquals(Signal.NONE, CityHours.signal(H, 12500, 12600));
        // When both are crossed, the later one wins: 12000 to 23500 ends with the bell, and 22000
        // to 37000 ends with the drum at 36500.
        assertEquals(Signal.BELL, CityHours.signal(H, 22000, 23001));
        assertEquals(Signal.BELL, CityHours.signal(H, 12000, 23500));
        assertEquals(Signal.DRUM, CityHours.signal(H, 22000, 24000 + 13000));
        assertEquals(Signal.NONE, CityHours.signal(H, 500, 500));
    }

    @Test
    void curfewGroundAndTrespassSpareInnsAndOpenDistricts() {
        // ENTERTAINMENT and a null district are free of curfew.
        assertTrue(CityHours.curfewGround(CityDistrict.MARKET));
        assertFalse(CityHours.curfewGround(CityDistrict.ENTERTAINMENT));
        assertFalse(CityHours.curfewGround(null));
        // Trespass applies to a NOBLE lot only when the second argument is false, and never to
        // MARKET.
        assertTrue(CityHours.trespassLot(CityDistrict.NOBLE, false));
        assertFalse(CityHours.trespassLot(CityDistrict.NOBLE, true));
        assertFalse(CityHours.trespassLot(CityDistrict.MARKET, false));
    }
}
