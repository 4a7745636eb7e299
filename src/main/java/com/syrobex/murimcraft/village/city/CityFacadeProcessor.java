package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Varies the look of city buildings as their templates are placed:
 * awning slabs, lanterns, wall banners and potted plants are swapped
 * for alternatives chosen from the seed and the block's position in the
 * template. The building materials stay as they are.
 */
public final class CityFacadeProcessor implements StructureProcessor {

	public static final MapCodec<CityFacadeProcessor> CODEC =
			Codec.LONG.optionalFieldOf("seed", 0L)
					.xmap(CityFacadeProcessor::new, p -> p.seed);

	/** Slabs an awning may be swapped for, one choice per seed. */
	static final List<String> AWNINGS = List.of(
			"birch_slab", "spruce_slab", "bamboo_mosaic_slab",
			"cherry_slab", "oak_slab");

	/** Colours a wall banner may take. */
	static final List<String> BANNERS = List.of(
			"white", "yellow", "green", "blue", "cyan",
			"light_blue", "orange", "purple", "lime", "brown");

	/** Potted plants that may stand in for one another. */
	static final List<String> POTS = List.of(
			"potted_bamboo", "potted_fern", "potted_azalea_bush",
			"potted_flowering_azalea_bush", "potted_spruce_sapling",
			"potted_cherry_sapling", "potted_red_tulip", "potted_cornflower");

	private final long seed;

	public CityFacadeProcessor(long seed) {
		this.seed = seed;
	}

	/** SplitMix64-style mixing of two values. */
	static long mix(long base, long salt) {
		long z = base * 0x9E3779B97F4A7C15L + salt;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	private static int pick(long h, int n) {
		return (int) Math.floorMod(h, (long) n);
	}

	/**
	 * The block to place instead of {@code id} at this template position,
	 * or {@code id} itself.
	 *
	 * @param id path of a vanilla block, or the full id of any other
	 */
	public static String vary(String id, long seed, int x, int y, int z) {
		// lot depends only on the seed, so awning and lantern choices are the same across a whole
		// building.
		long lot = mix(seed, 334462L);
		// here mixes the position in too, so banners and pots vary block by block.
		long here = mix(lot, (long) x * 73856093L ^ (long) y * 19349663L ^ (long) z * 83492791L);

		if (id.equals("birch_slab"))
			return AWNINGS.get(pick(lot, AWNINGS.size()));

		// About one lantern choice in three, decided per seed, not per block.
		if (id.equals("lantern") && pick(mix(lot, 7), 3) == 0)
			return "murimcraft:red_paper_lantern";

		if (id.endsWith("_wall_banner")) {
			// Red and black banners are kept as placed.
if (id.startsWith("red_") || id.startsWith("black_")) return id;
			return BANNERS.get(pick(here, BANNERS.size())) + "_wall_banner";
		}

		// Only pots already in the list are swapped, so other potted plants stay as placed.
		if (id.startsWith("potted_") && POTS.contains(id))
			return POTS.get(pick(here, POTS.size()));

		return id;
	}

	@Override
	public StructureTemplate.@Nullable StructureBlockInfo processBlock(
			LevelReader level, BlockPos targetPosition, BlockPos referencePos,
			BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo processed,
			StructurePlaceSettings settings) {
		if (processed == null) return null;

		Identifier key = BuiltInRegistries.BLOCK.getKey(processed.state().getBlock());
		// Vanilla blocks go by bare path to match the lists; other namespaces keep the full id.
		String id = key.getNamespace().equals("minecraft") ? key.getPath() : key.toString();

		String to = vary(id, seed, templateRelativePos.getX(),
				templateRelativePos.getY(), templateRelativePos.getZ());
		// Unchanged blocks are returned as is, skipping the registry lookup and property copy.
		if (to.equals(id)) return processed;

		Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(to));
		BlockState state = copy(processed.state(), block.defaultBlockState());
		return new StructureTemplate.StructureBlockInfo(processed.pos(), state, processed.nbt());
	}

	/**
	 * Copies over every property of the original state that the
	 * replacement also has.
	 */
	private static BlockState copy(BlockState from, BlockState to) {
		for (Property p : from.getProperties()) {
			// Carries facing, half and similar properties over so swapped blocks keep orientation.
			if (to.hasProperty(p)) to = to.setValue(p, from.getValue(p));
		}
		return to;
	}

	@Override
	public MapCodec<CityFacadeProcessor> codec() {
		return CODEC;
	}
}
