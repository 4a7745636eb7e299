package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.body.BodyBlocks;
import com.syrobex.murimcraft.body.MedicineVatBlock;
import com.syrobex.murimcraft.body.TrainingPostBlock;
import com.syrobex.murimcraft.body.Tub;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dev capture scene for the body-training blocks: a stone-brick floor with
 * medicine vats in each state, a blood pool, an iron sand jar, plum stakes,
 * a training post and two seated bathers, filmed from one of five cameras.
 */
final class BodyCapture {

	/** Capture ids starting with this prefix select this scene. */
	static final String PREFIX = "body_blocks";

	private BodyCapture() {
	}

	static boolean matches(String id) {
		return id.startsWith(PREFIX);
	}

	/**
	 * Lays the scene on a stone-brick floor at {@code floor}: an empty vat, a
	 * filled vat, two brewed vats over campfires, the blood pool with a bather,
	 * and the training props.
	 */
	static void place(ServerLevel level, int floor) {
		// The floor spans x -8..8 and z -7..2, enough to hold every prop placed below; all props
		// sit one block above it.
		for (int x = -8; x <= 8; x++) {
			for (int z = -7; z <= 2; z++) {
				level.setBlock(new BlockPos(x, floor, z), Blocks.STONE_BRICKS.defaultBlockState(), 3);
			}
		}

		BlockState vat = BodyBlocks.MEDICINE_VAT.get().defaultBlockState();
		Tub.place(level, new BlockPos(-6, floor + 1, 0), vat);
		Tub.place(level, new BlockPos(-2, floor + 1, 0), vat.setValue(MedicineVatBlock.WATER, true));
		// Campfire under the brewed wood-tinted vat.
		level.setBlock(new BlockPos(2, floor, 0), Blocks.CAMPFIRE.defaultBlockState(), 3);
		// The vat centre is at x 2 and the lone campfire is at the same column, one level down.
		Tub.place(level, new BlockPos(2, floor + 1, 0),
				vat.setValue(MedicineVatBlock.WATER, true)
						.setValue(MedicineVatBlock.BREWED, true)
						.setValue(MedicineVatBlock.TINT, MedicineVatBlock.Tint.WOOD));

		// Two campfires under the brewed fire-tinted vat.
		for (int x : new int[] {5, 7}) {
			level.setBlock(new BlockPos(x, floor, 1), Blocks.CAMPFIRE.defaultBlockState(), 3);
		}
		// The two campfires at x 5 and 7, z 1 flank this vat's centre at x 6; the vat is centred
		// between them rather than on either.
		Tub.place(level, new BlockPos(6, floor + 1, 0),
				vat.setValue(MedicineVatBlock.WATER, true)
						.setValue(MedicineVatBlock.BREWED, true)
						.setValue(MedicineVatBlock.TINT, MedicineVatBlock.Tint.FIRE));
		Tub.place(level, new BlockPos(-5, floor + 1, -5), BodyBlocks.BLOOD_POOL.get().defaultBlockState());
		// Bathers share the centres of the wood-tinted vat and the blood pool, so they sit inside
		// those tubs.
		bather(level, new BlockPos(2, floor + 1, 0), 200f);
		bather(level, new BlockPos(-5, floor + 1, -5), 160f);
		level.setBlock(new BlockPos(-1, floor + 1, -5), BodyBlocks.IRON_SAND_JAR.get().defaultBlockState(), 3);
		// Plum stakes stacked one, two and three high.
		for (int h = 1; h <= 3; h++) {
			for (int y = 1; y <= h; y++) {
				level.setBlock(new BlockPos(h, floor + y, -5), BodyBlocks.PLUM_STAKE.get().defaultBlockState(), 3);
			}
		}
		// Training post facing south.
		level.setBlock(new BlockPos(6, floor + 1, -5),
				TrainingPostBlock.BLOCK.get().defaultBlockState().setValue(TrainingPostBlock.FACING, Direction.SOUTH), 3);
	}

	/** Spawns a motionless villager sitting in the tub at {@code center}. */
	private static void bather(ServerLevel level, BlockPos center, float yaw) {
		// Creation can return null; the scene is then laid without this bather.
		SectVillager npc = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
		if (npc == null) {
			return;
		}
		// No AI and no gravity keep the seated pose from being undone by movement or falling.
		npc.setNoAi(true);
		npc.setNoGravity(true);
		npc.setPersistenceRequired();
		// Slightly above the block's base.
		npc.snapTo(center.getX() + 0.5, center.getY() + 0.0625, center.getZ() + 0.5, yaw, 0f);
		npc.setYBodyRot(yaw);
		npc.setYHeadRot(yaw);
		npc.setPose(Pose.SITTING);
		// Dimensions are refreshed after the pose change so the sitting hitbox applies before the
		// entity is added.
		npc.refreshDimensions();
		level.addFreshEntity(npc);
	}

	/**
	 * The camera for a capture id, chosen by the suffix after its last
	 * underscore: {@code e}, {@code s}, {@code w}, {@code top}, or the north
	 * view otherwise.
	 */
	static double[] camera(int floor, String id) {
		// With no underscore, lastIndexOf gives -1 and the whole id becomes the suffix, which
		// falls through to the north view.
		String side = id.substring(id.lastIndexOf('_') + 1);
		// {x, y, z, pitch, yaw}
		return switch (side) {
			case "e" -> new double[] {-15.5, floor + 7.5, -2.0, 28.0, 270.0};
			case "s" -> new double[] {0.5, floor + 7.5, -16.5, 28.0, 0.0};
			case "w" -> new double[] {16.5, floor + 7.5, -2.0, 28.0, 90.0};
			// Pitch 89 rather than 90 looks almost straight down; z -2.1 keeps it just off the
			// floor's centre line.
			case "top" -> new double[] {0.5, floor + 19.5, -2.1, 89.0, 180.0};
			default -> new double[] {0.5, floor + 7.5, 12.5, 28.0, 180.0};
		};
	}
}
