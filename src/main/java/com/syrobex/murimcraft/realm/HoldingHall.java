package com.syrobex.murimcraft.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a holding's interior meets its terrain: the hall floor a chunk
 * already holds, found by scanning each column down from its top.
 *
 * <p>The floor is chosen by vote: the lowest height whose standing cells
 * number at least half of the most populous height's.
 */
public final class HoldingHall {
	/** How far below a column's top the scan reaches. */
	static final int DEPTH = 64;
	/** Below this many standing cells on one height the chunk has no room for a hall. */
	static final int MIN_CELLS = 24;

	/**
	 * An interior's geometry.
	 *
	 * <p>{@code cx}/{@code cz} are the world column the interior centres on.
	 *
	 * @param cells head-clear standing positions from the floor up to two blocks above it
	 * @param throne the hall's throne stair, if the floor carries one
	 */
	public record Hall(int y, List<BlockPos> cells, Optional<BlockPos> throne, int cx, int cz) {
		/** True when {@code pos} is at or above the floor within the centre's chunk. */
		public boolean under(BlockPos pos) {
			// Bit shifts floor toward negative infinity, so x = -1 lands in chunk -1 and not chunk
			// 0; integer division would merge the two chunks either side of zero.
			return pos.getY() >= y && pos.getX() >> 4 == cx >> 4 && pos.getZ() >> 4 == cz >> 4;
		}

		/**
		 * The totem's base: a replaceable floor-level cell with two air blocks
		 * above, more than two blocks from the throne's front, nearest the centre.
		 */
		public Optional<BlockPos> totem(ServerLevel level) {
			// With no throne the distance filter is dropped, so any cell that passes the air
			// checks can be chosen.
			BlockPos throneFront = front().orElse(null);
			return cells.stream()
					.filter(p -> p.getY() == y && level.getBlockState(p).canBeReplaced()
							&& level.getBlockState(p.above()).isAir() && level.getBlockState(p.above(2)).isAir())
					.filter(p -> throneFront == null || p.distManhattan(throneFront) > 2)
					.min(Comparator.comparingDouble(p -> flat(p, cx, cz)));
		}

		/** The ruler's stand: the cell closest to the throne's front (or the
		 * centre when there is no throne), with the height difference as the
		 * tie-break. */
		public Optional<BlockPos> seat() {
			// Without a throne the seat falls back to the centre column at floor height.
			BlockPos at = front().orElse(new BlockPos(cx, y, cz));
			return cells.stream().min(Comparator
					.comparingDouble((BlockPos p) -> flat(p, at.getX(), at.getZ()))
					.thenComparingInt(p -> Math.abs(p.getY() - at.getY())));
		}

		/**
		 * The quest-giver's stand: the cell closest to the throne's front (or
		 * the totem), skipping the ruler's seat and cells next to the totem.
		 */
		public Optional<BlockPos> giver(BlockPos totem) {
			// The seat is computed again here, so the giver never shares the ruler's cell; a null
			// ruler excludes nothing.
			BlockPos ruler = seat().orElse(null);
			BlockPos at = front().orElse(totem);
			// Manhattan distance of at least 2 keeps the giver off the totem's cell and its four
			// flat neighbours.
			return cells.stream().filter(p -> !p.equals(ruler) && p.distManhattan(totem) >= 2 && !p.equals(totem.above()))
					.min(Comparator
							.comparingDouble((BlockPos p) -> flat(p, at.getX(), at.getZ()))
							.thenComparingInt(p -> Math.abs(p.getY() - at.getY())));
		}

		/** The throne's front: one block off toward the centre. */
		Optional<BlockPos> front() {
			return throne.map(t -> {
				int dx = cx - t.getX();
				int dz = cz - t.getZ();
				// The stair steps one block along the axis with the larger offset toward the
				// centre, and ties go to z. Example: with the throne at (0,_,0) and the centre at
				// (3,_,-5), the front is (0,_,-1).
				return Math.abs(dz) >= Math.abs(dx) ? t.offset(0, 0, Integer.signum(dz)) : t.offset(Integer.signum(dx), 0, 0);
			});
		}

		/**
		 * Squared horizontal distance, used only for ordering, so the square root is skipped.
		 */
		private static double flat(BlockPos p, int x, int z) {
			double dx = p.getX() - x;
			double dz = p.getZ() - z;
			return dx * dx + dz * dz;
		}
	}

	private HoldingHall() {}

	public static Optional<Hall> of(ServerLevel level, int cx, int cz) {
		int chunkX = cx >> 4;
		int chunkZ = cz >> 4;
		// An unloaded chunk gives no hall, and its columns are never read.
		if (!level.hasChunk(chunkX, chunkZ)) {
			return Optional.empty();
		}
		Map<Integer, List<BlockPos>> byY = new HashMap<>();
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
			for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
				int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				// The scan starts just below the heightmap top and stops strictly above max(minY,
				// top - DEPTH), so at most 63 blocks of each column are checked.
				for (int y = top - 1; y > Math.max(level.getMinY(), top - DEPTH); y--) {
					// Reaching natural terrain ends the column, so caves and solid ground below
					// the built floor are never counted.
					if (HoldingTotems.natural(level.getBlockState(p.set(x, y, z)))) {
						break;
					}
					// Only spots at least three below the top count, so open roofs and tops of the
					// terrain are skipped.
					if (y <= top - 3 && stand(level, p)) {
						// p is mutable and reused, so each stored position has to be an immutable
						// copy.
						byY.computeIfAbsent(y, k -> new ArrayList<>()).add(p.immutable());
					}
				}
			}
		}
		int most = 0;
		for (List<BlockPos> cells : byY.values()) {
			most = Math.max(most, cells.size());
		}
		if (most < MIN_CELLS) {
			return Optional.empty();
		}
		// The lowest height holding at least half as many cells as the most populous one.
		int best = Integer.MAX_VALUE;
		for (Map.Entry<Integer, List<BlockPos>> e : byY.entrySet()) {
			// Example: if the most populous height has 40 cells, any height with 20 or more
			// qualifies, and the lowest of those wins. This favours the ground floor over a bigger
			// upper storey.
			if (2 * e.getValue().size() >= most && e.getKey() < best) {
				best = e.getKey();
			}
		}
		List<BlockPos> cells = new ArrayList<>();
		// Cells from the floor and the two heights above it are gathered, so raised daises and
		// steps count too.
		for (int dy = 0; dy <= 2; dy++) {
			cells.addAll(byY.getOrDefault(best + dy, List.of()));
		}
		return Optional.of(new Hall(best, List.copyOf(cells), throne(level, chunkX, chunkZ, best, cx, cz), cx, cz));
	}

	/** A standing spot: no fluid, low feet block, clear head, and a sturdy
	 * floor that is not natural terrain. */
	static boolean stand(ServerLevel level, BlockPos feet) {
		if (!level.getFluidState(feet).isEmpty() || !low(level, feet)
				|| !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
			return false;
		}
		BlockPos floor = feet.below();
		BlockState state = level.getBlockState(floor);
		return state.isFaceSturdy(level, floor, Direction.UP) && !HoldingTotems.natural(state);
	}

	/** The feet block has no collision or one at most a carpet high. */
	private static boolean low(ServerLevel level, BlockPos feet) {
		VoxelShape shape = level.getBlockState(feet).getCollisionShape(level, feet);
		// The limit is one sixteenth of a block plus a small margin for floating-point error, so
		// carpets and snow layers pass.
		return shape.isEmpty() || shape.max(Direction.Axis.Y) <= 0.062501;
	}

	/** Nearest stair one or two blocks above the floor, resting on a sturdy
	 * block with air above it. Empty when the floor carries none. */
	static Optional<BlockPos> throne(ServerLevel level, int chunkX, int chunkZ, int y, int cx, int cz) {
		BlockPos best = null;
		double bestD = Double.MAX_VALUE;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
			for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
				// Only stairs one or two blocks above the floor are looked for, which matches a
				// raised throne dais.
				for (int dy = 1; dy <= 2; dy++) {
					p.set(x, y + dy, z);
					if (level.getBlockState(p).is(BlockTags.STAIRS)) {
						BlockPos under = p.below();
						if (level.getBlockState(under).isFaceSturdy(level, under, Direction.UP)
								&& level.getBlockState(p.above()).isAir()) {
							double ddx = x - cx;
							double ddz = z - cz;
							double d = ddx * ddx + ddz * ddz;
							// The strict less-than keeps the first stair found on a distance tie.
							// The scan runs x, then z, then dy, so the lowest x and z win.
							if (d < bestD) {
								bestD = d;
								best = p.immutable();
							}
						}
					}
				}
			}
		}
		return Optional.ofNullable(best);
	}
}
