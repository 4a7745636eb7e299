package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.HealerSessions;
import com.syrobex.murimcraft.healer.IllnessPulse;
import com.syrobex.murimcraft.healer.Patients;
import com.syrobex.murimcraft.healer.Sickness;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The healer loop, end to end, under real servers:
 *
 * - sneaking with empty hands on a sick villager is diagnosis and not a trade;
 * - disciples can be patients, sect masters cannot;
 * - the right treatment cures, and the patient's minecraft health is untouched;
 * - a strong card spends qi, cuts the healer's own max health, and still does
 *   not cure qi deviation;
 * - plays are rate limited (the gap is not a card cooldown);
 * - getting it wrong costs vitality, and a patient is never harmed;
 * - a cured patient is not cured twice.
 */
final class HealerGameTests {
    private HealerGameTests() {
    }

    static void register() {
        // Each test gets 40 ticks; rateLimit uses about 6 of them before its final play.
        CoreGameTests.test("healer_diagnose_villager", 40, HealerGameTests::diagnose);
        CoreGameTests.test("healer_treatment_cures", 40, HealerGameTests::cures);
        CoreGameTests.test("healer_strong_card_costs_qi", 40, HealerGameTests::strongCard);
        CoreGameTests.test("healer_play_rate_limit", 40, HealerGameTests::rateLimit);
        CoreGameTests.test("healer_loss_spares_the_patient", 40, HealerGameTests::lossSpares);
        CoreGameTests.test("healer_cured_patient_not_cured_twice", 40, HealerGameTests::curedTwice);
    }

    private static void diagnose(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Villager villager = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new Vec3(1.5, 1, 1.5));
        IllnessPulse.infect(helper.getLevel(), villager, id("fever"));
        // Standing on the villager keeps it within reach of both the event handler and
        // openDiagnosis.
        standOn(helper, player, villager);

        // Diagnosis needs sneaking; each case below changes only the held item.
        player.setShiftKeyDown(true);

        // A sword is not the healing card: the interaction goes through as usual.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // post() returns the same event, so the test reads whether a handler canceled it.
        PlayerInteractEvent.EntityInteract sword = NeoForge.EVENT_BUS
                .post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, villager));
        helper.assertFalse(sword.isCanceled(), "a sword is not a diagnosis");

        // Sneak + empty hands: diagnosis. And diagnosis is not trade.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PlayerInteractEvent.EntityInteract diagnose = NeoForge.EVENT_BUS
                .post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, villager));
        // A canceled interaction means the villager's trade screen never opens.
        helper.assertTrue(diagnose.isCanceled(), "sneak + empty hand opens the card and blocks the trade");
        helper.assertTrue(HealerSessions.diagnosing(player), "the server holds the diagnosis");
        helper.assertTrue(HealerAttachments.sickness(villager).sick(), "still ill until treated");

        // A disciple can fall ill too.
        SectMaster disciple = helper.spawnWithNoFreeWill(MurimSites.SECT_MASTER.get(), new Vec3(3.5, 1, 1.5));
        // The false flag sets this SectMaster up as a disciple; true below makes it the master.
        disciple.setup(id("mount_hua"), false);
        helper.assertTrue(Patients.eligible(disciple), "a disciple can fall ill");

        // But the sect master is not a patient.
        SectMaster master = helper.spawnWithNoFreeWill(MurimSites.SECT_MASTER.get(), new Vec3(5.5, 1, 1.5));
        master.setup(id("mount_hua"), true);
        helper.assertFalse(Patients.eligible(master), "the master you kneel to is not a patient");
        CombatGameTests.done(helper, player);
    }

    private static void curedTwice(GameTestHelper helper) {
        ServerPlayer player = healer(helper, 0, 40f, 20f);
        Villager villager = patient(helper, "fever");
        open(helper, player, villager);

        helper.assertTrue(HealerSessions.treat(player) == HealerSessions.Result.OK, "treatment opens");
        // Something else cured them while the card was open.
        HealerAttachments.setSickness(villager, Sickness.NONE);
        // Two needles would cure a fever, so REJECTED here comes from the stale session, not from
        // a weak hand of cards.
        helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:acupuncture",
                        "murimcraft:acupuncture")) == HealerSessions.Result.REJECTED,
                "the stale session is closed");
        helper.assertFalse(HealerAttachments.sickness(villager).sick(),
                "a healthy patient is not made ill");
        // Mastery was 0 going in and must stay 0, so a rejected play never counts as a cure.
        helper.assertTrue(HealerAttachments.mastery(player).mastery() == 0,
                "no mastery for a cure that did not happen");
        CombatGameTests.done(helper, player);
    }

    // --- cures

    private static void cures(GameTestHelper helper) {
        ServerPlayer player = healer(helper, 0, 40f, 20f);
        Villager villager = patient(helper, "fever");
        // Captured before the session opens, so the later equality check proves the cure never
        // touched vanilla health, not just that health is high.
        float hp = villager.getHealth();
        open(helper, player, villager);

        helper.assertTrue(HealerSessions.treat(player) == HealerSessions.Result.OK, "treatment opens");
        // Two needles clear a fever.
        helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:acupuncture",
                        "murimcraft:acupuncture")) == HealerSessions.Result.CURED, "two needles clear a fever");

        helper.assertFalse(HealerAttachments.sickness(villager).sick(), "the villager is cured");
        helper.assertTrue(villager.isAlive(), "a cure does not kill");
        // The cure works on the mod's illness, not on minecraft health.
        helper.assertTrue(villager.getHealth() == hp, "minecraft health is untouched");
        helper.assertTrue(HealerAttachments.mastery(player).mastery() == 1, "a cure raises mastery");
        // And the village noticed.
        helper.assertTrue(Factions.get(player).get(Factions.RIGHTEOUS) >= 20, "the village's faction notices");
        CombatGameTests.done(helper, player);
    }

    // --- the cost is real and it is the healer's

    private static void strongCard(GameTestHelper helper) {
        // Mastery 5 is needed to open treatment on qi deviation, as the assert on treat() below
        // expects.
        ServerPlayer player = healer(helper, 5, 40f, 20f);
        Villager villager = patient(helper, "qi_deviation");
        open(helper, player, villager);

        helper.assertTrue(HealerSessions.treat(player) == HealerSessions.Result.OK,
                "deviation is treatable at mastery 5");
        float qi = MurimAttachments.get(player).qi();
        helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:life_needle"))
                == HealerSessions.Result.OK, "the needle lands");
        // One year of qi, paid by the healer.
        float after = MurimAttachments.get(player).qi();
        // The window 0.9 to 1.1 allows float rounding around a cost of one year of qi.
        helper.assertTrue(qi - after > 0.9f && qi - after < 1.1f,
                "one year of qi: " + qi + " -> " + after);
        // Max hp is cut.
        helper.assertTrue(player.getMaxHealth() <= 16.5f, "max health is cut, now " + player.getMaxHealth());
        // And the healer stays alive.
        helper.assertTrue(player.isAlive() && player.getHealth() > 0, "the cost does not kill the healer");
        // One life needle does not cure qi deviation.
        helper.assertTrue(HealerAttachments.sickness(villager).sick(), "qi deviation outlasts one life needle");
        helper.assertTrue(villager.isAlive(), "the patient lives");
        CombatGameTests.done(helper, player);
    }

    // --- rate limit

    private static void rateLimit(GameTestHelper helper) {
        ServerPlayer player = healer(helper, 5, 40f, 20f);
        Villager villager = patient(helper, "qi_deviation");
        open(helper, player, villager);

        helper.assertTrue(HealerSessions.treat(player) == HealerSessions.Result.OK, "opened");
        helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:acupuncture"))
                == HealerSessions.Result.OK, "first cycle");
        // Illness hp after the first cycle is the baseline: the refused play must leave it equal,
        // and the delayed play must push it strictly lower.
        int after = HealerSessions.illnessHp(player);

        // A second play in the same tick is refused, and refusal leaves the
        // illness hp as it was.
        helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:acupuncture"))
                == HealerSessions.Result.RATE_LIMITED, "same tick is refused");
        helper.assertTrue(HealerSessions.illnessHp(player) == after, "a refused play changes nothing");

        // A few ticks later the gap has passed (this is waiting out the play
        // gap, not a card cooldown).
        helper.runAfterDelay(6L, () -> {
            helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:acupuncture"))
                    == HealerSessions.Result.OK, "the gap is not a card cooldown");
            helper.assertTrue(HealerSessions.illnessHp(player) < after, "the next cycle lands");
            CombatGameTests.done(helper, player);
        });
    }

    // --- a wrong step costs the healer

    private static void lossSpares(GameTestHelper helper) {
        ServerPlayer player = healer(helper, 0, 40f, 20f);
        Villager villager = patient(helper, "fever");
        float hp = villager.getHealth();

        // A patient with only a small vitality: one lost round uses it up.
        Sickness sickness = HealerAttachments.sickness(villager);
        // Keeps illness and severity, and sets both vitality values to 4 with the last field 0, so
        // one lost round drains vitality to zero. The patient is still treatable because vitality
        // starts full.
        HealerAttachments.setSickness(villager, new Sickness(sickness.illness(), sickness.severity(), 4, 4, 0));
        open(helper, player, villager);

        helper.assertTrue(HealerSessions.treat(player) == HealerSessions.Result.OK,
                "a full (if small) vitality can be treated");
        // A single needle is not enough, and the fever wins this round.
        helper.assertTrue(HealerSessions.play(player, List.of("murimcraft:acupuncture"))
                == HealerSessions.Result.WORSENED, "the cough finishes them");

        // The treatment was lost, but the patient is not harmed.
        helper.assertTrue(villager.isAlive(), "a lost treatment does not kill a villager");
        helper.assertTrue(villager.getHealth() == hp, "their minecraft health stays");
        Sickness after = HealerAttachments.sickness(villager);
        // A lost round leaves the patient sick with zero vitality and not ready, so another
        // treatment has to wait for vitality to regrow.
        helper.assertTrue(after.sick() && after.vitality() == 0 && !after.ready(),
                "vitality has to grow back before a retry");
        CombatGameTests.done(helper, player);
    }

    // --- plumbing

    private static ServerPlayer healer(GameTestHelper helper, int mastery, float innerQi, float qi) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(player, c -> c.withInnerQi(innerQi).withQi(qi));
        HealerAttachments.updateMastery(player, m -> m.withMastery(mastery));
        return player;
    }

    private static Villager patient(GameTestHelper helper, String illness) {
        // Spawned with no free will so it stays at the spot where the healer is teleported.
        Villager villager = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new Vec3(1.5, 1, 1.5));
        IllnessPulse.infect(helper.getLevel(), villager, id(illness));
        return villager;
    }

    private static void open(GameTestHelper helper, ServerPlayer player, Villager villager) {
        standOn(helper, player, villager);
        // The true flag is passed as in the tests; a false result means the player was not in
        // reach.
        helper.assertTrue(HealerSessions.openDiagnosis(player, villager, true), "in reach");
    }

    private static void standOn(GameTestHelper helper, ServerPlayer player, Villager villager) {
        // An empty relative-movement set makes these coordinates absolute, and rotation is 0.
        player.teleportTo(helper.getLevel(), villager.getX(), villager.getY(), villager.getZ(),
                Set.of(), 0f, 0f, false);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
