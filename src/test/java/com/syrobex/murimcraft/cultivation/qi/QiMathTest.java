/*
 * Unit tests pin the plain arithmetic of QiMath against QiRules.DEFAULT and one fixed five-element
 * table. They cover which relation two qi types get, the insult test, carried impurity, capacity,
 * refining, burning, overflow leak, proportional shrinking of stored lots and their ageing. Each
 * expected value is written as the product of its factors, so a changed default shows which factor
 * moved. The static table, rules and identifier are only read, so the tests share no mutable
 * state.
 */
package com.syrobex.murimcraft.cultivation.qi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.qi.QiMath.Relation;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.ElementTable.Element;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.data.QiType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class QiMathTest {
    /**
     * WOOD comes right before FIRE in the first order, and WATER right before FIRE in the second.
     * The FEEDS/FED and CLASH/CLASHED cases below are checked against exactly this table.
     */
    private static final ElementTable TABLE = new ElementTable(
            List.of(Element.WOOD, Element.FIRE, Element.EARTH, Element.METAL, Element.WATER),
            List.of(Element.WOOD, Element.EARTH, Element.WATER, Element.FIRE, Element.METAL),
            2f, 0.9f, Map.of(), Map.of());
    private static final QiRules R = QiRules.DEFAULT;
    private static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "fire");

    private static QiType t(QiFamily f) {
        return QiType.base(f);
    }

    /**
     * Fixes the first flag at false. Only the opening case below sets it true, and that turns even
     * DEMONIC against PURE into HARMONY.
     */
    private static Relation rel(QiType a, QiType b, boolean demonicBody) {
        return QiMath.relation(a, b, false, TABLE, demonicBody);
    }

    /**
     * The cases run from the rule tried first to the fallback, so pairs that several rules could
     * match show which rule wins.
     */
    @Test
    void relationRulesApplyInOrder() {
        assertEquals(Relation.HARMONY, QiMath.relation(t(QiFamily.DEMONIC), t(QiFamily.PURE), true, TABLE, false));
        assertEquals(Relation.HARMONY, rel(t(QiFamily.FIRE), t(QiFamily.FIRE), false));
        assertEquals(Relation.HARMONY, rel(t(QiFamily.NEUTRAL), t(QiFamily.DEMONIC), false));
        // The sixth argument set true makes this DEMONIC type meet PURE in HARMONY, while plain
        // PURE against DEMONIC below is OPPOSED.
        QiType harmonising = new QiType(QiFamily.DEMONIC, Optional.empty(), Optional.empty(), 0, 1f, true, Optional.empty());
        assertEquals(Relation.HARMONY, rel(harmonising, t(QiFamily.PURE), false));
        assertEquals(Relation.OPPOSED, rel(t(QiFamily.PURE), t(QiFamily.DEMONIC), false));
        assertEquals(Relation.PREY, rel(t(QiFamily.DEMONIC), t(QiFamily.FIRE), true));
        assertEquals(Relation.FOUL, rel(t(QiFamily.FIRE), t(QiFamily.DEMONIC), false));
        assertEquals(Relation.CLEANSED, rel(t(QiFamily.POISON), t(QiFamily.PURE), false));
        assertEquals(Relation.CORRODES, rel(t(QiFamily.WATER), t(QiFamily.POISON), false));
        // Each of these pairs is asymmetric: swapping the arguments gives the passive form, FED or
        // CLASHED.
        assertEquals(Relation.FEEDS, rel(t(QiFamily.WOOD), t(QiFamily.FIRE), false));
        assertEquals(Relation.FED, rel(t(QiFamily.FIRE), t(QiFamily.WOOD), false));
        assertEquals(Relation.CLASH, rel(t(QiFamily.WATER), t(QiFamily.FIRE), false));
        assertEquals(Relation.CLASHED, rel(t(QiFamily.FIRE), t(QiFamily.WATER), false));
        // PURE against a plain element matches no earlier rule and falls through to HARMONY.
        assertEquals(Relation.HARMONY, rel(t(QiFamily.PURE), t(QiFamily.WATER), false));
        assertTrue(Relation.OPPOSED.fights());
        assertFalse(Relation.FEEDS.fights());
    }

    /**
     * The second mass must be at least twice a controller above zero. So 10 against 5 passes, 9.9
     * fails, and 10 against 0 fails.
     */
    @Test
    void insultNeedsTwiceTheMassOfALiveController() {
        assertTrue(QiMath.insult(5f, 10f));
        assertFalse(QiMath.insult(5f, 9.9f));
        assertFalse(QiMath.insult(0f, 10f));
    }

    @Test
    void storeRefineBurnAndLeak() {
        // With impurity 0.5, a family match keeps 0.75 of it (0.375), an own match 0.6 (0.3), and
        // any other key all of it.
        assertEquals(0.375f, QiMath.carriedImpurity(R, 0.5f, "family"), 1e-6);
        assertEquals(0.5f, QiMath.carriedImpurity(R, 0.5f, "other"), 1e-6);
        assertEquals(0.3f, QiMath.carriedImpurity(R, 0.5f, "own"), 1e-6);
        // Capacity is 0.35 × 100 × 2 = 70, and a negative first argument clamps to 0.
        assertEquals(0.35f * 100f * 2f, QiMath.capacity(R, 100f, 2f), 1e-4);
        assertEquals(0f, QiMath.capacity(R, -100f, 2f));
        // The rate is 0.12 × 100 / 10 × 1.5 = 1.8. A zero divisor gives 12, the same as dividing
        // by 1.
        assertEquals(0.12f * 100f / 10f * 1.5f, QiMath.refineRate(R, 100f, 10, 1.5f, 1f), 1e-5);
        assertEquals(12f, QiMath.refineRate(R, 100f, 0, 1f, 1f), 1e-5);
        // Burning starts at twice capacity: 20 over 10 burns, 19.9 does not, and zero capacity
        // never burns.
        assertTrue(QiMath.burning(R, 20f, 10f));
        assertFalse(QiMath.burning(R, 19.9f, 10f));
        assertFalse(QiMath.burning(R, 5f, 0f));
        // Only the excess leaks: (15 − 10) × 0.02 = 0.1, and nothing while under capacity.
        assertEquals(0.02f * 5f, QiMath.overflowLeak(R, 15f, 10f), 1e-6);
        assertEquals(0f, QiMath.overflowLeak(R, 5f, 10f));
    }

    @Test
    void shrinkRemovesProportionallyAndNeverBelowZero() {
        List<StoredQi.Lot> lots = List.of(new StoredQi.Lot(ID, 4f, 0f, 0, StoredQi.Origin.PILL),
                new StoredQi.Lot(ID, 8f, 0f, 0, StoredQi.Origin.PILL));
        // The lots hold 12 years in total, so removing 3 scales each by 9/12: 4 becomes 3 and 8
        // becomes 6.
        List<StoredQi.Lot> out = QiMath.shrink(lots, 3f);
        assertEquals(3f, out.get(0).years(), 1e-5);
        assertEquals(6f, out.get(1).years(), 1e-5);
        // Removing more than the 12 held floors each lot at 0. Removing nothing returns the same
        // list instance.
        assertEquals(0f, QiMath.shrink(lots, 50f).get(1).years());
        assertSame(lots, QiMath.shrink(lots, 0f));
    }

    @Test
    void ageingStartsAfterTheFreshWindowAndSplitsLossIntoResentment() {
        QiType fire = t(QiFamily.FIRE);
        StoredQi.Lot pill = new StoredQi.Lot(ID, 10f, 0f, 0, StoredQi.Origin.PILL);
        // A fire pill stays fresh for 30 minutes, and stale turns true exactly at the window's
        // end.
        long fresh = 30 * QiMath.MINUTE;
        assertFalse(QiMath.stale(R, fire, pill, fresh - 1));
        assertTrue(QiMath.stale(R, fire, pill, fresh));
        assertEquals(10f, QiMath.freshLeft(R, fire, pill, 20 * QiMath.MINUTE), 1e-4);
        assertSame(pill, QiMath.age(R, fire, pill, 0, fresh, true).lot());
        QiMath.Aged aged = QiMath.age(R, fire, pill, 0, fresh + 10 * QiMath.MINUTE, true);
        // Ten minutes past the window a pill keeps 0.97 per minute, 10 × 0.97^10 ≈ 7.37 years, and
        // gains 0.2 impurity but no resentment.
        assertEquals(10f * Math.pow(0.97, 10), aged.lot().years(), 1e-4);
        assertEquals(0.2f, aged.lot().impurity(), 1e-5);
        assertEquals(0f, aged.resentful());
        StoredQi.Lot kill = new StoredQi.Lot(ID, 10f, 0f, 0, StoredQi.Origin.KILL);
        // One minute past its window, a kill lot keeps 9.5 years. Resentment takes 0.02 of each
        // 0.05 lost, so 0.5 × 0.4 = 0.2; with the last flag false there is none.
        QiMath.Aged sour = QiMath.age(R, fire, kill, 0, 5 * QiMath.MINUTE + QiMath.MINUTE, true);
        float lost = 10f - sour.lot().years();
        assertEquals(10f * 0.95f, sour.lot().years(), 1e-4);
        assertEquals(lost * 0.02f / 0.05f, sour.resentful(), 1e-5);
        assertEquals(0f, QiMath.age(R, fire, kill, 0, 6 * QiMath.MINUTE, false).resentful());
    }
}
