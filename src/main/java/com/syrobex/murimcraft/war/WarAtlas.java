/*
 * Caches one surface sample per chunk, keyed by packed chunk coordinates. Every put that changes a
 * chunk bumps the revision and queues the new sample, and drainDirty hands those queued samples
 * out in batches, oldest first. snapshot and load carry the map and revision through the Data
 * codec. The region and stride helpers turn the fronts of a WarState into rectangles through
 * WarSurface, so what counts as near the war is decided there rather than here.
 */
package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ExtraCodecs;

/** Cache of per-chunk surface samples, with a revision counter and a queue of samples changed since the last
 * drain. */
public final class WarAtlas {

	public record Sample(int cx, int cz, int stride, byte[] columns) {
		public static final Codec<Sample> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.INT.fieldOf("x").forGetter(Sample::cx),
				Codec.INT.fieldOf("z").forGetter(Sample::cz),
				Codec.intRange(1, 16).fieldOf("stride").forGetter(Sample::stride),
				ExtraCodecs.BASE64_STRING.fieldOf("columns").forGetter(Sample::columns)
		).apply(i, Sample::new));

		public Sample {
			// The record keeps its own copy of the array, so later writes to the caller's array do
			// not change a cached sample.
			columns = columns.clone();
		}
	}

	/** Persisted atlas state. */
	public record Data(long revision, List<Sample> chunks) {
		public static final Data EMPTY = new Data(0L, List.of());
		public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.LONG.optionalFieldOf("revision", 0L).forGetter(Data::revision),
				Sample.CODEC.listOf().optionalFieldOf("chunks", List.of()).forGetter(Data::chunks)
		).apply(i, Data::new));

		public Data {
			chunks = List.copyOf(chunks);
		}
	}

	private final Map<Long, Sample> chunks = new HashMap<>();
	private final List<Sample> dirty = new ArrayList<>();
	private long revision;

	public long revision() {
		return revision;
	}

	public void clear() {
		revision = 0L;
		chunks.clear();
		dirty.clear();
	}

	public boolean has(int cx, int cz) {
		return chunks.containsKey(key(cx, cz));
	}

	public Sample get(int cx, int cz) {
		return chunks.get(key(cx, cz));
	}

	public boolean put(int cx, int cz, int stride, byte[] columns) {
		Sample next = new Sample(cx, cz, stride, columns);
		Sample prev = chunks.put(key(cx, cz), next);
		// The new sample always replaces the old one in the map. When stride and bytes both match,
		// though, the revision stays put and nothing is queued, so re-sampling an unchanged chunk
		// costs no sync.
		if (prev != null && prev.stride() == stride && Arrays.equals(prev.columns(), next.columns())) {
			return false;
		}
		revision++;
		// A chunk that changes twice before a drain is queued twice, with the older sample first.
		dirty.add(next);
		return true;
	}

	public List<Sample> drainDirty(int limit) {
		if (dirty.isEmpty()) {
			return List.of();
		}
		// Takes the oldest entries. For example, with 5 queued and a limit of 3, three are
		// returned and two stay queued for the next drain.
		int n = Math.min(limit, dirty.size());
		List<Sample> out = List.copyOf(dirty.subList(0, n));
		dirty.subList(0, n).clear();
		return out;
	}

	/** Current saved view. */
	public Data snapshot() {
		return new Data(revision, List.copyOf(chunks.values()));
	}

	/** Replace the cache from persisted data; nothing is marked dirty. */
	public void load(Data data) {
		clear();
		// The saved revision is restored but the dirty queue stays empty, because clear() emptied
		// it and the loop writes only to the map.
		revision = data.revision();
		for (Sample c : data.chunks()) {
			chunks.put(key(c.cx(), c.cz()), c);
		}
	}

	public Collection<Sample> all() {
		return Collections.unmodifiableCollection(chunks.values());
	}

	public List<Sample> in(WarSurface.Rect rect) {
		if (rect.empty()) {
			return List.of();
		}
		List<Sample> out = new ArrayList<>();
		for (Sample c : chunks.values()) {
			if (rect.contains(c.cx(), c.cz())) {
				out.add(c);
			}
		}
		return out;
	}

	/** The region around the war's fronts, computed by the shared surface model. */
	public WarSurface.Rect core(WarState state) {
		return WarSurface.core(xs(state), zs(state));
	}

	public WarSurface.Rect margin(WarState state) {
		return WarSurface.marginRegion(xs(state), zs(state));
	}

	public WarSurface.Rect wide(WarState state) {
		return WarSurface.wideRegion(xs(state), zs(state));
	}

	/** Chunks inside the wide region get a stride by their distance to the core; everything else stays at 4. */
	public int strideAt(WarState state, int cx, int cz) {
		WarSurface.Rect core = core(state);
		// Stride 4 applies when there are no fronts to form a core, or when the chunk lies outside
		// the wide region.
		return core.empty() || !wide(state).contains(cx, cz)
				? 4
				: WarSurface.stride(WarSurface.distanceToCore(core, cx, cz));
	}

	private static int[] xs(WarState state) {
		// xs and zs walk fronts() the same way, so index i in both arrays is the same front.
		int[] v = new int[state.fronts().size()];
		int i = 0;
		for (WarState.Front f : state.fronts()) {
			v[i++] = f.x();
		}
		return v;
	}

	private static int[] zs(WarState state) {
		int[] v = new int[state.fronts().size()];
		int i = 0;
		for (WarState.Front f : state.fronts()) {
			v[i++] = f.z();
		}
		return v;
	}

	public static long key(int cx, int cz) {
		// cx fills the high 32 bits and cz the low 32. cz is masked so a negative value cannot
		// sign-extend over cx; for example, cx 1 and cz -1 give 0x00000001FFFFFFFF.
		return ((long) cx << 32) ^ ((long) cz & 0xFFFFFFFFL);
	}
}
