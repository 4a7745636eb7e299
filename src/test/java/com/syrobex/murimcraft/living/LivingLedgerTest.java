/*
 * Tests LivingLedger's bookkeeping without a server: lots that earn per hired hand per day,
 * thrones, breadth notes, player stalls and timed sales, agencies with contracts, and daily court
 * state. Most mutators return whether anything changed. The tests check that repeated, empty-key
 * or wrongly owned calls return false and leave state alone.
 */
package com.syrobex.murimcraft.living;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.living.LivingLedger.Kind;
import com.syrobex.murimcraft.living.LivingLedger.Lot;
import com.syrobex.murimcraft.living.LivingLedger.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class LivingLedgerTest {
    /**
     * Two fixed ids that differ only in the low bits, so every run sees the same owners.
     */
    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);

    @Test
    void lotAccruePaysEachHandPerDayAndSaturates() {
        Lot lot = new Lot("a", Kind.TEA, 3, 10, 0, 0);
        // From day 10 to day 20 with 3 hands at 50 per hand-day, the purse grows by 3 × 10 × 50 =
        // 1500 and earned advances by the 10 elapsed days.
        assertEquals(new Lot("a", Kind.TEA, 3, 20, 1500, 10), lot.accrue(20, 50));
        // Accruing to the day the lot already holds, or a lot with zero hands, returns the very
        // same instance.
        assertSame(lot, lot.accrue(10, 50));
        Lot idle = new Lot("a", Kind.TEA, 0, 10, 0, 0);
        assertSame(idle, idle.accrue(20, 50));
        // Near Integer.MAX_VALUE, purse and earned clamp instead of wrapping negative: 1000 hands
        // over about a million days at 1000 would overflow an int many times.
        Lot rich = new Lot("a", Kind.SHOP, 1000, 0, Integer.MAX_VALUE - 5, Integer.MAX_VALUE - 1);
        Lot next = rich.accrue(1_000_000L, 1000);
        assertEquals(Integer.MAX_VALUE, next.purse());
        assertEquals(Integer.MAX_VALUE, next.earned());
        // The enum parsers fall back to TEA and LEGAL for null or unknown text.
        assertEquals(Kind.TEA, Kind.parse(null));
        assertEquals(Path.LEGAL, Path.parse("odd"));
    }

    @Test
    void lotsAreBoughtOnceHiredAndCollectedByOwnerOnly() {
        LivingLedger l = new LivingLedger();
        // A lot key can be bought once only, and an empty key is refused.
        assertTrue(l.buyLot("1,2#3", A, Kind.TEA, 0));
        assertFalse(l.buyLot("1,2#3", B, Kind.TEA, 0));
        assertFalse(l.buyLot("", A, Kind.TEA, 0));
        assertTrue(l.hire("1,2#3", A, 1));
        // Hiring works once for the owner; a repeat hire or a hire by B fails.
        assertFalse(l.hire("1,2#3", A, 1));
        assertFalse(l.hire("1,2#3", B, 5));
        // The ledger-wide accrue returns true only when some lot changed, so a second call for day
        // 4 is false.
        assertTrue(l.accrue(4, 10));
        assertFalse(l.accrue(4, 10));
        assertEquals(0, l.collect("1,2#3", B));
        // Only the owner collects (one hire, 4 days at 10 = 40), and collecting empties the purse,
        // so the next collect returns 0.
        assertEquals(40, l.collect("1,2#3", A));
        assertEquals(0, l.collect("1,2#3", A));
        // The part of the key before '#' must equal the place exactly and the owner must match:
        // "1,2" finds the lot, "1" does not, nor does B.
        assertEquals(4, l.incomeDays(A.toString(), "1,2"));
        assertEquals(0, l.incomeDays(A.toString(), "1"));
        assertEquals(0, l.incomeDays(B.toString(), "1,2"));
    }

    @Test
    void thronesAreTakenOnceConqueredFromAnotherAndReleased() {
        LivingLedger l = new LivingLedger();
        // npc is true for a throne key that no player holds, and false for an empty key or once
        // the throne is taken.
        assertTrue(l.npc("c"));
        assertFalse(l.npc(""));
        // conquer needs a player holder who is someone else: it fails on an unheld throne and for
        // A against itself, then B's conquest records CONQUERED, B's name and day 9.
        assertFalse(l.conquer("c", A, "n", 5));
        assertTrue(l.take("c", A, "n", Path.USURP, 5));
        assertFalse(l.take("c", B, "n", Path.LEGAL, 5));
        assertFalse(l.npc("c"));
        assertFalse(l.conquer("c", A, "n", 5));
        assertTrue(l.conquer("c", B, "m", 9));
        assertEquals(new LivingLedger.Throne(B.toString(), "m", Path.CONQUERED, 9), l.throne("c"));
        // postpone moves the defend day only while the throne is held; after release it returns
        // false.
        assertTrue(l.postpone("c", 20));
        assertEquals(20, l.throne("c").defend());
        assertTrue(l.release("c"));
        assertFalse(l.postpone("c", 30));
    }

    @Test
    void breadthNotesReportOnlyRealChanges() {
        LivingLedger l = new LivingLedger();
        // Each note returns true only when it changes A's breadth for c, and an empty guild or
        // elders key is refused.
        assertTrue(l.noteJob(A, "c", JobKind.COOK));
        assertFalse(l.noteJob(A, "c", JobKind.COOK));
        assertTrue(l.noteGuild(A, "c", "g"));
        assertFalse(l.noteGuild(A, "c", "g"));
        assertFalse(l.noteGuild(A, "c", ""));
        assertTrue(l.noteThreat(A, "c"));
        assertFalse(l.noteThreat(A, "c"));
        assertFalse(l.noteElders(A, ""));
        // The threat note sets the first flag and elders stays false; a place with no notes has
        // zero job bits.
        assertEquals(new LivingLedger.Breadth(LordSeat.bit(JobKind.COOK), List.of("g"), true, false), l.breadth(A, "c"));
        assertEquals(0, l.breadth(A, "d").jobs());
    }

    @Test
    void stallStocksOneItemUpToShelfLimitAndSellsToOthersOnly() {
        LivingLedger l = new LivingLedger();
        assertTrue(l.placeStall("s", A, 0));
        assertFalse(l.placeStall("s", B, 0));
        // The shelf holds at most 999: 990 fit, a different item or a non-owner adds 0, and 20
        // more rice add only the 9 that fit.
        assertEquals(990, l.stock("s", A, "rice", 990));
        assertEquals(0, l.stock("s", A, "tea", 5));
        assertEquals(0, l.stock("s", B, "rice", 5));
        assertEquals(9, l.stock("s", A, "rice", 20));
        // buy returns −1 until a positive price is set and always for the owner; a sale returns
        // the price and leaves 998.
        assertEquals(-1, l.buy("s", B));
        assertFalse(l.price("s", A, 0));
        assertTrue(l.price("s", A, 12));
        assertEquals(-1, l.buy("s", A));
        assertEquals(12, l.buy("s", B));
        assertEquals(998, l.stall("s").count());
        assertEquals(12, l.collectStall("s", A));
        assertEquals(0, l.collectStall("s", A));
    }

    @Test
    void periodicSaleNeedsDueStallAndQuoteAtOrAbovePrice() {
        LivingLedger l = new LivingLedger();
        l.placeStall("s", A, 0);
        l.stock("s", A, "rice", 5);
        l.price("s", A, 12);
        // A zero interval, or time 99 short of the 100 interval, does nothing. At 100 the stall is
        // due, so the call returns true and stamps tick 100 even though a quote of 11 is below the
        // price of 12 and nothing sells.
        assertFalse(l.sell(100, 0, (k, p) -> 99));
        assertFalse(l.sell(99, 100, (k, p) -> 99));
        assertTrue(l.sell(100, 100, (k, p) -> 11));
        assertEquals(5, l.stall("s").count());
        assertEquals(100, l.stall("s").tick());
        // At 200 the stall is due again and a quote of 12 meets the price, so one rice sells and
        // 12 goes to the purse.
        assertTrue(l.sell(200, 100, (k, p) -> 12));
        assertEquals(4, l.stall("s").count());
        assertEquals(12, l.stall("s").purse());
    }

    @Test
    void agencyAndContractRules() {
        LivingLedger l = new LivingLedger();
        // praise needs an agency, each owner founds at most one, and praise adds 1 reputation.
        assertFalse(l.praise(A));
        assertTrue(l.foundAgency(A, "Blue", 3));
        assertFalse(l.foundAgency(A, "Red", 3));
        assertTrue(l.praise(A));
        assertEquals(1, l.agency(A).reputation());
        // A contract needs two different endpoints and a non-empty third field, an owner holds one
        // at a time, and clearContract returns it and leaves none.
        assertFalse(l.takeContract(A, "x", "x", "r"));
        assertFalse(l.takeContract(A, "x", "y", ""));
        assertTrue(l.takeContract(A, "x", "y", "r"));
        assertFalse(l.takeContract(A, "y", "z", "r"));
        assertEquals(new LivingLedger.Contract("x", "y", "r"), l.clearContract(A));
        assertNull(l.contract(A));
    }

    @Test
    void courtHandsResetDailyAndPassesHoldForTheirDayOnly() {
        LivingLedger l = new LivingLedger();
        // Before any ensureCourt there is no court hand to fell. ensureCourt(5, 1, 0) gives one
        // hand, which a single fall uses up; repeating the same day changes nothing.
        assertFalse(l.courtFell(true));
        assertTrue(l.ensureCourt(5, 1, 0));
        assertTrue(l.courtFell(true));
        assertFalse(l.courtFell(true));
        assertFalse(l.courtFell(false));
        assertFalse(l.ensureCourt(5, 1, 0));
        assertEquals(0, l.courtGuards());
        // A new day resets the court, here with 2 guards.
        assertTrue(l.ensureCourt(6, 2, 2));
        assertEquals(2, l.courtGuards());
        // A pass is granted once per player and day, holds only for that day, and a null player
        // never has one.
        assertTrue(l.grantPass(A, 6));
        assertFalse(l.grantPass(A, 6));
        assertTrue(l.hasPass(A, 6));
        assertFalse(l.hasPass(A, 7));
        assertFalse(l.hasPass(null, 6));
    }
}
