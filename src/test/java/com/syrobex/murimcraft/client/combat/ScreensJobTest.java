package com.syrobex.murimcraft.client.combat;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void radialKeyOpensTheWheelWhoseScrollOverASlotCyclesItOnTheServerAndAClickCloses() {
        ServerPlayer player = ScreenDriver.client("sc_radial");
        ScreenDriver.open(null);
        // The slot gets an art first, so the scroll below has something to clear.
        MurimAttachments.update(player, c -> c.withSlot(0, Identifier.fromNamespaceAndPath("murimcraft", "sc_palm")));
        Screen wheel = ScreenDriver.press(CombatKeys.RADIAL);
        assertInstanceOf(RadialScreen.class, wheel);
        // The mouse straight above the centre hovers the first slot; the local player knows no art,
        // so scrolling there cycles the slot to empty.
        int cx = wheel.width / 2;
        int cy = wheel.height / 2;
        wheel.shownText(cx, cy - 60); // a frame with the mouse there picks the hovered slot
        // The slot is checked as filled before the scroll, so its emptying afterwards comes from
        // the scroll alone.
        assertNotNull(MurimAttachments.get(player).slots().get(0));
        assertTrue(wheel.mouseScrolled(cx, cy - 60, 0, -1));
        assertNull(MurimAttachments.get(player).slots().get(0));
        // A click over a slot closes the wheel.
        ScreenDriver.click(wheel, cx, cy - 60);
        assertNull(ScreenDriver.current());
    }
}
