/*
 * Runs the Longquan trial inside a live server. The first test makes the player a grandmaster
 * smith, spawns a blacksmith villager standing as the Longquan master, and judges twice.
 * Empty-handed, the trial begins; holding a high-quality bronze jian, the mountain step is
 * recorded in the player's SmithMastery. The second test builds a convergence state for copy 4 and
 * checks that taking the mountain consumes the famous blade on the anvil. A matching blade in the
 * pack is left alone.
 */
package com.syrobex.murimcraft.forge.convergence;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.List;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.RareMetals;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.forge.SmithMastery;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class LongquanTrialJobTest {

    @Test
    void theLongquanMasterBeginsTheTrialAndCountsAHighBronzePieceForTheMountain() {
        ServerPlayer p = player("lq_smith");
        ServerLevel level = p.level();
        run("lq_smith", "murim smith points lq_smith 500");
        // The treatise, appraisal and grandmaster realm are written straight into the player's
        // attachments rather than earned through play.
        SmithMastery.update(p, m -> m.withTreatise().withAppraisal());
        MurimAttachments.update(p, c -> c.withRealm(SmithMastery.GRANDMASTER_REALM));
        SectVillager master = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        master.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0f, 0f);
        level.addFreshEntity(master);
        master.setProfession(VillageProfession.BLACKSMITH);
        // This gives the villager the ESSENTIAL tier with the Longquan master's catalog id; the
        // remaining numbers are zero and the dimension is the overworld.
        master.setData(NpcTiers.STANDING, new NpcStanding(NpcTier.ESSENTIAL, EssentialCatalog.LONGQUAN_MASTER.id(),
                0, 0, 0f, 0, 0, 0, "minecraft:overworld", 0L));
        // The first judgement is made with an empty main hand and yields the begin message.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        String out = judge(p, master);
        assertTrue(out.contains("[to lq_smith] murimcraft.longquan_trial.begin"), out);
        ItemStack jian = new ItemStack(MurimItems.JIAN.get());
        // A COMMON-grade, HIGH-quality bronze jian made under the player's name is the piece the
        // master counts toward the mountain.
        jian.set(MurimItems.FORGE_GRADE.get(), new ForgeGrade(ForgeGrade.Grade.COMMON, ForgeGrade.Quality.HIGH,
                "lq_smith", "murimcraft:bronze", 0L));
        p.setItemInHand(InteractionHand.MAIN_HAND, jian);
        out = judge(p, master);
        assertTrue(out.contains("[to lq_smith] murimcraft.longquan_trial.mountain.shown"), out);
        // Reading longquan progress back from SmithMastery shows the step was stored, not only
        // announced.
        assertTrue(LongquanTrial.mountain(SmithMastery.of(p).longquan()));
    }

    @Test
    void aCopyThatMeltsAFamousBladeTakesTheAnvilBladeAndLeavesTheOneInThePack() {
        ServerPlayer p = player("lq_mountain");
        ServerLevel level = p.level();
        BlockPos anvil = p.blockPosition().offset(2, 0, 0);
        // Flag 3 is the usual block-update-plus-client-sync flag. The anvil's block entity then
        // receives a famous jian as its work.
        level.setBlock(anvil, SmithyBlocks.ANVIL.get().defaultBlockState(), 3);
        ((MurimAnvilBlockEntity) level.getBlockEntity(anvil)).place(level, famous());
        // Clearing the inventory first means the count below sees only the pack's famous blade.
        p.getInventory().clearContent();
        p.getInventory().add(famous());
        p.getInventory().add(new ItemStack(RareMetals.MYRIAD_COLD_IRON.get(), 2));
        p.getInventory().add(new ItemStack(RareMetals.COLD_IRON_INGOT.get(), 2));
        // The fourth copy melts a famous blade; the one on the anvil is that blade.
        ConvergenceState state = new ConvergenceState(new EnumMap<>(ConvergenceCondition.class), List.of(),
                null, null, 4, 0, null, null, null, null, false, null);
        assertTrue(Convergence.takeMountain(p, level, anvil, state));
        // An empty work slot shows the take came from the anvil.
        assertTrue(((MurimAnvilBlockEntity) level.getBlockEntity(anvil)).work().isEmpty());
        int famous = 0;
        // Every slot is scanned by index. Exactly one famous blade left proves the pack copy was
        // not the one consumed.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (Convergence.famousBlade(p.getInventory().getItem(i))) famous++;
        }
        assertEquals(1, famous);
    }

    private static ItemStack famous() {
        ItemStack jian = new ItemStack(MurimItems.JIAN.get());
        jian.set(MurimItems.FORGE_GRADE.get(), new ForgeGrade(ForgeGrade.Grade.FAMOUS, ForgeGrade.Quality.HIGH,
                "lq_mountain", "murimcraft:bronze", 0L));
        return jian;
    }

    /** Opens a talk with the smith and picks the row where he judges work. */
    private static String judge(ServerPlayer p, SectVillager smith) {
        // seen returns the text captured while the block runs, so the result holds the reply to
        // the judge_work choice.
        return seen(() -> {
            smith.interact(p, InteractionHand.MAIN_HAND);
            // The choice carries the smith's entity id and the row name, and is delivered to the
            // server as if the player's client had sent it.
            NetworkRegistry.deliverToServer(new Talk.Choose(smith.getId(), "judge_work"), p);
        });
    }
}
