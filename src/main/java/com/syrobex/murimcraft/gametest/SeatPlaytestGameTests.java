package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.CultSeat;
import com.syrobex.murimcraft.village.SettlementSpawns;
import com.syrobex.murimcraft.village.locate.TownLocator;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.WorldRoads;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.palace.PalaceStructure;
import com.syrobex.murimcraft.village.palace.SeatApproach;
import com.syrobex.murimcraft.world.NoiseHeights;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Game tests for settlement spawn refusal, bounded structure locating, and the
 * cult seat's valley, stair and roads on the real generator.
 */
final class SeatPlaytestGameTests {
	private SeatPlaytestGameTests() {}

	/** The seeds the seat fixture checks; the locate fixture uses the first. */
	static final long[] SEEDS = new long[]{2222190221714789172L, 20261003L};

	static void register() {
		CoreGameTests.test("cult_settlement_spawns_refused", 40, SeatPlaytestGameTests::spawns);
		CoreGameTests.test("locate_every_murimcraft_structure_returns_solo", 4_000,
				SeatPlaytestGameTests::locateCommands);
		// The searches run off the server thread and are waited on by wall
		// clock, so these fixtures run in a batch of their own.
		CoreGameTests.testOwnBatch("locate_bounded_every_structure_fixture", 20_000,
				SeatPlaytestGameTests::locateFixture);
		CoreGameTests.testOwnBatch("cult_seat_valley_stair_roads_fixture", 12_000,
				SeatPlaytestGameTests::seatFixture);
	}

	/**
	 * Inside a town, natural and patrol spawns are cancelled, while spawner and
	 * command spawns and animals still appear. A bandit camp is not a settlement.
	 */
	private static void spawns(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
		LevelChunk chunk = level.getChunkAt(at);
		// Restored afterwards so later tests don't see the added structure references.
		HashMap<Structure, LongSet> saved = new HashMap<>(chunk.getAllReferences());
		Structure town = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.getValue(CoreGameTests.id("demonic_town"));
		Structure bandits = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.getValue(CoreGameTests.id("bandit_camp"));
		helper.assertTrue(town != null && bandits != null, "structures registered");

		try {
			// post returns true when the spawn was cancelled, so assertFalse here means the zombie
			// is allowed to spawn.
			helper.assertFalse(post(level, at, EntityType.ZOMBIE, EntitySpawnReason.NATURAL),
					"a zombie spawns where no settlement reaches");

			// The reference key is the packed chunk coordinate; shifting the block X and Z right
			// by 4 turns them into chunk coordinates.
			chunk.addReferenceForStructure(bandits, ChunkPos.pack(at.getX() >> 4, at.getZ() >> 4));
			helper.assertFalse(post(level, at, EntityType.ZOMBIE, EntitySpawnReason.NATURAL),
					"a bandit camp is not a settlement");

			chunk.addReferenceForStructure(town, ChunkPos.pack(at.getX() >> 4, at.getZ() >> 4));
			// The town reference is added only after the bandit check, so the earlier refusal can
			// come only from the bandit camp reference.
			helper.assertTrue(SettlementSpawns.inside(level, at),
					"the chunk a town reaches is settlement ground");
			helper.assertTrue(post(level, at, EntityType.ZOMBIE, EntitySpawnReason.NATURAL),
					"no natural zombie inside a town");
			helper.assertTrue(post(level, at, EntityType.SKELETON, EntitySpawnReason.PATROL),
					"no patrol inside a town");

			helper.assertFalse(post(level, at, EntityType.ZOMBIE, EntitySpawnReason.SPAWNER),
					"a spawner still works (farms)");
			helper.assertFalse(post(level, at, EntityType.ZOMBIE, EntitySpawnReason.COMMAND),
					"a summoned zombie still appears");
			helper.assertFalse(post(level, at, EntityType.COW, EntitySpawnReason.NATURAL),
					"animals still spawn");
		} finally {
			// Runs even when an assertion throws, so the chunk never keeps the added town or
			// bandit references.
			chunk.setAllReferences(saved);
		}
		helper.succeed();
	}

	/**
	 * Builds the mob, posts a FinalizeSpawnEvent with the given reason and
	 * reports whether the event cancelled the spawn.
	 */
	private static boolean post(ServerLevel level, BlockPos at, EntityType<? extends Mob> type, EntitySpawnReason reason) {
		// The creation reason here is fixed; only the reason passed to the event is under test.
		Mob mob = type.create(level, EntitySpawnReason.COMMAND);
		mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
		FinalizeSpawnEvent ev = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(),
				level.getCurrentDifficultyAt(at), reason, null, null);
		NeoForge.EVENT_BUS.post(ev);
		// The mob was only needed for the event.
		mob.discard();
		return ev.isSpawnCancelled();
	}

	/**
	 * Issues the real "locate structure" command for every Murimcraft structure
	 * through the dispatcher and requires each call to return within a second.
	 */
	private static void locateCommands(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		CommandSourceStack source = helper.getLevel().getServer().createCommandSourceStack()
				.withEntity(player).withLevel(helper.getLevel()).withSuppressedOutput();
		CommandDispatcher<CommandSourceStack> dispatcher =
				helper.getLevel().getServer().getCommands().getDispatcher();

		// Every Murimcraft structure in the registry, rather than a list kept by hand.
		List<String> ids = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.listElementIds().map(k -> k.identifier())
				.filter(id -> id.getNamespace().equals("murimcraft"))
				.map(Object::toString).sorted().toList();
		// A floor rather than an exact count, so adding structures does not break the test.
		helper.assertTrue(ids.size() >= 15, "all Murimcraft structures listed: " + ids);

		// Each search is allowed to finish before the next command runs.
		int[] next = {0};
		long[] began = {0};
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// The previous command's search is still queued, so the next command waits for it to
			// finish.
			if (TownLocator.searching()) {
				CoreGameTests.yieldTick(helper.getLevel());
				// A search still running after 65 s fails the test.
				helper.assertTrue(System.nanoTime() - began[0] < 65_000_000_000L,
						ids.get(next[0] - 1) + " search outlived its deadline");
				CoreGameTests.later(helper, 1, poll[0]);
				return;
			}
			if (next[0] == ids.size()) {
				player.discard();
				helper.succeed();
				return;
			}
			String id = ids.get(next[0]++);
			long t = System.nanoTime();
			try {
				dispatcher.execute("locate structure " + id, source);
			} catch (Exception e) {
				Murimcraft.LOGGER.info("locate {} refused: {}", id, e.getMessage());
			}
			long ms = (System.nanoTime() - t) / 1_000_000;
			Murimcraft.LOGGER.info("MURIM_LOCATE command id={} return_ms={} queued={}",
					id, ms, TownLocator.searching());
			// The command itself must return fast; the search it queues is timed separately by the
			// poll.
			helper.assertTrue(ms < 1_000, "locate " + id
					+ " returned within a second (" + ms + " ms)");
			// The 65-second deadline counts from the moment the command has returned.
			began[0] = System.nanoTime();
			CoreGameTests.later(helper, 1, poll[0]);
		};
		poll[0].run();
	}

	/**
	 * Runs a search for every structure TownLocator handles from two origins,
	 * three at a time, and holds each step on the server thread under 50 ms.
	 */
	private static void locateFixture(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		long seed = SEEDS[0];
		ChunkGenerator gen = RoadGameTests.overworldGenerator(level);
		RandomState rs = RoadGameTests.overworldState(level, seed);
		ChunkGeneratorStructureState state = gen.createState(
				level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), rs, seed);
		Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);

		List<TownLocator.Search> queue = new ArrayList<>();
		List<String> names = new ArrayList<>();
		// Two origins, so each structure is searched from two different starting points.
		for (BlockPos origin : new BlockPos[]{new BlockPos(584, 100, -2600), new BlockPos(0, 100, 0)}) {
			registry.listElements().filter(e -> TownLocator.handles(e.key()))
					.sorted(Comparator.comparing(e -> e.key().identifier().toString()))
					.forEach(e -> {
						queue.add(new TownLocator.Search(e, Level.OVERWORLD, level.registryAccess(),
								gen, rs, state, level.getStructureManager(), seed, level, origin));
						names.add(e.key().identifier().getPath() + "@" + origin.getX() + "," + origin.getZ());
					});
		}

		int parallel = 3;
		// A zero in started marks a search that has not begun, which is why only started searches
		// are stepped.
		long[] started = new long[queue.size()]; // nanos; 0 = still queued
		String[] result = new String[queue.size()];
		int[] cursor = {0};
		Runnable[] tick = new Runnable[1];
		tick[0] = () -> {
			int running = 0;
			for (int i = 0; i < queue.size(); i++) {
				// Finished searches and searches that have not started are both skipped.
				if (result[i] != null || started[i] == 0) continue;
				TownLocator.Search s = queue.get(i);
				TownLocator.Status status = s.step();
				long ms = (System.nanoTime() - started[i]) / 1_000_000;
				// A search still running after this many milliseconds is cancelled.
				long LIMIT = 60_000L;
				// A search that is still running but over the limit is cancelled and recorded like
				// a finished one.
				if (status == TownLocator.Status.RUNNING && ms < LIMIT) {
					running++;
				} else {
					if (status == TownLocator.Status.RUNNING) s.cancel();
					result[i] = status + (s.predicted() != null ? " at " + s.predicted() : "")
							+ " ms=" + ms + " scanned=" + s.scanned() + " surveys=" + s.surveys()
							+ " work_ms=" + s.workNanos / 1_000_000
							+ " max_slice_ms=" + s.maxSliceNanos / 1_000_000;
					Murimcraft.LOGGER.info("MURIM_LOCATE fixture {} {}", names.get(i), result[i]);
					// The server-thread bound: each step must stay short.
					helper.assertTrue(s.maxSliceNanos < 50_000_000,
							names.get(i) + " held the server thread "
									+ s.maxSliceNanos / 1_000_000 + " ms in one step");
				}
			}
			// Frees slots for queued searches, so at most three run at once.
			while (running < parallel && cursor[0] < queue.size()) {
				started[cursor[0]++] = System.nanoTime();
				running++;
			}
			// Success only when nothing is running and the whole queue has started; otherwise the
			// check runs again next tick.
			if (running == 0 && cursor[0] == queue.size()) {
				helper.succeed();
			} else {
				// Yields so the server thread stays responsive while the searches run.
				CoreGameTests.yieldTick(level);
				CoreGameTests.later(helper, 1, tick[0]);
			}
		};
		tick[0].run();
	}

	/**
	 * Checks the cult seat for every seed: the river valley around it, the
	 * stair, and the roads that reach it.
	 */
	private static void seatFixture(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// Runs on the background executor and is polled once a tick.
		CompletableFuture<String> job =
				CompletableFuture.supplyAsync(() -> {
					StringBuilder failures = new StringBuilder();
					// Failures from every seed are gathered into one string, so a single run
					// reports all of them.
					for (long seed : SEEDS) checkSeat(level, seed, failures);
					return failures.toString();
				}, Util.backgroundExecutor());
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			if (!job.isDone()) {
				CoreGameTests.yieldTick(level);
				CoreGameTests.later(helper, 1, poll[0]);
				return;
			}
			String failures;
			try {
				failures = job.join();
			} catch (RuntimeException e) {
				Murimcraft.LOGGER.error("seat fixture threw", e);
				failures = "threw " + e;
			}
			helper.assertTrue(failures.isEmpty(), failures);
			helper.succeed();
		};
		// The first poll waits 20 ticks; after that it polls every tick.
		CoreGameTests.later(helper, 20, poll[0]);
	}

	private static void checkSeat(ServerLevel level, long seed, StringBuilder failures) {
		long began = System.nanoTime();
		NoiseBasedChunkGenerator gen = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
		RandomState rs = RoadGameTests.overworldState(level, seed);
		Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
		ChunkGeneratorStructureState state = gen.createState(sets, rs, seed);
		ChunkPos seat = CultSeat.find(state);
		int cx = seat.getMiddleBlockX(), cz = seat.getMiddleBlockZ();

		// Memo shared by every height probe below.
		ConcurrentHashMap<Long, Double> corners = new ConcurrentHashMap<>();
		// Each probe returns the ground height at index 0 and the water level at index 1; water
		// above ground means the spot is wet.
		BiFunction<Integer, Integer, int[]> at = (x, z) -> NoiseHeights.approx(gen, x, z, level, rs, corners);

		// --- The valley: a dry apron around the seat, then water, then land again.
		String tag = "seed " + seed + ": ";
		int wetBearings = 0;
		for (int k = 0; k < 24; k++) {
			double a = 2 * Math.PI * k / 24;
			// The apron is sampled 236 blocks out on each of the 24 bearings, one every 15
			// degrees.
			int[] apron = at.apply(cx + (int) Math.round(Math.cos(a) * 236),
					cz + (int) Math.round(Math.sin(a) * 236));
			if (apron[1] > apron[0] || apron[0] < 70)
				failures.append(tag + "apron wet or low at bearing " + k + " " + apron[0] + "; ");
			// Walk outward along the bearing to where water starts and land rises again.
			int water = -1, back = -1, deepest = 999;
			// The walk starts just past the apron and steps 3 blocks at a time out to 700.
			for (int d = 240; d <= 700; d += 3) {
				int[] s = at.apply(cx + (int) Math.round(Math.cos(a) * d),
						cz + (int) Math.round(Math.sin(a) * d));
				if (water < 0 && s[1] > s[0]) water = d;
				if (water > 0) deepest = Math.min(deepest, s[0]);
				// Land again means ground back at height 69 or above after water was found.
				if (water > 0 && back < 0 && s[0] >= 69) { back = d; break; }
			}
			if (water > 0 && back > 0) wetBearings++;
			Murimcraft.LOGGER.info("MURIM_SEAT valley seed={} bearing={} apron={} water_from={}"
					+ " land_again={} bed={}", seed, k, apron[0], water, back, deepest);
		}
		// At least 20 of the 24 bearings must cross water and reach land again, so up to 4 gaps
		// are allowed.
		if (wetBearings < 20)
			failures.append(tag + "river ring crossed on only " + wetBearings + "/24 bearings; ");

		// --- A fresh random state gives the same ground.
		RandomState rs2 = RoadGameTests.overworldState(level, seed);
		// The state is built for its side effects on rs2; the returned value is not used.
		gen.createState(sets, rs2, seed);
		ConcurrentHashMap<Long, Double> corners2 = new ConcurrentHashMap<>();
		for (int k = 0; k < 12; k++) {
			int x = cx + 37 * k - 200, z = cz - 31 * k + 150;
			// The check compares against a fresh memo, so a stale cache entry shows up as a
			// difference.
			if (at.apply(x, z)[0] != NoiseHeights.approx(gen, x, z, level, rs2, corners2)[0])
				failures.append(tag + "ground differs at " + x + "," + z + "; ");
		}

		// --- The stair: its rise, the forecourt ground, and how far it cuts or fills.
		PalaceLayout.Plan plan = PalaceStructure.planFor(seed, seat, gen, rs, level);
		// Example: floor 130 and foot 70 give a rise of 60, inside the allowed range of 54 to 108.
		int rise = plan.floor() - plan.foot();
		int courtZ = 228;
		int[] court = at.apply(plan.worldX(0, courtZ), plan.worldZ(0, courtZ));
		int worstCut = 0, worstFill = 0;
		// Samples every third step of the stair, at local offsets 72 to 219 along the centre line.
		for (int t = 0; t < 148; t += 3) {
			// The tops are stored doubled, so halving gives the block height.
			int deck = plan.tops()[t] / 2; // the stair's level along its centre line
			int[] g = at.apply(plan.worldX(0, 72 + t), plan.worldZ(0, 72 + t));
			// A positive cut means the ground is above the stair deck; a positive fill means the
			// deck is above the ground.
			worstCut = Math.max(worstCut, g[0] - deck);
			worstFill = Math.max(worstFill, deck - g[0]);
		}
		Murimcraft.LOGGER.info("MURIM_SEAT stair seed={} centre={},{} rot={} floor={} foot={}"
				+ " rise={} court_ground={} worst_cut={} worst_fill={}", seed,
				plan.centreX(), plan.centreZ(), plan.rotation(), plan.floor(), plan.foot(),
				rise, court[0], worstCut, worstFill);
		if (rise < 54 || rise > 108)
			failures.append(tag + "stair rise " + rise + "; ");
		// The forecourt has to be dry and within 4 blocks of the stair foot.
		if (court[1] > court[0] || Math.abs(court[0] - plan.foot()) > 4)
			failures.append(tag + "forecourt at " + plan.foot() + " over ground " + court[0] + "; ");
		if (worstCut > 40)
			failures.append(tag + "stair buried " + worstCut + " blocks (cutting reaches 48); ");
		if (worstFill > 40)
			failures.append(tag + "stair " + worstFill + " blocks over the ground; ");

		// --- The roads: none inside the palace, and seat roads end near the stair foot.
		WorldRoads.Inputs inputs = new WorldRoads.Inputs(level.registryAccess(), gen, rs, state,
				level.getStructureManager(), seed, level, Level.OVERWORLD);
		NativeRoads.Context ctx = NativeRoads.context(inputs);
		SeatApproach approach = NativeRoads.approach(ctx);
		// Without an approach none of the road checks can run, so this seed stops here.
		if (approach == null) { failures.append(tag + "no palace approach; "); return; }
		if (approach.inside(approach.portX(), approach.portZ(), 0))
			failures.append(tag + "port inside the palace; ");

		int seatRoads = 0;
		for (WorldRoads.Road road : NativeRoads.cultLinks(ctx)) {
			WorldRoads.Planned planned = NativeRoads.planAvoidingSeat(ctx, road);
			boolean seatEnd = road.a.kind() == WorldRoads.Kind.SEAT
					|| road.b.kind() == WorldRoads.Kind.SEAT;
			int inside = 0;
			// Every planned cell of every road is checked, not only roads that end at the seat.
			for (var cells : planned.byChunk().values())
				for (var c : cells) if (approach.inside(c.x(), c.z(), 0)) inside++;
			if (inside > 0)
				failures.append(tag + "road " + road.id + " has " + inside + " cells inside the palace; ");

			// Only roads with a seat end have to reach the stair foot; either end of the centre
			// line may be the one at the port.
			if (seatEnd && !planned.centre().isEmpty()) {
				seatRoads++;
				BlockPos first = planned.centre().getFirst(), last = planned.centre().getLast();
				double near = Math.min(
						Math.hypot(first.getX() - approach.portX(), first.getZ() - approach.portZ()),
						Math.hypot(last.getX() - approach.portX(), last.getZ() - approach.portZ()));
				// Example: ending 10 blocks along X and 12 along Z from the port gives about 15.6,
				// within the 16-block limit.
				if (near > 16.0)
					failures.append(tag + "seat road " + road.id + " ends " + (int) near + " from the stair foot; ");
				Murimcraft.LOGGER.info("MURIM_SEAT road seed={} id={} {}->{} cells={} end_to_port={}",
						seed, road.id, road.a.kind(), road.b.kind(),
						planned.byChunk().values().stream().mapToInt(List::size).sum(), (int) near);
			}
		}
		Murimcraft.LOGGER.info("MURIM_SEAT done seed={} seat_roads={} ms={}", seed, seatRoads,
				(System.nanoTime() - began) / 1_000_000);
	}

}
