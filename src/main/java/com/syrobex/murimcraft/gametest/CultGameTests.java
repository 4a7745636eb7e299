/*
 * Registers and implements game tests for the Divine Cult's portals, Nether twin placement, realm
 * floors, fire immunity and seat roster. The round-trip test first generates two Overworld village
 * starts and one Nether twin start. PortalPlace then places each start's centre piece chunk by
 * chunk, spread over ticks, and records the portal blocks it finds as a GateFixture. Its travel
 * step then walks two mock players through the gates and back. PortalPlace's fields carry its
 * progress from tick to tick, and every exit path, whether success, failure or timeout, must call
 * release to drop the chunks it holds. The other tests are mostly single-tick and build their
 * entities with the cult, add and expect helpers.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultHierarchy;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.TwinPlacement;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the Divine Cult: the portal gates between its Overworld villages and the Nether
 * twin, the twin placement, the realm floors of its people, the seat's roster and fire immunity.
 */
final class CultGameTests {
	private CultGameTests() {
	}

	/**
	 * Of the seven tests, only the two portal tests go through testOwnBatch; the fire test alone
	 * passes an extra argument (3) before its body.
	 */
	static void register() {
		CoreGameTests.testOwnBatch("cult_portal_round_trip", 2500, CultGameTests::roundTrip);
		CoreGameTests.testOwnBatch("cult_portal_count", 200, CultGameTests::portals);
		CoreGameTests.test("cult_twin_mapping", 40, CultGameTests::twins);
		CoreGameTests.test("cult_twin_under_roof", 100, CultGameTests::roof);
		CoreGameTests.test("cult_realm_floors", 40, CultGameTests::floors);
		CoreGameTests.test("cult_seat_roles", 40, CultGameTests::seatRoles);
		CoreGameTests.test("cult_nether_fire_immunity", 120, 3, CultGameTests::fire);
	}

	/**
	 * The three starts must stay in this order: the first two Overworld villages, then the Nether
	 * twin. Travel reads them back by index 0, 1 and 2.
	 */
	private static void roundTrip(GameTestHelper helper) {
		ServerLevel overworld = helper.getLevel();
		ServerLevel nether = overworld.getServer().getLevel(Level.NETHER);
		helper.assertTrue(nether != null, "the test server has a Nether");
		// Two Overworld village starts and the shared Nether twin are generated off the tick, then
		// placed and travelled through.
		OffTick.compute(helper, () -> List.of(
				generateCentre(overworld, "demonic_village", new ChunkPos(26250, 625)),
				generateCentre(overworld, "demonic_village", new ChunkPos(26278, 625)),
				generateCentre(nether, "demonic_nether_village", new ChunkPos(3281, 78))),
				starts -> new PortalPlace(helper, overworld, nether, starts).step());
	}

	/**
	 * Bundles everything PortalPlace needs from one generated start: the level to place into, the
	 * structure holder for chunk references, and the start chunk whose packed position each
	 * covered chunk references.
	 */
	private record CentreStart(String name, ServerLevel level, Holder.Reference<Structure> structure,
			ChunkPos at, StructureStart start) {
	}

	/** Generates the start of the named structure at the given chunk without placing it. */
	private static CentreStart generateCentre(ServerLevel level, String name, ChunkPos at) {
		// lookupOrThrow and getOrThrow make a missing structure registration fail the test at
		// once, instead of passing null onward.
		var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.getOrThrow(ResourceKey.create(Registries.STRUCTURE, id(name)));
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		// Reference count 0 and a biome predicate that accepts every biome mean this start does
		// not depend on the terrain's biomes at that chunk. The start is only computed here; no
		// blocks are placed until PortalPlace runs.
		StructureStart start = structure.value().generate(structure, level.dimension(),
				level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
				level.getStructureManager(), level.getSeed(), at, 0, level, b -> true);
		return new CentreStart(name, level, structure, at, start);
	}

	/**
	 * Places each start's centre piece chunk by chunk, spread over ticks within a time budget, and
	 * then runs the portal trip. The random is pinned per slice, so placement does not depend on
	 * which ticks the slices ran on.
	 */
	private static final class PortalPlace {
		/**
		 * All of these fields live across ticks, because step reschedules itself and must resume
		 * exactly where the previous slice stopped.
		 */
		private final GameTestHelper helper;
		private final ServerLevel overworld;
		private final ServerLevel nether;
		private final List<CentreStart> starts;
		/**
		 * The chunks covered by the current centre's box; emptied after each centre so the next
		 * one recomputes its own list.
		 */
		private final List<ChunkPos> chunks = new ArrayList<>();
		/**
		 * Every chunk passed to OffTick.hold during this run, so release can drop them all on any
		 * exit path. Because the set deduplicates, a chunk shared by two starts is held only once.
		 */
		private final Set<ChunkPos> held = new HashSet<>();
		/**
		 * A one-element array so noteSlice receives the same array on every slice; travel logs its
		 * value after placement ends.
		 */
		private final long[] maxMs = {0L};
		private OffTick.RandomPin pin;
		/**
		 * index selects the start being placed and cursor the next chunk of its list; together
		 * they form the resume point.
		 */
		private int index;
		private int cursor;
		private final List<GateFixture> placed = new ArrayList<>();

		PortalPlace(GameTestHelper helper, ServerLevel overworld, ServerLevel nether, List<CentreStart> starts) {
			this.helper = helper;
			this.overworld = overworld;
			this.nether = nether;
			this.starts = starts;
		}

		/**
		 * Each call handles at most one centre. Reaching the end of a centre always defers the
		 * next centre to the following tick, so the three centres need at least three ticks.
		 */
		void step() {
			long began = System.nanoTime();
			if (pin == null) {
				pin = new OffTick.RandomPin(overworld.getRandom());
			}
			// Restoring the pin before any placement, and marking it before each reschedule, keeps
			// the level random the same at each slice boundary whatever ran on the server in
			// between.
			pin.restore();
			// 20,000,000 ns is a 20 ms budget per slice, measured from the start of this call.
			long deadline = began + 20000000L;
			try {
				if (index >= starts.size()) {
					return;
				}
				CentreStart current = starts.get(index);
				helper.assertTrue(current.start.isValid(), current.name + " generates a portal fixture");
				// An empty list means this centre has not started yet. On a resumed slice the list
				// is kept and cursor continues from where it stopped.
				if (chunks.isEmpty()) {
					// The chunks covered by the centre piece's bounding box.
					var centre = (PoolElementStructurePiece) current.start.getPieces().get(0);
					var box = centre.getBoundingBox();
					ChunkPos.rangeClosed(ChunkPos.containing(new BlockPos(box.minX(), 0, box.minZ())),
							ChunkPos.containing(new BlockPos(box.maxX(), 0, box.maxZ())))
							.forEach(chunks::add);
					cursor = 0;
				}
				// Fetched again because the variable above is scoped to the if block; both refer
				// to the same piece.
				var centre = (PoolElementStructurePiece) current.start.getPieces().get(0);
				ChunkGenerator generator = current.level.getChunkSource().getGenerator();
				while (cursor < chunks.size()) {
					// The cursor > 0 condition makes the slice that starts a centre always place
					// at least its first chunk, even if building the chunk list used up the
					// budget.
					if (System.nanoTime() > deadline && cursor > 0) {
						pin.mark();
						OffTick.noteSlice("cult_portal", began, maxMs);
						CoreGameTests.later(helper, 1, this::step);
						return;
					}
					ChunkPos c = chunks.get(cursor);
					// Keep the chunk loaded and let it reference the start before placing into it.
					if (held.add(c)) {
						OffTick.hold(current.level, c);
					}
					// The reference uses the start chunk's packed position, so every covered chunk
					// points back at the one chunk that will hold the start.
					current.level.getChunk(c.x(), c.z()).addReferenceForStructure(current.structure.value(),
							current.at.pack());
					// The box limits placement to one chunk's column from the level's minimum to
					// maximum Y. postProcess writes only the part of the piece inside that column.
					// For example, a centre spanning chunks (0,0) to (1,1) takes four calls.
					centre.postProcess(current.level, current.level.structureManager(), generator,
							current.level.getRandom(),
							new BoundingBox(c.getMinBlockX(), current.level.getMinY(), c.getMinBlockZ(),
									c.getMaxBlockX(), current.level.getMaxY(), c.getMaxBlockZ()),
							c, centre.getPosition());
					cursor++;
				}
				// Centre fully placed: record the start and collect its portal blocks.
				current.level.getChunk(current.at.x(), current.at.z())
						.setStartForStructure(current.structure.value(), current.start);

				BoundingBox box = centre.getBoundingBox();
				var gates = new HashSet<BlockPos>();
				// The scan covers the whole centre box, including blocks placed in earlier slices,
				// and collects immutable copies because betweenClosedStream reuses a mutable
				// position.
				BlockPos.betweenClosedStream(box)
						.filter(p -> current.level.getBlockState(p).is(Blocks.NETHER_PORTAL))
						.forEach(p -> gates.add(p.immutable()));
				// The entrance is the lowest portal block by Y. A centre with no portal block
				// makes orElseThrow throw, which is caught below.
				placed.add(new GateFixture(gates.stream().min(Comparator.comparingInt(Vec3i::getY))
						.orElseThrow(), Set.copyOf(gates)));
				chunks.clear();
				index++;
				pin.mark();
				OffTick.noteSlice("cult_portal", began, maxMs);
				if (index < starts.size()) {
					CoreGameTests.later(helper, 1, this::step);
					return;
				}
				// travel runs in the same slice that finished the last centre.
				travel();
			} catch (RuntimeException | Error e) {
				release();
				throw e;
			}
		}

		/**
		 * Sends one player through each Overworld village's gate into the shared Nether twin and
		 * back, expecting each to return to its own gate.
		 */
		private void travel() {
			// Entries 0 and 1 are the Overworld villages' fixtures and entry 2 is the Nether
			// twin's, following the order of the starts list.
			BlockPos first = placed.get(0).entrance();
			BlockPos second = placed.get(1).entrance();
			GateFixture target = placed.get(2);
			// An Overworld X of 800 maps to 100 in the Nether. Every shared gate must lie more
			// than 16 blocks from the second entrance's scaled position on X or on Z, so the
			// return trip cannot rely on vanilla's nearby-portal search alone.
			helper.assertTrue(target.gates().stream().noneMatch(gate ->
							Math.abs(gate.getX() - second.getX() / 8.0) <= 16 && Math.abs(gate.getZ() - second.getZ() / 8.0) <= 16),
					"the shared gate is outside vanilla's 16-block Nether search radius");
			Murimcraft.LOGGER.info("gametest slices cult_portal max_ms={}", maxMs[0]);

			ServerPlayer[] players = {helper.makeMockServerPlayerInLevel(), helper.makeMockServerPlayerInLevel()};
			BlockPos[] origins = {first, second};
			BlockPos[] arrivals = new BlockPos[2];
			int[] stages = {0, 0}; // 0 entering the Overworld gate, 1 waiting out the portal cooldown, 2 returning, 3 home
			for (int i = 0; i < players.length; i++) {
				// No gravity keeps each player at the spot snapTo gives it, and the stage machine
				// moves it from there.
				players[i].setGameMode(GameType.CREATIVE);
				players[i].setNoGravity(true);
				players[i].snapTo(Vec3.atBottomCenterOf(origins[i]));
			}
			// A timeout 880 ticks after travel starts. It removes any traveller still present and
			// releases the held chunks before failing, reporting each player's stage.
			helper.runAfterDelay(880, () -> {
				for (ServerPlayer player : players) {
					if (!player.isRemoved()) {
						overworld.getServer().getPlayerList().remove(player);
					}
				}
				release();
				helper.fail("portal round trip timed out at stages " + Arrays.toString(stages));
			});
			// Both players advance independently each tick. The test succeeds only when both reach
			// stage 3.
			helper.onEachTick(() -> {
				try {
					for (int i = 0; i < players.length; i++) {
						ServerPlayer player = players[i];
						if (stages[i] == 0) {
							if (player.level().dimension() == Level.NETHER) {
								// Arrival must land within 3 blocks (squared distance 9) of a
								// portal block of the shared twin, not beside a newly made portal.
								helper.assertTrue(target.gates().stream()
										.anyMatch(gate -> gate.distSqr(player.blockPosition()) <= 9.0),
										"arrival uses the shared citadel's existing portal");
								// The return portal is the portal block nearest to the player
								// inside a 5×5×5 cube around where it arrived; if none is found,
								// orElseThrow fails the test.
								arrivals[i] = BlockPos.betweenClosedStream(
										player.blockPosition().offset(-2, -2, -2), player.blockPosition().offset(2, 2, 2))
										.filter(pos -> nether.getBlockState(pos).is(Blocks.NETHER_PORTAL))
										.map(BlockPos::immutable)
										.min(Comparator.comparingDouble(pos -> pos.distSqr(player.blockPosition())))
										.orElseThrow().immutable();
								player.hasChangedDimension();
								// Moving 5 blocks along Z takes the player off the portal. Stage 1
								// then waits for the portal cooldown before snapping it back onto
								// arrivals[i].
								player.snapTo(player.position().add(0.0, 0.0, 5.0));
								stages[i] = 1;
							} else {
								helper.assertTrue(overworld.getBlockState(origins[i]).is(Blocks.NETHER_PORTAL),
										"enter a lit Overworld gate");
								// Portal contact is set again on every tick of stage 0, and the
								// doTick call below lets the portal logic advance.
								player.setAsInsidePortal((Portal) Blocks.NETHER_PORTAL, origins[i]);
							}
						} else if (stages[i] == 1 && !player.isOnPortalCooldown()) {
							player.snapTo(Vec3.atBottomCenterOf(arrivals[i]));
							stages[i] = 2;
						} else if (stages[i] == 2) {
							if (player.level().dimension() == Level.OVERWORLD) {
								// The traveller must land within 4 blocks of its own origin
								// (squared distance below 16). Each traveller is checked against
								// its own gate, not just any Overworld portal.
								helper.assertTrue(player.blockPosition().distSqr(origins[i]) < 16.0,
										"each traveller returns to their own village gate, including the culled twin");
								stages[i] = 3;
								// A traveller is removed the moment it gets home, and stage 3
								// skips doTick, so a removed player is never ticked again.
								overworld.getServer().getPlayerList().remove(player);
							} else {
								helper.assertTrue(nether.getBlockState(arrivals[i]).is(Blocks.NETHER_PORTAL),
										"re-enter a lit Nether gate");
								player.setAsInsidePortal((Portal) Blocks.NETHER_PORTAL, arrivals[i]);
							}
						}
						if (stages[i] != 3) {
							player.doTick();
						}
					}
					if (stages[0] == 3 && stages[1] == 3) {
						release();
						helper.succeed();
					}
				} catch (RuntimeException | Error failure) {
					for (ServerPlayer player : players) {
						if (!player.isRemoved()) {
							overworld.getServer().getPlayerList().remove(player);
						}
					}
					release();
					throw failure;
				}
			});
		}

		/**
		 * drop is called for each held chunk in the level of every start, three calls per chunk
		 * here. Clearing held afterwards makes a later call, such as the timeout after a failure,
		 * iterate nothing.
		 */
		private void release() {
			for (ChunkPos c : held) {
				for (CentreStart start : starts) {
					OffTick.drop(start.level, c);
				}
			}
			held.clear();
		}

	}

	/** One placed centre's portal blocks, with the lowest of them as its entrance. */
	private record GateFixture(BlockPos entrance, Set<BlockPos> gates) {
	}

	/**
	 * Counts the gates of every centre layout in its template, then generates several villages and
	 * checks the gates of their centres, placing the first one and counting its lit portals.
	 */
	private static void portals(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		StructureTemplatePool pool = level.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL)
				.getValueOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, id("village/demonic_village/center")));
		// At least three layouts must exist, since the check below needs gate counts of one, two
		// and three to all occur.
		helper.assertTrue(pool.getTemplates().size() >= 3, "several centre layouts");
		Set<Integer> seen = new HashSet<>();
		pool.getTemplates().forEach(p -> {
			int n = templatePortals(level, ((SinglePoolElement) p.getFirst()).getTemplateLocation());
			// Each layout must have between one and three separate portals. The counts are
			// gathered so the test can prove every count from one to three occurs somewhere in the
			// pool.
			helper.assertTrue(n >= 1 && n <= 3, "centre " + p.getFirst() + " has 1-3 portals, found " + n);
			seen.add(n);
		});
		helper.assertTrue(seen.containsAll(List.of(1, 2, 3)), "one, two and three gates all occur: " + seen);

		var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.getOrThrow(ResourceKey.create(Registries.STRUCTURE, id("demonic_village")));
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		// Six tries, each with a shifted seed and a shifted start chunk, so different centre
		// layouts can be drawn. Each drawn layout's gate count is checked against its template.
		for (int k = 0; k < 6; k++) {
			StructureStart start = structure.value().generate(structure, level.dimension(),
					level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
					level.getStructureManager(), level.getSeed() + 7919L * k,
					new ChunkPos(-600 + 37 * k, 610 + 11 * k), 0, level, b -> true);
			helper.assertTrue(start.isValid(), "demonic_village generates, try " + k);
			var centre = (PoolElementStructurePiece) start.getPieces().get(0);
			int n = templatePortals(level, ((SinglePoolElement) centre.getElement()).getTemplateLocation());
			helper.assertTrue(n >= 1 && n <= 3, "village " + k + " has 1-3 gates, found " + n);
			// Only the first village is placed. It is placed synchronously in one tick, with each
			// covered chunk loaded by getChunk just before postProcess writes into it.
			if (k == 0) {
				BoundingBox box = centre.getBoundingBox();
				ChunkPos.rangeClosed(
								ChunkPos.containing(new BlockPos(box.minX(), 0, box.minZ())),
								ChunkPos.containing(new BlockPos(box.maxX(), 0, box.maxZ())))
						.forEach(c -> {
							level.getChunk(c.x(), c.z());
							centre.postProcess(level, level.structureManager(), generator, level.getRandom(),
									new BoundingBox(c.getMinBlockX(), level.getMinY(), c.getMinBlockZ(),
											c.getMaxBlockX(), level.getMaxY(), c.getMaxBlockZ()), c, centre.getPosition());
						});
				var lit = new HashSet<BlockPos>();
				BlockPos.betweenClosedStream(box)
						.filter(p -> level.getBlockState(p).is(Blocks.NETHER_PORTAL))
						.forEach(p -> lit.add(p.immutable()));
				// The portal count after placement must match the template count. This confirms
				// the placed portals are lit and stay separate from one another.
				helper.assertTrue(components(lit) == n,
						"the placed centre shows its " + n + " lit portals, found " + components(lit));
				// The centre box's middle X must equal the start chunk's minimum block X, meaning
				// the centre is placed around the chunk corner.
				helper.assertTrue(centre.getBoundingBox().getCenter().getX() == start.getChunkPos().getMinBlockX(),
						"the centre's heart sits on the start chunk corner (start_jigsaw_name)");
			}
		}

		helper.succeed();
	}

	/** Counts the separate nether portals in a structure template. */
	private static int templatePortals(ServerLevel level, Identifier template) {
		// filterBlocks with default settings at BlockPos.ZERO gives positions in the template's
		// own coordinates, which is enough for counting connected groups.
		var blocks = new HashSet<BlockPos>();
		level.getStructureManager().getOrCreate(template)
				.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), Blocks.NETHER_PORTAL)
				.forEach(b -> blocks.add(b.pos()));
		return components(blocks);
	}

	/** Counts the six-connected components of the given blocks, breadth-first. */
	static int components(Set<BlockPos> blocks) {
		// Works on a copy, so the caller's set is left untouched. An empty set gives 0.
		Set<BlockPos> left = new HashSet<>(blocks);
		int n = 0;
		while (!left.isEmpty()) {
			n++;
			// Each outer pass seeds a new component from any remaining block and removes it before
			// the search. Each inner pass removes every block reachable through shared faces.
			var queue = new ArrayDeque<>(List.of(left.iterator().next()));
			left.remove(queue.peek());
			while (!queue.isEmpty()) {
				BlockPos p = queue.poll();
				for (Direction d : Direction.values()) {
					// Only the six face neighbours count. Two portal blocks touching only at an
					// edge or corner are counted as two components, while a 2×3 portal counts as
					// one.
					if (left.remove(p.relative(d))) {
						queue.add(p.relative(d));
					}
				}
			}
		}
		return n;
	}

	/** Checks the twin placement's Overworld-to-Nether chunk mapping without generating terrain. */
	private static void twins(GameTestHelper helper) {
		// Runs on map data alone: only placement maths is checked, and no structure is generated
		// or placed.
		ServerLevel level = helper.getLevel();
		StructureSet set = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
				.getValueOrThrow(DivineCult.TWIN_SET);
		helper.assertTrue(set.placement() instanceof TwinPlacement, "the nether village is placed as a twin");
		TwinPlacement twin = (TwinPlacement) set.placement();
		helper.assertTrue(twin.twinOf().is(id("demonic_outpost")), "of the cult village's own structure set");

		RandomSpreadStructurePlacement ow = twin.overworld();
		long seed = level.getSeed();
		// A 9×7 grid of Overworld placement cells around the origin, 63 cells in all. Multiplying
		// by spacing selects the cell, and getPotentialStructureChunk picks the chunk within it.
		for (int gx = -4; gx <= 4; gx++) {
			for (int gz = -3; gz <= 3; gz++) {
				ChunkPos c = ow.getPotentialStructureChunk(seed, gx * ow.spacing(), gz * ow.spacing());
				ChunkPos n = twin.netherChunk(c);
				// The twin chunk maps back to its Overworld chunk.
				helper.assertTrue(twin.candidate(seed, n.x(), n.z()).equals(Optional.of(c)),
						"nether chunk " + n + " is the twin of " + c);
				// The twin lies over the Overworld village's heart, scaled by 8.
				helper.assertTrue(Math.abs(n.getMinBlockX() - c.getMinBlockX() / 8.0) <= 8
						&& Math.abs(n.getMinBlockZ() - c.getMinBlockZ() / 8.0) <= 8,
						"twin heart " + n + " lies over overworld heart " + c + " / 8");
				// No neighbouring chunk claims the same village.
				for (Direction d : Direction.Plane.HORIZONTAL) {
					// Checks only the four horizontal neighbours of the twin chunk, so a claim
					// from a diagonal neighbour is not tested.
					helper.assertFalse(twin.candidate(seed, n.x() + d.getStepX(), n.z() + d.getStepZ())
							.equals(Optional.of(c)), "only one twin chunk");
				}
				boolean placed = twin.twinAt(seed, n.x(), n.z()).isPresent();
				// A twin found at the Nether chunk requires a village at the matching Overworld
				// chunk. Where there is no twin, nothing is asserted.
				helper.assertTrue(!placed || twin.villageAt(seed, c), "a twin only under a real village");
			}
		}

		// The twin's own search grid maps onto the Overworld placement's grid.
		helper.assertTrue(twin.getPotentialStructureChunk(seed, 40, -24)
				.equals(twin.netherChunk(ow.getPotentialStructureChunk(seed, 320, -192))),
				"/locate's search grid visits every overworld cell");
		helper.succeed();
	}

	/** Every piece of the Nether twin stays between the lava sea and the Nether roof. */
	private static void roof(GameTestHelper helper) {
		// The Nether is fetched through the server, because the helper's level is the test's own
		// level.
		ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
		helper.assertTrue(nether != null, "the test server has a Nether");
		var twin = nether.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.getOrThrow(ResourceKey.create(Registries.STRUCTURE, id("demonic_nether_village")));
		ChunkGenerator generator = nether.getChunkSource().getGenerator();
		// Four tries at shifted seeds and chunks. Every piece's box must lie strictly between Y 31
		// and Y 127, and the heart must sit on the chunk corner, as in the Overworld village test.
		for (int k = 0; k < 4; k++) {
			StructureStart start = twin.value().generate(twin, nether.dimension(),
					nether.registryAccess(), generator, generator.getBiomeSource(), nether.getChunkSource().randomState(),
					nether.getStructureManager(), nether.getSeed() + 31L * k,
					new ChunkPos(300 + 9 * k, -280 - 5 * k), 0, nether, b -> true);
			helper.assertTrue(start.isValid(), "the twin generates, try " + k);
			for (StructurePiece piece : start.getPieces()) {
				var box = piece.getBoundingBox();
				helper.assertTrue(box.maxY() < 127 && box.minY() > 31,
						"piece " + box + " lies between the lava sea and the nether roof");
			}
			helper.assertTrue(start.getPieces().get(0).getBoundingBox().getCenter().getX()
					== start.getChunkPos().getMinBlockX(), "the twin's heart sits on its chunk corner");
		}
		helper.succeed();
	}

	/** The realm each cult member gets by role, rank and dimension. */
	private static void floors(GameTestHelper helper) {
		// x gives each entity its own column in the test area, so the six members and the extra
		// mobs do not overlap.
		int x = 0;
		SectVillager villager = cult(helper, MurimVillages.VILLAGER.get(), "", false, x++);
		SectVillager warrior = cult(helper, MurimVillages.WARRIOR.get(), "", false, x++);
		SectVillager netherVillager = cult(helper, MurimVillages.VILLAGER.get(), "", true, x++);
		SectVillager champion = cult(helper, MurimVillages.WARRIOR.get(), "", true, x++);
		SectVillager elder = cult(helper, MurimVillages.VILLAGER.get(), "elder", true, x++);
		SectVillager guardian = cult(helper, MurimVillages.WARRIOR.get(), "guardian", true, x++);
		// Within this set of six, a warrior role is one realm above the plain role, ordination in
		// the Nether adds two, and the elder and guardian ranks rise to 5 and 6.
		expect(helper, villager, 1, false);
		expect(helper, warrior, 2, false);
		expect(helper, netherVillager, 3, true);
		expect(helper, champion, 4, true);
		expect(helper, elder, 5, true);
		expect(helper, guardian, 6, true);
		// Built without cult, so it has no rank set and is never ordained. Its profession alone
		// must lift it to realm 4 without making it hellborn.
		SectVillager martialArtist = MurimVillages.WARRIOR.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
		martialArtist.setSect(DivineCult.SECT);
		martialArtist.setProfession(VillageProfession.MARTIAL_ARTIST);
		add(helper, martialArtist, x++);
		expect(helper, martialArtist, 4, false);
		helper.assertTrue(guardian.getMaxHealth() > warrior.getMaxHealth()
						&& warrior.getMaxHealth() > 40.0F,
				"higher realms are tougher");
		helper.assertTrue(guardian.getName().getContents() instanceof TranslatableContents t
						&& t.getKey().equals("entity.murimcraft.sect_villager.ranked"),
				"ranked people carry their rank in their name");
		SectMaster instructor = MurimSites.SECT_MASTER.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
		// The realm is read only after add puts the instructor into the level.
		instructor.setup(DivineCult.SECT, true);
		add(helper, instructor, x++);
		helper.assertTrue(MurimAttachments.get(instructor).realm() == 3, "the instructor is First-Rate");
		// Members of other sects get no cult realm.
		SectVillager hua = MurimVillages.VILLAGER.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
		hua.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
		// This is the last entity, so x is used here without being incremented.
		add(helper, hua, x);
		helper.assertFalse(hua.hasData(WorldContent.MOB_REALM), "other sects get no cult floor");
		helper.succeed();
	}

	/** Nether-ordained cultists ignore lava and fire; Overworld ones still burn. */
	private static void fire(GameTestHelper helper) {
		SectVillager hellborn = cult(helper, MurimVillages.VILLAGER.get(), "", true, 0);
		SectVillager above = cult(helper, MurimVillages.VILLAGER.get(), "", false, 2);

		ServerLevel level = helper.getLevel();
		// hurtServer returning false means lava and fire damage are rejected outright. The
		// Overworld cultist accepting fire damage shows the immunity comes from ordination and not
		// from the cult itself.
		helper.assertFalse(hellborn.hurtServer(level, level.damageSources().lava(), 4.0F),
				"lava does not hurt the hellborn");
		helper.assertFalse(hellborn.hurtServer(level, level.damageSources().inFire(), 4.0F),
				"nor fire");
		helper.assertTrue(above.hurtServer(level, level.damageSources().inFire(), 2.0F),
				"overworld cultists still burn");

		// Stand the hellborn in real lava for a while.
		hellborn.setNoAi(true);
		helper.setBlock(new BlockPos(0, 1, 0), Blocks.LAVA);
		hellborn.snapTo(helper.absoluteVec(new Vec3(0.5, 1.0, 0.5)));
		float max = hellborn.getMaxHealth();
		helper.runAfterDelay(60, () -> {
			helper.assertTrue(hellborn.isAlive() && hellborn.getHealth() == max,
					"a hellborn stands in lava unharmed: " + hellborn.getHealth());
			helper.assertFalse(hellborn.isOnFire(), "and does not catch fire");
			helper.succeed();
		});
	}

	/**
	 * populateSeat spawns the seat's roster once, each role at its realm, and a Nether warrior reads
	 * its realm as a title.
	 */
	private static void seatRoles(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos origin = helper.absolutePos(new BlockPos(2, 1, 2));
		List<SectVillager> spawned = CultHierarchy.populateSeat(level, origin);
		// The roster must total exactly 8. The switch then checks each member's realm by rank, and
		// any rank outside the four expected ones fails the test.
		helper.assertTrue(spawned.size() == 8, "8 spawned: " + spawned.size());

		int demons = 0;
		int guardians = 0;
		int elders = 0;
		for (SectVillager v : spawned) {
			int realm = MurimAttachments.get(v).realm();
			switch (v.rank()) {
				case "heavenly_demon" -> {
					demons++;
					helper.assertTrue(realm == 9, "natural realm: " + realm);
				}
				case "left_guardian", "right_guardian" -> {
					guardians++;
					helper.assertTrue(realm == 8, "guardian L8: " + realm);
				}
				case "council_elder" -> {
					elders++;
					helper.assertTrue(realm >= 6, "elder harmony+: " + realm);
				}
				default -> helper.fail("unexpected role " + v.rank());
			}
		}
		helper.assertTrue(demons == 1 && guardians == 2 && elders == 5,
				"roster " + demons + "/" + guardians + "/" + elders);

		// Calling populateSeat a second time at the same origin must return an empty list, so the
		// roster cannot be doubled.
		helper.assertTrue(CultHierarchy.populateSeat(level, origin).isEmpty(),
				"a second call adds no one");

		SectVillager soldier = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
		soldier.setSect(DivineCult.SECT);
		// The warrior is ordained for the Nether without any rank being set, and must then report
		// the demonic_general rank.
		DivineCult.ordain(soldier, true);
		helper.assertTrue(soldier.rank().equals("demonic_general"),
				"a Nether warrior reads its realm as a title: " + soldier.rank());
		helper.succeed();
	}

	private static SectVillager cult(GameTestHelper helper, EntityType<SectVillager> type, String rank, boolean nether,
			int x) {
		// The rank is set before ordination, and DivineCult.ordain is called only for Nether
		// members.
		SectVillager v = type.create(helper.getLevel(), EntitySpawnReason.COMMAND);
		v.setSect(DivineCult.SECT);
		v.setRank(rank);
		if (nether) {
			DivineCult.ordain(v, true);
		}
		add(helper, v, x);
		return v;
	}

	private static void add(GameTestHelper helper, Mob mob, int x) {
		// Each mob stands at column x, block 2 on Z, one block above the test's floor, and its AI
		// is switched off so it stays there.
		mob.snapTo(helper.absoluteVec(new Vec3(x + 0.5, 1.0, 2.5)));
		mob.setNoAi(true);
		helper.getLevel().addFreshEntity(mob);
	}

	private static void expect(GameTestHelper helper, SectVillager v, int realm, boolean hellborn) {
		helper.assertTrue(MurimAttachments.get(v).realm() == realm,
				v.getName().getString() + " realm " + MurimAttachments.get(v).realm() + " != " + realm);
		// The hellborn flag and fire immunity must both equal the expected value, so a mismatch in
		// either one fails the test.
		helper.assertTrue(v.hellborn() == hellborn && v.fireImmune() == hellborn,
				v.getName().getString() + " hellborn " + hellborn);
	}

	/**
	 * Every structure, pool and set key used in these tests lives in the murimcraft namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("murimcraft", path);
	}
}
