/*
 * Loads a structure NBT into a flat array of block states so the lint rules can query cells by
 * coordinate. The constructor sizes the array from "size", fills it with air, builds one block
 * state per palette entry, then places each listed block by its palette index. Cells are stored at
 * index (y*sz+z)*sx+x, and `at` returns null for any position outside the size.
 */
package com.syrobex.murimcraft.architecture.lint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * A {@link LintView} over a structure NBT (palette + blocks).
 */
public final class TemplateView implements LintView {

	private final int sx, sy, sz;
	/**
	 * Index example for size 3,2,4: cell (1,1,2) is at (1*4+2)*3+1 = 19.
	 */
	private final Bs[] cells;

	public TemplateView(CompoundTag root) {
		ListTag size = root.getListOrEmpty("size");
		sx = size.getIntOr(0, 0);
		sy = size.getIntOr(1, 0);
		sz = size.getIntOr(2, 0);
		cells = new Bs[volume(sx, sy, sz)];
		// Cells not named in "blocks" read as air, so null is left to mean outside the view.
		Arrays.fill(cells, Bs.AIR);

		ListTag palette = root.getListOrEmpty("palette");
		// With no flat "palette", the first entry of "palettes" is used.
		if (palette.isEmpty()) {
			ListTag palettes = root.getListOrEmpty("palettes");
			if (!palettes.isEmpty())
				palette = (ListTag) palettes.get(0);
		}
		Bs[] states = new Bs[palette.size()];
		for (int i = 0; i < states.length; i++) {
			CompoundTag t = (CompoundTag) palette.get(i);
			HashMap<String, String> props = new HashMap<>();
			// Both key spellings are merged; if both hold a key, the lowercase one wins.
			for (String key : new String[] { "Properties", "properties" })
				t.getCompound(key).ifPresent(p -> {
					for (String k : p.keySet())
						props.put(k, p.getStringOr(k, ""));
				});
			states[i] = Bs.of(t.getStringOr("Name", t.getStringOr("id", "minecraft:air")), props);
		}

		for (Tag t : root.getListOrEmpty("blocks")) {
			CompoundTag block = (CompoundTag) t;
			ListTag pos = block.getListOrEmpty("pos");
			int x = pos.getIntOr(0, -1), y = pos.getIntOr(1, -1), z = pos.getIntOr(2, -1);
			int s = block.getIntOr("state", -1);
			// A missing pos or state defaults to -1, so such entries are skipped along with
			// out-of-range ones.
			if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz || s < 0 || s >= states.length)
				continue;
			cells[(y * sz + z) * sx + x] = states[s];
		}
	}

	/** Number of cells for the given size; zero when any side is empty. */
	private static int volume(int sx, int sy, int sz) {
		if (sx <= 0 || sy <= 0 || sz <= 0)
			return 0;
		long xy = (long) sx * sy;
		// The product is checked in long, so 2000 by 2000 by 1000, which is 4e9 cells, throws
		// instead of wrapping.
		if (xy > Integer.MAX_VALUE || xy * sz > Integer.MAX_VALUE)
			throw new IllegalArgumentException("structure size too large: " + sx + "," + sy + "," + sz);
		return (int) (xy * sz);
	}

	public static TemplateView read(InputStream in) throws IOException {
		return new TemplateView(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
	}

	@Override public int minX() { return 0; }
	@Override public int minY() { return 0; }
	@Override public int minZ() { return 0; }
	/**
	 * A zero size gives a max of -1, so min-to-max loops run zero times.
	 */
	@Override public int maxX() { return sx - 1; }
	@Override public int maxY() { return sy - 1; }
	@Override public int maxZ() { return sz - 1; }

	@Override
	public Bs at(int x, int y, int z) {
		if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return null;
		return cells[(y * sz + z) * sx + x];
	}
}
