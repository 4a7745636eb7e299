package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.MeridianMath;
import com.syrobex.murimcraft.combat.MeridianSeals;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiRegen;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;

/**
 * Meridian-seal scenarios. These drive MeridianTouch and read the consequences
 * off the server: the seal list, the qi counter, and the entity's own movement.
 */
final class MeridianGameTests {
	private MeridianGameTests() {
	}

	static void register() {
		// The second number is the tick budget for each scenario. Forty covers the five-tick
		// delays used below.
		CoreGameTests.test("meridian_immobilize", 40, 24, MeridianGameTests::immobilize);
		CoreGameTests.test("meridian_seal_qi", 40, 24, MeridianGameTests::sealQi);
		CoreGameTests.test("meridian_resist", 40, 24, MeridianGameTests::resist);
		CoreGameTests.test("meridian_release", 40, 24, MeridianGameTests::release);
		CoreGameTests.test("meridian_rate_limit", 40, 24, MeridianGameTests::rateLimit);
		CoreGameTests.test("meridian_wall", 40, 24, MeridianGameTests::wall);
		CoreGameTests.test("meridian_preview", 40, 24, MeridianGameTests::preview);
		// This one gets 140 ticks because its last check waits until tick 80, after the post-root
		// guard has run out.
		CoreGameTests.test("meridian_immunity", 140, 24, MeridianGameTests::immunity);
		CoreGameTests.test("meridian_release_guard", 40, 24, MeridianGameTests::releaseGuard);
		CoreGameTests.test("meridian_arms_melee_only", 40, 24, MeridianGameTests::armsMeleeOnly);
	}

	/** Cast -> immobilize: the rooted body stays put, its neighbour does not. */
	private static void immobilize(GameTestHelper helper) {
		Zombie rooted = CombatGameTests.zombie(helper, 0, 3);
		Zombie free = CombatGameTests.zombie(helper, 5, 3);
		long until = helper.getLevel().getGameTime() + 200L;

		MeridianTouch.grant(rooted, MeridianMath.Effect.IMMOBILIZE, until, java.util.UUID.randomUUID());
		net.minecraft.world.phys.Vec3 rootedAt = rooted.position();
		net.minecraft.world.phys.Vec3 freeAt = free.position();
		// Give both the same shove: only the free one may keep it.
		rooted.setDeltaMovement(0, 0, 0.6);
		free.setDeltaMovement(0, 0, 0.6);

		helper.runAfterDelay(4, () -> {
			double rootedMoved = rooted.position().distanceTo(rootedAt);
			double freeMoved = free.position().distanceTo(freeAt);
			// A squared horizontal speed under 0.01 means under 0.1 blocks per tick, against the
			// 0.6 shove given above.
			helper.assertTrue(rooted.getDeltaMovement().horizontalDistanceSqr() < 0.01 && rootedMoved < 0.2,
					"rooted stays, moved " + rootedMoved + " delta " + rooted.getDeltaMovement());
			// Either condition passes, because the free zombie may have been stopped by friction
			// or its own AI by tick 4 after covering the distance.
			helper.assertTrue(freeMoved > 0.15 || free.getDeltaMovement().horizontalDistanceSqr() > 0.01,
					"the unsealed zombie still moves, moved " + freeMoved + " delta " + free.getDeltaMovement());
			helper.succeed();
		});
	}

	/**
	 * An acupoint strike seals qi: the target's refill stops, and starts again
	 * once the seal is released.
	 */
	private static void sealQi(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 4, MeridianTouch.ID);
		ServerPlayer target = CombatGameTests.caster(helper, 2, CoreGameTests.id("plum_cleave"));
		// The target faces yaw 180, back toward the caster. The strike is aimed by the caster, not
		// from this fixed spot.
		target.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1, 3.5)), 180, 0);
		target.setYHeadRot(180);
		// Qi is set well under inner qi (10 of 60) so a refill tick has room to show a rise.
		MurimAttachments.update(target, c -> c.withInnerQi(60F).withQi(10F));
		// Both bodies are players, so PVP must be on for the strike to reach the target.
		helper.getLevel().getGameRules().set(net.minecraft.world.level.gamerules.GameRules.PVP, true,
				helper.getLevel().getServer());

		MeridianTouch.Strike strike = MeridianTouch.use(caster, MeridianMath.Point.CHEST);
		helper.assertTrue(strike == MeridianTouch.Strike.LANDED, "chest strike landed: " + strike);
		helper.assertTrue(MeridianTouch.sealsQi(target), "qi is sealed");

		float sealed = MurimAttachments.get(target).qi();
		QiRegen.tick(target);
		// Exact float equality is intended: a sealed tick must leave qi untouched, not merely
		// close.
		helper.assertTrue(MurimAttachments.get(target).qi() == sealed,
				"no refill while sealed, qi " + MurimAttachments.get(target).qi());

		helper.runAfterDelay(5, () -> {
			float held = MurimAttachments.get(target).qi();
			// Release also runs on the five-tick delay, clear of the guard set by the chest
			// strike.
			helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.RELEASE) == MeridianTouch.Strike.RELEASED,
					"release");
			helper.assertFalse(MeridianTouch.sealsQi(target), "the seal is gone");

			QiRegen.tick(target);
			helper.assertTrue(MurimAttachments.get(target).qi() > held,
					"refill resumes, qi " + MurimAttachments.get(target).qi());
			CombatGameTests.done(helper, caster, target);
		});
	}

	/** A strike on a higher-realm body bounces off. */
	private static void resist(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 2, MeridianTouch.ID);
		Zombie elder = CombatGameTests.zombie(helper, 0, 2);
		// Realm 6 is set above the caster's realm, so the strike is resisted.
		MurimAttachments.update(elder, c -> c.withRealm(6));

		MeridianTouch.Strike strike = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
		helper.assertTrue(strike == MeridianTouch.Strike.RESISTED, "higher realm resists: " + strike);
		helper.assertFalse(MeridianTouch.immobilized(elder), "no root landed");
		CombatGameTests.done(helper, caster);
	}

	/** Release only lifts the caster's own seals. */
	private static void release(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 4, MeridianTouch.ID);
		Zombie zombie = CombatGameTests.zombie(helper, 0, 2);
		long until = helper.getLevel().getGameTime() + 200L;
		MeridianTouch.grant(zombie, MeridianMath.Effect.IMMOBILIZE, until, caster.getUUID());
		// This mute belongs to another owner, so the caster's release must leave it in place.
		MeridianTouch.grant(zombie, MeridianMath.Effect.MUTE, until, java.util.UUID.randomUUID());
		helper.assertTrue(MeridianTouch.immobilized(zombie) && MeridianTouch.muted(zombie), "both seals are on");

		helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.RELEASE) == MeridianTouch.Strike.RELEASED,
				"release");
		helper.assertFalse(MeridianTouch.immobilized(zombie), "the caster's root is gone");
		helper.assertTrue(MeridianTouch.muted(zombie), "someone else's mute stays");
		CombatGameTests.done(helper, caster);
	}

	/** Two presses in one tick: only the first acts. */
	private static void rateLimit(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 3, MeridianTouch.ID);
		CombatGameTests.zombie(helper, 0, 2);
		float before = MurimAttachments.get(caster).qi();

		MeridianTouch.Strike first = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
		MeridianTouch.Strike second = MeridianTouch.use(caster, MeridianMath.Point.HEAD);

		helper.assertTrue(first == MeridianTouch.Strike.LANDED, "first press lands: " + first);
		helper.assertTrue(second == MeridianTouch.Strike.LIMITED,
				"second press in the same tick is dropped: " + second);
		float once = MurimAttachments.get(caster).qi();
		helper.assertTrue(Math.abs(once - (before - 0.5F)) < 0.001,
				"half a year once, left " + once);

		// After the guard window a fresh press does land.
		helper.runAfterDelay(5, () -> {
			MeridianTouch.Strike third = MeridianTouch.use(caster, MeridianMath.Point.ARMS);
			helper.assertTrue(third == MeridianTouch.Strike.LANDED,
					"after the guard, another press lands: " + third);
			float twice = MurimAttachments.get(caster).qi();
			helper.assertTrue(Math.abs(twice - (before - 1.0F)) < 0.001,
					"a second half-year, left " + twice);
			CombatGameTests.done(helper, caster);
		});
	}

	/**
	 * A wall between caster and target: nothing is spent and nothing is applied.
	 * Once the wall is gone, the strike lands.
	 */
	private static void wall(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 4, MeridianTouch.ID);
		Zombie zombie = CombatGameTests.zombie(helper, 0, 2);
		for (int y = 1; y <= 3; y++) {
			// A wall three blocks high between caster and target.
			helper.setBlock(new BlockPos(1, y, 2), Blocks.STONE);
		}
		float before = MurimAttachments.get(caster).qi();

		MeridianTouch.Strike blocked = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
		helper.assertTrue(blocked == MeridianTouch.Strike.NO_TARGET,
				"the wall stops the needle: " + blocked);
		helper.assertFalse(MeridianTouch.immobilized(zombie), "no root through the wall");
		// A strike with no target must not spend qi, so equality is exact.
		helper.assertTrue(MurimAttachments.get(caster).qi() == before, "nothing spent");

		for (int y = 1; y <= 3; y++) {
			// Setting the blocks back to air reopens the line before the second press.
			helper.setBlock(new BlockPos(1, y, 2), Blocks.AIR);
		}
		// This press comes in the same tick as the blocked one. It still lands, so a NO_TARGET
		// press does not trip the same-tick limit.
		MeridianTouch.Strike open = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
		helper.assertTrue(open == MeridianTouch.Strike.LANDED, "without the wall it lands: " + open);
		helper.assertTrue(MeridianTouch.immobilized(zombie), "rooted");
		CombatGameTests.done(helper, caster);
	}

	/**
	 * Previewing is not casting: a preview applies nothing and costs nothing,
	 * while a real cast seals and spends qi.
	 */
	private static void preview(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 4, MeridianTouch.ID);
		Zombie zombie = CombatGameTests.zombie(helper, 0, 2);
		float before = MurimAttachments.get(caster).qi();

		// Admin options with visuals on: a preview.
		TechniqueCaster.Result fx = TechniqueCaster.cast(helper.getLevel(), caster,
				MeridianTouch.ID, TechniqueCaster.Options.ADMIN.visuals());
		helper.assertTrue(fx == TechniqueCaster.Result.OK, "preview ok: " + fx);
		helper.assertFalse(MeridianTouch.sealsQi(zombie), "the preview applies no seal");
		// Nothing at all must be left on the body, not just the qi seal.
		helper.assertTrue(MeridianSeals.get(zombie).empty(), "nothing at all on the body");
		helper.assertTrue(MurimAttachments.get(caster).qi() == before, "the preview is free");

		helper.runAfterDelay(5, () -> {
			// Options that only allow any technique; the cost still applies.
			TechniqueCaster.Options anyOnly = new TechniqueCaster.Options(
					false, true, false, false, null);
			TechniqueCaster.Result real = TechniqueCaster.cast(helper.getLevel(), caster,
					MeridianTouch.ID, anyOnly);
			helper.assertTrue(real == TechniqueCaster.Result.OK, "any-technique cast ok: " + real);
			helper.assertTrue(MeridianTouch.sealsQi(zombie), "a real cast seals");
			float left = MurimAttachments.get(caster).qi();
			// A real cast charges the usual 0.5.
			helper.assertTrue(Math.abs(left - (before - 0.5F)) < 0.001,
					"any-technique is not free, left " + left);
			CombatGameTests.done(helper, caster);
		});
	}

	/**
	 * A rooted body cannot be rooted again while the root holds, nor for a while
	 * after it ends; other points still land.
	 */
	private static void immunity(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 4, MeridianTouch.ID);
		Zombie zombie = CombatGameTests.zombie(helper, 0, 2);

		helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.LEGS) == MeridianTouch.Strike.LANDED,
				"first root lands");
		// This is taken in the same tick as the first strike, so it assumes the root lasts at most
		// 100 ticks. A longer root would fail the check below even without renewal.
		long firstUntil = helper.getLevel().getGameTime() + 100L;

		helper.runAfterDelay(5, () -> {
			float before = MurimAttachments.get(caster).qi();
			MeridianTouch.Strike again = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
			// A refused renewal must neither refresh the seal nor charge qi. Both are checked
			// here.
			helper.assertTrue(again == MeridianTouch.Strike.IMMUNE,
					"no renewal while rooted: " + again);
			helper.assertTrue(MurimAttachments.get(caster).qi() == before,
					"a refused press costs nothing");
			// Every seal on the body is checked, not only the root. Nothing else is expected here
			// before tick 25.
			for (MeridianSeals.Seal s : MeridianSeals.get(zombie).seals()) {
				helper.assertTrue(s.until() <= firstUntil, "the root was not extended: " + s.until());
			}
		});

		// Sleep shares the root's guard.
		helper.runAfterDelay(10, () -> {
			MeridianTouch.Strike neck = MeridianTouch.use(caster, MeridianMath.Point.NECK);
			helper.assertTrue(neck == MeridianTouch.Strike.IMMUNE, "sleep shares the root's guard: " + neck);
		});

		// The root is lifted by hand, so the tick-20 check tests the guard after the seal ends,
		// not the natural expiry.
		helper.runAfterDelay(15, () -> {
			helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.RELEASE) == MeridianTouch.Strike.RELEASED,
					"release");
			helper.assertFalse(MeridianTouch.immobilized(zombie), "root lifted");
		});

		// The seal is gone but the body is still under guard.
		helper.runAfterDelay(20, () -> {
			MeridianTouch.Strike after = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
			helper.assertTrue(after == MeridianTouch.Strike.IMMUNE, "guarded just after the root ended: " + after);
			helper.assertFalse(MeridianTouch.immobilized(zombie), "still free");
		});

		// Guarded per effect, not per body: another point still lands.
		helper.runAfterDelay(25, () -> {
			MeridianTouch.Strike head = MeridianTouch.use(caster, MeridianMath.Point.HEAD);
			helper.assertTrue(head == MeridianTouch.Strike.LANDED, "another point still lands: " + head);
		});

		// By tick 80 the guard from the tick-15 release is expected to have lapsed.
		helper.runAfterDelay(80, () -> {
			MeridianTouch.Strike later = MeridianTouch.use(caster, MeridianMath.Point.LEGS);
			helper.assertTrue(later == MeridianTouch.Strike.LANDED, "after the guard the root lands again: " + later);
			helper.assertTrue(MeridianTouch.immobilized(zombie), "rooted again");
			CombatGameTests.done(helper, caster);
		});
	}

	/**
	 * Release is rate-limited within a tick, and after the guard it still lifts
	 * the caster's tracked seal on a body that has moved away.
	 */
	private static void releaseGuard(GameTestHelper helper) {
		ServerPlayer caster = CombatGameTests.caster(helper, 4, MeridianTouch.ID);
		Zombie zombie = CombatGameTests.zombie(helper, 0, 2);

		// Release with nothing to lift still reports RELEASED and arms the same-tick limit.
		helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.RELEASE) == MeridianTouch.Strike.RELEASED,
				"first release");
		helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.RELEASE) == MeridianTouch.Strike.LIMITED,
				"second release in the tick is dropped");

		// A seal of the caster's, on a body then moved away.
		MeridianTouch.grant(zombie, MeridianMath.Effect.MUTE,
				helper.getLevel().getGameTime() + 200L, caster.getUUID());
		// An 8-block move takes the zombie away from its first spot. Release must find it through
		// the caster's own record, not by looking nearby.
		zombie.teleportTo(zombie.getX(), zombie.getY(), zombie.getZ() + 8);
		helper.runAfterDelay(5, () -> {
			helper.assertTrue(MeridianTouch.use(caster, MeridianMath.Point.RELEASE) == MeridianTouch.Strike.RELEASED,
					"release after the guard");
			helper.assertFalse(MeridianTouch.muted(zombie), "the tracked seal is lifted");
			CombatGameTests.done(helper, caster);
		});
	}

	/**
	 * Sealed arms stop the body's melee blows, while a qi technique from the same
	 * body still hurts.
	 */
	private static void armsMeleeOnly(GameTestHelper helper) {
		Zombie weak = CombatGameTests.zombie(helper, 0, 2);
		Zombie a = CombatGameTests.zombie(helper, 3, 2);
		Zombie b = CombatGameTests.zombie(helper, -3, 2);

		// WEAKEN is the effect the arms seal puts on the body.
		MeridianTouch.grant(weak, MeridianMath.Effect.WEAKEN,
				helper.getLevel().getGameTime() + 200L, java.util.UUID.randomUUID());
		net.minecraft.server.level.ServerLevel level = helper.getLevel();
		float aBefore = a.getHealth();
		float bBefore = b.getHealth();

		// Melee from the sealed body does nothing.
		a.hurtServer(level, level.damageSources().mobAttack(weak), 4);

		// A qi technique from that body is not softened.
		net.minecraft.world.damagesource.DamageSource art = new net.minecraft.world.damagesource.DamageSource(
				level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
						.getOrThrow(com.syrobex.murimcraft.combat.CombatDamage.TECHNIQUE), weak);
		// This uses the technique damage type with the same attacker, which the seal must not
		// soften.
		b.hurtServer(level, art, 4);

		// Exact equality: a melee blow from sealed arms must do no damage at all.
		helper.assertTrue(a.getHealth() == aBefore, "a melee blow from sealed arms does nothing, health "
				+ a.getHealth());
		helper.assertTrue(b.getHealth() < bBefore, "a qi technique from the same body still hurts, health "
				+ b.getHealth());
		helper.succeed();
	}
}
