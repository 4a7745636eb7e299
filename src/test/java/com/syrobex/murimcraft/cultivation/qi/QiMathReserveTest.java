/*
 * Checks how QiMath keeps the stored-qi reserve. Merging blends lots of the same type by mass, and
 * past the lot cap the thinnest lot is folded into its family base or into neutral. Ordering puts
 * the focus type first, then affinity, then mass. A draw takes years from lots in order, bounded
 * by the rate and by the room left, and remove subtracts what was drawn. The demonic filter
 * depends on body type and the amount of pure qi.
 */
package com.syrobex.murimcraft.cultivation.qi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.data.QiType;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** QiMath's reserve keeping: merging, folding, drawing order, draws and the demonic filter. */
class QiMathReserveTest {
    private static final QiRules R = QiRules.DEFAULT;
    /**
     * A copy of DEFAULT whose Store allows at most two lots, used to force folding.
     */
    private static final QiRules TWO_LOTS = new QiRules(new QiRules.Store(0.35f, 2f, 2, 0.02f, 10), R.refine(),
            R.ageing(), R.intake(), R.affinity(), R.strip(), R.sectTypes(), R.signatureShare(), R.incompatible(),
            R.purge(), R.clash(), R.turbulence(), R.breakthrough(), R.demonic(), R.devour(), R.signatures(),
            R.circulation());
    private static final Identifier FIRE = id("fire");
    private static final Identifier PLUM = id("plum_blossom");
    private static final Identifier PURE = id("pure");
    private static final Identifier DEMONIC = id("demonic");
    private static final Identifier NEUTRAL = id("neutral");
    /**
     * plum_blossom and pure share the PURE family, and any unlisted path maps to NEUTRAL.
     */
    private static final Function<Identifier, QiType> TYPES = i -> QiType.base(switch (i.getPath()) {
        case "fire" -> QiFamily.FIRE;
        case "plum_blossom", "pure" -> QiFamily.PURE;
        case "demonic" -> QiFamily.DEMONIC;
        default -> QiFamily.NEUTRAL;
    });

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /**
     * Builds a lot with the type, years, impurity, since tick and origin given explicitly.
     */
    private static StoredQi.Lot lot(Identifier type, float years, float impurity, long since, StoredQi.Origin o) {
        return new StoredQi.Lot(type, years, impurity, since, o);
    }

    @Test
    void sameTypeMergesByMassAndTheBiggerLotKeepsItsOrigin() {
        // Trace: years 3 + 1 = 4, impurity (3*0.2 + 1*0.6)/4 = 0.3, since (3*100 + 1*500)/4 = 200,
        // and the origin is taken from the bigger lot, PILL.
        List<StoredQi.Lot> out = QiMath.merge(R, TYPES, List.of(lot(FIRE, 3f, 0.2f, 100, StoredQi.Origin.PILL)),
                lot(FIRE, 1f, 0.6f, 500, StoredQi.Origin.KILL));
        assertEquals(1, out.size());
        assertEquals(4f, out.get(0).years());
        assertEquals(0.3f, out.get(0).impurity(), 1e-6);
        assertEquals(200, out.get(0).since());
        assertEquals(StoredQi.Origin.PILL, out.get(0).origin());
    }

    @Test
    void pastMaxLotsTheThinnestFoldsIntoItsFamilyBaseOrNeutral() {
        // At two lots, the incoming plum lot (1) is the thinnest, so it folds into the pure lot,
        // making 5.
        List<StoredQi.Lot> out = QiMath.merge(TWO_LOTS, TYPES,
                List.of(lot(FIRE, 5f, 0f, 0, StoredQi.Origin.PILL), lot(PURE, 4f, 0f, 0, StoredQi.Origin.PILL)),
                lot(PLUM, 1f, 0f, 0, StoredQi.Origin.PILL));
        assertEquals(List.of(FIRE, PURE), out.stream().map(StoredQi.Lot::type).toList());
        assertEquals(5f, out.get(1).years());
        List<StoredQi.Lot> based = QiMath.merge(TWO_LOTS, TYPES,
                List.of(lot(FIRE, 5f, 0f, 0, StoredQi.Origin.PILL), lot(PLUM, 4f, 0f, 0, StoredQi.Origin.PILL)),
                lot(PURE, 1f, 0f, 0, StoredQi.Origin.PILL));
        // a base type (pure) has no family base to fold into, so its year goes to the neutral base;
        // the neutral lot stays, so the plum lot folds next, through pure into neutral, and the cap holds
        assertFalse(based.stream().anyMatch(l -> l.type().equals(PURE)));
        // Neutral ends up with pure's 1 plus plum's 4, that is 5.
        assertEquals(5f, based.stream().filter(l -> l.type().equals(NEUTRAL)).findFirst().orElseThrow().years());
    }

    @Test
    void orderPutsFocusFirstThenAffinityThenMass() {
        StoredQi.Lot a = lot(FIRE, 1f, 0f, 0, StoredQi.Origin.PILL);
        StoredQi.Lot b = lot(PURE, 9f, 0f, 0, StoredQi.Origin.PILL);
        StoredQi.Lot c = lot(PLUM, 5f, 0f, 0, StoredQi.Origin.PILL);
        // The FIRE focus puts the smallest lot a first, and then b (9) comes before c (5) by mass
        // at equal affinity.
        assertEquals(List.of(a, b, c), QiMath.order(List.of(c, b, a), Optional.of(FIRE), l -> 1.0));
        // With no focus, c's affinity of 2 puts it first, and then b and a follow by mass.
        assertEquals(List.of(c, b, a), QiMath.order(List.of(a, b, c), Optional.empty(),
                l -> l.type().equals(PLUM) ? 2.0 : 1.0));
    }

    @Test
    void drawSpendsRateAndRoomInOrderAndRemoveTakesItFromTheReserve() {
        StoredQi.Lot a = lot(FIRE, 1f, 0f, 0, StoredQi.Origin.PILL);
        StoredQi.Lot b = lot(PURE, 9f, 0f, 0, StoredQi.Origin.PILL);
        // Gain is drawn times 0.5 times affinity 1; at rate 3, a gives 1 (gaining 0.5) and b gives
        // 2 (gaining 1), which uses up the rate before the room of 2 is reached.
        List<QiMath.Drawn> d = QiMath.draw(List.of(a, b), 3f, 2f, l -> new QiMath.Affinity(1f, "own"), 0.5f);
        assertEquals(2, d.size());
        assertEquals(1f, d.get(0).drawn());
        assertEquals(0.5f, d.get(0).gained());
        assertEquals(2f, d.get(1).drawn());
        assertEquals(1f, d.get(1).gained());
        // At rate 10, the room of 2 caps gain at 2, so 4 years are drawn from b.
        List<QiMath.Drawn> roomBound = QiMath.draw(List.of(b), 10f, 2f, l -> new QiMath.Affinity(1f, "own"), 0.5f);
        assertEquals(4f, roomBound.get(0).drawn());
        // remove subtracts each draw from its lot: a drops to 0 and stays in the list, and b drops
        // to 7.
        List<StoredQi.Lot> left = QiMath.remove(List.of(a, b), d);
        assertEquals(0f, left.get(0).years());
        assertEquals(7f, left.get(1).years());
    }

    @Test
    void demonicIsFilteredOnlyInANonDemonicBodyWithEnoughPureQi() {
        List<StoredQi.Lot> lots = List.of(lot(PURE, 8f, 0f, 0, StoredQi.Origin.PILL), lot(DEMONIC, 2f, 0f, 0, StoredQi.Origin.PILL));
        // 8 pure against 2 demonic filters in a non-demonic body; the demonic-body flag stops it,
        // and 7 pure is not enough.
        assertTrue(QiMath.filtering(R, TYPES, lots, false));
        assertFalse(QiMath.filtering(R, TYPES, lots, true));
        assertFalse(QiMath.filtering(R, TYPES, List.of(lot(PURE, 7f, 0f, 0, StoredQi.Origin.PILL),
                lot(DEMONIC, 2f, 0f, 0, StoredQi.Origin.PILL)), false));
        assertFalse(QiMath.compatible(R, QiType.base(QiFamily.PURE), QiType.base(QiFamily.DEMONIC)));
        assertTrue(QiMath.compatible(R, QiType.base(QiFamily.FIRE), QiType.base(QiFamily.FIRE)));
    }
}
