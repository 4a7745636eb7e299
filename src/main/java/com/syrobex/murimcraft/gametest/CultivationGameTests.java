/*
 * Runs in-world game tests over cultivation: qi gain, sect methods and their manuals, kill grants
 * and blood drain, soul absorption, the heart demon meter, attachment sync, breakthroughs, realm
 * pressure and the overwhelm freeze. register hands each scenario to CoreGameTests.test. Every
 * scenario builds mock players through cultivator and writes their state through MurimAttachments.
 * It then drives the systems by direct calls such as CultivationLoop.second or HeartDemon.tick, or
 * by posting NeoForge events, and asserts on the attachments afterwards. Expected numbers come
 * from the loaded Progression and method data through the same QiGain, SoulAbsorption and
 * HeartDemon helpers, compared with near; scenarios that change the shared breakthrough difficulty
 * put the old value back.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.Elixir;
import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.combat.CombatState;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.Breakthrough;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Deviation;
import com.syrobex.murimcraft.cultivation.HeartDemon;
import com.syrobex.murimcraft.cultivation.HeartDemonState;
import com.syrobex.murimcraft.cultivation.IntentAura;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Overwhelm;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.cultivation.Progress;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.cultivation.SoulAbsorption;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.item.ManualItem;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.safety.RespawnGrace;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.FengShui;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;
import net.neoforged.neoforge.network.registration.ChannelAttributes;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Cultivation, schools, breakthroughs, the heart demon and overwhelm intent.
 */
final class CultivationGameTests {

    /**
     * Holds only static test code and is never instantiated.
     */
    private CultivationGameTests() {}

    /**
     * Each call pairs a unique test name with its scenario method; the integer arguments are
     * passed through as written, and the longest-running scenarios, the breakthroughs and the
     * tribulation, get the largest first values.
     */
    static void register() {
        CoreGameTests.test("cultivation_gains_meditation", 40, 72, CultivationGameTests::gains);
        CoreGameTests.test("cultivation_hardcore_wipe", 20, CultivationGameTests::hardcore);
        CoreGameTests.test("cultivation_methods", 20, 72, CultivationGameTests::methods);
        CoreGameTests.test("sect_cultivation_methods", 40, 72, CultivationGameTests::sectMethods);
        CoreGameTests.test("blood_drain_on_kill", 40, 72, CultivationGameTests::bloodDrainOnKill);
        CoreGameTests.test("soul_absorb_on_kill", 40, 72, CultivationGameTests::soulAbsorb);
        CoreGameTests.test("heart_demon_decay", 20, CultivationGameTests::heartDemonDecay);
        CoreGameTests.test("heart_demon_threshold", 40, 72, CultivationGameTests::heartDemonThreshold);
        CoreGameTests.test("heart_calming_pill", 40, 72, CultivationGameTests::heartCalmingPill);
        CoreGameTests.test("heart_demon_suppress", 40, 72, CultivationGameTests::heartDemonSuppress);
        CoreGameTests.test("heart_demon_aura", 20, CultivationGameTests::heartDemonAura);
        CoreGameTests.test("cultivation_owner_only_sync", 20, CultivationGameTests::ownerOnlySync);
        CoreGameTests.test("breakthrough_success", 160, 72, CultivationGameTests::breakthroughSuccess);
        CoreGameTests.test("breakthrough_fail_rescue", 160, 72, CultivationGameTests::breakthroughFail);
        CoreGameTests.test("breakthrough_tribulation", 300, 72, CultivationGameTests::tribulation);
        CoreGameTests.test("pressure_realm_gap", 20, 72, CultivationGameTests::pressure);
        CoreGameTests.test("overwhelm_player_freezes_weak", 80, 72, CultivationGameTests::overwhelmPlayer);
        CoreGameTests.test("overwhelm_npc_freezes_weak", 60, 72, CultivationGameTests::overwhelmNpc);
        CoreGameTests.test("overwhelm_immunity_window", 200, 72, CultivationGameTests::overwhelmImmunity);
        CoreGameTests.test("intent_aura_cult_elite", 160, 72, CultivationGameTests::eliteIntent);
        CoreGameTests.test("overwhelm_respects_respawn_grace", 20, 72, CultivationGameTests::overwhelmGrace);
    }

    /**
     * Looks the default progression up in the level's registry access on every call; the qi
     * expectations below are all derived from this object, so they follow whatever progression
     * data is loaded rather than fixed numbers.
     */
    static Progression progression(GameTestHelper helper) {
        return helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION).getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }

    /**
     * Every player made here starts at the same relative spot (1.5, 1.0, 1.5), so scenarios that
     * need distance between bodies move them afterwards with snapTo or teleportTo.
     */
    static ServerPlayer cultivator(GameTestHelper helper, int realm, float innerQi) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0, 0);
        // Keeps the body from drifting: several scenarios treat any move as breaking meditation or
        // a breakthrough, so an unplanned fall would end them.
        p.setNoGravity(true);
        p.setOnGround(true);
        // The qi meter starts at zero while inner qi is set, so scenarios that need a full meter
        // set qi to inner qi themselves.
        MurimAttachments.update(p, c -> c.withRealm(realm).withInnerQi(innerQi).withQi(0));
        return p;
    }

    /**
     * Walks one realm-1 player through each qi source in turn: meditation, its per-realm budget,
     * moving, damage and a kill, the combat allowance, elixirs and technique mastery. Each step
     * measures the change in inner qi against a fresh before value, so earlier grants do not
     * disturb later checks.
     */
    private static void gains(GameTestHelper helper) {
        Progression prog = progression(helper);
        ServerPlayer p = cultivator(helper, 1, 5.0F);

        // The rate is read for realm 1, matching the realm given to cultivator.
        float rate = QiGain.meditationPerSecond(prog, 1);
        // startMeditation must return true and leave the session marked as meditating; the
        // second() calls that follow rely on that seat.
        helper.assertTrue(CultivationLoop.startMeditation(p) && Session.of(p).meditating(), "sits down");

        // Meditation fills the meter fast and banks inner qi scaled by feng shui.
        float land = FengShui.factor(helper.getLevel(), p);
        // One call stands for one second of the loop. Inner qi should rise by rate times the feng
        // shui factor: with an assumed rate of 0.5 and a factor of 1.2, 5.0 becomes 5.6.
        CultivationLoop.second(p);
        helper.assertValueEqual(near(5.0F + rate * land, MurimAttachments.get(p).innerQi()), true,
                "one second of meditation x feng shui " + land + ": " + MurimAttachments.get(p).innerQi());
        // The meter started at 0, so after one second it has to exceed the per-second inner qi
        // rate, showing that sitting refills qi faster than it banks inner qi.
        helper.assertTrue(MurimAttachments.get(p).qi() > rate, "sitting refills the meter fast");

        // The meditation budget of the realm: one quarter of the span.
        float cap = QiGain.span(prog, 1) * 0.25F;
        // Marking the whole quarter-span as already meditated exhausts the budget without waiting;
        // the next second must leave inner qi exactly unchanged, which is why this check compares
        // exactly instead of through near.
        MurimAttachments.updateProgress(p, x -> x.withMeditated(cap));
        // Read again here because the first second already changed inner qi.
        float before = MurimAttachments.get(p).innerQi();
        CultivationLoop.second(p);
        helper.assertValueEqual(MurimAttachments.get(p).innerQi(), before,
                "meditation stops giving at its share of the realm");

        // Moving breaks the seat.
        p.snapTo(p.position().add(1, 0, 0));
        // The one-block snapTo happens between seconds, so this second sees the moved body and
        // ends the session.
        CultivationLoop.second(p);
        helper.assertFalse(Session.of(p).meditating(), "moving breaks meditation");

        // Damage and kill give qi.
        Zombie zombie = CombatGameTests.zombie(helper, 0, 2);
        before = MurimAttachments.get(p).innerQi();
        // 1000 damage from a player attack source both hurts and kills the zombie, so the measured
        // gain covers the damage grant and the kill grant together.
        zombie.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(p), 1000.0F);
        float killed = MurimAttachments.get(p).innerQi() - before;
        // The expected total is QiGain.years for realm 1 with 40 as its third argument and the
        // configured climb multiplier.
        float expected = QiGain.years(prog, 1, 40.0, MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get());
        helper.assertValueEqual(near(expected, killed), true,
                "damage and kill give qi: " + killed + " vs " + expected);

        // Combat has a per-minute budget: greedy farming stops paying.
        before = MurimAttachments.get(p).innerQi();
        // A single oversized COMBAT grant of 1000 is requested; only the amount QiGain.years gives
        // for 80 should arrive, which is the per-minute allowance.
        CultivationLoop.source(p, CultivationMethod.Source.COMBAT, 1000.0F, null);
        float budget = QiGain.years(prog, 1, 80.0, MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get());
        helper.assertValueEqual(near(budget, MurimAttachments.get(p).innerQi() - before), true,
                "combat budget per minute");
        // source returns the amount actually granted; a KILL grant right after returns 0, so kills
        // draw on the same allowance the combat grant used up.
        helper.assertValueEqual(CultivationLoop.source(p, CultivationMethod.Source.KILL, 10.0F, null), 0.0F,
                "budget spent (shared by kills)");

        // Elixir points top up at most 20 % of the span.
        float span = QiGain.span(prog, 1);
        before = MurimAttachments.get(p).innerQi();
        // Two grants of 0.15 each ask for 30 % of the span, but only 20 % may land: with a span of
        // 100, inner qi rises by 20, not 30.
        CultivationLoop.elixir(p, 0.15F);
        CultivationLoop.elixir(p, 0.15F);
        helper.assertValueEqual(near(span * 0.2F, MurimAttachments.get(p).innerQi() - before), true,
                "elixir cap");

        // Mastery by use: only learned techniques grow.
        Identifier cleave = CoreGameTests.id("plum_cleave");
        MurimAttachments.update(p, c -> c.learn(cleave));
        // A hit worth 160 on a learned technique should move its mastery from 0 to exactly
        // QiGain.mastery(0, 160).
        CultivationLoop.techniqueHit(p, cleave, 160.0F);
        helper.assertValueEqual(near(QiGain.mastery(0, 160.0F), MurimAttachments.get(p).mastery(cleave)), true,
                "mastery by use");
        Identifier unknown = CoreGameTests.id("plum_scattering"); // never learned
        // The same hit on a technique that was never learned must leave its mastery at 0.
        CultivationLoop.techniqueHit(p, unknown, 160.0F);
        helper.assertValueEqual(MurimAttachments.get(p).mastery(unknown), 0.0F, "only learned techniques grow");
        helper.succeed();
    }

    /**
     * Kills two realm-4 players by posting a death event, once under MODERATE and once under
     * HARDCORE, and compares what each keeps. The setting is saved first and restored in finally,
     * so later scenarios see the original difficulty even when an assertion throws.
     */
    private static void hardcore(GameTestHelper helper) {
        Progression.Difficulty old = MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get();
        try {
            // This player carries a sect, a learned technique, two failures and a heart demon
            // meter of 12, so each kind of state has something to lose.
            ServerPlayer kept = cultivator(helper, 4, 40.0F);
            MurimAttachments.update(kept,
                    c -> c.withSect(Optional.of(CoreGameTests.id("mount_hua"))).learn(CoreGameTests.id("plum_cleave")));
            MurimAttachments.updateProgress(kept, x -> x.withFailures(2));
            MurimAttachments.updateHeartDemon(kept, s -> s.withMeter(12.0F));
            MurimServerConfig.BREAKTHROUGH_DIFFICULTY.set(Progression.Difficulty.MODERATE);
            // die only posts a LivingDeathEvent; the body is never removed, so its attachments can
            // still be read right after.
            die(helper, kept);
            // Under MODERATE the realm, the failure count and the meter of 12 all survive the
            // death.
            helper.assertValueEqual(MurimAttachments.get(kept).realm(), 4, "moderate keeps the realm");
            helper.assertValueEqual(MurimAttachments.progress(kept).failures(), 2, "moderate keeps progress");
            helper.assertTrue(near(12.0F, MurimAttachments.heartDemon(kept).meter()),
                    "moderate keeps the heart demon");

            // The second player gets no failure count; its progress is still expected to equal
            // Progress.EMPTY afterwards.
            ServerPlayer lost = cultivator(helper, 4, 40.0F);
            MurimAttachments.update(lost, c -> c.withSect(Optional.of(CoreGameTests.id("mount_hua")))
                    .learn(CoreGameTests.id("plum_cleave")));
            MurimAttachments.updateHeartDemon(lost, s -> s.withMeter(12.0F));
            MurimServerConfig.BREAKTHROUGH_DIFFICULTY.set(Progression.Difficulty.HARDCORE);
            die(helper, lost);
            // Equality with the EMPTY constants requires every field to be reset, not just realm
            // or inner qi.
            helper.assertValueEqual(MurimAttachments.get(lost), Cultivation.EMPTY,
                    "hardcore: an ordinary death loses everything");
            helper.assertValueEqual(MurimAttachments.progress(lost), Progress.EMPTY, "and the loop state");
            helper.assertValueEqual(MurimAttachments.heartDemon(lost), HeartDemonState.EMPTY,
                    "hardcore clears the heart demon");
        } finally {
            MurimServerConfig.BREAKTHROUGH_DIFFICULTY.set(old);
        }
        helper.succeed();
    }

    /**
     * Checks method resolution: the default when no sect is set, refusal of an unknown id, and how
     * a method's multiplier combines a source value with kill rules matched against the victim.
     */
    private static void methods(GameTestHelper helper) {
        ServerPlayer p = cultivator(helper, 1, 5.0F);

        // Orthodox breathing is the default when no sect is set.
        helper.assertValueEqual(CultivationMethods.id(p),
                MurimRegistries.DEFAULT_METHOD.identifier(), "default breathing");
        // set returns false for an id that has no registered method.
        helper.assertFalse(CultivationMethods.set(p,
                Optional.of(CoreGameTests.id("no_such_method"))), "unknown method refused");

        // A hand-built method, resolved with both context paths.
        CultivationMethod asura = new CultivationMethod(Optional.empty(), CultivationMethod.Alignment.DEMONIC,
                Map.of(CultivationMethod.Source.KILL, 2.0F),
                List.of(new CultivationMethod.KillRule(EntityTypeTags.UNDEAD, 3.0F)), List.of(), Map.of(),
                Optional.empty(), List.of());
        // The one-argument multiplier reads only the source; orthodox breathing meditates at 1.0.
        helper.assertValueEqual(CultivationMethods.of(p).multiplier(CultivationMethod.Source.MEDITATION), 1.0F,
                "orthodox meditates");
        Zombie zombie = CombatGameTests.zombie(helper, 0, 2);
        // With a victim, the KILL value of 2 is multiplied by the 3 of the undead tag rule the
        // zombie matches: 2 × 3 = 6.
        helper.assertValueEqual(asura.multiplier(CultivationMethod.Source.KILL, zombie), 6.0F,
                "kill x2, undead rule x3");
        // A player is not in the undead tag, so no rule applies and only the source value 2 is
        // returned.
        helper.assertValueEqual(asura.multiplier(CultivationMethod.Source.KILL, p), 2.0F,
                "no rule matches: source only");
        // MEDITATION is absent from this method's source map, so the result is 0; a null entity is
        // accepted on this path.
        helper.assertValueEqual(asura.multiplier(CultivationMethod.Source.MEDITATION, null), 0.0F,
                "a source the method lacks gives nothing");
        helper.succeed();
    }

    // Each great sect's own methods, by default from the sect. The demonic
    // line is climbed by manuals, and another sect cannot read them.
    private static void sectMethods(GameTestHelper helper) {
        // All ten method ids must be present in the loaded registry before any sect is resolved.
        Registry<CultivationMethod> registry = helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        for (String m : new String[]{"orthodox_breathing", "plum_blossom_heart", "bodhi_stillness",
                "taiji_natural_breath", "azure_sky_sword_heart", "stronghold_law", "demonic_breathing",
                "blood_demon_art", "asura_combat", "heavenly_demon_manual"}) {
            helper.assertTrue(registry.containsKey(CoreGameTests.id(m)), "loaded " + m);
        }

        // No sect, orthodox breathing.
        ServerPlayer bare = cultivator(helper, 1, 5.0F);
        // With no sect set, id() resolves to orthodox breathing, the same default the methods
        // scenario reads from DEFAULT_METHOD.
        helper.assertValueEqual(CultivationMethods.id(bare), CoreGameTests.id("orthodox_breathing"),
                "no sect: orthodox breathing");

        // Each call builds a fresh realm-2 player in the given sect and checks the method it
        // resolves to without any manual.
        expectSect(helper, "mount_hua", "plum_blossom_heart");
        expectSect(helper, "shaolin", "bodhi_stillness");
        expectSect(helper, "wudang", "taiji_natural_breath");
        expectSect(helper, "namgung", "azure_sky_sword_heart");
        expectSect(helper, "green_forest", "stronghold_law");

        // The heavenly pinnacle needs the three arts below it first.
        ServerPlayer cult = cultivator(helper, 4, 40.0F);
        // The cultist has a sect but no learned methods and no chosen method, so the pinnacle
        // manual should find all three prerequisites missing.
        MurimAttachments.update(cult, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        // Reading at 0/3 must record nothing, keep the chosen art unset and leave the book in
        // hand.
        read(helper, cult, new ItemStack(MurimItems.HEAVENLY_DEMON_MANUAL.get()));
        helper.assertTrue(MurimAttachments.progress(cult).learnedMethods().isEmpty(), "0/3 records nothing");
        helper.assertTrue(MurimAttachments.progress(cult).method().isEmpty(), "0/3 does not switch the art");
        // This check has to come before the id() call below: resolving the cult default records
        // demonic breathing, which shrinks the missing list from three to two.
        assertMissing(helper, cult, "demonic_breathing", "blood_demon_art", "asura_combat");
        helper.assertValueEqual(cult.getMainHandItem().getCount(), 1, "the heavenly manual is kept at 0/3");
        // id() is not read-only here: for the heavenly demon sect it resolves to demonic breathing
        // and records it as learned, as the next assertion checks.
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("demonic_breathing"),
                "cult defaults to demonic breathing");
        helper.assertTrue(MurimAttachments.progress(cult).knowsMethod(CoreGameTests.id("demonic_breathing")),
                "resolving the cult default records demonic breathing");
        assertMissing(helper, cult, "blood_demon_art", "asura_combat");
        // learn answers NEEDS_MANUAL because the book in hand is still the heavenly manual, not
        // the blood demon one.
        helper.assertValueEqual(CultivationMethods.learn(cult, CoreGameTests.id("blood_demon_art")),
                CultivationMethods.LearnResult.NEEDS_MANUAL, "blood needs its manual");

        // Reading the blood manual both learns it and switches to it, while the earlier record of
        // demonic breathing stays.
        read(helper, cult, new ItemStack(MurimItems.BLOOD_DEMON_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("blood_demon_art"),
                "reading the blood manual learns it");
        helper.assertTrue(MurimAttachments.progress(cult).knowsMethod(CoreGameTests.id("demonic_breathing")),
                "switching does not forget demonic breathing");
        assertMissing(helper, cult, "asura_combat");
        // At 2/3 the pinnacle manual is refused again; the art stays blood demon and the book
        // stays in hand.
        read(helper, cult, new ItemStack(MurimItems.HEAVENLY_DEMON_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("blood_demon_art"),
                "2/3 leaves the current art");
        helper.assertValueEqual(cult.getMainHandItem().getCount(), 1, "the heavenly manual is kept at 2/3");
        helper.assertValueEqual(CultivationMethods.learn(cult, CoreGameTests.id("asura_combat")),
                CultivationMethods.LearnResult.NEEDS_MANUAL, "asura needs its manual");

        read(helper, cult, new ItemStack(MurimItems.ASURA_COMBAT_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("asura_combat"),
                "reading the asura manual learns it");
        helper.assertTrue(MurimAttachments.progress(cult).knowsMethod(CoreGameTests.id("blood_demon_art"))
                && MurimAttachments.progress(cult).knowsMethod(CoreGameTests.id("demonic_breathing")),
                "3/3 still remembers the earlier arts");
        // After the asura manual all three prerequisites are known, so missing returns an empty
        // list.
        helper.assertValueEqual(CultivationMethods.missing(cult, CoreGameTests.id("heavenly_demon_manual")).size(), 0,
                "3/3 foundation");
        // With an empty hand the foundation is complete but learn still reports NEEDS_MANUAL, and
        // the current art does not change.
        cult.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.assertValueEqual(CultivationMethods.learn(cult, CoreGameTests.id("heavenly_demon_manual")),
                CultivationMethods.LearnResult.NEEDS_MANUAL, "3/3 still needs the heavenly manual");
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("asura_combat"),
                "the missing book leaves the current art");

        // Another sect cannot read the demonic manuals, and keeps them.
        ServerPlayer outsider = cultivator(helper, 7, 180.0F);
        // Realm 7 is well above the cultists here; the loop shows that realm alone does not unlock
        // the demonic manuals for a mount_hua member.
        MurimAttachments.update(outsider, c -> c.withSect(Optional.of(CoreGameTests.id("mount_hua"))));
        for (DeferredItem<ManualItem> manual : List.of(MurimItems.DEMONIC_BREATHING_MANUAL,
                MurimItems.BLOOD_DEMON_MANUAL, MurimItems.ASURA_COMBAT_MANUAL, MurimItems.HEAVENLY_DEMON_MANUAL)) {
            // Each of the four manuals is read in turn; after each one the method must still be
            // plum blossom heart and the book must remain in hand.
            read(helper, outsider, new ItemStack(manual.get()));
            helper.assertValueEqual(CultivationMethods.id(outsider), CoreGameTests.id("plum_blossom_heart"),
                    "another sect cannot read " + manual.getId());
            helper.assertValueEqual(outsider.getMainHandItem().getCount(), 1, "kept " + manual.getId());
        }

        // A fresh cultist reading the demonic breathing manual learns it and records it from the
        // book, not only through the sect default.
        ServerPlayer byBook = cultivator(helper, 4, 40.0F);
        MurimAttachments.update(byBook, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        read(helper, byBook, new ItemStack(MurimItems.DEMONIC_BREATHING_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(byBook), CoreGameTests.id("demonic_breathing"),
                "the demonic breathing manual teaches it");
        helper.assertTrue(MurimAttachments.progress(byBook).knowsMethod(CoreGameTests.id("demonic_breathing")),
                "the manual records it");
        helper.assertValueEqual(byBook.getMainHandItem().getCount(), 1, "the demonic breathing manual is kept");

        // The same cult player as before, now at 3/3, reads the pinnacle manual; this succeeds
        // only because the three prerequisites were recorded above.
        read(helper, cult, new ItemStack(MurimItems.HEAVENLY_DEMON_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("heavenly_demon_manual"),
                "3/3 and the book learns the art");
        helper.assertValueEqual(cult.getMainHandItem().getCount(), 1, "the cultist keeps the manual");
        helper.assertTrue(MurimAttachments.progress(cult).knowsMethod(CoreGameTests.id("asura_combat")),
                "the pinnacle does not forget asura");
        // Emptying the hand afterwards must not drop the art, since the chosen method lives in
        // progress rather than in the held item.
        cult.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.assertValueEqual(CultivationMethods.id(cult), CoreGameTests.id("heavenly_demon_manual"),
                "having read it, the art stays");

        // The heavenly art absorbs the soul on top of the kill and blood drain.
        Progression prog = progression(helper);
        // The victims are posted as dead through LivingDeathEvent instead of being hurt, so only
        // the death handler's qi grant is measured.
        Zombie standardVictim = CombatGameTests.zombie(helper, 0, 3);
        // killSeconds comes from the victim's max health with -1 and 4 as the other arguments; the
        // same value feeds the expected sum below.
        float killSeconds = QiGain.kill(standardVictim.getMaxHealth(), -1, 4);
        // This killer shares the sect but has read no manuals, so it runs demonic breathing and
        // gives the baseline gain.
        ServerPlayer standard = cultivator(helper, 4, 40.0F);
        MurimAttachments.update(standard, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        float standardBefore = MurimAttachments.get(standard).innerQi();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(standardVictim,
                helper.getLevel().damageSources().playerAttack(standard)));
        float standardGain = MurimAttachments.get(standard).innerQi() - standardBefore;
        Zombie soulVictim = CombatGameTests.zombie(helper, 4, 3);
        float soulBefore = MurimAttachments.get(cult).innerQi();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(soulVictim, helper.getLevel().damageSources().playerAttack(cult)));
        float soulGain = MurimAttachments.get(cult).innerQi() - soulBefore;
        CultivationMethod heaven = CultivationMethods.of(cult);
        // The expected gain adds the KILL and BLOOD_DRAIN multipliers and half the SOUL
        // multiplier, scales killSeconds by that sum and converts through years at realm 4. With
        // multipliers of 1, 0.5 and 2 the factor would be 2.5.
        float expected = QiGain.years(prog, 4,
                killSeconds * (heaven.multiplier(CultivationMethod.Source.KILL)
                + heaven.multiplier(CultivationMethod.Source.BLOOD_DRAIN)
                + 0.5F * heaven.multiplier(CultivationMethod.Source.SOUL)),
                MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get());
        helper.assertValueEqual(near(expected, soulGain), true,
                "soul absorption on a kill: " + soulGain + " vs " + expected);
        // The baseline cultist's kill is of the same kind of zombie, so the gap between the two
        // gains comes from the heavenly art's extra shares.
        helper.assertTrue(soulGain > standardGain,
                "the heavenly art outgrows demonic breathing on the same kill: " + soulGain + " vs " + standardGain);

        ServerPlayer blood = cultivator(helper, 4, 40.0F);
        MurimAttachments.update(blood, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        read(helper, blood, new ItemStack(MurimItems.BLOOD_DEMON_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(blood), CoreGameTests.id("blood_demon_art"), "blood again");
        // The literal carries the float rounding of the expected undead KILL multiplier, which is
        // why it is compared through near rather than exactly.
        Zombie thin = CombatGameTests.zombie(helper, 8, 3);
        helper.assertValueEqual(near(0.48000002F,
                CultivationMethods.of(blood).multiplier(CultivationMethod.Source.KILL, thin)), true,
                "undead blood is thin");
        helper.assertTrue(CultivationMethods.of(blood).sideEffects().isEmpty(), "the blood art has no side effect");
        // Health is set to 20 before the 1000-damage kill so that any health cost of the blood art
        // would show as a drop.
        blood.setHealth(20.0F);
        thin.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(blood), 1000.0F);
        helper.assertValueEqual(near(20.0F, blood.getHealth()), true, "a kill costs no health: " + blood.getHealth());
        helper.succeed();
    }

    /**
     * Compares kill grants with and without a blood-drain source, then checks the clamp at the
     * bottleneck and the exclusions for a bat and an armour stand; in every case the killer's
     * health must stay put.
     */
    private static void bloodDrainOnKill(GameTestHelper helper) {
        Progression prog = progression(helper);
        // The climb multiplier is read once and reused in every expected value.
        double climb = MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get();

        // Orthodox breathing has no blood drain.
        ServerPlayer orthodox = cultivator(helper, 1, 5.0F);
        orthodox.setHealth(20.0F);
        // Each victim is spawned at its own spot and held without gravity so the bodies neither
        // collide nor fall while events are posted.
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(1.5, 1.0, 4.5));
        pig.setNoGravity(true);
        // The last argument equals the killer's realm here, as it does in the heavenly kill
        // earlier.
        float killSeconds = QiGain.kill(pig.getMaxHealth(), -1, 1);
        float before = MurimAttachments.get(orthodox).innerQi();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(pig, helper.getLevel().damageSources().playerAttack(orthodox)));
        float orthodoxGain = MurimAttachments.get(orthodox).innerQi() - before;
        float orthodoxExpected = QiGain.years(prog, 1,
                killSeconds * CultivationMethods.of(orthodox).multiplier(CultivationMethod.Source.KILL), climb);
        // Orthodox breathing has a BLOOD_DRAIN multiplier of 0, so its expected gain is the KILL
        // share alone.
        helper.assertValueEqual(CultivationMethods.of(orthodox).multiplier(CultivationMethod.Source.BLOOD_DRAIN), 0.0F,
                "orthodox breathing has no blood drain");
        // Health stays at 20 for orthodox breathing too, so the kill handler spends no health for
        // either method.
        helper.assertValueEqual(near(orthodoxExpected, orthodoxGain), true,
                "no blood-drain grant without the source: " + orthodoxGain + " vs " + orthodoxExpected);
        helper.assertValueEqual(near(20.0F, orthodox.getHealth()), true,
                "orthodox health unchanged: " + orthodox.getHealth());

        // The blood demon art adds its blood-drain share to the kill.
        ServerPlayer blood = cultBlood(helper, 1, 5.0F);
        blood.setHealth(20.0F);
        Pig prey = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(4.5, 1.0, 4.5));
        prey.setNoGravity(true);
        float bloodSeconds = QiGain.kill(prey.getMaxHealth(), -1, 1);
        CultivationMethod art = CultivationMethods.of(blood);
        // The KILL and BLOOD_DRAIN multipliers of the blood demon art are expected to sum to 3.3,
        // written with its float rounding and compared through near.
        helper.assertValueEqual(near(3.3000002F,
                art.multiplier(CultivationMethod.Source.KILL) + art.multiplier(CultivationMethod.Source.BLOOD_DRAIN)),
                true, "blood demon art kill plus blood drain");
        before = MurimAttachments.get(blood).innerQi();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(prey, helper.getLevel().damageSources().playerAttack(blood)));
        float bloodGain = MurimAttachments.get(blood).innerQi() - before;
        // The entity-aware multiplier is used for both shares, so any kill rule that matches a pig
        // is included in the expected value.
        float scaled = bloodSeconds * art.multiplier(CultivationMethod.Source.KILL, prey)
                + bloodSeconds * art.multiplier(CultivationMethod.Source.BLOOD_DRAIN, prey);
        float bloodExpected = QiGain.years(prog, 1, scaled, climb);
        helper.assertValueEqual(near(bloodExpected, bloodGain), true,
                "kill grants qi scaled by the blood-drain multiplier: " + bloodGain + " vs " + bloodExpected);
        helper.assertTrue(bloodGain > orthodoxGain,
                "the active method adds the blood-drain share: " + bloodGain + " vs " + orthodoxGain);
        helper.assertValueEqual(near(20.0F, blood.getHealth()), true,
                "blood drain costs no health: " + blood.getHealth());

        // Just under the bottleneck, the grant is clamped.
        float cap = QiGain.cap(prog, 1);
        float room = 0.001F;
        // The player starts 0.001 under the bottleneck with the meter full, so any grant larger
        // than that room has to be clamped.
        ServerPlayer full = cultBlood(helper, 1, cap - room);
        MurimAttachments.update(full, c -> c.withQi(c.innerQi()));
        Pig last = helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(7.5, 1.0, 4.5));
        last.setNoGravity(true);
        float raw = QiGain.years(prog, 1,
                QiGain.kill(last.getMaxHealth(), -1, 1) * (art.multiplier(CultivationMethod.Source.KILL, last)
                + art.multiplier(CultivationMethod.Source.BLOOD_DRAIN, last)), climb);
        // Guards the scenario itself: if the raw grant fitted in the room, the clamp would never
        // be exercised.
        helper.assertTrue(raw > room, "the unclamped grant would pass the bottleneck");
        full.setHealth(20.0F);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(last, helper.getLevel().damageSources().playerAttack(full)));
        Cultivation capped = MurimAttachments.get(full);
        // Both inner qi and the meter should stop at the cap, and the meter must stay at or below
        // inner qi; the 0.001 slack covers float error.
        helper.assertValueEqual(near(cap, capped.innerQi()), true,
                "inner qi stops at the bottleneck: " + capped.innerQi());
        helper.assertTrue(capped.innerQi() <= cap + 0.001F, "inner qi is not past the bottleneck");
        helper.assertValueEqual(near(cap, capped.qi()), true, "qi is clamped to the bottleneck: " + capped.qi());
        helper.assertTrue(capped.qi() <= capped.innerQi() + 0.001F, "qi does not exceed inner qi");
        helper.assertValueEqual(near(20.0F, full.getHealth()), true,
                "a clamped grant costs no health: " + full.getHealth());

        // A bat drops neither experience nor loot: no blood drain.
        Bat bat = helper.spawnWithNoFreeWill(EntityType.BAT, new Vec3(1.5, 1.0, 7.5));
        bat.setNoGravity(true);
        // Only the KILL share enters the bat's expected value, so any blood-drain grant would push
        // batGain above it.
        float batSeconds = QiGain.kill(bat.getMaxHealth(), -1, 1);
        before = MurimAttachments.get(blood).innerQi();
        // Health is read before the kill rather than assumed to be 20, since this player has
        // already been through the pig kill.
        float health = blood.getHealth();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(bat, helper.getLevel().damageSources().playerAttack(blood)));
        float batGain = MurimAttachments.get(blood).innerQi() - before;
        float batExpected = QiGain.years(prog, 1, batSeconds * art.multiplier(CultivationMethod.Source.KILL, bat),
                climb);
        helper.assertValueEqual(near(batExpected, batGain), true,
                "a mob with no experience and no loot grants no blood drain: " + batGain + " vs " + batExpected);
        helper.assertValueEqual(near(health, blood.getHealth()), true, "that kill costs no health");

        // An armour stand grants nothing.
        ArmorStand stand = EntityType.ARMOR_STAND.create(helper.getLevel(), EntitySpawnReason.COMMAND);
        // EntityType.create can return null, so this assertion runs before the stand is used.
        helper.assertTrue(stand != null, "armour stand spawns");
        BlockPos at = helper.absolutePos(new BlockPos(4, 1, 7));
        stand.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        helper.getLevel().addFreshEntity(stand);
        before = MurimAttachments.get(blood).innerQi();
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(stand, helper.getLevel().damageSources().playerAttack(blood)));
        // The exact comparison means even a tiny grant for a stand would fail the scenario.
        helper.assertValueEqual(MurimAttachments.get(blood).innerQi(), before, "an armour stand grants no qi");
        helper.succeed();
    }

    // A cultist who has read the blood demon manual.
    private static ServerPlayer cultBlood(GameTestHelper helper, int realm, float innerQi) {
        // The assertion inside the helper makes a failed manual read stop the scenario at setup
        // instead of surfacing later as a wrong qi number.
        ServerPlayer player = cultivator(helper, realm, innerQi);
        MurimAttachments.update(player, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        read(helper, player, new ItemStack(MurimItems.BLOOD_DEMON_MANUAL.get()));
        helper.assertValueEqual(CultivationMethods.id(player), CoreGameTests.id("blood_demon_art"),
                "blood demon art is active");
        return player;
    }

    /**
     * The book goes into the main hand before use is called, so the manual acts on the stack it is
     * given; use's result is ignored, and callers inspect the hand count and the resolved method
     * afterwards.
     */
    private static void read(GameTestHelper helper, ServerPlayer player, ItemStack book) {
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        book.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
    }

    // The heavenly manual is refused, and the refusal names each missing art.
    private static void assertMissing(GameTestHelper helper, ServerPlayer player, String... paths) {
        // Both the count of missing arts and the learn result must match. The refusal's first
        // argument is then cast to Component, so a non-component argument ends the test with an
        // exception, and each expected art must appear as the key
        // cultivation_method.murimcraft.<path>.
        List<Identifier> missing = CultivationMethods.missing(player, CoreGameTests.id("heavenly_demon_manual"));
        helper.assertValueEqual(missing.size(), paths.length, "missing " + missing);
        helper.assertValueEqual(CultivationMethods.learn(player, CoreGameTests.id("heavenly_demon_manual")),
                CultivationMethods.LearnResult.NEEDS_METHODS, "refused");
        Component message = CultivationMethods.foundationRefusal(missing);
        helper.assertTrue(message.getContents() instanceof TranslatableContents t
                && t.getKey().equals("murimcraft.method.refused_foundation"), "refusal key");
        Component names = (Component) ((TranslatableContents) message.getContents()).getArgs()[0];
        List<String> keys = new ArrayList<>();
        collectKeys(names, keys);
        for (String path : paths) {
            String key = "cultivation_method.murimcraft." + path;
            helper.assertTrue(keys.contains(key), "names " + path + ": " + keys);
        }
    }

    /**
     * Depth-first walk that records this component's key before its siblings' keys; arguments
     * nested inside a translatable are not visited.
     */
    private static void collectKeys(Component component, List<String> keys) {
        if (component.getContents() instanceof TranslatableContents text) {
            keys.add(text.getKey());
        }
        for (Component sibling : component.getSiblings()) {
            collectKeys(sibling, keys);
        }
    }

    /**
     * Kills a beast and then a cultivator with a heavenly demon killer sitting at its realm-4
     * bottleneck. Each soul must restore the qi meter and feed the heart demon, the cultivator
     * more than the beast, without touching inner qi or health.
     */
    private static void soulAbsorb(GameTestHelper helper) {
        helper.assertTrue(helper.getLevel().registryAccess().lookupOrThrow(MurimRegistries.FX_STYLE)
                .containsKey(CoreGameTests.id("soul_wisp")), "soul wisp fx loaded");
        Progression prog = progression(helper);
        float cap = QiGain.cap(prog, 4);
        // Inner qi is set exactly to the cap, so the soul's effect shows on the meter while inner
        // qi is checked to stay at the cap.
        ServerPlayer killer = heaven(helper, cap);
        // The meter starts at 20 % of the cap, leaving room for the restore to be measured.
        float startQi = cap * 0.2F;
        MurimAttachments.update(killer, c -> c.withQi(startQi));
        float hp = killer.getHealth();
        CultivationMethod art = CultivationMethods.of(killer);

        // A beast soul restores qi and feeds the heart demon.
        Zombie beast = CombatGameTests.zombie(helper, 3, 2);
        SoulAbsorption.Victim beastProfile = SoulAbsorption.profile(beast);
        helper.assertTrue(!beastProfile.cultivator() && beastProfile.undead(), "a plain zombie is an undead beast");
        slay(helper, killer, beast);
        // Expected values come from the same SoulAbsorption and QiScale helpers with the beast's
        // profile, the heart demon starting from 0.
        float beastQi = QiScale.restore(startQi, cap, SoulAbsorption.qiShare(art, beastProfile));
        float beastDemon = SoulAbsorption.demonAfter(art, 0.0F, SoulAbsorption.demonGain(art, beastProfile));
        helper.assertTrue(near(beastQi, MurimAttachments.get(killer).qi()),
                "beast soul restores qi: " + MurimAttachments.get(killer).qi() + " vs " + beastQi);
        // Inner qi stays at the cap, so soul absorption shows only on the meter.
        helper.assertTrue(near(cap, MurimAttachments.get(killer).innerQi()), "inner qi stays at the bottleneck");
        helper.assertTrue(near(beastDemon, MurimAttachments.heartDemon(killer).meter()),
                "beast soul feeds the heart demon: " + MurimAttachments.heartDemon(killer).meter());
        helper.assertValueEqual(killer.getHealth(), hp, "a beast soul does not change health");

        // A cultivator's soul gives more of both.
        ServerPlayer cultivator = cultivator(helper, 5, 60.0F);
        // The victim player is moved beside the killer; profile must read realm 5 and report it as
        // not undead.
        cultivator.snapTo(killer.position().add(2, 0, 1));
        SoulAbsorption.Victim cultivated = SoulAbsorption.profile(cultivator);
        helper.assertTrue(cultivated.cultivator() && cultivated.realm() == 5 && !cultivated.undead(),
                "the victim is a realm-5 cultivator");
        helper.assertTrue(SoulAbsorption.qiShare(art, cultivated) > SoulAbsorption.qiShare(art, beastProfile),
                "a cultivator restores more qi");
        // Qi, deviation and the heart demon are reset so the second kill starts from the same
        // baseline as the first, and demonAfter is again computed from 0.
        MurimAttachments.update(killer, c -> c.withQi(startQi).withDeviationUntil(0L));
        MurimAttachments.updateHeartDemon(killer, s -> HeartDemonState.EMPTY);
        slay(helper, killer, cultivator);
        float cultivatedQi = QiScale.restore(startQi, cap, SoulAbsorption.qiShare(art, cultivated));
        helper.assertTrue(near(cultivatedQi, MurimAttachments.get(killer).qi()),
                "cultivator soul restores qi: " + MurimAttachments.get(killer).qi() + " vs " + cultivatedQi);
        helper.assertTrue(MurimAttachments.get(killer).qi() > beastQi, "the cultivator restore is the larger one");
        helper.assertTrue(near(cap, MurimAttachments.get(killer).innerQi()), "inner qi still at the bottleneck");
        float cultivatedDemon = SoulAbsorption.demonAfter(art, 0.0F, SoulAbsorption.demonGain(art, cultivated));
        helper.assertTrue(cultivatedDemon > beastDemon
                && near(cultivatedDemon, MurimAttachments.heartDemon(killer).meter()),
                "a cultivator feeds the heart demon harder: " + MurimAttachments.heartDemon(killer).meter());
        // The cultivator kill also starts a surge that is active at the current game time with a
        // positive bonus.
        HeartDemonState surge = MurimAttachments.heartDemon(killer);
        helper.assertTrue(surge.surging(helper.getLevel().getGameTime()) && surge.surgeBonus() > 0.0F,
                "the soul surge is up");
        helper.assertValueEqual(killer.getHealth(), hp, "a cultivator soul does not change health");
        helper.succeed();
    }

    private static void heartDemonDecay(GameTestHelper helper) {
        // The -1 fallback makes a missing decay parameter fail the first assertion. Each
        // HeartDemon.tick is one second, so after two ticks from 20 the meter must equal decayed
        // applied twice; 20 stays below the impulse line, so no deviation starts.
        ServerPlayer p = heaven(helper, 40.0F);
        CultivationMethod art = CultivationMethods.of(p);
        float decay = art.param("heart_demon_decay", -1.0F);
        helper.assertTrue(decay > 0.0F, "the art names a decay");
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(20.0F));
        HeartDemon.tick(p);
        helper.assertTrue(near(HeartDemon.decayed(20.0F, decay), MurimAttachments.heartDemon(p).meter()),
                "one second of decay: " + MurimAttachments.heartDemon(p).meter());
        HeartDemon.tick(p);
        helper.assertTrue(near(HeartDemon.decayed(HeartDemon.decayed(20.0F, decay), decay),
                MurimAttachments.heartDemon(p).meter()), "a second second keeps fading");
        helper.assertFalse(MurimAttachments.get(p).deviating(helper.getLevel().getGameTime()),
                "below the impulse line, no deviation");
        CombatGameTests.done(helper, p);
    }

    private static void heartDemonThreshold(GameTestHelper helper) {
        // The player learns one orthodox and one demonic technique so that the gentle line's
        // refusal can be compared between them.
        ServerPlayer p = heaven(helper, 40.0F);
        MurimAttachments.update(p,
                c -> c.withQi(c.innerQi()).learn(CoreGameTests.id("shaolin_iron_sand_palm"))
                .learn(CoreGameTests.id("demonic_black_palm")));
        float hp = p.getHealth();
        CultivationMethod art = CultivationMethods.of(p);
        // backlashChance at a meter of 10 returns the 0.25 base unchanged, while at 80 it returns
        // more.
        helper.assertTrue(near(HeartDemon.backlashChance(art, 10.0F, 0.25F), 0.25F),
                "under the risk line the backlash chance is the art's own");
        helper.assertTrue(HeartDemon.backlashChance(art, 80.0F, 0.25F) > 0.25F,
                "above the risk line the backlash chance rises");

        // The gentle line refuses meditation and orthodox arts.
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(art.param("heart_demon_gentle", 70.0F) - 1.0F));
        // One below the gentle line meditation starts; it is stopped at once so the next attempt
        // begins from a standing player.
        helper.assertTrue(CultivationLoop.startMeditation(p), "just under the gentle line, meditation starts");
        CultivationLoop.stopMeditation(p, "murimcraft.meditate.stop");
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(art.param("heart_demon_gentle", 70.0F)));
        // On the line itself meditation is refused, so reaching the line counts as crossing it.
        helper.assertFalse(CultivationLoop.startMeditation(p), "on the gentle line, meditation is refused");
        helper.assertValueEqual(TechniqueCaster.cast(helper.getLevel(), p, CoreGameTests.id("shaolin_iron_sand_palm")),
                TechniqueCaster.Result.HEART_DEMON, "an orthodox art is refused");
        helper.assertValueEqual(TechniqueCaster.cast(helper.getLevel(), p, CoreGameTests.id("demonic_black_palm")),
                TechniqueCaster.Result.OK, "a demonic art still casts");

        // The impulse line starts a qi deviation.
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(art.param("heart_demon_impulse", 85.0F)));
        // Setting the meter to the impulse line does not start a deviation by itself; it begins
        // only on the next HeartDemon.tick.
        helper.assertFalse(MurimAttachments.get(p).deviating(helper.getLevel().getGameTime()), "not deviating yet");
        HeartDemon.tick(p);
        helper.assertTrue(MurimAttachments.get(p).deviating(helper.getLevel().getGameTime()),
                "the impulse starts a qi deviation");
        // Health is compared exactly with the value read at the start.
        helper.assertValueEqual(p.getHealth(), hp, "the impulse does not spend health");
        CombatGameTests.done(helper, p);
    }

    private static void heartCalmingPill(GameTestHelper helper) {
        // Checks the heart calming pill against its data: refused with an empty meter, otherwise
        // it spends a share of inner qi from the meter, lowers the heart demon by its amount and
        // starts a cooldown that blocks a second dose.
        ServerPlayer p = heaven(helper, 40.0F);
        MurimAttachments.update(p, c -> c.withQi(c.innerQi()));
        float hp = p.getHealth();
        // orElseThrow ends the scenario if the pill has no elixir entry in the registry.
        Elixir elixir = ElixirEffects.of(helper.getLevel().registryAccess(),
                AlchemyItems.HEART_CALMING_PILL.get()).orElseThrow();
        helper.assertTrue(elixir.heartDemon() > 0.0F && elixir.qiCost() > 0.0F && elixir.cooldownSeconds() > 0,
                "the pill's numbers are data");
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(80.0F));

        // Without qi the pill is refused.
        MurimAttachments.update(p, c -> c.withQi(0.0F));
        ItemStack refused = new ItemStack(AlchemyItems.HEART_CALMING_PILL.get());
        // The refusal is checked through use, while the successful doses below go through
        // finishUsingItem directly.
        helper.assertValueEqual(refused.getItem().use(helper.getLevel(), p, InteractionHand.MAIN_HAND),
                InteractionResult.FAIL, "without the qi cost, the pill is refused");
        helper.assertTrue(near(80.0F, MurimAttachments.heartDemon(p).meter()), "a refused pill does not calm");
        helper.assertValueEqual(refused.getCount(), 1, "a refused pill stays in hand");

        MurimAttachments.update(p, c -> c.withQi(c.innerQi()));
        float qi = MurimAttachments.get(p).qi();
        float inner = MurimAttachments.get(p).innerQi();
        // A fresh stack is finished directly; the cost is the pill's fraction of inner qi, so with
        // inner qi 40 and a cost of 0.1 the meter drops by 4 while inner qi stays 40.
        new ItemStack(AlchemyItems.HEART_CALMING_PILL.get()).finishUsingItem(helper.getLevel(), p);
        helper.assertTrue(near(qi - inner * elixir.qiCost(), MurimAttachments.get(p).qi()),
                "the pill spends qi: " + MurimAttachments.get(p).qi());
        helper.assertTrue(near(inner, MurimAttachments.get(p).innerQi()), "inner qi is untouched");
        helper.assertTrue(near(80.0F - elixir.heartDemon(), MurimAttachments.heartDemon(p).meter()),
                "the pill lowers the heart demon: " + MurimAttachments.heartDemon(p).meter());
        // The cooldown is checked on a brand-new stack of the same item, so it is held per item,
        // not per stack.
        helper.assertTrue(p.getCooldowns().isOnCooldown(new ItemStack(AlchemyItems.HEART_CALMING_PILL.get())),
                "the pill is on cooldown");

        float held = MurimAttachments.heartDemon(p).meter();
        float qiHeld = MurimAttachments.get(p).qi();
        // This dose comes while the first cooldown is still active, so both the meter and qi must
        // stay where they were.
        new ItemStack(AlchemyItems.HEART_CALMING_PILL.get()).finishUsingItem(helper.getLevel(), p);
        helper.assertTrue(near(held, MurimAttachments.heartDemon(p).meter())
                && near(qiHeld, MurimAttachments.get(p).qi()), "a second pill during the cooldown does nothing");
        helper.assertValueEqual(p.getHealth(), hp, "the pill does not spend health");
        CombatGameTests.done(helper, p);
    }

    private static void heartDemonSuppress(GameTestHelper helper) {
        // A player over the gentle line cannot sit normally, but sneaking turns the seat into a
        // suppression session that lowers the meter each second without granting qi, until damage
        // breaks it.
        ServerPlayer p = heaven(helper, 40.0F);
        MurimAttachments.update(p, c -> c.withQi(c.innerQi()));
        float qi = MurimAttachments.get(p).qi();
        float inner = MurimAttachments.get(p).innerQi();
        float hp = p.getHealth();
        CultivationMethod art = CultivationMethods.of(p);
        float line = art.param("heart_demon_gentle", 70.0F);
        float rate = art.param("heart_demon_suppress", -1.0F);
        helper.assertTrue(rate > 0.0F, "the art names a suppression rate");
        // The meter is set to the gentle line or 80, whichever is higher, so it is certainly at or
        // above the line.
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(Math.max(line, 80.0F)));
        helper.assertFalse(CultivationLoop.startMeditation(p), "standing meditation is refused");

        // Sneaking turns the seat into a suppression.
        p.setShiftKeyDown(true);
        // Sneaking is set before this second startMeditation, and the same call now opens a
        // suppression session.
        helper.assertTrue(CultivationLoop.startMeditation(p) && Session.of(p).suppressing(),
                "sneaking starts suppression");
        float before = MurimAttachments.heartDemon(p).meter();
        CultivationLoop.second(p);
        float decay = art.param("heart_demon_decay", 0.45F);
        // One second applies the art's normal decay and then the suppression rate: the expected
        // meter is decayed twice in that order, with 0.45 as the decay fallback.
        float expected = HeartDemon.decayed(HeartDemon.decayed(before, decay), rate);
        helper.assertTrue(Session.of(p).suppressing(), "the gentle line does not end a suppression");
        helper.assertTrue(near(expected, MurimAttachments.heartDemon(p).meter()),
                "one second lowers the meter: " + MurimAttachments.heartDemon(p).meter() + " vs " + expected);
        helper.assertTrue(MurimAttachments.heartDemon(p).meter() < before, "the meter fell");
        helper.assertTrue(near(qi, MurimAttachments.get(p).qi()) && near(inner, MurimAttachments.get(p).innerQi()),
                "suppression grants no qi");
        helper.assertValueEqual(p.getHealth(), hp, "suppression does not spend health");

        // Damage breaks it.
        Zombie zombie = CombatGameTests.zombie(helper, 3, 2);
        // The container captures the inflicted amount and the Post event is posted directly, so
        // the session sees a hit while the player's health is never lowered.
        DamageContainer box = new DamageContainer(helper.getLevel().damageSources().mobAttack(zombie), 4.0F);
        box.captureInflictedDamage();
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(p, box));
        helper.assertFalse(Session.of(p).meditating(), "damage breaks suppression");
        helper.assertValueEqual(p.getHealth(), hp, "the interrupt does not spend health");
        CombatGameTests.done(helper, p);
    }

    private static void heartDemonAura(GameTestHelper helper) {
        // Checks who receives the heart demon attachment and how the aura strength follows the
        // meter relative to the art's risk line.
        ServerPlayer p = heaven(helper, 40.0F);
        ServerPlayer other = cultivator(helper, 1, 5.0F);
        ServerPlayer far = cultivator(helper, 1, 5.0F);
        CoreGameTests.settle(p);
        CoreGameTests.settle(other);
        int chunks = Broadcast.viewChunks(far);
        // The far player is placed three chunks plus half a chunk beyond its view distance: with
        // 10 view chunks that is (10 + 3) × 16 + 8 = 216 blocks along x.
        double away = (chunks + 3) * 16.0 + 8.0;
        far.teleportTo(helper.getLevel(), p.getX() + away, p.getY(), p.getZ(), Set.of(), 0, 0, true);
        CoreGameTests.settle(far);

        // The stain is synced only to players who have the body in view.
        helper.assertTrue(MurimAttachments.syncHeartDemon(p, other),
                "a player who has the body in view receives the stain");
        // The owner always receives its own stain.
        helper.assertTrue(MurimAttachments.syncHeartDemon(p, p), "the owner still receives it");
        helper.assertFalse(MurimAttachments.syncHeartDemon(p, far),
                "a player " + Math.round(away) + " blocks away, view " + chunks + " chunks, is refused");
        // A null holder and a holder that is the level rather than a body are both refused.
        helper.assertFalse(MurimAttachments.syncHeartDemon(null, other), "a missing body is not synced");
        helper.assertFalse(MurimAttachments.syncHeartDemon(helper.getLevel(), other),
                "a holder that is not a body is refused");

        // The aura shows above the art's risk line and grows with the meter.
        CultivationMethod art = CultivationMethods.of(p);
        float risk = art.param("heart_demon_risk", -1.0F);
        // The cap is the art's heart_demon_max, held to at most 100.
        float cap = Math.min(100.0F, art.param("heart_demon_max", 100.0F));
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(risk));
        // Writing the meter publishes the line attachment, so trackers can read the risk and cap
        // values.
        helper.assertTrue(p.hasData(MurimAttachments.HEART_DEMON_LINE), "the risk line was published");
        helper.assertTrue(near(risk, MurimAttachments.heartDemonLine(p).risk())
                && near(cap, MurimAttachments.heartDemonLine(p).cap()),
                "trackers get the Soul Art line: " + MurimAttachments.heartDemonLine(p));
        // The aura is off at the risk line and below it; at risk plus 5 it must lie between 0.4
        // and 0.75, and at the cap it must be larger but not above 1.
        helper.assertTrue(HeartDemon.auraStrength(p) == 0.0F, "on the line the aura is off");
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(risk - 5.0F));
        helper.assertTrue(HeartDemon.auraStrength(p) == 0.0F, "below the line the aura is off");
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(risk + 5.0F));
        float just = HeartDemon.auraStrength(p);
        helper.assertTrue(just > 0.4F && just < 0.75F, "just above is faint: " + just);
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(cap));
        float high = HeartDemon.auraStrength(p);
        helper.assertTrue(high > just && high <= 1.0F, "well above is stronger: " + high);

        // A realm-0 player on the default method has no risk parameter, and its published risk is
        // 40.
        ServerPlayer plain = cultivator(helper, 0, 1.0F);
        MurimAttachments.updateHeartDemon(plain, s -> s.withMeter(50.0F));
        helper.assertTrue(near(40.0F, MurimAttachments.heartDemonLine(plain).risk()),
                "a method without the param uses the shipped line");
        helper.assertTrue(HeartDemon.auraStrength(plain) > 0.0F, "a leftover stain above that line still shows");
        // After the owner is removed from the player list its aura reads 0; p is therefore left
        // out of the cleanup call.
        helper.getLevel().getServer().getPlayerList().remove(p);
        helper.assertTrue(HeartDemon.auraStrength(p) == 0.0F, "a removed body shows nothing");
        CombatGameTests.done(helper, other, far, plain);
    }

    // Only the heart demon travels with pairing; cultivation and progress go
    // to their owner alone.
    private static void ownerOnlySync(GameTestHelper helper) {
        // Registers the sync payload as an ad hoc channel on both connections so the attachment
        // sync can send it, then collects the types carried by the pairing packets from p to
        // other.
        ServerPlayer p = heaven(helper, 40.0F);
        ServerPlayer other = cultivator(helper, 1, 5.0F);
        MurimAttachments.updateHeartDemon(p, s -> s.withMeter(60.0F));
        for (ServerPlayer player : new ServerPlayer[]{p, other}) {
            ChannelAttributes.getOrCreateAdHocChannels(player.connection.getConnection())
                    .add(SyncAttachmentsPayload.TYPE.id());
        }
        List<AttachmentType<?>> paired = new ArrayList<>();
        AttachmentSync.syncInitialEntityAttachments(p, other, packet -> paired.addAll(syncedTypes(packet)));
        helper.assertTrue(paired.contains(MurimAttachments.HEART_DEMON.get()),
                "the pairing payload still carries the stain: " + paired);
        helper.assertFalse(paired.contains(MurimAttachments.CULTIVATION.get()),
                "cultivation is not sent on pairing: " + paired);
        helper.assertFalse(paired.contains(MurimAttachments.PROGRESS.get()),
                "progress is not sent on pairing: " + paired);

        // The mock player's connection is backed by a Netty EmbeddedChannel; clearing its outbound
        // queue first leaves only what resend writes.
        EmbeddedChannel channel = (EmbeddedChannel) p.connection.getConnection().channel();
        channel.outboundMessages().clear();
        OwnerOnlySync.resend(p);
        List<AttachmentType<?>> own = new ArrayList<>();
        for (Object message : channel.outboundMessages()) {
            if (message instanceof Packet<?> packet) {
                own.addAll(syncedTypes(packet));
            }
        }
        helper.assertTrue(own.contains(MurimAttachments.CULTIVATION.get())
                && own.contains(MurimAttachments.PROGRESS.get()),
                "the owner is sent their own cultivation and progress: " + own);
        CombatGameTests.done(helper, p, other);
    }

    /**
     * Any packet that is not a custom payload carrying SyncAttachmentsPayload yields an empty
     * list, so unrelated packets in the queue add nothing.
     */
    private static List<AttachmentType<?>> syncedTypes(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof SyncAttachmentsPayload sync) {
            return sync.types();
        }
        return List.of();
    }

    // A heavenly demon cultist on the heavenly demon manual.
    private static ServerPlayer heaven(GameTestHelper helper, float inner) {
        // The method is written straight into progress, skipping the manual and prerequisite
        // checks that sectMethods exercises.
        ServerPlayer p = cultivator(helper, 4, inner);
        MurimAttachments.update(p, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        MurimAttachments.updateProgress(p, pr -> pr.withMethod(Optional.of(CoreGameTests.id("heavenly_demon_manual"))));
        return p;
    }

    /**
     * Clears any deviation first so none carries into the kill, then posts the death with the
     * killer as a player attacker.
     */
    private static void slay(GameTestHelper helper, ServerPlayer killer, LivingEntity victim) {
        MurimAttachments.update(killer, c -> c.withDeviationUntil(0L));
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, helper.getLevel().damageSources().playerAttack(killer)));
    }

    /**
     * Realm 2 with 10 inner qi; only the sect is set, so the method comes from the sect default.
     */
    private static void expectSect(GameTestHelper helper, String sect, String method) {
        ServerPlayer p = cultivator(helper, 2, 10.0F);
        MurimAttachments.update(p, c -> c.withSect(Optional.of(CoreGameTests.id(sect))));
        helper.assertValueEqual(CultivationMethods.id(p), CoreGameTests.id(method), sect + " uses " + method);
    }

    private static void breakthroughSuccess(GameTestHelper helper) {
        // The player has only 10 inner qi at realm 1, so the forced flag is what lets the key
        // start an attempt, which must also end meditation. onEachTick then drives
        // Breakthrough.tick, and succeedWhen keeps checking until realm 2 is reached with the
        // meditation budget reset and a full meter.
        ServerPlayer p = cultivator(helper, 1, 10.0F);
        helper.assertTrue(CultivationLoop.startMeditation(p), "sits");
        // The cultivate key at the bottleneck starts the breakthrough (forced here).
        Session.of(p).force(true);
        CultivationLoop.cultivateKey(p);
        Breakthrough.Attempt attempt = Session.of(p).attempt();
        helper.assertTrue(attempt != null && !Session.of(p).meditating(), "the key at the bottleneck starts a breakthrough");
        helper.onEachTick(() -> Breakthrough.tick(p));
        helper.succeedWhen(() -> {
            helper.assertValueEqual(MurimAttachments.get(p).realm(), 2, "reached Second-Rate");
            helper.assertValueEqual(MurimAttachments.progress(p).meditated(), 0.0F, "per-realm caps start over");
            helper.assertValueEqual(MurimAttachments.get(p).qi(), MurimAttachments.get(p).innerQi(), "the meter is full");
        });
    }

    private static void breakthroughFail(GameTestHelper helper) {
        // With force(false) under MODERATE the scenario expects a failure; a null from
        // Breakthrough.start is treated as a started attempt. After 106 ticks the failure must
        // leave 95 % of inner qi and 75 % of the meter, 9.5 and 7.5 here, plus a deviation and one
        // counted failure.
        ServerPlayer p = cultivator(helper, 1, 10.0F);
        MurimAttachments.update(p, c -> c.withQi(10.0F));
        // The master is far above the victim's realm.
        ServerPlayer master = cultivator(helper, 5, 60.0F);
        MurimAttachments.update(master, c -> c.withQi(60.0F));

        Progression.Difficulty old = MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get();
        MurimServerConfig.BREAKTHROUGH_DIFFICULTY.set(Progression.Difficulty.MODERATE);
        Session.of(p).force(false);
        helper.assertTrue(Breakthrough.start(p, false) == null, "starts");
        helper.onEachTick(() -> Breakthrough.tick(p));
        helper.runAfterDelay(106, () -> {
            // The difficulty is restored first in the callback, before any assertion that could
            // throw.
            MurimServerConfig.BREAKTHROUGH_DIFFICULTY.set(old);
            Cultivation c = MurimAttachments.get(p);
            helper.assertValueEqual(c.realm(), 1, "still Third-Rate");
            helper.assertTrue(near(10.0F * 0.95F, c.innerQi()) && near(10.0F * 0.75F, c.qi()),
                    "losses: inner " + c.innerQi() + " qi " + c.qi());
            helper.assertTrue(c.deviating(helper.getLevel().getGameTime()), "in a qi deviation");
            helper.assertValueEqual(MurimAttachments.progress(p).failures(), 1, "the failure counts toward the next chance");
            helper.assertFalse(CultivationLoop.startMeditation(p), "no meditation while deviating");

            // The realm-5 master ends the deviation and pays 30 % of its 60 inner qi from its
            // meter, leaving 42; the realm-1 player cannot rescue the realm-5 one.
            helper.assertTrue(Deviation.masterRescue(master, p), "a higher-realm master calms it");
            helper.assertFalse(MurimAttachments.get(p).deviating(helper.getLevel().getGameTime()), "deviation over");
            helper.assertTrue(near(60.0F * 0.7F, MurimAttachments.get(master).qi()), "the master paid 30 % of inner qi");
            helper.assertFalse(Deviation.masterRescue(p, master), "a lower realm cannot rescue");
            helper.succeed();
        });
    }

    private static void tribulation(GameTestHelper helper) {
        // Starts a realm-2 breakthrough with a full meter and 3 health, evades two bolts, takes
        // the third, then moves the player to interrupt it.
        ServerPlayer p = cultivator(helper, 2, 20.0F);
        MurimAttachments.update(p, c -> c.withQi(20.0F));
        p.setHealth(3.0F);

        helper.assertTrue(Breakthrough.start(p, false) == null, "starts");
        Breakthrough.Attempt attempt = Session.of(p).attempt();
        float start = attempt.chance();
        // 0.85 is the 80 % base plus 5 % for a full meter.
        helper.assertTrue(near(0.85F, start), "base 80 % + full meter 5 %: " + start);

        // An interruption is a failure, and the bolts must not kill outright.
        // Guard the first two bolts, take the third.
        long t0 = helper.getLevel().getGameTime();
        helper.onEachTick(() -> {
            // Ages are counted from t0, which is read once before the first tick.
            long age = helper.getLevel().getGameTime() - t0;
            // An evade starts only while the attempt is under 80 ticks old, at ages 28 and 68.
            // Each one lasts 13 ticks, through the bolts at 40 and 80. The bolt near 120 is left
            // unevaded, so the check at 125 sees two evaded bolts and one hit.
            if (age < 80) {
                // Moving 28 would miss the evade window for the first two bolts. The chance would
                // then drift from start + 0.02 and the health check would change.
                if (age % 40 == 28) // just before the bolts at 40 and 80 ticks in
                    CombatState.of(p).evade(helper.getLevel().getGameTime(), 13);
            }
            // Breakthrough.tick runs after the evade is set, so a bolt on the same tick already
            // sees it.
            Breakthrough.tick(p);
        });
        helper.runAfterDelay(125, () -> {
            // Only the one bolt taken shows in the chance. The start value plus 0.02 is what the
            // two evaded bolts and one hit leave behind.
            helper.assertTrue(near(start + 0.02F, attempt.chance()), "two evaded, one taken: " + attempt.chance());
            // With only 3 health the bolt must have hurt but left the player above 0.
            helper.assertTrue(p.getHealth() > 0 && p.getHealth() < p.getMaxHealth(), "the bolt hurt but did not kill");

            // A three-block move leaves the seat; the next tick resolves the attempt as an
            // interruption and clears it from the session.
            p.snapTo(p.position().add(3, 0, 0));
            Breakthrough.tick(p);
            helper.assertTrue(attempt.resolved() && Session.of(p).attempt() == null, "leaving the seat interrupts");
            helper.assertTrue(MurimAttachments.get(p).deviating(helper.getLevel().getGameTime())
                    && MurimAttachments.get(p).realm() == 2, "an interruption is a failure");
            helper.succeed();
        });
    }

    private static void pressure(GameTestHelper helper) {
        // A realm-6 master with a full meter stands 4 blocks from a realm-1 player and beside a
        // realm-5 peer, with another realm-1 player 20 blocks away; pressure is read as each state
        // is switched.
        ServerPlayer master = cultivator(helper, 6, 120.0F);
        MurimAttachments.update(master, c -> c.withQi(120.0F));
        ServerPlayer weak = cultivator(helper, 1, 5.0F);
        ServerPlayer peer = cultivator(helper, 5, 60.0F);
        ServerPlayer far = cultivator(helper, 1, 5.0F);
        weak.snapTo(master.position().add(0, 0, 4));
        peer.snapTo(master.position().add(2, 0, 4));
        far.snapTo(master.position().add(0, 0, 20));

        // No state, no pressure -- proximity alone does nothing.
        helper.assertValueEqual(Pressure.on(master, weak), 0.0F, "no pressure without intent, domain or flare");

        // A Harmony master can release killing intent.
        helper.assertTrue(Pressure.toggleIntent(master),
                "a Harmony master releases killing intent");
        // Five realms apart at 4 blocks gives the full 1.0; the peer one realm apart gets 0, and
        // the far player gets a value above 0 and below 0.5.
        helper.assertValueEqual(Pressure.on(master, weak), 1.0F, "five realms above, 4 blocks: overwhelming");
        helper.assertValueEqual(Pressure.on(master, peer), 0.0F, "one realm apart: nothing");
        float f = Pressure.on(master, far);
        helper.assertTrue(f > 0.0F && f < 0.5F, "fades with distance: " + f);

        // The ticker records the pressure on whoever feels it.
        Pressure.tick(weak);
        // tick on the weak player stores the felt value in its session; the source's own tick
        // records 0.
        helper.assertValueEqual(Session.of(weak).feltPressure(), 1.0F, "the weak one feels it");
        Pressure.tick(master);
        helper.assertTrue(Session.of(master).feltPressure() == 0.0F, "the source feels nothing");

        // A Third-Rate releases nothing at all.
        helper.assertFalse(Pressure.toggleIntent(weak),
                "a Third-Rate has no killing intent to release");

        // An open domain presses as well.
        Pressure.killingIntent(master, false);
        // Intent was switched off just before, so the 1.0 that follows comes from the domain
        // alone.
        Pressure.raise(master, Pressure.State.DOMAIN, 40);
        helper.assertValueEqual(Pressure.on(master, weak), 1.0F, "an open domain presses too");

        // Gap curve: two realms apart weighs 0.35.
        helper.assertValueEqual(Pressure.gapIntensity(2), 0.35F, "two realms: rising");
        // gapIntensity(2) is compared exactly against 0.35.
        helper.succeed();
    }

    private static void overwhelmPlayer(GameTestHelper helper) {
        // After the master releases intent, 25 ticks later the weak player and the zombie
        // targeting it must be frozen, while the peer and the master are not.
        ServerPlayer master = cultivator(helper, 6, 120.0F);
        MurimAttachments.update(master, c -> c.withQi(120.0F));
        ServerPlayer weak = cultivator(helper, 1, 5.0F);
        ServerPlayer peer = cultivator(helper, 5, 60.0F);
        weak.snapTo(master.position().add(0, 0, 4));
        peer.snapTo(master.position().add(2, 0, 4));

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(1.5, 1.0, 6.5));
        // The zombie targets the weak player so the freeze can be seen clearing its target.
        zombie.setTarget(weak);

        helper.assertFalse(Pressure.paralysed(weak), "nobody is frozen before the intent");
        helper.assertTrue(Pressure.toggleIntent(master),
                "the master releases killing intent");

        helper.runAfterDelay(25, () -> {
            helper.assertTrue(Pressure.paralysed(weak), "the weak player is frozen");
            helper.assertTrue(Pressure.paralysed(zombie), "so is the zombie");
            helper.assertTrue(zombie.getTarget() == null, "a frozen mob has no target");
            helper.assertFalse(Pressure.paralysed(peer), "one realm apart resists");
            helper.assertFalse(Pressure.paralysed(master), "the source is not frozen");

            // The freeze is enforced, not just flagged.
            helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), weak,
                    CoreGameTests.id("plum_cleave"), TechniqueCaster.Options.ADMIN) == TechniqueCaster.Result.PARALYSED,
                    "a frozen player cannot cast");
            // For the frozen player the attack event is canceled, and its movement and jump
            // attributes read 0 or less.
            helper.assertTrue(NeoForge.EVENT_BUS.post(new AttackEntityEvent(weak, zombie)).isCanceled(),
                    "or attack");
            helper.assertTrue(weak.getAttributeValue(Attributes.MOVEMENT_SPEED) <= 0.0,
                    "or move");
            helper.assertTrue(weak.getAttributeValue(Attributes.JUMP_STRENGTH) <= 0.0,
                    "or jump");
            // Crushing intent costs triple.
            helper.assertTrue(Math.abs(Pressure.intentCost(master) - 3.6F) < 0.0001,
                    "crushing intent costs triple: " + Pressure.intentCost(master));

            // Lifting the intent and releasing the freeze frees the weak player.
            helper.runAfterDelay(25, () -> {
                // Intent is switched off and then each frozen body is released; only the weak
                // player is checked afterwards.
                Pressure.killingIntent(master, false);
                Overwhelm.release(weak);
                Overwhelm.release(zombie);
                helper.assertFalse(Pressure.paralysed(weak), "released");
                helper.succeed();
            });
        });
    }

    // An NPC's killing intent freezes weaker players the same as a player's.
    private static void overwhelmNpc(GameTestHelper helper) {
        // A plain zombie given realm 5 through its attachment acts as the elder; its intent is
        // switched on directly rather than toggled.
        ServerPlayer weak = cultivator(helper, 1, 5.0F);
        Zombie elder = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(1.5, 1.0, 4.5));
        MurimAttachments.update(elder, c -> c.withRealm(5));
        Pressure.killingIntent(elder, true);

        helper.runAfterDelay(25, () -> {
            helper.assertTrue(Pressure.paralysed(weak), "an NPC elder's intent freezes a weak player");
            helper.assertFalse(Pressure.paralysed(elder), "not the elder");
            Pressure.killingIntent(elder, false);
            Overwhelm.release(weak);
            helper.assertFalse(Pressure.paralysed(weak), "released");
            helper.succeed();
        });
    }

    private static void overwhelmImmunity(GameTestHelper helper) {
        // paralyse returns true only when a freeze is applied: once for five ticks, not again
        // while frozen, not right after thawing, and again after Overwhelm.immunity(5) ticks plus
        // a 2-tick margin.
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(1.5, 1.0, 1.5));
        helper.assertTrue(Overwhelm.paralyse(z, 5), "frozen for five ticks");
        helper.assertFalse(Overwhelm.paralyse(z, 5), "not twice at once");
        helper.runAfterDelay(10, () -> {
            helper.assertFalse(Pressure.paralysed(z), "it thawed");
            helper.assertFalse(Overwhelm.paralyse(z, 5), "immune right after");
            helper.runAfterDelay(Overwhelm.immunity(5) + 2, () -> {
                helper.assertTrue(Overwhelm.paralyse(z, 5), "frozen again once the window is over");
                helper.succeed();
            });
        });
    }

    // The intent aura: a high-realm cultist shows it while fighting and freezes
    // its foe, but not a disciple of its own sect.
    private static void eliteIntent(GameTestHelper helper) {
        // Lays a stone floor from x -1 to 7 and z -1 to 9 under all the bodies.
        for (int x = -1; x <= 7; x++) {
            for (int z = -1; z <= 9; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        }
        // A tough realm-0 target that survives the whole test.
        Zombie prey = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(1.5, 1.0, 1.5));
        // 1000 max health keeps the prey alive through the fights, and its realm is set to 0.
        prey.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        prey.setHealth(1000.0F);
        MurimAttachments.update(prey, c -> c.withRealm(0));
        SectVillager king =
                helper.spawn(MurimVillages.WARRIOR.get(), new Vec3(1.5, 1.0, 6.5));
        SectVillager soldier =
                helper.spawn(MurimVillages.WARRIOR.get(), new Vec3(4.5, 1.0, 6.5));
        // Both warriors join the Divine Cult with AI off, so their targets change only where the
        // scenario sets them.
        for (SectVillager v : List.of(king, soldier)) {
            v.setSect(DivineCult.SECT);
            v.setNoAi(true);
        }
        MurimAttachments.update(king, c -> c.withRealm(6));
        MurimAttachments.update(soldier, c -> c.withRealm(5));

        // Below the threshold: no aura, and no freeze either.
        soldier.setTarget(prey);
        // The disciple is a realm-0 player of the same sect placed between the warriors and the
        // prey.
        ServerPlayer disciple = cultivator(helper, 0, 5.0F);
        disciple.snapTo(helper.absoluteVec(new Vec3(3.5, 1.0, 4.5)), 0, 0);
        MurimAttachments.update(disciple, c -> c.withSect(Optional.of(
                DivineCult.SECT)));

        helper.runAfterDelay(25, () -> {
            helper.assertFalse(IntentAura.showing(soldier),
                    "a realm-5 cultist releases no intent");
            helper.assertFalse(Pressure.paralysed(prey), "and freezes no one");

            // The King steps up: it shows the aura and freezes its quarry.
            soldier.setTarget(null);
            // Only the realm-6 king is expected to show the aura and freeze the prey; the failure
            // message prints its target, distance and line of sight.
            king.setTarget(prey);
            helper.runAfterDelay(25, () -> {
                helper.assertTrue(IntentAura.showing(king),
                        "the Demonic King shows the aura in a fight: target=" + king.getTarget()
                        + " dist=" + king.distanceTo(prey) + " los=" + king.hasLineOfSight(prey));
                helper.assertTrue(Pressure.paralysed(prey), "and the zombie it fights is frozen");
                helper.assertFalse(Pressure.paralysed(disciple),
                        "a disciple of the Cult nearby is not frozen by its own King");

                // The fight ends and the aura with it.
                king.setTarget(null);
                // The prey is released directly; 70 ticks later the king's aura must be gone.
                Overwhelm.release(prey);
                helper.runAfterDelay(70, () -> {
                    helper.assertFalse(IntentAura.showing(king),
                            "the intent drops once the fight is over");
                    helper.succeed();
                });
            });
        });
    }

    // Respawn grace keeps a freshly respawned player from being frozen.
    private static void overwhelmGrace(GameTestHelper helper) {
        // RespawnGrace.respawned marks the player at the current game time, after which paralyse
        // returns false and the player stays unparalysed.
        ServerPlayer p = cultivator(helper, 0, 5.0F);
        long now = helper.getLevel().getGameTime();
        RespawnGrace.respawned(p, now);
        helper.assertFalse(Overwhelm.paralyse(p, 20), "not frozen during respawn grace");
        helper.assertFalse(Pressure.paralysed(p), "still free");
        helper.succeed();
    }

    static void die(GameTestHelper helper, ServerPlayer p) {
        // Posts a death with a generic kill source without removing the body, so death handlers
        // run and the attachments can be read right after.
        NeoForge.EVENT_BUS.post(
                new LivingDeathEvent(
                        p, helper.getLevel().damageSources().genericKill()));
    }

    /**
     * The tolerance is 0.0001 plus 0.1 % of |a|, so it scales with the first argument only: for a
     * = 100 any b from 99.8999 to 100.1001 passes, and for a = 0 only 0.0001 either way.
     */
    static boolean near(float a, float b) {
        return Math.abs(a - b) <= 0.0001F + 0.001F * Math.abs(a);
    }
}
