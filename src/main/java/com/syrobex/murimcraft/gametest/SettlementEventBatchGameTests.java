/*
 * Runs game tests for four settlement events: bandit raid, beast attack, fire and assassin. Each
 * start test begins a real event with SettlementEvents.start, spawns its actors by hand, drives
 * tickPhysical or the behavior's own helpers directly, and then checks the world. Each success,
 * fail and background test goes through verdict instead: it starts an event at its own far-off
 * center, sets counters and notes by hand, runs one SettlementEvents.pulse, and then looks for the
 * recorded notice. All tests share the level's SettlementEvents data, so every test matches its
 * event by center, and the start tests call stopAt and discard their entities before they finish.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.settlement.event.AssassinBehavior;
import com.syrobex.murimcraft.settlement.event.BanditRaidBehavior;
import com.syrobex.murimcraft.settlement.event.BeastAttackBehavior;
import com.syrobex.murimcraft.settlement.event.DefenseOrders;
import com.syrobex.murimcraft.settlement.event.EventActors;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.FireBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventData;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.settlement.event.SettlementStanding;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;

/* Game tests for the bandit raid, beast attack, fire and assassin settlement events:
 * a real event start, the physical loop, and the pulse deciding the outcome alone. */
final class SettlementEventBatchGameTests {

	/**
	 * Holds only static test bodies and helpers, so it is never instantiated.
	 */
	private SettlementEventBatchGameTests() {
	}

	/**
	 * Registers every test under a name unique to its event and case. The start tests and the two
	 * entity-loop bandit tests pass an extra numeric argument that the verdict tests leave out.
	 */
	static void register() {
		CoreGameTests.testOwnBatch("bandit_raid_start", 80, 8, SettlementEventBatchGameTests::banditStart);
		CoreGameTests.testOwnBatch("bandit_raid_defend_success", 40, SettlementEventBatchGameTests::banditSuccess);
		CoreGameTests.testOwnBatch("bandit_raid_defend_fail", 40, SettlementEventBatchGameTests::banditFail);
		CoreGameTests.testOwnBatch("bandit_raid_background", 40, SettlementEventBatchGameTests::banditBackground);
		CoreGameTests.testOwnBatch("bandit_raid_empty_handed_leave", 60, 8, SettlementEventBatchGameTests::banditEmptyHanded);
		CoreGameTests.testOwnBatch("bandit_raid_goods_come_back", 60, 8, SettlementEventBatchGameTests::banditGoodsBack);

		CoreGameTests.testOwnBatch("beast_attack_start", 80, 10, SettlementEventBatchGameTests::beastStart);
		CoreGameTests.testOwnBatch("beast_attack_defend_success", 40, SettlementEventBatchGameTests::beastSuccess);
		CoreGameTests.testOwnBatch("beast_attack_defend_fail", 40, SettlementEventBatchGameTests::beastFail);
		CoreGameTests.testOwnBatch("beast_attack_background", 40, SettlementEventBatchGameTests::beastBackground);

		CoreGameTests.testOwnBatch("fire_event_start", 80, 12, SettlementEventBatchGameTests::fireStart);
		CoreGameTests.testOwnBatch("fire_event_zone_flames_spare_lava_kills", 40, 4, SettlementEventBatchGameTests::fireZoneDamage);
		CoreGameTests.testOwnBatch("fire_event_defend_success", 40, SettlementEventBatchGameTests::fireSuccess);
		CoreGameTests.testOwnBatch("fire_event_defend_fail", 40, SettlementEventBatchGameTests::fireFail);
		CoreGameTests.testOwnBatch("fire_event_background", 40, SettlementEventBatchGameTests::fireBackground);

		CoreGameTests.testOwnBatch("assassin_event_start", 80, 8, SettlementEventBatchGameTests::assassinStart);
		CoreGameTests.testOwnBatch("assassin_event_defend_success", 40, SettlementEventBatchGameTests::assassinSuccess);
		CoreGameTests.testOwnBatch("assassin_event_defend_fail", 40, SettlementEventBatchGameTests::assassinFail);
		CoreGameTests.testOwnBatch("assassin_event_background", 40, SettlementEventBatchGameTests::assassinBackground);
	}

	// --- bandit raid ----------------------------------------------------------------------

	/* A chief spawns, steals from a chest and grabs a civilian, and the rallied
	 * warrior targets him. */
	private static void banditStart(GameTestHelper helper) {
		// Lays the stone floor first so the chest, the chief and the villagers all stand on solid
		// ground.
		pad(helper, 0, 0, 6, 6);
		ServerLevel level = helper.getLevel();
		BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
		// The chest sits on the same relative position as center, so the block entity fetched at
		// the absolute center is this chest.
		helper.setBlock(new BlockPos(2, 1, 2), Blocks.CHEST);
		Container chest = (Container) level.getBlockEntity(center);
		chest.setItem(0, new ItemStack(Items.EMERALD, 10));
		// Radius 8 around the chest keeps the chest, the warrior at x 3 and the farmer at z 3 all
		// inside the site.
		EventState state = SettlementEvents.start(level, site(level, center, 8), BanditRaidBehavior.ID, 4L);
		state.pinned = true;
		// The script note stays set while the test spawns and steals by hand, and it is removed
		// again just before the physical tick.
		state.notes.put("script", "1");

		// The true flag asks for the chief; the next checks expect the foe tag and at least 80 max
		// health.
		Mob chief = BanditRaidBehavior.spawnOne(level, state, center, true);
		helper.assertTrue(chief != null && chief.isAlive() && chief.entityTags().contains("murimcraft.event_foe"),
				"chief spawned");
		helper.assertTrue(chief.getMaxHealth() >= 80.0F, "chief is the boss of the band");

		// The chest starts with 10 emeralds, so any successful theft leaves fewer than 10 in slot
		// 0.
		int stolen = BanditRaidBehavior.stealNearby(level, chief);
		helper.assertTrue(stolen > 0 && chest.getItem(0).getCount() < 10, "stole from the chest, left "
				+ chest.getItem(0).getCount());

		SectVillager warrior = helper.spawn(MurimVillages.WARRIOR.get(), new BlockPos(3, 1, 2));
		warrior.setSect(DivineCult.SECT);
		// Both villagers join DivineCult.SECT; the farmer is the only civilian, so it is the one
		// the chief can grab.
		SectVillager farmer = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 3));
		farmer.setSect(DivineCult.SECT);
		farmer.setProfession(VillageProfession.FARMER);

		state.notes.remove("script");
		// One physical tick runs with the script note gone, and rally runs after it; the warrior
		// must then target the chief.
		new BanditRaidBehavior().tickPhysical(state, level);
		DefenseOrders.rally(level, state);
		helper.assertTrue(warrior.getTarget() == chief, "the warrior targets the chief");

		// Either note counts as a grab: a kidnapLock of "1", or a captive entry.
		helper.assertTrue("1".equals(state.notes.get("kidnapLock")) || state.notes.get("captive") != null,
				"the chief grabbed a civilian");
		SettlementEvents.stopAt(level, center, false);
		chief.discard();
		warrior.discard();
		farmer.discard();
		helper.succeed();
	}

	/* A fleeing bandit carrying nothing leaves without counting as an escape. */
	private static void banditEmptyHanded(GameTestHelper helper) {
		// The pad covers x 6 to 12, which is where the bandit spawns, while the event center lies
		// at relative x -14, off the pad.
		pad(helper, 6, 0, 12, 4);
		ServerLevel level = helper.getLevel();
		BlockPos center = helper.absolutePos(new BlockPos(-14, 1, 2));
		// A radius of 0 with the bandit at x 10 puts it 24 blocks from the center, well outside
		// the site, while the phase is flee.
		EventState state = SettlementEvents.start(level, site(level, center, 0), BanditRaidBehavior.ID, 6L);
		state.pinned = true;
		// With unspawned at 0 the tick has no bandits left to bring in, so only this one is
		// involved.
		state.unspawned = 0;
		state.notes.put("phase", "flee");

		Mob bandit = BanditRaidBehavior.spawnOne(level, state, helper.absolutePos(new BlockPos(10, 1, 2)), false);
		try {
			helper.assertTrue(bandit != null && bandit.isAlive(), "a bandit at the edge");
			helper.assertTrue(state.counter("loot") == 0, "carrying nothing");

			// The count before the tick is used only in the failure message, next to the count
			// after it.
			int before = EventActors.present(level, state).size();
			new BanditRaidBehavior().tickPhysical(state, level);
			// Passes if the bandit either died or was removed; the message reports the phase,
			// loot, radius and distance to help diagnose a failure.
			helper.assertTrue(!bandit.isAlive() || bandit.isRemoved(), "the empty-handed bandit left; seen before "
					+ before + " after " + EventActors.present(level, state).size() + ", phase "
					+ state.notes.get("phase") + ", loot " + state.counter("loot") + ", radius "
					+ state.site.radius() + ", running " + state.running()
					+ ", distance " + Math.sqrt(bandit.distanceToSqr(center.getX(), bandit.getY(), center.getZ())));
			helper.assertTrue(state.counter("escaped") == 0, "leaving with nothing is not an escape");
			// An empty outcome maps to "none", so the check fails unless the behavior already
			// reports VICTORY.
			helper.assertTrue(new BanditRaidBehavior().outcome(state).map(o -> o.name()).orElse("none")
					.equals("VICTORY"), "the raid ends");
		} finally {
			if (bandit != null) {
				bandit.discard();
			}
			SettlementEvents.stopAt(level, center, false);
		}
		helper.succeed();
	}

	/* What the band took is counted and dropped back in the yard once the last of
	 * them is gone. */
	private static void banditGoodsBack(GameTestHelper helper) {
		pad(helper, 0, 0, 6, 6);
		ServerLevel level = helper.getLevel();
		BlockPos center = helper.absolutePos(new BlockPos(3, 1, 3));
		// The chest stands one block east of center, inside the radius-8 site, holding 3 bread and
		// nothing else.
		helper.setBlock(new BlockPos(4, 1, 3), Blocks.CHEST);
		Container chest = (Container) level.getBlockEntity(helper.absolutePos(new BlockPos(4, 1, 3)));
		chest.setItem(0, new ItemStack(Items.BREAD, 3));
		EventState state = SettlementEvents.start(level, site(level, center, 8), BanditRaidBehavior.ID, 7L);
		state.pinned = true;
		state.unspawned = 0;

		Mob bandit = BanditRaidBehavior.spawnOne(level, state, center, false);
		try {
			// The first tick, with the bandit alive, empties the chest and counts one load of loot
			// per item: 3 bread gives loot 3.
			new BanditRaidBehavior().tickPhysical(state, level);
			helper.assertTrue(chest.getItem(0).isEmpty(), "the band took the bread");
			helper.assertTrue(state.counter("loot") == 3, "three loads: " + state.counter("loot"));

			// The bandit is gone; the goods are dropped back.
			bandit.discard();
			// With no bandit left, this second tick returns the counted loot as item drops near
			// the center.
			new BanditRaidBehavior().tickPhysical(state, level);
			// Searches a box of 3 blocks around the center block and sums the bread across every
			// stack, so 3 bread split over several entities still counts as 3.
			List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(3.0));
			int bread = drops.stream().filter(d -> d.getItem().is(Items.BREAD))
					.mapToInt(d -> d.getItem().getCount()).sum();
			helper.assertTrue(bread == 3, "the bread is back in the yard: " + bread);
			// Only bread was in the chest, so an emerald drop here would mean the return made
			// items that were never taken.
			helper.assertTrue(drops.stream().noneMatch(d -> d.getItem().is(Items.EMERALD)), "no new emeralds");
			// Removes the drops so they cannot spill into other tests.
			drops.forEach(net.minecraft.world.entity.Entity::discard);
		} finally {
			if (bandit != null) {
				bandit.discard();
			}
			SettlementEvents.stopAt(level, center, false);
		}
		helper.succeed();
	}

	private static void banditSuccess(GameTestHelper helper) {
		// Zero living, zero loot and zero escapes after the pulse must end the raid as VICTORY at
		// far(1).
		verdict(helper, BanditRaidBehavior.ID, far(1), true, state -> {
			state.notes.put("script", "1");
			state.unspawned = 0;
			state.counters.put("living", 0);
			state.counters.put("loot", 0);
			state.counters.put("escaped", 0);
		}, "VICTORY");
		helper.succeed();
	}

	private static void banditFail(GameTestHelper helper) {
		BlockPos center = far(2);
		// Loot 5, escaped 2 and kidnapped 1 must give DEFEAT, and the standing checks below then
		// measure its cost.
		verdict(helper, BanditRaidBehavior.ID, center, true, state -> {
			state.notes.put("script", "1");
			state.unspawned = 0;
			state.counters.put("living", 0);
			state.counters.put("loot", 5);
			state.counters.put("escaped", 2);
			state.counters.put("kidnapped", 1);
		}, "DEFEAT");
		// The lookup builds the same radius-16 site that verdict used, so it reads that
		// settlement's row.
		SettlementStanding.Row row = SettlementStanding.get(helper.getLevel())
				.row(site(helper.getLevel(), center, 16));
		helper.assertTrue(row.morale() < 70, "morale fell to " + row.morale());
		// Stock and population are compared with the baseline for that site; morale is compared
		// with the fixed figure 70.
		helper.assertTrue(row.stock() < SettlementStanding.baseline(site(helper.getLevel(), center, 16)).stock(),
				"stock fell");
		helper.assertTrue(row.population() < SettlementStanding.baseline(site(helper.getLevel(), center, 16)).population(),
				"someone was taken");
		helper.succeed();
	}

	private static void banditBackground(GameTestHelper helper) {
		BlockPos center = far(3);
		// This event is left unpinned and forced into background with no defenders, so the pulse
		// alone has to settle it as DEFEAT.
		verdict(helper, BanditRaidBehavior.ID, center, false, state -> {
			state.notes.put("forceBackground", "1");
			state.defenders = 0;
		}, "DEFEAT");
		helper.assertTrue(SettlementStanding.get(helper.getLevel()).row(site(helper.getLevel(), center, 16)).stock()
				< SettlementStanding.baseline(site(helper.getLevel(), center, 16)).stock(), "background raid took stock");
		helper.succeed();
	}

	// --- beast attack ---------------------------------------------------------------------

	/* The tiger spawns, changes phase when wounded, and tramples only inside the
	 * settlement. */
	private static void beastStart(GameTestHelper helper) {
		pad(helper, 0, 0, 8, 8);
		ServerLevel level = helper.getLevel();
		BlockPos center = helper.absolutePos(new BlockPos(3, 1, 3));
		// Seed 2 is even, and the next assertion expects the even seed to give the tiger rather
		// than the serpent.
		EventState state = SettlementEvents.start(level, site(level, center, 6), BeastAttackBehavior.ID, 2L);
		state.pinned = true;
		state.notes.put("script", "1");

		helper.assertFalse(BeastAttackBehavior.serpent(state), "even seed is the tiger");
		Mob tiger = BeastAttackBehavior.spawnBoss(level, state, center);
		helper.assertTrue(tiger != null && tiger.getMaxHealth() >= 200.0F, "tiger health");
		helper.assertTrue(tiger.entityTags().contains("murimcraft.beast_head"), "boss head");

		// Trampling works inside the settlement.
		tiger.setYRot(90.0F);
		tiger.setYHeadRot(90.0F);
		tiger.setYBodyRot(90.0F);
		BlockPos front = tiger.blockPosition().relative(tiger.getDirection());
		// Flag 3 places the dirt with a block update sent to clients, so trample meets a normal
		// weak block.
		level.setBlock(front, Blocks.DIRT.defaultBlockState(), 3);
		helper.assertTrue(BeastAttackBehavior.trample(level, state, tiger),
				"trampled a weak block inside the settlement, facing " + tiger.getDirection()
						+ " at " + front + " was " + level.getBlockState(front));
		helper.assertFalse(level.getBlockState(front).is(Blocks.DIRT), "the dirt is gone");

		// At low health, the beast changes phase.
		tiger.setHealth(tiger.getMaxHealth() * 0.4F);
		state.notes.remove("script");
		// Spawned 1, unspawned 0 and the head note holding the tiger's UUID let the tick find the
		// wounded boss rather than spawn another.
		state.counters.put("spawned", 1);
		state.unspawned = 0;
		state.notes.put("head", tiger.getStringUUID());
		new BeastAttackBehavior().tickPhysical(state, level);
		helper.assertTrue(state.counter("phase") >= 2, "wounded beast changes phase, phase " + state.counter("phase"));

		// The boundary is hard: outside the event disc the ground is untouched.
		BlockPos outside = center.offset(state.site.radius() + 2, 0, 0);
		level.setBlock(outside, Blocks.OAK_PLANKS.defaultBlockState(), 3);
		// Places the tiger one block behind the planks along its facing. Facing west, the step is
		// x -1, so the tiger stands at the planks' x + 1.5 and its front block is the planks.
		tiger.snapTo(outside.getX() - tiger.getDirection().getStepX() + 0.5,
				outside.getY(), outside.getZ() - tiger.getDirection().getStepZ() + 0.5, tiger.getYRot(), 0.0F);
		helper.assertFalse(BeastAttackBehavior.trample(level, state, tiger), "refused a block outside the disc");
		helper.assertTrue(level.getBlockState(outside).is(Blocks.OAK_PLANKS), "outside timber stayed");

		// A rallied warrior gets the tiger as a target.
		SectVillager warrior = helper.spawn(MurimVillages.WARRIOR.get(), new BlockPos(4, 1, 3));
		warrior.setSect(DivineCult.SECT);
		// Moves the tiger back to the center, inside the site, before the rally, so the rallied
		// warrior can pick it as a target.
		tiger.snapTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5, 0.0F, 0.0F);
		DefenseOrders.rally(level, state);
		helper.assertTrue(warrior.getTarget() == tiger, "the warrior faces the beast");

		SettlementEvents.stopAt(level, center, false);
		tiger.discard();
		warrior.discard();
		helper.succeed();
	}

	private static void beastSuccess(GameTestHelper helper) {
		// beastDown 1 with nobody living must end the attack as VICTORY at far(4).
		verdict(helper, BeastAttackBehavior.ID, far(4), true, state -> {
			state.notes.put("script", "1");
			state.counters.put("beastDown", 1);
			state.counters.put("living", 0);
		}, "VICTORY");
		helper.succeed();
	}

	private static void beastFail(GameTestHelper helper) {
		BlockPos center = far(5);
		// A beast still living, no defenders and hold set to 12 must give DEFEAT, costing both
		// population and morale.
		verdict(helper, BeastAttackBehavior.ID, center, true, state -> {
			state.notes.put("script", "1");
			state.counters.put("living", 1);
			state.counters.put("beastDown", 0);
			state.defenders = 0;
			state.hold = 12;
		}, "DEFEAT");
		SettlementStanding.Row row = SettlementStanding.get(helper.getLevel())
				.row(site(helper.getLevel(), center, 16));
		helper.assertTrue(row.morale() < 70 && row.population() < 8,
				"rampage cost people and morale, " + row);
		helper.succeed();
	}

	private static void beastBackground(GameTestHelper helper) {
		// A forced background tiger with no defenders has to resolve as DEFEAT on its own.
		verdict(helper, BeastAttackBehavior.ID, far(6), false, state -> {
			state.notes.put("forceBackground", "1");
			state.defenders = 0;
			state.notes.put("form", "tiger");
		}, "DEFEAT");
		helper.succeed();
	}

	// --- fire -----------------------------------------------------------------------------

	/* Settlement flames do not kill, lava does. */
	private static void fireZoneDamage(GameTestHelper helper) {
		// Both zombies stand inside the radius-3 fire site: one on the center block and one a
		// block east of it.
		pad(helper, 0, 0, 4, 4);
		ServerLevel level = helper.getLevel();
		BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
		EventState state = SettlementEvents.start(level, site(level, center, 3), FireBehavior.ID, 1L);
		state.pinned = true;
		net.minecraft.world.entity.monster.zombie.Zombie burnt =
				helper.spawnWithNoFreeWill(net.minecraft.world.entity.EntityType.ZOMBIE, new BlockPos(2, 1, 2));
		net.minecraft.world.entity.monster.zombie.Zombie lava =
				helper.spawnWithNoFreeWill(net.minecraft.world.entity.EntityType.ZOMBIE, new BlockPos(3, 1, 2));
		try {
			// At 3 health, 10 damage would kill either zombie, so surviving the fire damage shows
			// the settlement flames stopped short of death.
			burnt.setHealth(3.0F);
			lava.setHealth(3.0F);
			burnt.hurtServer(level, level.damageSources().inFire(), 10.0F);
			helper.assertTrue(burnt.isAlive() && burnt.getHealth() >= 1.0F,
					"settlement flames leave 1 HP: " + burnt.getHealth());
			lava.hurtServer(level, level.damageSources().lava(), 10.0F);
			// The same 10 damage from lava is expected to kill, so inside the zone only fire
			// damage is spared.
			helper.assertFalse(lava.isAlive(), "lava inside the fire zone still kills: " + lava.getHealth());
		} finally {
			SettlementEvents.stopAt(level, center, false);
			burnt.discard();
			lava.discard();
		}
		helper.succeed();
	}

	private static void fireStart(GameTestHelper helper) {
		pad(helper, 0, 0, 10, 4);
		ServerLevel level = helper.getLevel();
		GameRules rules = level.getGameRules();
		// Saves the gamerule so it can be put back after the test toggles it off and on.
		boolean was = rules.get(MurimGameRules.SETTLEMENT_FIRE.get());
		BlockPos center = helper.absolutePos(new BlockPos(2, 1, 1));
		EventState state = SettlementEvents.start(level, site(level, center, 3), FireBehavior.ID, 1L);
		state.pinned = true;
		// inside is one block east of the center; outside is 7 blocks south of it, past the radius
		// of 3.
		BlockPos inside = helper.absolutePos(new BlockPos(3, 1, 1));
		BlockPos outside = helper.absolutePos(new BlockPos(2, 1, 8));
		helper.setBlock(new BlockPos(3, 1, 1), Blocks.OAK_PLANKS);
		helper.setBlock(new BlockPos(2, 1, 8), Blocks.OAK_PLANKS);

		// The cause roll is deterministic and one of the three.
		helper.assertTrue(FireBehavior.cause(1L).equals("arson")
				|| FireBehavior.cause(0L).equals("accident"), "cause is one of the three");
		helper.assertTrue(Set.of("accident", "arson", "lightning")
				.contains(state.notes.get("cause")), "the running fire has a cause");

		// With the rule off, ignite must return false and leave the inside planks unchanged.
		rules.set(MurimGameRules.SETTLEMENT_FIRE.get(), false, level.getServer());
		helper.assertFalse(FireBehavior.ignite(level, state, inside), "gamerule off edits nothing");
		helper.assertTrue(level.getBlockState(inside).is(Blocks.OAK_PLANKS), "timber stayed when the rule is off");
		rules.set(MurimGameRules.SETTLEMENT_FIRE.get(), true, level.getServer());

		helper.assertFalse(FireBehavior.ignite(level, state, outside), "refused timber outside the settlement");
		helper.assertTrue(level.getBlockState(outside).is(Blocks.OAK_PLANKS), "outside build untouched");
		// A successful ignite puts fire on the block above the planks and raises the alight
		// counter.
		helper.assertTrue(FireBehavior.ignite(level, state, inside), "lit the settlement timber");
		helper.assertTrue(level.getBlockState(inside.above()).is(Blocks.FIRE), "fire is on the planks");
		helper.assertTrue(state.counter("alight") > 0, "the bar has something to show");

		// The bucket line: a resident picks up the water and joins it.
		SectVillager villager = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 2));
		villager.setSect(DivineCult.SECT);
		villager.setProfession(VillageProfession.FARMER);
		// orderBuckets should give the farmer a BucketGoal and put a water bucket in its main
		// hand, so the loop searches its goals for that goal type.
		FireBehavior.orderBuckets(level, state);
		boolean bucket = false;
		for (net.minecraft.world.entity.ai.goal.WrappedGoal wrapped : villager.goalSelector.getAvailableGoals()) {
			if (wrapped.getGoal() instanceof FireBehavior.BucketGoal) {
				bucket = true;
			}
		}
		helper.assertTrue(bucket, "a resident joined the bucket line");
		helper.assertTrue(villager.getMainHandItem().is(Items.WATER_BUCKET), "the line has a bucket");

		// Restores the saved rule value before the event is stopped.
		rules.set(MurimGameRules.SETTLEMENT_FIRE.get(), was, level.getServer());
		SettlementEvents.stopAt(level, center, false);
		villager.discard();
		helper.succeed();
	}

	private static void fireSuccess(GameTestHelper helper) {
		// Fire already looked at, with nothing alight, must end as VICTORY.
		verdict(helper, FireBehavior.ID, far(7), true, state -> {
			state.notes.put("script", "1");
			state.notes.put("looked", "1");
			state.counters.put("alight", 0);
		}, "VICTORY");
		helper.succeed();
	}

	private static void fireFail(GameTestHelper helper) {
		BlockPos center = far(8);
		// Alight 40 and scorched 6 must give DEFEAT and leave morale under 70 and stock under 64.
		verdict(helper, FireBehavior.ID, center, true, state -> {
			state.notes.put("script", "1");
			state.notes.put("looked", "1");
			state.counters.put("alight", 40);
			state.counters.put("scorched", 6);
		}, "DEFEAT");
		SettlementStanding.Row row = SettlementStanding.get(helper.getLevel())
				.row(site(helper.getLevel(), center, 16));
		helper.assertTrue(row.morale() < 70 && row.stock() < 64,
				"fire cost morale and stock");
		helper.succeed();
	}

	private static void fireBackground(GameTestHelper helper) {
		// A forced background fire with no civilians and 8 alight has to resolve as DEFEAT.
		verdict(helper, FireBehavior.ID, far(9), false, state -> {
			state.notes.put("forceBackground", "1");
			state.civilians = 0;
			state.counters.put("alight", 8);
		}, "DEFEAT");
		helper.succeed();
	}

	// --- assassin -------------------------------------------------------------------------

	/* An elder stands as the target, the blade starts invisible and is exposed on
	 * reaching the target, and the rallied warrior then hunts it. */
	private static void assassinStart(GameTestHelper helper) {
		pad(helper, 0, 0, 8, 4);
		ServerLevel level = helper.getLevel();
		BlockPos center = helper.absolutePos(new BlockPos(1, 1, 1));
		EventState state = SettlementEvents.start(level, site(level, center, 8), AssassinBehavior.ID, 9L);
		state.pinned = true;
		state.notes.put("script", "1");

		// official should give back an elder with a custom name, which the later check relies on
		// to keep them alive after a strike.
		SectVillager official = AssassinBehavior.official(level, state);
		helper.assertTrue(official != null && official.rank().equals("elder"), "an elder stands in for the target");
		helper.assertTrue(official.hasCustomName(), "the official is named, so they are essential");

		// The blade spawns 6 blocks east of the center, away from the official, carrying the
		// stealth tag and invisibility.
		Mob blade = AssassinBehavior.spawnBlade(level, state, helper.absolutePos(new BlockPos(7, 1, 1)));
		helper.assertTrue(blade != null && blade.entityTags().contains("murimcraft.event_stealth"), "the blade starts hidden");
		helper.assertTrue(blade.hasEffect(MobEffects.INVISIBILITY), "invisible while stalking");
		// These notes tie the tick to this blade and this official; spawned 1 and unspawned 0 keep
		// it from spawning more.
		state.notes.put("blade", blade.getStringUUID());
		state.notes.put("target", official.getStringUUID());
		state.counters.put("spawned", 1);
		state.unspawned = 0;
		state.notes.remove("script");

		// Out of strike range: still hidden.
		new AssassinBehavior().tickPhysical(state, level);
		helper.assertTrue(state.counter("alert") == 0, "still hidden at a distance");
		// Into range: seen, and the strike lands.
		blade.snapTo(official.getX() + 1.0, official.getY(), official.getZ(), 0.0F, 0.0F);
		new AssassinBehavior().tickPhysical(state, level);
		helper.assertTrue(state.counter("alert") == 1, "seen when they reach the target");
		helper.assertTrue(state.counter("strikes") >= 1, "the strike landed");
		helper.assertTrue(official.isAlive(), "the elder is essential and gets back up");

		// Exposed, the guard hunts them.
		SectVillager warrior = helper.spawn(MurimVillages.WARRIOR.get(), new BlockPos(2, 1, 1));
		warrior.setSect(DivineCult.SECT);
		// Rally runs after the blade is exposed, and the warrior is expected to target it.
		DefenseOrders.rally(level, state);
		helper.assertTrue(warrior.getTarget() == blade, "once exposed, the guard hunts the assassin");

		SettlementEvents.stopAt(level, center, false);
		blade.discard();
		official.discard();
		warrior.discard();
		helper.succeed();
	}

	private static void assassinSuccess(GameTestHelper helper) {
		// One spawned, none living and no strikes must end as VICTORY.
		verdict(helper, AssassinBehavior.ID, far(10), true, state -> {
			state.notes.put("script", "1");
			state.counters.put("spawned", 1);
			state.counters.put("living", 0);
			state.counters.put("strikes", 0);
		}, "VICTORY");
		helper.succeed();
	}

	private static void assassinFail(GameTestHelper helper) {
		BlockPos center = far(11);
		// Strikes reaching the limit of 3 must give DEFEAT with morale below the baseline while
		// population equals it.
		verdict(helper, AssassinBehavior.ID, center, true, state -> {
			state.notes.put("script", "1");
			state.counters.put("strikes", 3);
			state.counters.put("limit", 3);
		}, "DEFEAT");
		SettlementStanding.Row row = SettlementStanding.get(helper.getLevel())
				.row(site(helper.getLevel(), center, 16));
		SettlementStanding.Row base = SettlementStanding.baseline(site(helper.getLevel(), center, 16));
		helper.assertTrue(row.morale() < base.morale() && row.population() == base.population(),
				"shaken, but the leader was not erased");
		helper.succeed();
	}

	private static void assassinBackground(GameTestHelper helper) {
		// The background case with no defenders and the leader counter at 1 must resolve as
		// DEFEAT.
		verdict(helper, AssassinBehavior.ID, far(12), false, state -> {
			state.notes.put("forceBackground", "1");
			state.defenders = 0;
			state.counters.put("leader", 1);
		}, "DEFEAT");
		helper.succeed();
	}

	// --- plumbing -------------------------------------------------------------------------

	private static void verdict(GameTestHelper helper, net.minecraft.resources.Identifier id,
			BlockPos center, boolean pin, java.util.function.Consumer<EventState> prep, String outcome) {
		ServerLevel level = helper.getLevel();
		EventState state = SettlementEvents.start(level, site(level, center, 16), id, 11L);
		if (pin) {
			state.pinned = true;
		}
		prep.accept(state);
		SettlementEvents.pulse(level);
		helper.assertFalse(runningAt(level, center), "the event ended");
		helper.assertTrue(noticeAt(level, outcome, center), outcome + " was recorded");
	}

	/**
	 * Each n gives a separate center at x 2,400,000 and y 80, spaced 20,000 blocks apart on z, so
	 * far(12) sits at z 2,640,000 and no two verdict tests share a site.
	 */
	private static BlockPos far(int n) {
		return new BlockPos(2_400_000, 80, 2_400_000 + n * 20_000);
	}

	/**
	 * Builds a village site in the level's own dimension; the same center and radius give the same
	 * site, which the standing lookups depend on.
	 */
	private static SettlementSite site(ServerLevel level, BlockPos center, int radius) {
		return new SettlementSite(level.dimension().identifier(), center, SettlementKind.VILLAGE, radius, "test");
	}

	/**
	 * Scans the active states and counts only one that is still running and whose center equals
	 * this one exactly.
	 */
	private static boolean runningAt(ServerLevel level, BlockPos center) {
		for (EventState state : SettlementEvents.data(level).active) {
			if (state.running() && center.equals(state.site.center())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches a notice only when both its outcome string and its center match, so notices from
	 * other tests at other centers are ignored.
	 */
	private static boolean noticeAt(ServerLevel level, String outcome, BlockPos center) {
		for (SettlementEventData.Notice notice : SettlementEvents.data(level).notices) {
			if (outcome.equals(notice.outcome()) && center.equals(notice.center())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds are inclusive on both axes, at relative y 0, so pad(0, 0, 6, 6) lays 7 by 7, or 49,
	 * stone blocks.
	 */
	private static void pad(GameTestHelper helper, int x0, int z0, int x1, int z1) {
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
			}
		}
	}
}
