/*
 * Game tests for the city feature, registered through register with the tick limits each one
 * needs. The site survey and the natural start do their world-generation work inside
 * OffTick.compute and run every assertion in the callback that receives the result. The plateau
 * test is driven by PlateauJob, which holds chunks, lays a stone plateau, places every piece and
 * then checks the built city, spending about 20 ms per tick and re-arming itself through
 * CoreGameTests.later. The template/service test and the captain test run straight through in one
 * call. PlateauJob keeps the chunks it held and releases them through cleanup whether it fails
 * early or finishes in settle.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.PlacementCache;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.village.city.CityFabric;
import com.syrobex.murimcraft.village.city.CityGround;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityModules;
import com.syrobex.murimcraft.village.city.CityPiece;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CityServices;
import com.syrobex.murimcraft.village.city.CitySite;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.town.TownLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tests for the cities: site placement and its determinism, the placement
 * cache round trip, the save round trip of every piece, the finished
 * plateau — walls, gates, streets, the keep above every other building —
 * with people in it, the service villagers, and the captain of a seat that
 * comes home.
 */
final class CityGameTests {

	/**
	 * The three world-generation tests go through testOwnBatch with 8000 ticks each; the service
	 * test and the captain test go through test with 400 and 40 ticks.
	 */
	static void register() {
		CoreGameTests.testOwnBatch("cities_sites_natural", 8000, CityGameTests::sites);
		CoreGameTests.testOwnBatch("cities_natural_start", 8000, CityGameTests::naturalStart);
		CoreGameTests.testOwnBatch("cities_plateau_placement", 8000, CityGameTests::plateau);
		CoreGameTests.test("cities_templates_and_services", 400, CityGameTests::templatesAndServices);
		CoreGameTests.test("cities_captain_returns", 40, CityGameTests::captainReturns);
	}

	/** Three cities per world, far apart, plausible, and exactly repeatable. */
	private static void sites(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		// The survey of all three seeds is computed first, and the finished list is handed to the
		// callback where every assertion runs.
		OffTick.<List<SiteRun>>compute(h,
				() -> surveySites(level),
				runs -> {
					// Each run is logged before it is asserted on, so a failing seed still leaves
					// its sites, distances, floors and kinds in the log.
					for (SiteRun run : runs) {
						Murimcraft.LOGGER.info("CITY SITES seed={} count={} ms={} sites={}",
								run.seed, run.sites.size(), run.ms,
								run.sites.stream()
										.map(s -> "[" + s.centreX() + "," + s.centreZ()
												+ " d=" + (int) CultTerritory.distance(run.seed, s.centreX(), s.centreZ())
												+ " floor=" + s.plan().floor()
												+ " " + CityPlanner.kindFor(run.seed, s.plan(),
														CityPlanner.mix(run.seed, s.plan().originX(), s.plan().originZ())) + "]")
										.toList());

						// Three cities, each in the capital ring, kept apart
						h.assertTrue(run.sites.size() == 3, "three cities per world: " + run.sites.size());
						for (CitySites.Site s : run.sites) {
							double d = CultTerritory.distance(run.seed, s.centreX(), s.centreZ());
							// A city must pass both checks: a distance from 544 to 736 blocks, and
							// CultTerritory.ring labelling that distance "capital".
							h.assertTrue(d >= 544.0 && d <= 736.0, "city in the capital ring: " + d);
							h.assertTrue(CultTerritory.ring(d).equals("capital"), "ring 1");
							// The plan floor must lie between 80 and 236 inclusive, and each site
							// must select exactly four gates.
							h.assertTrue(s.plan().floor() >= 80 && s.plan().floor() <= 236,
									"floor in range: " + s.plan().floor());
							h.assertTrue(s.selection().gates().size() == 4, "four gates");
						}
						// Every ordered pair is visited, so each pair is checked twice. The
						// identity test skips a site paired with itself, and any two different
						// centres must be at least 500 blocks apart.
						for (CitySites.Site a : run.sites) {
							for (CitySites.Site b : run.sites) {
								if (a == b) continue;
								h.assertTrue(
										Math.hypot(a.centreX() - b.centreX(), a.centreZ() - b.centreZ()) >= 500.0,
										"cities keep apart");
							}
						}

						// Two samplings agree — the sweep is a pure function of the seed
						h.assertTrue(run.again.size() == run.sites.size() && run.again.stream().allMatch(a ->
										run.sites.stream().anyMatch(b -> b.chunk().equals(a.chunk())
												&& b.plan().floor() == a.plan().floor())),
								"sites and floors are a pure function of the seed");

						// The cache round trip needs only one real survey, so it runs on seed 0
						// alone.
						if (run.seed == 0L) {
							assertCacheRoundTrip(h, run.sites);
						}
					}
					h.succeed();
				});
	}

	/** Per-seed survey result handed from the computation to the checks. */
	private record SiteRun(long seed, List<CitySites.Site> sites, long ms, List<CitySites.Site> again) {}

	/**
	 * For each of three fixed seeds, samples the sites twice and records how long the first
	 * sampling took. The second list feeds the determinism check in sites.
	 */
	private static List<SiteRun> surveySites(ServerLevel level) {
		// The cast assumes the overworld generator is noise based; any other generator throws
		// ClassCastException here.
		NoiseBasedChunkGenerator gen = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
		ArrayList<SiteRun> runs = new ArrayList<>();
		for (long seed : new long[]{0L, 42L, 20261005L}) {
			// forget runs before each sampling, so the first and second samplings both start from
			// the same call sequence.
			CitySites.forget(seed);
			long began = System.nanoTime();
			List<CitySites.Site> found = CitySites.of(gen.getBiomeSource(),
					RoadGameTests.overworldState(level, seed), seed);
			// Only the first sampling is timed, truncated to whole milliseconds; for example
			// 1,234,567,890 ns gives 1234.
			long ms = (System.nanoTime() - began) / 1_000_000L;
			CitySites.forget(seed);
			List<CitySites.Site> again = CitySites.of(gen.getBiomeSource(),
					RoadGameTests.overworldState(level, seed), seed);
			runs.add(new SiteRun(seed, found, ms, again));
		}
		return runs;
	}

	/** The placement cache round trip of city, town and palace plans. */
	private static void assertCacheRoundTrip(GameTestHelper h, List<CitySites.Site> sites) {
		// Sites are compared by index, so the round trip must keep their order as well as their
		// contents.
		List<CitySites.Site> back = PlacementCache.roundTripCities(sites);
		h.assertTrue(back.size() == sites.size(), "city cache round trip");
		for (int i = 0; i < sites.size(); i++) {
			CitySites.Site a = sites.get(i);
			CitySites.Site b = back.get(i);
			// A site matches when its sector, centre, chunk and plan origin are equal, its floor
			// and lot arrays hold the same contents, and it has the same number of ramps. Each
			// ramp is then compared by its gate and its tops array.
			h.assertTrue(a.sector() == b.sector() && a.centreX() == b.centreX() && a.centreZ() == b.centreZ()
							&& a.chunk().equals(b.chunk()) && a.plan().originX() == b.plan().originX()
							&& a.plan().originZ() == b.plan().originZ()
							&& Arrays.equals(a.plan().floors(), b.plan().floors())
							&& Arrays.equals(a.plan().lots(), b.plan().lots())
							&& a.plan().ramps().size() == b.plan().ramps().size(),
					"city site " + i);
			for (int r = 0; r < a.plan().ramps().size(); r++) {
				h.assertTrue(a.plan().ramps().get(r).gate() == b.plan().ramps().get(r).gate()
								&& Arrays.equals(a.plan().ramps().get(r).tops(), b.plan().ramps().get(r).tops()),
						"ramp " + r);
			}
		}

		// Town and palace plans survive the same round trip
		TownLayout.Plan town = new TownLayout.Plan(10, 20, 70, 2, true,
				java.util.List.of(new int[]{1, 2}, new int[]{3}),
				new int[]{70, 71}, java.util.List.of(new int[]{4, 5, 6}), new int[]{7, 8}, 12);
		// The hand-built plan uses distinct values (origin 10/20, floor 70, rotation 2, cold true,
		// columns 12) so a swapped field fails. Its ground rows have different lengths, {1,2} and
		// {3}, so a row that is merged or lost also fails.
		TownLayout.Plan townBack = PlacementCache.roundTripTown(town);
		h.assertTrue(townBack.originX() == 10 && townBack.originZ() == 20 && townBack.floor() == 70
						&& townBack.rotation() == 2 && townBack.cold() && townBack.columns() == 12
						&& java.util.Arrays.equals(townBack.floors(), town.floors())
						&& java.util.Arrays.equals(townBack.exits(), town.exits())
						&& townBack.ground().size() == 2
						&& java.util.Arrays.equals(townBack.ground().get(0), new int[]{1, 2})
						&& townBack.decks().size() == 1
						&& java.util.Arrays.equals(townBack.decks().get(0), new int[]{4, 5, 6}),
				"town plan round trip");
		// A chunk with no town must come back as no town, not as an empty plan.
		h.assertTrue(PlacementCache.roundTripTownAbsent(new net.minecraft.world.level.ChunkPos(3, 4)),
				"an empty town survey stays empty");
		PalaceLayout.Plan palace = new PalaceLayout.Plan(8, -3000, 1, 240, 180, new int[]{9, 8, 7});
		// The palace plan is compared through Plan.equals against the plan read back for chunk
		// ZERO.
		h.assertTrue(palace.equals(PlacementCache.roundTripPalace(net.minecraft.world.level.ChunkPos.ZERO, palace)),
				"palace plan round trip");
	}

	/** The chosen city generates and every module survives the save round trip. */
	private record CityStart(CitySites.Site site, StructureStart start) {}

	/**
	 * Generation runs inside OffTick.compute; the callback asserts the start is valid and hands it
	 * to finishNaturalStart.
	 */
	private static void naturalStart(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		OffTick.<CityStart>compute(h, () -> generateCity(level), built -> {
			// built is null only when seed 0 yields no city site.
			h.assertTrue(built != null, "seed 0 has a city");
			CitySites.Site site = built.site;
			StructureStart start = built.start;
			h.assertTrue(start.isValid(), "the chosen site generates");
			finishNaturalStart(h, level, site, start);
		});
	}

	/** Generates the start of the first city of seed 0, or null if there is none. */
	private static CityStart generateCity(ServerLevel level) {
		// The structure is looked up by its registry id; getOrThrow throws if demonic_city is not
		// registered.
		Holder.Reference<Structure> holder = level.registryAccess()
				.lookupOrThrow(Registries.STRUCTURE)
				.getOrThrow(ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id("demonic_city")));
		NoiseBasedChunkGenerator gen = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);
		long seed = 0L;
		RandomState random = RoadGameTests.overworldState(level, seed);
		List<CitySites.Site> sites = CitySites.of(gen.getBiomeSource(), random, seed);
		if (sites.isEmpty()) return null;
		CitySites.Site site = sites.getFirst();
		// Generates at the first site's chunk with reference count 0. The biome predicate accepts
		// every biome, so the start depends on the site survey and not on a biome check at that
		// chunk.
		StructureStart start = holder.value().generate(holder, level.dimension(), level.registryAccess(),
				gen, gen.getBiomeSource(), random, level.getStructureManager(),
				seed, site.chunk(), 0, level, b -> true);
		return new CityStart(site, start);
	}

	private static void finishNaturalStart(GameTestHelper h, ServerLevel level, CitySites.Site site,
			StructureStart start) {
		List<StructurePiece> pieces = start.getPieces();
		// More than 90 pieces are required; the message shows the real count when it fails.
		h.assertTrue(pieces.size() > 90, "fabric, gates, keep, halls and houses: " + pieces.size());
		// The first piece's box centre must be within one block of the site centre on X and Z, a
		// tolerance that absorbs the integer rounding of getCenter.
		BlockPos first = pieces.getFirst().getBoundingBox().getCenter();
		h.assertTrue(Math.abs(first.getX() - site.centreX()) <= 1
						&& Math.abs(first.getZ() - site.centreZ()) <= 1,
				"first piece is the hub at the city centre: " + first);

		// Each piece reloads from its save exactly as it was generated
		int modules = 0, ground = 0, fabric = 0, keeps = 0, gates = 0;
		for (StructurePiece piece : pieces) {
			// Each piece writes its tag once with the level's serialization context. The tag is
			// then fed to the constructor matching the piece's class.
			CompoundTag tag = piece.createTag(StructurePieceSerializationContext.fromLevel(level));
			if (piece instanceof CityPiece original) {
				modules++;
				// A reloaded CityPiece must match the original on bounding box, module name,
				// rotation, floor and group.
				CityPiece saved = new CityPiece(level.getStructureManager(), tag);
				h.assertTrue(saved.getBoundingBox().equals(original.getBoundingBox())
								&& saved.module().equals(original.module())
								&& saved.getRotation() == original.getRotation()
								&& saved.floor() == original.floor()
								&& saved.group().equals(original.group()),
						"city module reloads from save: " + original.module());
				// The keep is counted, and its centre must sit within one block of the site
				// centre.
				if (original.module().equals("keep")) {
					keeps++;
					BlockPos c = original.getBoundingBox().getCenter();
					h.assertTrue(Math.abs(c.getX() - site.centreX()) <= 1
									&& Math.abs(c.getZ() - site.centreZ()) <= 1,
							"the keep stands at the centre: " + c);
				}
				if (original.module().equals("gate")) gates++;
			} else if (piece instanceof CityGround) {
				ground++;
				h.assertTrue(new CityGround(tag).getBoundingBox().equals(piece.getBoundingBox()),
						"city ground reloads from save");
			} else if (piece instanceof CityFabric) {
				fabric++;
				h.assertTrue(new CityFabric(tag).getBoundingBox().equals(piece.getBoundingBox()),
						"city fabric reloads from save");
			}
		}
		// Expects more than 70 modules, exactly 5 ground pieces, more than 20 fabric pieces, one
		// keep and eight gate modules.
		h.assertTrue(modules > 70 && ground == 5 && fabric > 20
						&& keeps == 1 && gates == 8,
				"modules=" + modules + " ground=" + ground + " (hub, four half-moons) fabric="
						+ fabric + " keeps=" + keeps + " gates=" + gates);

		BoundingBox box = start.getBoundingBox();
		// The seed is logged as the literal 0, matching the fixed seed used in generateCity.
		Murimcraft.LOGGER.info("CITY START seed={} chunk={} box={} pieces={}",
				0L, site.chunk(), box, pieces.size());
		h.succeed();
	}

	/**
	 * Builds a city on a flat plateau in slices under a pinned random, and
	 * checks that the streets are paved on solid ground, the curtain walks
	 * are solid, the gates are open, the keep rises above every other
	 * building — and that there are people in it.
	 */
	private static void plateau(GameTestHelper h) {
		// The job does its first slice now and schedules each later slice itself until the checks
		// are done.
		new PlateauJob(h).step();
	}

	/** The plateau test in slices: one resume point, 20 ms of work per tick. */
	private static final class PlateauJob {

		/**
		 * Phases run in this order. HOLD, FILL and PLACE each return true once their cursor is
		 * exhausted, which advances to the next phase.
		 */
		private enum Phase { HOLD, FILL, PLACE, CHECK, SETTLE }

		private final GameTestHelper helper;
		private final ServerLevel level;
		private final int cx = 700_000;
		private final int cz = 700_000;
		/**
		 * Must equal the 120 passed to CityLayout.plan below and the 120 subtracted in the keep
		 * message.
		 */
		private final int floor = 120;
		private final CityLayout.Plan plan;
		private final CityPlanner.Layout layout;
		private final ArrayList<StructurePiece> pieces = new ArrayList<>();
		/**
		 * Every chunk handed to OffTick.hold is recorded here so cleanup can unforce and drop each
		 * one.
		 */
		private final HashSet<ChunkPos> held = new HashSet<>();
		private final BoundingBox all;
		/**
		 * The fill rectangle is the union of all piece boxes grown by four blocks on each side;
		 * the upper bounds are exclusive. For example, minX 1000 and maxX 1200 give a fill from
		 * 996 to 1204 inclusive.
		 */
		private final int fillX0, fillX1, fillZ0, fillZ1;
		/**
		 * A one-element array so OffTick.noteSlice can update the longest slice in place.
		 */
		private final long[] maxMs = {0L};
		private OffTick.RandomPin pin;
		private Phase phase = Phase.HOLD;
		/**
		 * Resume cursors: hx/hz walk chunks for HOLD, fx/fz walk block columns for FILL, and
		 * pieceAt counts pieces down for PLACE. chunkX/chunkZ walk chunks inside the current
		 * piece, and placing is true while a piece is half placed.
		 */
		private int hx, hz, fx, fz, pieceAt, chunkX, chunkZ;
		private boolean placing;

		PlateauJob(GameTestHelper helper) {
			this.helper = helper;
			this.level = helper.getLevel();
			this.plan = CityLayout.plan(700_000, 700_000, 120, CityLayout.MAX_RADIUS);
			Map<String, CityLayout.Module> modules = CityModules.table();
			long seed = 20_261_003L;
			// The fixed seed makes the layout, the module choice and the accent identical on every
			// run.
			this.layout = CityPlanner.of(seed, plan, modules);
			int accent = CityPlanner.accent(layout.citySeed());
			// Each spec becomes a piece: ground is CityGround type 0, and ramp is CityGround type
			// 2 carrying the tops of ramp spec.a(). Fabric takes the seed and plan radius. Any
			// other kind is a CityPiece whose plan-relative pivot is converted to world X/Z at the
			// spec's floor.
			for (CityLayout.Spec spec : CityLayout.specs(plan, modules, seed)) {
				switch (spec.kind()) {
					case "ground" -> pieces.add(new CityGround(0, plan.originX(), plan.originZ(),
							spec.x(), spec.z(), spec.w(), spec.d(), spec.floor(), spec.a(), spec.b(),
							new int[0], new int[0]));
					case "fabric" -> pieces.add(new CityFabric(plan.originX(), plan.originZ(),
							spec.x(), spec.z(), spec.w(), spec.d(), spec.floor(), seed, plan.radius()));
					case "ramp" -> pieces.add(new CityGround(2, plan.originX(), plan.originZ(),
							spec.x(), spec.z(), spec.w(), spec.d(), spec.floor(), spec.a(), 0,
							plan.ramps().get(spec.a()).tops(), new int[0]));
					default -> {
						CityLayout.Module m = modules.get(spec.name());
						int[] pivot = CityLayout.pivot(spec, m);
						pieces.add(new CityPiece(level.getStructureManager(), spec.name(),
								Rotation.values()[spec.rot()],
								new BlockPos(plan.worldX(pivot[0]), spec.floor(), plan.worldZ(pivot[1])),
								plan.group(), accent));
					}
				}
			}

			// Roads arrive outside the city
			CitySite site = CitySite.of(seed, 700_000, 700_000, 0);
			// Every gate's road arrival point must lie outside every piece's box, with the box
			// bounds taken as inclusive.
			for (CitySite.Gate gate : site.gates()) {
				for (StructurePiece piece : pieces) {
					BoundingBox bb = piece.getBoundingBox();
					helper.assertFalse(gate.arrivalX() >= bb.minX() && gate.arrivalX() <= bb.maxX()
									&& gate.arrivalZ() >= bb.minZ() && gate.arrivalZ() <= bb.maxZ(),
							"road arrival of gate " + gate.side() + " is outside every city piece: " + bb);
				}
			}

			// orElseThrow stops construction if the spec list produced no pieces.
			all = BoundingBox.encapsulatingBoxes(pieces.stream().map(p -> p.getBoundingBox()).toList())
					.orElseThrow();
			this.fillX0 = all.minX() - 4;
			this.fillX1 = all.maxX() + 5;
			this.fillZ0 = all.minZ() - 4;
			this.fillZ1 = all.maxZ() + 5;
			// The chunk cursor starts at the chunk of the fill's low corner; >> 4 rounds toward
			// negative infinity, so negative coordinates also map to the right chunk.
			this.hx = fillX0 >> 4;
			this.hz = fillZ0 >> 4;
			this.fx = fillX0;
			this.fz = fillZ0;
			// place counts down from the size, so pieces are placed from the last spec back to the
			// first.
			this.pieceAt = pieces.size();
		}

		/** Runs for one slice and re-arms itself until the city is built. */
		void step() {
			long began = System.nanoTime();
			// The pin is created on the first slice and restored before each slice, so the level
			// random continues from where the previous slice left it. mark records it again after
			// the work.
			if (pin == null) pin = new OffTick.RandomPin(level.getRandom());
			pin.restore();
			// Each slice gets a 20 ms budget measured from its own start.
			long deadline = began + 20_000_000L;
			try {
				boolean done = false;
				switch (phase) {
					case HOLD -> { if (hold(deadline)) phase = Phase.FILL; }
					case FILL -> { if (fill(deadline)) phase = Phase.PLACE; }
					case PLACE -> { if (place(deadline)) phase = Phase.CHECK; }
					// CHECK is not bounded by the deadline and runs whole in one slice, after
					// which settle takes over.
					case CHECK -> { check(); phase = Phase.SETTLE; done = true; }
					case SETTLE -> { done = true; }
				}
				pin.mark();
				OffTick.noteSlice("cities_plateau", began, maxMs);
				// Until done, the next slice is scheduled one tick later.
				if (done) settle(); else CoreGameTests.later(helper, 1, this::step);
			} catch (RuntimeException | Error e) {
				cleanup();
				throw e;
			}
		}

		private boolean hold(long deadline) {
			// fillX1 and fillZ1 are exclusive, so the last chunk is that of the bound minus one.
			// z0 is used to reset the inner cursor.
			final int x1 = (fillX1 - 1) >> 4, z0 = fillZ0 >> 4, z1 = (fillZ1 - 1) >> 4;
			while (hx <= x1) {
				while (hz <= z1) {
					// The deadline is ignored until at least one chunk is held, so the first slice
					// always holds something.
					if (System.nanoTime() > deadline && !held.isEmpty()) return false;
					ChunkPos pos = new ChunkPos(hx, hz);
					OffTick.hold(level, pos);
					held.add(pos);
					hz++;
				}
				hz = z0;
				hx++;
			}
			return true;
		}

		private boolean fill(long deadline) {
			while (fx < fillX1) {
				while (fz < fillZ1) {
					// The first column is always filled before the deadline can stop the loop.
					// Each column gets stone from floor-6 to floor-1 (114 to 119) and grass at
					// 120, and UPDATE_CLIENTS only notifies clients.
					if (System.nanoTime() > deadline && (fx != fillX0 || fz != fillZ0)) return false;
					for (int y = floor - 6; y < floor; y++) {
						level.setBlock(new BlockPos(fx, y, fz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
					}
					level.setBlock(new BlockPos(fx, floor, fz), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
					fz++;
				}
				fz = fillZ0;
				fx++;
			}
			return true;
		}

		private boolean place(long deadline) {
			// The loop continues while unplaced pieces remain or the current piece still has
			// chunks left.
			while (pieceAt > 0 || placing) {
				if (!placing) {
					// The deadline check between pieces is skipped before the very first piece. A
					// piece that is interrupted resumes at its saved chunk through placing.
					if (System.nanoTime() > deadline && pieceAt < pieces.size()) return false;
					pieceAt--;
					BoundingBox bb = pieces.get(pieceAt).getBoundingBox();
					// Within a piece, chunks are walked from the max corner down: X is the outer
					// loop and Z the inner.
					chunkX = bb.maxX() >> 4;
					chunkZ = bb.maxZ() >> 4;
					placing = true;
				}
				StructurePiece piece = pieces.get(pieceAt);
				BoundingBox bb = piece.getBoundingBox();
				int minX = bb.minX() >> 4, minZ = bb.minZ() >> 4, maxZ = bb.maxZ() >> 4;
				while (chunkX >= minX) {
					while (chunkZ >= minZ) {
						if (System.nanoTime() > deadline) return false;
						// Each call is clipped to one chunk's full-height column, with the piece's
						// box centre as the reference position. It uses the level random, which
						// the pin keeps in step across slices.
						piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
								level.getRandom(),
								new BoundingBox(chunkX * 16, level.getMinY(), chunkZ * 16,
										chunkX * 16 + 15, level.getMaxY(), chunkZ * 16 + 15),
								new ChunkPos(chunkX, chunkZ), bb.getCenter());
						chunkZ--;
					}
					// The inner cursor resets to the piece's top Z chunk before the next X column.
					chunkZ = maxZ;
					chunkX--;
				}
				placing = false;
				// next piece
			}
			return true;
		}

		private void check() {
			// The keep stands above everything
			int c = 96;
			int keepTop = columnTop(level, plan.worldX(c), plan.worldZ(c));
			int highest = Integer.MIN_VALUE;
			int at = 0;
			for (int rz = -30; rz < 223; rz += 3) {
				for (int rx = -30; rx < 223; rx += 3) {
					if (Math.abs(rx - c) > 17 || Math.abs(rz - c) > 17) {
						int top = columnTop(level, plan.worldX(rx), plan.worldZ(rz));
						if (top > highest) {
							highest = top;
							at = rx * 10_000 + rz;
						}
					}
				}
			}
			// 160 is the floor 120 plus 40.
			helper.assertTrue(keepTop >= 160, "keep rises 40+ above the floor: " + (keepTop - 120));
			helper.assertTrue(keepTop > highest + 10,
					"keep is the tallest building by 10+: keep " + keepTop + " next " + highest + " at " + at);

			// The curtain walks are walkable
			int walk = floor + 7;
			int gaps = 0, samples = 0;
			for (int rz = -30; rz < 223; rz++) {
				for (int rx = -30; rx < 223; rx++) {
					if (layout.at(rx, rz) == 1) {
						samples++;
						if (!level.getBlockState(new BlockPos(plan.worldX(rx), walk, plan.worldZ(rz))).isSolid()) {
							gaps++;
						}
					}
				}
			}
			helper.assertTrue(samples > 1000 && gaps == 0,
					"curtain walk is solid: samples=" + samples + " gaps=" + gaps);

			// Streets are paved on solid ground
			int bad = 0;
			// Every other cell from 0 to 192 is sampled. For the four layout codes the test counts
			// as street, the floor block must be solid and the block below must not be air.
			for (int rz = 0; rz < 193; rz += 2) {
				for (int rx = 0; rx < 193; rx += 2) {
					byte k = layout.at(rx, rz);
					if (k == 4 || k == 13
							|| k == 5 || k == 6) {
						BlockPos pos = new BlockPos(plan.worldX(rx), floor, plan.worldZ(rz));
						if (!level.getBlockState(pos).isSolid()
								|| level.getBlockState(pos.below()).isAir()) bad++;
					}
				}
			}
			helper.assertTrue(bad == 0, "streets are paved on solid ground: " + bad);

			// Every gate is a passage
			for (CitySite.Gate gate : CitySite.of(0L, 700_000, 700_000, 0).gates()) {
				int[] dir = CityLayout.OUTWARD[gate.side()];
				BlockPos inner = new BlockPos(gate.x() - dir[0] * 2, floor + 2, gate.z() - dir[1] * 2);
				helper.assertTrue(level.getBlockState(inner).isAir(),
						"gate " + gate.side() + " passage is open at " + inner);
			}
		}

		private void settle() {
			// The held chunks are force-loaded before the two-tick wait, so the area stays loaded
			// while its villagers are counted.
			for (ChunkPos c : held) level.setChunkForced(c.x(), c.z(), true);
			Murimcraft.LOGGER.info("gametest slices cities_plateau max_ms={}", maxMs[0]);
			helper.runAfterDelay(2L, () -> {
				try {
					// BoundingBox maxima are inclusive, so one is added to make the AABB cover the
					// last block.
					AABB area = new AABB(all.minX(), all.minY(), all.minZ(),
							all.maxX() + 1, all.maxY() + 1, all.maxZ() + 1);
					List<SectVillager> people = level.getEntitiesOfClass(SectVillager.class, area);
					long warriors = people.stream().filter(SectVillager::isWarrior).count();
					long innkeepers = people.stream().filter(p -> "innkeeper".equals(p.cityRole())).count();
					Murimcraft.LOGGER.info("CITY PLATEAU people={} warriors={} innkeepers={} pieces={} {}",
							people.size(), warriors, innkeepers, pieces.size(), layout.outline().kind());
					// The city needs at least 80 SectVillagers, at least 40 of them warriors, and
					// no more than one innkeeper.
					helper.assertTrue(people.size() >= 80 && warriors >= 40,
							"residents and guards stand in the city: people=" + people.size()
									+ " warriors=" + warriors);
					helper.assertTrue(innkeepers <= 1, "at most one innkeeper: " + innkeepers);
					// Counted villagers are removed, and the finally block releases the chunks
					// whether or not the assertions passed.
					people.forEach(e -> e.discard());
					helper.succeed();
				} finally {
					cleanup();
				}
			});
		}

		private void cleanup() {
			// Each held chunk is unforced and then passed to OffTick.drop.
			for (ChunkPos c : held) {
				level.setChunkForced(c.x(), c.z(), false);
				OffTick.drop(level, c);
			}
		}
	}

	/** Highest non-air block of a column between y 319 and 40, or Integer.MIN_VALUE if there is none. */
	private static int columnTop(ServerLevel level, int x, int z) {
		// Scans down from y 319; the first non-air block is the top. Integer.MIN_VALUE for an
		// empty column can never become the highest sample in check.
		for (int y = 319; y >= 40; y--) {
			if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
				return y;
			}
		}
		return Integer.MIN_VALUE;
	}

	/** The city module templates, and the innkeeper, gambler, beggars' union and auctioneer services. */
	private static void templatesAndServices(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		StructureTemplateManager manager = level.getStructureManager();

		// Every city module template is in the pack at its declared bounds
		String[] names = {"bathhouse", "granary", "warehouse", "magistrate",
				"guild", "auction", "caravan", "bank", "jail", "temple",
				"gambling", "waste_yard", "beggars", "well", "aqueduct",
				"booth", "lane",
				"craft_butcher", "craft_miller", "craft_physician", "craft_weaver",
				"keep", "house_s", "house_w", "house_xs", "townhouse"};
		for (String name : names) {
			// orElse(null) turns a missing template into a named assertion failure rather than an
			// exception.
			StructureTemplate template = manager.get(CityPiece.id(name)).orElse(null);
			h.assertTrue(template != null, name + " missing");
			Vec3i size = template.getSize();
			CityLayout.Module module = CityModules.table().get(name);
			// The template's X, Y and Z sizes must equal the module table's sx, sy and sz.
			h.assertTrue(module != null && size.getX() == module.sx()
							&& size.getZ() == module.sz() && size.getY() == module.sy(),
					name + " template " + size + " module " + module);
		}

		ServerPlayer player = h.makeMockServerPlayerInLevel();

		// The innkeeper hands over a rumour note
		SectVillager inn = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(0.5, 2, 0.5));
		inn.setCityRole("innkeeper");
		inn.setProfession(VillageProfession.TAVERN_KEEPER);
		// The player is set sneaking here and stays so for every later interaction in this test.
		player.setShiftKeyDown(true);
		inn.mobInteract(player, InteractionHand.MAIN_HAND);
		h.assertTrue(holds(player, "murimcraft.city.paper.rumour"), "the innkeeper hands over a rumour");
		// The inventory is cleared so the second request is judged only by what it adds.
		player.getInventory().clearContent();
		// One free note a day — the second asking earns nothing
		inn.mobInteract(player, InteractionHand.MAIN_HAND);
		h.assertFalse(holds(player, "murimcraft.city.paper.rumour"), "one free rumour note per day, not one per click");

		// The gambler takes stakes up to a daily cap
		SectVillager gambler = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(0.5, 2, 0.5));
		gambler.setCityRole("gambler");
		player.getInventory().add(new ItemStack(Items.EMERALD, 64));
		// Eight tries against a cap of five stakes a day
		for (int i = 0; i < 8; i++) {
			gambler.mobInteract(player, InteractionHand.MAIN_HAND);
		}
		h.assertTrue(CityServices.usedToday(gambler, player, "stake") == 5,
				"stakes are capped per day: " + CityServices.usedToday(gambler, player, "stake"));
		int emeralds = player.getInventory().countItem(Items.EMERALD);
		h.assertTrue(emeralds <= 79 && emeralds >= 49,
				"winnings bounded by the cap: " + emeralds);

		// The beggars' union sells a clue
		SectVillager beggar = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(0.5, 2, 0.5));
		beggar.setCityRole("beggar");
		beggar.setProfession(VillageProfession.BEGGAR);
		// The player is left with exactly five emeralds, so a zero count afterwards shows all five
		// were taken.
		player.getInventory().clearContent();
		player.getInventory().add(new ItemStack(Items.EMERALD, 5));
		beggar.mobInteract(player, InteractionHand.MAIN_HAND);
		h.assertTrue(player.getInventory().countItem(Items.EMERALD) == 0, "the union takes five emeralds");
		h.assertTrue(holds(player, "murimcraft.city.paper.intel"), "the union sells a fragment");

		// The auctioneer lists a weapon, an elixir or a pill among its lots
		SectVillager caller = h.spawn(MurimVillages.VILLAGER.get(), new Vec3(0.5, 2, 0.5));
		caller.setProfession(VillageProfession.AUCTIONEER);
		caller.setCityRole("auctioneer");
		MerchantOffers offers = caller.getOffers();
		h.assertTrue(offers.size() >= 3, "the auction lists lots: " + offers.size());
		boolean artifact = false;
		for (MerchantOffer offer : offers) {
			Item item = offer.getResult().getItem();
			// A single lot matching any of the two weapons or three alchemy items is enough.
			if (item == MurimItems.JIAN.get() || item == MurimItems.DAO.get()
					|| item == AlchemyItems.SPIRIT_ELIXIR.get()
					|| item == AlchemyItems.FOUNDATION_PILL.get()
					|| item == AlchemyItems.QI_RESTORING_PILL.get()) {
				artifact = true;
			}
		}
		h.assertTrue(artifact, "an auction lot is a weapon, an elixir or a pill");
		h.succeed();
	}

	/**
	 * True when any inventory slot holds a note that CityServices.isNote matches with the given
	 * key.
	 */
	private static boolean holds(ServerPlayer player, String key) {
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (CityServices.isNote(inv.getItem(i), key)) return true;
		}
		return false;
	}

	/** A guard captain who dies is queued for return and comes back to his seat. */
	private static void captainReturns(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		// The captain is created, given the sect and role, and placed at the centre of the home
		// block before it joins the level.
		SectVillager captain = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
		captain.setSect(DivineCult.SECT);
		captain.setCityRole("guard_captain");
		BlockPos home = h.absolutePos(new BlockPos(2, 2, 2));
		captain.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0, 0);
		level.addFreshEntity(captain);

		// The standing must be ESSENTIAL, and its identity must equal the one
		// EssentialCatalog.sited builds from "city_captain" and the home position.
		NpcStanding standing = NpcTiers.standing(captain);
		String identity = EssentialCatalog.sited("city_captain", home);
		h.assertTrue(standing != null && standing.tier() == NpcTier.ESSENTIAL
						&& identity.equals(standing.identity()),
				"the captain holds his own city seat: " + (standing == null ? null : standing.identity()));

		// 10,000 generic damage kills the captain, which must queue his seat as pending.
		captain.hurtServer(level, level.damageSources().generic(), 10_000.0f);
		NpcSeats data = NpcSeats.get(level);
		h.assertTrue(data.seat(identity) != null && data.seat(identity).pending(), "his return is queued");

		// reapOne is given a time 6001 ticks past now instead of waiting that long, and must
		// return a guard captain standing at home.
		Mob back = NpcSeats.reapOne(level, identity, level.getGameTime() + 6000L + 1);
		h.assertTrue(back instanceof SectVillager v && "guard_captain".equals(v.cityRole())
						&& back.blockPosition().equals(home),
				"he comes back to the barracks as the captain: " + back);
		// The returned mob and its seat are both removed so they do not persist past this test.
		back.discard();
		data.remove(identity);
		h.succeed();
	}
}
