package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.Standing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A Tang's standing toward the player.
 *
 * <p>One record holds the name she carries, whether she is a deserter, her regard toward you, how
 * far the hunt has gone, who is on it, and whether she has been erased. The hunt itself is just
 * {@link #wave()} climbing 0-3.
 *
 * <p>Regard is a clamped counter in [-1000, 1000]: negative values lean wary and hostile,
 * positive values lean friendly.
 */
public record TangState(String given, boolean deserter, int regard, int wave, List<UUID> hunters,
		boolean erased, boolean punished, boolean received) {

	/**
	 * Empty name, no hunt, zero regard and every flag clear; named() is false, and spoken() and
	 * answers() yield nothing for it.
	 */
	public static final TangState NONE = new TangState("", false, 0, 0, List.of(), false, false, false);

	/** Regard bands. */
	public static final int HOSTILE = -300;
	public static final int WARY = -100;
	public static final int FRIENDLY = 100;

	public static final int LAST_WAVE = 3;

	/**
	 * Every constructor and wither passes through here, so a decoded or derived state always holds
	 * a non-null name, an immutable hunter list, regard in [-1000, 1000] and wave in [0, 3].
	 */
	public TangState {
		given = given == null ? "" : given;
		hunters = List.copyOf(hunters == null ? List.of() : hunters);
		// Clamping here means note() can push past the bounds freely: regard 950 noted by +200
		// settles at 1000.
		regard = Math.clamp(regard, -1000, 1000);
		// A saved wave of 7 loads as 3 and a negative wave as 0, so hunting() never sees an
		// out-of-range value.
		wave = Math.clamp(wave, 0, LAST_WAVE);
	}

	/**
	 * Every field is optional with the same default as NONE, so an empty map decodes to a state
	 * equal to NONE.
	 */
	public static final MapCodec<TangState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(Codec.STRING.optionalFieldOf("given", "").forGetter(TangState::given),
					Codec.BOOL.optionalFieldOf("deserter", false).forGetter(TangState::deserter),
					Codec.INT.optionalFieldOf("regard", 0).forGetter(TangState::regard),
					Codec.INT.optionalFieldOf("wave", 0).forGetter(TangState::wave),
					UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("hunters", List.of())
							.forGetter(TangState::hunters),
					Codec.BOOL.optionalFieldOf("erased", false).forGetter(TangState::erased),
					Codec.BOOL.optionalFieldOf("punished", false).forGetter(TangState::punished),
					Codec.BOOL.optionalFieldOf("received", false).forGetter(TangState::received))
			.apply(i, (given, deserter, regard, wave, hunters, erased, punished, received) ->
					new TangState(given, deserter, regard, wave, hunters, erased, punished, received)));

	/** Builds a state with {@code received} unset. */
	public TangState(String given, boolean deserter, int regard, int wave, List<UUID> hunters,
			boolean erased, boolean punished) {
		// Leaves received false, as a freshly built state has not yet been marked received.
		this(given, deserter, regard, wave, hunters, erased, punished, false);
	}

	public TangState withReceived(boolean received) {
		return new TangState(given, deserter, regard, wave, hunters, erased, punished, received);
	}

	public static final Codec<TangState> CODEC = MAP_CODEC.codec();

	public boolean named() {
		return !given.isEmpty();
	}

	/** True while a wave is under way (1-3). */
	public boolean hunting() {
		// wave is already clamped to [0, 3], so this amounts to wave != 0.
		return wave >= 1 && wave <= LAST_WAVE;
	}

	/** The name as it is spoken: "Tang Ash", with the title when she is a deserter. */
	public String spoken() {
		if (given.isEmpty()) {
			return "";
		}
		return deserter ? "Tang " + given + " the Deserter" : "Tang " + given;
	}

	/** True if {@code query} answers to this Tang, in either her spoken style or her full form. */
	public boolean answers(String query) {
		if (query == null || given.isEmpty()) {
			return false;
		}
		// Compares case-insensitively against both forms, so "tang ash" answers to a Tang named
		// "Ash".
		return spoken().equalsIgnoreCase(query) || TangNameRules.full(given).equalsIgnoreCase(query);
	}

	/**
	 * The attitude she shows you.
	 *
	 * <p>An erased Tang is always neutral. Otherwise it follows the regard bands: hostile, wary,
	 * neutral or friendly.
	 */
	public Standing.Attitude attitude() {
		if (erased) {
			return Standing.Attitude.NEUTRAL;
		}
		return attitudeOf(regard);
	}

	private static Standing.Attitude attitudeOf(int regard) {
		// Bands are checked lowest first: -300 and below is hostile, -299 to -100 wary, -99 to 99
		// neutral, 100 and up friendly.
		if (regard <= HOSTILE) {
			return Standing.Attitude.HOSTILE;
		}
		if (regard <= WARY) {
			return Standing.Attitude.WARY;
		}
		if (regard >= FRIENDLY) {
			return Standing.Attitude.FRIENDLY;
		}
		return Standing.Attitude.NEUTRAL;
	}

	/**
	 * Moves her regard by {@code rawDelta} (already signed: up for goodwill, down for a blow),
	 * scaled by {@link TangNameRules#scale(int)}.
	 */
	public TangState note(int rawDelta) {
		// The scaled sum is clamped by the constructor, so no range check is needed here.
		return new TangState(given, deserter, regard + TangNameRules.scale(rawDelta),
				wave, hunters, erased, punished, received);
	}

	public TangState withHunters(int wave, List<UUID> hunters) {
		return new TangState(given, deserter, regard, wave, hunters, erased, punished, received);
	}

	public TangState withoutHunter(UUID id) {
		List<UUID> rest = new ArrayList<>(hunters);
		// Removes only the first matching entry; an absent id leaves the list unchanged.
		rest.remove(id);
		return new TangState(given, deserter, regard, wave, rest, erased, punished, received);
	}
}
