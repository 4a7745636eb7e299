/*
 * Checks that a pill-graded TreatmentCard scales only damage, shield and heal. With 0.25 as the
 * last argument, factor(3) is 1.5 and factor(0) is 1. Damage 5, shield 2 and heal 3 become 8, 3
 * and 5, so 7.5 and 4.5 round up. The three float costs stay as they were. A card without a pill
 * is not graded.
 */
package com.syrobex.murimcraft.healer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class TreatmentCardTest {
    private static final Optional<Identifier> PILL = Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "pill"));

    @Test
    void pillGradeScalesDamageShieldAndHealButNotCosts() {
        TreatmentCard c = new TreatmentCard(false, 0, 5, 2, 3, 1.5f, 2f, 1f, 20, true, PILL, 1, 0.25f);
        assertTrue(c.graded());
        assertEquals(1.5f, c.factor(3));
        assertEquals(1f, c.factor(0));
        assertEquals(new TreatmentMath.Play("x", 8, 3, 5, 1.5f, 2f, 1f), c.play("x", 3));
        assertEquals(new TreatmentMath.Play("x", 5, 2, 3, 1.5f, 2f, 1f), c.play("x"));
        assertFalse(new TreatmentCard(true, 0, 5, 0, 0, 0f, 0f, 0f, 0, false, Optional.empty(), 0, 0f).graded());
    }
}
