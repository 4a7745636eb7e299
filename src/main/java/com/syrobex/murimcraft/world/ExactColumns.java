/*
 * Finds each column's highest WORLD_SURFACE_WG-opaque block and, when asked, its highest
 * OCEAN_FLOOR_WG-opaque block by sampling the generator's final density and aquifer directly. walk
 * is the one sampler: it scans 32-block bands from the top of the height range downward and stops
 * once every column has its answers. top fills a whole chunk's top Y and block and keeps them per
 * instance. surface and oceanFloor read heightmap values from 4-column strips that bases sweeps
 * lazily into a per-thread LRU cache, which instances with the same generator, random state and
 * height range share. prefetch sweeps many missing strips at once before a batch of lookups, and
 * Walker sends the two worldgen heightmap types through these columns.
 */
package com.syrobex.murimcraft.world;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.mixin.NoiseColumnInvoker;
import com.syrobex.murimcraft.village.SurveyFan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public final class ExactColumns {

	/**
	 * Columns per strip: a chunk's 16 x positions split into four strips, one bit each in
	 * Entry.done.
	 */
	private static final int STRIP = 4;

	/**
	 * Layers per sampled density volume in walk; the lowest band is shorter when the height range
	 * isn't a multiple of 32.
	 */
	static final int BAND = 32;

	private final NoiseBasedChunkGenerator gen;

	private final LevelHeightAccessor heights;

	private final RandomState state;

	/**
	 * Whole chunks filled by top, keyed like bases; nothing in this class removes them.
	 */
	private final Map<Long, Chunk> chunks = new HashMap<>();

	public ExactColumns(NoiseBasedChunkGenerator gen, LevelHeightAccessor heights, RandomState state) {

		this.gen = gen;

		this.heights = heights;

		this.state = state;

	}

	/**
	 * Returns the raw Y (not +1) of the column's highest WORLD_SURFACE_WG-opaque block and that
	 * block, or null when none was found; the first call in a chunk walks all 256 columns.
	 */
	public Object[] top(int x, int z) {

		int cx = x >> 4, cz = z >> 4;

		// The key packs cx into the high 32 bits and cz's low 32 bits, e.g. cx=1, cz=-1 gives
		// 0x00000001FFFFFFFF; x=-3 gives cx=-1 and local x 13.
		Chunk c = chunks.computeIfAbsent((long) cx << 32 ^ (long) cz & 0xffffffffL, key -> fill(cx, cz));

		// Index is localX*16 + localZ, the layout walk writes.
		int i = (x & 15) << 4 | z & 15;

		return c.top[i] == UNKNOWN ? null : new Object[] { c.top[i], c.block[i] };

	}

	/**
	 * Marks a column not yet answered; walk leaves it when no matching block exists.
	 */
	private static final int UNKNOWN = Integer.MIN_VALUE;

	private record Chunk(int[] top, BlockState[] block) {
	}

	private Chunk fill(int chunkX, int chunkZ) {

		int[] top = new int[256];

		BlockState[] block = new BlockState[256];

		// A block array and no floor array, so walk finds 256 tops and their blocks only.
		walk(chunkX << 4, 16, chunkZ << 4, top, block, null);

		return new Chunk(top, block);

	}

	/**
	 * The WORLD_SURFACE_WG height at a column, as a heightmap value (top opaque
	 * block + 1, minY when the column has none), read from the noise column.
	 */
	public int surface(int x, int z) {

		return bases(x, z)[(x & 15) << 4 | z & 15];

	}

	public int oceanFloor(int x, int z) {

		return bases(x, z)[256 + ((x & 15) << 4 | z & 15)];

	}

	/**
	 * Returns the chunk's 512-value array with x's strip swept; other strips may still hold
	 * UNKNOWN, so callers index only inside x's strip.
	 */
	private int[] bases(int x, int z) {

		int cx = x >> 4, cz = z >> 4;

		long key = (long) cx << 32 ^ (long) cz & 0xffffffffL;

		int strip = (x & 15) / STRIP;

		// One-entry memo: repeated reads in the same chunk and strip skip the map lookup and its
		// access-order update.
		if (key == lastKey && strip == lastStrip) return last;

		Shared shared = shared();

		Entry e = shared.bases.get(key);

		if (e == null) {

			e = new Entry();

			Arrays.fill(e.cols, UNKNOWN);

			shared.bases.put(key, e);

			// Counts chunk entries created, not strips swept.
			swept++;

		}

		// Strip 0 to 3 from local x; e.g. x=37 gives local 5, strip 1, done bit 2.
		if ((e.done & 1 << strip) == 0) sweepStrip(e, cx, cz, strip);

		lastKey = key;

		lastStrip = strip;

		return last = e.cols;

	}

	public int chunksSwept() {

		return swept;

	}

	/**
	 * Memo for bases: the last chunk key, strip and array; Long.MIN_VALUE means no memo.
	 */
	private long lastKey = Long.MIN_VALUE;

	private int lastStrip = -1;

	private int[] last;

	private int swept;

	private Shared shared;

	/**
	 * Completed sweeps are kept per thread, keyed by {generator, state, height
	 * range}, and LRU-evicted at a cap, so columns read again later cost nothing
	 * after their first sweep. -Dmurimcraft.exactColumnsShared=0 disables the
	 * sharing and the cap.
	 */
	private static final int SHARED_CHUNKS = Integer.getInteger("murimcraft.exactColumnsShared", 1024);

	private static final ThreadLocal<Shared> SHARED = new ThreadLocal<>();

	private Shared shared() {

		// Once found, an instance keeps its Shared even if the thread-local is later replaced.
		if (shared != null) return shared;

		Shared s = SHARED.get();

		// Generator and state are compared by identity; any mismatch, or sharing turned off,
		// starts an empty cache.
		if (s == null || s.gen != gen || s.state != state || s.minY != heights.getMinY()
				|| s.height != heights.getHeight() || SHARED_CHUNKS <= 0) {

			s = new Shared(gen, state, heights.getMinY(), heights.getHeight());

			// With sharing off the new cache belongs to this instance alone, and removeEldestEntry
			// never evicts from it.
			if (SHARED_CHUNKS > 0) SHARED.set(s);

		}

		return shared = s;

	}

	private static final class Shared {

		final NoiseBasedChunkGenerator gen;

		final RandomState state;

		final int minY, height;

		/**
		 * Access-ordered: each get moves an entry to the tail, so after a put the least recently
		 * read chunk is dropped once size exceeds SHARED_CHUNKS.
		 */
		final LinkedHashMap<Long, Entry> bases = new LinkedHashMap<>(256, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, ExactColumns.Entry> e) {

				return SHARED_CHUNKS > 0 && size() > SHARED_CHUNKS;

			}
		};

		Shared(NoiseBasedChunkGenerator gen, RandomState state, int minY, int height) {

			this.gen = gen;

			this.state = state;

			this.minY = minY;

			this.height = height;

		}
	}

	/**
	 * Per chunk: the 256 surface columns then the 256 ocean-floor columns, as
	 * heightmap values (y+1, unknown = minY). Filled one strip at a time; done
	 * holds a bit per finished strip.
	 */
	private static final class Entry {

		final int[] cols = new int[512];

		int done;

	}

	/** Re-walks the whole chunk and compares each swept strip against it; a diagnostic. */
	private static final boolean VERIFY_BANDS = Boolean.getBoolean("murimcraft.verifyColumns");

	public static final ThreadLocal<long[]> BAND_CHECKS = ThreadLocal.withInitial(() -> new long[2]);

	private void sweepStrip(Entry e, int chunkX, int chunkZ, int strip) {

		long t0 = System.nanoTime();

		// done is set only after store succeeds, so a failed sweep leaves the strip to be swept
		// again, while the finally still counts it and its time.
		try {
			int[][] pair = standaloneStrip(chunkX, chunkZ, strip);
			store(e, strip, pair[0], pair[1]);
			if (VERIFY_BANDS) verifyStrip(e, chunkX, chunkZ, strip);
			e.done |= 1 << strip;
		} finally {
			long[] s = SWEEPS.get();
			s[0]++;
			s[1] += System.nanoTime() - t0;
		}

	}

	/** Stores a swept strip (tops, floors; heightmap values, y+1, unknown=minY). */
	private void store(Entry e, int strip, int[] top, int[] floor) {
		// A 64-slot strip gives 4 columns.
		int cw = top.length / 16; // strip width in columns

		int none = heights.getMinY();

		for (int xIn = 0; xIn < cw; xIn++) {

			for (int zz = 0; zz < 16; zz++) {

				// Maps walk's xIn*16+zz into the chunk layout; e.g. strip 2, xIn 1, zz 5 gives col
				// (9<<4)|5 = 149, floor at 405.
				int i = xIn * 16 + zz, col = (strip * cw + xIn) << 4 | zz;

				// Heightmap convention: a top block at y=63 stores 64.
				e.cols[col] = top[i] == UNKNOWN ? none : top[i] + 1;

				e.cols[256 + col] = floor[i] == UNKNOWN ? none : floor[i] + 1;

			}
		}
	}

	/**
	 * Sweeps one 4-column strip from its own NoiseChunk, so strips can be swept
	 * concurrently. Returns the top and floor Y per column.
	 */
	private int[][] standaloneStrip(int chunkX, int chunkZ, int strip) {
		int[] top = new int[64], floor = new int[64];
		// Offsets minX by strip*4 and walks 4 x columns across all 16 z, with floors and no
		// blocks.
		walk((chunkX << 4) + strip * STRIP, STRIP, chunkZ << 4, top, null, floor);
		return new int[][] { top, floor };
	}

	private void walk(int minX, int sizeX, int minZ, int[] top, BlockState[] block,
			int[] floor) {

		// Every column starts unanswered; an empty height range returns with all of them still
		// UNKNOWN.
		Arrays.fill(top, UNKNOWN);

		if (floor != null) Arrays.fill(floor, UNKNOWN);

		NoiseGeneratorSettings settings = gen.generatorSettings().value();

		// Clamped to the accessor, so the sweep covers only the level's height range.
		NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(heights);

		if (noise.height() <= 0) return;

		Aquifer.FluidPicker picker = ((NoiseColumnInvoker) gen).murimcraft$fluidPicker().get();

		Predicate<BlockState> opaque = Heightmap.Types.WORLD_SURFACE_WG.isOpaque(),

				solid = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();

		BlockState fallback = settings.defaultBlock();

		// Whole walk volume for the NoiseChunk; each band below samples a sub-volume of it.
		DensityVolume all = new DensityVolume(sizeX, noise.height(), 16, minX, noise.minY(), minZ);

		try (NoiseChunk chunk = new NoiseChunk(state, null, settings, picker, Blender.empty(), all)) {

			Aquifer aquifer = chunk.aquifer();

			DensitySampler.Bound density = chunk.cachingSamplers().get(settings.noiseRouter().finalDensity());

			// Answers still owed: one top per column plus one floor when floors are wanted, e.g.
			// 4*16*2 = 128 for a strip, 256 for a chunk from fill.
			int open = sizeX * 16 * (floor != null ? 2 : 1);

			// Predicate results for the last distinct state, compared by reference and kept across
			// columns and bands so repeated states skip both tests.
			BlockState seen = null;

			boolean seenOpaque = false, seenSolid = false;

			// Exclusive top of the range; e.g. minY -64, height 384 gives bands 288..319 down to
			// -64..-33, twelve in all.
			int bandTop = noise.minY() + noise.height();

			// Sample top-down in bands until every column has what it needs.
			while (bandTop > noise.minY() && open > 0) {

				int bandMin = Math.max(noise.minY(), bandTop - BAND);

				DensityVolume v = new DensityVolume(sizeX, bandTop - bandMin, 16, minX, bandMin, minZ);

				try (ScopedDensityBuffer buffer = density.sampleVolume(v)) {

					for (int zIn = 0; zIn < 16; zIn++)
						for (int xIn = 0; xIn < sizeX; xIn++) {

							int i = xIn * 16 + zIn;

							// Columns answered in a higher band are skipped.
							if (top[i] != UNKNOWN && (floor == null || floor[i] != UNKNOWN)) continue;

							int blockX = minX + xIn, blockZ = minZ + zIn;

							for (int y = v.sizeY() - 1; y >= 0; y--) {

								int blockY = bandMin + y;

								// The aquifer turns the sampled density into a block state; a null
								// result falls back to the settings' default block.
								BlockState sub = aquifer.computeSubstance(blockX, blockY, blockZ,
										buffer.get(v.indexUnchecked(xIn, y, zIn)));

								if (sub == null) sub = fallback;

								if (sub != seen) {

									seen = sub;

									seenOpaque = opaque.test(sub);

									seenSolid = solid.test(sub);

								}

								// Scanning top-down, the first match is the highest, so later
								// matches are ignored.
								if (top[i] == UNKNOWN && seenOpaque) {

									top[i] = blockY;

									if (block != null) block[i] = sub;

									open--;

								}

								if (floor != null && floor[i] == UNKNOWN && seenSolid) {

									floor[i] = blockY;

									open--;

								}

								// Ends the column once its answers are in, so its lower layers in
								// this band are never resolved.
								if (top[i] != UNKNOWN && (floor == null || floor[i] != UNKNOWN)) break;

							}
						}
				}

				bandTop = bandMin;

			}
		}

	}

	/**
	 * Sweeps the strips a batch of columns still needs in parallel, then installs
	 * them. Skipped when fewer than PREFETCH_MIN strips are missing. Off with
	 * -Dmurimcraft.exactColumnsPrefetch=false.
	 */
	private static final boolean PREFETCH = !"false".equals(System.getProperty("murimcraft.exactColumnsPrefetch"));

	private static final int PREFETCH_MIN = 3;

	public void prefetch(int[] xs, int[] zs, int n) {
		if (!PREFETCH || n <= 0) return;
		Shared shared = shared();
		int cw = STRIP;
		var want = new LinkedHashMap<Long, int[]>();
		for (int i = 0; i < n; i++) {
			int cx = xs[i] >> 4, cz = zs[i] >> 4, strip = (xs[i] & 15) / cw;
			long key = (long) cx << 32 ^ (long) cz & 0xffffffffL;
			Entry e = shared.bases.get(key);
			// putIfAbsent queues one job per missing chunk strip, however many columns fall in it.
			if (e == null || (e.done & 1 << strip) == 0) want.putIfAbsent(key * 8L + strip, new int[] { cx, cz, strip });
		}
		if (want.size() < PREFETCH_MIN) return; // a few strips are swept on demand instead
		long t0 = System.nanoTime();
		var jobs = new ArrayList<>(want.values());
		int[][][] out = new int[jobs.size()][][];
		// Each job writes only its own out slot; the cache is touched afterwards, on this thread.
		SurveyFan.indexesWithCaller(jobs.size(), j ->
			out[j] = standaloneStrip(jobs.get(j)[0], jobs.get(j)[1], jobs.get(j)[2]));
		for (int j = 0; j < jobs.size(); j++) {
			int[] job = jobs.get(j);
			long key = (long) job[0] << 32 ^ (long) job[1] & 0xffffffffL;
			Entry e = shared.bases.get(key);
			if (e == null) { e = new Entry(); Arrays.fill(e.cols, UNKNOWN); shared.bases.put(key, e); swept++; }
			// A strip finished after the scan above is left as it is.
			if ((e.done & 1 << job[2]) == 0) {
				store(e, job[2], out[j][0], out[j][1]);
				e.done |= 1 << job[2];
				if (VERIFY_BANDS) verifyStrip(e, job[0], job[1], job[2]);
			}
		}
		// Drops the one-entry memo so the next bases call looks the chunk up again.
		lastKey = Long.MIN_VALUE;
		long[] s = SWEEPS.get();
		// Both counters take the job count and the elapsed time, install included.
		s[0] += jobs.size();
		s[1] += System.nanoTime() - t0;
		long[] pf = PREFETCHED.get();
		pf[0] += jobs.size();
		pf[1] += System.nanoTime() - t0;
	}

	/**
	 * Per-thread count of strips swept by prefetch and their time; SWEEPS counts them too.
	 */
	public static final ThreadLocal<long[]> PREFETCHED = ThreadLocal.withInitial(() -> new long[2]);

	/**
	 * Walks the full chunk with floors, converts as store does, and counts the strip's columns
	 * whose values differ from the stored ones.
	 */
	private void verifyStrip(Entry e, int chunkX, int chunkZ, int strip) {

		int[] checkTop = new int[256], checkFloor = new int[256];

		walk(chunkX << 4, 16, chunkZ << 4, checkTop, null, checkFloor);

		int bad = 0, none = heights.getMinY();

		for (int xIn = 0; xIn < STRIP; xIn++)
			for (int zz = 0; zz < 16; zz++) {

				int col = (strip * STRIP + xIn) << 4 | zz,
						topY = checkTop[col] == UNKNOWN ? none : checkTop[col] + 1,
								floorY = checkFloor[col] == UNKNOWN ? none : checkFloor[col] + 1;

				if (topY != e.cols[col] || floorY != e.cols[256 + col]) bad++;

			}

		// Slot 0 counts verified strips, slot 1 sums mismatched columns.
		long[] c = BAND_CHECKS.get();

		c[0]++;

		c[1] += bad;

		if (bad > 0) Murimcraft.LOGGER.warn(
				"MURIM_PERF band_mismatch chunk={},{} strip={} columns={}", chunkX, chunkZ, strip, bad);

	}

	/** The 4-block strip sweeps: count and time, per thread (telemetry, not path). */
	public static final ThreadLocal<long[]> SWEEPS = ThreadLocal.withInitial(() -> new long[2]);

	/**
	 * Holds its own ExactColumns, so the memo and whole-chunk map are per Walker while swept
	 * strips are shared per thread.
	 */
	public static final class Walker {

		private final NoiseBasedChunkGenerator gen;

		private final LevelHeightAccessor heights;

		private final RandomState state;

		private final ExactColumns columns;

		public Walker(NoiseBasedChunkGenerator gen, LevelHeightAccessor heights, RandomState state) {

			this.gen = gen;

			this.heights = heights;

			this.state = state;

			this.columns = new ExactColumns(gen, heights, state);

		}

		/**
		 * WORLD_SURFACE_WG and OCEAN_FLOOR_WG are answered from the exact columns;
		 * any other type is delegated to the generator.
		 */
		public int baseHeight(int x, int z, Heightmap.Types type) {

			if (type == Heightmap.Types.WORLD_SURFACE_WG) return columns.surface(x, z);

			if (type == Heightmap.Types.OCEAN_FLOOR_WG) return columns.oceanFloor(x, z);

			// Other types use the same accessor and random state.
			return gen.getBaseHeight(x, z, type, heights, state);

		}
	}
}
