/*
 * Game tests that check the caravan network against a real server level: supply and premium hauls,
 * portal crossings, folding into ledger numbers, robbery drops and granary delivery. Most tests
 * build a stone pad with floor, place a mock player, schedule a haul on the shared CaravanLedger,
 * call tick so the haul is either embodied as entities or kept as numbers, then find its entities
 * by the "MurimCaravanHaul" persistent-data string. The ledger is per level and shared across
 * tests, so each test removes its haul in a finally block, usually through discardHaul, and many
 * also sweep up dropped items. The portal test is the exception: it spawns a party straight
 * through CaravanParty and moves it with PortalTransit, without scheduling it on the ledger.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.network.CaravanLedger;
import com.syrobex.murimcraft.village.network.CaravanParty;
import com.syrobex.murimcraft.village.network.NetherGranaryAccess;
import com.syrobex.murimcraft.village.network.NetherRoute;
import com.syrobex.murimcraft.village.network.PortalTransit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Live proof for the caravan laws: cargo crosses a gate without doubling,
 * premium parties are real hellborn at their promised cultivation, the
 * unwatched world honors its numbers, and the granary flush is exact and
 * once-only.
 */
final class NetherCaravanGameTests {
	/**
	 * Registers all fourteen caravan tests. Only the portal-cargo test goes through testOwnBatch;
	 * every other test uses the ordinary test entry point.
	 */
	static void register() {
		CoreGameTests.testOwnBatch("nether_caravan_portal_cargo", 200, 32, NetherCaravanGameTests::portal);
		CoreGameTests.test("nether_caravan_premium_escorts", 80, 96, NetherCaravanGameTests::premium);
		CoreGameTests.test("nether_caravan_unwatched_numbers", 80, 32, NetherCaravanGameTests::unwatched);
		CoreGameTests.test("nether_caravan_supply_visible", 80, 96, NetherCaravanGameTests::supplyVisible);
		CoreGameTests.test("nether_caravan_supply_robbery", 80, 96, NetherCaravanGameTests::supplyRobbery);
		CoreGameTests.test("nether_caravan_premium_loot", 80, 96, NetherCaravanGameTests::premiumLoot);
		CoreGameTests.test("nether_caravan_granary_flush", 80, 32, NetherCaravanGameTests::granary);
		CoreGameTests.test("nether_caravan_granary_below_anchor", 80, 32,
			NetherCaravanGameTests::granaryBelowAnchor);
		CoreGameTests.test("nether_caravan_orphan_reload", 80, 96, NetherCaravanGameTests::orphanReload);
		CoreGameTests.test("nether_caravan_followed_stays", 80, 96, NetherCaravanGameTests::followedStays);
		CoreGameTests.test("nether_caravan_looted_no_topup", 80, 96, NetherCaravanGameTests::lootedNoTopUp);
		CoreGameTests.test("nether_caravan_looted_fold_no_refill", 80, 96, NetherCaravanGameTests::lootedFoldNoRefill);
		CoreGameTests.test("nether_caravan_no_bonus_without_robber", 80, 96,
			NetherCaravanGameTests::noBonusWithoutRobber);
		CoreGameTests.test("nether_caravan_portal_folds_unwatched", 80, 96,
			NetherCaravanGameTests::portalFoldsUnwatched);
	}

	/**
	 * A listed member of a haul reloads whole, while a beast from a stale save
	 * that the ledger no longer counts loads with its chest emptied and does not
	 * join the level.
	 */
	private static void orphanReload(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		// Map.of gives an immutable map, and later asserts compare it with equals against the
		// chest contents and the ledger manifest.
		var cargo = Map.of("minecraft:netherite_scrap", 5);
		// A one-leg premium haul along the overworld road, scheduled at the player's feet, so the
		// first tick embodies it.
		String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(), cargo,
			longOverworld(base), "", null);
		// Collects every copy built from a saved tag, so the finally block can empty and discard
		// them even if an assertion fails midway.
		List<Entity> strays = new ArrayList<>();
		try {
			ledger.tick(level);
			helper.assertTrue(ledger.embodied(id), "embodied beside the player");
			Donkey donkey = cargoBeast(level, id, "minecraft:netherite_scrap");
			helper.assertTrue(donkey != null, "cargo beast");
			// Riders are ejected first so that only the beast is saved, removed and reloaded.
			donkey.ejectPassengers();

			// A listed member loads like any entity: identity and chest intact.
			Donkey back = (Donkey) reload(level, donkey, strays);
			// The reloaded copy must be the very object the level now returns for that UUID, and
			// it must be live.
			helper.assertTrue(level.getEntity(back.getUUID()) == back && !back.isRemoved(),
				"a listed member reloads");
			helper.assertTrue(CaravanParty.contents(back).equals(cargo),
				"its chest is intact: " + CaravanParty.contents(back));

			// While nobody watches, the haul folds to its stored numbers, then an
			// unlisted beast from an old save finds no manifest line to stand on.
			CompoundTag saved = save(level, back);
			// The removal reason imitates a chunk unload rather than a death, and it happens
			// before the tick, so the fold finds no live beast.
			back.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
			// 4000 blocks east puts nobody near the haul, so the next tick folds it.
			player.snapTo(base.getX() + 4000.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
			ledger.tick(level);
			helper.assertFalse(ledger.embodied(id), "folded to numbers");
			helper.assertTrue(ledger.cargo(id).equals(cargo), "the manifest kept the cargo: " + ledger.cargo(id));

			// load only builds the entity from the tag without adding it to the level, so its
			// chest still shows the cargo from before the fold.
			Donkey stale = (Donkey) load(level, saved);
			helper.assertTrue(CaravanParty.contents(stale).equals(cargo),
				"the stale save still holds a chest");
			// addLegacyChunkEntities is the route chunk loading uses. The asserts below expect the
			// stale beast to be refused here and its chest emptied.
			level.addLegacyChunkEntities(Stream.of(stale));
			strays.add(stale);
			helper.assertTrue(level.getEntity(stale.getUUID()) == null,
				"the orphan does not join the level");
			helper.assertTrue(CaravanParty.contents(stale).isEmpty(), "and its chest is emptied");
			helper.assertTrue(ledger.orphan(stale), "the ledger does not count it");

			// Once the haul is removed from the ledger, reloads find nothing.
			ledger.remove(id);
			Donkey gone = (Donkey) load(level, saved);
			level.addLegacyChunkEntities(Stream.of(gone));
			strays.add(gone);
			helper.assertTrue(level.getEntity(gone.getUUID()) == null
					&& CaravanParty.contents(gone).isEmpty(),
				"no haul, no beast");
			helper.succeed();
		} finally {
			// Cargo is cleared before each discard, the same order discardHaul uses for beasts.
			for (Entity stray : strays) {
				PortalTransit.clearCargo(stray);
				if (!stray.isRemoved()) {
					stray.discard();
				}
			}
			discardHaul(level, ledger, id);
		}
	}

	/**
	 * A player near the cargo beast keeps the party embodied even far from where
	 * it started; once nobody is near, the fold writes the distance it walked
	 * back into the leg.
	 */
	private static void followedStays(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		// Chunk coordinates of the block 60 east of base, using shift by 4 (divide by 16, rounding
		// down). For example, base x = 100 gives 160 >> 4 = 10.
		int forcedX = (base.getX() + 60) >> 4;
		int forcedZ = base.getZ() >> 4;
		// Records whether the chunk was already forced, so cleanup only unforces a chunk that this
		// test forced.
		boolean wasForced = level.getForceLoadedChunks().contains(ChunkPos.pack(forcedX, forcedZ));
		level.setChunkForced(forcedX, forcedZ, true);
		// The rest of the test runs 5 ticks later, after the forced chunk has been requested,
		// because the beast is later moved into it.
		helper.runAfterDelay(5L, () -> {
			ServerPlayer player = helper.makeMockServerPlayerInLevel();
			player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
			CaravanLedger ledger = CaravanLedger.get(level);
			String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(),
				Map.of("minecraft:netherite_scrap", 3), longOverworld(base), "", null);
			try {
				ledger.tick(level);
				helper.assertTrue(ledger.embodied(id), "embodied");
				// Progress into the current leg before the beast is moved, compared after the
				// fold.
				long before = ledger.into(id);

				// The beast is moved 60 blocks down the road.
				Donkey donkey = cargoBeast(level, id, "minecraft:netherite_scrap");
				helper.assertTrue(donkey != null, "cargo beast");
				donkey.ejectPassengers();
				// Moved along +x, the same direction as the longOverworld leg, which ends 80
				// blocks east.
				donkey.snapTo(base.getX() + 60.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
				helper.assertTrue(level.getEntity(donkey.getUUID()) == donkey,
					"the beast is 60 blocks down the road");

				// A player next to the beast keeps the party embodied.
				player.snapTo(base.getX() + 62.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
				ledger.tick(level);
				helper.assertTrue(ledger.embodied(id), "a player beside the beast keeps it real");

				// With the player far away the party folds and its progress is
				// written back to the ledger.
				player.snapTo(base.getX() + 4000.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
				ledger.tick(level);
				helper.assertFalse(ledger.embodied(id), "folds once nobody is near the beast");

				// The expected progress is the share of the road walked: 60 of the leg's 80 blocks
				// is 0.75. The tolerance is need / 20, which is 5%. If ticks() were 8000, the
				// expected value would be 6000 and any result from 5601 to 6399 would pass.
				long need = new NetherRoute.Leg(NetherRoute.LegKind.OVERWORLD, 4_000).ticks();
				long expected = Math.round(0.75 * need);
				long after = ledger.into(id);
				helper.assertTrue(after > before && Math.abs(after - expected) < need / 20L,
					"fold writes the walked distance back: before=" + before + " after="
						+ after + " expected~" + expected);
				helper.succeed();
			} finally {
				discardHaul(level, ledger, id);
				// Only unforce the chunk if it was not forced before this test began.
				if (!wasForced) {
					level.setChunkForced(forcedX, forcedZ, false);
				}
			}
		});
	}

	/**
	 * A beast whose chest was already emptied drops only the robbery bonus when a
	 * player kills it, not its cargo again from the manifest.
	 */
	private static void lootedNoTopUp(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(),
			Map.of("minecraft:netherite_scrap", 7), longOverworld(base), "", null);
		try {
			ledger.tick(level);
			Donkey donkey = cargoBeast(level, id, "minecraft:netherite_scrap");
			helper.assertTrue(donkey != null, "premium beast");

			// One villager of the haul dies first.
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof SectVillager courier
						&& id.equals(courier.getPersistentData()
							.getStringOr("MurimCaravanHaul", ""))) {
					courier.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
					break;
				}
			}
			// Emptying the chest before the kill stands in for loot taken earlier, so any scrap on
			// the ground must come from the bonus alone.
			PortalTransit.clearCargo(donkey);
			donkey.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);

			// Only the bonus lies on the ground: the emptied cargo is not dropped again.
			helper.assertTrue(count(level, base, Items.NETHERITE_SCRAP)
					== NetherRoute.robberyBonusScrap(NetherRoute.Cargo.VALUABLE),
				"only the robbery bonus drops, not the looted cargo again: "
					+ count(level, base, Items.NETHERITE_SCRAP));
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
			// Dropped items are swept away so they do not carry over into other tests that count
			// items near the same spot.
			level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
				new net.minecraft.world.phys.AABB(base).inflate(8.0D))
				.forEach(Entity::discard);
		}
	}

	/**
	 * A haul emptied while embodied folds with its emptied contents: the manifest
	 * does not refill it.
	 */
	private static void lootedFoldNoRefill(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(),
			Map.of("minecraft:netherite_scrap", 3), longOverworld(base), "", null);
		try {
			ledger.tick(level);
			helper.assertTrue(ledger.embodied(id), "embodied");
			Donkey donkey = cargoBeast(level, id, "minecraft:netherite_scrap");
			helper.assertTrue(donkey != null, "cargo beast");
			// The chest is emptied while the haul is embodied, so the fold below has to record the
			// emptied contents.
			PortalTransit.clearCargo(donkey); // a thief walked off with it unseen

			player.snapTo(base.getX() + 4000.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
			ledger.tick(level);
			helper.assertFalse(ledger.embodied(id), "folds once nobody is near");
			// getOrDefault accepts either a missing entry or an entry of zero as "not refilled".
			helper.assertTrue(ledger.cargo(id)
					.getOrDefault("minecraft:netherite_scrap", 0) == 0,
				"the looted haul is not refilled from the manifest: " + ledger.cargo(id));
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
		}
	}

	/**
	 * A beast killed by something other than a player drops its cargo but no
	 * robbery bonus.
	 */
	private static void noBonusWithoutRobber(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(),
			Map.of("minecraft:netherite_scrap", 7), longOverworld(base), "", null);
		try {
			ledger.tick(level);
			Donkey donkey = cargoBeast(level, id, "minecraft:netherite_scrap");
			helper.assertTrue(donkey != null, "premium beast");

			// A generic damage source has no player behind it, so this kill counts as non-player.
			donkey.hurtServer(level, level.damageSources().generic(), 1000.0F);
			// No player struck it: the cargo drops, the bonus does not.
			helper.assertTrue(count(level, base, Items.NETHERITE_SCRAP) == 7,
				"the cargo only: " + count(level, base, Items.NETHERITE_SCRAP));
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
			level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
				new net.minecraft.world.phys.AABB(base).inflate(8.0D))
				.forEach(Entity::discard);
		}
	}

	/**
	 * A haul standing at a gate whose far side is not loaded does not cross: it
	 * folds to numbers without loading the far chunk, and the plan steps past the
	 * portal leg as numbers.
	 */
	private static void portalFoldsUnwatched(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerLevel nether = level.getServer().getLevel(Level.NETHER);
		helper.assertTrue(nether != null, "nether level");
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		// A position far from any loaded area. The assert below confirms that its nether chunk is
		// not loaded before the test starts.
		BlockPos far = new BlockPos(-1_900_000, 64, 1_900_000);
		helper.assertFalse(nether.hasChunkAt(far), "the far side is not loaded");
		CaravanLedger ledger = CaravanLedger.get(level);
		// Leg 0 is a zero-length portal leg from base in the overworld to far in the nether. Leg 1
		// is a 400-length nether leg ending 20 blocks east of far.
		String id = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:bread", 4), List.of(
				new CaravanLedger.PlacedLeg("portal", 0, "minecraft:overworld", base,
					"minecraft:the_nether", far),
				new CaravanLedger.PlacedLeg("nether", 400, "minecraft:the_nether", far,
					"minecraft:the_nether", far.offset(20, 0, 0))),
			"minecraft:the_nether", far.offset(20, 0, 0));
		try {
			// The first tick embodies the party beside the player at the gate. The second tick is
			// where it would cross, and it is expected to fold instead.
			ledger.tick(level);
			helper.assertTrue(ledger.embodied(id), "the party stands at the gate");
			ledger.tick(level);
			helper.assertFalse(ledger.embodied(id),
				"no crossing into an unwatched, unloaded chunk: it folds");
			helper.assertTrue(tagged(level, id) == 0 && netherCount(level, id) == 0,
				"no entities on either side");
			// Checked again after the ticks to show that the fold did not load the far chunk as a
			// side effect.
			helper.assertFalse(nether.hasChunkAt(far), "nothing loaded the far side");
			helper.assertTrue(ledger.cargo(id).equals(Map.of("minecraft:bread", 4)),
				"the manifest carries on");
			// Advancing by 80 is expected not to finish the haul, yet it should move the plan
			// index from the portal leg (0) to the nether leg (1).
			helper.assertFalse(ledger.advanceUnwatched(id, 80L), "the gate charge runs as numbers");
			helper.assertTrue(ledger.leg(id) == 1,
				"past the portal leg without entities: leg=" + ledger.leg(id));
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
		}
	}

	/**
	 * Returns the first donkey in the level that is tagged with the haul and carries more than
	 * zero of the item, or null if none does. Untagged entities read "" and so never match a real
	 * id.
	 */
	private static Donkey cargoBeast(ServerLevel level, String id, String item) {
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof Donkey carrier
					&& id.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))
					&& CaravanParty.contents(carrier).getOrDefault(item, 0) > 0) {
				return carrier;
			}
		}
		return null;
	}

	/**
	 * Writes the entity to a fresh tag. The registry access lets registry-backed values encode,
	 * and the DISCARDING reporter ignores any problems during the write.
	 */
	private static CompoundTag save(ServerLevel level, Entity entity) {
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
			level.registryAccess());
		entity.save(output);
		return output.buildResult();
	}

	/**
	 * Builds an entity of the saved type from the tag with the LOAD spawn reason. It throws if the
	 * tag yields none. The entity is not added to any level.
	 */
	private static Entity load(ServerLevel level, CompoundTag tag) {
		return EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag),
			level, EntitySpawnReason.LOAD).orElseThrow();
	}

	/** Saves the entity, unloads it, and adds the loaded copy back to the level. */
	private static Entity reload(ServerLevel level, Entity entity, List<Entity> strays) {
		// Saves before removing so the tag holds the live state. Removes before adding because the
		// copy carries the same UUID as the original.
		CompoundTag tag = save(level, entity);
		entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
		Entity copy = load(level, tag);
		level.addLegacyChunkEntities(Stream.of(copy));
		strays.add(copy);
		return copy;
	}

	private static void portal(GameTestHelper helper) {
		ServerLevel overworld = helper.getLevel();
		ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
		helper.assertTrue(nether != null, "nether level");
		// A 12 by 12 stone pad is built one block in from the test origin, with the gate set 2
		// blocks in and 1 block up.
		BlockPos source = helper.absolutePos(new BlockPos(1, 1, 1));
		platform(overworld, source, 12, Blocks.STONE.defaultBlockState());
		BlockPos portal = source.offset(2, 1, 2);
		// A fixed nether position. getChunk loads its chunk before the platform and frame are
		// placed there.
		BlockPos destination = new BlockPos(48, 80, 48);
		nether.getChunk(destination.getX() >> 4, destination.getZ() >> 4);
		platform(nether, destination, 12, Blocks.NETHERRACK.defaultBlockState());
		portal(overworld, portal);
		portal(nether, destination);

		// A random haul id keeps this test's tagged entities apart from every other haul. This
		// party is spawned directly and never scheduled on the ledger.
		String haul = UUID.randomUUID().toString();
		var cargo = Map.of("minecraft:netherite_scrap", 7, "minecraft:bread", 3);
		// The test asserts below that this spawn gives exactly one courier and one escort, along
		// with the cargo beast.
		CaravanParty.Spawned spawned = CaravanParty.spawn(overworld, portal.offset(5, 1, 0),
			false, cargo, haul, 1, 1, false);
		helper.assertTrue(spawned != null && spawned.cargo() != null
			&& spawned.couriers().size() == 1 && spawned.escorts().size() == 1, "party");
		Donkey donkey = spawned.cargo();
		UUID mountId = donkey.getUUID();
		UUID courierId = spawned.couriers().getFirst().getUUID();
		UUID escortId = spawned.escorts().getFirst().getUUID();
		helper.assertTrue(CaravanParty.contents(donkey).get("minecraft:netherite_scrap") == 7
				&& CaravanParty.contents(donkey).get("minecraft:bread") == 3,
			"packed");

		try {
			// The beast crosses first, then the escort.
			Entity crossedMount = PortalTransit.cross(donkey, nether,
				Vec3.atBottomCenterOf(destination.offset(5, 1, 1)));
			helper.assertTrue(crossedMount instanceof Donkey,
				"dimension change returned the beast");
			Entity crossedEscort = PortalTransit.cross(spawned.escorts().getFirst(), nether,
				Vec3.atBottomCenterOf(destination.offset(6, 1, 1)));
			helper.assertTrue(crossedEscort != null && crossedEscort.level() == nether,
				"escort crossed");
			Donkey moved = (Donkey) crossedMount;
			helper.assertTrue(moved.level() == nether && nether.getEntity(moved.getUUID()) == moved
				&& !moved.isRemoved(), "beast is registered in the nether");
			helper.assertTrue(CaravanParty.contents(moved).equals(Map.of(
				"minecraft:netherite_scrap", 7, "minecraft:bread", 3)),
				"cargo intact: " + CaravanParty.contents(moved));

			int valuables = 0;
			int food = 0;
			int beasts = 0;
			int riders = 0;
			// Tallies every tagged entity in both levels. One beast with 7 scrap and 3 bread, plus
			// two villagers, means nothing was duplicated or left behind.
			for (ServerLevel level : List.of(overworld, nether)) {
				for (Entity entity : level.getAllEntities()) {
					if (!haul.equals(entity.getPersistentData().getStringOr(
							"MurimCaravanHaul", ""))) {
						continue;
					}
					if (entity instanceof Donkey carrier) {
						beasts++;
						valuables += CaravanParty.contents(carrier)
							.getOrDefault("minecraft:netherite_scrap", 0);
						food += CaravanParty.contents(carrier)
							.getOrDefault("minecraft:bread", 0);
						helper.assertTrue(level == nether,
							"no beast left in the overworld");
					} else if (entity instanceof SectVillager) {
						riders++;
						helper.assertTrue(level == nether,
							"no person left in the overworld");
					}
				}
			}
			helper.assertTrue(beasts == 1 && valuables == 7 && food == 3,
				"one beast, no duplicate cargo: beasts=" + beasts + " scrap=" + valuables
					+ " bread=" + food);
			helper.assertTrue(riders == 2, "courier and escort, no duplicates: " + riders);
			// PortalTransit.find looks the courier up by UUID across the server, because its level
			// is not assumed.
			Entity courier = PortalTransit.find(overworld.getServer(), courierId);
			helper.assertTrue(courier != null && courier.level() == nether
				&& !courier.isRemoved(), "rider preserved");
			helper.assertTrue(PortalTransit.find(overworld.getServer(), escortId) == crossedEscort,
				"one escort");
			// The original overworld beast must be either gone from the overworld or marked
			// removed.
			helper.assertTrue(overworld.getEntity(mountId) == null || overworld.getEntity(mountId).isRemoved(),
				"origin beast removed");
			helper.succeed();
		} finally {
			for (ServerLevel level : List.of(overworld, nether)) {
				// Tagged entities are gathered first and discarded afterwards, so the level's
				// entity list is not changed while it is being walked.
				List<Entity> tagged = new ArrayList<>();
				for (Entity entity : level.getAllEntities()) {
					if (haul.equals(entity.getPersistentData().getStringOr(
							"MurimCaravanHaul", ""))) {
						tagged.add(entity);
					}
				}
				tagged.forEach(entity -> {
					if (entity instanceof Donkey carrier) {
						PortalTransit.clearCargo(carrier);
					}
					entity.discard();
				});
			}
		}
	}

	private static void premium(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(),
			Map.of("minecraft:netherite_scrap", 4), longOverworld(base), "", null);
		try {
			ledger.tick(level);
			helper.assertTrue(ledger.embodied(id), "premium caravan appears for a nearby player");
			int escorts = 0;
			int lanterns = 0;
			int banners = 0;
			int striders = 0;
			// Counts only this haul's entities. Every warrior must be hellborn and at realm 6 or
			// above, and the totals are checked after the loop.
			for (Entity entity : level.getAllEntities()) {
				if (!id.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))) {
					continue;
				}
				if (entity instanceof Strider) {
					striders++;
				}
				if (entity instanceof SectVillager sect && sect.isWarrior()) {
					helper.assertTrue(sect.hellborn(), "hellborn escort");
					if (sect.getMainHandItem().is(Items.BLACK_BANNER)) {
						banners++;
					}
					if (sect.getOffhandItem().is(Items.SOUL_LANTERN)) {
						lanterns++;
					}
					int realm = MurimAttachments.get(sect).realm();
					helper.assertTrue(realm >= 6,
						"escort realm " + realm);
					helper.assertTrue(realm > 2,
						"stronger than a road soldier");
					escorts++;
				}
			}
			// A premium party needs at least two escorts, two soul lanterns in the off hand, one
			// black banner in the main hand and one strider.
			helper.assertTrue(escorts >= 2 && lanterns >= 2 && banners >= 1 && striders >= 1,
				"escorts=" + escorts + " lanterns=" + lanterns + " banners=" + banners
					+ " striders=" + striders);
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
		}
	}

	private static void unwatched(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// No player exists yet, so the first haul can only move as numbers.
		BlockPos granary = floor(helper);
		CaravanLedger ledger = CaravanLedger.get(level);
		BlockPos overworldDock = granary.offset(3, 0, 3);
		String id = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:bread", 18), shortSupply(granary, overworldDock),
			"minecraft:overworld", overworldDock);
		// A huge tick budget finishes the three short legs of shortSupply. true means the haul
		// arrived, and its 18 bread become pending stock at the dock.
		helper.assertTrue(ledger.advanceUnwatched(id, 1_000_000L), "the leg finishes as numbers");
		helper.assertTrue(ledger.stockOf("minecraft:overworld", overworldDock, "minecraft:bread") == 18,
			"granary stock rose");
		helper.assertTrue(tagged(level, id) == 0, "no entity without a watcher");

		// A caravan on a nether leg is not raised by a player in the overworld.
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(granary.getX() + 0.5D, granary.getY(), granary.getZ() + 0.5D, 0.0F, 0.0F);
		// The nether positions reuse the granary's x and z at y 64.
		BlockPos portalBase = new BlockPos(granary.getX(), 64, granary.getZ());
		String hidden = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:wheat", 9), List.of(
				new CaravanLedger.PlacedLeg("nether", 500, "minecraft:the_nether",
					portalBase, "minecraft:the_nether", portalBase.offset(40, 0, 0))),
			"minecraft:the_nether", portalBase.offset(40, 0, 0));
		try {
			ledger.tick(level);
			helper.assertFalse(ledger.embodied(hidden),
				"an overworld player does not raise a nether-leg caravan");
			helper.assertTrue(tagged(level.getServer().overworld(), hidden) == 0,
				"nothing spawned");
			helper.assertTrue(netherCount(level, hidden) == 0, "nether stayed empty");
			helper.assertTrue(ledger.stockOf("minecraft:the_nether", portalBase.offset(40, 0, 0),
				"minecraft:wheat") == 0, "the nether leg has not arrived");
			helper.succeed();
		} finally {
			// The first haul never had entities, so removing it from the ledger is enough. The
			// hidden haul goes through the full discard.
			ledger.remove(id);
			discardHaul(level, ledger, hidden);
		}
	}

	private static void supplyVisible(GameTestHelper helper) {
		// A supply run appears beside a nearby player with its bread and guards at
		// the regular realm, carrying no soul lanterns.
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		// The granary is 80 blocks east. longSupply reaches a gate 30 blocks east first, so right
		// after the first tick the bread is still on the road.
		BlockPos granary = base.offset(80, 0, 0);
		String id = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:bread", 20), longSupply(base, granary),
			"minecraft:overworld", granary);
		try {
			ledger.tick(level);
			helper.assertTrue(ledger.embodied(id), "supply caravan appears beside a player");
			helper.assertTrue(ledger.stockOf("minecraft:overworld", granary,
				"minecraft:bread") == 0, "still in transit");
			int guards = 0;
			int lanterns = 0;
			int bread = 0;
			for (Entity entity : level.getAllEntities()) {
				if (!id.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))) {
					continue;
				}
				if (entity instanceof Donkey donkey) {
					bread += CaravanParty.contents(donkey).getOrDefault("minecraft:bread", 0);
				}
				if (entity instanceof SectVillager sect && sect.isWarrior()) {
					guards++;
					// Supply guards are expected at realm exactly 2, against 6 or more for premium
					// escorts.
					helper.assertTrue(MurimAttachments.get(sect).realm()
						== 2, "regular escort");
					if (sect.getOffhandItem().is(Items.SOUL_LANTERN)) {
						lanterns++;
					}
				}
			}
			helper.assertTrue(guards >= 2 && bread == 20 && lanterns == 0,
				"guards=" + guards + " bread=" + bread + " lanterns=" + lanterns);
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
		}
	}

	private static void supplyRobbery(GameTestHelper helper) {
		// Killing the supply beast angers the cult, drops the bread once and keeps
		// it out of the granary.
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		// The granary is 4 blocks away, yet longSupply's 2000-length road keeps the bread in
		// transit when the beast is killed.
		BlockPos granary = base.offset(4, 0, 4);
		String id = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:bread", 16), longSupply(base, granary),
			"minecraft:overworld", granary);
		Donkey beast = null;
		try {
			ledger.tick(level);
			helper.assertTrue(ledger.embodied(id), "the supply run is on the road");
			// There is no break, so the last matching bread beast is the one picked.
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof Donkey carrier
						&& id.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))
						&& CaravanParty.contents(carrier).getOrDefault("minecraft:bread", 0) > 0) {
					beast = carrier;
				}
			}
			helper.assertTrue(beast != null, "cargo beast");
			beast.hurtServer(level, level.damageSources().playerAttack(player), 1_000.0F);
			// After a player kills the beast, the player's standing with the demonic faction must
			// read exactly -80.
			helper.assertTrue(Factions.get(player).get(Factions.DEMONIC) == -80, "the cult is told");
			helper.assertTrue(ledger.stockOf("minecraft:overworld", granary, "minecraft:bread") == 0,
				"stolen food never reaches the granary");
			// Exactly 16 bread on the ground means the chest dropped once and the manifest did not
			// add a second copy.
			helper.assertTrue(count(level, base, Items.BREAD) == 16, "the bread drops once");
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
			level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
				new net.minecraft.world.phys.AABB(base).inflate(8.0D))
				.forEach(Entity::discard);
		}
	}

	private static void premiumLoot(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0.0F, 0.0F);
		CaravanLedger ledger = CaravanLedger.get(level);
		String id = ledger.schedule(CaravanLedger.Kind.PREMIUM, Factions.DEMONIC.toString(),
			Map.of("minecraft:netherite_scrap", 7), longOverworld(base), "", null);
		Donkey beast = null;
		try {
			ledger.tick(level);
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof Donkey carrier
						&& id.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))
						&& CaravanParty.contents(carrier).getOrDefault("minecraft:netherite_scrap", 0) > 0) {
					beast = carrier;
				}
			}
			helper.assertTrue(beast != null, "premium beast");
			beast.hurtServer(level, level.damageSources().playerAttack(player), 1_000.0F);
			// The 7 scrap of cargo plus the premium robbery bonus make 11 in total, and only one
			// set of drops is allowed.
			helper.assertTrue(count(level, base, Items.NETHERITE_SCRAP) == 11,
				"cargo plus the premium bonus, once");
			// The robbed cargo must not be counted as delivered scrap.
			helper.assertTrue(ledger.delivered("minecraft:netherite_scrap") == 0,
				"robbery is not a delivery");
			helper.succeed();
		} finally {
			discardHaul(level, ledger, id);
			level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
				new net.minecraft.world.phys.AABB(base).inflate(8.0D))
				.forEach(Entity::discard);
		}
	}

	private static void granary(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		BlockPos granary = base.offset(2, 0, 2);
		// Flag 3 makes the block change notify neighbours and update clients. The chest must exist
		// before markForTests marks it as a granary.
		level.setBlock(granary, Blocks.CHEST.defaultBlockState(), 3);
		NetherGranaryAccess.markForTests(granary);
		CaravanLedger ledger = CaravanLedger.get(level);
		// shortSupply's legs are all in the overworld with lengths 1, 0 and 1, so the unwatched
		// advance below finishes at once.
		String id = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:bread", 16), shortSupply(base, granary),
			"minecraft:overworld", granary);
		try {
			helper.assertTrue(NetherGranaryAccess.isGranary(level, granary),
				"tagged hook sees the marked container");
			helper.assertTrue(ledger.advanceUnwatched(id, 1_000_000L), "numbers arrive");
			// Arrival only records pending stock for the position. The chest itself is not touched
			// until flush.
			helper.assertTrue(ledger.stockOf("minecraft:overworld", granary, "minecraft:bread") == 16,
				"pending stock");
			// Nothing reached the container yet — flush is the only hand.
			BlockEntity entity = level.getBlockEntity(granary);
			helper.assertTrue(entity instanceof Container chest
					&& NetherGranaryAccess.count(chest, Items.BREAD) == 0,
				"container still empty");
			// flush returns how many items it inserted: 16 on the first call and 0 on the second,
			// because the pending stock is cleared once it is inserted.
			helper.assertTrue(ledger.flush(level, "minecraft:overworld", granary) == 16,
				"flushed once");
			helper.assertTrue(ledger.stockOf("minecraft:overworld", granary, "minecraft:bread") == 0,
				"pending cleared");
			helper.assertTrue(entity instanceof Container chest
					&& NetherGranaryAccess.count(chest, Items.BREAD) == 16,
				"granary holds the bread");
			// A second flush inserts nothing.
			helper.assertTrue(ledger.flush(level, "minecraft:overworld", granary) == 0,
				"no second insert");
			helper.assertTrue(entity instanceof Container chest
					&& NetherGranaryAccess.count(chest, Items.BREAD) == 16,
				"still sixteen");
			helper.succeed();
		} finally {
			// Test marks are global to NetherGranaryAccess, so they are cleared along with the
			// haul and the chest.
			NetherGranaryAccess.clearTestMarks();
			ledger.remove(id);
			level.setBlock(granary, Blocks.AIR.defaultBlockState(), 3);
		}
	}

	private static void granaryBelowAnchor(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos base = floor(helper);
		BlockPos granary = base.offset(6, 0, 4);
		// The anchor sits 22 blocks above, so the granary lies outside an
		// 8-block sphere around it.
		BlockPos anchor = base.offset(0, 22, 0);
		level.setBlock(granary, Blocks.CHEST.defaultBlockState(), 3);
		NetherGranaryAccess.markForTests(granary);
		CaravanLedger ledger = CaravanLedger.get(level);
		String id = ledger.schedule(CaravanLedger.Kind.SUPPLY, Factions.DEMONIC.toString(),
			Map.of("minecraft:bread", 16), shortSupply(base, anchor),
			"minecraft:overworld", anchor);
		try {
			// Squared distance from the granary at (6, 0, 4) to the anchor at (0, 22, 0) is 36 +
			// 484 + 16 = 536, which is above 8 squared (64).
			helper.assertTrue(granary.distSqr(anchor) > 64.0D,
				"the granary is outside the old 8-block sphere");
			helper.assertTrue(ledger.advanceUnwatched(id, 1_000_000L), "numbers arrive");
			// Stock is pending at the anchor, yet the flush must find the marked chest below it
			// and place all 16 bread there.
			helper.assertTrue(ledger.flush(level, "minecraft:overworld", anchor) == 16,
				"flushed into the granary below");
			BlockEntity entity = level.getBlockEntity(granary);
			helper.assertTrue(entity instanceof Container chest
					&& NetherGranaryAccess.count(chest, Items.BREAD) == 16,
				"the granary below holds the bread");
			helper.assertTrue(ledger.stockOf("minecraft:overworld", anchor, "minecraft:bread") == 0,
				"pending cleared");
			helper.succeed();
		} finally {
			NetherGranaryAccess.clearTestMarks();
			ledger.remove(id);
			level.setBlock(granary, Blocks.AIR.defaultBlockState(), 3);
		}
	}

	/**
	 * Returns the standing position 2, 2, 2 inside the test structure. An 8 by 8 stone pad is laid
	 * one block beneath it, with that position as its corner.
	 */
	private static BlockPos floor(GameTestHelper helper) {
		BlockPos origin = helper.absolutePos(new BlockPos(2, 2, 2));
		platform(helper.getLevel(), origin.below(), 8, Blocks.STONE.defaultBlockState());
		return origin;
	}

	/**
	 * Lays a size by size square that starts at origin and runs in +x and +z, so origin is a
	 * corner and not the centre. The five blocks above each floor block are cleared to air.
	 */
	private static void platform(ServerLevel level, BlockPos origin, int size, BlockState floor) {
		for (int dx = 0; dx < size; dx++) {
			for (int dz = 0; dz < size; dz++) {
				BlockPos below = origin.offset(dx, 0, dz);
				level.setBlock(below, floor, 3);
				for (int y = 1; y <= 5; y++) {
					level.setBlock(below.above(y), Blocks.AIR.defaultBlockState(), 3);
				}
			}
		}
	}

	/**
	 * Builds a frame 4 wide along x and 5 tall on the z plane of lower. The rim is obsidian and
	 * the inner 2 by 3 is filled with portal blocks.
	 */
	private static void portal(ServerLevel level, BlockPos lower) {
		BlockState frame = Blocks.OBSIDIAN.defaultBlockState();
		BlockState fire = Blocks.NETHER_PORTAL.defaultBlockState()
			.setValue(net.minecraft.world.level.block.NetherPortalBlock.AXIS,
				net.minecraft.core.Direction.Axis.Z);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 5; y++) {
				// A cell is rim when it sits in the first or last column or the first or last row.
				boolean rim = x == 0 || x == 3 || y == 0 || y == 4;
				level.setBlock(lower.offset(x, y, 0), rim ? frame : fire, 3);
			}
		}
	}

	/**
	 * One 4000-length overworld leg ending 80 blocks east of from. followedStays relies on this 80
	 * to get its 0.75 ratio.
	 */
	private static List<CaravanLedger.PlacedLeg> longOverworld(BlockPos from) {
		return List.of(new CaravanLedger.PlacedLeg("overworld", 4_000, "minecraft:overworld",
			from, "minecraft:overworld", from.offset(80, 0, 0)));
	}

	/**
	 * Three legs: a 2000-length road to a gate 30 blocks east, a zero-length portal leg into the
	 * nether at the granary position, and a 400-length nether leg going 20 blocks further east.
	 */
	private static List<CaravanLedger.PlacedLeg> longSupply(BlockPos from, BlockPos granary) {
		BlockPos portal = from.offset(30, 0, 0);
		return List.of(
			new CaravanLedger.PlacedLeg("overworld", 2_000, "minecraft:overworld", from,
				"minecraft:overworld", portal),
			new CaravanLedger.PlacedLeg("portal", 0, "minecraft:overworld", portal,
				"minecraft:the_nether", granary),
			new CaravanLedger.PlacedLeg("nether", 400, "minecraft:the_nether", granary,
				"minecraft:the_nether", granary.offset(20, 0, 0)));
	}

	/**
	 * Every leg stays in the overworld and the lengths are 1, 0 and 1, so a large unwatched
	 * advance completes the whole plan and lands the stock at granary.
	 */
	private static List<CaravanLedger.PlacedLeg> shortSupply(BlockPos portal, BlockPos granary) {
		return List.of(
			new CaravanLedger.PlacedLeg("overworld", 1, "minecraft:overworld", portal,
				"minecraft:overworld", portal.offset(1, 0, 0)),
			new CaravanLedger.PlacedLeg("portal", 0, "minecraft:overworld", portal.offset(1, 0, 0),
				"minecraft:overworld", granary),
			new CaravanLedger.PlacedLeg("nether", 1, "minecraft:overworld", granary,
				"minecraft:overworld", granary));
	}

	/**
	 * Counts the entities of one level that are tagged with the haul id. The tests use a result of
	 * zero to show a haul has no bodies.
	 */
	private static int tagged(ServerLevel level, String haulId) {
		int count = 0;
		for (Entity entity : level.getAllEntities()) {
			if (haulId.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts the haul's entities in the nether, or gives 0 if the server has no nether level.
	 */
	private static int netherCount(ServerLevel overworld, String haulId) {
		ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
		return nether == null ? 0 : tagged(nether, haulId);
	}

	/**
	 * AABB(origin) is a single block, and inflating it by 8 gives a box 17 blocks wide around
	 * origin. Stack counts of the matching items in that box are summed.
	 */
	private static int count(ServerLevel level, BlockPos origin, Item item) {
		int total = 0;
		for (var dropped : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
			new net.minecraft.world.phys.AABB(origin).inflate(8.0D))) {
			var stack = dropped.getItem();
			if (stack.is(item)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	private static void discardHaul(ServerLevel level, CaravanLedger ledger, String id) {
		List<Entity> doomed = new ArrayList<>();
		// Searches every level on the server, because a haul may have bodies on either side of a
		// gate. Entities are collected first so discarding does not change the lists being walked.
		for (ServerLevel candidate : level.getServer().getAllLevels()) {
			for (Entity entity : candidate.getAllEntities()) {
				if (id.equals(entity.getPersistentData().getStringOr("MurimCaravanHaul", ""))) {
					doomed.add(entity);
				}
			}
		}
		for (Entity entity : doomed) {
			if (entity instanceof Donkey carrier) {
				PortalTransit.clearCargo(carrier);
			}
			entity.discard();
		}
		// The ledger entry is removed only after the bodies are gone.
		ledger.remove(id);
	}
}
