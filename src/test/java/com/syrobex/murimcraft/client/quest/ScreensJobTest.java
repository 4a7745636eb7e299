/*
 * The first test delivers a notice board view with one slip in each of three states, then checks
 * each slip's action label and the purse. The second opens the ledger with its key, switches to
 * the tales tab and follows its button into the tale journal.
 */
package com.syrobex.murimcraft.client.quest;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.client.guide.GuideKeys;
import com.syrobex.murimcraft.realm.quest.NoticeBoards;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    /**
     * Builds a slip whose inn and job texts carry the slot number. The state is sent as its
     * ordinal, and only the commission slip is given a non-zero price.
     */
    private static NoticeBoards.SlipView slip(int slot, NoticeBoards.State state, int price) {
        return new NoticeBoards.SlipView(slot, 0, Component.literal("Inn " + slot), Component.literal("Job " + slot),
                Component.literal(""), state.ordinal(), Component.literal(""), price, false);
    }

    @Test
    void noticeBoardLabelsEachSlipByItsStateAndShowsThePurse() {
        ScreenDriver.client("sc_board");
        ScreenDriver.open(null);
        NetworkRegistry.deliverToClient(new NoticeBoards.View(new BlockPos(0, 64, 0), Component.literal("Market Board"),
                Component.literal("Qinghe"), List.of(slip(0, NoticeBoards.State.OPEN, 0),
                        slip(1, NoticeBoards.State.COMMISSION, 35), slip(2, NoticeBoards.State.TAKEN, 0)), 120));
        Screen board = ScreenDriver.current();
        assertInstanceOf(NoticeBoardScreen.class, board);
        String shown = ScreenDriver.text(board);
        assertTrue(shown.contains("murimcraft.board.take"), shown);
        // The commission slip's price, 35, shows up as the argument of the buy label. The open
        // slip shows take and the taken slip shows taken.
        assertTrue(shown.contains("murimcraft.board.buy[35]"), shown);
        assertTrue(shown.contains("murimcraft.board.taken"), shown);
        // The view's last argument, 120, is shown as the purse.
        assertTrue(shown.contains("murimcraft.board.purse[120]"), shown);
        ScreenDriver.open(null);
    }

    @Test
    void ledgerKeyOpensTheLedgerWhoseTalesPageOpensTheTaleJournal() {
        ScreenDriver.client("sc_ledger");
        ScreenDriver.open(null);
        // LedgerScreen.last is static and picks the tab the ledger opens on, so it is set first to
        // fix the starting tab. On the in-hand tab the test expects the none message.
        LedgerScreen.last = LedgerScreen.Tab.IN_HAND;
        Screen ledger = ScreenDriver.press(GuideKeys.LEDGER);
        assertInstanceOf(LedgerScreen.class, ledger);
        assertTrue(ScreenDriver.text(ledger).contains("murimcraft.ledger.none"), ScreenDriver.text(ledger));
        ScreenDriver.click(ledger, "murimcraft.ledger.tab.tales");
        ScreenDriver.click(ledger, "murimcraft.ledger.tales.open");
        Screen journal = ScreenDriver.current();
        assertInstanceOf(TaleJournalScreen.class, journal);
        assertTrue(ScreenDriver.text(journal).contains("item.murimcraft.jianghu_journal"), ScreenDriver.text(journal));
        ScreenDriver.open(null);
    }
}
