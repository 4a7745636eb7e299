/*
 * Checks the creation sheet against the server's packets. An offer sent by the server opens the
 * sheet, a second offer is taken in by the sheet that is already open, and a refusal delivered
 * straight to the client is written onto that same sheet.
 */
package com.syrobex.murimcraft.client.create;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.create.CreateAnswer;
import com.syrobex.murimcraft.create.CreatedArts;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void theServersOfferOpensTheCreationSheetAndARefusalFromTheServerIsShownOnIt() {
        ServerPlayer player = ScreenDriver.client("sc_create");
        ScreenDriver.open(null);
        // The offer is built from the player's current state and sent to the client. The tick that
        // follows lets it open the sheet.
        CreatedArts.send(player, CreatedArts.offer(player));
        ScreenDriver.tick();
        Screen sheet = ScreenDriver.current();
        assertInstanceOf(CreationScreen.class, sheet);
        String shown = ScreenDriver.text(sheet);
        // A player with no insights has nothing to set and no budget.
        assertTrue(shown.contains("0.0 / 0.0"), shown);
        // A second offer is adopted by the open sheet rather than opening another.
        CreatedArts.send(player, CreatedArts.offer(player));
        ScreenDriver.tick();
        // The same screen object is still current, so the second offer did not open another sheet.
        assertSame(sheet, ScreenDriver.current());
        // The answer carries a code the sheet does not know, and the sheet shows it as a refusal.
        NetworkRegistry.deliverToClient(new CreateAnswer("sc_unknown_code", ""));
        // Line breaks are removed before searching, so the key still matches if the sheet's text
        // is wrapped across lines.
        assertTrue(ScreenDriver.text(sheet).replace("\n", "").contains("murimcraft.create.answer.refused"), ScreenDriver.text(sheet));
        ScreenDriver.open(null);
    }
}
