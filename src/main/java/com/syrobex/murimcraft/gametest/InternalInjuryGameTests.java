/*
 * Game tests for internal injury, run on mock server players made by cultivator, which sets every
 * player to realm 3 with a chosen inner qi and current qi. Each test takes a millisecond timestamp
 * from System.currentTimeMillis and passes it to the injury, clash, cure, regeneration and clock
 * calls. It then checks the results on the player attachments. register binds every test method to
 * a name, and every test ends by handing the players it created to CombatGameTests.done.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiRegen;
import com.syrobex.murimcraft.healer.HealerAttachments;
import com.syrobex.murimcraft.healer.HealerItems;
import com.syrobex.murimcraft.healer.HealerSessions;
import com.syrobex.murimcraft.healer.InjuryClock;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.healer.TechniqueClash;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * {@code /gametest run murimcraft.injury_*}
 *
 * <p>The whole arc in the large: the clash that wounds both sides, the wound
 * that heals with wall-clock rather than in-game time, and the three ways out.
 */
final class InternalInjuryGameTests {
    private InternalInjuryGameTests() {
    }

    /**
     * Eight names under the injury_ prefix, each registered with the same value 40 and pointing at
     * one method below.
     */
    static void register() {
        CoreGameTests.test("injury_clash_both", 40, InternalInjuryGameTests::clash);
        CoreGameTests.test("injury_clash_miss", 40, InternalInjuryGameTests::miss);
        CoreGameTests.test("injury_time_cure", 40, InternalInjuryGameTests::time);
        CoreGameTests.test("injury_pill_cure", 40, InternalInjuryGameTests::pill);
        CoreGameTests.test("injury_acupuncture_cure", 40, InternalInjuryGameTests::acupuncture);
        CoreGameTests.test("injury_relog", 40, InternalInjuryGameTests::relog);
        CoreGameTests.test("injury_effects", 40, InternalInjuryGameTests::effects);
        CoreGameTests.test("injury_clock", 40, InternalInjuryGameTests::clock);
    }

    /** Close arts bruise both sides and cap their usable qi. */
    private static void clash(GameTestHelper helper) {
        // Both sides start full, 100 inner and 100 qi, so any clamp shows up as qi lost below 100.
        var a = cultivator(helper, 100f, 100f);
        var b = cultivator(helper, 100f, 100f);
        var rules = InjuryRules.get(helper.getLevel().registryAccess());
        // One instant is shared by the exchange and the checks, so active() is asked about the
        // same moment the bruise was dated from.
        long now = System.currentTimeMillis();

        // Both sides pass 3 as their first and third numbers and close values (14 against 13) as
        // their second and fourth; miss shows that 14 against 2, or 1 against 5, makes exchange
        // return false.
        helper.assertTrue(TechniqueClash.exchange(a, b, 3, 14f, 3, 13f, rules, now)
            , "close arts clash");

        helper.assertTrue(InternalInjury.active(a, now) && InternalInjury.active(b, now)
            , "both sides are bruised");
        helper.assertTrue(HealerAttachments.sickness(a).sick() && HealerAttachments.sickness(b).sick()
            , "both can be treated");

        // The usable pool is clamped to what the meridians allow.
        float cap = 100f * rules.capFactor(HealerAttachments.injury(a).severity());
        // The 0.05 margin absorbs float rounding between the cap worked out here and the stored
        // qi. The strict check below 100 proves the clamp really lowered the pool rather than the
        // cap simply being at or above it.
        helper.assertTrue(MurimAttachments.get(a).qi() <= cap + 0.05f
                && MurimAttachments.get(a).qi() < 100f
            , "usable qi is capped at " + MurimAttachments.get(a).qi() + " of " + cap);
        helper.assertTrue(MurimAttachments.get(b).qi() <= cap + 0.05f
            , "the defender's qi is capped too");

        CombatGameTests.done(helper, a, b);
    }

    /** Uneven arts or a wide realm gap do not clash. */
    private static void miss(GameTestHelper helper) {
        // 40 inner and 20 qi on each side.
        var a = cultivator(helper, 40f, 20f);
        var b = cultivator(helper, 40f, 20f);
        var rules = InjuryRules.get(helper.getLevel().registryAccess());
        long now = System.currentTimeMillis();

        // Same 3 on both sides but 14 against 2 in the second and fourth numbers.
        helper.assertFalse(TechniqueClash.exchange(a, b, 3, 14f, 3, 2f, rules, now)
            , "uneven arts do not clash");
        // Equal 14s, but the first and third numbers sit far apart, 1 against 5.
        helper.assertFalse(TechniqueClash.exchange(a, b, 1, 14f, 5, 14f, rules, now)
            , "a wide realm gap does not clash");
        // Both exchanges returned false, and this checks that neither left an injury behind
        // anyway.
        helper.assertFalse(InternalInjury.active(a, now) || InternalInjury.active(b, now)
            , "no bruise without a meeting");

        CombatGameTests.done(helper, a, b);
    }

    /**
     * Recovery rides the absolute clock, so time offline counts.
     */
    private static void time(GameTestHelper helper) {
        var player = cultivator(helper, 40f, 20f);
        long now = System.currentTimeMillis();
        // A bruise whose clock ran out a second ago.
        HealerAttachments.setInjury(player, new InternalInjury(0.7f, now - 1000L));

        // The tick gets the expired record. The severity check below proves the stored value was
        // wiped, not just that active reads false.
        InternalInjury.tick(player, now);

        helper.assertFalse(InternalInjury.active(player, now)
            , "two hours of wall clock, including time offline, clears it");
        helper.assertTrue(HealerAttachments.injury(player).severity() == 0f, "the saved bruise is gone");

        CombatGameTests.done(helper, player);
    }

    /** The pill settles the bruise in one serving, and an alchemist sells it. */
    private static void pill(GameTestHelper helper) {
        var player = cultivator(helper, 40f, 20f);
        var rules = InjuryRules.get(helper.getLevel().registryAccess());
        // Severity 0.8, dated now, with the caps from the registry's rules.
        InternalInjury.inflict(player, 0.8f, System.currentTimeMillis(), rules);
        // Survival mode matters because item use in creative mode normally leaves the stack
        // unchanged, and the empty-stack check depends on the pill being consumed.
        player.setGameMode(GameType.SURVIVAL);

        var stack = new ItemStack(HealerItems.INTERNAL_INJURY_PILL.get());
        // Calling finishUsingItem directly skips the eating duration, so the cure lands within the
        // same tick.
        stack.getItem().finishUsingItem(stack, helper.getLevel(), player);

        helper.assertTrue(stack.isEmpty(), "the pill is consumed, count " + stack.getCount());
        helper.assertFalse(InternalInjury.active(player, System.currentTimeMillis())
            , "the pill settles the bruise");
        helper.assertFalse(HealerAttachments.sickness(player).sick(), "the treatment illness goes with it");

        // The alchemist is built directly with its profession set.
        var smith = MurimVillages.VILLAGER.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
        smith.setProfession(VillageProfession.ALCHEMIST);
        boolean sold = false;
        // Every offer is scanned and any match counts, so the pill's place in the trade list does
        // not matter.
        for (var offer : smith.getOffers()) {
            if (offer.getResult().is(HealerItems.INTERNAL_INJURY_PILL.get())) {
                sold = true;
            }
        }
        helper.assertTrue(sold, "an alchemist sells the pill");
        smith.discard();

        CombatGameTests.done(helper, player);
    }

    /** Treatment by a healer player, by a village physician, and by a single acupoint. */
    private static void acupuncture(GameTestHelper helper) {
        var healer = cultivator(helper, 40f, 20f);
        var patient = cultivator(helper, 40f, 20f);
        // Healer and patient are put on the same coordinates, so the session opens with no
        // distance between them.
        patient.teleportTo(helper.getLevel(), 1.5, 1.0, 1.5, java.util.Set.of(), 0f, 0f, false);
        healer.teleportTo(helper.getLevel(), 1.5, 1.0, 1.5, java.util.Set.of(), 0f, 0f, false);

        // Two needles clear a full bruise.
        var rules = InjuryRules.get(helper.getLevel().registryAccess());
        InternalInjury.inflict(patient, 1.0f, System.currentTimeMillis(), rules);
        // The calls run in order on the healer: open the diagnosis, start treatment, then play the
        // cards; play reports CURED once the bruise is gone.
        helper.assertTrue(HealerSessions.openDiagnosis(healer, patient, true), "a healer can open the card");
        helper.assertTrue(HealerSessions.treat(healer) == HealerSessions.Result.OK, "treatment starts");
        helper.assertTrue(HealerSessions.play(healer,
                java.util.List.of("murimcraft:acupuncture", "murimcraft:acupuncture")) == HealerSessions.Result.CURED
            , "two needles clear the bruise");

        helper.assertFalse(InternalInjury.active(patient, System.currentTimeMillis())
            , "acupuncture cured the injury");
        helper.assertFalse(HealerAttachments.sickness(patient).sick(), "the illness is gone");
        // The cure must not cost the patient their life.
        helper.assertTrue(patient.isAlive() && patient.getHealth() >= 1f, "the patient lives");

        // A village herbalist treats an injured cultivator who shift-clicks it
        // with an empty hand; treating yourself earns no standing.
        var self = cultivator(helper, 40f, 20f);
        // Standing is read before the injury and the treatment, so the final check compares
        // against the untouched value.
        int standing = com.syrobex.murimcraft.faction.Factions.get(self).get(com.syrobex.murimcraft.faction.Factions.RIGHTEOUS);
        InternalInjury.inflict(self, 1.0f, System.currentTimeMillis(), rules);
        var doctor = com.syrobex.murimcraft.village.MurimVillages.VILLAGER.get()
            .create(helper.getLevel(), EntitySpawnReason.COMMAND);
        doctor.setProfession(com.syrobex.murimcraft.village.VillageProfession.HERBALIST);
        // The physician is placed first and the cultivator moved onto it.
        doctor.snapTo(2.5, 1.0, 1.5, 0f, 0f);
        // The physician is added to the level so the interaction event below involves a real,
        // placed entity.
        helper.getLevel().addFreshEntity(doctor);
        self.teleportTo(helper.getLevel(), doctor.getX(), doctor.getY(), doctor.getZ(), java.util.Set.of(), 0f, 0f, false);
        // Shift held and an empty main hand are the conditions that let the herbalist take the
        // click.
        self.setShiftKeyDown(true);
        self.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        // The interaction is posted on the NeoForge event bus; a canceled result means a handler
        // consumed the click and opened treatment.
        helper.assertTrue(net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(
                    self, net.minecraft.world.InteractionHand.MAIN_HAND, doctor)).isCanceled()
            , "a herbalist opens treatment of the injured cultivator");
        // From here the session belongs to self alone: treat and play are called on the
        // cultivator, not on the villager.
        helper.assertTrue(HealerSessions.treat(self) == HealerSessions.Result.OK, "the physician's table opens");
        helper.assertTrue(HealerSessions.play(self,
                java.util.List.of("murimcraft:acupuncture", "murimcraft:acupuncture")) == HealerSessions.Result.CURED
            , "acupuncture at the physician clears it");
        helper.assertFalse(InternalInjury.active(self, System.currentTimeMillis()), "the physician path cures");
        helper.assertTrue(com.syrobex.murimcraft.faction.Factions.get(self).get(com.syrobex.murimcraft.faction.Factions.RIGHTEOUS)
                == standing
            , "treating yourself does not farm standing");

        // An acupoint treats only an injured patient; a blank point does nothing.
        helper.assertTrue(!com.syrobex.murimcraft.healer.MeridianTouch.treated(patient, "ren_mai")
            , "a clear meridian is left alone");
        // The patient was just cured, so a fresh 0.5 bruise is needed before the acupoint has
        // anything to treat.
        InternalInjury.inflict(patient, 0.5f, System.currentTimeMillis(), rules);
        helper.assertTrue(com.syrobex.murimcraft.healer.MeridianTouch.treated(patient, "ren_mai")
            , "an acupoint clears the bruise");
        // The point name here is a single space.
        helper.assertFalse(com.syrobex.murimcraft.healer.MeridianTouch.treated(patient, " ")
            , "a blank point does nothing");

        doctor.discard();
        CombatGameTests.done(helper, healer, patient, self);
    }

    /**
     * The wall-clock survives a death, because the attachment copies, and a
     * codec round trip keeps the timestamp.
     */
    private static void relog(GameTestHelper helper) {
        var player = cultivator(helper, 40f, 20f);
        long until = System.currentTimeMillis() + 3_600_000L;  // an hour left
        HealerAttachments.setInjury(player, new InternalInjury(0.8f, until));

        var respawned = helper.makeMockServerPlayerInLevel();
        // Passing true marks the copy as a death, so only attachments set to survive death carry
        // over; the injury must be one of them.
        respawned.copyAttachmentsFrom(player, true);

        var kept = HealerAttachments.injury(respawned);
        // A 0.001 tolerance on severity allows for float storage, while the timestamp must match
        // exactly.
        helper.assertTrue(Math.abs(kept.severity() - 0.8f) < 0.001f && kept.untilMillis() == until
            , "death keeps the bruise");
        helper.assertTrue(kept.active(System.currentTimeMillis()), "the copied clock is still in the future");

        // The codec keeps the timestamp, so the bruise means the same thing
        // after a reload.
        var json = InternalInjury.CODEC.encodeStart(JsonOps.INSTANCE, kept).getOrThrow();
        var loaded = InternalInjury.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        helper.assertTrue(loaded.untilMillis() == until && loaded.active(System.currentTimeMillis())
            , "the saved timestamp reloads, so offline time still counts");

        CombatGameTests.done(helper, player, respawned);
    }

    /** The bruise cuts qi regeneration and coughs blood. */
    private static void effects(GameTestHelper helper) {
        // 10 qi out of 100 inner leaves room to regenerate.
        var healthy = cultivator(helper, 100f, 10f);
        var hurt = cultivator(helper, 100f, 100f);
        var rules = InjuryRules.get(helper.getLevel().registryAccess());

        InternalInjury.inflict(hurt, 1.0f, System.currentTimeMillis(), rules);
        // Qi is set to 10 after the injury, since inflicting can clamp qi, so both players start
        // the tick at the same 10.
        MurimAttachments.update(hurt, c -> c.withQi(10f));

        float beforeHealthy = MurimAttachments.get(healthy).qi();
        float beforeHurt = MurimAttachments.get(hurt).qi();
        QiRegen.tick(healthy);
        QiRegen.tick(hurt);
        float gainHealthy = MurimAttachments.get(healthy).qi() - beforeHealthy;
        float gainHurt = MurimAttachments.get(hurt).qi() - beforeHurt;

        // For example, if the healthy player gains 4 in one tick, the injured one must gain less
        // than 3.
        helper.assertTrue(gainHealthy > 0f && gainHurt < gainHealthy * 0.75f
            , "qi regen is cut: " + gainHurt + " vs " + gainHealthy);

        // A cough hurts but never takes the last point of health.
        hurt.setHealth(10f);
        // From 10 health the cough must take something yet leave at least 1.
        InternalInjury.cough(helper.getLevel(), hurt, 4f);
        helper.assertTrue(hurt.isAlive() && hurt.getHealth() >= 1f && hurt.getHealth() < 10f
            , "a blood cough hurts and leaves the last point, health " + hurt.getHealth());

        // At 1 health even a cough of strength 4 must leave the player alive.
        hurt.setHealth(1f);
        InternalInjury.cough(helper.getLevel(), hurt, 4f);
        helper.assertTrue(hurt.isAlive() && hurt.getHealth() >= 1f, "a cough at 1 health does not kill");

        CombatGameTests.done(helper, healthy, hurt);
    }

    /**
     * The HUD countdown, read as the label {@link InjuryClock#format} draws
     * from {@code displayMillis}: right after a clash it reads the full term,
     * and it shrinks as time passes.
     */
    private static void clock(GameTestHelper helper) {
        var a = cultivator(helper, 40f, 20f);
        var b = cultivator(helper, 40f, 20f);
        var rules = InjuryRules.get(helper.getLevel().registryAccess());
        long now = System.currentTimeMillis();

        // Equal arts on both sides, 4 and 16 each, so the exchange bruises a.
        helper.assertTrue(TechniqueClash.exchange(a, b, 4, 16f, 4, 16f, rules, now), "even arts clash");
        long until = HealerAttachments.injury(a).untilMillis();

        // What the HUD draws the moment the bruise lands: the full term, to
        // within the clash's own processing time.
        long left = InjuryClock.displayMillis(until, now);
        String shown = InjuryClock.format(left);
        // 7,200,000 ms is two hours and 7,140,000 ms is one hour 59 minutes, so up to a minute of
        // processing time is tolerated.
        helper.assertTrue(left <= 7_200_000L && left >= 7_140_000L
            , "remaining right after the clash is " + left + " ms (" + shown + ")");
        helper.assertTrue(shown.equals("2h 0m") || shown.equals("1h 59m")
            , "HUD would read " + shown);

        // A minute later the number has shrunk.
        long later = now + 60_000L;
        // For example, if the clash left exactly 7,200,000 ms, a minute later gives 7,140,000,
        // that is 1 h 59 min.
        long shrunk = InjuryClock.displayMillis(until, later);
        helper.assertTrue(shrunk < left
            , "a minute later is shorter: " + shrunk + " vs " + left);
        helper.assertTrue(InjuryClock.format(shrunk).equals("1h 59m")
            , "a minute later reads " + InjuryClock.format(shrunk));

        CombatGameTests.done(helper, a, b);
    }

    /**
     * The realm is always 3; only inner qi and current qi vary between callers.
     */
    private static net.minecraft.server.level.ServerPlayer cultivator(GameTestHelper helper, float inner, float qi) {
        var player = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(player, c -> c.withRealm(3).withInnerQi(inner).withQi(qi));
        return player;
    }
}
