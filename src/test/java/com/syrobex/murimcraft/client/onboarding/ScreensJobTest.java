/*
 * Feeds a first-quest open packet to the client and checks the path picker. A closed row is
 * labelled closed, an open row shows its alignment and its distance from the player, and only
 * clicking an open row closes the picker.
 */
package com.syrobex.murimcraft.client.onboarding;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.onboarding.FirstQuest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void pathPickerShowsClosedRowsAsClosedOpenRowsWithTheirDistanceAndOnlyAnOpenRowPicks() {
        ScreenDriver.client("sc_path");
        ScreenDriver.open(null);
        Minecraft.getInstance().player.setPos(0.5, 64, 0.5); // rows measure to the block centre
        // The tang row, built with true, is the closed one: clicking it leaves the picker open.
        NetworkRegistry.deliverToClient(new FirstQuest.Open(-1, "", List.of(
                new FirstQuest.Entry("tang", "neutral", 0x336699, 300, 400, true),
                new FirstQuest.Entry("wudang", "orthodox", 0x996633, 30, 40, false))));
        Screen picker = ScreenDriver.current();
        assertInstanceOf(PathPickerScreen.class, picker);
        String shown = ScreenDriver.text(picker);
        assertTrue(shown.contains("murimcraft.first_guide.closed_row"), shown);
        // Wudang's row holds 30 and 40, and measuring from the centre of the player's block gives
        // sqrt(30² + 40²) = 50, hence 50m.
        assertTrue(shown.contains("murimcraft.align.orthodox  50m"), shown);
        ScreenDriver.click(picker, "sect.murimcraft.tang");
        // Clicking the closed row must keep the very same picker showing.
        assertSame(picker, ScreenDriver.current());
        ScreenDriver.click(picker, "sect.murimcraft.wudang");
        assertNull(ScreenDriver.current());
    }
}
