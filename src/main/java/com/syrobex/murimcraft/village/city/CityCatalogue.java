package com.syrobex.murimcraft.village.city;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The catalogue, read from {@code data/murimcraft/city/catalogue.json}.
 */
public final class CityCatalogue {

	public static final String RESOURCE = "/data/murimcraft/city/catalogue.json";

	/** One resident of a building. */
	public record Resident(String profession, Optional<String> role) {
		static final Codec<Resident> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("profession").forGetter(Resident::profession),
				Codec.STRING.optionalFieldOf("role").forGetter(Resident::role)
		).apply(i, Resident::new));
	}

	/**
	 * One place to stand and look at this building from.
	 */
	public record View(
			double x, double y, double z, float yaw, float pitch
	) {
		static final Codec<View> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.DOUBLE.fieldOf("x").forGetter(View::x),
				Codec.DOUBLE.fieldOf("y").forGetter(View::y),
				Codec.DOUBLE.fieldOf("z").forGetter(View::z),
				Codec.FLOAT.fieldOf("yaw").forGetter(View::yaw),
				Codec.FLOAT.fieldOf("pitch").forGetter(View::pitch)
		).apply(i, View::new));
	}

	/**
	 * One building in the catalogue.
	 *
	 * <p>{@code id} is namespaced by district ({@code "middle/yangban"}),
	 * and that prefix is the district it is filed under: the district is
	 * carved from the id rather than carried as a second field.
	 * {@code districts} lists which districts may take it.</p>
	 */
	public record Entry(
			String id,
			String template,
			int type,
			String kind,
			String function,
			List<String> districts,
			int w, int d, int h,
			List<String> doors,
			int storeys,
			List<Resident> residents,
			List<String> tags,
			Optional<String> partOf,
			Optional<View> view
	) {
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Entry::id),
				Codec.STRING.fieldOf("template").forGetter(Entry::template),
				Codec.INT.fieldOf("type").forGetter(Entry::type),
				Codec.STRING.fieldOf("kind").forGetter(Entry::kind),
				Codec.STRING.fieldOf("function").forGetter(Entry::function),
				Codec.STRING.listOf().fieldOf("districts").forGetter(Entry::districts),
				Codec.INT.fieldOf("w").forGetter(Entry::w),
				Codec.INT.fieldOf("d").forGetter(Entry::d),
				Codec.INT.fieldOf("h").forGetter(Entry::h),
				Codec.STRING.listOf().fieldOf("doors").forGetter(Entry::doors),
				Codec.INT.fieldOf("storeys").forGetter(Entry::storeys),
				Resident.CODEC.listOf().fieldOf("residents").forGetter(Entry::residents),
				Codec.STRING.listOf().fieldOf("tags").forGetter(Entry::tags),
				Codec.STRING.optionalFieldOf("part_of").forGetter(Entry::partOf),
				View.CODEC.optionalFieldOf("view").forGetter(Entry::view)
		).apply(i, Entry::new));

		/** The district it is filed under, taken from the id. */
		public String district() {
			// Throws StringIndexOutOfBoundsException when the id has no '/', since indexOf gives
			// -1; every id must carry a district prefix.
			return id.substring(0, id.indexOf('/'));
		}

		public boolean has(String tag) {
			return tags.contains(tag);
		}
	}

	/**
	 * The document root is an object whose "buildings" array is the list; decoding and encoding
	 * both pass the list straight through.
	 */
	public static final Codec<List<Entry>> CODEC = RecordCodecBuilder.create(i -> i.group(
			Entry.CODEC.listOf().fieldOf("buildings").forGetter(l -> l)
	).apply(i, l -> l));

	private static volatile Map<String, Entry> byId;

	private CityCatalogue() {}

	public static List<Entry> all() {
		// A copy, so callers cannot alter the shared index through the returned list.
		return List.copyOf(index().values());
	}

	public static Optional<Entry> get(String id) {
		return Optional.ofNullable(index().get(id));
	}

	/** Entries filed under a district, by their id prefix. */
	public static List<Entry> filed(String district) {
		// Filters by the id prefix, not by the districts list; an entry can be filed under one
		// district yet allowed in others.
		return index().values().stream().filter(e -> e.district().equals(district)).toList();
	}

	/** Entries that may stand in a district. */
	public static List<Entry> allowedIn(String district) {
		return index().values().stream().filter(e -> e.districts().contains(district)).toList();
	}

	/**
	 * Double-checked lazy load: the volatile field lets readers skip the lock once loaded, and the
	 * second null test under the lock keeps two first callers from both parsing.
	 */
	private static Map<String, Entry> index() {
		Map<String, Entry> m = byId;
		if (m == null) {
			synchronized (CityCatalogue.class) {
				// A load that throws leaves byId null, so the next call tries again and throws
				// again.
				if (byId == null) byId = load();
				m = byId;
			}
		}
		return m;
	}

	/** Reads and indexes the catalogue resource. */
	static Map<String, Entry> load() {
		// The leading slash makes the path absolute from the classpath root rather than relative
		// to this package.
		try (InputStream in = CityCatalogue.class.getResourceAsStream(RESOURCE)) {
			if (in == null) throw new IllegalStateException("missing " + RESOURCE);
			return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Decodes a catalogue document, rejecting duplicate ids.
	 */
	public static Map<String, Entry> parse(Reader reader) {
		// getOrThrow fails on any missing required field or wrong type, so one bad entry rejects
		// the whole catalogue.
		List<Entry> list = CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
		// LinkedHashMap keeps file order, so all(), filed() and allowedIn() return entries in the
		// order the catalogue lists them.
		Map<String, Entry> m = new LinkedHashMap<>();
		for (Entry e : list) {
			// put returns the earlier entry on a repeated id; the whole parse fails rather than
			// letting the later entry silently win.
			if (m.put(e.id(), e) != null) {
				throw new IllegalStateException("duplicate catalogue id " + e.id());
			}
		}
		return m;
	}
}
