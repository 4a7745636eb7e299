package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlock;
import com.syrobex.murimcraft.forge.artifact.ArtifactRackBlockEntity;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.village.network.CultTerritory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A meteor crater: a bowl plus an ejecta apron, written as real blocks.
 *
 * <h2>Shape</h2>
 * {@link CraterShape} gives the profile. {@link #bowl} digs it out and lines
 * it; {@link #ejecta} coats the apron; {@link #meteor} sets the core.
 */
public final class CraterPiece extends StructurePiece {
	public static final int MIN_RADIUS = 8;
	public static final int MAX_RADIUS = 12;

	/** Ejecta fan this far past the lip, thinning to scatter. */
	static final int EJECTA = 6;
	/** Blocks are cleared this far above the ground line over the bowl. */
	static final int CLEAR = 18;

	private final int cx, ground, cz, radius;
	private final long seed;

	public CraterPiece(int cx, int ground, int cz, int radius, long seed) {
		// Example: radius 10 at ground 64 gives depth 5, so the box spans y 55 to 86 and 16 blocks
		// each way from the centre.
		super(RareMetals.CRATER_PIECE.get(), 0, box(cx, ground, cz, radius));
		this.cx = cx;
		this.ground = ground;
		this.cz = cz;
		this.radius = radius;
		this.seed = seed;
	}

	/**
	 * Missing keys fall back to defaults, so an old or partial tag still loads a crater of minimum
	 * radius at y 64.
	 */
	public CraterPiece(CompoundTag tag) {
		super(RareMetals.CRATER_PIECE.get(), tag);
		this.cx = tag.getIntOr("CX", 0);
		this.ground = tag.getIntOr("CG", 64);
		this.cz = tag.getIntOr("CZ", 0);
		this.radius = tag.getIntOr("CR", MIN_RADIUS);
		this.seed = tag.getLongOr("CS", 0L);
	}

	private static BoundingBox box(int cx, int ground, int cz, int radius) {
		int reach = radius + EJECTA;
		// The box must hold the deepest floor plus backfill below and the cleared air above; the
		// 4-block margins take the three fill layers under the floor and the rim.
		return new BoundingBox(cx - reach, ground - depth(radius) - 4, cz - reach,
				cx + reach, ground + CLEAR + 4, cz + reach);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putInt("CX", cx);
		tag.putInt("CG", ground);
		tag.putInt("CZ", cz);
		tag.putInt("CR", radius);
		tag.putLong("CS", seed);
	}

	/** The heart block's position. */
	public BlockPos heart() {
		// One above the crater's deepest point.
		return new BlockPos(cx, ground - depth(radius) + 1, cz);
	}

	public int radius() {
		return radius;
	}

	public int ground() {
		return ground;
	}

	private float hash(int x, int z, int salt) {
		// Mixes seed, x, z and salt into one 64-bit value; a different salt gives an independent
		// stream at the same column, so each use (wobble, liner, rim, scatter) draws its own
		// number.
		long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 1609587929392839161L;
		h = (h ^ (h >>> 31)) * -7723592293110705685L;
		h ^= h >>> 29;
		// The top 24 bits divided by 2^24 give a float in [0, 1), never reaching 1.
		return (h >>> 40) / 16777216.0f;
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures,
			ChunkGenerator generator, RandomSource random, BoundingBox clip,
			ChunkPos chunk, BlockPos reference) {
		int reach = radius + EJECTA;
		var at = new BlockPos.MutableBlockPos();
		// A live level has a real surface heightmap; during generation use
		// the worldgen one.
		var surfaceMap = level instanceof ServerLevel
				? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.WORLD_SURFACE_WG;

		// Only columns inside both the clip box and the crater's square are visited, so each chunk
		// writes just its own part of the crater.
		for (int x = Math.max(clip.minX(), cx - reach); x <= Math.min(clip.maxX(), cx + reach); x++) {
			for (int z = Math.max(clip.minZ(), cz - reach); z <= Math.min(clip.maxZ(), cz + reach); z++) {
				double d = Math.sqrt((double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz));
				// Wobble the distance so the lip isn't a perfect circle.
				double rd = d + (hash(x, z, 1) - 0.5) * 1.2;
				if (rd > reach) {
					continue;
				}
				// The heightmap gives the first free Y above the top block, so the minus one gives
				// the topmost block itself.
				int surface = level.getHeight(surfaceMap, x, z) - 1;
				if (rd < radius) {
					bowl(level, at, x, z, rd, surface);
				} else {
					ejecta(level, at, x, z, rd, surface);
				}
			}
		}
	}

	/** The bowl: cleared above, rim raised, floor lined and propped. */
	private void bowl(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int z, double d, int surface) {
		int floor = ground - CraterShape.floorDrop(d, radius);
		int rise = CraterShape.rimRise(d, radius);

		// Clear everything above the floor and rim, up to CLEAR above the
		// higher of surface and ground line.
		int top = Math.max(surface, ground) + CLEAR;
		// Clearing starts above the rim so the rim blocks placed next are not removed again.
		for (int y = floor + 1 + rise; y <= top; y++) {
			at.set(x, y, z);
			if (!level.getBlockState(at).isAir()) {
				level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
			}
		}
		// Raised rim near the lip.
		for (int y = floor; y <= floor + rise; y++) {
			set(level, at.set(x, y, z), rim(x, z, y));
		}
		set(level, at.set(x, floor, z), rise > 0 ? rim(x, z, floor) : liner(x, z, d));
		// Fill air and fluid under the floor; the core is always backed
		// with blackstone.
		for (int y = floor - 1; y >= floor - 3; y--) {
			at.set(x, y, z);
			BlockState s = level.getBlockState(at);
			// Within 2.5 of the centre the three layers under the floor become blackstone whatever
			// is there; farther out only air and fluid are replaced.
			if (s.isAir() || !s.getFluidState().isEmpty() || d < 2.5) {
				set(level, at, d < 2.5 ? Blocks.BLACKSTONE.defaultBlockState() : liner(x, z, d));
			}
		}

		// 2.6 is slightly wider than the 2.5 blackstone core, so the meteorite always stands on
		// backed ground.
		if (d < 2.6) {
			meteor(level, at, x, z, d, floor);
		}
	}

	/** Ground zero: meteorite standing proud of the bowl, with the heart at
	 *  the centre, a rack on the south side and a loot chest on the north. */
	private void meteor(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int z, double d, int floor) {
		BlockState stone = RareMetals.METEORITE.get().defaultBlockState();
		// The heart sits directly on meteorite at the centre.
		if (x == cx && z == cz) {
			set(level, at.set(x, floor + 1, z), RareMetals.METEOR_HEART.get().defaultBlockState());
			set(level, at.set(x, floor, z), stone);
			return;
		}
		// Meteorite rises two blocks within 1.6 of the centre, one block out to 2.2, and beyond
		// that one block on about half the columns.
		int h = d < 1.6 ? 2 : d < 2.2 ? 1 : hash(x, z, 7) < 0.5f ? 1 : 0;
		for (int y = floor; y <= floor + h; y++) {
			set(level, at.set(x, y, z), stone);
		}
		// The rack's spot is fixed, not hashed, so every crater has one.
		if (x == cx && z == cz + 1) {
			BlockPos rack = new BlockPos(x, floor + h + 1, z);
			// A rack or chest is placed only into air, so it never overwrites a block already
			// there.
			if (level.getBlockState(rack).isAir()) {
				level.setBlock(rack, Artifacts.RACK.get()
						.defaultBlockState()
						.setValue(ArtifactRackBlock.FACING, Direction.SOUTH), 2);
				// Inside cult territory or in badlands the rack holds the
				// demonic variant.
				boolean dark = CultTerritory.distance(level.getSeed(), cx, cz) < CultTerritory.RADIUS
						|| level.getBiome(rack).is(BiomeTags.IS_BADLANDS);
				if (level.getBlockEntity(rack) instanceof ArtifactRackBlockEntity r) {
					r.keep(dark ? "meteor_crater_demonic" : "meteor_crater", "");
				}
			}
			return;
		}
		// The loot chest, on the opposite side of the centre from the rack.
		if (x == cx && z == cz - 1) {
			BlockPos chest = new BlockPos(x, floor + h + 1, z);
			if (level.getBlockState(chest).isAir()) {
				level.setBlock(chest, Blocks.CHEST.defaultBlockState()
						.setValue(ChestBlock.FACING, Direction.NORTH), 2);
				RandomizableContainer.setBlockEntityLootTable(level,
						RandomSource.create(cx * 341873128712L ^ cz * 132897987541L), chest, CHEST);
			}
			return;
		}
		// Knocking out about 35% of the top layer on tall columns roughens the meteorite's
		// outline.
		if (h == 2 && hash(x, z, 8) < 0.35f) {
			level.setBlock(at.set(x, floor + 2, z), Blocks.AIR.defaultBlockState(), 2);
		}
	}

	static final ResourceKey<LootTable> CHEST = ResourceKey.create(
			Registries.LOOT_TABLE,
			Identifier.fromNamespaceAndPath("murimcraft", "chests/meteor_crater"));

	/** The bowl's lining: scorched near the centre, rubble further out. */
	private BlockState liner(int x, int z, double d) {
		float r = hash(x, z, 3);
		float t = (float) (d / radius);
		if (t < 0.5f) {
			// Inner half: meteorite, a little magma and crying obsidian,
			// then blackstone and basalt.
			if (r < 0.10f) return RareMetals.METEORITE.get().defaultBlockState();
			if (r < 0.16f) return Blocks.MAGMA_BLOCK.defaultBlockState();
			if (r < 0.18f) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
			if (r < 0.55f) return Blocks.BLACKSTONE.defaultBlockState();
			if (r < 0.80f) return Blocks.BASALT.defaultBlockState();
			return Blocks.SMOOTH_BASALT.defaultBlockState();
		}
		// Outer half: scattered meteorite, tuff, gravel, blackstone, coarse dirt.
		if (r < 0.05f) return RareMetals.METEORITE.get().defaultBlockState();
		if (r < 0.30f) return Blocks.TUFF.defaultBlockState();
		if (r < 0.55f) return Blocks.GRAVEL.defaultBlockState();
		if (r < 0.75f) return Blocks.BLACKSTONE.defaultBlockState();
		return Blocks.COARSE_DIRT.defaultBlockState();
	}

	/** The raised lip: heaved stone, mixed per block. */
	private BlockState rim(int x, int z, int y) {
		// Folding y into the key varies the material per layer within one column.
		float r = hash(x, z ^ (y * 31), 4);
		if (r < 0.35f) return Blocks.COARSE_DIRT.defaultBlockState();
		if (r < 0.60f) return Blocks.GRAVEL.defaultBlockState();
		if (r < 0.80f) return Blocks.TUFF.defaultBlockState();
		if (r < 0.95f) return Blocks.BLACKSTONE.defaultBlockState();
		return RareMetals.METEORITE.get().defaultBlockState();
	}

	/** Beyond the lip: the rest of the raised rim, then scatter set into
	 *  the ground surface. */
	private void ejecta(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int z, double d, int surface) {
		int rise = CraterShape.rimRise(d, radius);
		BlockState ground = level.getBlockState(at.set(x, surface, z));
		// Ejecta is laid only on a solid, dry surface, so none lands on water, lava or foliage.
		if (!ground.isSolid() || !ground.getFluidState().isEmpty()) {
			return; // nothing on non-solid or fluid surfaces
		}

		// The outer slope of the rim, built up on the surface.
		for (int y = 1; y <= rise; y++) {
			at.set(x, surface + y, z);
			if (level.getBlockState(at).canBeReplaced()) {
				set(level, at, rim(x, z, surface + y));
			}
		}
		// Columns under the rim get the slope only, with no scatter on top.
		if (rise > 0) {
			return;
		}
		// fade runs from 0 at the lip to 1 at the full ejecta distance; the scatter chance falls
		// from 55% to 0, for example 27.5% halfway out.
		float fade = (float) ((d - radius) / EJECTA);
		if (hash(x, z, 5) > 0.55f * (1f - fade)) {
			return; // scatter thins out with distance
		}
		set(level, at.set(x, surface, z),
				hash(x, z, 6) < 0.06f ? RareMetals.METEORITE.get().defaultBlockState() : rim(x, z, surface));
		at.set(x, surface + 1, z);
		// Replaceable non-air blocks such as grass or snow above the scatter are removed so they
		// do not float on a changed block.
		if (level.getBlockState(at).canBeReplaced() && !level.getBlockState(at).isAir()) {
			level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
		}
	}

	private static void set(WorldGenLevel level, BlockPos pos, BlockState state) {
		level.setBlock(pos, state, 2);
	}

	/** Delegates to {@link CraterShape}. */
	public static int depth(int radius) {
		return CraterShape.depth(radius);
	}

	public static int floorDrop(double d, int radius) {
		return CraterShape.floorDrop(d, radius);
	}

	static int rimRise(double d, int radius) {
		return CraterShape.rimRise(d, radius);
	}
}
