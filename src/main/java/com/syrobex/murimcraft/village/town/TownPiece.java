package com.syrobex.murimcraft.village.town;

import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.CityStyleProcessor;
import com.syrobex.murimcraft.village.highland.GreenhouseLayout;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One slot of a demonic town, placed from a template. Under every column it
 * fills down to solid ground, then either places the template or lays the
 * street for that slot.
 */
public final class TownPiece extends TemplateStructurePiece
{
	private final int slot;
	private final int exit;
	
	/** Index of the town grid this slot belongs to. */
	private final int grid;
	
	/** Measured ground heights under the slot's supports, copied from the plan. */
	private final int[] ground;
	private final int[] decks;
	
	/** The group handed to the town's binding processor. */
	private final String group;
	private final BlockPos home;
	
	/** The alliance quarter whose city style is applied, or -1 for none. */
	private final int quarter;
	
	public TownPiece(StructureTemplateManager manager, TownLayout.Plan plan, int slot)
	{
		// Quarter -1 means no alliance style, so no style processor is added and the slot's own
		// template name is used.
		this(manager, plan, slot, -1);
	}

	public TownPiece(StructureTemplateManager manager, TownLayout.Plan plan, int slot, int quarter)
	{
		super(MurimTowns.PIECE.get(), 0, manager,
				id(plan, slot, quarter), id(plan, slot, quarter).toString(),
				settings(Rotation.values()[plan.rotation()], plan.group(),
						new BlockPos(plan.worldX(60, 74), plan.floor() + 1, plan.worldZ(60, 74)),
						quarter),
				new BlockPos(plan.worldX(plan.slots().get(slot).x(), plan.slots().get(slot).z()),
						plan.floors()[slot] - 1,
						plan.worldZ(plan.slots().get(slot).x(), plan.slots().get(slot).z())));
		this.quarter = quarter;
		grid = plan.grid();
		this.slot = slot;
		// Slots from 21 up take their exit height from the plan's exit table, offset by 21; lower
		// slots use their own floor height.
		exit = slot >= 21 ? plan.exits()[slot - 21] : plan.floors()[slot];
		// Copied so later changes to the plan's arrays cannot move this piece's street surface.
		this.decks = plan.decks().get(slot).clone();
		this.ground = plan.ground().get(slot).clone();
		group = plan.group();
		home = new BlockPos(plan.worldX(60, 74), plan.floor() + 1, plan.worldZ(60, 74));
		expand();
	}

	/**
	 * The template for a slot: alliance towns pick a variant per slot, other
	 * towns use the slot's own name.
	 */
	private static Identifier id(TownLayout.Plan plan, int slot, int quarter)
	{
		// The variant is chosen from the town home and the slot, so every piece of one town agrees
		// without extra state.
		String name = quarter >= 0
				? TownVariant.template(new BlockPos(plan.worldX(60, 74),
						plan.floor() + 1, plan.worldZ(60, 74)), slot)
				: TownLayout.SLOTS.get(slot).name();
		return Identifier.fromNamespaceAndPath("murimcraft", "village/demonic_town/"
				+ (plan.cold() ? "cold" : "temperate") + "/" + name);
	}

	private static StructurePlaceSettings settings(Rotation rotation, String group, BlockPos home, int quarter)
	{
		StructurePlaceSettings settings = new StructurePlaceSettings()
				.setRotation(rotation)
				.setIgnoreEntities(false)
				.setFinalizeEntities(true)
				.addProcessor(JigsawReplacementProcessor.INSTANCE)
				.addProcessor(new TownBindings(group, home));
		// The style processor is added only for alliance quarters; it must be rebuilt from saved
		// data so reloaded pieces place identically.
		if (quarter >= 0)
		{
			BlockPos centre = OrthodoxTowns.styleCentre(home, quarter);
			settings.addProcessor(new CityStyleProcessor(centre.getX(), centre.getZ()));
		}
		return settings;
	}
	
	/** The alliance quarter whose style this piece uses, or -1. */
	public int quarter()
	{
		return quarter;
	}
	
	public TownLayout.Slot slotInfo()
	{
		return TownLayout.GRIDS.get(grid).slots().get(slot);
	}

	public int grid()
	{
		return grid;
	}

	private void expand()
	{
		// Reach down to the lowest surveyed ground and up past the highest street
		// deck, so fill and clearing are not clipped away.
		boundingBox = new BoundingBox(boundingBox.minX(),
				Math.min(((templatePosition.getY() - 12) - 8), Arrays.stream(ground).min().orElse(templatePosition.getY())),
				boundingBox.minZ(), boundingBox.maxX(),
				Math.max((boundingBox.maxY() + 8) + 8, Arrays.stream(decks).map(deck -> Math.floorDiv(deck - 1, 2) + 4).max().orElse(exit + 4)), boundingBox.maxZ());
	}

	/** World position of a local position in this piece, following its rotation. */
	public BlockPos at(int ix, int y, int iz)
	{
		// Local x and z are rotated by the piece's rotation ordinal before offsetting, so callers
		// pass template-local coordinates.
		return templatePosition.offset(((GreenhouseLayout.dx(ix, iz, getRotation().ordinal()))), y, ((GreenhouseLayout.dz(ix, iz, getRotation().ordinal()))));
	}
	
	public int slot()
	{
		return slot;
	}
	
	public String group()
	{
		return group;
	}
	
	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag nbt)
	{
		super.addAdditionalSaveData(context, nbt);
		nbt.putInt("TownSlot", slot);
		nbt.putInt("TownGrid", grid);
		nbt.putInt("TownExit", exit);
		nbt.putIntArray("TownGround", ground);
		nbt.putIntArray("TownDecks", decks);
		nbt.putString("TownGroup", group);
		// Home and rotation are saved because the loading constructor needs them to rebuild the
		// place settings before any field is set.
		nbt.store("TownHome", BlockPos.CODEC, home);
		nbt.store("TownRotation", Rotation.LEGACY_CODEC, getRotation());
		if (quarter >= 0)
		{
			// Written only for alliance pieces; loading treats a missing tag as -1.
			nbt.putInt("TownAlliance", quarter);
		}
	}

	public TownPiece(StructureTemplateManager manager, CompoundTag nbt)
	{
		super(MurimTowns.PIECE.get(), nbt, manager,
				id -> settings(nbt.read("TownRotation", Rotation.LEGACY_CODEC).orElseThrow(),
						nbt.getStringOr("TownGroup", ""),
						nbt.read("TownHome", BlockPos.CODEC).orElseThrow(),
						nbt.getIntOr("TownAlliance", -1)));
		quarter = nbt.getIntOr("TownAlliance", -1);
		grid = nbt.getIntOr("TownGrid", 0);
		// Grid and slot are checked before slotInfo() is used, so bad save data fails here rather
		// than with an index error later.
		if (grid < 0 || grid >= TownLayout.GRIDS.size()) throw new IllegalArgumentException("Invalid town grid");
		slot = nbt.getIntOr("TownSlot", -1);
		if (slot < 0 || slot >= TownLayout.SLOTS.size()) throw new IllegalArgumentException("Invalid town slot");
		// When the exit is missing it falls back to one above the template origin.
		exit = nbt.getIntOr("TownExit", templatePosition.getY() + 1);
		decks = nbt.getIntArray("TownDecks").orElse(new int[0]);
		ground = nbt.getIntArray("TownGround").orElseThrow();
		// The ground survey must hold one height per support of the slot; a missing array throws.
		if (ground.length != slotInfo().supports().size()) throw new IllegalArgumentException("Invalid town support survey");
		// Slots from 11 up are streets and index decks as ix * depth + iz, so the array must cover
		// the whole footprint.
		if (slot >= 11 && decks.length != slotInfo().width() * slotInfo().depth()) throw new IllegalArgumentException("Invalid town street profile");
		group = nbt.getStringOr("TownGroup", "");
		home = nbt.read("TownHome", BlockPos.CODEC).orElseThrow();
		expand();
	}
	
	@Override
	protected void handleDataMarker(String metadata, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox chunkBounds)
	{
	}
	
	@Override
	public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
			RandomSource random, BoundingBox chunkBounds, ChunkPos chunkPos, BlockPos pivot)
	{
		TownLayout.Slot info = slotInfo();
		int width = info.width();
		int depth = info.depth();
		
		// Remember the solid blocks along the template's outer edge, apart from the
		// entrance gap, so they can be restored where the template leaves air.
		java.util.HashSet<Long> cutFace = new java.util.HashSet<>();
		if (slot < 11)
		{
			for (int ix = 0; ix < width; ix++)
				for (int iz = 0; iz < depth; iz++)
				{
					// Keeps only border columns, leaving out the entrance gap: the first two rows
					// on the low-z side within two blocks of the middle x.
					if (!((ix <= 0 || ix >= width - 1 || iz <= 0 || iz >= depth - 1) && (iz > 1 || Math.abs(ix - (width / 2)) > 2)))
						continue;
					for (int y = 1; y <= 8; y++)
					{
						BlockPos at = at(ix, y, iz);
						if (!chunkBounds.isInside(at)) continue;
						// Recorded before filling and placing, since the template may later
						// overwrite these blocks with air.
						if (!replaceable(level.getBlockState(at))) cutFace.add(at.asLong());
					}
				}
		}

		// Fill every column down to solid ground beneath the piece.
		TownVariant.Streets streets = quarter >= 0 ? TownVariant.streets(home) : null;
		for (int ix = 0; ix < width; ix++)
		{
			for (int iz = 0; iz < depth; iz++)
			{
				// Building slots fill from the template floor; street slots fill from one block
				// under the walk level, the deck value being in half-blocks.
				int deck = slot < 11 ? templatePosition.getY() : Math.floorDiv(decks[ix * depth + iz] - 1, 2) - 1;
				boolean verge = ix == 0 || iz == 0 || ix == width - 1 || iz == depth - 1;
				
				// Unpaved alliance streets are filled with dirt instead of stone.
				boolean wild = streets != null && slot >= 11
						&& !TownVariant.paved(streets, slot, info.x() + ix);

				// At most 64 blocks are filled per column.
				for (int y = deck - 1; y > deck - 1 - 64; y--)
				{
					BlockPos at = at(ix, y - templatePosition.getY(), iz);
					// Stop at the chunk edge, the world floor or the first solid block.
					if (!chunkBounds.isInside(at) || y <= level.getMinY()
							|| !replaceable(level.getBlockState(at)))
						break;
					
					// Flag 2 sends the change to clients without block updates to neighbours.
					level.setBlock(at, (wild ? verge ? Blocks.COARSE_DIRT : Blocks.DIRT
									: verge ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.BLACKSTONE).defaultBlockState(), 2);
				}
			}
		}
		if (slot < 11)
		{
			// Place the template, then clear whatever stands above it.
			placeSettings.setBoundingBox(chunkBounds);
			template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2);
			// Clears 16 blocks above the template top, which the expanded bounding box covers.
			int top = templatePosition.getY() + template.getSize().getY();
			for (int ix = 0; ix < width; ix++)
				for (int iz = 0; iz < depth; iz++)
					for (int y = top; y < top + 8 + 8; y++)
					{
						BlockPos at = at(ix, y - templatePosition.getY(), iz);
						if (chunkBounds.isInside(at) && !level.getBlockState(at).isAir())
								level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
					}
			// Runs after the clearing pass so blocks removed there are sealed again.
			for (long packed : cutFace)
			{
				BlockPos at = BlockPos.of(packed);
				// Seal the edge where the template left air.
				if (level.getBlockState(at).isAir())
					level.setBlock(at, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 2);
			}
		}
		else if (quarter >= 0)
		{
			orthodoxStreet(level, chunkBounds, info, streets);
		}
		else for (int ix = 0; ix < width; ix++)
		{
			for (int iz = 0; iz < depth; iz++)
			{
				int dk = decks[ix * depth + iz];
				// A deck value of 9 gives walk level 4 with a slab; 8 gives level 3 with a full
				// block.
				int deck = Math.floorDiv(dk - 1, 2);
				final int walk = deck;
				// Stone below the deck, a full block or a slab at it (odd heights are
				// half steps) and air above.
				
				for (int y = walk - 1; y <= walk + 4; y++)
				{
					BlockPos at = at(ix, y - templatePosition.getY(), iz);
					if (!chunkBounds.isInside(at)) continue;
					
					BlockState state = y < walk
							? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
							: y == walk ? ((dk & 1) == 0 ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState())
								: Blocks.AIR.defaultBlockState();
					level.setBlock(at, state, 2);
				}
			}
		}
		
		// Alliance towns are repainted in their quarter's style.
		if (quarter >= 0)
		{
			// Repaints only the part of the piece inside this chunk; no overlap means nothing to
			// do.
			BoundingBox within = CityStyle.overlap(boundingBox, chunkBounds);
			if (within != null)
			{
				BlockPos centre = OrthodoxTowns.styleCentre(home, quarter);
				CityStyle.ALLIANCE.repaint(level, within, centre.getX(), centre.getZ());
				// Only building slots carry template paving; streets are already surfaced with the
				// quarter's own blocks.
				if (slot < 11) groundPaving(level, within);
			}
		}
	}

	/**
	 * Replaces the template's smooth quartz paving near the floor with the
	 * quarter's own paving.
	 */
	private void groundPaving(WorldGenLevel level, BoundingBox within)
	{
		TownVariant.Wall wall = TownVariant.wall(home, quarter, templateName.contains("/cold/"));
		long hash = TownVariant.hash(home);
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		// Only the floor and the two layers above it are checked. Slabs keep their
		// type and stairs become stone brick stairs.
		int deck = templatePosition.getY();
		int first = Math.max(within.minY(), deck);
		int last = Math.min(within.maxY(), deck + 2);
		for (int x = within.minX(); x <= within.maxX(); x++)
			for (int z = within.minZ(); z <= within.maxZ(); z++)
				for (int y = first; y <= last; y++)
				{
					BlockState here = level.getBlockState(at.set(x, y, z));
					long column = CityPlanner.mix(hash, x, z);
					BlockState couriered = null;
					if (here.is(Blocks.SMOOTH_QUARTZ))
					{
						couriered = TownVariant.pave(wall, false, column);
					}
					else if (here.is(Blocks.SMOOTH_QUARTZ_SLAB))
					{
						couriered = TownVariant.pave(wall, true, column);
						// Keeps the top, bottom or double half of the original slab when the
						// paving block is a slab.
						if (couriered.hasProperty(SlabBlock.TYPE))
							couriered = couriered.setValue(SlabBlock.TYPE, here.getValue(SlabBlock.TYPE));
					}
					else if (here.is(Blocks.SMOOTH_QUARTZ_STAIRS))
					{
						couriered = Blocks.STONE_BRICK_STAIRS.withPropertiesOf(here);
					}
					if (couriered != null) level.setBlock(at, couriered, 2);
				}
	}

	/**
	 * Lays an alliance quarter's street: paved lanes are paved across, unpaved
	 * ones get a winding track with grass and verge plants beside it.
	 */
	private void orthodoxStreet(WorldGenLevel level, BoundingBox chunkBounds, TownLayout.Slot info, TownVariant.Streets streets)
	{
		TownVariant.Wall wall = TownVariant.wall(home, quarter, templateName.contains("/cold/"));
		int width = info.width();
		int depth = info.depth();
		// The street runs along its longer side; a square slot counts as running along z.
		boolean along = width > depth;
		long hash = TownVariant.hash(home) ^ slot * 20973L;
		// Phase is in the range 0 to 6.27, close to one full sine period.
		double phase = Math.floorMod(hash, 628) / 100.0;

		for (int ix = 0; ix < width; ix++)
			for (int iz = 0; iz < depth; iz++)
			{
				int dk = decks[ix * depth + iz];
				int deck = Math.floorDiv(dk - 1, 2);
				boolean doubled = (dk & 1) != 0;
				int span = along ? ix : iz;
				int cross = along ? iz : ix;
				int breadth = along ? depth : width;

				// The track's centre line wanders across the street along its length,
				// kept two blocks from either side.
				int centre = Math.clamp(Math.round(breadth / 2f - 0.5f + (float) (1.3 * Math.sin(span / 9.0 + phase)
						+ 0.5 * Math.sin(span / 3.7 + phase * 2))), 2, breadth - 3);

				boolean wild = !TownVariant.paved(streets, slot, info.x() + ix);
				// Paved lanes are surfaced across; unpaved ones only on the track.
				boolean pave = !wild || Math.abs(cross - centre) <= 1;

				// Per-column hash for block variation.
				BlockPos cover = at(ix, 0, iz);
				long fill = CityPlanner.mix(hash, cover.getX(), cover.getZ());
				
				for (int y = deck - 1; y <= deck + 4; y++)
				{
					BlockPos at = at(ix, y - templatePosition.getY(), iz);
					if (!chunkBounds.isInside(at)) continue;
					
					BlockState state;
					if (y < deck) state = wild ? Blocks.DIRT.defaultBlockState()
							: Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
					else if (y == deck)
					{
						state = !pave ? Blocks.GRASS_BLOCK.defaultBlockState()
								: !wild
								? TownVariant.pave(wall, doubled, fill)
								: TownVariant.lane(wall, doubled, fill);
					}
					else if (y == deck + 1 && wild && Math.abs(cross - centre) >= 3)
					{
						// The high bits of the column hash are used, keeping the plant choice
						// apart from the paving choice drawn from the same hash.
						state = TownVariant.verge(fill >>> 17);
					}
					else state = Blocks.AIR.defaultBlockState();
					
					level.setBlock(at, state, 2);
				}
			}
	}
	
	/**
	 * Whether fill may overwrite a block: air, fluids, replaceable blocks,
	 * leaves and logs.
	 */
	static boolean replaceable(BlockState state)
	{
		// Logs and leaves count as replaceable so fill and street work cut through trees instead
		// of stopping on them.
		return state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced()
				|| state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
	}
}
