package com.syrobex.murimcraft.client.founding;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.founding.CharterOffer;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void charterOfferOpensTheCharterWhoseKindCyclesAndWhoseSealWorksOnlyWhenTheOfferIsMet() {
        ScreenDriver.client("sc_charter");
        ScreenDriver.open(null);
        // Short of the fee: the seal is dead and the charter stays open.
        NetworkRegistry.deliverToClient(new CharterOffer(2, 1, 500, 1, 100, 3));
        Screen charter = ScreenDriver.current();
        assertInstanceOf(CharterScreen.class, charter);
        // The needs line repeats the first three numbers of the offer.
        assertTrue(ScreenDriver.text(charter).contains("murimcraft.found.needs[2, 1, 500]"));
        // Texts in order: title, needs, kind, colour A, colour B, banner, colour A swatch, seal.
        String swatch = ScreenDriver.shown(charter).get(6).text();
        // Text 3 is colour A; clicking it cycles the colour and changes the swatch.
        ScreenDriver.clickNth(charter, 3);
        assertNotEquals(swatch, ScreenDriver.shown(charter).get(6).text());
        // Text 7 is the seal.
        ScreenDriver.clickNth(charter, 7);
        assertSame(charter, ScreenDriver.current());
        // All met: sealing sends the charter and closes the screen.
        NetworkRegistry.deliverToClient(new CharterOffer(2, 1, 500, 1, 900, 3));
        // The new offer is taken up by whatever charter is current.
        Screen ready = ScreenDriver.current();
        ScreenDriver.clickNth(ready, 7);
        assertNull(ScreenDriver.current());
    }
}
