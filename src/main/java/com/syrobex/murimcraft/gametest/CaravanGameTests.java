/*
 * Builds a 30-block stone road with four blocks of headroom, registers it as a route in the
 * level's DemonicNetwork data under a random key, and checks the caravan patrol it fills. It
 * checks that replenish reaches CaravanPlan's member target with the planned escorts and couriers,
 * and that a killed guard leaves the patrol and is not replaced until the route's wait is cleared.
 * Refilling then stops at the target. The network data is level-wide, so the random key keeps this
 * route apart and it is removed, along with its members and their vehicles, at the end.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.network.CaravanPlan;
import com.syrobex.murimcraft.village.network.DemonicNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

/** Caravan routes keep their guards: a fallen member is replaced, after a wait. */
final class CaravanGameTests {
	static void register() {
		CoreGameTests.test("network_caravan_replenish_solo", 100, 128, CaravanGameTests::replenish);
	}

	private static void replenish(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		ArrayList<BlockPos> path = new ArrayList<>();
		// x runs 0..29, so the road has 30 blocks and len below is 30; each block's chunk is
		// forced and the four blocks above it cleared.
		for (int x = 0; x <= 29; x++) {
			BlockPos p = h.absolutePos(new BlockPos(x, 0, 3));
			level.setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
			level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
			for (int y = 1; y <= 4; y++) {
				level.setBlock(p.above(y), Blocks.AIR.defaultBlockState(), 3);
			}
			path.add(p);
		}
		ServerPlayer player = h.makeMockServerPlayerInLevel();
		player.setPos(path.getFirst().getX() + 0.5, path.getFirst().getY() + 1,
				path.getFirst().getZ() + 0.5);
		DemonicNetwork data = DemonicNetwork.get(level);
		String key = "test-caravan-" + UUID.randomUUID();
		// The last Route value is the time the next patrol may come. With 0 the wait has already
		// passed, so the first replenish can fill the whole patrol.
		data.addRouteForTest(key, new DemonicNetwork.Route(path, path, path.size(), List.of(), 0L));
		data.replenish(level, key);
		DemonicNetwork.Route route = data.routes().get(key);
		// The first wave: guards, escorts and several couriers.
		int len = path.size();
		h.assertTrue(route.patrol().size() == CaravanPlan.targetMembers(len),
				"initial wave is " + CaravanPlan.targetMembers(len) + " but was " + route.patrol().size());
		h.assertTrue(data.escorts().size() == CaravanPlan.caravanEscorts(len), "escort soldiers recorded");
		// A patrol member counts as a courier when its id is a key of the couriers map.
		long couriers = route.patrol().stream().filter(memberId -> data.couriers().containsKey(memberId))
				.count();
		h.assertTrue(couriers == CaravanPlan.caravanCouriers(len) && couriers >= 2L,
				"several couriers travel together");

		// A fallen guard is not replaced the same instant; a later replenish restores the count.
		String fallen = route.patrol().stream()
				.filter(memberId -> !data.couriers().containsKey(memberId)
						&& !data.escorts().contains(memberId)).findFirst()
				.orElseThrow();
		Entity victim = level.getEntity(UUID.fromString(fallen));
		h.assertTrue(victim instanceof SectVillager, "guard entity is loaded");
		// Damage this large kills the guard. The two asserts after it show that the death alone
		// drops its id from the patrol and sets nextPatrol in the future.
		victim.hurtServer(level, level.damageSources().generic(), 100_000.0F);
		route = data.routes().get(key);
		h.assertTrue(route.patrol().size() == CaravanPlan.targetMembers(len) - 1
				&& !route.patrol().contains(fallen), "fallen member removed from the road");
		h.assertTrue(route.nextPatrol() > level.getGameTime(), "replacement waits");
		data.replenish(level, key);
		h.assertTrue(data.routes().get(key).patrol().size() == route.patrol().size(), "not replaced instantly");
		// Re-adding the same route with nextPatrol 0 clears the wait, so the following replenish
		// may refill.
		data.addRouteForTest(key, new DemonicNetwork.Route(route.waypoints(), route.deck(), route.built(),
				route.patrol(), 0L));
		data.replenish(level, key);
		h.assertTrue(data.routes().get(key).patrol().size() == CaravanPlan.targetMembers(len),
				"one replacement restores the guard");
		data.replenish(level, key);
		h.assertTrue(data.routes().get(key).patrol().size() == CaravanPlan.targetMembers(len),
				"no over-replenishment");
		// Members may be riding a vehicle, so the vehicle is discarded with its rider.
		for (String id : data.routes().get(key).patrol()) {
			Entity e = level.getEntity(UUID.fromString(id));
			if (e != null) {
				if (e.getVehicle() != null) {
					e.getVehicle().discard();
				}
				e.discard();
			}
		}
		data.removeRoute(key);
		h.succeed();
	}
}
