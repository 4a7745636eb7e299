/*
 * Runs quest party commands as players. Without a quest, share and join are refused, and cargo for
 * an unknown employer is refused with its name. Then one player takes a board slip near Crimson
 * Peak City and gets a beast contract. The contract is shared with a second player standing close
 * by, who joins and sees it. Last, cargo is sealed for the merchant guild.
 */
package com.syrobex.murimcraft.realm.quest;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.realm.Holding;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PartyCommandTest {
    @Test
    void shareAndJoinWithoutAQuestAndCargoForAnUnknownEmployerAreRefused() {
        assertTrue(run("Pa1", "murim quest share 1").contains("[to Pa1] murimcraft.party.refused.no_quest"));
        assertTrue(run("Pa1", "murim quest join Nobody 1").contains("[to Pa1] murimcraft.party.refused.no_quest"));
        assertTrue(run("Pa1", "murim quest cargo crate murimcraft:nosuch 5")
                .contains("[to Pa1] murimcraft.employer.unknown[murimcraft:nosuch]"));
    }

    @Test
    void aBoardSlipIsTakenAsAContractSharedWithAPartyAndCargoIsSealedForAKnownEmployer() {
        ServerPlayer p = StartHarness.player("Pa2");
        ServerPlayer q = StartHarness.player("Pa3");
        // QuestCommandTest.holding finds the holding by its name.
        Holding city = QuestCommandTest.holding("Crimson Peak City");
        BlockPos board = new BlockPos(city.x + 4, 64, city.z);
        BlockUse.place(p, board, NoticeBoardBlock.BLOCK.get());
        // Both players stand between the city and the board, so the invitation below reaches Pa3.
        p.snapTo(city.x + 2.5, 64, city.z + 0.5);
        q.snapTo(city.x + 1.5, 64, city.z + 0.5);
        // the board screen's take of the first slip, as the client sends it
        String out = send(p, new NoticeBoards.Take(board, 0));
        assertTrue(out.contains("[to Pa2] murimcraft.contract.terms.beast[")
                && out.contains("murimcraft.quest.accepted[murimcraft.quest.t.beast_contract.title["), out);
        // With no board screen open, choosing slip 1 by command is refused.
        assertTrue(run("Pa2", "murim quest board 1").contains("[to Pa2] murimcraft.board.not_open"));
        assertTrue(run("Pa2", "murim quest share 1").contains("[to Pa3] murimcraft.party.invited[Pa2, murimcraft.quest.t.beast_contract.title["));
        // Pa3 joins by naming the sharer and slot 1.
        assertTrue(run("Pa3", "murim quest join Pa2 1").contains("[to Pa3] murimcraft.party.joined[Pa3, "));
        assertTrue(run("Pa3", "murim quest list").contains("[to Pa3] murimcraft.party.member_line[murimcraft.quest.t.beast_contract.title["));
        // Cargo for a known employer gives the crate item to Pa2.
        assertTrue(run("Pa2", "murim quest cargo crate murimcraft:merchant_guild 5")
                .contains("[to Pa2] murimcraft.cargo.given[item.murimcraft.cargo_crate, Pa2]"));
    }
}
