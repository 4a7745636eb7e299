/*
 * Carves a black-market cave into solid stone at fixed absolute coordinates, checks its carved
 * blocks, then tests the folk who come to it and the rumour replies that lead players there. The
 * market method forces and fills every chunk the cave touches and runs the cave's postProcess once
 * per chunk before checking blocks. awaitTicking then polls once a tick until those chunks tick
 * entities, and folkAndRumour spawns and inspects the folk. The chunks stay forced across all
 * three steps and are released only at the end of folkAndRumour, just before the test succeeds.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.market.BlackMarket;
import com.syrobex.murimcraft.village.market.MarketCave;
import com.syrobex.murimcraft.village.market.MarketLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/** The market cave and its folk. */
final class BlackMarketGameTests {
	private BlackMarketGameTests() {}

	static void register() {
		CoreGameTests.test("black_market_cave_folk_and_rumour_solo", 300, 32, BlackMarketGameTests::market);
	}

	private static void market(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		// These are absolute world coordinates, not offsets inside the helper's test area, so
		// every BlockPos below is built from them directly.
		int sx = 910_008, sz = 910_008, surface = 100, floor = 70;
		// The segments in the second list join points that start the room entries, (sx,sz) to
		// (sx+16,sz) to (sx+16,sz+17), linking the shaft at (sx,sz) to the first room and on to
		// the second.
		MarketLayout layout = new MarketLayout(sx, sz, surface, floor,
				java.util.List.of(new int[]{ sx + 16, sz, 9, 7, 8 }, new int[]{ sx + 16, sz + 17, 5, 5, 6 }),
				java.util.List.of(new int[]{ sx, sz, sx + 16, sz }, new int[]{ sx + 16, sz, sx + 16, sz + 17 }));
		MarketCave cave = new MarketCave(layout);
		BoundingBox all = cave.getBoundingBox();
		// Shifting right by 4 turns a block coordinate into its chunk coordinate. Each chunk is
		// forced and filled whole from floor-4 up to surface, so the cave is cut from solid rock
		// whatever the terrain was. Flag 2 sends the change to clients without notifying
		// neighbouring blocks.
		for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
			for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
				level.setChunkForced(cx, cz, true);
				for (int x = cx * 16; x < cx * 16 + 16; x++)
					for (int z = cz * 16; z < cz * 16 + 16; z++)
						for (int y = floor - 4; y <= surface; y++)
							level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
			}
		}

		// Placement runs chunk by chunk, each call clipped to one chunk's column, so the cave is
		// only complete once every chunk in its box has been processed.
		for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
			for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
				cave.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
						level.getRandom(),
						new BoundingBox(cx * 16, level.getMinY(), cz * 16, cx * 16 + 15, level.getMaxY(),
								cz * 16 + 15),
						new ChunkPos(cx, cz), all.getCenter());
			}
		}

		// The mouth: gate pillars and red lintel.
		h.assertTrue(level.getBlockState(new BlockPos(sx - 4, surface + 3, sz))
				.is(Blocks.POLISHED_BLACKSTONE), "gate pillar");
		h.assertTrue(level.getBlockState(new BlockPos(sx, surface + 7, sz)).is(Blocks.RED_NETHER_BRICKS),
				"red lintel");
		// The shaft: one step a rung, every rung on the pillar.
		for (int y = floor + 1; y <= surface; y++) {
			// At each height from floor+1 up to surface (71 to 100 here) exactly one stair may sit
			// in the 3×3 ring around the pillar, so the stairway climbs one step per block.
			int stairs = 0;
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++)
					if (level.getBlockState(new BlockPos(sx + dx, y, sz + dz))
							.getBlock() instanceof StairBlock) {
						stairs++;
					}
			}
			h.assertTrue(stairs == 1, "one step at y " + y + ": " + stairs);
			h.assertTrue(level.getBlockState(new BlockPos(sx, y, sz)).is(Blocks.POLISHED_BASALT),
					"pillar at y " + y);
		}
		// The hall: a red runner down the middle with shroomlight inlaid, open above the floor.
		h.assertTrue(level.getBlockState(new BlockPos(sx + 17, floor, sz)).is(Blocks.RED_NETHER_BRICKS),
				"the red runner down the hall");
		// Blocks sx+16 and sx+20 are four apart, while sx+17 between them must be plain red brick,
		// as checked just above.
		h.assertTrue(level.getBlockState(new BlockPos(sx + 16, floor, sz)).is(Blocks.SHROOMLIGHT)
						&& level.getBlockState(new BlockPos(sx + 20, floor, sz)).is(Blocks.SHROOMLIGHT),
				"shroomlight inlaid in the runner every fourth block");
		h.assertTrue(level.getBlockState(new BlockPos(sx + 16, floor + 4, sz)).isAir(),
				"the hall is open");
		// The scan covers x sx+6..sx+26, z sz-8..sz+8 and y floor+1..floor+10, a box around the
		// first room at sx+16.
		int lanterns = 0;
		for (int x = sx + 6; x <= sx + 26; x++)
			for (int z = sz - 8; z <= sz + 8; z++)
				for (int y = floor + 1; y <= floor + 10; y++)
					if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.SOUL_LANTERN)) {
						lanterns++;
					}
		h.assertTrue(lanterns >= 2, "soul lanterns hang in the hall: " + lanterns);
		// A second pass over the same columns from floor+7 upward must find no soul lantern, so
		// every lantern counted above hangs no higher than floor+6.
		for (int x = sx + 6; x <= sx + 26; x++) {
			for (int z = sz - 8; z <= sz + 8; z++) {
				for (int y = floor + 6 + 1; y <= floor + 10; y++) {
					h.assertFalse(level.getBlockState(new BlockPos(x, y, z))
							.is(Blocks.SOUL_LANTERN), "vault lanterns hang low enough to light the floor");
				}
			}
		}
	 	// Only height floor+2 is scanned, one block above the level folk stand on.
	 	int lamps = 0;
		for (int x = sx + 6; x <= sx + 26; x++) {
			for (int z = sz - 8; z <= sz + 8; z++)
		 		if (level.getBlockState(new BlockPos(x, floor + 2, z)).is(Blocks.LANTERN)) {
		 			lamps++;
		 		}
		}
		h.assertTrue(lamps >= 2, "dealers' lamps on the stall counters: " + lamps);

		// Allows up to 200 one-tick retries for the chunks to start ticking entities.
		awaitTicking(h, level, all, cave, layout, sx, sz, floor, 200);
	}

	private static void awaitTicking(GameTestHelper h, ServerLevel level, BoundingBox all, MarketCave cave,
			MarketLayout layout, int sx, int sz, int floor, int left) {
		// The spawning and entity queries that follow need the cave's chunks loaded with entities
		// ticking; forced chunks reach that state only after some ticks.
		boolean ticking = true;
		for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++) {
			for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++) {
				if (!level.areEntitiesActuallyLoadedAndTicking(new ChunkPos(cx, cz))) {
					ticking = false;
				}
			}
		}
		// Reschedules itself one tick later with one retry fewer. Once left reaches 0 it goes on
		// anyway, so chunks that never start ticking show up as failed asserts rather than an
		// endless wait.
		if (!ticking && left > 0) {
			CoreGameTests.later(h, 1, () -> awaitTicking(h, level, all, cave, layout, sx, sz, floor,
					left - 1));
			return;
		}
		folkAndRumour(h, level, all, cave, layout, sx, sz, floor);
	}

	@SuppressWarnings("deprecation")
	private static void folkAndRumour(GameTestHelper h, ServerLevel level, BoundingBox all,
			MarketCave cave, MarketLayout layout, int sx, int sz, int floor) {
		// The registered black-market structure is wrapped around this single cave piece, so the
		// start's bounding box is the cave's and populate sees the same market that worldgen
		// would.
		net.minecraft.world.level.levelgen.structure.Structure structure = level.registryAccess()
				.lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
				.getValueOrThrow(BlackMarket.STRUCTURE);
		net.minecraft.world.level.levelgen.structure.StructureStart start =
				new net.minecraft.world.level.levelgen.structure.StructureStart(structure,
						new ChunkPos(sx >> 4, sz >> 4), 0,
						new net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer(
								java.util.List.of(cave)));
		// populate returns how many folk it spawned: six dealers plus fifteen buyers make 21.
		int spawned = BlackMarket.populate(level, start);
		h.assertTrue(spawned == 21, "six dealers and fifteen buyers come: " + spawned);
		// This count is used only in the failure message of the next assert.
		int seen = level.getEntitiesOfClass(SectVillager.class,
				net.minecraft.world.phys.AABB.of(start.getBoundingBox()).inflate(2.0),
				BlackMarket::member).size();
		// A second call while the 21 are present must spawn nobody.
		int again = BlackMarket.populate(level, start);
		h.assertTrue(again == 0,
				"and no more while they are there: " + again + " more, " + seen + " seen in "
						+ start.getBoundingBox() + " bounds " + java.util.Arrays.toString(layout.bounds()));

		// A dead dealer is not replaced the same night.
		java.util.List<SectVillager> folk = level.getEntitiesOfClass(SectVillager.class,
				net.minecraft.world.phys.AABB.of(all), BlackMarket::member);
		// The first member without the buyer tag is a dealer; orElseThrow fails the test if no
		// dealer spawned.
		SectVillager victim = folk.stream()
				.filter(v -> !v.entityTags().contains("murimcraft.black_market.buyer")).findFirst().orElseThrow();
		// Removing the dealer and populating again must still spawn nobody.
		victim.discard();
		int refill = BlackMarket.populate(level, start);
		h.assertTrue(refill == 0, "a dead dealer is not replaced the same night: " + refill);
		// The discarded dealer is dropped so the checks below only look at living folk.
		folk = folk.stream().filter(v -> v != victim).toList();

		// Dealers sell goods; buyers pay emeralds.
		for (SectVillager v : folk) {
			boolean buyer = v.entityTags().contains("murimcraft.black_market.buyer");
			h.assertTrue(DivineCult.SECT.equals(v.sect()) && !v.getOffers().isEmpty(),
					"Cult folk with trades");
			// For a buyer every offer must pay out emeralds; for a dealer no offer may, so a
			// single emerald result on a dealer fails.
			h.assertTrue(v.getOffers().stream()
							.allMatch(o -> o.getResult().is(Items.EMERALD) == buyer),
					(buyer ? "a buyer pays emeralds" : "a dealer sells goods") + ": "
							+ v.getOffers().stream().map(o -> o.getResult().toString()).toList());
			// Exact equality: with floor 70 every member must stand at y 71.
			h.assertTrue(v.getY() == floor + 1, "standing on the market floor");
		}

		// Rumour: a Cult friend can be told where one is; a stranger is refused.
		ServerPlayer p = h.makeMockServerPlayerInLevel();
		// A Cult villager placed inside the test area, relative (4.5, 1, 4.5), as the one who
		// tells the rumour.
		SectVillager rice = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
		rice.setSect(DivineCult.SECT);
		rice.snapTo(h.absoluteVec(new Vec3(4.5, 1.0, 4.5)), 0.0F, 0.0F);
		level.addFreshEntity(rice);
		// The warrior is created but never added to the level; it serves only as a rumour target
		// that must answer null.
		SectVillager guard = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
		guard.setSect(DivineCult.SECT);
		h.assertTrue(BlackMarket.rumour(p, guard) == null, "a warrior says nothing of markets");

		// At standing 0 with the faction the Cult villager refuses; raising it to the lowest
		// trusted value unlocks an answer.
		Factions.set(p, Factions.DEMONIC, 0);
		h.assertTrue("murimcraft.black_market.rumour.refused".equals(BlackMarket.rumour(p, rice)),
				"a stranger is refused");

		Factions.set(p, Factions.DEMONIC, BlackMarket.TRUST.from);
		// Whether "reveal" or "none" comes back depends on whether a market is found near the
		// player, so either passes.
		String told = BlackMarket.rumour(p, rice);
		h.assertTrue("murimcraft.black_market.rumour.reveal".equals(told)
						|| "murimcraft.black_market.rumour.none".equals(told),
				"a trusted friend is told where (or that there is none near): " + told);
		// Asking again right away gets the "again" reply instead of a second answer.
		h.assertTrue("murimcraft.black_market.rumour.again".equals(BlackMarket.rumour(p, rice)),
				"not twice in a minute");

		// Cleanup removes every spawned entity, the mock player and the chunk forcing, so later
		// tests start without them.
		for (SectVillager v : folk) {
			v.discard();
		}
		rice.discard();
		guard.discard();
		level.getServer().getPlayerList().remove(p);

		for (int cx = all.minX() >> 4; cx <= all.maxX() >> 4; cx++)
			for (int cz = all.minZ() >> 4; cz <= all.maxZ() >> 4; cz++)
				level.setChunkForced(cx, cz, false);

		h.succeed();
	}
}
