/*
 * Runs QiMath's pure functions at QiRules.DEFAULT against a fixed five-element table: one clash
 * second between stored lots, corruption into a host type, demonic filtering and the turbulence
 * formulas. TYPES maps an identifier to a base QiType by its path. moon_lotus and pure both map to
 * PURE, and any other path must be a QiFamily constant name, or valueOf throws. Every expected
 * number is a trace through the default rules, so changing those rules means working the numbers
 * out again.
 */
package com.syrobex.murimcraft.cultivation.qi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.ElementTable.Element;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.data.QiType;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** QiMath's clash second, corruption, filtering and turbulence penalty, at the default rules. */
class QiMathClashTest {
    private static final QiRules R = QiRules.DEFAULT;
    /**
     * The two lists follow the generating and the overcoming cycles of the five phases, which is
     * why wood feeds fire and water controls fire in the tests below.
     */
    private static final ElementTable TABLE = new ElementTable(
            List.of(Element.WOOD, Element.FIRE, Element.EARTH, Element.METAL, Element.WATER),
            List.of(Element.WOOD, Element.EARTH, Element.WATER, Element.FIRE, Element.METAL),
            2f, 0.9f, Map.of(), Map.of());
    private static final Function<Identifier, QiType> TYPES = i -> QiType.base(switch (i.getPath()) {
        case "moon_lotus", "pure" -> QiFamily.PURE;
        default -> QiFamily.valueOf(i.getPath().toUpperCase());
    });

    /**
     * Lots made here have no impurity, a since tick of 0 and PILL origin.
     */
    private static StoredQi.Lot lot(String type, float years) {
        return new StoredQi.Lot(Identifier.fromNamespaceAndPath("murimcraft", type), years, 0f, 0, StoredQi.Origin.PILL);
    }

    private static QiMath.Second clash(boolean seated, float tolerance, StoredQi.Lot... lots) {
        // Clashes against a capacity of 100 with both flags off; the overload used further down
        // takes no tolerance, and setting its second flag to true removes the toxin.
        return QiMath.clash(R, TYPES, TABLE, List.of(lots), 100f, false, false, seated, tolerance);
    }

    @Test
    void opposedQiBothLoseStirTurbulenceAndSeatingOrToleranceSoftenIt() {
        // Unseated at tolerance 1, pure and demonic at 10 years each both lose 0.2; seated, the
        // loss halves to 0.1, and at tolerance 0 there is no loss.
        QiMath.Second s = clash(false, 1f, lot("pure", 10f), lot("demonic", 10f));
        assertEquals(9.8f, s.lots().get(0).years(), 1e-5);
        assertEquals(9.8f, s.lots().get(1).years(), 1e-5);
        assertEquals(0.8f + 0.5f, s.turbulence(), 1e-5);
        assertEquals(0.5f, s.foul(), 1e-5);
        assertTrue(s.fought());
        assertEquals(9.9f, clash(true, 1f, lot("pure", 10f), lot("demonic", 10f)).lots().get(0).years(), 1e-5);
        assertEquals(10f, clash(false, 0f, lot("pure", 10f), lot("demonic", 10f)).lots().get(0).years());
    }

    @Test
    void controlHurtsTheControlledUnlessItInsultsTheController() {
        // Water at 10 controls fire at 4: water loses 0.02 and fire loses 0.04; when fire at 5
        // outweighs water at 2, fire loses only 0.01 and insult is set.
        QiMath.Second plain = clash(false, 1f, lot("water", 10f), lot("fire", 4f));
        assertEquals(9.98f, plain.lots().get(0).years(), 1e-5);
        assertEquals(3.96f, plain.lots().get(1).years(), 1e-5);
        assertFalse(plain.insult());
        QiMath.Second insult = clash(false, 1f, lot("water", 2f), lot("fire", 5f));
        assertEquals(1.98f, insult.lots().get(0).years(), 1e-5);
        assertEquals(4.99f, insult.lots().get(1).years(), 1e-5);
        assertTrue(insult.insult());
    }

    @Test
    void feedingTransfersWithoutFightAndCorrosionPoisonsUnlessPoisonBody() {
        // Wood at 60 feeds fire at 10: 0.005 moves from wood to fire, with no fight and no
        // turbulence.
        QiMath.Second feed = clash(false, 1f, lot("wood", 60f), lot("fire", 10f));
        assertEquals(59.995f, feed.lots().get(0).years(), 1e-4);
        assertEquals(10.005f, feed.lots().get(1).years(), 1e-4);
        assertFalse(feed.fought());
        assertEquals(0f, feed.turbulence());
        // Water beside poison gives 0.5 toxin, unless the poison-body flag is passed as true.
        List<StoredQi.Lot> corrode = List.of(lot("water", 5f), lot("poison", 5f));
        assertEquals(0.5f, QiMath.clash(R, TYPES, TABLE, corrode, 100f, false, false, false).toxin());
        assertEquals(0f, QiMath.clash(R, TYPES, TABLE, corrode, 100f, false, true, false).toxin());
    }

    @Test
    void corruptionTakesPureFirstAndTurnsItIntoTheHostsTypeAtItsYield() {
        Identifier own = Identifier.fromNamespaceAndPath("murimcraft", "demonic");
        // At rate 1.5, all of pure (1) is taken first and then 0.5 of fire; they yield 1.2 and
        // 0.4, so the demonic lot grows from 2 to 3.6, and the emptied pure lot is removed.
        QiMath.Corrupted c = QiMath.corrupt(R, TYPES, List.of(lot("fire", 5f), lot("pure", 1f), lot("demonic", 2f)),
                own, 1.5f, 0f);
        assertEquals(Map.of(QiFamily.PURE, 1f, QiFamily.FIRE, 0.5f), c.taken());
        assertEquals(1.2f + 0.4f, c.made(), 1e-5);
        assertEquals(List.of("fire", "demonic"), c.lots().stream().map(l -> l.type().getPath()).toList());
        assertEquals(3.6f, c.lots().get(1).years(), 1e-5);
        // At rate 0 nothing is made.
        assertEquals(0f, QiMath.corrupt(R, TYPES, List.of(lot("fire", 5f)), own, 0f, 0f).made());
    }

    @Test
    void filteringBurnsDemonicAtACostInPureAndKeepsTheLeadersShare() {
        // Both demonic years (2) are burnt for 4 years of pure; moon_lotus keeps 8 - 4 = 4 plus
        // 0.6, and the demonic lot is gone.
        QiMath.Filtered f = QiMath.filter(R, TYPES, List.of(lot("moon_lotus", 8f), lot("demonic", 2f)), 1000f, 77L);
        assertEquals(2f, f.burnt(), 1e-5);
        assertEquals(4f, f.cost(), 1e-5);
        assertEquals(List.of("moon_lotus"), f.lots().stream().map(l -> l.type().getPath()).toList());
        assertEquals(4f + 0.6f, f.lots().get(0).years(), 1e-4);
        // With only 1 pure against 2 demonic, nothing is burnt.
        QiMath.Filtered none = QiMath.filter(R, TYPES, List.of(lot("pure", 1f), lot("demonic", 2f)), 1000f, 77L);
        assertEquals(0f, none.burnt());
        // The penalty is 0.2 at 500 and 0.02 at 10; an overflow of 150 over a capacity of 100
        // gives 10 * 50 / 100 = 5.
        assertEquals(0.2f, QiMath.turbulencePenalty(R, 500f));
        assertEquals(0.02f, QiMath.turbulencePenalty(R, 10f), 1e-6);
        assertEquals(10f * 50f / 100f, QiMath.overflowTurbulence(R, 150f, 100f), 1e-5);
    }
}
