/*
 * Tests cutscene playback through Cinematics. The timeline case starts "plum_tempest" on a realm 5
 * caster and checks that an unknown key is refused and a technique input spends no qi while
 * locked. It then checks that playback runs at tick 30 and has completed exactly once and unlocked
 * by tick 62. The interrupt case runs the cutscene on a realm 1 and a realm 5 caster: a zombie's
 * hit stops only the weaker, damage sourced from the caster itself never interrupts, and stop
 * reports CANCELLED once. Outcomes are gathered by the callback lists passed to start.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Cutscene;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.net.CombatInput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Cinematic playback: the timeline, and the hits that stop one. */
final class CineGameTests {
	private CineGameTests() {}

	static void register() {
		CoreGameTests.test("cinematic_timeline", 80, CineGameTests::timeline);
		CoreGameTests.test("cinematic_interrupt", 20, CineGameTests::interrupt);
	}

	static ResourceKey<Cutscene> key(String path) {
		return ResourceKey.create(MurimRegistries.CUTSCENE, CoreGameTests.id(path));
	}

	/**
	 * Places a survival-mode mock player at (1.5, 1, 1.5) in the test area with gravity off and
	 * the given realm. The interrupt test shows that realm decides whether a hit breaks the
	 * cutscene.
	 */
	static ServerPlayer caster(GameTestHelper helper, int realm) {
		ServerPlayer p = helper.makeMockServerPlayerInLevel();
		p.setGameMode(GameType.SURVIVAL);
		p.snapTo(helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)), 0.0F, 0.0F);
		p.setNoGravity(true); // keeps the caster in place
		MurimAttachments.update(p, c -> c.withRealm(realm));
		return p;
	}

	private static void timeline(GameTestHelper helper) {
		ServerPlayer p = caster(helper, 5);
		List<Cinematics.Outcome> outcomes = new ArrayList<>();
		helper.assertTrue(Cinematics.start(p, key("plum_tempest"), outcomes::add), "started");
		helper.assertFalse(Cinematics.start(p, key("no_such_cutscene"), outcomes::add),
				"unknown id refused");
		helper.assertTrue(Cinematics.locked(p) && Cinematics.elapsed(p) == 0, "locked at tick 0");

		// No cast while the cinematic plays: fund the caster with qi and a slotted technique to prove it.
		MurimAttachments.update(p, c -> c.withInnerQi(60.0F).withQi(60.0F)
				.learn(CoreGameTests.id("plum_cleave"))
				.withSlot(0, CoreGameTests.id("plum_cleave")));
		// Input 0 targets slot 0, where the technique was just put. Qi still at exactly 60
		// afterwards shows the cast was blocked.
		CombatInputs.handle(p, new CombatInput(0));
		helper.assertTrue(MurimAttachments.get(p).qi() == 60.0F, "no cast inside the cinematic (no qi spent)");

		// elapsed must equal exactly 30 at the 30-tick mark, so the cutscene's clock advances once
		// per game tick from start.
		helper.runAfterDelay(30L, () -> helper.assertTrue(Cinematics.elapsed(p) == 30 && outcomes.isEmpty(),
				"running at 30"));
		// At tick 62 the list must hold a single COMPLETED, so the callback fired once and the
		// player is unlocked.
		helper.runAfterDelay(62L, () -> {
			helper.assertTrue(outcomes.equals(List.of(Cinematics.Outcome.COMPLETED)),
					"completed once: " + outcomes);
			helper.assertFalse(Cinematics.locked(p), "unlocked");
			CombatGameTests.done(helper, p);
		});
	}

	private static void interrupt(GameTestHelper helper) {
		ServerPlayer weak = caster(helper, 1);
		ServerPlayer strong = caster(helper, 5);
		// A zombie without AI serves only as the source for the bite damage.
		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(3.5, 1.0, 1.5));

		List<Cinematics.Outcome> a = new ArrayList<>();
		List<Cinematics.Outcome> b = new ArrayList<>();
		Cinematics.start(weak, key("plum_tempest"), a::add);
		Cinematics.start(strong, key("plum_tempest"), b::add);

		DamageSource bite = helper.getLevel().damageSources().mobAttack(zombie);
		// hurt returns true when the hit interrupts; the same 2.0 damage bite does not stop the
		// realm 5 caster.
		helper.assertTrue(Cinematics.hurt(weak, bite, 2.0F), "weak hit reported");
		helper.assertFalse(Cinematics.hurt(strong, bite, 2.0F), "strong not interrupted");
		// Even 5.0 damage is ignored when the attacker is the caster itself.
		helper.assertFalse(Cinematics.hurt(strong, helper.getLevel().damageSources().mobAttack(strong), 5.0F),
				"own recoil never interrupts");
		helper.assertTrue(a.equals(List.of(Cinematics.Outcome.INTERRUPTED)) && !Cinematics.locked(weak),
				"weak caster interrupted: " + a);
		helper.assertTrue(b.isEmpty() && Cinematics.locked(strong), "strong caster keeps going: " + b);

		// Stopping by hand delivers CANCELLED to the callback exactly once.
		Cinematics.stop(strong, Cinematics.Outcome.CANCELLED);
		helper.assertTrue(b.equals(List.of(Cinematics.Outcome.CANCELLED)), "cancelled once: " + b);
		CombatGameTests.done(helper, weak, strong);
	}
}
