package com.syrobex.murimcraft.village.city;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CityColumn {

	private CityColumn() {}

	/** Memo key for {@link #solid}: the world seed and the column. */
	private record Sample(long seed, int x, int z) {}

	/**
	 * Memo for {@link #solid}.
	 *
	 * <p>The key carries the seed, so that one world's surface is never
	 * handed to another.</p>
	 */
	private static final ConcurrentHashMap<Sample, Integer> SAMPLES = new ConcurrentHashMap<>();

	/**
	 * The ground left untouched: the top solid block the stock generator
	 * produces for this column.
	 *
	 * <p>Answered from the generator's own noise rather than the level's
	 * heightmap, so blocks already placed here are not read as ground.
	 * Memoised per seed and column.</p>
	 */
	static int solid(WorldGenLevel level, int x, int z) {
		long seed = level.getLevel().getSeed();
		Sample key = new Sample(seed, x, z);
		Integer hit = SAMPLES.get(key);
		if (hit != null) return hit;

		// Keep the memo from growing without bound.
if (SAMPLES.size() > 8192) SAMPLES.clear();
		ChunkGenerator gen = level.getLevel().getChunkSource().getGenerator();
		// Surface of the untouched generated terrain.
		int top = gen.getBaseHeight(
				x, z, Heightmap.Types.WORLD_SURFACE_WG, level.getLevel(),
				level.getLevel().getChunkSource().randomState());
		// top - 1 turns the first air block above the surface into the top solid block; never
		// below two above the world floor.
		int solid = Math.max(level.getMinY() + 2, top - 1);
		// Another thread may have stored this column first; its answer wins.
Integer raced = SAMPLES.putIfAbsent(key, solid);
// Returning the stored value keeps every caller agreeing on one answer per column.
return raced == null ? solid : raced.intValue();
	}

	/**
	 * The ground as it now stands: the first block that is neither air nor
	 * replaceable, looking at most 16 blocks down from the surface heightmap.
	 */
	static int ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
		int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
		int min = level.getMinY() + 2;
		if (y < min) return min;
		// Stops after 16 steps or at the floor, whichever comes first; e.g. surface 80 checks down
		// to y 64.
		for (int i = 0; i < 16 && y > min; i++, y--) {
			BlockState below = level.getBlockState(p.set(x, y - 1, z));
			if (!below.isAir() && !below.canBeReplaced()) return y - 1;
		}
		return Math.max(min, y - 1);
	}

	/** Where a building's floor goes, rounded down to an even height. */
	static int floor(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
		int foot = solid(level, x, z);
		// When generated and present ground disagree wildly, trust the present one.
int natural = ground(level, p, x, z);
// A gap over 48 blocks means the generated surface is far from what stands now, e.g. foot 120
// against natural 60 picks 60.
int y = Math.abs(foot - natural) > 48 ? natural : foot;
// floorDiv rounds negative heights down too: -3 becomes -4, not -2.
y = Math.floorDiv(y, 2) * 2;
// Keeps 12 blocks of headroom under the build limit for the building itself.
return Math.max(level.getMinY() + 2, Math.min(level.getMaxY() - 12, y));
	}

	static void set(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z, BlockState state) {
		// Writes at the very bottom and top rows are dropped, so callers need not bounds-check.
		if (y <= level.getMinY() || y >= level.getMaxY()) return;
		level.setBlock(p.set(x, y, z), state, Block.UPDATE_CLIENTS);
	}

	/**
	 * Fills the column under a lot up to its surface and caps it with
	 * {@code top}, so a raised floor does not stand on air.
	 */
	static void pad(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int surface, BlockState top, BlockState fill) {
		int min = level.getMinY() + 1;
		int max = level.getMaxY() - 2;
		if (surface < min || surface > max) return;
		// Start just below the lower of the natural ground and the surface,
// but never more than 24 blocks below the surface.
int natural = ground(level, p, x, z);
// Example: surface 70, natural 40 gives from = max(39, 46) = 46, so the fill starts 24 below the
// surface.
int from = Math.max(min, Math.max(Math.min(natural, surface) - 1, surface - 24));
		for (int y = from; y < surface; y++) set(level, p, x, y, z, fill);
		// Footing continues below the padded range so the fill meets solid ground instead of
		// hanging.
		footing(level, p, x, z, from, fill);
		set(level, p, x, surface, z, top);
	}

	/**
	 * Fills downward from just below {@code bottom} until a block that is
	 * not replaceable is met.
	 */
	public static void footing(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int bottom, BlockState fill) {
		for (int y = bottom - 1; y > level.getMinY(); y--) {
			if (!CityGround.replaceable(level.getBlockState(p.set(x, y, z)))) return;
			set(level, p, x, y, z, fill);
		}
	}

	/**
	 * Clears a column between {@code from} and {@code to}, then underpins
	 * any built block left standing just above the cut.
	 */
	public static void cut(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int from, int to) {
		clear(level, p, x, z, from, to);
		// Underpins from the top of the cut so nothing built just above it is left floating.
		underpin(level, p, x, z, Math.min(level.getMaxY() - 2, to));
	}

	/**
	 * Fills down under a built block sitting just above {@code hi}: with
	 * that block if it is a full cube, otherwise with polished blackstone
	 * bricks, until a block that is not replaceable is met.
	 */
	static void underpin(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int hi) {
		if (hi + 1 >= level.getMaxY()) return;
		BlockState above = level.getBlockState(p.set(x, hi + 1, z));
		if (!built(above)) return;
		// Non-cube blocks such as stairs or slabs would leave gaps, so a full brick stands in.
		BlockState fill = above.isCollisionShapeFullBlock(level, p)
				? above : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		for (int y = hi; y > level.getMinY(); y--) {
			BlockState s = level.getBlockState(p.set(x, y, z));
			if (!CityGround.replaceable(s)) return;
			set(level, p, x, y, z, fill);
		}
	}

	/**
	 * Whether a block is architecture rather than terrain, fluid, foliage,
	 * logs or anything replaceable.
	 */
	static boolean built(BlockState s) {
		return !s.isAir()
				&& !s.canBeReplaced()
				&& s.getFluidState().isEmpty()
				&& !CityGround.terrain(s)
				&& !CityGround.needleJunk(s)
				&& !s.is(BlockTags.LEAVES)
				&& !s.is(BlockTags.LOGS);
	}

	static void clear(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int from, int to) {
		int hi = Math.min(level.getMaxY() - 2, to);
		for (int y = Math.max(level.getMinY() + 1, from); y <= hi; y++) {
			BlockState state = level.getBlockState(p.set(x, y, z));
			if (!state.isAir()) set(level, p, x, y, z, Blocks.AIR.defaultBlockState());
		}
	}
}
