/*
 * Drives the healer's diagnosis card and treatment table through delivered payloads, checking
 * which payload opens, keeps or closes which screen. The treatment table, once open, decides the
 * outcome: diagnosis frames no longer replace it, and only its own phase closes it.
 */
package com.syrobex.murimcraft.client.healer;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.healer.DiagnosisView;
import com.syrobex.murimcraft.healer.TreatmentView;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /**
     * Builds a treatment view whose contents are fixed except for the phase, which decides whether
     * the table stays open.
     */
    private static TreatmentView table(String phase) {
        return new TreatmentView("Old Wang", "murimcraft:chill", "strike", phase, "",
                new TreatmentView.Meters(30, 40, 18, 20, 0, 2, 6, 1.5F, 3), false, false, false,
                List.of(new TreatmentView.CardView("murimcraft:needle", 5, 0, 0, 0.1F, 0F, true)));
    }

    @Test
    void diagnosisCardShowsThePatientAndTheBlockReasonAndGivesWayToTheTreatmentTable() {
        ScreenDriver.client("sc_healer");
        ScreenDriver.open(null);
        // This diagnosis carries a block reason key, and the card should show it among its lines.
        NetworkRegistry.deliverToClient(new DiagnosisView("Old Wang", "murimcraft.healer.bio.farmer",
                "murimcraft:chill", 3, 2, 1, false, "murimcraft.healer.reject.too_far"));
        Screen card = ScreenDriver.current();
        assertInstanceOf(DiagnosisScreen.class, card);
        String shown = ScreenDriver.text(card);
        assertTrue(shown.contains("Old Wang"), shown);
        assertTrue(shown.lines().count() >= 7, shown); // title, patient, bio, illness, severity, mastery, block
        // The treatment table replaces the diagnosis card.
        NetworkRegistry.deliverToClient(table("play"));
        Screen tableScreen = ScreenDriver.current();
        assertInstanceOf(TreatmentScreen.class, tableScreen);
        assertTrue(ScreenDriver.text(tableScreen).contains("Old Wang"));
        // A late diagnosis frame does not replace the running table; a refresh keeps the same screen.
        NetworkRegistry.deliverToClient(new DiagnosisView("Old Wang", "", "murimcraft:chill", 3, 2, 1, true, ""));
        assertSame(tableScreen, ScreenDriver.current());
        NetworkRegistry.deliverToClient(table("play"));
        assertSame(tableScreen, ScreenDriver.current());
        // The closed phase closes the table and leaves no screen.
        NetworkRegistry.deliverToClient(table("closed"));
        assertNull(ScreenDriver.current());
    }
}
