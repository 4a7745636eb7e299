/*
 * Opens the crime screens from data the server sends. A wanted poster is shown to the player and
 * its drawn text is checked, and a confrontation view is delivered straight to the client and its
 * rows are picked by key. Both screens are read from their drawn text.
 */
package com.syrobex.murimcraft.client.crime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.crime.Confrontation;
import com.syrobex.murimcraft.crime.WantedPosters;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void showingAPosterOfSomeoneOffTheBoardOpensItWithNoBountyAndEachCrimeNamedOnce() {
        ServerPlayer player = ScreenDriver.client("sc_poster");
        ScreenDriver.open(null);
        UUID thief = UUID.randomUUID();
        ItemStack stack = new ItemStack(WantedPosters.POSTER.get());
        // The poster asks for a bounty of 300 and lists theft twice. Its wanted person is a random
        // UUID, so no board entry can match it.
        stack.set(WantedPosters.WANTED, new WantedPosters.Poster(thief, "Zhao Thief",
                ResolvableProfile.createResolved(new GameProfile(thief, "Zhao Thief")), "alliance", 300,
                List.of("theft", "theft", "assault"), 4));
        // Showing the poster goes through the server, which prepares what the screen displays. The
        // tick lets the screen reach the client.
        WantedPosters.show(player, stack);
        ScreenDriver.tick();
        Screen poster = ScreenDriver.current();
        assertInstanceOf(WantedPosterScreen.class, poster);
        String shown = ScreenDriver.text(poster);
        assertTrue(shown.contains("Zhao Thief"), shown);
        // The person is off the board, so the screen shows a bounty of 0 instead of the 300
        // written on the poster.
        assertTrue(shown.contains("murimcraft.crime.poster.bounty[0]"), shown);
        // Splitting with a limit of -1 keeps trailing empty parts, so the number of parts minus
        // one counts every occurrence, even one at the very end. Exactly one means the repeated
        // theft is named once.
        assertEquals(1, shown.split("crime.name.theft", -1).length - 1, shown);
        assertTrue(shown.contains("murimcraft.crime.name.assaul"), shown);
        // The stack's own poster data now carries 0 taels as well, not just the screen.
        assertEquals(0, stack.get(WantedPosters.WANTED).taels());
        ScreenDriver.open(null);
    }

    @Test
    void confrontationNumberKeysPickOnlyEnabledRowsAndAPickClosesTheScreen() {
        ScreenDriver.client("sc_confront");
        ScreenDriver.open(null);
        // The view holds two rows: RESIST, disabled, and LEAVE, enabled.
        NetworkRegistry.deliverToClient(new Confrontation.View(Component.literal("Guard Lin"), "alliance",
                "alliance", 120, "wanted", Component.literal("Halt."), 50,
                List.of(new Confrontation.Row(Confrontation.Option.RESIST, false, 0, 0.2F, "weak"),
                        new Confrontation.Row(Confrontation.Option.LEAVE, true, 0, 1F, "")),
                false));
        Screen screen = ScreenDriver.current();
        assertInstanceOf(ConfrontScreen.class, screen);
        assertTrue(ScreenDriver.text(screen).contains("Guard Lin"));
        // This key lands on the disabled RESIST row, so nothing is picked and the screen stays
        // open.
        ScreenDriver.key(screen, 30);
        assertSame(screen, ScreenDriver.current());
        // This key picks the enabled LEAVE row, and the pick closes the screen.
        ScreenDriver.key(screen, 31);
        assertNull(ScreenDriver.current());
    }
}
