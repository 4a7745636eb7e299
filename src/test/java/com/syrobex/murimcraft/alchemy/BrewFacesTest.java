/*
 * Checks how BrewFaces.face picks venom, remedy or overdose from a rung, a body value and two
 * flags.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.alchemy.BrewFaces.Face;
import com.syrobex.murimcraft.alchemy.PoisonRungs.Rung;
import org.junit.jupiter.api.Test;

class BrewFacesTest {

    @Test
    void venomUnlessBodyMeetsRungOutsideRiteThenOverdoseOnlyWithFullMeridians() {
        // A null rung, or the fourth flag set, gives venom. THOUSAND needs 100, since 99 is venom.
        // The third flag turns that remedy into an overdose. NONE is a remedy even at 0, and
        // DISSOLUTION is still venom at 299.
        assertEquals(Face.VENOM, BrewFaces.face(null, 999, false, false));
        assertEquals(Face.VENOM, BrewFaces.face(Rung.HUNDRED, 999, false, true));
        assertEquals(Face.VENOM, BrewFaces.face(Rung.THOUSAND, 99, false, false));
        assertEquals(Face.REMEDY, BrewFaces.face(Rung.THOUSAND, 100, false, false));
        assertEquals(Face.OVERDOSE, BrewFaces.face(Rung.THOUSAND, 100, true, false));
        assertEquals(Face.REMEDY, BrewFaces.face(Rung.NONE, 0, false, false));
        assertEquals(Face.VENOM, BrewFaces.face(Rung.DISSOLUTION, 299, false, false));
    }
}
