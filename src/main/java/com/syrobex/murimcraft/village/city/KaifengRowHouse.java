package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A gabled row house painted one column at a time inside its lot box:
 * stone-brick foot, plastered walls between posts, a grey tile roof
 * with its ridge along the lot's long axis, and a door on one long wall.
 */
public final class KaifengRowHouse {
	public static final int WALL = 4;

	private KaifengRowHouse() {}

	private static final class B {
		static final BlockState AIR = Blocks.AIR.defaultBlockState();
		static final BlockState PLASTER = Blocks.CONCRETE.white().defaultBlockState();
		static final BlockState FLOOR = Blocks.SPRUCE_PLANKS.defaultBlockState();
		static final BlockState FOOT = Blocks.STONE_BRICKS.defaultBlockState();
		static final BlockState POST = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
		static final BlockState BEAM_X = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
				.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
		static final BlockState BEAM_Z = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
				.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
		static final BlockState LANTERN = ArchBlocks.RED_PAPER_LANTERN.get().defaultBlockState()
				.setValue(LanternBlock.HANGING, true);
	}

	/** Eave wall height for the lot: 4 or 5, or 6 outside the poor districts. */
	public static int wall(int[] box) {
		// The roll is 0 to 99 for the lot's corner, so 58% of lots get 4, and rolls of 88 or more
		// get 6 only outside the listed districts, otherwise 5.
		int r = Math.floorMod(KaifengLots.hash(box[0], box[1], 4409), 100);
		String d = KaifengLayout.district(
				(box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
		boolean poor = "Mud Lanes".equals(d) || "Wall Lanes".equals(d)
				|| "Forsaken Quarter".equals(d) || "Outer Fields".equals(d);
		return r < 58 ? 4 : r >= 88 && !poor ? 6 : 5;
	}

	public static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p,
			int x, int z, int floor, int lx, int lz, int[] box, int seed) {
		// The box is {minX, minZ, maxX, maxZ} and inclusive, hence the +1.
		int w = box[2] - box[0] + 1, d = box[3] - box[1] + 1;
		boolean alongX = w >= d; // ridge runs with the long axis
		int eave = wall(box);
		int across = alongX ? d : w; // width across the ridge
		int u = alongX ? lz - box[1] : lx - box[0]; // across the house
		int v = alongX ? lx - box[0] : lz - box[1]; // along the ridge
		int len = alongX ? w : d;
		// The distance to the nearer eave sets the roof height. With across 7 and u from 0 to 6 it
		// runs 0,1,2,3,2,1,0, and ridge is 3. With across 6, two rows reach ridge 2 and both get
		// ridge logs.
		int fromEave = Math.min(u, across - 1 - u);
		boolean edgeAcross = u == 0 || u == across - 1;
		boolean edgeAlong = v == 0 || v == len - 1;
		int ridge = (across - 1) / 2;
		// The clearing loop goes three above this, which leaves room for the gable cap one block
		// over the ridge.
		int roofTop = floor + eave + ridge;

		// clear the column above the floor
		for (int y = floor + 1; y <= roofTop + 3; y++)
			if (!level.getBlockState(p.set(x, y, z)).isAir())
				level.setBlock(p, B.AIR, 2);
		// stone-brick foot under the walls, planks inside
		level.setBlock(p.set(x, floor, z),
				edgeAcross || edgeAlong ? B.FOOT : B.FLOOR, 2);

		// walls: plaster between posts every fourth block, a beam under the eave
		if (edgeAcross || edgeAlong) {
			// Corners are always posts. The long walls put one every fourth v, and the gable ends
			// every fourth u.
			boolean post = (edgeAcross && edgeAlong)
					|| (edgeAcross && v % 4 == 0) || (edgeAlong && u % 4 == 0);
			// the door: middle of one long wall, side chosen by the seed
			boolean doorSide = u == across - 1 - (Math.floorMod(seed, 2) == 0 ? 0 : across - 1) && !edgeAlong;
			// This only ever matches v == len / 2, a one-block-wide door.
			boolean door = doorSide && Math.abs(v - len / 2) <= 0;
			// Windows sit on the long walls at v % 4 == 2, halfway between posts.
			boolean window = !post && !door && edgeAcross && !edgeAlong && v % 4 == 2;
			for (int y = floor + 1; y < floor + eave; y++) {
				BlockState s = (door && y <= floor + 2) ? B.AIR // two-high doorway
						: post ? B.POST
						: (window && y == floor + 2) ? lattice(alongX)
						: y == floor + eave - 1 ? (alongX == edgeAcross ? B.BEAM_X : B.BEAM_Z)
						: B.PLASTER;
				level.setBlock(p.set(x, y, z), s, 2);
			}
			if (door) // lintel over the doorway
				level.setBlock(p.set(x, floor + eave - 1, z), alongX ? B.BEAM_X : B.BEAM_Z, 2);
			// Gable ends are filled up to the underside of the stair above them, fromEave blocks
			// over the eave.
			if (edgeAlong && !edgeAcross)
				for (int y = floor + eave; y < floor + eave + fromEave; y++)
					level.setBlock(p.set(x, y, z), B.PLASTER, 2); // gable fill
		}
		// roof: stairs climbing toward the ridge, ridge log on the top row
		ArchBlocks.Glaze g = KaifengHall.glaze("grey");
		int y = floor + eave + fromEave;
		// When across is even, fromEave never exceeds ridge, so >= is needed to catch both middle
		// rows.
		boolean atRidge = fromEave >= ridge;
		if (atRidge) {
			level.setBlock(p.set(x, y, z), g.ridge().get().defaultBlockState()
					.setValue(RotatedPillarBlock.AXIS,
							alongX ? Direction.Axis.X : Direction.Axis.Z), 2);
			if (edgeAlong) // gable cap above the ridge
				level.setBlock(p.set(x, y + 1, z),
						g.block().get().defaultBlockState(), 2);
		} else {
			// Each stair faces toward the ridge, so both slopes climb inward.
			Direction up = alongX
					? (u < ridge ? Direction.SOUTH : Direction.NORTH)
					: (u < ridge ? Direction.EAST : Direction.WEST);
			level.setBlock(p.set(x, y, z),
					g.stairs().get().defaultBlockState().setValue(StairBlock.FACING, up), 2);
			if (fromEave > 0 && !edgeAlong)
				level.setBlock(p.set(x, y - 1, z), B.AIR, 2);
		}
		// lantern beside the door, then the rooms' furniture
		if (edgeAcross && !edgeAlong && v == len / 2 + 1
				&& u == (Math.floorMod(seed, 2) == 0 ? across - 1 : 0))
			level.setBlock(p.set(x, floor + eave - 1, z), B.LANTERN, 2);
		KaifengRooms.rowHouse(level, p, x, z, floor, box, alongX, across, len, u, v, Math.floorMod(seed, 2) == 0, eave);
	}

	private static BlockState lattice(boolean alongX) {
		BlockState s = ArchBlocks.LATTICES.get(0).get().defaultBlockState();
		return alongX
				? s.setValue(IronBarsBlock.EAST, true).setValue(IronBarsBlock.WEST, true)
				: s.setValue(IronBarsBlock.NORTH, true).setValue(IronBarsBlock.SOUTH, true);
	}
}
