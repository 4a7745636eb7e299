/*
 * Follows sect founding through live item use and commands. First, a player with no cultivation
 * method tries to set a sect core; the attempt fails, the item is kept and the ground stays clear.
 * Second, a founder with a method, a realm and techniques places the core and seals a charter. A
 * second player is then invited, ranked and funded, and studies a technique from the sect library.
 * The founder hires before and after placing a notice board, and recruits after recording an
 * encounter.
 */
package com.syrobex.murimcraft.founding;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.seen;
import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.TaelBagItem;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FoundingItemsJobTest {
    @Test
    void sectCoreIsRefusedToAFounderWithoutAMethodAndKept() {
        ServerPlayer p = player("it_core");
        ItemStack core = new ItemStack(SectCores.CORE_ITEM.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, core);
        // The hit targets the top face of a block below the player, so the core would land on
        // ground.above(), which is the spot checked afterwards.
        BlockPos ground = p.blockPosition().offset(2, -1, -3);
        // A one-slot array carries the result out of the lambda, because a captured local must be
        // effectively final.
        InteractionResult[] r = new InteractionResult[1];
        String out = seen(() -> r[0] = core.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        assertEquals(InteractionResult.FAIL, r[0]);
        assertTrue(out.contains("[to it_core] murimcraft.found.method"), out);
        // The count stays 1 and the space above stays replaceable, so the refusal consumed nothing
        // and placed nothing.
        assertEquals(1, core.getCount());
        assertTrue(p.level().getBlockState(ground.above()).canBeReplaced());
    }

    @Test
    void aFounderSetsACoreSealsTheCharterAndAMemberJoinsRisesAndStudiesTheLibrary() {
        ServerPlayer a = player("fo_a");
        a.setPos(5200.5, 100, 5200.5);
        // The cultivation method the first test lacked is given here, along with realm 6 and three
        // techniques, all by command before the core is used.
        run("fo_a", "murim cultivation method murimcraft:orthodox_breathing");
        run("fo_a", "murim cultivation realm 6");
        for (String t : new String[] {"hua_light_splitting_sword", "namgung_thunder_strike", "emei_golden_summit_crescent"}) {
            run("fo_a", "murim technique learn murimcraft:" + t);
        }
        ItemStack bag = new ItemStack(MurimItems.TAEL_BAG.get());
        TaelBagItem.set(bag, 12000);
        a.getInventory().add(bag);
        ItemStack core = new ItemStack(SectCores.CORE_ITEM.get());
        a.setItemInHand(InteractionHand.MAIN_HAND, core);
        BlockPos ground = a.blockPosition().offset(2, -1, 0);
        InteractionResult[] r = new InteractionResult[1];
        seen(() -> r[0] = core.useOn(new UseOnContext(a, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false))));
        assertEquals(InteractionResult.SUCCESS, r[0]);
        // The charter is sent as a packet. Its name, "Fo Gate", comes back as the argument of both
        // the sealed and the invited messages.
        String out = send(a, new SealCharter("sect", "Fo Gate", "", 0, 0, 0, ""));
        assertTrue(out.contains("[to fo_a] murimcraft.found.sealed[Fo Gate]"), out);

        ServerPlayer b = player("fo_b");
        b.setPos(5201.5, 100, 5200.5);
        assertTrue(run("fo_a", "murim sect invite fo_b").contains("[to fo_b] murimcraft.found.invited[Fo Gate]"));
        run("fo_b", "murim sect accept");
        // After accepting, both players carry the same sect value in their attachments.
        assertEquals(MurimAttachments.get(a).sect(), MurimAttachments.get(b).sect());
        assertTrue(run("fo_a", "murim sect rank fo_b 1").contains("[to fo_b] murimcraft.found.ranked["));
        run("fo_a", "murim sect grant fo_b 1000");
        // The member studies after being ranked 1 and granted 1000.
        out = run("fo_b", "murim sect study \"murimcraft:namgung_thunder_strike\"");
        assertTrue(out.contains("[to fo_b] murimcraft.found.studied"), out);
        assertTrue(MurimAttachments.get(b).knows(Identifier.fromNamespaceAndPath("murimcraft", "namgung_thunder_strike")));
        // Studying the same technique again answers known.
        assertTrue(run("fo_b", "murim sect study \"murimcraft:namgung_thunder_strike\"").contains("murimcraft.found.known"));

        // Hiring fails with no_board until a notice board is placed beside the founder, then
        // succeeds.
        assertTrue(run("fo_a", "murim sect hire").contains("[to fo_a] murimcraft.found.no_board"));
        BlockUse.place(a, a.blockPosition().offset(-2, 0, 0), NoticeBoardBlock.BLOCK.get());
        assertTrue(run("fo_a", "murim sect hire").contains("[to fo_a] murimcraft.found.hired"));
        // The recorded orphan encounter is what recruit turns into a recruited Orphan.
        Founding.noteEncounter(a, "orphan");
        assertTrue(run("fo_a", "murim sect recruit").contains("[to fo_a] murimcraft.found.recruited[Orphan]"));
    }
}
