/*
 * Stores, as world saved data, the forging nights in progress keyed by dimension and anvil
 * position, and the births waiting to be picked up keyed by serial. get always reads one instance
 * from overworld storage, so a single store serves every dimension, and the dimension is part of
 * each key. On save, the codec turns both maps into lists inside a Saved record; on load, it
 * rebuilds the maps from those lists. Each mutator calls setDirty so the change is written. Night
 * keeps its identity in public final fields and its progress in package-private fields, so code in
 * this package can advance a night in place.
 */
package com.syrobex.murimcraft.forge.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.forge.ForgeSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
 * The forging nights in progress, and the births awaiting pickup.
 */
public final class ForgeNights extends SavedData {

	/** The phases of a forging night. */
	public enum Phase {
		/**
		 * The constants are declared in the order a night passes through its phases.
		 */
		FOLDS, JEALOUSY, QUENCH, POLISH;
		public static final Codec<Phase> CODEC = DataCodecs.enumCodec(Phase.class);
		/** The lower-case id ("FOLDS" → "folds"). */
		public String id() {
			// Locale.ROOT keeps the id the same whatever the server's default locale is.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** What the forger committed to this night. */
	public record Plan(
			String path,
			List<String> lit,
			boolean sacrificed,
			Optional<Identifier> target,
			float jealousy,
			BlockPos hearth,
			int tint,
			Identifier material,
			boolean ouYezi) {

		/** A plan without Ou Yezi. */
		public Plan(String path, List<String> lit, boolean sacrificed,
				Optional<Identifier> target, float jealousy, BlockPos hearth,
				int tint, Identifier material) {
			// A plan built with this constructor always has ouYezi false.
			this(path, lit, sacrificed, target, jealousy, hearth, tint, material, false);
		}

		/**
		 * The fields path, hearth and material are required, so decoding fails without them;
		 * missing optional fields fall back to an empty lit list, not sacrificed, no target,
		 * jealousy 1 and tint -1.
		 */
		static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("path").forGetter(Plan::path),
				Codec.STRING.listOf().optionalFieldOf("lit", List.of()).forGetter(Plan::lit),
				Codec.BOOL.optionalFieldOf("sacrificed", false).forGetter(Plan::sacrificed),
				Identifier.CODEC.optionalFieldOf("target").forGetter(Plan::target),
				Codec.FLOAT.optionalFieldOf("jealousy", 1f).forGetter(Plan::jealousy),
				BlockPos.CODEC.fieldOf("hearth").forGetter(Plan::hearth),
				Codec.INT.optionalFieldOf("tint", -1).forGetter(Plan::tint),
				Identifier.CODEC.fieldOf("material").forGetter(Plan::material),
				Codec.BOOL.optionalFieldOf("ou_yezi", false).forGetter(Plan::ouYezi))
				.apply(i, Plan::new));

		public Plan {
			// Copying makes lit immutable, and List.copyOf throws on a null element.
			lit = List.copyOf(lit);
		}
	}

	/** A night in progress at one anvil. */
	public static final class Night {
		public final BlockPos anvil;
		public final String dim;
		public final UUID forger;
		/** The forger's name, remembered. */
		public final String forgerName;
		public final Plan plan;
		public final long started;
		/**
		 * These progress fields are changed in place by code in this package and are saved only
		 * through the codec below.
		 */
		Phase phase;
		long phaseStart;
		ForgeSequence.Snapshot folds;
		long chargedUntil;
		long lastBolt;
		long beatOrigin;
		long lastPolish;
		int integrity;
		int strikesDone;
		int polish;

		Night(BlockPos anvil, String dim, UUID forger, String forgerName, Plan plan,
				long started, Phase phase, long phaseStart, ForgeSequence.Snapshot folds,
				long chargedUntil, long lastBolt, long beatOrigin,
				int integrity, int strikesDone, int polish) {
			// Storing an immutable copy keeps the anvil position, and so the map key built from
			// it, from changing after a mutable position is passed in.
			this.anvil = anvil.immutable();
			this.dim = dim;
			this.forger = forger;
			this.forgerName = forgerName;
			this.plan = plan;
			this.started = started;
			this.phase = phase;
			this.phaseStart = phaseStart;
			this.folds = folds;
			this.chargedUntil = chargedUntil;
			this.lastBolt = lastBolt;
			this.beatOrigin = beatOrigin;
			this.integrity = integrity;
			this.strikesDone = strikesDone;
			this.polish = polish;
		}

		public Phase phase() { return phase; }
		public long phaseStart() { return phaseStart; }
		public int foldsDone() { return folds.folds(); }
		public int integrity() { return integrity; }
		public int polish() { return polish; }
		/**
		 * The check is strict: at now equal to chargedUntil the night is no longer charged, and
		 * the default of 0 means never charged for any non-negative time.
		 */
		public boolean charged(long now) { return now < chargedUntil; }
		public void lastBoltAt(long t) { lastBolt = t; }

		/** The clock fields, saved together as one nested object. */
		private record Clock(long started, long phaseStart, long chargedUntil,
				long lastBolt, long beatOrigin) {

			/**
			 * started and phase_start are required; the other three times default to 0 when
			 * absent.
			 */
			static final Codec<Clock> CODEC = RecordCodecBuilder.create(i -> i.group(
					Codec.LONG.fieldOf("started").forGetter(Clock::started),
					Codec.LONG.fieldOf("phase_start").forGetter(Clock::phaseStart),
					Codec.LONG.optionalFieldOf("charged_until", 0L).forGetter(Clock::chargedUntil),
					Codec.LONG.optionalFieldOf("last_bolt", 0L).forGetter(Clock::lastBolt),
					Codec.LONG.optionalFieldOf("beat_origin", 0L).forGetter(Clock::beatOrigin))
					.apply(i, Clock::new));
		}

		/**
		 * On encode, the clock getter builds a new Clock from the five time fields; on decode,
		 * apply unpacks it back into the constructor. A missing forger_name becomes "", integrity
		 * becomes 3, and strikes and polish become 0.
		 */
		static final Codec<Night> CODEC = RecordCodecBuilder.create(i -> i.group(
				BlockPos.CODEC.fieldOf("anvil").forGetter(n -> n.anvil),
				Codec.STRING.fieldOf("dim").forGetter(n -> n.dim),
				UUIDUtil.CODEC.fieldOf("forger").forGetter(n -> n.forger),
				Codec.STRING.optionalFieldOf("forger_name", "").forGetter(n -> n.forgerName),
				Plan.CODEC.fieldOf("plan").forGetter(n -> n.plan),
				Phase.CODEC.fieldOf("phase").forGetter(n -> n.phase),
				Clock.CODEC.fieldOf("clock").forGetter(n -> new Clock(
						n.started, n.phaseStart, n.chargedUntil, n.lastBolt, n.beatOrigin)),
				ForgeSequence.Snapshot.CODEC.fieldOf("folds").forGetter(n -> n.folds),
				Codec.INT.optionalFieldOf("integrity", 3).forGetter(n -> n.integrity),
				Codec.INT.optionalFieldOf("strikes", 0).forGetter(n -> n.strikesDone),
				Codec.INT.optionalFieldOf("polish", 0).forGetter(n -> n.polish))
				.apply(i, (anvil, dim, forger, name, plan, phase, clock,
						folds, integrity, strikes, polish) -> new Night(anvil, dim, forger, name,
						plan, clock.started, phase, clock.phaseStart, folds,
						clock.chargedUntil, clock.lastBolt, clock.beatOrigin,
						integrity, strikes, polish)));
	}

	/** A born blade awaiting pickup, keyed by `serial`. */
	public record Birth(long serial, String dim, BlockPos pos) {

		/**
		 * All three fields are required, so an entry missing one fails to decode.
		 */
		static final Codec<Birth> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.LONG.fieldOf("serial").forGetter(Birth::serial),
				Codec.STRING.fieldOf("dim").forGetter(Birth::dim),
				BlockPos.CODEC.fieldOf("pos").forGetter(Birth::pos))
				.apply(i, Birth::new));
	}

	private record Saved(List<Night> nights, List<Birth> births) {

		/**
		 * Missing lists decode as empty, so an empty saved tag loads as a store with nothing in
		 * it.
		 */
		static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
				Night.CODEC.listOf().optionalFieldOf("nights", List.of()).forGetter(Saved::nights),
				Birth.CODEC.listOf().optionalFieldOf("births", List.of()).forGetter(Saved::births))
				.apply(i, Saved::new));
	}

	/**
	 * Encoding copies the map values into lists in HashMap order, which is unspecified. On decode,
	 * a later entry with the same key overwrites an earlier one.
	 */
	public static final Codec<ForgeNights> CODEC = Saved.CODEC.xmap(
			s -> new ForgeNights(s.nights(), s.births()),
			n -> new Saved(List.copyOf(n.nights.values()), List.copyOf(n.births.values())));

	/**
	 * The no-argument constructor supplies the empty store the first time the data is requested.
	 */
	public static final SavedDataType<ForgeNights> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("murimcraft", "forge_nights"),
			ForgeNights::new, CODEC);

	/**
	 * Because the key is the dimension plus the anvil position, there is at most one night per
	 * anvil in each dimension.
	 */
	private final Map<String, Night> nights = new HashMap<>();
	private final Map<Long, Birth> births = new HashMap<>();

	public ForgeNights() {}

	private ForgeNights(List<Night> nights, List<Birth> births) {
		for (Night n : nights) this.nights.put(key(n.dim, n.anvil), n);
		for (Birth b : births) this.births.put(b.serial, b);
	}

	public static ForgeNights get(MinecraftServer server) {
		// Nights in every dimension go through the overworld's data storage, so callers in other
		// dimensions get this same instance.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Replaces all nights and births with those of another instance, in place. */
	public void replaceWith(ForgeNights other) {
		// Clearing first drops entries that other does not have; putAll shares other's Night
		// objects instead of copying them.
		nights.clear();
		nights.putAll(other.nights);
		births.clear();
		births.putAll(other.births);
		setDirty();
	}

	static String key(String dim, BlockPos pos) {
		// The key is the dimension string, then "@", then the position packed into a long by
		// asLong.
		return dim + "@" + pos.asLong();
	}

	// ---- nights ----

	/** The night in progress at this anvil, if any. */
	public @Nullable Night at(String dim, BlockPos anvil) {
		return nights.get(key(dim, anvil));
	}

	/** Every night in progress. */
	public List<Night> all() {
		// Returns a copy, so a caller may call remove while going through it.
		return new ArrayList<>(nights.values());
	}

	public boolean isEmpty() {
		// Only nights count; pending births do not make the store non-empty.
		return nights.isEmpty();
	}

	void put(Night n) {
		// Replaces any night already stored at the same dimension and anvil.
		nights.put(key(n.dim, n.anvil), n);
		setDirty();
	}

	public void remove(Night n) {
		// Marks the data dirty even when no night was stored under that key.
		nights.remove(key(n.dim, n.anvil));
		setDirty();
	}

	/** The night this forger is in, if any. */
	public @Nullable Night of(UUID player) {
		// This is a linear scan; if one forger had several nights, which one is returned depends
		// on HashMap order.
		for (Night n : nights.values()) if (n.forger.equals(player)) return n;
		return null;
	}

	// ---- births pending ----

	void born(Birth b) {
		// A birth with the same serial replaces the earlier one.
		births.put(b.serial, b);
		setDirty();
	}

	@Nullable Birth takeBirth(long serial) {
		// Removing means a serial can be taken at most once: a second call returns null and does
		// not mark the data dirty.
		Birth b = births.remove(serial);
		if (b != null) setDirty();
		return b;
	}
}
