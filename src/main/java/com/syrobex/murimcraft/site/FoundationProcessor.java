package com.syrobex.murimcraft.site;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Any non-air template block at <em>local</em> y 0 is treated as ground. Below each such block the
 * replaceable blocks down to the first solid block are filled, and columns on the template's edge
 * get stepped lips that lead outward and down.
 * <ul>
 *   <li><b>Soft</b> columns (liquid tops, or interior soil) get soil near the top.</li>
 *   <li><b>Face</b> columns (on the template's edge) get coursed stone matched to the podium.</li>
 *   <li>Other columns are filled with the podium block.</li>
 * </ul>
 */
public final class FoundationProcessor implements StructureProcessor {

	/**
	 * The codec rejects max_depth outside 1 to 64 and defaults it to 32; fillColumn fills at most
	 * that many blocks, stopping sooner at solid ground or the world floor.
	 */
	public static final MapCodec<FoundationProcessor> CODEC = RecordCodecBuilder.mapCodec(
			i -> i.group(
					BlockState.CODEC.fieldOf("podium").forGetter(p -> p.podium),
					BlockState.CODEC.fieldOf("soil").forGetter(p -> p.soil),
					Codec.intRange(1, 64).optionalFieldOf("max_depth", 32).forGetter(p -> p.maxDepth))
			.apply(i, FoundationProcessor::new));

	/** How many blocks of soil cap a soft column. */
	public static final int SOIL_TOP = 2;
	/** Vertical drop per step of the lips around an exposed column. */
	public static final int STEP = 4;
	/** How many steps lead out from an exposed column. */
	static final int MAX_STEPS = 3;
	/** Every this many courses the face uses the offset-course variant. */
	static final int BAND = 5;
	/**
	 * Not read anywhere in this class.
	 */
	static final int FOOT = 2;
	/** The four horizontal neighbour directions as {dx, dz}. */
	private static final int[][] OUT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	private final BlockState podium;
	private final BlockState soil;
	private final int maxDepth;

	public FoundationProcessor(BlockState podium, BlockState soil, int maxDepth) {
		this.podium = podium;
		this.soil = soil;
		this.maxDepth = maxDepth;
	}

	@Override
	public MapCodec<FoundationProcessor> codec() {
		return CODEC;
	}

	@Override
	public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(
			ServerLevelAccessor level,
			BlockPos blockPos,
			BlockPos pivotPos,
			List<StructureTemplate.StructureBlockInfo> blockInfosOriginal,
			List<StructureTemplate.StructureBlockInfo> blockInfosProcessed,
			StructurePlaceSettings settings
	) {
		// May be null, and every bounds check below treats null as no limit.
		BoundingBox box = settings.getBoundingBox();
		// The box widened by the lips' reach: columns outside it drop no lip into the box.
		BoundingBox reach = box == null ? null : box.inflatedBy(MAX_STEPS);
		List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(blockInfosProcessed);

		// World height of every non-air ground column, keyed by its placed x/z.
		Map<Long, Integer> foot = new HashMap<>();
		// Original and processed lists are read index by index, so the processor assumes earlier
		// processors kept them aligned, with entry i in both being the same template block.
		for (int i = 0; i < blockInfosProcessed.size(); i++) {
			// Ground is picked by the template's local y, since the placed y depends on where the
			// piece lands.
			if (blockInfosOriginal.get(i).pos().getY() != 0) {
				continue;
			}
			StructureTemplate.StructureBlockInfo top = blockInfosProcessed.get(i);
			if (!top.state().isAir()) {
				foot.put(key(top.pos().getX(), top.pos().getZ()), top.pos().getY());
			}
		}

		// Face positions are claimed so overlapping walks don't emit the same block twice.
		Set<Long> taken = new HashSet<>();

		// A second pass, because every exposed face test needs the complete foot map, including
		// columns that come later in the list.
		for (int i = 0; i < blockInfosProcessed.size(); i++) {
			StructureTemplate.StructureBlockInfo bottom = blockInfosOriginal.get(i);
			if (bottom.pos().getY() != 0) {
				continue;
			}

			StructureTemplate.StructureBlockInfo top = blockInfosProcessed.get(i);
			if (top.state().isAir()) {
				continue;
			}
			BlockPos at = top.pos();
			// Columns farther outside the current box than their lips reach are left to the placement
			// pass whose box holds them; fillColumn fills only columns inside the box, so a piece
			// split across chunks is never filled twice.
			if (reach != null && !reach.isInside(at)) {
				continue;
			}
			boolean liquid = top.state().getBlock() instanceof LiquidBlock;

			// Directions with no ground column next door are exposed faces.
			List<int[]> open = new ArrayList<>(4);
			for (int[] o : OUT) {
				if (!foot.containsKey(key(at.getX() + o[0], at.getZ() + o[1]))) {
					open.add(o);
				}
			}
			boolean face = !open.isEmpty();
			// Liquid tops, and soil away from the edge, are capped with soil.
			boolean soft = liquid || (!face && isSoil(top.state()));
			int depth = fillColumn(level, box, at, soft, face, out, taken);

			// Deep exposed columns get lips stepping outward and down, including diagonals at corners.
			if (face && depth >= STEP) {
				for (int[] o : open) {
					// The k * STEP < depth test keeps each lip above the column's ground. For
					// depth 10: k=1 drops 4, k=2 drops 8, and k=3 would drop 12, past the ground,
					// so it stops.
					for (int k = 1; k <= MAX_STEPS && k * STEP < depth; k++) {
						step(level, box, at, o[0] * k, o[1] * k, k * STEP, foot, out, taken);
						if (open.size() > 1) {
							for (int[] q : open) {
								// Only perpendicular open pairs fill a diagonal. At a corner open
								// to +x and +z, both orders produce (k, k), and the taken set lets
								// only the first through.
								if (q != o && q[0] != -o[0] && q[1] != -o[1]) {
									step(level, box, at, (o[0] + q[0]) * k, (o[1] + q[1]) * k, k * STEP,
											foot, out, taken);
								}
							}
						}
					}
				}
			}
		}
		return out;
	}

	private void step(
			ServerLevelAccessor level,
			BoundingBox box,
			BlockPos top,
			int dx,
			int dz,
			int below,
			Map<Long, Integer> foot,
			List<StructureTemplate.StructureBlockInfo> out,
			Set<Long> taken
	) {
		// Another ground column already stands here.
		if (foot.containsKey(key(top.getX() + dx, top.getZ() + dz))) {
			return;
		}
		// The lip sits k steps out and k*STEP below the column's top, so the steps run outward and
		// down.
		BlockPos lip = top.offset(dx, -below, dz);
		// && binds tighter than ||, so the box test comes first, and taken.add runs last so a
		// position is claimed only once the other checks pass.
		if (box != null && !box.isInside(lip)
				|| !canReplace(level.getBlockState(lip)) || !taken.add(lip.asLong())) {
			return;
		}
		// Fill below the lip so it never floats.
		fillColumn(level, box, lip, false, true, out, taken);
		BlockState cap = lipSoil(lip);
		out.add(new StructureTemplate.StructureBlockInfo(lip, cap, null));
		BlockPos plant = lip.above();
		// Podium caps get no plant, and the plant goes only into air, so the lip never overwrites
		// terrain.
		if (cap != podium && (box == null || box.isInside(plant)) && level.getBlockState(plant).isAir()) {
			BlockState p = plant(plant);
			if (p != null) {
				out.add(new StructureTemplate.StructureBlockInfo(plant, p, null));
			}
		}
	}

	/**
	 * Fills the replaceable blocks below {@code top} down to the first solid block (or the world's
	 * floor, or at most {@code maxDepth} blocks) and returns how many were filled.
	 */
	private int fillColumn(
			ServerLevelAccessor level,
			BoundingBox box,
			BlockPos top,
			boolean soft,
			boolean face,
			List<StructureTemplate.StructureBlockInfo> out,
			Set<Long> taken
	) {
		// A column outside the current box is only measured, so its lips that fall in the box can
		// still be stepped.
		boolean fill = box == null || box.isInside(top);
		BlockPos.MutableBlockPos p = top.mutable();
		int depth = 0;
		while (depth < maxDepth) {
			p.move(0, -1, 0);
			// The world's lowest y is never filled, so a column over a void stops one above it.
			if (p.getY() <= level.getMinY() || !canReplace(level.getBlockState(p))) {
				break;
			}
			depth++;
		}
		// The block the column rests on.
		BlockState ground = level.getBlockState(p);
		// Depth is fully measured before anything is emitted, so faceBlock knows each block's
		// height above the ground.
		for (int d = 1; fill && d <= depth; d++) {
			BlockPos q = top.below(d);
			// Only face blocks are claimed. Interior columns stand at distinct x/z, so they cannot
			// overlap.
			if (face && !taken.add(q.asLong())) {
				continue;
			}
			out.add(new StructureTemplate.StructureBlockInfo(q,
					soft && d <= SOIL_TOP ? soil : face ? faceBlock(q, depth - d, ground) : podium, null));
		}
		return depth;
	}

	/** Block for the exposed face at {@code q}. */
	BlockState faceBlock(BlockPos q, int fromGround, BlockState ground) {
		return course(podium, q, fromGround, ground);
	}

	/**
	 * Coursing for an exposed face: rubble of the local stone just above natural ground, otherwise
	 * the podium's family with an offset course every {@link #BAND} courses and seeded mossy and
	 * worn blocks. Reads positions only, not the world.
	 */
	public static BlockState course(BlockState podium, BlockPos q, int fromGround, BlockState ground) {
		int h = hash(q.getX(), q.getY(), q.getZ());
		// Rubble of the local stone near the bottom.
		if (fromGround < SOIL_TOP && local(ground) && (h & 3) != 0) {
			return localRubble(ground, h);
		}
		Block[] fam = family(podium.getBlock());
		if (fam == null) {
			return podium;
		}
		// floorMod keeps the banding regular below y 0, where % would go negative.
		if (Math.floorMod(q.getY(), BAND) == 0 && fam[2] != null) {
			return fam[2].defaultBlockState();
		}
		// Lower courses are mossier.
		int r = (h >>> 4) % 100;
		int moss = fromGround < STEP ? 30 : 12;
		if (r < moss && fam[1] != null) {
			return fam[1].defaultBlockState();
		}
		if (r >= 82 && fam[0] != null) {
			return fam[0].defaultBlockState();
		}
		return podium;
	}

	private BlockState lipSoil(BlockPos lip) {
		// Plants are chosen only for these two soil blocks, so any other soil gets a stone lip and
		// no plant.
		if (soil.is(Blocks.DIRT)) {
			return (hash(lip.getX(), lip.getY(), lip.getZ()) & 7) == 0
					? Blocks.MOSS_BLOCK.defaultBlockState()
					: Blocks.GRASS_BLOCK.defaultBlockState();
		}
		if (soil.is(Blocks.COARSE_DIRT)) {
			return Blocks.COARSE_DIRT.defaultBlockState();
		}
		Block[] fam = family(podium.getBlock());
		return fam != null && fam[2] != null ? fam[2].defaultBlockState() : podium;
	}

	/** Ground cover on top of a lip, or null for none. */
	private @Nullable BlockState plant(BlockPos at) {
		// The hash is non-negative, so h lies in 0 to 9. On dirt: 40% short grass, 20% fern, 10%
		// azalea, 30% nothing.
		int h = hash(at.getX(), at.getY(), at.getZ()) % 10;
		if (soil.is(Blocks.DIRT)) {
			return switch (h) {
				case 0, 1, 2, 3 -> Blocks.SHORT_GRASS.defaultBlockState();
				case 4, 5 -> Blocks.FERN.defaultBlockState();
				case 6 -> Blocks.AZALEA.defaultBlockState();
				default -> null;
			};
		}
		if (soil.is(Blocks.COARSE_DIRT)) {
			return h < 3 ? Blocks.DEAD_BUSH.defaultBlockState() : null;
		}
		return null;
	}

	/** Natural stone the face can blend into. */
	private static boolean local(BlockState ground) {
		return ground.is(BlockTags.BASE_STONE_OVERWORLD) || ground.is(BlockTags.BASE_STONE_NETHER)
				|| ground.is(Blocks.SANDSTONE) || ground.is(Blocks.RED_SANDSTONE)
				|| ground.is(BlockTags.TERRACOTTA) || ground.is(Blocks.CALCITE);
	}

	/** A rough or plain variant of the ground's own stone. */
	private static BlockState localRubble(BlockState ground, int h) {
		boolean rough = (h & 4) != 0;
		if (ground.is(Blocks.STONE)) {
			return (rough ? ((h & 8) != 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE) : Blocks.STONE)
					.defaultBlockState();
		}
		if (ground.is(Blocks.DEEPSLATE)) {
			return (rough ? Blocks.COBBLED_DEEPSLATE : Blocks.DEEPSLATE).defaultBlockState();
		}
		if (ground.is(Blocks.NETHERRACK)) {
			return Blocks.BLACKSTONE.defaultBlockState();
		}
		return ground.getBlock().defaultBlockState();
	}

	/** {worn, moss, offset-course} variants per stone family. */
	private static Block @Nullable [] family(Block b) {
		if (b == Blocks.BLACKSTONE) {
			return new Block[]{
					Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.POLISHED_BLACKSTONE};
		}
		if (b == Blocks.POLISHED_BLACKSTONE_BRICKS) {
			return new Block[]{
					Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS, Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE};
		}
		if (b == Blocks.STONE_BRICKS) {
			return new Block[]{
					Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.POLISHED_ANDESITE};
		}
		if (b == Blocks.MOSSY_STONE_BRICKS) {
			return new Block[]{
					Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_COBBLESTONE, Blocks.STONE_BRICKS};
		}
		if (b == Blocks.POLISHED_TUFF) {
			return new Block[]{Blocks.TUFF, Blocks.TUFF_BRICKS, Blocks.CHISELED_TUFF};
		}
		if (b == Blocks.MUD_BRICKS) {
			return new Block[]{Blocks.PACKED_MUD, Blocks.MOSSY_COBBLESTONE, Blocks.PACKED_MUD};
		}
		if (b == Blocks.POLISHED_BASALT) {
			return new Block[]{Blocks.BASALT, Blocks.SMOOTH_BASALT, Blocks.POLISHED_BLACKSTONE};
		}
		if (b == Blocks.BASALT) {
			return new Block[]{Blocks.SMOOTH_BASALT, Blocks.BLACKSTONE, Blocks.POLISHED_BASALT};
		}
		if (b == Blocks.COBBLESTONE) {
			return new Block[]{Blocks.ANDESITE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE_BRICKS};
		}
		if (b == Blocks.POLISHED_DIORITE) {
			return new Block[]{Blocks.DIORITE, Blocks.MOSSY_COBBLESTONE, Blocks.CALCITE};
		}
		if (b == Blocks.POLISHED_ANDESITE) {
			return new Block[]{Blocks.ANDESITE, Blocks.MOSSY_STONE_BRICKS, Blocks.STONE_BRICKS};
		}
		if (b == Blocks.SMOOTH_SANDSTONE) {
			return new Block[]{Blocks.SANDSTONE, null, Blocks.CUT_SANDSTONE};
		}
		return null;
	}

	private static long key(int x, int z) {
		// x fills the high 32 bits and z the low 32 bits; masking z keeps a negative z from
		// sign-extending over x.
		return ((long) x) << 32 ^ (z & 0xffffffffL);
	}

	private static int hash(int x, int y, int z) {
		int h = x * 73428767 ^ y * 912931 ^ z * 19349663;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		// The mask clears the sign bit, so callers can use % and >>> without negative results.
		return (h ^ (h >>> 15)) & Integer.MAX_VALUE;
	}

	static boolean canReplace(BlockState state) {
		return state.isAir()
				|| state.canBeReplaced()
				|| !state.getFluidState().isEmpty()
				|| state.is(Blocks.POINTED_DRIPSTONE);
	}

	private static boolean isSoil(BlockState state) {
		return state.is(BlockTags.DIRT)
				|| state.is(BlockTags.GRASS_BLOCKS)
				|| state.is(BlockTags.SAND)
				|| state.is(Blocks.GRAVEL)
				|| state.is(Blocks.DIRT_PATH);
	}

}
