package com.syrobex.murimcraft.site;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;
import com.syrobex.murimcraft.library.LibraryFloors;
import com.syrobex.murimcraft.library.LibraryShelves;
import com.syrobex.murimcraft.library.TechniqueBookshelfBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Turns a template's plain bookshelves into technique bookshelves holding the sect's books.
 * <p>
 * With {@code near_chest}, shelves are grouped into storeys by height and books are stocked on the
 * storey matching their floor, nearest the library chest marker first.
 */
public final class LibraryShelvesProcessor implements StructureProcessor {

	public static final MapCodec<LibraryShelvesProcessor> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC.fieldOf("sect").forGetter(p -> p.sect),
			Codec.BOOL.optionalFieldOf("near_chest", false).forGetter(p -> p.nearChest)
	).apply(i, LibraryShelvesProcessor::new));

	private final Identifier sect;
	/** Stock by floor around the library chest marker; without a marker nothing is stocked. */
	private final boolean nearChest;

	public LibraryShelvesProcessor(Identifier sect) {
		this(sect, false);
	}

	public LibraryShelvesProcessor(Identifier sect, boolean nearChest) {
		this.sect = sect;
		this.nearChest = nearChest;
	}

	@Override
	public MapCodec<LibraryShelvesProcessor> codec() {
		return CODEC;
	}

	/**
	 * Asks for the whole piece at once, so the chest marker and every storey are seen together.
	 */
	@Override
	public boolean evaluatesEntirePieceState() {
		return true;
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
		// Books are placed in this list's order when no chest is used, so the stocking order
		// follows it.
		List<Identifier> books = LibraryShelves.bookIds(level.registryAccess(), sect);

		BlockPos chest = nearChest ? libraryChest(blockInfosProcessed) : null;
		if (nearChest && chest == null) {
			// Shelves are left as plain bookshelves when near_chest is set but no marker is
			// present.
			return new ArrayList<>(blockInfosProcessed); // no library chest marker: leave shelves plain
		}

		List<Integer> shelves = new ArrayList<>();
		for (int i = 0; i < blockInfosProcessed.size(); i++) {
			if (blockInfosProcessed.get(i).state().is(Blocks.BOOKSHELF)) {
				shelves.add(i);
			}
		}

		List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(blockInfosProcessed);

		// Without a chest, fill shelves from the lowest up, ordered by x then z.
		if (chest == null) {
			shelves.sort(Comparator
					.comparingInt((Integer i) -> blockInfosProcessed.get(i).pos().getY())
					.thenComparingInt(i -> blockInfosProcessed.get(i).pos().getX())
					.thenComparingInt(i -> blockInfosProcessed.get(i).pos().getZ()));
			// Extra books beyond the number of shelves are dropped, and extra shelves stay plain.
			for (int i = 0; i < Math.min(books.size(), shelves.size()); i++) {
				put(out, blockInfosProcessed, shelves.get(i), books.get(i));
			}
			return out;
		}

		Map<Integer, Identifier> placed = byFloor(level, books, shelves, blockInfosProcessed, chest);
		for (Map.Entry<Integer, Identifier> e : placed.entrySet()) {
			put(out, blockInfosProcessed, e.getKey(), e.getValue());
		}
		return out;
	}

	private static void put(
			List<StructureTemplate.StructureBlockInfo> out,
			List<StructureTemplate.StructureBlockInfo> processed,
			int index,
			Identifier book
	) {
		StructureTemplate.StructureBlockInfo info = processed.get(index);
		// Replaces at the same index, so the output stays aligned with the input list.
		out.set(index, new StructureTemplate.StructureBlockInfo(
				info.pos(), TechniqueBookshelfBlock.BLOCK.get().defaultBlockState(), LibraryShelves.tag(book)));
	}

	/** Position of the structure block marked as the library chest, or null if there is none. */
	private static BlockPos libraryChest(List<StructureTemplate.StructureBlockInfo> blocks) {
		for (StructureTemplate.StructureBlockInfo info : blocks) {
			if (info.state().is(Blocks.STRUCTURE_BLOCK) && info.nbt() != null
					&& info.nbt().getStringOr("metadata", "").startsWith("chest:library")) {
				return info.pos();
			}
		}
		return null;
	}

	/**
	 * Each storey stocks the books of its floor, nearest the chest first, higher floors placed
	 * first; books above the top storey go to the top one. What doesn't fit spills to the free
	 * shelves nearest the chest.
	 */
	static Map<Integer, Identifier> byFloor(
			ServerLevelAccessor level,
			List<Identifier> books,
			List<Integer> shelves,
			List<StructureTemplate.StructureBlockInfo> blocks,
			BlockPos chest
	) {
		// The tie-breakers on y, x and z make the order total, so equal distances give the same
		// placement every time.
		Comparator<Integer> nearest = Comparator
				.comparingDouble((Integer i) -> blocks.get(i).pos().distSqr(chest))
				.thenComparingInt(i -> blocks.get(i).pos().getY())
				.thenComparingInt(i -> blocks.get(i).pos().getX())
				.thenComparingInt(i -> blocks.get(i).pos().getZ());

		// Shelves at adjacent heights belong to the same storey.
		TreeSet<Integer> heights = new TreeSet<>();
		for (int i : shelves) {
			heights.add(blocks.get(i).pos().getY());
		}
		Map<Integer, Integer> storeyOf = new HashMap<>();
		int storey = -1;
		Integer last = null;
		for (int y : heights) {
			// A gap of more than one block starts a new storey. Heights 64, 65, 70 give storeys 0,
			// 0, 1.
			if (last == null || y - last > 1) {
				storey++;
			}
			storeyOf.put(y, storey);
			last = y;
		}
		int top = storey;

		List<List<Integer>> rooms = new ArrayList<>();
		for (int i = 0; i <= top; i++) {
			rooms.add(new ArrayList<>());
		}
		for (int i : shelves) {
			rooms.get(storeyOf.get(blocks.get(i).pos().getY())).add(i);
		}
		for (List<Integer> room : rooms) {
			room.sort(nearest);
		}

		Registry<TechniqueBook> registry = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK);
		List<Identifier> order = new ArrayList<>(books);
		// Highest floor first, so higher floors take the nearest shelves of their storey before
		// anything else can spill into them.
		order.sort(Comparator.comparingInt(id -> -floor(registry, id)));

		Map<Integer, Identifier> placed = new LinkedHashMap<>();
		Set<Integer> used = new HashSet<>();
		List<Identifier> spill = new ArrayList<>();
		int[] next = new int[rooms.size()];
		for (Identifier book : order) {
			// No shelves means no storeys, so nothing is placed.
			if (top < 0) {
				break;
			}
			// Floor 1 maps to storey 0. Floors above the top storey clamp to it; a floor of 0 or
			// less would give a negative index.
			List<Integer> room = rooms.get(Math.min(floor(registry, book) - 1, top));
			int k = rooms.indexOf(room);
			if (next[k] < room.size()) {
				int shelf = room.get(next[k]++);
				placed.put(shelf, book);
				used.add(shelf);
			} else {
				spill.add(book);
			}
		}
		if (!spill.isEmpty()) {
			List<Integer> free = new ArrayList<>(shelves);
			free.removeAll(used);
			free.sort(nearest);
			for (int i = 0; i < Math.min(spill.size(), free.size()); i++) {
				placed.put(free.get(i), spill.get(i));
			}
		}
		return placed;
	}

	private static int floor(Registry<TechniqueBook> registry, Identifier id) {
		TechniqueBook book = registry.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE_BOOK, id));
		// A book missing from the registry counts as floor 1.
		return book == null ? 1 : LibraryFloors.floor(book.teachings().realm());
	}
}
