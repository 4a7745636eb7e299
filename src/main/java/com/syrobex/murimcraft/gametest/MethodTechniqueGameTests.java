/*
 * Game tests for two techniques that only a chosen cultivation method can cast: Blood Price, which
 * costs a fraction of max health, and Asura Rend, which costs only qi. The two test bodies build
 * mock server players with cultist and ready, move them with place, and teach through manuals with
 * read. Each then calls TechniqueCaster.cast and checks the Result along with health, qi and the
 * refusal text from CombatInputs.refusal. Checks that wait on combat run inside runAfterDelay,
 * which then hands every player the test made to CombatGameTests.done.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.combat.HealthPrice;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Method-gated signature arts: the Blood Price health cost and the qi-only Asura Rend. */
final class MethodTechniqueGameTests {
    /**
     * Built with CoreGameTests.id and used both as registry keys for the technique lookup and as
     * the ids passed to knows, learn and cast.
     */
    private static final Identifier BLOOD = CoreGameTests.id("demonic_blood_price");
    private static final Identifier ASURA = CoreGameTests.id("demonic_asura_rend");

    private MethodTechniqueGameTests() {
    }

    /**
     * Registers the two test bodies by method reference, each with the same two numeric arguments.
     */
    static void register() {
        CoreGameTests.test("blood_price_gate_and_clamp", 80, 72,
                MethodTechniqueGameTests::blood);
        CoreGameTests.test("asura_rend_gate", 80, 72,
                MethodTechniqueGameTests::asura);
    }

    private static void blood(GameTestHelper helper) {
        var art = helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(BLOOD).base();
        // The default 0f means a missing hp_cost fails the 0.2 check below instead of throwing.
        float fraction = art.param("hp_cost", 0f);
        helper.assertTrue(art.requirement().method().orElseThrow()
                .equals(CoreGameTests.id("blood_demon_art")),
                "gated on Blood Demon Art");
        helper.assertTrue(Math.abs(fraction - 0.2f) < 1e-4,
                "a fifth of max health");

        // Gating: the manual is learnable early, but Blood Price waits for Peak.
        var early = cultist(helper, 3, 20f);
        read(early, new ItemStack(MurimItems.BLOOD_DEMON_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(early),
                CoreGameTests.id("blood_demon_art"),
                "the manual is learned at realm 3");
        helper.assertTrue(!MurimAttachments.get(early).knows(BLOOD),
                "Peak is required before Blood Price");
        // Reaching realm 4 with 40 qi is what the second reading needs; the first reading at realm
        // 3 gave the method but not the art.
        MurimAttachments.update(early, c -> c.withRealm(4).withInnerQi(40f).withQi(40f));
        read(early, new ItemStack(MurimItems.BLOOD_DEMON_MANUAL.get()));
        helper.assertTrue(MurimAttachments.get(early).knows(BLOOD),
                "reading again at Peak teaches Blood Price");

        // The sect manual teaches the open arts but not the signature ones.
        var orthodox = cultist(helper, 4, 40f);
        read(orthodox, sectManual());
        helper.assertTrue(MurimAttachments.get(orthodox).knows(
                CoreGameTests.id("demonic_shadow_fang")), "the sect manual still teaches the open arts");
        helper.assertTrue(!MurimAttachments.get(orthodox).knows(BLOOD)
                && !MurimAttachments.get(orthodox).knows(ASURA),
                "signature arts stay with their methods");

        // Having the method is not enough without learning the art itself.
        var stranger = ready(helper, "blood_demon_art", CoreGameTests.id("demonic_shadow_fang"));
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), stranger, BLOOD)
                == TechniqueCaster.Result.NOT_LEARNED, "not learned");

        // ONLY the method casts it — another method is refused before any health is paid.
        var other = ready(helper, "demonic_breathing", BLOOD);
        // Health is recorded first so the next check can prove a REQUIREMENT refusal happens
        // before the health price is taken.
        float otherHealth = other.getHealth();
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), other, BLOOD)
                == TechniqueCaster.Result.REQUIREMENT, "Demonic Breathing cannot cast it");
        helper.assertTrue(Math.abs(other.getHealth() - otherHealth) < 1e-3,
                "a refused cast spends no health");
        assertWrongMethod(helper, other, BLOOD, "cultivation_method.murimcraft.blood_demon_art");

        // Below Peak is the plain too-shallow wording, not the method wording.
        var young = ready(helper, "blood_demon_art", BLOOD);
        // Same method as the art needs, but realm 3 is below Peak, so the refusal must use the
        // plain requirement key and not the wrong-method one.
        MurimAttachments.update(young, c -> c.withRealm(3));
        var shallow = CombatInputs.refusal(young, BLOOD, TechniqueCaster.Result.REQUIREMENT);
        helper.assertTrue(shallow.getContents() instanceof TranslatableContents text
                && text.getKey().equals("murimcraft.cast.requirement"),
                "below Peak still says the cultivation is too shallow");

        // No qi: the cast is refused, so the price is not paid either.
        var broke = ready(helper, "blood_demon_art", BLOOD);
        MurimAttachments.update(broke, c -> c.withQi(0f));
        // Health is set to a known 20 so any price paid despite the NO_QI refusal would show up as
        // a drop.
        broke.setHealth(20f);
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), broke, BLOOD)
                == TechniqueCaster.Result.NO_QI, "no qi");
        helper.assertTrue(Math.abs(broke.getHealth() - 20f) < 1e-3,
                "no qi spends no health");

        // The clamp: casting from 3 health, the price only takes the room above 1.
        var clamper = ready(helper, "blood_demon_art", BLOOD);
        // Each caster stands at its own offset from the default spot so the bursts of different
        // players are apart.
        place(helper, clamper, 12.0, 0.0);
        float max = clamper.getMaxHealth();
        // Math.min keeps the value within max health; with a max of 20 the fifth would be 4, but
        // only 2 lie above 1, so the caster should end at exactly 1.
        clamper.setHealth(Math.min(3f, max));
        float start = clamper.getHealth();
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), clamper, BLOOD)
                == TechniqueCaster.Result.OK, "casts from 3 health");
        float left = clamper.getHealth();
        // The result must match HealthPrice.after on the same start, max and fraction, tying the
        // clamp in the cast to that helper.
        helper.assertTrue(Math.abs(left - HealthPrice.after(start, max, fraction)) < 1e-3,
                "paid only the room above 1: " + left);
        helper.assertTrue(Math.abs(left - 1f) < 1e-3, "stops at 1 health, was " + left);
        helper.assertTrue(clamper.isAlive(), "the price did not kill the caster");

        // Already at 1: nothing to take, and the cast still goes through.
        var floor = ready(helper, "blood_demon_art", BLOOD);
        place(helper, floor, -12.0, 0.0);
        // At 1 health there is no room above the floor, so the price is 0 and the cast is still
        // expected to return OK.
        floor.setHealth(1f);
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), floor, BLOOD)
                == TechniqueCaster.Result.OK, "casts at 1 health");
        helper.assertTrue(Math.abs(floor.getHealth() - 1f) < 1e-3 && floor.isAlive(),
                "1 health stays 1");

        // Healthy caster, wounded zombie: the burst kills, and the kill costs no further health.
        var killer = ready(helper, "blood_demon_art", BLOOD);
        place(helper, killer, 0.0, 12.0);
        killer.setHealth(killer.getMaxHealth());
        // Facing yaw 0 (toward +z), the caster at z 12 has the zombie 2 blocks straight ahead at z
        // 14.
        Zombie victim = CombatGameTests.zombie(helper, 0.0, 14.0);
        victim.setHealth(1f);
        // Fire resistance rules out burning as the cause of any damage, so only the burst can
        // explain the zombie's death.
        victim.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), killer, BLOOD)
                == TechniqueCaster.Result.OK, "the burst");
        float paid = killer.getHealth();
        // Starting at max health, a paid price leaves at most max minus 1, while the clamp keeps
        // at least 1.
        helper.assertTrue(paid <= killer.getMaxHealth() - 1f && paid >= 1f,
                "a slice was paid and the caster lives: " + paid);
        // After 14 ticks the burst has had time to land; the 1e-3 slack lets float rounding pass
        // while still catching any second charge for the kill.
        helper.runAfterDelay(14, () -> {
            helper.assertTrue(!victim.isAlive(), "the burst kills a wounded zombie");
            helper.assertTrue(killer.isAlive() && killer.getHealth() + 1e-3f >= paid,
                    "the kill spends no further health: " + killer.getHealth() + " vs " + paid);
            helper.assertTrue(killer.getHealth() >= 1f, "still at least 1");
            CombatGameTests.done(helper, early, orthodox, stranger, other, young,
                    broke, clamper, floor, killer);
        });
    }

    private static void asura(GameTestHelper helper) {
        var art = helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(ASURA).base();
        helper.assertTrue(art.requirement().method().orElseThrow()
                .equals(CoreGameTests.id("asura_combat")),
                "gated on Asura Combat");
        // Asura Rend must have no hp_cost parameter at all, not merely a zero one.
        helper.assertTrue(!art.params().containsKey("hp_cost"), "qi only");

        var early = cultist(helper, 3, 20f);
        read(early, new ItemStack(MurimItems.ASURA_COMBAT_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(early),
                CoreGameTests.id("asura_combat"),
                "the manual is learned at realm 3");
        helper.assertTrue(!MurimAttachments.get(early).knows(ASURA),
                "Peak is required before Asura Rend");
        MurimAttachments.update(early, c -> c.withRealm(4).withInnerQi(40f).withQi(40f));
        read(early, new ItemStack(MurimItems.ASURA_COMBAT_MANUAL.get()));
        helper.assertTrue(MurimAttachments.get(early).knows(ASURA),
                "reading again at Peak teaches Asura Rend");

        // A Blood Demon Art follower who knows Asura Rend is refused on method alone, and the
        // refusal must name asura_combat.
        var other = ready(helper, "blood_demon_art", ASURA);
        float otherHealth = other.getHealth();
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), other, ASURA)
                == TechniqueCaster.Result.REQUIREMENT, "Blood Demon Art cannot cast it");
        helper.assertTrue(Math.abs(other.getHealth() - otherHealth) < 1e-3,
                "a refused cast spends no health");
        assertWrongMethod(helper, other, ASURA, "cultivation_method.murimcraft.asura_combat");

        // Healthy caster, two zombies in a line: the cut lands in front, not behind, and
        // qi is paid where a health price never is.
        var fighter = ready(helper, "asura_combat", ASURA);
        place(helper, fighter, 0.0, 12.0);
        float before = fighter.getHealth();
        float qi = MurimAttachments.get(fighter).qi();
        // With the fighter at z 12 facing +z, front is 3 blocks ahead at z 15 and behind is 3
        // blocks back at z 9.
        Zombie front = CombatGameTests.zombie(helper, 0.0, 15.0);
        Zombie behind = CombatGameTests.zombie(helper, 0.0, 9.0);
        // Only the front zombie is weakened to 1 health, so it may die; the other keeps full
        // health, leaving the cut flag as the only test of whether it was hit.
        front.setHealth(1f);
        front.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
        behind.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), fighter, ASURA)
                == TechniqueCaster.Result.OK, "casts");
        helper.assertTrue(Math.abs(fighter.getHealth() - before) < 1e-3,
                "qi only, health unchanged");
        // Qi must drop even though health stays the same, which shows the cost is paid in qi.
        helper.assertTrue(MurimAttachments.get(fighter).qi() < qi, "qi was spent");
        helper.runAfterDelay(20, () -> {
            // A dead front zombie also counts, since the cut may have killed it.
            helper.assertTrue(!front.isAlive() || CombatGameTests.cut(front),
                    "the cuts land in front");
            helper.assertTrue(!CombatGameTests.cut(behind), "behind the cone is safe");
            helper.assertTrue(fighter.isAlive()
                    && Math.abs(fighter.getHealth() - before) < 1e-3,
                    "a kill spends no health: " + fighter.getHealth());
            CombatGameTests.done(helper, early, other, fighter);
        });
    }

    /** The wrong-method refusal names the technique AND the method it needed. */
    private static void assertWrongMethod(GameTestHelper helper, ServerPlayer player,
                                          Identifier art, String methodKey) {
        // Builds the refusal for a REQUIREMENT result and expects the wrong_method key with
        // exactly two translatable arguments: the technique key technique.<namespace>.<path>, then
        // the given method key.
        var msg = CombatInputs.refusal(player, art, TechniqueCaster.Result.REQUIREMENT);
        helper.assertTrue(msg.getContents() instanceof TranslatableContents text
                && text.getKey().equals("murimcraft.cast.wrong_method")
                && text.getArgs().length == 2
                && text.getArgs()[0] instanceof Component artName
                && artName.getContents() instanceof TranslatableContents artKey
                && artKey.getKey().equals("technique." + art.getNamespace() + "." + art.getPath())
                && text.getArgs()[1] instanceof Component methodName
                && methodName.getContents() instanceof TranslatableContents method
                && method.getKey().equals(methodKey),
                "wrong-method refusal: " + msg);
    }

    private static void place(GameTestHelper helper, ServerPlayer player, double x, double z) {
        // The offset is added to the block-centred spot (1.5, 1.0, 1.5) in test-structure
        // coordinates, and yaw, pitch and head rotation are reset to 0 so every caster faces +z.
        player.snapTo(helper.absoluteVec(new Vec3(1.5 + x, 1.0, 1.5 + z)), 0f, 0f);
        player.setYHeadRot(0f);
    }

    /**
     * Makes a mock player at the default spot, in the heavenly_demon sect, with the given realm
     * and equal qi and inner qi.
     */
    private static ServerPlayer cultist(GameTestHelper helper, int realm, float qi) {
        var p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0f, 0f);
        p.setYHeadRot(0f);
        // No gravity keeps the player at the placed height while casts are checked.
        p.setNoGravity(true);
        MurimAttachments.update(p, c -> c.withRealm(realm)
                .withInnerQi(qi).withQi(qi)
                .withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        return p;
    }

    /** A realm 4 cultist following the given method, with the given art learned. */
    private static ServerPlayer ready(GameTestHelper helper, String method, Identifier art) {
        var p = cultist(helper, 4, 40f);
        MurimAttachments.update(p, c -> c.learn(art));
        // Both the current method and the learned method are set, so the player counts as
        // following a method they have learned without reading its manual.
        MurimAttachments.updateProgress(p, progress -> progress
                .withMethod(Optional.of(CoreGameTests.id(method)))
                .withLearnedMethod(CoreGameTests.id(method)));
        return p;
    }

    /**
     * The book is put in the main hand before use is called with that same hand, so the item's use
     * sees the stack being read.
     */
    private static void read(ServerPlayer player, ItemStack book) {
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        book.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * A generic manual item whose MANUAL component names the heavenly_demon sect.
     */
    private static ItemStack sectManual() {
        var book = new ItemStack(MurimItems.MANUAL_ITEM.get());
        book.set(MurimItems.MANUAL.get(), CoreGameTests.id("heavenly_demon"));
        return book;
    }
}
