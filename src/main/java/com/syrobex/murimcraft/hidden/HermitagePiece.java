package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.library.LibraryShelves;
import com.syrobex.murimcraft.library.TechniqueBookshelfBlock;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * One hidden hermitage: a terrace with a trail leading out to a spear marker,
 * a hut holding the sect's technique shelves, a yard, and the sect master.
 */
public final class HermitagePiece extends StructurePiece {

	/** Footprint: a disc of this radius around the centre, rim wobbled for life. */
	static final int RADIUS = 10;
	/** How far past the radius the rim can stray (noise amplitude). */
	static final int RIM = 3;
	/** Distance from the centre to the end of the trail. */
	static final int TRAIL = 30;
	/** Headroom kept clear above the terrace. */
	static final int CLEAR = 16;
	/** How far down the terrace is filled solid (the bank under the whole disc). */
	static final int FILL = 36;
	/** Reach of the piece around its centre, trail included. */
	public static final int TRAIL_REACH = TRAIL + 2;

	/** Where the master stands, relative to the centre. */
	public static final BlockPos MASTER_SPOT = new BlockPos(0, 0, 1);

	/** Block used as a spear head on top of fence posts. */
	public static final Block SPEAR_HEAD = Blocks.IRON_BARS;

	/** Tag given to the spawned sect master. */
	public static final String MASTER_TAG = "murimcraft_hidden_master";

	/** Path of the sect's id in the murimcraft namespace. */
	private final String sect;
	/**
	 * Horizontal centre of the disc in world coordinates; together with cz it also seeds every
	 * hash, so the same centre always yields the same rim, plants and skipped spears.
	 */
	private final int cx;
	/**
	 * World Y of the walking level: the dirt surface sits at floor - 1 and headroom is cleared
	 * from floor upward.
	 */
	private final int floor;
	private final int cz;

	public HermitagePiece(String sect, int cx, int floor, int cz) {
		// The box reaches TRAIL + 2 out on every side so the trail's end post lands inside it, and
		// FILL + 4 down so the full bank depth fits; it must cover everything postProcess places,
		// or chunks outside it are never asked to build their share.
		super(HiddenWorldgen.PIECE.get(), 0,
				new BoundingBox(cx - TRAIL - 2, floor - FILL - 4, cz - TRAIL - 2,
						cx + TRAIL + 2, floor + CLEAR, cz + TRAIL + 2));
		this.sect = sect;
		this.cx = cx;
		this.floor = floor;
		this.cz = cz;
	}

	/**
	 * Missing keys fall back to defaults, so a tag without "Sect" loads as the "spear_master" sect
	 * centred at (0, 64, 0).
	 */
	public HermitagePiece(CompoundTag tag) {
		super(HiddenWorldgen.PIECE.get(), tag);
		this.sect = tag.getStringOr("Sect", "spear_master");
		this.cx = tag.getIntOr("CX", 0);
		this.floor = tag.getIntOr("CF", 64);
		this.cz = tag.getIntOr("CZ", 0);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putString("Sect", sect);
		tag.putInt("CX", cx);
		tag.putInt("CF", floor);
		tag.putInt("CZ", cz);
	}

	public BlockPos centre() {
		return new BlockPos(cx, floor, cz);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
			RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos reference) {
		// postProcess runs once per chunk the box touches, with clip as that chunk's slice; every
		// placement goes through clip checks so each chunk only writes its own blocks.
		Builder builder = new Builder(level, clip);
		terrace(builder);
		trail(builder, level);
		hut(builder, level);
		yard(builder);
		// The master is spawned only by the chunk whose slice holds his spot, so he appears once
		// rather than once per chunk.
		BlockPos spot = centre().offset(MASTER_SPOT);
		if (clip.isInside(spot)) {
			master(level, spot);
		}
	}

	// --- the basin --------------------------------------------------------------

	/** Rim radius at an angle: a noise so no two of these are one. Range
	 *  about [RADIUS, RADIUS + RIM]. */
	private double rim(double angle) {
		// Both factors lie in [0, 1] and [0.2, 1], so the radius stays between RADIUS and RADIUS +
		// RIM, i.e. 10 to 13.
		return RADIUS + RIM * (0.5 + 0.5 * Math.sin(angle * 3.0 + hash(cx, cz, 1) * 6.0f))
				* (0.6 + 0.4 * Math.cos(angle * 2.0 + hash(cz, cx, 2) * 6.0f));
	}

	private void terrace(Builder builder) {
		// One block past the widest possible rim, so no part of the disc is missed by the scan.
		int reach = RADIUS + RIM + 1;
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				double r = Math.sqrt(dx * dx + dz * dz);
				double edge = rim(Math.atan2(dz, dx));
				if (r > edge + 0.5) {
					continue;
				}
				
				// The outermost ring of roughly 1.7 blocks (0.5 past the rim to 1.2 inside it) is
				// the lip: cobble bank and moss or grass on top.
				boolean lip = r > edge - 1.2;
				// Bank: solid going down until it meets natural ground.
				for (int dy = -2; dy >= -FILL; dy--) {
					BlockState here = builder.get(dx, dy, dz);
					// The dy < -3 guard forces at least two bank blocks below the surface even
					// over solid ground; only deeper does natural ground end the fill. Outside the
					// clip, get returns stone, which ends the column early.
					if (!here.isAir() && !here.canBeReplaced() && dy < -3) {
						break; // met the world below; the bank is deep enough
					}
					builder.set(dx, dy, dz,
							lip ? (hash(dx, dy * 31 + dz, 3) < 0.3f ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE)
									: Blocks.STONE);
				}
				
				// Surface: dirt platform, grass at the lip.
				float h = hash(dx, dz, 4);
				Block top = lip
						? (h < 0.5f ? Blocks.MOSS_BLOCK : Blocks.GRASS_BLOCK)
						: (r < RADIUS - 4.5
								? (h < 0.18f ? Blocks.GRAVEL : Blocks.COARSE_DIRT)
								: (h < 0.25f ? Blocks.ROOTED_DIRT
										: (h < 0.45f ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK)));
				builder.set(dx, -1, dz, top);
				
				// Air above for headroom, and a little plant to break the smoothness.
				for (int dy = 0; dy <= CLEAR - 1; dy++) {
					builder.air(dx, dy, dz);
				}
				if (lip && top == Blocks.GRASS_BLOCK && hash(dx, dz, 5) < 0.35f) {
					builder.set(dx, 0, dz, Blocks.SHORT_GRASS);
				} else if (lip && top == Blocks.MOSS_BLOCK && hash(dx, dz, 6) < 0.25f) {
					builder.set(dx, 0, dz, Blocks.FERN);
				}
			}
		}
	}

	// --- the trail --------------------------------------------------------------

	/** A worn path out at a chosen bearing to the spear, each block set on the
	 *  surface of the terrain underneath it. */
	private void trail(Builder builder, WorldGenLevel level) {
		// Bearing is 135 degrees give or take about 23, fixed per hermitage by its centre hash.
		double a = Math.PI * 0.75 + (hash(cx, cz, 7) - 0.5) * 0.8;
		double ux = Math.cos(a), uz = Math.sin(a);
		double px = -uz, pz = ux;
		// Starts one block inside the rim at that bearing so the path joins the terrace without a
		// gap.
		int start = (int) rim(a) - 1;
		// During world generation the level is a WorldGenLevel region, not a ServerLevel, so the
		// worldgen heightmap is used there.
		Heightmap.Types map = level instanceof ServerLevel
				? Heightmap.Types.WORLD_SURFACE
				: Heightmap.Types.WORLD_SURFACE_WG;
		
		for (int t = 0; t <= TRAIL - start; t++) {
			double sway = 3.0 * Math.sin(t * Math.PI / 8.0);
			int x = cx + (int) Math.round(ux * (start + t) + px * sway);
			int z = cz + (int) Math.round(uz * (start + t) + pz * sway);
			for (int w = 0; w < 2; w++) { // two blocks wide, the second one ragged
				int wx = x + (w == 1 ? (int) Math.signum(px) : 0);
				int wz = z + (w == 1 ? (int) Math.signum(pz) : 0);
				// Only the x and z are tested against the clip here, since the y is unknown until
				// the heightmap is read.
				if (!builder.clip.isInside(wx, builder.clip.minY() + 1, wz)
						|| (w == 1 && hash(wx, wz, 8) < 0.45f)) {
					continue;
				}
				int y = level.getHeight(map, wx, wz) - 1;
				// Skips columns where the terrain drops or rises more than FILL from the floor,
				// such as cliffs or caves picked up by the heightmap.
				if (Math.abs(y - floor) > FILL) {
					continue;
				}
				BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(wx, y, wz);
				BlockState ground = level.getBlockState(at);
				if (ground.is(Blocks.WATER) || ground.isAir()) {
					continue;
				}
				level.setBlock(at, hash(wx, wz, 9) < 0.3f
						? Blocks.GRAVEL.defaultBlockState()
						: Blocks.COARSE_DIRT.defaultBlockState(), 2);
				// Clears the block above the path so grass or snow does not sit on it.
				at.setY(y + 1);
				if (!level.getBlockState(at).isAir()) {
					level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
				}
			}
			// The last step, at distance TRAIL from the centre, carries the spear marker.
			if (t == TRAIL - start) {
				// The trail's end: a fence post topped with a spear head.
				int y = level.getHeight(map, x, z);
				if (builder.clip.isInside(x, y, z)) {
					level.setBlock(new BlockPos(x, y, z), Blocks.SPRUCE_FENCE.defaultBlockState(), 2);
					level.setBlock(new BlockPos(x, y + 1, z), SPEAR_HEAD.defaultBlockState(), 2);
				}
			}
		}
	}

	// --- the hut ----------------------------------------------------------------

	/** A 7x5 plank hut with its door to the south under a thatched roof. */
	private void hut(Builder builder, WorldGenLevel level) {
		int x0 = -3, x1 = 3, z0 = -8, z1 = -4;
		for (int x = x0; x <= x1; x++) {
			for (int z = z0; z <= z1; z++) {
				builder.set(x, -1, z, Blocks.SPRUCE_PLANKS);
				boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
				boolean post = (x == x0 || x == x1) && (z == z0 || z == z1);
				for (int y = 0; y <= 2; y++) {
					if (post) {
						builder.set(x, y, z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
								.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
					} else if (wall) {
						boolean door = z == z1 && x == 0 && y < 2;
						boolean window = y == 1 && (x == x0 || x == x1) && z == -6;
						builder.set(x, y, z, door ? Blocks.AIR
								: window ? Blocks.SPRUCE_FENCE
								: (y == 0 ? Blocks.MUD_BRICKS : Blocks.SPRUCE_PLANKS));
					}
				}
			}
		}
		// Step up to the door.
		builder.set(0, -1, z1 + 1, Blocks.SPRUCE_SLAB.defaultBlockState()
				.setValue(SlabBlock.TYPE, SlabType.TOP));
		// The roof: stair eaves along the front and back, hay above.
		for (int x = x0 - 1; x <= x1 + 1; x++) {
			for (int z = z0 - 1; z <= z1 + 1; z++) {
				// Distance to the nearer eave: 0 at the front and back overhang rows, rising to 3
				// at the middle row z = -6, so the roof peaks at y = 6.
				int fromEave = Math.min(z - (z0 - 1), z1 + 1 - z);
				int y = 3 + fromEave;
				if (fromEave == 0) {
					// (z0 + z1) / 2 is -6, so rows north of the middle face south and rows at or
					// past it face north.
					builder.set(x, y, z, builder.stairs(Blocks.SPRUCE_STAIRS,
							z < (z0 + z1) / 2 ? Direction.SOUTH : Direction.NORTH));
				} else {
					builder.set(x, y, z, Blocks.HAY_BLOCK);
				}
				// The roof overhangs the walls by one block on the east and west ends; under each
				// sloping row the gable is filled from y 3 up to the roof.
				if (fromEave >= 1 && (x == x0 - 1 || x == x1 + 1)) {
					for (int yy = 3; yy < y; yy++) { // gable fill
						builder.set(x, yy, z, Blocks.SPRUCE_PLANKS);
					}
				}
			}
		}
		// Inside: a brown rug, a barrel and the spear.
		builder.set(-1, 0, -6, Blocks.CARPET.brown());
		builder.set(-2, 0, -6, Blocks.CARPET.brown());
		builder.set(2, 0, -7, Blocks.BARREL);
		// The spear, leaning in the back corner.
		builder.set(-2, 0, -7, Blocks.SPRUCE_FENCE);
		builder.set(-2, 1, -7, SPEAR_HEAD);
		// A lantern hanging from the ceiling.
		builder.set(0, 2, -6, Blocks.LANTERN.defaultBlockState()
				.setValue(LanternBlock.HANGING, true));
		shelves(builder, level);
	}

	/** Up to six technique shelves along the back wall, each holding one of the
	 *  sect's books from the library data. */
	private void shelves(Builder builder, WorldGenLevel level) {
		int[][] spots = {{-1, 0, -7}, {0, 0, -7}, {1, 0, -7}, {-1, 1, -7}, {0, 1, -7}, {1, 1, -7}};
		List<Identifier> books = LibraryShelves.bookIds(level.registryAccess(),
				Identifier.fromNamespaceAndPath("murimcraft", sect));
		BlockState shelf = TechniqueBookshelfBlock.BLOCK.get().defaultBlockState();
		// A sect with fewer than six books leaves spots empty; any books past six are left out.
		int count = Math.min(books.size(), spots.length);
		for (int i = 0; i < count; i++) {
			int x = spots[i][0], y = spots[i][1], z = spots[i][2];
			if (!builder.inside(x, y, z)) {
				continue;
			}
			// Placed directly rather than through set so the block entity at that spot can be
			// given its book right away.
			BlockPos at = new BlockPos(cx + x, floor + y, cz + z);
			level.setBlock(at, shelf, 2);
			if (level.getBlockEntity(at) instanceof TechniqueBookshelfBlock.ShelfEntity entity) {
				entity.setBook(books.get(i));
			}
		}
	}

	// --- the yard ---------------------------------------------------------------

	/** Fences with iron heads along an arc of the yard, a few left out, plus the
	 *  yard's props. */
	private void yard(Builder builder) {
		int spears = 11;
		for (int k = 0; k < spears; k++) {
			// An arc of spears, some of them skipped.
			double a = 0.25132741228718347 + k * Math.PI * 0.84 / (spears - 1);
			// About one in eight spears is left out, decided by the hermitage's centre.
			if (hash(k, cx, 10) < 0.12f) {
				continue;
			}
			int x = (int) Math.round(Math.cos(a) * (RADIUS - 2.5));
			int z = (int) Math.round(Math.sin(a) * (RADIUS - 2.5));
			int tall = hash(k, cz, 11) < 0.4f ? 2 : 1;
			for (int y = 0; y < tall; y++) {
				builder.set(x, y, z, Blocks.SPRUCE_FENCE);
			}
			builder.set(x, tall, z, SPEAR_HEAD);
		}
		// A filled water cauldron and a pot.
		builder.set(4, 0, -3, Blocks.WATER_CAULDRON.defaultBlockState()
				.setValue(LayeredCauldronBlock.LEVEL, 3));
		builder.set(5, 0, -3, Blocks.DECORATED_POT);
		// A training dummy: a log post with a hay head.
		builder.set(-5, 0, 0, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
				.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
		builder.set(-5, 1, 0, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
				.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
		builder.set(-5, 2, 0, Blocks.HAY_BLOCK);
		// Open trapdoors on either side of the post as its arms.
		builder.set(-5, 1, -1, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
				.setValue(TrapDoorBlock.FACING, Direction.NORTH).setValue(TrapDoorBlock.OPEN, true));
		builder.set(-5, 1, 1, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
				.setValue(TrapDoorBlock.FACING, Direction.SOUTH).setValue(TrapDoorBlock.OPEN, true));
		// A lantern on a cobblestone wall post.
		builder.set(6, 0, 3, Blocks.COBBLESTONE_WALL);
		builder.set(6, 1, 3, Blocks.LANTERN);
		// A short stone brick path up to the door.
		for (int z = -3; z <= -1; z++) {
			builder.set(0, -1, z, hash(0, z, 13) < 0.5f ? Blocks.STONE_BRICKS : Blocks.MOSSY_STONE_BRICKS);
		}
	}

	// --- the master -------------------------------------------------------------

	private void master(WorldGenLevel level, BlockPos spot) {
		SectMaster npc = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
		if (npc == null) {
			return;
		}
		npc.setup(Identifier.fromNamespaceAndPath("murimcraft", sect), true);
		npc.setItemSlot(EquipmentSlot.MAINHAND, spear());
		// With a drop chance of zero the spear is never dropped when the master dies.
		npc.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
		npc.addTag(MASTER_TAG);
		npc.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0.0f, 0.0f);
		npc.setYHeadRot(0.0f);
		level.addFreshEntityWithPassengers(npc);
	}

	/** The mod's spear (枪), or an iron spear if it is not registered. */
	public static ItemStack spear() {
		return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("murimcraft", "qiang"))
				.map(ItemStack::new)
				.orElseGet(() -> new ItemStack(Items.IRON_SPEAR));
	}

	private float hash(int x, int z, int salt) {
		// A mix of position, salt and the hermitage centre, so two hermitages never share their
		// pattern of randomness, while a rebuild of the same one always matches.
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L ^ ((long) cx << 20) ^ cz;
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		// The top 24 bits scaled by 2^24 give a float in [0, 1).
		return ((h >>> 40) & 0xFFFFFF) / (float) (1 << 24);
	}

	/** Places blocks relative to the centre and floor, clipped to the box being
	 *  generated. */
	private final class Builder {
		final WorldGenLevel level;
		final BoundingBox clip;
		private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		Builder(WorldGenLevel level, BoundingBox clip) {
			this.level = level;
			this.clip = clip;
		}

		/**
		 * Sets the shared mutable position as a side effect; set and air depend on at still
		 * holding this value after the call.
		 */
		boolean inside(int x, int y, int z) {
			at.set(cx + x, floor + y, cz + z);
			return clip.isInside(at);
		}

		void set(int x, int y, int z, BlockState s) {
			if (inside(x, y, z)) {
				level.setBlock(at, s, 2);
			}
		}

		void set(int x, int y, int z, Block block) {
			set(x, y, z, block.defaultBlockState());
		}

		void air(int x, int y, int z) {
			if (inside(x, y, z) && !level.getBlockState(at).isAir()) {
				level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
			}
		}

		BlockState get(int x, int y, int z) {
			// Positions outside the clip read as stone so the bank loop treats them as solid
			// ground and stops.
			return inside(x, y, z) ? level.getBlockState(at) : Blocks.STONE.defaultBlockState();
		}

		BlockState stairs(Block block, Direction facing) {
			return block.defaultBlockState().setValue(StairBlock.FACING, facing);
		}
	}
}
