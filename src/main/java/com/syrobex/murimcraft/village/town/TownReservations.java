/*
 * Decides, for world generation, whether land near a structure site is spoken for by a demonic
 * town and whether a town cell must give way to a higher-priority structure set. Town cells come
 * from a private random-spread grid; a candidate counts only if it is within reach, not reserved
 * by a cult quay, accepted and positively weighted by the cult territory, and sampled in a listed
 * town biome. The context-based blocks entry builds or reuses a generator state, converts a block
 * radius to chunks and goes through the memoised chunk-based check. higherPriority fills the
 * caller's maps as it goes, and forget clears the shared state cache.
 */
package com.syrobex.murimcraft.village.town;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

/**
 * Answers whether a town cell reserves the land around a structure site, and
 * whether a higher-priority structure claims the land around a town cell.
 */
public final class TownReservations
{
	/**
	 * Grid region size in chunks; with LINEAR spread each candidate lands within the first SPACING
	 * − SEPARATION = 5 chunks of its 35-chunk region on each axis.
	 */
	public static final int SPACING = 35;
	public static final int SEPARATION = 30;
	/**
	 * Mixed with the seed so this grid's candidate chunks differ from other sets with the same
	 * spacing.
	 */
	public static final int SALT = 1170303050;

	private TownReservations()
	{
	}
	
	public static boolean blocks(long seed, int chunkX, int chunkZ, int claimRadius)
	{
		return false;
	}

	/** Biomes a town can be placed in. */
	private static final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> TOWN_BIOMES = java.util.Set.of(
			net.minecraft.world.level.biome.Biomes.PLAINS, net.minecraft.world.level.biome.Biomes.SUNFLOWER_PLAINS,
			net.minecraft.world.level.biome.Biomes.SNOWY_PLAINS, net.minecraft.world.level.biome.Biomes.SNOWY_TAIGA,
			net.minecraft.world.level.biome.Biomes.FOREST, net.minecraft.world.level.biome.Biomes.BIRCH_FOREST,
			net.minecraft.world.level.biome.Biomes.TAIGA, net.minecraft.world.level.biome.Biomes.SAVANNA,
			net.minecraft.world.level.biome.Biomes.MEADOW,
			net.minecraft.world.level.biome.Biomes.FLOWER_FOREST,
			net.minecraft.world.level.biome.Biomes.OLD_GROWTH_PINE_TAIGA,
			net.minecraft.world.level.biome.Biomes.OLD_GROWTH_SPRUCE_TAIGA,
			net.minecraft.world.level.biome.Biomes.GROVE,
			net.minecraft.world.level.biome.Biomes.SNOWY_BEACH);

	/** The town placement grid, used to find candidate town cells. */
	private static final RandomSpreadStructurePlacement RAW = new RandomSpreadStructurePlacement(Vec3i.ZERO,
			AbstractSpreadingStructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0f, SALT, Optional.empty(),
			SPACING, SEPARATION, RandomSpreadType.LINEAR);

	public static boolean blocks(ChunkGeneratorStructureState state, int cellX, int cellZ, int claimRadius)
	{
		// A zero radius reserves nothing and returns before any memo lookup or biome sampling.
		if (claimRadius == 0)
			return false;

		long seed = state.getLevelSeed();

		// The answer is memoised per seed, cell and (capped) radius.
		int radius = Math.min(claimRadius, 7);
		// Seed, cell and capped radius are folded together by repeated multiply-add, so claims of
		// 9 and 12 chunks share the key and answer of 7.
		long key = seed;
		key = key * 0x9e3779b97f4a7c15L + cellX;
		key = key * 0x9e3779b97f4a7c15L + cellZ;
		key = key * 0x9e3779b97f4a7c15L + radius;
		return com.syrobex.murimcraft.village.SpreadMemo.answer(state, 3, key, () -> blocksNow(state, cellX, cellZ, radius, seed));
	}

	/**
	 * Visits every grid region overlapping the square cellX ± radius; e.g. cellX 40 with radius 7
	 * spans chunks 33..47, so regions floorDiv(33,35)=0 through floorDiv(47,35)=1 on that axis.
	 */
	private static boolean blocksNow(ChunkGeneratorStructureState state, int cellX, int cellZ, int claimRadius, long seed)
	{
		for (int x = Math.floorDiv(cellX - claimRadius, SPACING); x <= Math.floorDiv(cellX + claimRadius, SPACING); x++)
			for (int z = Math.floorDiv(cellZ - claimRadius, SPACING); z <= Math.floorDiv(cellZ + claimRadius, SPACING); z++)
			{
				// Passing the region's first chunk makes the placement return that region's one
				// candidate chunk.
				ChunkPos named = RAW.getPotentialStructureChunk(seed, x * SPACING, z * SPACING);
				// Only a town cell in reach that the territory would accept and
				// weigh above zero can reserve anything.
				if (!(Math.max(Math.abs(named.x() - cellX), Math.abs(named.z() - cellZ)) <= claimRadius
						&& !com.syrobex.murimcraft.village.network.CultQuays.reserved(seed, named.x(), named.z())
						&& com.syrobex.murimcraft.village.network.CultTerritory.accepts(
								com.syrobex.murimcraft.village.network.CultTerritory.Kind.TOWN, seed,
								named.x(), named.z())
						&& !(com.syrobex.murimcraft.village.network.CultTerritory.weight(
								com.syrobex.murimcraft.village.network.CultTerritory.Kind.TOWN,
								com.syrobex.murimcraft.village.network.CultTerritory.distance(seed,
										named.getMiddleBlockX(), named.getMiddleBlockZ()),
								Math.hypot(named.getMiddleBlockX(), named.getMiddleBlockZ())) <= 0.0f)))
					continue;
				
				// Without a biome source the candidate already counts as reserving, with no biome
				// check.
				BiomeSource source = TownReservedSpread.biomeSource(state);
				if (source == null) return true;
				Holder<Biome> biome = com.syrobex.murimcraft.world.BiomeColumns.get(source, state.randomState(),
						named.getMiddleBlockX(), 63, named.getMiddleBlockZ());
				
				// The biome is sampled at y 63 under the candidate's middle block; a holder with
				// no key counts as outside the town biomes.
				if (biome.unwrapKey().map(TOWN_BIOMES::contains).orElse(false)) return true;
			}
		return false;
	}

	/**
	 * Whether a higher-priority structure can be placed within reach of this
	 * position. Qualifying cells are cached per structure set in
	 * {@code qualified}, sampled biomes in {@code sampledBiomes}.
	 */
	public static boolean higherPriority(Structure.GenerationContext context, int cellX, int cellZ, Map<ChunkPos, Holder<Biome>> sampledBiomes, Map<String, List<ChunkPos>> qualified)
	{
		// Only the vanilla village set is checked, so near is always 6 here.
		Registry<StructureSet> sets = context.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
		for (String set : new String[]{"minecraft:villages"})
		{
			// Chunk radius within which a town defers to this set.
			int near = set.endsWith("demonic_outpost") ? 5 : set.equals("minecraft:villages") ? 6 : 8;
			// cellX and cellZ are block coordinates here; e.g. block 100 becomes chunk 6.
			int cx = cellX >> 4, cz = cellZ >> 4;
			
			// Candidates are built once per map, around the first cell that asks and reaching near
			// + 8 chunks, so later calls sharing the map reuse that list without rescanning.
			List<ChunkPos> candidates = qualified.get(set);
			if (candidates == null)
			{
				candidates = new ArrayList<>();
				Optional<Holder.Reference<StructureSet>> holder = sets.get(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.parse(set)));
				if (holder.isPresent() && holder.get().value().placement() instanceof RandomSpreadStructurePlacement spread)
				{
					StructureSet def = holder.get().value();
					int reach = near + 8;
					// Same region scan as for towns, but using the set's own spacing and the
					// context seed.
					for (int fx = Math.floorDiv(cx - reach, spread.spacing()); fx <= Math.floorDiv(cx + reach, spread.spacing()); fx++)
						for (int fz = Math.floorDiv(cz - reach, spread.spacing()); fz <= Math.floorDiv(cz + reach, spread.spacing()); fz++)
						{
							ChunkPos chart = spread.getPotentialStructureChunk(context.seed(), fx * spread.spacing(), fz * spread.spacing());
							if (Math.max(Math.abs(chart.x() - cx), Math.abs(chart.z() - cz)) > reach)
								continue;
							// Drops candidates the set's frequency reduction would reject.
							if (!spread.applyAdditionalChunkRestrictions(chart.x(), chart.z(), context.seed()))
								continue;
							if (set.endsWith("demonic_outpost") && !com.syrobex.murimcraft.village.network.CultTerritory.accepts(
									com.syrobex.murimcraft.village.network.CultTerritory.Kind.OUTPOST, context.seed(),
									chart.x(), chart.z()))
								continue;

								// The biome is read in quart coordinates (block >> 2) at the top
								// of the world, once per chunk across calls that share the map.
								Holder<Biome> biome = sampledBiomes.computeIfAbsent(chart,
										place -> context.biomeResolver().getNoiseBiome(
												place.getMiddleBlockX() >> 2,
												context.heightAccessor().getMaxY() - 1 >> 2,
												place.getMiddleBlockZ() >> 2));
							// A candidate qualifies when any structure in the set allows the
							// sampled biome.
							if (def.structures().stream().anyMatch(alternative -> alternative.structure().value().biomes().contains(biome)))
								candidates.add(chart);
						}
				}
				qualified.put(set, candidates);
			}
			// Chebyshev distance: a village candidate 6 chunks away on either axis still takes
			// priority.
			for (ChunkPos chart : candidates)
				if (Math.max(Math.abs(chart.x() - cx), Math.abs(chart.z() - cz)) <= near)
					return true;
		}
		return false;
	}

	public static boolean higherPriority(Structure.GenerationContext context, int cellX, int cellZ, Map<ChunkPos, Holder<Biome>> sampledBiomes)
	{
		// A fresh set cache per call, so nothing is reused beyond the biome map.
		return higherPriority(context, cellX, cellZ, sampledBiomes, new java.util.HashMap<>());
	}

	/**
	 * Whether a town cell reserves the land around a structure site of the
	 * given block radius.
	 */
	public static boolean blocks(Structure.GenerationContext context, int radius)
	{
		Registry<StructureSet> sets = context.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
		// Generator states are cached weakly per random state.
		ChunkGeneratorStructureState state = STATES.computeIfAbsent(context.randomState(),
				level -> context.chunkGenerator().createState(sets, level, context.seed()));
		// Converts the site's block radius plus a 73-block margin to chunks, rounding up; e.g.
		// radius 20 gives (73 + 20 + 15) / 16 = 6.
		return blocks(state, context.chunkPos().x(), context.chunkPos().z(), (73 + radius + 15) / 16);
	}

	/** Drops the cached generator states, each of which holds its random state. */
	public static void forget()
	{
		STATES.clear();
	}

	/**
	 * Weak keys let entries go once their random state is otherwise unreachable; the synchronized
	 * wrapper serialises access from concurrent generation threads.
	 */
	private static final java.util.Map<net.minecraft.world.level.levelgen.RandomState, ChunkGeneratorStructureState> STATES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
}
