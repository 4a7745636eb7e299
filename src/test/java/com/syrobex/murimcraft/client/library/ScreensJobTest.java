/*
 * Drives the library shelf screen through the client test harness. A shelf view delivered to the
 * client opens the shelf. A second view for the same shelf, differing only in its code string,
 * must refresh the open screen rather than replace it. The text checks expect translation keys,
 * with any arguments in brackets, instead of translated strings.
 */
package com.syrobex.murimcraft.client.library;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.library.LibraryShelfView;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /**
     * Builds a shelf view in which only the code varies. The facts record carries 40 and 5, which
     * the test expects to see as the price arguments.
     */
    private static LibraryShelfView view(String code) {
        return new LibraryShelfView(new BlockPos(1, 64, 1), Identifier.fromNamespaceAndPath("murimcraft", "wind_palm"),
                "open", code, new LibraryShelfView.Facts(2, 3, 15, 40, 5),
                new LibraryShelfView.Ask(false, "", 0, "", 0, 0, "", ""));
    }

    @Test
    void shelfShowsThePriceAndCopyForAnHonestCopyAndHidesThePriceForATheftRefreshingInPlace() {
        ScreenDriver.client("sc_library");
        ScreenDriver.open(null);
        NetworkRegistry.deliverToClient(view("ready"));
        Screen shelf = ScreenDriver.current();
        assertInstanceOf(LibraryShelfScreen.class, shelf);
        String shown = ScreenDriver.text(shelf);
        assertTrue(shown.contains("murimcraft.library.price[40, 5]"), shown);
        assertTrue(shown.contains("murimcraft.library.copy"), shown);
        NetworkRegistry.deliverToClient(view("guarded"));
        // assertSame checks that the same screen object was refreshed, not merely that some shelf
        // screen is showing.
        assertSame(shelf, ScreenDriver.current());
        shown = ScreenDriver.text(shelf);
        // For the guarded code the price line disappears and the take action shows instead of
        // copy.
        assertFalse(shown.contains("murimcraft.library.price"), shown);
        assertTrue(shown.contains("murimcraft.library.take"), shown);
        ScreenDriver.open(null);
    }
}
