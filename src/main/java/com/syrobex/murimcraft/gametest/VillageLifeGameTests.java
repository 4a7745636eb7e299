/*
 * Acceptance tests for village labour, trade stock, daily schedule, save and reload, drinks,
 * barrel brewing and mixed combat. Each scenario builds its own fixture in the test level, calls
 * the VillageWork, SectVillager, SectRoutineGoal and event-bus entry points directly, and asserts
 * only on visible results such as inventory counts, block states, offer uses and damage sources.
 * The restock scenario is the only one that changes state outside its fixture: it moves the
 * server's overworld clock and restores it in a finally block, so the other scenarios are not
 * affected.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.alchemy.BarrelBrewing;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.TeaCrop;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectRoutineGoal;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.VillageWork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.TriState;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Observable acceptance tests for labour, trade, schedule, persistence, and mixed combat. */
final class VillageLifeGameTests {
	/**
	 * Registers the meal scenarios first, then each village scenario under its test name, with its
	 * numeric settings and its method reference.
	 */
	static void register() {
		MealGameTests.register();
		CoreGameTests.test("village_trade_catalog_complete", 40, VillageLifeGameTests::catalog);
		CoreGameTests.test("village_production_conserves_stock", 40, VillageLifeGameTests::production);
		CoreGameTests.test("village_harvest_replants", 40, VillageLifeGameTests::harvest);
		CoreGameTests.test("village_harvest_uses_actual_crop_capacity", 40, VillageLifeGameTests::cropCapacity);
		CoreGameTests.test("village_workshop_depot_rotation", 40, 64, VillageLifeGameTests::depotRotation);
		CoreGameTests.test("village_miner_uses_actual_ore_capacity", 40, VillageLifeGameTests::oreCapacity);
		CoreGameTests.test("village_profession_stock_limits", 40, VillageLifeGameTests::shop);
		CoreGameTests.test("village_daily_schedule", 40, VillageLifeGameTests::schedule);
		CoreGameTests.test("village_restock_survives_reload", 40, VillageLifeGameTests::restock);
		CoreGameTests.test("village_tea_and_ale", 40, VillageLifeGameTests::drinks);
		CoreGameTests.test("village_brewing_batch", 40, VillageLifeGameTests::brewing);
		CoreGameTests.test("village_martial_artist_protects_allies", 120, 64, VillageLifeGameTests::martial);
	}

	private static void catalog(GameTestHelper h) {
		// Sects are passed as bare paths and then qualified under the murimcraft namespace, so a
		// misspelled name would produce an unknown sect rather than a compile error.
		for (String sect : new String[]{"heavenly_demon", "green_forest", "mount_hua"}) {
			SectVillager v = MurimVillages.VILLAGER.get().create(h.getLevel(), EntitySpawnReason.COMMAND);
			v.setSect(Identifier.fromNamespaceAndPath("murimcraft", sect));
			// Per the message, there are four ordinary goods plus one manual where the sect is
			// eligible, which gives five offers; green_forest is expected to have no eligible
			// manual.
			h.assertTrue(v.getOffers().size() == (sect.equals("green_forest") ? 4 : 5),
					"all four ordinary goods and eligible manual exist: " + sect);
			for (MerchantOffer offer : v.getOffers()) h.assertFalse(offer.getResult().isEmpty(), "no empty trade");
		}
		// A registry entry that failed to resolve would show up as air, so this comparison catches
		// tea leaves or spirit grass that never got registered.
		h.assertTrue(TeaCrop.LEAVES.get() != Items.AIR && AlchemyItems.SPIRIT_GRASS.get() != Items.AIR,
				"tea and missing herbs registered");
		h.succeed();
	}

	/**
	 * Worked trace: six wheat, converted at three wheat for two flour, leaves three wheat in slot
	 * 0 and two flour in slot 1.
	 */
	private static void production(GameTestHelper h) {
		SimpleContainer c = new SimpleContainer(2);
		c.setItem(0, new ItemStack(Items.WHEAT, 6));
		h.assertTrue(VillageWork.convert(c, Items.WHEAT, 3, AlchemyItems.FLOUR.get(), 2), "milling succeeds");
		h.assertTrue(c.countItem(Items.WHEAT) == 3 && c.countItem(AlchemyItems.FLOUR.get()) == 2, "conserved inputs and exact output");
		// This overwrites the flour in slot 1 with a full stone stack. Slot 0 still holds wheat,
		// so no slot can take flour, and the next conversion has to fail before it takes any
		// wheat.
		c.setItem(1, new ItemStack(Items.STONE, 64));
		h.assertFalse(VillageWork.convert(c, Items.WHEAT, 2, AlchemyItems.FLOUR.get(), 2), "full output rejects atomically");
		h.assertTrue(c.countItem(Items.WHEAT) == 3, "failed work does not consume inputs");
		// No iron ingots exist in the container, so the conversion has nothing to draw from.
		h.assertFalse(VillageWork.convert(c, Items.IRON_INGOT, 3, Items.IRON_PICKAXE, 1), "no production without input");
		h.succeed();
	}

	private static void harvest(GameTestHelper h) {
		SectVillager v = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(1.5, 1, 1.5));
		v.setProfession(VillageProfession.FARMER);
		// Turning AI off stops the villager's own goals from moving it or harvesting before the
		// test calls VillageWork directly.
		v.setNoAi(true);
		BlockPos p = h.absolutePos(new BlockPos(2, 1, 1));
		// Farmland goes under the crop first so that the wheat placed above is supported. Flag 3
		// sends a block update and notifies clients.
		h.getLevel().setBlock(p.below(), Blocks.FARMLAND.defaultBlockState(), 3);
		// Age 7 is fully grown wheat. The asserts then expect exactly one wheat, age reset to 0,
		// and a second harvest of the now-immature crop refused.
		h.getLevel().setBlock(p, Blocks.WHEAT.getStateForAge(7), 3);
		h.assertTrue(VillageWork.harvest(v, p), "mature wheat harvested");
		h.assertTrue(v.getInventory().countItem(Items.WHEAT) == 1, "harvest enters persistent inventory");
		h.assertTrue(h.getLevel().getBlockState(p).getValue(CropBlock.AGE) == 0, "field replanted");
		h.assertFalse(VillageWork.harvest(v, p), "immature plants cannot duplicate produce");
		h.succeed();
	}

	/**
	 * The first blacksmith offer is read as the pickaxe sale. The same offer object is kept across
	 * each refreshStock call, so the asserts show that refreshing updates that offer in place.
	 */
	private static void shop(GameTestHelper h) {
		SectVillager v = MurimVillages.VILLAGER.get().create(h.getLevel(), EntitySpawnReason.COMMAND);
		v.setProfession(VillageProfession.BLACKSMITH);
		v.refreshStock();
		MerchantOffer sell = v.getOffers().get(0);
		h.assertTrue(sell.isOutOfStock(), "empty smith cannot sell conjured tools");
		v.getInventory().addItem(new ItemStack(Items.IRON_PICKAXE));
		v.refreshStock();
		// Remaining uses (max minus used) has to equal the one pickaxe in inventory, so stock
		// comes from physical items rather than a fixed quota.
		h.assertTrue(sell.getMaxUses() - sell.getUses() == 1, "one stocked pickaxe permits exactly one purchase");
		v.notifyTrade(sell);
		h.assertTrue(v.getInventory().countItem(Items.IRON_PICKAXE) == 0 && sell.isOutOfStock(),
				"trade consumes physical stock");
		h.succeed();
	}

	private static void cropCapacity(GameTestHelper h) {
		SectVillager v = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(1.5, 1, 1.5));
		v.setNoAi(true);
		// Every slot is filled with full stone stacks, and then slot 0 is replaced with 63
		// potatoes. This leaves room for exactly one potato and none for any other item.
		for (int slot = 0; slot < v.getInventory().getContainerSize(); slot++)
			v.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
		v.getInventory().setItem(0, new ItemStack(Items.POTATO, 63));
		BlockState potatoes = Blocks.POTATOES.getStateForAge(7);
		h.assertFalse(v.getInventory().canAddItem(new ItemStack(Items.WHEAT)), "fixture has no wheat capacity");
		// Capacity is checked against the crop's real produce (potato) rather than a generic wheat
		// output, which the previous assert shows would not fit.
		h.assertTrue(VillageWork.canHarvest(v, potatoes), "partially filled potato stack permits potato work");
		BlockPos p = h.absolutePos(new BlockPos(2, 1, 1));
		h.getLevel().setBlock(p.below(), Blocks.FARMLAND.defaultBlockState(), 3);
		h.getLevel().setBlock(p, potatoes, 3);
		h.assertTrue(VillageWork.harvest(v, p), "actual crop fits despite no wheat space");
		h.assertTrue(v.getInventory().countItem(Items.POTATO) == 64, "exactly one potato harvested");
		h.assertFalse(VillageWork.canHarvest(v, potatoes), "full actual output stops harvest");
		v.getInventory().clearContent();
		// The torchflower crop stands in as an unsupported crop at its maximum age. Harvest must
		// refuse it, leave the block exactly as it was, and add nothing to the emptied inventory.
		CropBlock flower = Blocks.TORCHFLOWER_CROP;
		BlockState unsupported = flower.getStateForAge(flower.getMaxAge());
		h.getLevel().setBlock(p, unsupported, 3);
		h.assertFalse(VillageWork.harvest(v, p), "unsupported crops cannot become wheat");
		h.assertTrue(h.getLevel().getBlockState(p).equals(unsupported), "unsupported crop remains untouched");
		h.assertTrue(v.getInventory().isEmpty(), "no invented produce");
		h.succeed();
	}

	/**
	 * A merchant's stock depot is only the intended barrel beside its station.
	 * For every rotation of the workshop, work, deposit, and shop collection must
	 * use that same barrel and leave the other one untouched.
	 */
	private static void depotRotation(GameTestHelper h) {
		// Each of the four rotations gets its own fixture 16 blocks further along x (x = 6, 22,
		// 38, 54), so the barrels of one rotation never sit near another rotation's station.
		int index = 0;
		for (Rotation rotation : Rotation.values()) {
			BlockPos station = h.absolutePos(new BlockPos(6 + index++ * 16, 1, 6));
			// The intended barrel is offset three blocks from the station and the other barrel
			// four blocks, both rotated the same way, so the intended one is always the nearer of
			// the two.
			BlockPos intended = station.offset(new BlockPos(0, 0, 3).rotate(rotation));
			BlockPos other = station.offset(new BlockPos(4, 0, 0).rotate(rotation));
			h.getLevel().setBlock(station, Blocks.FLOWER_POT.defaultBlockState(), 3);
			h.getLevel().setBlock(intended, Blocks.BARREL.defaultBlockState(), 3);
			h.getLevel().setBlock(other, Blocks.BARREL.defaultBlockState(), 3);
			Container store = (Container) h.getLevel().getBlockEntity(intended);
			Container adjacent = (Container) h.getLevel().getBlockEntity(other);
			store.setItem(0, new ItemStack(TeaCrop.LEAVES.get(), 8));
			adjacent.setItem(0, new ItemStack(Items.WHEAT, 16));

			// The worker is created but never added to the level, so it does not tick. snapTo only
			// gives it a position at the station.
			SectVillager worker = MurimVillages.VILLAGER.get().create(h.getLevel(), EntitySpawnReason.COMMAND);
			worker.setProfession(VillageProfession.HERBALIST);
			worker.snapTo(station.getCenter());
			worker.getInventory().addItem(new ItemStack(TeaCrop.LEAVES.get(), 4));
			h.assertTrue(intended.equals(VillageWork.depotAt(h.getLevel(), station)),
					"nearest assigned workshop stock at " + rotation);
			VillageWork.deposit(worker, station);
			// The depot starts with 8 leaves and the worker deposits its 4, so the intended barrel
			// must now hold 12 while the other keeps its 16 wheat.
			h.assertTrue(store.getItem(0).getCount() == 12, "deposit reaches intended depot at " + rotation);
			h.assertTrue(VillageWork.work(worker, station), "herbalist consumes its supplied leaves at " + rotation);
			VillageWork.collectShopStock(worker, station);
			h.assertTrue(worker.getInventory().countItem(AlchemyItems.DRIED_TEA.get()) == 2,
					"shop collects newly produced tea at " + rotation);
			// After work and shop collection the depot slot is back at 8, and the worker holds 2
			// dried tea. The other barrel's wheat stays at 16 for every rotation.
			h.assertTrue(store.getItem(0).getCount() == 8 && adjacent.getItem(0).getCount() == 16,
					"only intended stock changes at " + rotation);
		}
		h.succeed();
	}

	/**
	 * Mining obeys capacity of the actual finite drop. Non-matching cargo space
	 * must neither authorize nor consume an exposed ore.
	 */
	private static void oreCapacity(GameTestHelper h) {
		SectVillager worker = MurimVillages.VILLAGER.get().create(h.getLevel(), EntitySpawnReason.COMMAND);
		worker.setProfession(VillageProfession.MINER);
		// The same capacity fixture as the crop test is used: full stone everywhere, then 63 coal
		// in slot 0, so the inventory can take exactly one coal and no raw iron.
		for (int i = 0; i < worker.getInventory().getContainerSize(); i++)
			worker.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
		worker.getInventory().setItem(0, new ItemStack(Items.COAL, 63));
		BlockPos ore = h.absolutePos(new BlockPos(2, 1, 2));
		h.getLevel().setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);
		// Air is placed above the ore so that it is exposed, which the messages treat as needed
		// for extraction.
		h.getLevel().setBlock(ore.above(), Blocks.AIR.defaultBlockState(), 3);
		h.assertFalse(worker.getInventory().canAddItem(new ItemStack(Items.RAW_IRON)), "fixture cannot carry iron");
		h.assertTrue(VillageWork.canMine(worker, ore), "coal work uses coal capacity");
		h.assertTrue(VillageWork.mine(worker, ore), "exposed coal can be extracted");
		h.assertTrue(worker.getInventory().countItem(Items.COAL) == 64 && h.getLevel().getBlockState(ore).isAir(),
				"one finite ore became one carried coal");
		// Putting the ore back with a full coal stack shows that mining is refused without
		// capacity, and that the refusal does not destroy the block.
		h.getLevel().setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);
		h.assertFalse(VillageWork.canMine(worker, ore), "full cargo stops further mining");
		h.assertFalse(VillageWork.mine(worker, ore), "full miner leaves the next ore intact");
		h.assertTrue(h.getLevel().getBlockState(ore).is(Blocks.COAL_ORE), "no lost world resource");
		h.succeed();
	}

	private static void restock(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		Holder.Reference<WorldClock> clock = level.registryAccess()
				.get(WorldClocks.OVERWORLD).orElseThrow();
		// The current clock time is saved here so the finally block can restore it whatever
		// assertion fails in between.
		long original = level.getOverworldClockTime();
		try {
			// Tick 2000 is the start of phase 1 according to the schedule test's day boundaries.
			level.getServer().clockManager().setTotalTicks(clock, 2000L);
			SectVillager v = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
			MerchantOffer offer = v.getOffers().get(0);
			// The offer is forced out of stock so that any refill shows up as the offer being
			// usable again.
			offer.setToOutOfStock();
			h.assertTrue(v.restockAtWork() && !offer.isOutOfStock(), "morning work replenishes merchant");
			offer.setToOutOfStock();
			h.assertFalse(v.restockAtWork(), "same shift cannot repeat refill");
			// Save and reload go through a real entity tag round trip with LOAD as the spawn
			// reason, so whatever restockAtWork uses to record the finished shift has to be in the
			// saved data.
			TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
			v.save(out);
			SectVillager loaded = (SectVillager) EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
					level.registryAccess(), out.buildResult()), level, EntitySpawnReason.LOAD).orElseThrow();
			h.assertFalse(loaded.restockAtWork(), "reload cannot reset work shift");
			// Tick 6000 has to allow a second refill for the reloaded villager. Winding the clock
			// back to 2000 afterwards must not open a third one.
			level.getServer().clockManager().setTotalTicks(clock, 6000L);
			h.assertTrue(loaded.restockAtWork() && !loaded.getOffers().get(0).isOutOfStock(), "second daily shift replenishes");
			loaded.getOffers().get(0).setToOutOfStock();
			level.getServer().clockManager().setTotalTicks(clock, 2000L);
			h.assertFalse(loaded.restockAtWork(), "clock rollback cannot replenish again");
		} finally {
			level.getServer().clockManager().setTotalTicks(clock, original);
		}
		h.succeed();
	}

	private static void drinks(GameTestHelper h) {
		SectVillager v = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(1.5, 1, 1.5));
		v.setNoAi(true);
		// finishUsingItem is called directly with the villager as consumer, which runs the drink's
		// effects without any use animation. Two ales are needed before slowness appears.
		AlchemyItems.CULTIVATION_TEA.get().finishUsingItem(new ItemStack(AlchemyItems.CULTIVATION_TEA.get()), h.getLevel(), v);
		h.assertTrue(v.hasEffect(MurimEffects.TEA_FOCUS), "served tea grants cultivation focus");
		AlchemyItems.DEMONIC_ALE.get().finishUsingItem(new ItemStack(AlchemyItems.DEMONIC_ALE.get()), h.getLevel(), v);
		AlchemyItems.DEMONIC_ALE.get().finishUsingItem(new ItemStack(AlchemyItems.DEMONIC_ALE.get()), h.getLevel(), v);
		h.assertTrue(v.hasEffect(MobEffects.SLOWNESS), "repeat drinks accumulate intoxication");
		h.succeed();
	}

	private static void brewing(GameTestHelper h) {
		ServerPlayer player = h.makeMockServerPlayerInLevel();
		// Turning off instant build makes item use actually shrink the held stacks, so the count
		// assertions mean something.
		player.getAbilities().instabuild = false;
		BlockPos p = h.absolutePos(new BlockPos(3, 1, 3));
		h.getLevel().setBlock(p, Blocks.BARREL.defaultBlockState(), 3);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AlchemyItems.GRAIN_MASH.get(), 2));
		BlockHitResult hit = new BlockHitResult(p.getCenter(), Direction.UP, p, false);
		PlayerInteractEvent.RightClickBlock denied = new PlayerInteractEvent.RightClickBlock(player,
				InteractionHand.MAIN_HAND, p, hit);
		// Events are posted straight to the NeoForge bus. The first one has block use denied, and
		// the brewing handler must then leave both mash items in hand.
		denied.setUseBlock(TriState.FALSE);
		NeoForge.EVENT_BUS.post(denied);
		h.assertTrue(player.getMainHandItem().getCount() == 2, "denied barrel interaction does not consume ingredients");
		PlayerInteractEvent.RightClickBlock event1 = new PlayerInteractEvent.RightClickBlock(player,
				InteractionHand.MAIN_HAND, p, hit);
		NeoForge.EVENT_BUS.post(event1);
		// An accepted start both cancels the event and takes exactly one of the two mash.
		h.assertTrue(event1.isCanceled() && player.getMainHandItem().getCount() == 1,
				"one mash starts one barrel batch");
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, p, hit));
		h.assertTrue(player.getMainHandItem().getCount() == 1, "occupied barrel does not consume a second mash");
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, p, hit));
		h.assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE),
				"cannot bottle before fermentation finishes");
		BarrelBlockEntity barrel = (BarrelBlockEntity) h.getLevel().getBlockEntity(p);
		// The test checks this in the same tick as the start, so readyAt must be exactly one
		// 24000-tick day ahead.
		h.assertTrue(barrel.getData(BarrelBrewing.BATCH).readyAt() == h.getLevel().getGameTime() + 24000L,
				"one-day batch duration");
		// The batch is replaced with one that is ready now and holds 4 servings. Four clicks with
		// four bottles then have to use every serving and yield exactly four ales.
		barrel.setData(BarrelBrewing.BATCH, new BarrelBrewing.Batch(h.getLevel().getGameTime(), 4));
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE, 4));
		for (int i = 0; i < 4; i++)
			NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, p, hit));
		h.assertTrue(barrel.getData(BarrelBrewing.BATCH).servings() == 0,
				"exactly four servings exhaust a batch");
		h.assertTrue(player.getInventory().countItem(AlchemyItems.DEMONIC_ALE.get()) == 4,
				"four bottles filled without duplication");
		CombatGameTests.done(h, player);
	}

	private static void martial(GameTestHelper h) {
		// A 13 by 6 stone floor runs under the whole corridor, so every combatant stands on solid
		// ground.
		for (int x = 0; x <= 12; x++)
			for (int z = 0; z <= 5; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		SectVillager artist = MurimVillages.WARRIOR.get().create(h.getLevel(), EntitySpawnReason.COMMAND);
		artist.setProfession(VillageProfession.MARTIAL_ARTIST);
		artist.snapTo(h.absoluteVec(new Vec3(2.5, 1, 2.5)));
		h.getLevel().addFreshEntity(artist);
		// Isolate the contract under test: this combatant may learn and select
		// techniques freely, but its movement cannot cross the fixture into its ally.
		artist.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
		// The ally stands at x 4.5, between the artist at 2.5 and the zombie at 9, so it is right
		// in the strike path.
		SectVillager ally = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(4.5, 1, 2.5));
		ally.setNoAi(true);
		Zombie enemy = h.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(9, 1, 2));
		// The helmet keeps the zombie from burning in daylight, and no gravity keeps it in place,
		// so sunlight or falling cannot account for its lost health.
		enemy.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
		enemy.setNoGravity(true);
		enemy.setInvulnerable(false);
		artist.setTarget(enemy);
		float allyHealth = ally.getHealth(), enemyHealth = enemy.getHealth();
		h.assertTrue(artist.isAlliedTo(ally), "sect residents are allies for technique targeting");
		// succeedWhen re-runs these checks on later ticks until they all pass together or the test
		// runs out of time.
		h.succeedWhen(() -> {
			h.assertTrue(MurimAttachments.get(artist).knows(Identifier.fromNamespaceAndPath("murimcraft", "demonic_shadow_fang")),
					"martial artist learns its sect arts");
			h.assertTrue(enemy.getHealth() < enemyHealth || !enemy.isAlive(), "stationary artist strikes distant enemy with qi art");
			DamageSource damage = enemy.getLastDamageSource();
			h.assertTrue(damage != null && damage.is(CombatDamage.TECHNIQUE) && damage.getEntity() == artist,
					"damage is this artist's qi technique, not melee or sunlight");
			h.assertTrue(ally.getHealth() == allyHealth, "sect ally in the strike corridor is unharmed");
		});
	}

	private static void schedule(GameTestHelper h) {
		// The day boundaries are phase 0 from tick 0, phase 1 from 2000, phase 2 from 10000 and
		// phase 3 from 13000.
		h.assertTrue(SectRoutineGoal.phase(0L) == 0 && SectRoutineGoal.phase(2000L) == 1
				&& SectRoutineGoal.phase(10000L) == 2 && SectRoutineGoal.phase(13000L) == 3, "day boundaries");
		// Tick 37000 is one 24000-tick day past 13000, so it must land in phase 3 again.
		h.assertTrue(SectRoutineGoal.phase(37000L) == 3, "schedule wraps daily");
		h.succeed();
	}
}
