/*
 * Runs structure locate commands as one server-wide job that each server tick advances by a short
 * slice. enqueue builds a Job with a queue of structures; tick first checks that the requester is
 * still there and that the deadline has not passed, then calls Job.step. Job.step drives one
 * Member's Search, which hands batches of candidate chunks to background workers and returns
 * RUNNING until it predicts a start, runs out of candidates or hits a limit. The job keeps the
 * nearest answer across structures, then reports it or a failure line; the static active field is
 * cleared when a job ends and on server stop.
 */
package com.syrobex.murimcraft.village.locate;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.village.TwinPlacement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bounded, time-sliced structure locate for Murimcraft structures. Only one job runs at a time; each server tick advances it by a
 * short slice, while candidate chunks are surveyed in batches on background workers. A job ends after a 60-second deadline at most.
 */
public final class TownLocator {

	/**
	 * Sixty seconds in nanoseconds, compared with System.nanoTime differences measured from
	 * Job.began.
	 */
	static final long DEADLINE_NANOS = 60_000_000_000L;
	/**
	 * Equals the number of grid cells in rings 0 through MAX_RING: 1 + 8·(1+…+100) = 40,401.
	 */
	static final int MAX_SCANNED = 40_401;
	/**
	 * Caps hits (predicted starts, valid or not) per Search; checked before each new batch.
	 */
	static final int MAX_SURVEYS = 1200;
	/**
	 * Highest spread ring index that is queued; refill accepts rings 0 through this value
	 * inclusive.
	 */
	static final int MAX_RING = 100;
	/* The single running job, if any. */
	private static Job active;
	/**
	 * Chunks handed to one background survey; a batch stops at its first hit, and its untried
	 * chunks return to the front of the queue.
	 */
	private static final int BATCH = 16;

	private TownLocator() { }

	/**
	 * The tick listener runs after every server tick, and its time is recorded under the OTHER
	 * section.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
			long timing = TickTimings.open();
			tick();
			TickTimings.close(Section.OTHER, timing);
		});
		// The reservation states hold their random state, so they are dropped with the server.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> { active = null; com.syrobex.murimcraft.village.town.TownReservations.forget(); });
	}

	/** True while a locate job is running. */
	public static boolean searching() {
		return active != null;
	}

	/** Murimcraft structures served by this locator; the two cities and the cult seat are excluded. */
	public static boolean handles(ResourceKey<Structure> key) {
		Identifier id = key.identifier();
		return id.getNamespace().equals("murimcraft")
				&& !id.getPath().equals("demonic_city")
				&& !id.getPath().equals("alliance_city")
				&& !id.getPath().equals("demonic_cult_seat");
	}

	/**
	 * The seed answer becomes the job's starting best, and later predictions replace it only if
	 * strictly closer. Returns 1 for queued and 0 when another requester's job blocks this one.
	 */
	public static int enqueue(CommandSourceStack source, String name, List<Holder<Structure>> structures, MurimLocate.Answer seed) {
		// Requesters are compared by entity identity, so two sources without an entity, such as
		// the console, count as the same requester and the new one restarts the search.
		if (active != null && active.source.getEntity() != source.getEntity()) {
			source.sendFailure(Component.literal("A structure search is already running. Try again shortly."));
			return 0;
		}
		if (active != null) {
			active.cancel();
			active.source.sendFailure(Component.literal("Previous structure search cancelled."));
		}
		active = new Job(source, name, structures, seed);
		source.sendSuccess(() -> Component.literal("Searching for " + name + " (up to 60 seconds). Repeat this command to restart. The result arrives separately; command return value means queued, not distance."), false);
		return 1;
	}

	/**
	 * Order matters: the requester check comes first, then the deadline, and only then is new work
	 * started.
	 */
	private static void tick() {
		Job job = active;
		if (job == null) return;
		try {
			// Only entity sources are checked; if the entity was removed, changed level since
			// enqueue or disconnected, the job is dropped without any message.
			if (job.source.getEntity() != null && (job.source.getEntity().isRemoved()
					|| job.source.getEntity().level() != job.entityLevel
					|| job.source.getEntity() instanceof ServerPlayer player && player.hasDisconnected())) {
				job.cancel();
				active = null;
				return;
			}
			/* Deadline measured from when the job was enqueued. */
			if (System.nanoTime() - job.began >= DEADLINE_NANOS) {
				// At the deadline, a seeded or earlier predicted answer is still reported, and the
				// remaining structures are skipped.
				if (job.best != null) {
					job.conclude();
					return;
				}
				finish(job, LocateOutcome.BUDGET_RAN_OUT.message(job.name, "the 60-second time limit"));
				return;
			}
			// True means the job concluded and has already sent its result.
			if (job.step()) {
				job.cancel();
				if (active == job) active = null;
			}
		} catch (Exception e) {
			Murimcraft.LOGGER.warn("Bounded structure locate failed", e);
			finish(job, "Structure search stopped after an error; see server log.");
		}
	}

	/**
	 * Cancels the job, sends the failure line and logs totals with elapsed milliseconds; active is
	 * cleared only if it still holds this job, so a replacement job is left alone.
	 */
	private static void finish(Job job, String message) {
		job.cancel();
		job.source.sendFailure(Component.literal(message));
		Murimcraft.LOGGER.info("Structure locate {} ended: {} candidates={} surveys={} ms={}", job.name,
				message, job.scanned, job.surveys, (System.nanoTime() - job.began) / 1_000_000);
		if (active == job) active = null;
	}

	/**
	 * RUNNING means more work is pending; PREDICTED means a start was found at predicted(); NONE
	 * means candidates ran out; BUDGET means a limit was hit or a batch was cancelled or failed;
	 * UNSUPPORTED means the placement kind is not handled.
	 */
	public enum Status { RUNNING, PREDICTED, NONE, BUDGET, UNSUPPORTED }

	/**
	 * consumed is how many chunks of batch were tried; hit is the chunk that stopped the batch or
	 * null; start is null for twin hits and misses.
	 */
	private record Pass(List<ChunkPos> batch, int consumed, ChunkPos hit, StructureStart start) { }

	/**
	 * One structure's search. It picks the structure's single placement, queues candidate chunks (spread grid rings, concentric ring
	 * positions or cult territory sites) closest first, and surveys them in background batches. {@link #step()} only does a short slice
	 * of work on the calling thread.
	 */
	public static final class Search {

		final Holder<Structure> holder;
		final ResourceKey<Level> dimension;
		final RegistryAccess registries;
		final ChunkGenerator generator;
		final RandomState random;
		final ChunkGeneratorStructureState state;
		final StructureTemplateManager templates;
		final long seed;
		final LevelHeightAccessor heights;
		final BlockPos origin;

		/**
		 * Chunks waiting to be surveyed, taken from the front; each refill appends its chunks
		 * closest first.
		 */
		final ArrayDeque<ChunkPos> candidates = new ArrayDeque<>();
		StructurePlacement placement;
		RandomSpreadStructurePlacement spread;
		/**
		 * At most one batch is pending at a time.
		 */
		CompletableFuture<Pass> survey;
		ChunkPos predicted;
		/**
		 * Index of the next spread ring to queue.
		 */
		int ring;
		/**
		 * Counts chunks that finished batches actually tried, not chunks queued.
		 */
		int scanned;
		int surveys;
		boolean ringsQueued;
		CompletableFuture<List<ChunkPos>> rings;
		/**
		 * Volatile because worker lambdas poll it between chunks.
		 */
		volatile boolean cancelled;

		/** Candidate and grid-ring limits for the search. */
		public int maxScanned = MAX_SCANNED;
		public int maxRing = MAX_RING;

		/** Centre and radius of the Cult territory; used only in cult mode. */
		public int territoryX;
		public int territoryZ;
		public int territoryRadius = CultSites.radius();
		boolean cultMode;
		boolean cultQueued;
		/**
		 * Twin searches take the first candidate as the hit without generating a start.
		 */
		boolean twin;
		CompletableFuture<List<ChunkPos>> cult;
		/** Why a NONE or BUDGET result ended the search, for the failure line. */
		public String endNote = "";

		/** Placement to use instead of the generator's own, if set. */
		public StructurePlacement forced;
		/** Total and longest time spent inside step(). */
		public long workNanos;
		public long maxSliceNanos;

		public Search(Holder<Structure> holder, ResourceKey<Level> dimension, RegistryAccess registries,
				ChunkGenerator generator, RandomState random, ChunkGeneratorStructureState state,
				StructureTemplateManager templates, long seed, LevelHeightAccessor heights, BlockPos origin) {
			this.holder = holder;
			this.dimension = dimension;
			this.registries = registries;
			this.generator = generator;
			this.random = random;
			this.state = state;
			this.templates = templates;
			this.seed = seed;
			this.heights = heights;
			this.origin = origin;
			this.territoryX = CultSites.centerX(seed);
			this.territoryZ = CultSites.centerZ(seed);
		}

		/**
		 * Generator, random state and structure state come from the level's chunk source; the
		 * level also serves as the height accessor.
		 */
		static Search of(ServerLevel level, Holder<Structure> holder, BlockPos origin) {
			ServerChunkCache cache = level.getChunkSource();
			return new Search(holder, level.dimension(), level.registryAccess(), cache.getGenerator(),
					cache.randomState(), cache.getGeneratorState(), level.getStructureTemplateManager(),
					level.getSeed(), level, origin);
		}

		public ChunkPos predicted() { return predicted; }

		public int scanned() { return scanned; }

		public int surveys() { return surveys; }

		/** Stops the search and cancels a running survey batch. */
		public void cancel() {
			// cancel(false) does not interrupt a running worker; the worker stops when it next
			// reads cancelled.
			cancelled = true;
			if (survey != null) survey.cancel(false);
		}

		/**
		 * Each slice's time is added to workNanos and maxSliceNanos even when stepNow throws.
		 */
		public Status step() {
			long thisSlice = System.nanoTime();
			try {
				return stepNow(thisSlice);
			} finally {
				long elapsed = System.nanoTime() - thisSlice;
				workNanos += elapsed;
				maxSliceNanos = Math.max(maxSliceNanos, elapsed);
			}
		}

		private Status stepNow(long thisSlice) {
			// The placement is resolved on the first call and reused afterwards.
			if (placement == null) {
				/* Only structures with exactly one spread or concentric-ring placement are supported. */
				List<StructurePlacement> placements = forced != null ? List.of(forced) : state.getPlacementsForStructure(holder);
				if (placements.size() != 1) return Status.UNSUPPORTED;
				placement = placements.getFirst();
				if (placement instanceof RandomSpreadStructurePlacement p) {
					spread = p;
				} else if (!(placement instanceof ConcentricRingsStructurePlacement)) {
					return Status.UNSUPPORTED;
				}
				cultMode = CultSites.isCult(placement);
				twin = placement instanceof TwinPlacement;
			}
			if (survey != null) {
				if (!survey.isDone()) return Status.RUNNING;
				/* A cancelled or failed batch ends the search; otherwise its unconsumed chunks go back to the front of the queue. */
				Pass pass = !survey.isCancelled() && !survey.isCompletedExceptionally() ? survey.join() : null;
				survey = null;
				if (pass == null) return end(Status.BUDGET, "search cancelled");
				// Example: in a 16-chunk batch with a hit at the 5th chunk, consumed is 5, and
				// chunks 6 to 16 are pushed back in reverse so they keep their order at the queue
				// front.
				scanned += pass.consumed();
				for (int i = pass.batch().size() - 1; i >= pass.consumed(); i--) candidates.addFirst(pass.batch().get(i));
				if (pass.hit() != null) {
					surveys++;
					// A non-cult hit whose start is missing or invalid still counts toward
					// surveys, but the search goes on; twin hits are always accepted.
					if (twin || pass.start() != null && pass.start().isValid()) {
						predicted = pass.hit();
						return Status.PREDICTED;
					}
				}
			}

			if (surveys >= MAX_SURVEYS) return end(Status.BUDGET, surveys + " starts predicted");
			// The cult site list is computed once on a worker; its supplier watches cancelled.
			if (cultMode && cult == null) {
				cult = CompletableFuture.supplyAsync(() -> CultSites.placed(holder, placement, state, generator, random,
						seed, territoryX, territoryZ, territoryRadius, () -> cancelled), Util.backgroundExecutor());
			}
			// No candidates are queued until the site list is ready.
			if (cultMode && !cultQueued && !cult.isDone()) return Status.RUNNING;
			// Concentric ring positions are computed on a worker only when first needed.
			if (!cultMode && spread == null && !ringsQueued) {
				if (rings == null) {
					ConcentricRingsStructurePlacement concentric = (ConcentricRingsStructurePlacement) placement;
					rings = CompletableFuture.supplyAsync(() -> state.getRingPositionsFor(concentric), Util.backgroundExecutor());
				}
				if (!rings.isDone()) return Status.RUNNING;
			}
			// Refills until the queue has work or 2 ms of this slice have passed; any non-RUNNING
			// status from refill ends the search.
			while (System.nanoTime() - thisSlice < 2_000_000L && candidates.isEmpty()) {
				Status over = refill();
				if (over != Status.RUNNING) return over;
			}
			// If the queue is still empty, the next tick tries again.
			if (candidates.isEmpty()) return Status.RUNNING;

			/* Survey up to BATCH candidates on a worker so the tick thread only hands out work. */
			List<ChunkPos> batch = new ArrayList<>(BATCH);
			while (batch.size() < BATCH && !candidates.isEmpty()) batch.add(candidates.removeFirst());
			survey = CompletableFuture.supplyAsync(() -> {
				int consumed = 0;
				for (ChunkPos pos : batch) {
					// A cancelled worker reports the whole batch as consumed with no hit.
					if (cancelled) return new Pass(batch, batch.size(), null, null);
					consumed++;
					// Twin mode: the first chunk of the batch is the hit and nothing is generated.
					if (twin) return new Pass(batch, consumed, pos, null);
					// Non-cult chunks that fail the quick biome check or the placement's own
					// structure-chunk test are skipped before the costly generate call; cult sites
					// skip both checks.
					if (!cultMode && (!biomeMayAdmit(pos) || !placement.isStructureChunk(state, pos.x(), pos.z()))) continue;
					// The biome predicate admits only the structure's own biomes; cult mode skips
					// invalid starts here, while other modes return the hit and stepNow judges
					// validity.
					StructureStart start = holder.value().generate(holder, dimension, registries, generator,
							generator.getBiomeSource(), random.createClimateSampler(SamplerContext.EMPTY_UNCACHED), random, templates, seed, pos,
							0, heights, b -> holder.value().biomes().contains(b));
					if (cultMode && (start == null || !start.isValid())) continue;
					return new Pass(batch, consumed, pos, start);
				}
				return new Pass(batch, consumed, null, null);
			}, Util.backgroundExecutor());
			return Status.RUNNING;
		}

		/** Quick check whether one of the structure's biomes is found at the chunk centre at a few heights. */
		private boolean biomeMayAdmit(ChunkPos pos) {
			// Block coordinates become quart coordinates with >> 2; for example, chunk x 2 has
			// middle block 40, which is quart 10.
			for (int y : new int[]{64, 120, 200}) {
				Holder<Biome> biome = generator.getBiomeSource().createUncachedResolver(random)
						.getNoiseBiome(pos.getMiddleBlockX() >> 2, y >> 2, pos.getMiddleBlockZ() >> 2);
				if (holder.value().biomes().contains(biome)) return true;
			}
			return false;
		}

		/** Records why the search ended and returns the given status. */
		private Status end(Status status, String why) {
			endNote = why;
			return status;
		}

		/**
		 * Queues the next candidates for the current mode: cult sites or concentric positions all
		 * at once, or the next spread ring.
		 */
		private Status refill() {
			if (cultMode) {
				/* The cult site list is queued once; when it is used up, no site passed. */
				if (cultQueued) return end(Status.NONE, "all " + scanned + " seed-predicted sites in the Cult territory checked, none passes its site checks");
				cultQueued = true;
				// A failed or cancelled site list is treated as empty, which ends the search with
				// NONE.
				List<ChunkPos> sites = !cult.isCompletedExceptionally() && !cult.isCancelled() ? cult.join() : List.of();
				ArrayList<ChunkPos> sorted = new ArrayList<>(sites);
				// Sites are compared at the origin's height, so only horizontal distance decides
				// the order.
				sorted.sort(Comparator.comparingDouble(p -> origin.distSqr(new BlockPos(p.getMiddleBlockX(), origin.getY(), p.getMiddleBlockZ()))));
				candidates.addAll(sorted);
				if (sorted.isEmpty()) return end(Status.NONE, "the seed predicts no site in the Cult territory");
				return Status.RUNNING;
			}
			// Because scanned counts only tried chunks, queued but untried chunks do not count
			// against this limit.
			if (scanned >= maxScanned) return end(Status.BUDGET, scanned + " candidates scanned");
			if (spread == null) {
				/* Concentric rings: all positions queued at once, closest first. */
				if (ringsQueued) return end(Status.NONE, scanned + " ring positions");
				ringsQueued = true;
				// A failed ring computation gives null and ends the search with NONE.
				List<ChunkPos> positions = rings != null && !rings.isCompletedExceptionally() ? rings.join() : null;
				if (positions == null || positions.isEmpty()) return end(Status.NONE, "no ring positions");
				ArrayList<ChunkPos> sorted = new ArrayList<>(positions);
				sorted.sort(Comparator.comparingDouble(p -> origin.distSqr(new BlockPos(p.getMiddleBlockX(), origin.getY(), p.getMiddleBlockZ()))));
				candidates.addAll(sorted);
				return Status.RUNNING;
			}
			if (ring > maxRing) return end(Status.BUDGET, "searched " + maxRing + " rings of " + spread.spacing() + " chunks");
			ChunkPos center = ChunkPos.containing(origin);
			// floorDiv finds the origin's grid cell even for negative coordinates; for example,
			// chunk x −5 with spacing 32 gives cell −1, where plain division would give 0.
			int gx = Math.floorDiv(center.x(), spread.spacing());
			int gz = Math.floorDiv(center.z(), spread.spacing());
			ArrayList<ChunkPos> next = new ArrayList<>();
			if (ring == 0) {
				// Each cell's potential chunk is computed from the chunk coordinates of the cell's
				// corner.
				next.add(spread.getPotentialStructureChunk(seed, gx * spread.spacing(), gz * spread.spacing()));
			} else {
				// Ring r walks the square of cells at distance r: each offset from −r to r−1 adds
				// one cell per edge, 8r cells in all. For r = 1, offset −1 gives (−1,−1), (1,−1),
				// (1,1), (−1,1) and offset 0 gives (0,−1), (1,0), (0,1), (−1,0).
				for (int offset = -ring; offset < ring; offset++) {
					int[][] edges = {{offset, -ring}, {ring, offset}, {-offset, ring}, {-ring, -offset}};
					for (int[] edge : edges) {
						next.add(spread.getPotentialStructureChunk(seed, (gx + edge[0]) * spread.spacing(),
								(gz + edge[1]) * spread.spacing()));
					}
				}
			}
			// Sorting applies within this ring only; chunks from earlier rings stay ahead in the
			// queue.
			next.sort(Comparator.comparingDouble(p -> origin.distSqr(new BlockPos(p.getMiddleBlockX(), origin.getY(), p.getMiddleBlockZ()))));
			candidates.addAll(next);
			ring++;
			return Status.RUNNING;
		}

		public boolean twin() { return twin; }
	}

	/** One locate command: searches each structure in turn and keeps the closest answer. */
	private static final class Job {
		final CommandSourceStack source;
		final String name;
		/**
		 * The requester's level at enqueue; tick drops the job if the entity later moves to
		 * another level.
		 */
		final Level entityLevel;
		final long began = System.nanoTime();
		final ArrayDeque<Holder<Structure>> todo;
		Member current;
		MurimLocate.Answer best;
		/**
		 * The last NONE and BUDGET notes; a later structure overwrites an earlier one.
		 */
		String budget, none;
		int scanned, surveys;

		Job(CommandSourceStack source, String name, List<Holder<Structure>> structures, MurimLocate.Answer seed) {
			this.source = source;
			this.name = name;
			this.best = seed;
			this.entityLevel = source.getEntity() == null ? null : source.getEntity().level();
			this.todo = new ArrayDeque<>(structures);
		}

		void cancel() { if (current != null) current.search.cancel(); }

		/**
		 * Returns true only after every structure is done and conclude has run. A finished member,
		 * including an UNSUPPORTED one, just clears current so the next structure starts on a
		 * later tick.
		 */
		boolean step() {
			if (current == null) {
				if (todo.isEmpty()) {
					conclude();
					return true;
				}
				current = new Member(source, todo.poll());
			}
			Search search = current.search;
			Status status = search.step();
			if (status == Status.RUNNING) return false;
			scanned += search.scanned;
			surveys += search.surveys;
			switch (status) {
				case PREDICTED -> {
					MurimLocate.Answer answer = current.answer();
					// On a tie the earlier answer, including a seeded one, is kept.
					if (best == null || answer.distance() < best.distance()) best = answer;
				}
				case NONE -> none = search.endNote;
				case BUDGET -> budget = search.endNote;
				default -> { }
			}
			current = null;
			return false;
		}

		/**
		 * Reporting order is a best answer, then a budget note, then a none note, and otherwise
		 * the standard not-found message, as when every structure was unsupported or the list was
		 * empty.
		 */
		void conclude() {
			cancel();
			if (best != null) {
				MurimLocate.report(source, name, best);
				Murimcraft.LOGGER.info("Structure locate {} predicted {} in {} distance={} candidates={} surveys={} ms={}",
						name, best.pos(), best.dimension().identifier(), best.distance(), scanned, surveys,
						(System.nanoTime() - began) / 1_000_000);
				if (active == this) active = null;
			} else if (budget != null) {
				finish(this, LocateOutcome.BUDGET_RAN_OUT.message(name, budget));
			} else if (none != null) {
				finish(this, LocateOutcome.NONE_EXISTS.message(name, none));
			} else {
				source.sendFailure(Component.translatable("commands.locate.structure.not_found", name));
				if (active == this) active = null;
			}
		}
	}

	/** One structure's search, with the level it runs in and its origin there. Cult structures are always searched in the overworld. */
	private static final class Member {
		final ServerLevel level;
		final BlockPos origin;
		final Search search;

		Member(CommandSourceStack source, Holder<Structure> holder) {
			// Placements are looked up in the overworld's structure state, wherever the requester
			// is.
			ServerLevel overworld = source.getServer().overworld();
			Optional<StructurePlacement> twinPlacement = CultSites.twinPlacement(overworld.registryAccess(), holder);
			// A twin placement from CultSites replaces the generator's placements and is also
			// forced on the search.
			List<StructurePlacement> placements = twinPlacement.map(List::of)
					.orElseGet(() -> overworld.getChunkSource().getGeneratorState().getPlacementsForStructure(holder));
			boolean cult = placements.size() == 1 && CultSites.isCult(placements.getFirst());
			this.level = cult ? overworld : source.getLevel();
			/* A cult search from the Nether scales the position to overworld coordinates. */
			int scale = cult && source.getLevel().dimension() == Level.NETHER ? 8 : 1;
			this.origin = scale == 1 ? BlockPos.containing(source.getPosition())
					: BlockPos.containing(source.getPosition().x * scale, source.getPosition().y, source.getPosition().z * scale);
			this.search = Search.of(level, holder, origin);
			if (twinPlacement.isPresent()) search.forced = twinPlacement.get();
		}

		MurimLocate.Answer answer() {
			ChunkPos at = search.predicted;
			if (search.twin()) {
				/* Twin answers lie in the Nether; the distance is measured in overworld blocks and scaled back. */
				ChunkPos nether = ((TwinPlacement) search.placement).netherChunk(at);
				BlockPos found = new BlockPos(nether.getMiddleBlockX(), 64, nether.getMiddleBlockZ());
				return new MurimLocate.Answer(Level.NETHER, found,
						(int) Math.hypot(found.getX() * 8.0 - origin.getX(), found.getZ() * 8.0 - origin.getZ()) / 8);
			}
			// The placement turns the chunk into a locate position; the distance is horizontal and
			// truncated to an int.
			BlockPos found = search.placement.getLocatePos(at);
			return new MurimLocate.Answer(level.dimension(), found,
					(int) Math.hypot(found.getX() - (double) origin.getX(), found.getZ() - (double) origin.getZ()));
		}
	}
}
