/*
 * Surveys planned road bridge spans and films them with a spectator player. start resets the
 * shared static state, runs find on a new daemon thread and registers one server tick listener.
 * Each tick then advances one stage: it waits for the search, measures one span per tick into the
 * dry, real and low tallies, builds the camera poses, waits for the first pose's chunk and logs a
 * start marker, and finally picks a pose from elapsed game time. All state is static and shared by
 * start and the listener, so a new start discards the previous run's results.
 */
package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.StructureAccess;
import com.syrobex.murimcraft.village.network.WorldRoads;
import com.syrobex.murimcraft.world.NoiseHeights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dev survey of planned road bridges: finds every planned span on a
 * background thread, measures the gap under each one tick by tick, logs a
 * verdict per span, then moves a spectator camera through up to six of them.
 */
final class BridgeSurvey {

	/**
	 * Used in the start marker and in the failure line logged when there is nothing to film.
	 */
	static final String ID = "site_bridges";
	/**
	 * Ticks that each pose after the first is held.
	 */
	static final int STEP = 400;

	/**
	 * Air-gap threshold in blocks: a dry gap of at most this many is LOW, and a REAL dry span
	 * needs both the gap and the bank drop to exceed it.
	 */
	private static final int FILL = 4;

	/**
	 * Label of the road, first and last run index, the picked middle cell, the unit direction from
	 * the first to the last cell, the noise plan column at the middle cell, the generator's
	 * world-surface and ocean-floor heights there, and the bank height.
	 */
	private record Span(String road, int from, int to, int x, int y, int z,
			double dirX, double dirZ, int[] plan, int exactTop, int exactFloor, int bank) {
	}

	/**
	 * Yaw and pitch are in degrees, as computed by aim.
	 */
	private record Pose(String name, double x, double y, double z, float yaw, float pitch) {
	}

	/**
	 * The player who ran start; tick does nothing once it is removed.
	 */
	private static ServerPlayer camera;
	/**
	 * Null means no run is active; it is also cleared when there is no pose to film, which stops
	 * the tick work.
	 */
	private static CompletableFuture<List<Span>> search;
	/**
	 * Null until the search finishes; an empty list if the search threw.
	 */
	private static List<Span> spans;
	/**
	 * Index of the next span to measure.
	 */
	private static int next;
	private static int lowCount;
	/** Bridged spans where the checked noise plan and the exact heights disagree. */
	private static int phantom;
	private static final List<Span> dry = new ArrayList<>();
	private static final List<Span> real = new ArrayList<>();

	private static List<Pose> poses;
	/**
	 * Game time when the start marker was logged; -1 until the first pose's chunk is loaded.
	 */
	private static long armedAt = -1;
	/**
	 * The listener is never removed, so later runs reuse it instead of adding another.
	 */
	private static boolean listening;

	private BridgeSurvey() {
	}

	static int start(ServerPlayer player, String captureId) {
		camera = player;
		spans = null;
		poses = null;
		next = 0;
		lowCount = 0;
		phantom = 0;
		armedAt = -1;
		dry.clear();
		real.clear();
		// Read again on each start, default 600 ticks.
		settle = intEnv("MURIM_SETTLE", 600);

		ServerLevel level = player.level().getServer().overworld();
		player.setGameMode(GameType.SPECTATOR);
		NativeRoads.Context ctx = NativeRoads.context(level);
		// Each supplied task gets its own daemon thread, so the search does not keep the JVM
		// alive.
		search = CompletableFuture.supplyAsync(() -> find(ctx, level), r -> {
			Thread t = new Thread(r, "Murimcraft bridge survey");
			t.setDaemon(true);
			t.start();
		});
		Murimcraft.LOGGER.info("MURIM_BRIDGES searching");
		if (!listening) {
			listening = true;
			NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> tick(e.getServer().overworld()));
		}
		return 1;
	}

	/**
	 * An unset variable yields the fallback through getOrDefault, and a non-numeric value falls
	 * back through the catch.
	 */
	private static int intEnv(String name, int fallback) {
		try {
			return Integer.parseInt(System.getenv().getOrDefault(name, String.valueOf(fallback)));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	// --- finding -------------------------------------------------------

	/**
	 * Collects the spans of the edge roads in the surrounding rings and of
	 * every path road leading to a structure stand within the chunk range.
	 */
	private static List<Span> find(NativeRoads.Context ctx, ServerLevel level) {
		List<Span> out = new ArrayList<>();
		// With rings 2, chunk-grid coordinates -2..2 in both axes give 25 cells, each tried for
		// two edges, so up to 50 roads.
		int rings = intEnv("MURIM_BRIDGE_RINGS", 2);
		int chunks = intEnv("MURIM_BRIDGE_CHUNKS", 48);
		for (int cx = -rings; cx <= rings; cx++) {
			for (int cz = -rings; cz <= rings; cz++) {
				for (int edge = 0; edge <= 1; edge++) {
					WorldRoads.Planned planned = NativeRoads.laid(ctx, cx, cz, edge).orElse(null);
					if (planned != null) {
						collect(level, ctx, "edge " + cx + "," + cz + "/" + edge, planned, out);
					}
				}
			}
		}
		int trails = 0;
		// Stands in the square from -chunks to chunks on both axes.
		for (StructureAccess.Stand stand : StructureAccess.standsIn(ctx, -chunks, -chunks, chunks, chunks)) {
			StructureAccess.Access a = StructureAccess.resolve(ctx, stand);
			// Only stands reached by a path that has a road are filmed.
			if (a.status() != StructureAccess.Status.PATH || a.road() == null) {
				continue;
			}
			WorldRoads.Planned planned = a.road().plannedOrNull();
			if (planned == null) {
				continue;
			}
			trails++;
			collect(level, ctx, "path " + stand.set() + " " + stand.x() + "," + stand.z(), planned, out);
		}
		Murimcraft.LOGGER.info("MURIM_BRIDGES planned spans={} (rings={} trails={})",
				out.size(), rings, trails);
		return out;
	}

	private static void collect(ServerLevel level, NativeRoads.Context ctx, String label,
			WorldRoads.Planned planned, List<Span> out) {
		// Span cells of kind 0, grouped by their index along the road.
		TreeMap<Integer, List<WorldRoads.Cell>> byIndex = new TreeMap<>();
		for (List<WorldRoads.Cell> cells : planned.byChunk().values()) {
			for (WorldRoads.Cell cell : cells) {
				if (cell.kind() == 0 && cell.span() && cell.index() >= 0) {
					byIndex.computeIfAbsent(cell.index(), k -> new ArrayList<>()).add(cell);
				}
			}
		}
		// Maximal runs of consecutive indices; each run is one span.
		List<int[]> runs = new ArrayList<>();
		// runEnd starts at -10 so the first index, never below 0, always opens a run. Indices
		// 3,4,5,9,10 give runs [3,5] and [9,10].
		int runStart = -1;
		int runEnd = -10;
		for (int index : byIndex.keySet()) {
			if (index != runEnd + 1) {
				if (runStart >= 0) {
					runs.add(new int[] {runStart, runEnd});
				}
				runStart = index;
			}
			runEnd = index;
		}
		if (runStart >= 0) {
			runs.add(new int[] {runStart, runEnd});
		}

		ChunkGenerator gen = level.getChunkSource().getGenerator();
		RandomState random = level.getChunkSource().randomState();
		for (int[] run : runs) {
			// The non-pillar cell nearest the run's midpoint.
			int mid = (run[0] + run[1]) / 2;
			WorldRoads.Cell picked = null;
			// Searches outward from the middle; for run [3,5] the middle is 4, then 3 and 5 are
			// tried. A run whose cells are all pillars is skipped below.
			for (int radius = 0; picked == null && radius <= run[1] - run[0]; radius++) {
				for (int i : new int[] {mid - radius, mid + radius}) {
					List<WorldRoads.Cell> list = byIndex.get(i);
					if (list == null || picked != null) {
						continue;
					}
					for (WorldRoads.Cell cell : list) {
						if (!cell.pillar()) {
							picked = cell;
							break;
						}
					}
				}
			}
			if (picked == null) {
				continue;
			}
			WorldRoads.Cell from = byIndex.get(run[0]).getFirst();
			WorldRoads.Cell to = byIndex.get(run[1]).getFirst();
			double dx = to.x() - from.x();
			double dz = to.z() - from.z();
			// Clamped to 1 so the division stays finite when both ends share a column.
			double len = Math.max(1, Math.hypot(dx, dz));
			int top = gen.getBaseHeight(picked.x(), picked.z(), Heightmap.Types.WORLD_SURFACE_WG, level, random);
			int floor = gen.getBaseHeight(picked.x(), picked.z(), Heightmap.Types.OCEAN_FLOOR_WG, level, random);
			// Bank height: the higher ocean floor three blocks past either end of the span.
			int bank = Integer.MIN_VALUE;
			// Bank points lie three blocks beyond each end along the span's direction; each
			// point's ocean floor minus one is taken and the higher one kept.
			for (int[] end : new int[][] {
					{(int) Math.round(from.x() - dx / len * 3), (int) Math.round(from.z() - dz / len * 3)},
					{(int) Math.round(to.x() + dx / len * 3), (int) Math.round(to.z() + dz / len * 3)}}) {
				bank = Math.max(bank, gen.getBaseHeight(end[0], end[1], Heightmap.Types.OCEAN_FLOOR_WG, level, random) - 1);
			}

			out.add(new Span(label, run[0], run[1],
					picked.x(), picked.y(), picked.z(), dx / len, dz / len,
					ctx.column(picked.x(), picked.z()), top, floor, bank));
		}
	}

	// --- the convoy ----------------------------------------------------

	private static void tick(ServerLevel level) {
		// Nothing runs until start sets a player and a search.
		if (camera == null || search == null || camera.isRemoved()) {
			return;
		}
		if (spans == null) {
			if (!search.isDone()) {
				return;
			}
			// get returns at once because isDone was checked; on failure the empty list leads
			// straight to the no-bridge failure.
			try {
				spans = search.get();
			} catch (Exception e) {
				spans = List.of();
				Murimcraft.LOGGER.error("MURIM_BRIDGES search failed", e);
			}
			return;
		}

		if (poses == null) {
			// One span measured per tick.
			if (next < spans.size()) {
				measure(level, spans.get(next++));
				return;
			}
			Murimcraft.LOGGER.info("MURIM_BRIDGES total={} dry={} real={} low={} phantom_water={}",
					spans.size(), dry.size(), real.size(), lowCount, phantom);
			poses = poses();
			// Clearing search stops all later ticks for this run.
			if (poses.isEmpty()) {
				Murimcraft.LOGGER.error("{}_FAIL id={} no bridge to film", "MURIM_FXTEST", ID);
				search = null;
				return;
			}
			for (int i = 0; i < poses.size(); i++) {
				Pose p = poses.get(i);
				Murimcraft.LOGGER.info("MURIM_BRIDGES pose {} {} at {},{},{}",
						i, p.name(), Math.round(p.x()), Math.round(p.y()), Math.round(p.z()));
			}
			// Teleporting now starts loading the first pose's chunk.
			show(level, poses.get(0));
			return;
		}
		long now = level.getGameTime();
		if (armedAt < 0) {
			// Wait until the first pose's chunk is loaded before emitting the start marker.
			Pose first = poses.get(0);
			// Keeps re-teleporting until that chunk is present.
			if (!level.hasChunkAt(BlockPos.containing(first.x(), first.y(), first.z()))) {
				show(level, first);
				return;
			}
			armedAt = now;
			String marker = "MURIM_FXTEST id=" + ID + " poses=" + poses.size();
			Murimcraft.LOGGER.info(marker);
			camera.sendSystemMessage(Component.literal(marker));
			return;
		}
		// The first pose holds through the settle time plus 200 ticks, then each
		// following pose holds for STEP ticks.
		long t = now - armedAt - settle - 200L;
		// With settle 600 and STEP 400: ticks 0 to 799 after arming show pose 0, 800 to 1199 pose
		// 1, and so on, held on the last pose.
		int slot = t < 0 ? 0 : (int) Math.min(poses.size() - 1, t / STEP + 1);
		show(level, poses.get(slot));
	}

	/**
	 * Set by start before the listener can read it.
	 */
	private static int settle;

	// --- measuring -----------------------------------------------------

	/** Air, fluid or replaceable blocks: what a span may pass over. */
	private static boolean hollow(BlockState s) {
		// Replaceable blocks count as gap, so plants or snow under a deck do not end the descent.
		return s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced();
	}

	private static void measure(ServerLevel level, Span span) {
		// Loads the chunk of the middle cell so the block reads below see generated terrain.
		level.getChunk(span.x() >> 4, span.z() >> 4);
		// Descend from the deck to the first solid block, up to 32 blocks.
		BlockPos deck = new BlockPos(span.x(), span.y(), span.z());
		BlockState decked = level.getBlockState(deck);
		int air = 0;
		boolean water = false;
		BlockState under = null;
		// If all 32 blocks are hollow, under stays null and air is 32.
		for (int d = 1; d <= 32; d++) {
			BlockState below = level.getBlockState(deck.below(d));
			if (hollow(below)) {
				air++;
				water |= !below.getFluidState().isEmpty();
			} else {
				under = below;
				break;
			}
		}
		// The y of the first solid block: a deck at 70 with 5 hollow blocks gives ground 64.
		int ground = deck.getY() - air - 1;
		boolean bridged = air > 0 || water;
		boolean low = !water && air <= FILL;
		// Air 6 with ground 63: a bank of 70 is 7 above, so REAL; a bank of 66 is 3 above, so DRY.
		boolean isReal = water || air > FILL && span.bank() - ground > FILL;
		int[] blend = NoiseHeights.checked(span.plan());
		// Counts bridged spans whose checked plan has its second value above its first while the
		// generator's surface and ocean-floor heights match.
		if (bridged && blend[1] > blend[0] && span.exactTop() == span.exactFloor()) {
			phantom++;
		}

		// LOW spans are only counted, and NO_BRIDGE spans are stored nowhere, so neither can be
		// filmed.
		if (bridged && low) {
			lowCount++;
		} else if (bridged) {
			(isReal ? real : dry).add(span);
		}
		Murimcraft.LOGGER.info("MURIM_BRIDGES span {} [{}..{}] mid={},{},{} deck={} air={} wet={} under={} ground={} bank={} plan={} exactTop={} exactFloor={} -> {}",
				span.road(), span.from(), span.to(), span.x(), span.y(), span.z(), name(decked),
				air, water, under == null ? "-" : name(under),
				ground, span.bank(), Arrays.toString(span.plan()), span.exactTop(), span.exactFloor(),
				!bridged ? "NO_BRIDGE" : low ? "LOW" : isReal ? "REAL" : "DRY");
	}

	private static String name(BlockState s) {
		return BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
	}

	// --- poses ---------------------------------------------------------

	/**
	 * Camera poses: the points listed in {@code MURIM_BRIDGE_AT} if set,
	 * otherwise up to six spans, dry ones first, viewed side-on.
	 */
	private static List<Pose> poses() {
		List<Pose> out = new ArrayList<>();
		// "x,z;x,z;..." list of points to film instead of the found spans.
		String fixed = System.getenv().getOrDefault("MURIM_BRIDGE_AT", "");
		if (!fixed.isBlank()) {
			for (String part : fixed.split(";")) {
				String[] xz = part.trim().split(",");
				if (xz.length != 2) {
					continue;
				}
				int fx = Integer.parseInt(xz[0].trim());
				int fz = Integer.parseInt(xz[1].trim());
				int gy = camera.level().getServer().overworld().getChunkSource()
						.getGenerator().getBaseHeight(fx, fz, Heightmap.Types.WORLD_SURFACE_WG,
						camera.level(), camera.level().getServer().overworld()
						.getChunkSource().randomState());
				// The camera stands 18 blocks back on both x and z and 9 above the surface, aimed
				// at the surface point.
				out.add(aim("at_" + fx + "_" + fz, fx - 18, gy + 9, fz - 18, fx, gy, fz));
			}
			return out;
		}
		// Dry spans come first, so real ones fill only what is left of the six slots.
		List<Span> order = new ArrayList<>(dry);
		order.addAll(real);
		for (Span s : order) {
			if (out.size() >= 6) {
				break;
			}
			// Side-on, 20 blocks off the span's axis.
			double back = 20;
			// The offset (-dirZ, dirX) is the direction turned 90 degrees: direction (1,0) puts
			// the camera 20 blocks toward +z.
			double cx = s.x() - s.dirZ() * back;
			double cz = s.z() + s.dirX() * back;
			out.add(aim((dry.contains(s) ? "dry_" : "real_") + s.x() + "_" + s.z(),
					cx, s.y() + 7, cz, s.x(), s.y() - 2, s.z()));
		}
		return out;
	}

	private static Pose aim(String name, double x, double y, double z, double tx, double ty, double tz) {
		double dx = tx - x;
		double dy = ty - y;
		double dz = tz - z;
		// Yaw 0 faces +z, so a target due +x gives -90; positive pitch looks down.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
		return new Pose(name, x, y, z, yaw, pitch);
	}

	private static void show(ServerLevel level, Pose p) {
		// Noon for every pose.
		level.registryAccess().get(WorldClocks.OVERWORLD)
				.ifPresent(c -> level.getServer().clockManager().setTotalTicks(c, 6000L));
		// The empty relative set makes the position and rotation absolute.
		camera.teleportTo(level, p.x(), p.y(), p.z(), Set.of(), p.yaw(), p.pitch(), true);
	}
}
