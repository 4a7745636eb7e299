/*
 * Offers a Tang invitation from the server and fills in the name form shown on the client. The
 * form drops anything that is not a letter, so typing Mu7ying stores Muying. The key press submits
 * the name, closes the form and makes the player a member.
 */
package com.syrobex.murimcraft.client.tang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.tang.TangClan;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void tangInvitationOpensTheNameFormWhichTakesOnlyLettersAndJoinsTheTangOnSubmit() {
        ServerPlayer player = ScreenDriver.client("sc_tang");
        ScreenDriver.open(null);
        assertEquals(TangClan.Join.OPENED, TangClan.offer(player));
        // offer opens the form from the server side, so one tick passes before the client shows
        // it.
        ScreenDriver.tick();
        Screen form = ScreenDriver.current();
        assertInstanceOf(TangNameScreen.class, form);
        ScreenDriver.type(form, "Mu7ying");
        ScreenDriver.key(form, 40);
        assertNull(ScreenDriver.current());
        assertTrue(TangClan.member(player));
        assertEquals("Muying", TangClan.state(player).given());
    }
}
