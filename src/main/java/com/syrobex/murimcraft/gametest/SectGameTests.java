package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Shaolin and Wudang techniques cast through the real caster against placed
 * zombies: their shapes, windups and requirements.
 */
final class SectGameTests {
	private SectGameTests() {}

	static void register() {
		CoreGameTests.test("sect_hundred_step_line", 40, 72, SectGameTests::hundredStep);
		CoreGameTests.test("sect_buddha_palm_all_around", 60, 72, SectGameTests::buddhaPalm);
		CoreGameTests.test("sect_taiji_tide_wide", 80, 72, SectGameTests::taijiTide);
	}

	/** Hundred-Step Fist strikes along a line: both zombies on it are hit, one beside it is not. */
	private static void hundredStep(GameTestHelper helper) {
		Identifier id = CoreGameTests.id("shaolin_hundred_step_fist");
		// The caster stands at the origin facing +Z, so zombies at (0,4) and (0,8) lie on the
		// strike line.
		ServerPlayer p = CombatGameTests.caster(helper, 3, id);
		Zombie first = CombatGameTests.zombie(helper, 0, 4);
		Zombie second = CombatGameTests.zombie(helper, 0, 8);
		Zombie beside = CombatGameTests.zombie(helper, 4, 6);
		helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.OK, "cast");
		// The check runs 20 ticks after the cast, by which time the strike has landed.
		helper.runAfterDelay(20, () -> {
			helper.assertTrue(CombatGameTests.cut(first) && CombatGameTests.cut(second),
					"both zombies on the line are struck");
			helper.assertFalse(CombatGameTests.cut(beside), "4 blocks beside the 1.6-wide line is safe");
			CombatGameTests.done(helper, p);
		});
	}

	/** Buddha Palm needs Great Vajra Palm first, lands after its windup, and reaches all around the caster. */
	private static void buddhaPalm(GameTestHelper helper) {
		Identifier id = CoreGameTests.id("shaolin_buddha_palm");
		ServerPlayer p = CombatGameTests.caster(helper, 6, id);
		// The first cast is refused because the prerequisite technique has not been learned yet.
		helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.REQUIREMENT,
				"needs Great Vajra Palm");
		MurimAttachments.update(p, c -> c.learn(CoreGameTests.id("shaolin_vajra_palm")));
		Zombie behind = CombatGameTests.zombie(helper, 0, -4);
		Zombie side = CombatGameTests.zombie(helper, 5, 0);
		Zombie far = CombatGameTests.zombie(helper, 0, 28);
		helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.OK, "cast");
		// At 20 ticks the windup is still running, so even the zombie 4 blocks behind is
		// untouched.
		helper.runAfterDelay(20, () -> helper.assertFalse(CombatGameTests.cut(behind), "nothing lands during the windup"));
		// By 36 ticks the palm has landed; behind and beside show it is not limited to the front.
		helper.runAfterDelay(36, () -> {
			helper.assertTrue(CombatGameTests.cut(behind) && CombatGameTests.cut(side),
					"the palm presses all around the caster");
			helper.assertFalse(CombatGameTests.cut(far), "beyond 24 blocks is safe");
			CombatGameTests.done(helper, p);
		});
	}

	/** Taiji Tide lands after its windup, is wide enough to catch an off-axis zombie, and reaches far. */
	private static void taijiTide(GameTestHelper helper) {
		Identifier id = CoreGameTests.id("wudang_taiji_tide");
		ServerPlayer p = CombatGameTests.caster(helper, 6, id);
		MurimAttachments.update(p, c -> c.learn(CoreGameTests.id("wudang_spiral_sword")));
		// The arctangent of 3 over 6 is about 26.6 degrees, which gives the figure of about 27
		// degrees.
		Zombie offAxis = CombatGameTests.zombie(helper, 3, 6); // ~27° off the forward axis
		Zombie far = CombatGameTests.zombie(helper, 0, 16);
		// The zombie at (7,6) sits about 49 degrees off the forward axis, outside the tide.
		Zombie beside = CombatGameTests.zombie(helper, 7, 6);
		helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.OK, "cast");
		// The windup takes longer than the palm's, so the 28-tick check still sees no hit.
		helper.runAfterDelay(28, () -> helper.assertFalse(CombatGameTests.cut(offAxis), "nothing lands during the windup"));
		helper.runAfterDelay(62, () -> {
			helper.assertTrue(CombatGameTests.cut(offAxis) && CombatGameTests.cut(far),
					"the tide is wide and pierces to the far zombie");
			helper.assertFalse(CombatGameTests.cut(beside), "7 blocks to the side is outside the tide");
			CombatGameTests.done(helper, p);
		});
	}
}
