/*
 * Checks TreatmentMath's battle turns between a healer's hand and an illness. Battle.start floors
 * its inputs at 1. resolve takes one or two cards, applies them, and then applies the illness's
 * current intent unless the illness died, returning an Outcome and the next Battle. The last two
 * Battle fields advance as the turn count and the intent index. It also covers the heart demon's
 * halved healing and the worsen and clouded helpers.
 */
package com.syrobex.murimcraft.healer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.healer.TreatmentMath.Battle;
import com.syrobex.murimcraft.healer.TreatmentMath.Intent;
import com.syrobex.murimcraft.healer.TreatmentMath.Outcome;
import com.syrobex.murimcraft.healer.TreatmentMath.Play;
import java.util.List;
import org.junit.jupiter.api.Test;

class TreatmentMathTest {
    private static final List<Intent> INTENTS = List.of(new Intent("bite", 5, 3), new Intent("rest", 0, 0));

    private static Play card(int damage, int shield, int heal) {
        return new Play("c", damage, shield, heal, 1f, 0f, 0f);
    }

    @Test
    void badHandOrNoIntentThrowsAndStartFloorsAtOne() {
        // Zero and -4 both become 1 in the first, second, fourth and fifth fields.
        Battle b = Battle.start(0, -4);
        assertEquals(new Battle(1, 1, 0, 1, 1, 0, 0), b);
        // resolve refuses an empty hand, a hand of three and an empty intent list.
        assertThrows(IllegalArgumentException.class, () -> TreatmentMath.resolve(b, INTENTS, List.of()));
        assertThrows(IllegalArgumentException.class,
                () -> TreatmentMath.resolve(b, INTENTS, List.of(card(1, 0, 0), card(1, 0, 0), card(1, 0, 0))));
        assertThrows(IllegalArgumentException.class, () -> TreatmentMath.resolve(b, List.of(), List.of(card(1, 0, 0))));
    }

    @Test
    void cardsPierceLastShieldHealBeforeIntentAndShieldBluntsIntentWithBite() {
        Battle b = new Battle(20, 20, 3, 10, 12, 0, 0);
        // The expected dealt of 4 is the 7 damage less the 3 in the battle's third field, so the
        // -9 card adds nothing. The heal of 5 comes before the bite. Both the turn count and the
        // intent index move from 0 to 1.
        Outcome o = TreatmentMath.resolve(b, INTENTS, List.of(card(7, 4, 5), card(-9, 0, 0)), 2, false);
        assertEquals(4, o.dealt());
        assertEquals(5, o.healed());
        assertEquals("bite", o.intentId());
        assertEquals(new Battle(16, 20, 3, 9, 12, 1, 1), o.battle());
        assertFalse(o.won() || o.lost());
        // The shorter resolve, given two zero cards, reports 2 qi years.
        assertEquals(2f, TreatmentMath.resolve(b, INTENTS, List.of(card(0, 0, 0), card(0, 0, 0))).qiYears());
    }

    @Test
    void killEndsTurnBeforeIntentAndIndexStays() {
        // Nine damage against 4 leaves the illness at 0. The turn is won before any intent, so the
        // intent id is empty, vitality stays 1 and the intent index stays 5 while the turn count
        // goes to 4.
        Outcome o = TreatmentMath.resolve(new Battle(4, 20, 0, 1, 12, 3, 5), INTENTS, List.of(card(9, 0, 0)));
        assertTrue(o.won());
        assertEquals("", o.intentId());
        assertEquals(new Battle(0, 20, 0, 1, 12, 4, 5), o.battle());
    }

    @Test
    void vitalityGoneOrLastTurnLosesAndResetsIllness() {
        // The bite's 5 takes vitality from 5 to 0, so the turn is lost. The illness's first field
        // reads 20 again although the card dealt 1, because a loss resets it.
        Outcome dead = TreatmentMath.resolve(new Battle(20, 20, 0, 5, 12, 0, 0), INTENTS, List.of(card(1, 0, 0)));
        assertTrue(dead.lost());
        assertEquals(new Battle(20, 20, 0, 0, 12, 1, 1), dead.battle());
        // At turn count 9 the intent index 1 picks rest, which does no harm, yet the turn still
        // loses.
        Outcome late = TreatmentMath.resolve(new Battle(20, 20, 0, 12, 12, 9, 1), INTENTS, List.of(card(1, 0, 0)));
        assertTrue(late.lost());
        assertEquals("rest", late.intentId());
    }

    @Test
    void heartDemonHalvesHealingWorseningAndClouding() {
        // Heart demon healing halves and rounds down (7 to 3), and a negative heal becomes 0.
        assertEquals(3, TreatmentMath.healingReceived(7, true));
        assertEquals(7, TreatmentMath.healingReceived(7, false));
        assertEquals(0, TreatmentMath.healingReceived(-3, false));
        // worsen maps (3, 12) to (4, 10), (0, 6) to (2, 8) and (5, 9) to (5, 8).
        assertEquals(new TreatmentMath.Worsening(4, 10), TreatmentMath.worsen(3, 12));
        assertEquals(new TreatmentMath.Worsening(2, 8), TreatmentMath.worsen(0, 6));
        assertEquals(new TreatmentMath.Worsening(5, 8), TreatmentMath.worsen(5, 9));
        // clouded holds when the first value reaches the second, with 0.5 against 0.5 counting. It
        // fails below that, and also fails for 0 against -1.
        assertTrue(TreatmentMath.clouded(0.5f, 0.5f));
        assertFalse(TreatmentMath.clouded(0.4f, 0.5f));
        assertFalse(TreatmentMath.clouded(0f, -1f));
    }
}
