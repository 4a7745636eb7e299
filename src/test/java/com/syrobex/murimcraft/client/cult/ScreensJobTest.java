/*
 * Checks the sect hierarchy screens built from views delivered straight to the client. The merit
 * shop must send a purchase only for an offer the buyer's rank unlocks and can pay for, then show
 * the server's refusal. The title book must turn its pages by key without going past either end.
 */
package com.syrobex.murimcraft.client.cult;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.hierarchy.MeritShopView;
import com.syrobex.murimcraft.hierarchy.TitleBookView;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ScreensJobTest {
    /**
     * Builds an id in the murimcraft namespace for the views' entries.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    @Test
    void meritShopSendsABuyOnlyForAnUnlockedAffordableOfferAndShowsTheServersAnswer() {
        ScreenDriver.client("sc_shop"); // not in any hierarchy: the server answers "not a member"
        ScreenDriver.open(null);
        // The buyer is a disciple. The first offer requires the elder rank, and the second is open
        // to disciples and costs 50.
        NetworkRegistry.deliverToClient(new MeritShopView("disciple", 1, 300, 100, "elder", 900,
                List.of(new MeritShopView.RankLine("elder", 900, 1F, ""), new MeritShopView.RankLine("disciple", 0, 0.5F, "")),
                List.of(new MeritShopView.OfferLine(id("elder_manual"), id("elder_manual"), "elder", 0, 50, 0, 0),
                        new MeritShopView.OfferLine(id("disciple_manual"), id("disciple_manual"), "disciple", 1, 50, 0, 0))));
        Screen shop = ScreenDriver.current();
        assertInstanceOf(MeritShopScreen.class, shop);
        ScreenDriver.key(shop, 30); // the shop tab
        // Buy entries are the texts starting with "murim" drawn more than 40 px right of the
        // centre. They are kept in drawn order, elder manual first.
        List<GuiGraphicsExtractor.Text> buys = ScreenDriver.shown(shop).stream()
                .filter(t -> t.text().startsWith("murim") && t.x() > shop.width / 2 + 40).toList();
        String shown = ScreenDriver.text(shop);
        assertTrue(buys.size() >= 2, shown);
        // The elder's manual is above the buyer's rank: the click is spent, nothing is sent.
        rightClick(shop, buys.get(0));
        ScreenDriver.tick();
        assertFalse(ScreenDriver.text(shop).contains("murimcraft.cult.refuse.not_member"));
        // The disciple's manual is allowed, so a request goes to the server. The server refuses it
        // because the player is not a member, and that refusal is shown.
        rightClick(shop, buys.get(1));
        ScreenDriver.tick();
        assertTrue(ScreenDriver.text(shop).contains("murimcraft.cult.refuse.not_member"), ScreenDriver.text(shop));
        ScreenDriver.open(null);
    }

    /**
     * Clicks 2 px right of and 3 px below a text's origin, so the click falls on the text.
     */
    private static void rightClick(Screen screen, GuiGraphicsExtractor.Text t) {
        screen.mouseClicked(new MouseButtonEvent(t.x() + 2, t.y() + 3, GLFW.GLFW_MOUSE_BUTTON_RIGHT), false);
    }

    @Test
    void titleBookTurnsItsPagesWithTheKeysAndStopsAtTheEnds() {
        ScreenDriver.client("sc_titles");
        ScreenDriver.open(null);
        // One seat is reused on both pages, since only the page titles are checked.
        TitleBookView.Seat seat = new TitleBookView.Seat("elder", 2, 900, "", List.of(), "");
        // The two pages are the divine_cult and wudang sects, and the book opens on the first.
        NetworkRegistry.deliverToClient(new TitleBookView(List.of(
                new TitleBookView.Page(id("divine_cult"), true, List.of(seat)),
                new TitleBookView.Page(id("wudang"), false, List.of(seat))), "", "", false, "", List.of(), List.of()));
        Screen book = ScreenDriver.current();
        assertInstanceOf(TitleBookScreen.class, book);
        assertTrue(ScreenDriver.text(book).contains("Sect.murimcraft.divine_cult"), ScreenDriver.text(book));
        ScreenDriver.key(book, 80); // back at the first page: stays
        assertTrue(ScreenDriver.text(book).contains("Sect.murimcraft.divine_cult"));
        // This key turns forward from the first page to the second.
        ScreenDriver.key(book, 79);
        assertTrue(ScreenDriver.text(book).contains("Sect.murimcraft.wudang"), ScreenDriver.text(book));
        ScreenDriver.key(book, 79); // past the last page: stays
        assertTrue(ScreenDriver.text(book).contains("Sect.murimcraft.wudang"));
        ScreenDriver.open(null);
    }
}
