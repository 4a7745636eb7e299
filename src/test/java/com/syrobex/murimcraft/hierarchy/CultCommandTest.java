/*
 * Drives the cult features through StartHarness, where run executes a command line as the named
 * player and send delivers a client packet, each returning the captured output. The tests cover
 * the refusals for non-members, the merit admin setter, iron and tagged tribute, the merit shop's
 * rank and price checks, and title challenges. Each test joins its own player to the heavenly
 * demon sect first, apart from the refusal test, whose player is never a member.
 */
package com.syrobex.murimcraft.hierarchy;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import com.syrobex.murimcraft.village.SectVillager;

import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CultCommandTest {
    @Test
    void cultTableTitlesAndTheMeritSetterRefuseANonMember() {
        // Cu1 never joined a sect, so the table, the titles and the merit setter all refuse.
        assertTrue(run("Cu1", "murim cult").contains("[to Cu1] murimcraft.cult.refuse.not_member"));
        assertTrue(run("Cu1", "murim cult titles").contains("[to Cu1] murimcraft.cult.refuse.not_member"));
        assertTrue(run("Cu1", "murim merit Cu1 5").contains("[to Cu1] murimcraft.cult.refuse.not_member"));
    }

    @Test
    void theMeritSetterWritesTheMeritTheTableShows() {
        run("Cu2", "murim sect set murimcraft:heavenly_demon");
        String out = run("Cu2", "murim merit Cu2 500");
        // Only the start of the argument list is checked; the arguments after the name and the 500
        // are left open.
        assertTrue(out.contains("[to Cu2] murimcraft.cult.admin.merit[Cu2, 500, "), out);
        out = run("Cu2", "murim cult");
        assertTrue(out.contains("[to Cu2] murimcraft.cult.your_merit[500, "), out);
    }

    @Test
    void tributeWeighsIronAndTheTributeTagAndTheShopSellsByRankAndPrice() {
        run("Cu3", "murim sect set murimcraft:heavenly_demon");
        ServerPlayer p = StartHarness.player("Cu3");
        // Five iron and two gold weigh 22 in all. The iron is removed, and a second tribute finds
        // nothing left to weigh.
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 5));
        p.getInventory().add(new ItemStack(Items.GOLD_INGOT, 2));
        assertTrue(run("Cu3", "murim cult tribute").contains("[to Cu3] murimcraft.cult.tribute[22]"));
        assertEquals(0, p.getInventory().countItem(Items.IRON_INGOT));
        assertTrue(run("Cu3", "murim cult tribute").contains("[to Cu3] murimcraft.cult.tribute.none"));
        // 22 merit: an outer disciple cannot pay 50, a hall master's manual asks the rank first
        assertTrue(run("Cu3", "murim cult buy murimcraft:demonic_breathing_manual").contains("murimcraft.cult.buy.merit[50, 22]"));
        assertTrue(run("Cu3", "murim cult buy murimcraft:blood_demon_manual")
                .contains("murimcraft.cult.buy.rank[hierarchy.murimcraft.hall_master, "));
        // The blood demon manual then sells, and the table shows 100 and 400 at hall master. The
        // purchase took 300 from the first figure, while the second still sets the rank.
        run("Cu3", "murim merit Cu3 400");
        assertTrue(run("Cu3", "murim cult buy murimcraft:blood_demon_manual").contains("murimcraft.cult.buy.ok["));
        String out = run("Cu3", "murim cult");
        assertTrue(out.contains("murimcraft.cult.your_merit[100, 400, hierarchy.murimcraft.hall_master]"), out);
    }

    @Test
    void theTitleBookListsEachTitleWithItsHolderAndAChallengeNeedsTheTitlesMerit() {
        run("Cu4", "murim sect set murimcraft:heavenly_demon");
        String out = run("Cu4", "murim cult titles");
        // The book lists grand elder with 1 of 1 seat at 1600 merit and elder with 1 of 2 seats at
        // 800. Each line includes the title's current holder.
        assertTrue(out.contains("murimcraft.title.book.title[hierarchy.murimcraft.grand_elder, 1, 1, 1600, ")
                && out.contains("murimcraft.title.book.title[hierarchy.murimcraft.elder, 1, 2, 800, ")
                && out.contains("Do Gwi-saeng"), out);
        // below the title's merit the challenge is refused; with it the bout opens in the arena against the holder
        assertTrue(run("Cu4", "murim cult challenge elder").contains("[to Cu4] murimcraft.title.refuse.not_qualified["));
        // 900 merit clears the elder's 800, so the challenge opens a duel against the holder.
        run("Cu4", "murim merit Cu4 900");
        assertTrue(run("Cu4", "murim cult challenge elder").contains("[to Cu4] murimcraft.title.duel.start[Do Gwi-saeng, hierarchy.murimcraft.elder]"));
        ServerPlayer p = StartHarness.player("Cu4");
        // The holder is the first SectVillager within 32 blocks of the player. It is killed by the
        // player's attack so that the win counts for the player.
        SectVillager holder = p.level().getEntitiesOfClass(SectVillager.class, p.getBoundingBox().inflate(32)).getFirst();
        holder.hurtServer(p.level(), p.level().damageSources().playerAttack(p), 10000);
        run("Cu4", "");
        out = run("Cu4", "murim cult titles");
        // the elder title has two seats, so the winner takes the free one beside its holder
        assertTrue(out.contains("title[hierarchy.murimcraft.elder, 2, 2, 800, ") && out.contains("Cu4 · murimcraft.title.book.you"), out);
    }

    @Test
    void theShopAndTheTitleBookAnswerTheirPacketsFromTheClient() {
        run("Cu5", "murim sect set murimcraft:heavenly_demon");
        run("Cu5", "murim merit Cu5 400");
        ServerPlayer p = StartHarness.player("Cu5");
        // The MeritShopBuy packet makes the same purchase as the buy command, and the table shows
        // the same 100 and 400 at hall master.
        send(p, new MeritShopBuy(MurimItems.BLOOD_DEMON_MANUAL_ID));
        assertTrue(run("Cu5", "murim cult").contains("murimcraft.cult.your_merit[100, 400, hierarchy.murimcraft.hall_master]"));
        // the title book's challenge goes for the entry title's weakest holder
        run("Cu5", "murim merit Cu5 900");
        String out = send(p, new TitleBookAction("challenge", ""));
        assertTrue(out.contains("[to Cu5] murimcraft.title.duel.start[Do Gwi-saeng, hierarchy.murimcraft.elder]"), out);
    }
}
