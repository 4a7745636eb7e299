/*
 * Drives the forge screens end to end through ScreenDriver and payloads. Each test names a client
 * player, clears any open screen, delivers or triggers a payload, and then reads the rendered
 * texts or clicks them before checking the resulting screen or server state. Rendered texts show
 * translation keys with their arguments in brackets, so assertions match keys rather than
 * translated words. A payload delivered to the client opens its screen at once, while a screen
 * opened from the server side needs a tick before the client shows it.
 */
package com.syrobex.murimcraft.client.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.divine.CustomDivine;
import com.syrobex.murimcraft.forge.divine.DivineNaming;
import com.syrobex.murimcraft.forge.divine.Divines;
import com.syrobex.murimcraft.forge.ForgeBookPayload;
import com.syrobex.murimcraft.forge.ForgePlanPayloads;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition.CanonChapter;
import com.syrobex.murimcraft.forge.convergence.ConvergencePayloads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void canonOpensOnTheSentChapterTurnsOnlyToReadChaptersAndClosesBackToItsParent() {
        ScreenDriver.client("sc_forge_canon");
        // Opening null first clears any screen an earlier test left, so current() reflects only
        // this test.
        ScreenDriver.open(null);
        // Chapter index 2 is fire in the tab order noted below, and the mask marks mountain and
        // fire as read, so the screen opens on fire.
        NetworkRegistry.deliverToClient(new ConvergencePayloads.OpenCanon(2, CanonChapter.MOUNTAIN.bit() | CanonChapter.FIRE.bit()));
        Screen canon = ScreenDriver.current();
        assertInstanceOf(CanonScreen.class, canon);
        assertTrue(ScreenDriver.text(canon).contains("murimcraft.canon.fire.title"), ScreenDriver.text(canon));
        // Texts in order: title, then one tab per chapter (mountain, stream, fire, heaven, heart).
        ScreenDriver.clickNth(canon, 2); // stream: unread
        // The click on the unread tab is ignored, so fire is still shown.
        assertTrue(ScreenDriver.text(canon).contains("murimcraft.canon.fire.title"));
        ScreenDriver.clickNth(canon, 1); // mountain: read
        assertTrue(ScreenDriver.text(canon).contains("murimcraft.canon.mountain.title"), ScreenDriver.text(canon));
        // Opened from the guide, closing goes back to the guide; opened by the server, to nothing.
        Screen parent = ScreenDriver.open(new CanonScreen(1, 1));
        // The reading screen takes the CanonScreen opened just before as its parent, and its
        // onClose brings that parent back.
        ScreenDriver.open(CanonScreen.reading(0, 1, parent));
        ScreenDriver.current().onClose();
        assertSame(parent, ScreenDriver.current());
        // The canon opened by the server has no parent, so closing it leaves no screen.
        canon.onClose();
        assertNull(ScreenDriver.current());
    }

    @Test
    void namingFormSendsOnlyAValidNameAndClosesOnSending() {
        ScreenDriver.client("sc_forge_name");
        ScreenDriver.open(null);
        NetworkRegistry.deliverToClient(new ForgePlanPayloads.OpenNaming(new BlockPos(2, 64, 2), new ItemStack(Items.IRON_SWORD)));
        Screen form = ScreenDriver.current();
        assertInstanceOf(ForgeNamingScreen.class, form);
        // This name is refused, so Enter sends nothing and the same form stays open.
        ScreenDriver.type(form, "<Blade>");
        ScreenDriver.key(form, 40); // Enter
        assertSame(form, ScreenDriver.current());
        NetworkRegistry.deliverToClient(new ForgePlanPayloads.OpenNaming(new BlockPos(2, 64, 2), new ItemStack(Items.IRON_SWORD)));
        Screen fresh = ScreenDriver.current();
        ScreenDriver.type(fresh, "Azure Blade");
        ScreenDriver.key(fresh, 40);
        // A valid name is sent and the form closes itself.
        assertNull(ScreenDriver.current());
    }

    @Test
    void divineNamingScreenSendsTheChosenNameAndPropertyWhichTheServerJudgesAgainstItsData() {
        ServerPlayer player = ScreenDriver.client("sc_divine");
        ScreenDriver.open(null);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // The stack carries an empty name and two property ids, and one of its fields repeats the
        // player's name.
        sword.set(Divines.CUSTOM.get(), new CustomDivine("", "sword", DivineArtifact.Alignment.NEUTRAL, "", "",
                List.of("kindred_spirit", "endless_current"), "sc_divine", 0xFFA8F0FF));
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // DivineNaming.open runs on the server, and the tick delivers its payload so the naming
        // screen appears on the client.
        DivineNaming.open(player, InteractionHand.MAIN_HAND);
        ScreenDriver.tick();
        Screen screen = ScreenDriver.current();
        assertInstanceOf(DivineNamingScreen.class, screen);
        ScreenDriver.type(screen, "Frost River");
        GuiGraphicsExtractor.Text row = ScreenDriver.find(screen, "property.endless_current.name");
        // Clicking just inside the property row's text picks that property.
        ScreenDriver.click(screen, row.x() + 2, row.y() + 2, 1);
        // The confirm control is the first text that ends in an ellipsis and sits more than 50
        // pixels below the chosen row.
        GuiGraphicsExtractor.Text confirm = ScreenDriver.shown(screen).stream()
                .filter(t -> t.text().endsWith("…") && t.y() > row.y() + 50).findFirst().orElseThrow();
        // told records the chat lines sent while the click runs, each prefixed with its recipient.
        String told = ScreenDriver.told(() -> ScreenDriver.click(screen, confirm.x() + 2, confirm.y() + 2, 1));
        // The forging data defines the chosen property, so the server names the divine and announces it.
        assertTrue(told.contains("[to sc_divine] murimcraft.forge_night.announce["), told);
        // The server wrote both choices into the held item's custom divine component.
        assertEquals("Frost River", player.getMainHandItem().get(Divines.CUSTOM.get()).name());
        assertEquals("endless_current", player.getMainHandItem().get(Divines.CUSTOM.get()).property());
        ScreenDriver.open(null);
    }

    /**
     * Builds a plan payload with fixed contents, so two plans differ only in the anvil position,
     * which decides whether the open screen is refreshed or replaced.
     */
    private static ForgePlanPayloads.Plan plan(BlockPos pos) {
        return new ForgePlanPayloads.Plan(pos, Identifier.withDefaultNamespace("iron_ingot"), "common", 2, 1,
                Optional.empty(), List.of(), List.of(
                        new ForgePlanPayloads.Row(Identifier.fromNamespaceAndPath("murimcraft", "keen_edge"), "edge", 0, false)), false);
    }

    @Test
    void aPlanOpensTheForgePlanAPlanForTheSameAnvilRefreshesItInPlaceAndAnotherAnvilOpensAFreshOne() {
        ScreenDriver.client("sc_forge_plan");
        ScreenDriver.open(null);
        NetworkRegistry.deliverToClient(plan(new BlockPos(1, 64, 1)));
        Screen first = ScreenDriver.current();
        assertInstanceOf(ForgePlanScreen.class, first);
        assertTrue(ScreenDriver.text(first).contains("murimcraft.smithy.plan.slots[0, 2]"), ScreenDriver.text(first));
        // The page label's colour is the visible sign of selection, and idle is its colour before
        // any click.
        int idle = ScreenDriver.find(first, "smithy.plan.page.1").color();
        GuiGraphicsExtractor.Text page1 = ScreenDriver.find(first, "smithy.plan.page.1");
        // The plan slides in as it opens and clicks use the settled layout, so feel down the label's column.
        double centre = page1.x() + net.minecraft.client.Minecraft.getInstance().font.width(page1.text()) / 2.0;
        // Each offset from -8 to 8 is tried until click reports the click handled, and the loop
        // has no body because the click happens in its condition.
        for (int dy = -8; dy <= 8 && !ScreenDriver.click(first, centre, page1.y() + dy, 1); dy++) {
        }
        int chosen = ScreenDriver.find(first, "smithy.plan.page.1").color();
        assertNotEquals(idle, chosen);
        // For the same anvil the open screen is reused and the chosen page keeps its colour.
        NetworkRegistry.deliverToClient(plan(new BlockPos(1, 64, 1)));
        assertSame(first, ScreenDriver.current());
        assertEquals(chosen, ScreenDriver.find(first, "smithy.plan.page.1").color());
        // A different anvil yields a new screen whose page label is back to idle.
        NetworkRegistry.deliverToClient(plan(new BlockPos(5, 64, 5)));
        Screen other = ScreenDriver.current();
        assertNotSame(first, other);
        assertEquals(idle, ScreenDriver.find(other, "smithy.plan.page.1").color());
        ScreenDriver.open(null);
    }

    @Test
    void forgeBookAndLedgerOpenFromTheirPayloadsAndTheBookOfAnUnknownPatternSetShowsItLost() {
        ScreenDriver.client("sc_forge_book");
        ScreenDriver.open(null);
        // The pattern set id names nothing the client knows, so the book renders its lost text.
        NetworkRegistry.deliverToClient(new ForgeBookPayload(Identifier.fromNamespaceAndPath("murimcraft", "sc_book"), true));
        Screen book = ScreenDriver.current();
        assertInstanceOf(ForgeBookScreen.class, book);
        assertTrue(ScreenDriver.text(book).contains("murimcraft.forge_book.screen.lost"), ScreenDriver.text(book));
        book.onClose();
        assertNull(ScreenDriver.current());
        // OpenLedger with 0 shows rank 0 and footer 0 in the rendered keys.
        NetworkRegistry.deliverToClient(new ForgePlanPayloads.OpenLedger(0));
        Screen ledger = ScreenDriver.current();
        assertInstanceOf(ForgeLedgerScreen.class, ledger);
        // A new smith: rank 0 reaching common grade.
        String shown = ScreenDriver.text(ledger);
        assertTrue(shown.contains("murimcraft.forge_ledger.rank[murimcraft.smith.rank.0, 0]"), shown);
        assertTrue(shown.contains("murimcraft.forge_ledger.footer.0"), shown);
        ScreenDriver.open(null);
    }

    @Test
    void smithsEyeOpenedAtAnAnvilShowsANewDivineWithEveryConditionDarkAndTheHeartRefusal() {
        ServerPlayer player = ScreenDriver.client("sc_forge_eye");
        ScreenDriver.open(null);
        // Opening the smith's eye at the block east of the player goes through the server, so a
        // tick is needed before the screen is current.
        ConvergencePayloads.open(player, player.level(), player.blockPosition().east());
        ScreenDriver.tick();
        Screen eye = ScreenDriver.current();
        assertInstanceOf(SmithsEyeScreen.class, eye);
        String shown = ScreenDriver.text(eye);
        assertTrue(shown.contains("murimcraft.smiths_eye.forging[murimcraft.smiths_eye.new_divine]"), shown);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every dark light, and eight are expected.
        assertEquals(8, shown.split("murimcraft.smiths_eye.light.dark", -1).length - 1, shown);
        // Line breaks are removed so that a wrapped refusal still matches.
        assertTrue(shown.replace("\n", "").contains("murimcraft.convergence.refuse.heart[murimcraft.convergence.heart]"), shown);
        ScreenDriver.open(null);
    }
}
