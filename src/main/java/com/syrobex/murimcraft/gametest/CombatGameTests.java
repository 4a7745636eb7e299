/*
 * Game tests for technique casting, the slot input layer, reading manuals and realm-scaled melee,
 * each registered under a name through CoreGameTests.test. Most tests put a gravity-free mock
 * player at block offset (1.5, 1, 1.5) with yaw 0, so it faces +Z, and spawn frozen zombies at
 * dx/dz offsets from that same point. A cast or swing follows, and delayed checks read each
 * zombie's last damage source through cut. Every test ends in done, which removes the mock players
 * it was given before reporting success.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.combat.CombatState;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiRegen;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.net.CombatInput;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** The combat chain end to end: a cast carves its arc and pays its price, the input layer
 *  binds slots and builds combos, the Guard parries, and the debug commands feed it all. */
final class CombatGameTests {
    private CombatGameTests() {}

    /**
     * Passed unchanged as the third argument of every registration in register.
     */
    static final int PADDING = 72;

    /**
     * Must run for these tests to exist; the string is the name each test is registered under, and
     * the method reference is its body.
     */
    static void register() {
        CoreGameTests.test("cast_strike_checks", 40, PADDING, CombatGameTests::strike);
        CoreGameTests.test("cast_wave_cleave", 40, PADDING, CombatGameTests::wave);
        CoreGameTests.test("cast_fan_scattering", 60, PADDING, CombatGameTests::fan);
        CoreGameTests.test("scenario_cleave_on_zombies", 60, PADDING, CombatGameTests::cleaveScenario);
        CoreGameTests.test("playtest_manual_slot_key", 40, PADDING, CombatGameTests::manualToKey);
        CoreGameTests.test("playtest_melee_realm", 40, PADDING, CombatGameTests::meleeRealm);
    }

    /**
     * Builds a ready caster: realm, inner qi and current qi are set, and only the given technique
     * is learned. With 60 qi, a 5.8 cast leaves 54.2, which strike checks. Gravity is off, so the
     * position and facing that the arc, plane and cone checks rely on stay fixed until the delayed
     * assertions run.
     */
    static ServerPlayer caster(GameTestHelper helper, int realm, Identifier technique) {
        var p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0, 0);
        p.setYHeadRot(0);
        p.setNoGravity(true);
        MurimAttachments.update(p, c -> c.withRealm(realm)
                .withInnerQi(60).withQi(60).learn(technique));
        return p;
    }

    /**
     * The offsets are relative to the caster's spot at the same height; positive dz is in front of
     * a yaw-0 caster. Fire resistance plus clearFire keeps burning from replacing the last damage
     * source that cut inspects.
     */
    static Zombie zombie(GameTestHelper helper, double dx, double dz) {
        var zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new Vec3(1.5 + dx, 1, 1.5 + dz));
        zombie.setNoGravity(true);
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
        zombie.clearFire();
        return zombie;
    }

    /**
     * True only when the most recent hit was technique damage. A zombie never hurt has a null
     * source, so it reads false.
     */
    static boolean cut(LivingEntity zombie) {
        return zombie.getLastDamageSource() != null
                && zombie.getLastDamageSource().is(CombatDamage.TECHNIQUE);
    }

    /**
     * Removes only the players passed in, then succeeds.
     */
    static void done(GameTestHelper helper, ServerPlayer... players) {
        for (var p : players) {
            helper.getLevel().getServer().getPlayerList().remove(p);
        }
        helper.succeed();
    }

    /**
     * Covers one successful cast, its absolute qi price, and each refusal result.
     */
    private static void strike(GameTestHelper helper) {
        var id = CoreGameTests.id("namgung_thunder_strike");
        var p = caster(helper, 5, id);
        var front = zombie(helper, 0, 2);
        var behind = zombie(helper, 0, -3);
        var far = zombie(helper, 0, 20);

        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id)
                == TechniqueCaster.Result.OK, "cast");
        // 5.8 equivalent years: an absolute price.
        var c = MurimAttachments.get(p);
        helper.assertTrue(Math.abs(c.qi() - 54.2f) < 0.001,
                "5.8 of 60 years spent, left " + c.qi());
        // Sent right after the first OK, while that cast is still running.
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id)
                == TechniqueCaster.Result.BUSY, "one cast at a time");

        var novice = caster(helper, 2, id);
        var broke = caster(helper, 5, id);
        var stranger = caster(helper, 5, CoreGameTests.id("plum_cleave"));
        // broke is created with full qi and then drained to 1, below the 7.2 this cast requires.
        MurimAttachments.update(broke, x -> x.withQi(1));
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), novice, id)
                == TechniqueCaster.Result.REQUIREMENT, "realm 2 < 5");
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), broke, id)
                == TechniqueCaster.Result.NO_QI, "1 year < 7.2");
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), stranger, id)
                == TechniqueCaster.Result.NOT_LEARNED, "not learned");
        // p is still mid-cast here, so this passes only if an unknown id is reported ahead of
        // BUSY.
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, CoreGameTests.id("nonexistent"))
                == TechniqueCaster.Result.UNKNOWN, "unknown id");

        // No cooldown: once the cast ends, it may be cast again.
        helper.runAfterDelay(12, () -> {
            // Zombie positions are 2 ahead, 3 behind and 20 ahead along the facing axis; only the
            // first lies inside the arc.
            helper.assertTrue(cut(front), "the zombie in front is cut");
            helper.assertFalse(cut(behind), "behind the arc is safe");
            helper.assertFalse(cut(far), "beyond range is safe");
            // A recast that succeeds at tick 12 shows the first cast has already ended by then and
            // no cooldown blocks it.
            helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id)
                    == TechniqueCaster.Result.OK, "no cooldown: recast once it ends");
            done(helper, p, novice, broke, stranger);
        });
    }

    /**
     * The wave is a straight plane, so every zombie on the line is hit, even one 12 blocks out and
     * 0.3 off axis.
     */
    private static void wave(GameTestHelper helper) {
        var id = CoreGameTests.id("plum_cleave");
        var p = caster(helper, 5, id);
        var near = zombie(helper, 0, 3);
        var farOnLine = zombie(helper, 0.3, 12);
        var beside = zombie(helper, 3, 5);
        var past = zombie(helper, 0, 43);

        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.OK, "cast");
        // The windup lasts 8 ticks: nothing lands before it ends.
        helper.runAfterDelay(4, () -> helper.assertFalse(cut(near), "nothing lands during the 8-tick windup"));
        // Checked at tick 18, after the 8-tick windup, so the wave has had time to travel past the
        // 12-block zombie.
        helper.runAfterDelay(18, () -> {
            helper.assertTrue(cut(near) && cut(farOnLine), "the wave pierces both zombies on its line");
            helper.assertFalse(cut(beside), "3 blocks beside the 1-wide plane is safe");
            helper.assertFalse(cut(past), "past the 40-block length is safe");
            done(helper, p);
        });
    }

    /**
     * Angles come from atan(dx/dz): a zombie at (1, 5) is about 11.3° off the axis, and one at (5,
     * 5) is 45°.
     */
    private static void fan(GameTestHelper helper) {
        var id = CoreGameTests.id("plum_scattering");
        var p = caster(helper, 5, id);
        var inCone = zombie(helper, 1.0, 5);   // ~11° off the facing axis
        var wide = zombie(helper, 5, 5);       // ~45° off
        var far = zombie(helper, 0, 28);       // beyond the 24-block reach

        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.OK, "cast");
        // Windup is a telegraph: at 12 ticks the bloom is still charging, nothing lands.
        helper.runAfterDelay(12, () -> helper.assertFalse(cut(inCone), "the bloom is a telegraph, no damage yet"));
        // Tick 24 is past the charging bloom that was still harmless at tick 12.
        helper.runAfterDelay(24, () -> {
            helper.assertTrue(cut(inCone), "inside the cone is cut");
            helper.assertFalse(cut(wide), "45° off a 70° cone is safe");
            helper.assertFalse(cut(far), "beyond 24 blocks is safe");
            done(helper, p);
        });
    }

    /** Debug commands to a kill, run through the real dispatcher as the mock player,
     *  so the commands' own source handling is covered too. */
    private static void cleaveScenario(GameTestHelper helper) {
        // Each subcommand is wrapped as "execute as <uuid> run murim …" and sent from the server's
        // source stack, so the murim command runs with the mock player as its entity. Only syntax
        // errors fail the test here. A command that parses but does nothing is caught by the state
        // assertion that follows.
        var level = helper.getLevel();
        var p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0, 0);
        p.setNoGravity(true);
        var who = p.getStringUUID();

        for (var sub : new String[]{"realm 6", "qi 120", "sect murimcraft:mount_hua",
                "learn murimcraft:plum_cleave 0.7", "slot 1 murimcraft:plum_cleave"}) {
            var command = "execute as " + who + " run murim " + sub;
            try {
                level.getServer().getCommands().getDispatcher()
                        .execute(command, level.getServer().createCommandSourceStack());
            } catch (CommandSyntaxException e) {
                helper.fail("/" + command + ": " + e.getMessage());
            }
        }
        var c = MurimAttachments.get(p);
        var cleave = CoreGameTests.id("plum_cleave");
        // The mastery comparison is exact, so the 0.7 argument must be stored as the float 0.7f.
        // The command's "slot 1" is read back as map key 0.
        helper.assertTrue(c.realm() == 6 && c.innerQi() == 120 && c.mastery(cleave) == 0.7f
                        && cleave.equals(c.slots().get(0)),
                "the admin command set realm, qi, mastery and slot: " + c);

        // Zombies at 3/7/11 along the facing axis.
        var line = new Zombie[]{zombie(helper, 0, 3), zombie(helper, 0, 7), zombie(helper, 0.4, 11)};
        // The zero-based index 0 is the slot the command called slot 1.
        helper.assertTrue(CombatInputs.slot(p, 0) == TechniqueCaster.Result.OK, "slot 1 casts the Cleave");
        // This is the same 5.8 cost the strike test charges from 60, now taken from 120 (120 − 5.8
        // = 114.2).
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 114.2f) < 0.01,
                "5.8 of 120 years spent: the price is absolute");
        helper.runAfterDelay(20, () -> {
            for (var z : line) {
                // The zombie may already be dead.
                helper.assertTrue(!z.isAlive() || cut(z), "every zombie on the line is cut down");
            }
            helper.assertTrue(Arrays.stream(line).noneMatch(LivingEntity::isAlive),
                    "a Sword Gang Cleave (36.6 base) kills a zombie");
            done(helper, p);
        });
    }

    /** A manual in the hand is a key: reading it joins the sect and teaches by realm,
     *  puts the slot arts on the bar, and the slot key casts them. */
    private static ItemStack manual(String sect) {
        // The MANUAL component carries the sect id that reading the book acts on.
        var book = new ItemStack(MurimItems.MANUAL_ITEM.get());
        book.set(MurimItems.MANUAL.get(), CoreGameTests.id(sect));
        return book;
    }

    /**
     * Reads Mount Hua as a mortal, then as realm 5, then offers a second sect's manual to the
     * realm-5 reader.
     */
    private static void manualToKey(GameTestHelper helper) {
        var level = helper.getLevel();
        var mortal = helper.makeMockServerPlayerInLevel();
        var book = manual("mount_hua");
        mortal.setItemInHand(InteractionHand.MAIN_HAND, book);
        // mortal has no realm set, so this use is expected to change nothing in its attachment.
        book.getItem().use(level, mortal, InteractionHand.MAIN_HAND);
        helper.assertTrue(MurimAttachments.get(mortal).learned().isEmpty()
                && MurimAttachments.get(mortal).sect().isEmpty(), "a mortal learns nothing and joins nothing");

        var p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0, 0);
        p.setNoGravity(true);
        // No techniques are learned here, so everything known later comes from the manual.
        MurimAttachments.update(p, c -> c.withRealm(5).withInnerQi(60).withQi(60));

        // Use reads the manual; the stack is kept.
        book = manual("mount_hua");
        p.setItemInHand(InteractionHand.MAIN_HAND, book);
        // The result must consume the action, not pass it on.
        helper.assertTrue(book.getItem().use(level, p, InteractionHand.MAIN_HAND).consumesAction(),
                "the manual is read");
        var c = MurimAttachments.get(p);
        helper.assertTrue(c.sect().equals(Optional.of(CoreGameTests.id("mount_hua"))), "reading joins Mount Hua: " + c.sect());
        // Realm gates the learning, not the reading.
        helper.assertTrue(c.knows(CoreGameTests.id("plum_24_strike")) && c.knows(CoreGameTests.id("plum_cleave"))
                && !c.knows(CoreGameTests.id("plum_tempest")), "L5 learns up to L5 arts only: " + c.learned());
        // Slot arts fill the bar in realm order; forms stay off it.
        helper.assertTrue(CoreGameTests.id("plum_budding_thrust").equals(c.slots().get(0))
                && CoreGameTests.id("plum_cleave").equals(c.slots().get(1))
                && !c.slots().containsValue(CoreGameTests.id("plum_24_strike")),
                "slot arts fill the slots in realm order, forms do not: " + c.slots());

        helper.assertTrue(!book.isEmpty(), "the book is kept for the deeper pages");
        // CombatInput(1) is the second key and maps to slot index 1, where the Cleave was placed.
        // Any drop below the starting 60 qi counts as a cast.
        CombatInputs.handle(p, new CombatInput(1));
        helper.assertTrue(MurimAttachments.get(p).qi() < 60, "slot key 2 casts the Cleave");

        // One sect at a time.
        var other = manual("wudang");
        p.setItemInHand(InteractionHand.MAIN_HAND, other);
        // Refusal is judged only by the absence of any learned technique whose path starts with
        // "wudang".
        other.getItem().use(level, p, InteractionHand.MAIN_HAND);
        helper.assertTrue(MurimAttachments.get(p).learned().stream().noneMatch(t -> t.getPath().startsWith("wudang")),
                "another sect's manual is refused");
        done(helper, p, mortal);
    }

    /** Melee scales with realm: a mortal's hit stays vanilla, a master's carries inner power. */
    private static void meleeRealm(GameTestHelper helper) {
        // The two players are unpositioned, and only master gets a realm, so the only difference
        // between the swings is realm 0 versus 8.
        var level = helper.getLevel();
        var mortal = helper.makeMockServerPlayerInLevel();
        var master = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(master, c -> c.withRealm(8));

        // Identical mock swings on two targets: the realm-8 hand bites harder.
        var a = zombie(helper, 0, 3);
        var b = zombie(helper, 3, 3);
        // Both zombies take the same nominal 2 damage; only the attacker's realm differs.
        a.hurtServer(level, level.damageSources().playerAttack(mortal), 2);
        b.hurtServer(level, level.damageSources().playerAttack(master), 2);
        var lostA = a.getMaxHealth() - a.getHealth();
        // If b died, its full max health counts as lost, since a dead zombie's remaining health is
        // not meaningful here.
        var lostB = b.isAlive() ? b.getMaxHealth() - b.getHealth() : b.getMaxHealth();
        // The upper bound of 2 allows for vanilla reductions but rules out any bonus from the
        // mortal's hand.
        helper.assertTrue(lostA > 0 && lostA <= 2, "a mortal's hit stays vanilla: " + lostA);
        helper.assertTrue(lostB >= 15, "a Life and Death master's hit carries inner power: " + lostB);
        done(helper, mortal, master);
    }
}
