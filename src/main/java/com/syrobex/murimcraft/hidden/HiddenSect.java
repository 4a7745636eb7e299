package com.syrobex.murimcraft.hidden;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A hidden sect definition: the sect, its structure and alignment, the rumour
 * that points to it, the trial it sets, the sects it refuses, and its disciple
 * settings.
 */
public record HiddenSect(
		Identifier sect,
		Identifier structure,
		Identifier alignment,
		Rumour rumour,
		Trial trial,
		List<Identifier> refuse,
		int disciples,
		int graduateRealm) {

	/** The rumour that hints at the sect: related factions and masters, a
	 *  master realm, and its text. */
	public record Rumour(List<Identifier> factions, List<Identifier> masters, int masterRealm, String text) {
		/**
		 * Only "text" is required; the lists default to empty and master_realm to 3.
		 */
		public static final Codec<Rumour> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.listOf().optionalFieldOf("factions", List.of()).forGetter(Rumour::factions),
				Identifier.CODEC.listOf().optionalFieldOf("masters", List.of()).forGetter(Rumour::masters),
				Codec.INT.optionalFieldOf("master_realm", 3).forGetter(Rumour::masterRealm),
				Codec.STRING.fieldOf("text").forGetter(Rumour::text)).apply(i, Rumour::new));
	}

	/** The sealed union of trial shapes, discriminated by {@code "kind"}. */
	public sealed interface Trial permits Duel, Endure {
		Kind kind();

		/**
		 * The "kind" value picks which codec reads the rest of the trial object, so a duel needs
		 * no endurance fields and the reverse.
		 */
		Codec<Trial> CODEC = Kind.CODEC.dispatch("kind", Trial::kind,
				k -> switch (k) {
					case DUEL -> Duel.CODEC;
					case ENDURE -> Endure.CODEC;
				});
	}

	public enum Kind {
		DUEL,
		ENDURE;

		/**
		 * Trial data names kinds by these constants, so renaming one breaks existing data files.
		 */
		public static final Codec<Kind> CODEC = DataCodecs.enumCodec(Kind.class);

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** A duel trial against the master, decided by hits landed and taken within
	 *  a time limit inside a ring. */
	public record Duel(
			boolean holdBackToRealm,
			int winHits,
			int loseHits,
			int restTicks,
			int timeTicks,
			int ring) implements Trial {
		/**
		 * Every field is optional; out-of-range values such as win_hits 0 or a ring over 48 fail
		 * to decode rather than being clamped.
		 */
		public static final MapCodec<Duel> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.BOOL.optionalFieldOf("hold_back_to_realm", true).forGetter(Duel::holdBackToRealm),
				Codec.intRange(1, 64).optionalFieldOf("win_hits", 5).forGetter(Duel::winHits),
				Codec.intRange(1, 64).optionalFieldOf("lose_hits", 5).forGetter(Duel::loseHits),
				Codec.intRange(0, 240000).optionalFieldOf("rest_ticks", 1200).forGetter(Duel::restTicks),
				Codec.intRange(200, 24000).optionalFieldOf("time_ticks", 3600).forGetter(Duel::timeTicks),
				Codec.intRange(4, 48).optionalFieldOf("ring", 14).forGetter(Duel::ring)).apply(i, Duel::new));

		@Override
		public Kind kind() {
			return Kind.DUEL;
		}
	}

	/** An endurance trial: hold out for {@code time_ticks} while a share of qi
	 *  is drawn, with a separate share during storms. */
	public record Endure(float qiShare, float stormShare, int timeTicks, int restTicks, int ring)
			implements Trial {
		/**
		 * qi_share is the only required field of either trial; shares are limited to the range
		 * 0.001 through 0.5.
		 */
		public static final MapCodec<Endure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.floatRange(0.001f, 0.5f).fieldOf("qi_share").forGetter(Endure::qiShare),
				Codec.floatRange(0.001f, 0.5f).optionalFieldOf("storm_share", 0.03f).forGetter(Endure::stormShare),
				Codec.intRange(200, 24000).optionalFieldOf("time_ticks", 1200).forGetter(Endure::timeTicks),
				Codec.intRange(0, 240000).optionalFieldOf("rest_ticks", 1200).forGetter(Endure::restTicks),
				Codec.intRange(4, 48).optionalFieldOf("ring", 12).forGetter(Endure::ring)).apply(i, Endure::new));

		@Override
		public Kind kind() {
			return Kind.ENDURE;
		}

		/** The share that applies: during a storm the larger of the two shares,
		 *  otherwise the qi share. */
		public float share(boolean storm) {
			// A storm share set lower than the qi share never lowers the draw: with qi 0.1 and
			// storm 0.03, a storm still draws 0.1.
			return storm ? Math.max(qiShare, stormShare) : qiShare;
		}
	}

	/**
	 * Decoding fails if sect, structure, alignment, rumour or trial is absent; disciples defaults
	 * to 0 and graduate_realm to 0.
	 */
	public static final Codec<HiddenSect> CODEC = RecordCodecBuilder.create(i -> i.group(
			Identifier.CODEC.fieldOf("sect").forGetter(HiddenSect::sect),
			Identifier.CODEC.fieldOf("structure").forGetter(HiddenSect::structure),
			Identifier.CODEC.fieldOf("alignment").forGetter(HiddenSect::alignment),
			Rumour.CODEC.fieldOf("rumour").forGetter(HiddenSect::rumour),
			Trial.CODEC.fieldOf("trial").forGetter(HiddenSect::trial),
			Identifier.CODEC.listOf().optionalFieldOf("refuse", List.of()).forGetter(HiddenSect::refuse),
			Codec.intRange(0, 64).optionalFieldOf("disciples", 0).forGetter(HiddenSect::disciples),
			Codec.intRange(0, 10).optionalFieldOf("graduate_realm", 0).forGetter(HiddenSect::graduateRealm))
			.apply(i, HiddenSect::new));

	/** The trial as a duel, if it is one. */
	public Optional<Duel> duel() {
		return trial instanceof Duel d ? Optional.of(d) : Optional.empty();
	}

	/** The trial as an endurance trial, if it is one. */
	public Optional<Endure> endure() {
		return trial instanceof Endure e ? Optional.of(e) : Optional.empty();
	}
}
