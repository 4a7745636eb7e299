package com.syrobex.murimcraft.forge.ouyezi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The old man's saved state: the table he sits at now and the last
 * one he left, the day each key was last rolled, the players he has
 * met, the moon of each player's favour, commission and tick, and the
 * outstanding commission.
 */
public final class OuYeziWander extends SavedData
{
	/**
	 * An outstanding commission: the patron, the name and path, the
	 * material, a tint (-1 when none), an optional target, the price,
	 * the night it was placed, and whether work on it has begun.
	 */
	public record Commission(UUID patron, String name, String path,
		Identifier material, int tint,
		Optional<Identifier> target, long price, long night,
		boolean begun)
	{
		/**
		 * A missing tint reads as -1 and a missing begun as false, so saves written without those
		 * fields still load.
		 */
		static final Codec<Commission> CODEC = RecordCodecBuilder.create(
			i -> i.group(
						net.minecraft.core.UUIDUtil.CODEC
							.fieldOf("patron")
							.forGetter(Commission::patron),
						Codec.STRING.fieldOf("name")
							.forGetter(Commission::name),
						Codec.STRING.fieldOf("path")
							.forGetter(Commission::path),
						Identifier.CODEC.fieldOf("material")
							.forGetter(Commission::material),
						Codec.INT.optionalFieldOf("tint", -1)
							.forGetter(Commission::tint),
						Identifier.CODEC.optionalFieldOf("target")
							.forGetter(Commission::target),
						Codec.LONG.fieldOf("price")
							.forGetter(Commission::price),
						Codec.LONG.fieldOf("night")
							.forGetter(Commission::night),
						Codec.BOOL.optionalFieldOf("begun", false)
							.forGetter(Commission::begun))
					.apply(i, Commission::new));

		/**
		 * The record is immutable, so marking work as begun returns a copy rather than changing
		 * this one.
		 */
		Commission begun(boolean b)
		{
			return new Commission(patron, name, path, material, tint,
				target, price, night, b);
		}
	}

	/**
	 * A table he sits at: the dimension key, the position, the body
	 * entity if there is one, when he sat down, and when the table was
	 * last watched.
	 */
	public record Table(String dim, BlockPos pos, Optional<UUID> body,
		long since, long watched)
	{
		static final Codec<Table> CODEC = RecordCodecBuilder.create(
			i -> i.group(
						Codec.STRING.fieldOf("dim")
							.forGetter(Table::dim),
						BlockPos.CODEC.fieldOf("pos")
							.forGetter(Table::pos),
						UUIDUtil.CODEC.optionalFieldOf("body")
							.forGetter(Table::body),
						Codec.LONG.fieldOf("since")
							.forGetter(Table::since),
						Codec.LONG.fieldOf("watched")
							.forGetter(Table::watched))
					.apply(i, Table::new));

		Table watched(long t)
		{
			return new Table(dim, pos, body, since, t);
		}

		/**
		 * Passing null clears the body, stored as an empty Optional.
		 */
		Table body(@Nullable UUID b)
		{
			return new Table(dim, pos, Optional.ofNullable(b), since,
				watched);
		}
	}

	/**
	 * This is the on-disk shape. The live object keeps nullable fields and mutable maps, and this
	 * record is the bridge between them.
	 */
	private record Saved(Optional<Table> table, Optional<Table> last,
		Map<String, Long> rolled, List<UUID> met,
		Map<String, Long> favoured,
		Map<String, Long> commissioned, Map<String, Long> ticked,
		Optional<Commission> commission)
	{
		/**
		 * Every collection defaults to empty, so a save missing any key still decodes.
		 */
		static final Codec<Saved> CODEC = RecordCodecBuilder.create(
			i -> i.group(
						Table.CODEC.optionalFieldOf("table")
							.forGetter(Saved::table),
						Table.CODEC.optionalFieldOf("last")
							.forGetter(Saved::last),
						Codec.unboundedMap(Codec.STRING,
								Codec.LONG)
							.optionalFieldOf("rolled", Map.of())
							.forGetter(Saved::rolled),
						UUIDUtil.CODEC.listOf()
							.optionalFieldOf("met", List.of())
							.forGetter(Saved::met),
						Codec.unboundedMap(Codec.STRING,
								Codec.LONG)
							.optionalFieldOf("favoured", Map.of())
							.forGetter(Saved::favoured),
						Codec.unboundedMap(Codec.STRING,
								Codec.LONG)
							.optionalFieldOf("commissioned", Map.of())
							.forGetter(Saved::commissioned),
						Codec.unboundedMap(Codec.STRING,
								Codec.LONG)
							.optionalFieldOf("ticked", Map.of())
							.forGetter(Saved::ticked),
						Commission.CODEC.optionalFieldOf("commission")
							.forGetter(Saved::commission))
					.apply(i, Saved::new));
	}

	/**
	 * Decoding copies the saved collections into fresh mutable ones, and encoding snapshots them
	 * with copyOf, so the saved form never aliases live state.
	 */
	public static final Codec<OuYeziWander> CODEC = Saved.CODEC.xmap(
		OuYeziWander::new, OuYeziWander::save);

	/**
	 * The plain constructor is the factory for a world that has no save yet.
	 */
	public static final SavedDataType<OuYeziWander> TYPE =
		new SavedDataType<>(
			Identifier.fromNamespaceAndPath("murimcraft",
				"ou_yezi"),
			OuYeziWander::new,
			CODEC);

	private @Nullable Table table;
	private @Nullable Table last;
	/**
	 * Keys are stored as strings because unboundedMap writes string keys.
	 */
	private final Map<String, Long> rolled = new HashMap<>();
	private final Map<String, Long> favoured = new HashMap<>();
	private final Map<String, Long> commissioned = new HashMap<>();
	private final Map<String, Long> ticked = new HashMap<>();
	/**
	 * This is a list rather than a set, to keep insertion order in the save. meet guards against
	 * duplicates.
	 */
	private final List<UUID> met = new ArrayList<>();
	private @Nullable Commission commission;

	public OuYeziWander()
	{
	}

	private OuYeziWander(Saved s)
	{
		this.table = s.table().orElse(null);
		this.last = s.last().orElse(null);
		this.rolled.putAll(s.rolled());
		this.met.addAll(s.met());
		this.favoured.putAll(s.favoured());
		this.commissioned.putAll(s.commissioned());
		this.ticked.putAll(s.ticked());
		this.commission = s.commission().orElse(null);
	}

	private Saved save()
	{
		return new Saved(Optional.ofNullable(table),
			Optional.ofNullable(last), Map.copyOf(rolled),
			List.copyOf(met), Map.copyOf(favoured),
			Map.copyOf(commissioned), Map.copyOf(ticked),
			Optional.ofNullable(commission));
	}

	/**
	 * Fills this save from another, keeping this object's SavedData
	 * identity.
	 */
	public void replaceWith(OuYeziWander other)
	{
		// Round-tripping through save() copies every collection, so this object never shares
		// mutable state with other.
		Saved s = other.save();
		this.table = s.table().orElse(null);
		this.last = s.last().orElse(null);
		this.rolled.clear();
		this.rolled.putAll(s.rolled());
		this.met.clear();
		this.met.addAll(s.met());
		this.favoured.clear();
		this.favoured.putAll(s.favoured());
		this.commissioned.clear();
		this.commissioned.putAll(s.commissioned());
		this.ticked.clear();
		this.ticked.putAll(s.ticked());
		this.commission = s.commission().orElse(null);
		// The SavedData object stays the same, so holders of a reference from get() see the new
		// contents, and it is written on the next save.
		this.setDirty();
	}

	public static OuYeziWander get(MinecraftServer server)
	{
		// The data is kept in the overworld's storage, so every dimension shares one copy.
		return server.overworld().getDataStorage()
			.computeIfAbsent(TYPE);
	}

	/** Where he is sitting now. */
	public @Nullable Table table()
	{
		return table;
	}

	/**
	 * Where he is sitting now, or else the last table he left.
	 */
	public @Nullable Table last()
	{
		// This falls back to last only while he is not sitting. It returns null before he has ever
		// sat anywhere.
		return table != null ? table : last;
	}

	void sit(Table t)
	{
		this.table = t;
		this.setDirty();
	}

	/**
	 * This has the same effect as sit; it replaces the current table, for example to update the
	 * watched time or the body.
	 */
	void table(Table t)
	{
		this.table = t;
		this.setDirty();
	}

	void leave()
	{
		// Leaving while he is not sitting keeps the previous last table rather than erasing it.
		if (table != null)
			last = table;
		table = null;
		this.setDirty();
	}

	/**
	 * Whether this key has not been rolled on this day yet, stamping
	 * the day if so. Once more than 512 keys are kept, those from
	 * earlier days are dropped.
	 */
	boolean firstRoll(long key, long day)
	{
		String k = Long.toString(key);

		Long was = rolled.get(k);

		// The Long is unboxed before comparing, so this compares values, not identity.
		if (was != null && was == day)
			return false;
		rolled.put(k, day);

		// Pruning keeps only today's entries and leaves the one just written. If all 512 or more
		// are from today, the map keeps growing.
		if (rolled.size() > 512)
			rolled.values().removeIf(d -> d < day);

		this.setDirty();
		return true;
	}

	public boolean met(UUID p)
	{
		return met.contains(p);
	}

	void meet(UUID p)
	{
		if (!met.contains(p))
		{
			met.add(p);
			this.setDirty();
		}
	}

	/**
	 * Whether this player has drawn a favour this moon.
	 */
	public boolean favoured(UUID p, long moon)
	{
		// There is no entry for a player who has never been favoured, so the answer is false.
		Long m = favoured.get(p.toString());

		return m != null && m == moon;
	}

	void favour(UUID p, long moon)
	{
		favoured.put(p.toString(), moon);
		this.setDirty();
	}

	/** The moon of this player's last commission placed with him,
	 *  or Long.MIN_VALUE for never. */
	public long commissionedIn(UUID p)
	{
		return commissioned.getOrDefault(p.toString(),
			Long.MIN_VALUE);
	}

	/**
	 * Whether this player has not been ticked this moon yet, stamping
	 * the moon if so.
	 */
	boolean tick(UUID p, long moon)
	{
		Long m = ticked.get(p.toString());

		// This is a once-per-moon gate: the first call in a moon returns true, and later calls in
		// that moon return false.
		if (m != null && m == moon)
			return false;
		ticked.put(p.toString(), moon);
		this.setDirty();
		return true;
	}

	public @Nullable Commission commission()
	{
		return commission;
	}

	/**
	 * Clearing the commission with null leaves the patron's commissioned moon in place, so
	 * commissionedIn still reports it.
	 */
	void commission(@Nullable Commission c, long moon)
	{
		this.commission = c;
		if (c != null)
			commissioned.put(c.patron().toString(), moon);
		this.setDirty();
	}
}
