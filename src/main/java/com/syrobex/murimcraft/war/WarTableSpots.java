package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Where the war tables go: lectern spots per structure module, hall placements per structure, and a
 * list of outstanding items.
 *
 * <p>
 * A spot names a <em>module</em> and a lectern position inside it; the table's facing is worked out
 * when it is stamped.
 */
public record WarTableSpots(List<WarTableSpots.Spot> spots, List<WarTableSpots.Hall> halls, List<String> todo) {

	public static final ResourceKey<Registry<WarTableSpots>> REGISTRY = ResourceKey.createRegistryKey(
			Identifier.fromNamespaceAndPath("murimcraft", "war_table"));

	public static final ResourceKey<WarTableSpots> SPOTS = ResourceKey.create(REGISTRY,
			Identifier.fromNamespaceAndPath("murimcraft", "spots"));

	/** A table placed in a structure at a fixed anchor position and facing. */
	public record Hall(String structure, int x, int y, int z, String facing) {

		public static final Codec<Hall> CODEC = DataCodecs.strict(RecordCodecBuilder.<Hall> mapCodec(i -> i
				.group(Codec.STRING.fieldOf("structure").forGetter(Hall::structure),
						Codec.intRange(0, 256).fieldOf("x").forGetter(Hall::x),
						Codec.intRange(0, 256).fieldOf("y").forGetter(Hall::y),
						Codec.intRange(0, 256).fieldOf("z").forGetter(Hall::z),
						Codec.STRING.fieldOf("facing").forGetter(Hall::facing)).apply(i, Hall::new)));
	}

	public record Spot(String module, int x, int y, int z) {

		public static final Codec<Spot> CODEC = DataCodecs.strict(RecordCodecBuilder.<Spot> mapCodec(i -> i
				.group(Codec.STRING.fieldOf("module").forGetter(Spot::module),
						Codec.intRange(0, 256).fieldOf("x").forGetter(Spot::x),
						Codec.intRange(0, 256).fieldOf("y").forGetter(Spot::y),
						Codec.intRange(0, 256).fieldOf("z").forGetter(Spot::z)).apply(i, Spot::new)));
	}

	public static final Codec<WarTableSpots> CODEC = DataCodecs.strict(RecordCodecBuilder.<WarTableSpots> mapCodec(i -> i
			.group(Spot.CODEC.listOf().fieldOf("spots").forGetter(WarTableSpots::spots),
					Hall.CODEC.listOf().optionalFieldOf("halls", List.of()).forGetter(WarTableSpots::halls),
					Codec.STRING.listOf().fieldOf("todo").forGetter(WarTableSpots::todo)).apply(i, WarTableSpots::new)));

	/**
	 * The lists are copied, so later changes to the lists passed in cannot alter a decoded value.
	 */
	public WarTableSpots {
		spots = List.copyOf(spots);
		halls = List.copyOf(halls);
		todo = List.copyOf(todo);
	}

	/**
	 * Assembles a table at each lectern spot of the module. Spot positions are mirrored and rotated
	 * into the world before the lectern and the footprint are checked.
	 */
	public static void stamp(WorldGenLevel level, String module, Mirror mirror, Rotation rotation,
			BlockPos origin, BoundingBox clip) {
		// A null mirror or rotation is treated as no transform.
		mirror = mirror == null ? Mirror.NONE : mirror;
		rotation = rotation == null ? Rotation.NONE : rotation;

		Registry<WarTableSpots> registry = level.registryAccess().lookupOrThrow(REGISTRY);
		WarTableSpots data = registry.getValue(SPOTS);

		if (data == null || module == null) {
			return;
		}

		BlockState table = WarBlocks.TABLE.get().defaultBlockState();

		for (Spot spot : data.spots()) {
			if (!spot.module().equals(module)) {
				continue;
			}

			// Spot coordinates are relative to the module. They are transformed about the origin
			// ZERO, then shifted by the module's world origin.
			BlockPos world = StructureTemplate
					.transform(new BlockPos(spot.x(), spot.y(), spot.z()), mirror, rotation, BlockPos.ZERO)
					.offset(origin);

			// Only a lectern that really stands inside the clip box is converted, so spots that
			// have been clipped away or altered are skipped.
			if (!contains(clip, world) || !level.getBlockState(world).is(Blocks.LECTERN)) {
				continue;
			}

			// First facing whose footprint fits wins.
			for (Direction facing : Direction.Plane.HORIZONTAL) {
				if (!WarTableSpots.fits(level, world, facing, clip)) {
					continue;
				}

				// The anchor is placed first with its facing, and form() then builds the remaining
				// parts from it.
				level.setBlock(world, table.setValue(WarMapTableBlock.FACING, facing), Block.UPDATE_CLIENTS);
				WarMapTableBlock.form(level, world, facing, clip);

				break;
			}
		}
	}

	/** Forms the tables the halls name for the given structure template, at their given anchor and facing. */
	public static void stampStructure(WorldGenLevel level, Identifier template, Mirror mirror,
			Rotation rotation, BlockPos origin, BoundingBox clip) {
		mirror = mirror == null ? Mirror.NONE : mirror;
		rotation = rotation == null ? Rotation.NONE : rotation;

		Registry<WarTableSpots> registry = level.registryAccess().lookupOrThrow(REGISTRY);
		WarTableSpots data = registry.getValue(SPOTS);

		if (data == null || template == null) {
			return;
		}

		for (Hall hall : data.halls()) {
			// Only the template path is compared, so the namespace is ignored when matching a
			// hall's structure.
			if (!template.getPath().equals(hall.structure())) {
				continue;
			}

			BlockPos anchor = StructureTemplate
					.transform(new BlockPos(hall.x(), hall.y(), hall.z()), mirror, rotation, BlockPos.ZERO)
					.offset(origin);

			Direction facing = WarMapTableBlock.facing(hall.facing(), mirror, rotation);

			// A mirror swaps left and right, so the anchor corner moves to the other side.
			if (mirror != Mirror.NONE) {
				anchor = anchor.relative(facing.getCounterClockWise(), 3);
			}

			WarMapTableBlock.form(level, anchor, facing, clip, true);
		}
	}

	private static boolean fits(WorldGenLevel level, BlockPos anchor, Direction facing, BoundingBox clip) {
		for (int px = 0; px < 4; px++) {
			for (int pz = 0; pz < 8; pz++) {
				BlockPos pos = WarMapTableBlock.partPos(anchor, facing, px, pz);

				if (!contains(clip, pos)) {
					return false;
				}

				// The anchor itself is allowed to be occupied, since it holds the lectern that is
				// being replaced.
				if (!pos.equals(anchor) && !level.getBlockState(pos).canBeReplaced()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Both edges count as inside, because BoundingBox max coordinates are inclusive.
	 */
	private static boolean contains(BoundingBox clip, BlockPos pos) {
		return pos.getX() >= clip.minX() && pos.getX() <= clip.maxX()
				&& pos.getY() >= clip.minY() && pos.getY() <= clip.maxY()
				&& pos.getZ() >= clip.minZ() && pos.getZ() <= clip.maxZ();
	}
}
