package com.syrobex.murimcraft.architecture.lint;

/**
 * A box of blocks that {@link StructureLint} reads: its bounds, the block at a cell, and what
 * the view knows about the ground and the streets around it.
 *
 * <ul>
 *   <li>{@link #at} answers {@code null} for an unknown cell (outside the view).</li>
 *   <li>By default the bottom row stands on real ground, no block counts as terrain and no
 *       column has a street.</li>
 * </ul>
 */
public interface LintView {

	/**
	 * Bounds are inclusive at both ends, as inside() shows: minX 0 and maxX 4 span five cells.
	 */
	int minX();

	int minY();

	int minZ();

	int maxX();

	int maxY();

	int maxZ();

	/** The block at a cell, or {@code null} when the cell is unknown. */
	Bs at(int x, int y, int z);

	/** Whether the bottom row of the view stands on real ground. */
	default boolean groundedBottom() {
		return true;
	}

	/** Whether a block is natural ground that grounds whatever touches it. */
	default boolean terrain(Bs b) {
		return false;
	}

	/** The street level of a column, or {@link Integer#MIN_VALUE} when the column has no street. */
	default int street(int x, int z) {
		// Callers must test for Integer.MIN_VALUE instead of reading it as a height.
		return Integer.MIN_VALUE;
	}

	/** Whether a cell lies inside the view's bounds. */
	default boolean inside(int x, int y, int z) {
		return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
	}
}
