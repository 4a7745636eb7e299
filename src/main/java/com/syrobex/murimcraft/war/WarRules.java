package com.syrobex.murimcraft.war;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * War data, in score points rather than the internal milli.
 *
 * <p>One file holds the whole score scale: the bands that move it, the people and site values, the peace
 * terms, the clock, the per-size rules and the spy network. The codec is strict, and a parsed value must
 * still pass {@link #problem} — an asymmetric score range parses fine, so only that check catches it.
 *
 * <p>{@link #size(WarSize)} returns the rule, or null for a size the map lacks, and {@link #replaceSize}
 * edits a copy.
 */
public record WarRules(Bands bands, People people, Peace peace, Clock clock,
		Map<WarSize, SizeRule> sizes, SpyNetwork spyNetwork) {

	/**
	 * Every point field in the file shares this range; at 1000 milli a point, it spans -10,000,000
	 * to 10,000,000 milli.
	 */
	private static final Codec<Double> POINTS = Codec.doubleRange(-10000, 10000);

	/** The score scale and the quantities that move it, caravan trade included. */
	public record Bands(long min, long max, long battleMin, long battleMax, long battleCap,
            long goalPerHour, long goalCap, long caravanRob, long caravanEscort,
            long caravanCap, long missionMin, long missionMax, long missionCap) {

		static final Codec<Bands> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance -> instance
				.group(point("min", Bands::min), point("max", Bands::max),
						point("battle_min", Bands::battleMin), point("battle_max", Bands::battleMax),
						point("battle_cap", Bands::battleCap), point("goal_per_hour", Bands::goalPerHour),
						point("goal_cap", Bands::goalCap), point("caravan_rob", Bands::caravanRob),
						point("caravan_escort", Bands::caravanEscort), point("caravan_cap", Bands::caravanCap),
						point("mission_min", Bands::missionMin), point("mission_max", Bands::missionMax),
						point("mission_cap", Bands::missionCap))
				.apply(instance, (min, max, bm, bM, battleCap, goal, goalCap, rob, escort, caravanCap,
						mMin, mMax, mCap) -> bands(min, max, bm, bM, battleCap, goal, goalCap,
								rob, escort, caravanCap, mMin, mMax, mCap))));
	}

	/** The people of the war: the captain band, a commander's death, and the band a site is worth. */
	public record People(long captainMin, long captainMax, long commanderDeath,
            long siteMin, long siteMax) {

		static final Codec<People> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance -> instance
				.group(point("captain_min", People::captainMin), point("captain_max", People::captainMax),
						point("commander_death", People::commanderDeath),
						point("site_min", People::siteMin), point("site_max", People::siteMax))
				.apply(instance, WarRules::people)));
	}

	/** The PEACE side of score: when a fight ends and what the end costs, plus the two base power numbers. */
	public record Peace(long white, long forced, double exhaustionWeight, long acceptanceMargin,
            int exhaustionCap, int truceHours, double siteCostMultiplier,
            long reparationsSmall, long reparationsMedium, long reparationsLarge,
            long humiliation, long destruction, double defaultSectPower,
            double offlineDestructionScale) {

		static final Codec<Peace> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance -> instance
                .group(point("white", Peace::white),
                        point("forced_surrender", Peace::forced),
                        Codec.doubleRange(0, 10).fieldOf("exhaustion_weight").forGetter(Peace::exhaustionWeight),
                        point("acceptance_margin", Peace::acceptanceMargin),
                        Codec.intRange(1, 100000).fieldOf("exhaustion_cap").forGetter(Peace::exhaustionCap),
                        Codec.intRange(0, 100000).fieldOf("truce_hours").forGetter(Peace::truceHours),
                        Codec.doubleRange(0, 100).fieldOf("site_cost_multiplier").forGetter(Peace::siteCostMultiplier),
                        point("reparations_small", Peace::reparationsSmall),
                        point("reparations_medium", Peace::reparationsMedium),
                        point("reparations_large", Peace::reparationsLarge),
                        point("humiliation", Peace::humiliation),
                        point("destruction", Peace::destruction),
                        Codec.doubleRange(0, 1e6).fieldOf("default_sect_power").forGetter(Peace::defaultSectPower),
                        Codec.doubleRange(0, 1000).fieldOf("offline_destruction_scale").forGetter(Peace::offlineDestructionScale))
				.apply(instance, Peace::from)));

        /** The same numbers with a new acceptance margin. */
        public Peace withMargin(long margin) {
            // Every field except the margin is passed through unchanged, so the field order here
            // must match the record header.
            return new Peace(white, forced, exhaustionWeight, margin, exhaustionCap, truceHours,
                    siteCostMultiplier, reparationsSmall, reparationsMedium, reparationsLarge,
                    humiliation, destruction, defaultSectPower, offlineDestructionScale);
        }

		private static Peace from(long white, long forced, double exhaustionWeight, long margin,
                int exhaustionCap, int truceHours, double siteCostMultiplier,
                long reparationsSmall, long reparationsMedium, long reparationsLarge,
                long humiliation, long destruction, double defaultSectPower, double offlineScale) {
            return new Peace(white, forced, exhaustionWeight, margin, exhaustionCap, truceHours,
					siteCostMultiplier, reparationsSmall, reparationsMedium, reparationsLarge,
					humiliation, destruction, defaultSectPower, offlineScale);
		}
	}

	/** The catch-up and tick clock. */
	public record Clock(int catchupStepMinutes, int catchupMaxDays, int tickMinutes) {

		static final Codec<Clock> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance -> instance
				.group(Codec.intRange(1, 10000).fieldOf("catchup_step_minutes").forGetter(Clock::catchupStepMinutes),
						Codec.intRange(0, 365).fieldOf("catchup_max_days").forGetter(Clock::catchupMaxDays),
						Codec.intRange(1, 10000).fieldOf("tick_minutes").forGetter(Clock::tickMinutes))
				.apply(instance, Clock::new)));
	}

	/**
	 * The hierarchy rank a sect's spy network sits at: a faction-to-rank map, with a default rank for every
	 * sect the map does not name.
	 */
	public record SpyNetwork(String defaultRank, Map<String, String> factions) {

		/** Every sect at elder. */
		public static final SpyNetwork DEFAULT = new SpyNetwork("elder", Map.of());

		static final Codec<SpyNetwork> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance -> instance
				.group(Codec.STRING.optionalFieldOf("default_rank", "elder").forGetter(SpyNetwork::defaultRank),
						Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("factions", Map.of())
								.forGetter(SpyNetwork::factions))
				.apply(instance, SpyNetwork::new)));

		/**
		 * Map.copyOf rejects null keys and values and makes the factions map unmodifiable.
		 */
		public SpyNetwork {
			factions = Map.copyOf(factions);
		}

		/** The rank a sect's network sits at. A word that is not a ladder rung falls back to ELDER. */
		public HierarchyCommanderGate.Ladder rankFor(String sect) {
            // A sect absent from factions takes the default rank word, which is "elder" when the
            // file omits it.
            String word = factions.getOrDefault(sect, defaultRank);
            try {
                // The rank word is upper-cased with Locale.ROOT, so "elder" matches ELDER whatever
                // the server locale is.
                return HierarchyCommanderGate.Ladder.valueOf(word.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // An unknown word does not fail the lookup; it becomes ELDER, the same as the
                // default.
                return HierarchyCommanderGate.Ladder.ELDER;
            }
        }
	}

	/** A war size's rules: the hours band, the casus belli it accepts, and the rank needed to start it. */
	public record SizeRule(int minHours, int maxHours, int goalSites,
            List<CasusBelli> casusBelli, boolean destructionAllowed,
            String minRank, int exhaustionAfterHours, int exhaustionPerHour) {

        /**
         * List.copyOf makes the list unmodifiable and rejects null entries.
         */
        public SizeRule {
            casusBelli = List.copyOf(casusBelli);
        }

        static final Codec<SizeRule> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance -> instance
                .group(Codec.intRange(1, 100000).fieldOf("min_hours").forGetter(SizeRule::minHours),
                        Codec.intRange(1, 100000).fieldOf("max_hours").forGetter(SizeRule::maxHours),
                        Codec.intRange(1, 100).fieldOf("goal_sites").forGetter(SizeRule::goalSites),
                        DataCodecs.enumCodec(CasusBelli.class).listOf().fieldOf("casus_belli").forGetter(SizeRule::casusBelli),
                        Codec.BOOL.fieldOf("destruction_allowed").forGetter(SizeRule::destructionAllowed),
                        Codec.STRING.fieldOf("min_rank").forGetter(SizeRule::minRank),
                        Codec.intRange(0, 100000).fieldOf("exhaustion_after_hours").forGetter(SizeRule::exhaustionAfterHours),
                        Codec.intRange(0, 10000).fieldOf("exhaustion_per_hour").forGetter(SizeRule::exhaustionPerHour))
                .apply(instance, SizeRule::new)));
    }

	/**
	 * The second argument runs problem on every parsed value, so a file that fits every field
	 * range but breaks a cross-field rule still fails to load.
	 */
	public static final Codec<WarRules> CODEC = DataCodecs.strict(
			RecordCodecBuilder.mapCodec(instance -> instance
					.group(Bands.CODEC.fieldOf("score").forGetter(WarRules::bands),
							People.CODEC.fieldOf("people").forGetter(WarRules::people),
							Peace.CODEC.fieldOf("peace").forGetter(WarRules::peace),
							Clock.CODEC.fieldOf("clock").forGetter(WarRules::clock),
							Codec.unboundedMap(DataCodecs.enumCodec(WarSize.class), SizeRule.CODEC)
									.fieldOf("sizes").forGetter(WarRules::sizes),
							SpyNetwork.CODEC.optionalFieldOf("spy_network", SpyNetwork.DEFAULT).forGetter(WarRules::spyNetwork))
					.apply(instance, WarRules::new)),
			WarRules::problem);

	/** The shipped default rules, read once. A malformed file throws HERE: war cannot run on unknown rules. */
	public static final WarRules SHIPPED = loadShipped();

	/**
	 * Map.copyOf makes the size map unmodifiable, so a rules value cannot be changed through the
	 * map the caller passed in.
	 */
	public WarRules {
		sizes = Map.copyOf(sizes);
	}

	// --- Milli views ---------------------------------------------------------

	public long scoreMinMilli() {
		return bands.min();
	}

	public long scoreMaxMilli() {
		return bands.max();
	}

	public long battleCapMilli() {
		return bands.battleCap();
	}

	public long battleMinMilli() {
		return bands.battleMin();
	}

	public long battleMaxMilli() {
		return bands.battleMax();
	}

	public long goalPerHourMilli() {
		return bands.goalPerHour();
	}

	public long goalCapMilli() {
		return bands.goalCap();
	}

	public long caravanRobMilli() {
		return bands.caravanRob();
	}

	public long caravanEscortMilli() {
		return bands.caravanEscort();
	}

	public long caravanCapMilli() {
		return bands.caravanCap();
	}

	public long missionMinMilli() {
		return bands.missionMin();
	}

	public long missionMaxMilli() {
		return bands.missionMax();
	}

	public long missionCapMilli() {
		return bands.missionCap();
	}

	public long captainMinMilli() {
		return people.captainMin();
	}

	public long captainMaxMilli() {
		return people.captainMax();
	}

	public long commanderDeathMilli() {
		return people.commanderDeath();
	}

	public long siteMinMilli() {
		return people.siteMin();
	}

	public long siteMaxMilli() {
		return people.siteMax();
	}

	public long whitePeaceMilli() {
		return peace.white();
	}

	public long forcedSurrenderMilli() {
		return peace.forced();
	}

	public double exhaustionWeight() {
		return peace.exhaustionWeight();
	}

	public long acceptanceMarginMilli() {
		return peace.acceptanceMargin();
	}

	public int exhaustionCap() {
		return peace.exhaustionCap();
	}

	public int truceHours() {
		return peace.truceHours();
	}

	public int catchupStepMinutes() {
		return clock.catchupStepMinutes();
	}

	public int catchupMaxDays() {
		return clock.catchupMaxDays();
	}

	public int tickMinutes() {
		return clock.tickMinutes();
	}

	public double siteCostMultiplier() {
		return peace.siteCostMultiplier();
	}

	public long reparationsSmallMilli() {
		return peace.reparationsSmall();
	}

	public long reparationsMediumMilli() {
		return peace.reparationsMedium();
	}

	public long reparationsLargeMilli() {
		return peace.reparationsLarge();
	}

	public long humiliationMilli() {
		return peace.humiliation();
	}

	public long destructionMilli() {
		return peace.destruction();
	}

	public double defaultSectPower() {
		return peace.defaultSectPower();
	}

	public double offlineDestructionScale() {
		return peace.offlineDestructionScale();
	}

	/** The rule for a size; null for a size the map lacks. */
	public SizeRule size(WarSize size) {
		return sizes.get(size);
	}

	/** The reparations one size's peace carries. */
	public long reparations(WarSize size) {
		// The switch covers all three sizes with no default, so adding a WarSize value stops this
		// from compiling until the new size is handled.
		return switch (size) {
			case SMALL -> reparationsSmallMilli();
			case MEDIUM -> reparationsMediumMilli();
			case LARGE -> reparationsLargeMilli();
		};
	}

	/** A copy with one size's rule replaced; the map is rebuilt whole. */
	public WarRules replaceSize(WarSize size, SizeRule rule) {
		// An EnumMap is built as a copy because the stored map is unmodifiable; the constructor
		// copies it again.
		var copy = new EnumMap<WarSize, SizeRule>(WarSize.class);
		copy.putAll(sizes);
		copy.put(size, rule);
		return new WarRules(bands, people, peace, clock, copy, spyNetwork);
	}

	/** A copy whose peace block has only the acceptance margin changed. */
	public WarRules withAcceptanceMargin(long milli) {
		// This copy skips problem, so any margin, including one outside the range a file allows,
		// is kept as passed.
		return new WarRules(bands, people, peace.withMargin(milli), clock, sizes, spyNetwork);
	}

	// --- Codec plumbing ------------------------------------------------------

	private static <T> RecordCodecBuilder<T, Long> point(String name,
                                                         Function<T, Long> milli) {
		// The file holds points and the record holds milli: reading maps 2.5 to Milli.of(2.5), and
		// writing divides by 1000, so 2500 milli writes back as 2.5.
		return POINTS.fieldOf(name).xmap(WarRules::milli, WarRules::toPoints)
				.forGetter(rules -> milli.apply(rules));
	}

	/**
	 * Floating division keeps the fraction: 1500 milli gives 1.5, where integer division would
	 * give 1.
	 */
	private static double toPoints(long milli) {
		return milli / 1000.0;
	}

	private static long milli(double points) {
		return Milli.of(points);
	}

	// The canonical constructor takes thirteen of the same long, whose ORDER a call
	// site cannot see. A static factory names each at the single place the codec
	// builds the record.
	private static Bands bands(long min, long max, long battleMin, long battleMax, long battleCap,
			long goalPerHour, long goalCap, long caravanRob, long caravanEscort, long caravanCap,
			long missionMin, long missionMax, long missionCap) {
		return new Bands(min, max, battleMin, battleMax, battleCap, goalPerHour, goalCap,
				caravanRob, caravanEscort, caravanCap, missionMin, missionMax, missionCap);
	}

	private static People people(long captainMin, long captainMax, long commanderDeath, long siteMin, long siteMax) {
		return new People(captainMin, captainMax, commanderDeath, siteMin, siteMax);
	}

	// --- Validation ----------------------------------------------------------

	/**
	 * The first reason these rules are wrong, or null. Checked at parse time: an
	 * asymmetric range, for one, parses cleanly.
	 */
	static String problem(WarRules r) {
		// Both ends are tested against each other, not against zero only: min -5000 with max 5000
		// passes, while -4000 with 5000 fails even though each field is in range.
		if (!(r.scoreMinMilli() < 0 && r.scoreMaxMilli() > 0
				&& r.scoreMinMilli() == -r.scoreMaxMilli())) return "score range must be symmetric around zero";
		// Forced surrender must equal the score maximum exactly, so a war ends by force only when
		// score reaches the top of the range.
		if (r.forcedSurrenderMilli() != r.scoreMaxMilli()) return "forced surrender is the score rail";
		if (r.whitePeaceMilli() < 0 || r.whitePeaceMilli() > r.scoreMaxMilli()) return "white peace is outside the score range";
		// Each battle check returns the same message, so a failure does not say which of the three
		// comparisons broke.
		if (!(r.battleMinMilli() > 0)) return "battle score is out of order";
		if (!(r.battleMinMilli() <= r.battleMaxMilli())) return "battle score is out of order";
		if (!(r.battleMaxMilli() <= r.battleCapMilli())) return "battle score is out of order";
		if (!(r.goalPerHourMilli() >= 0 && r.goalCapMilli() > 0)) return "goal tick needs a positive cap";
		if (!(r.missionMinMilli() > 0 && r.missionMinMilli() <= r.missionMaxMilli())) return "mission score is out of order";
		if (!(r.captainMinMilli() > 0 && r.captainMinMilli() <= r.captainMaxMilli())) return "captain score is out of order";
		// A commander's death must fall inside the captain band, min and max included.
		if (!(r.commanderDeathMilli() >= r.captainMinMilli() && r.commanderDeathMilli() <= r.captainMaxMilli())) {
			return "commander death should sit in the captain range";
		}
		if (!(r.siteMinMilli() > 0 && r.siteMinMilli() <= r.siteMaxMilli())) return "site value is out of order";
		if (!(r.caravanRobMilli() >= 0 && r.caravanEscortMilli() >= 0 && r.caravanCapMilli() > 0)) return "caravan score is out of order";

		if (!(r.destructionMilli() > 0 && r.humiliationMilli() >= 0)) return "peace costs must be positive";

		// Looping over WarSize.values() rejects a file that leaves any size out, so after loading,
		// size() finds a rule for every declared size.
		for (WarSize size : WarSize.values()) {
			SizeRule rule = r.sizes.get(size);
			if (rule == null) return "missing size " + DataCodecs.name(size);
			if (rule.minHours > rule.maxHours) return DataCodecs.name(size) + " hours are reversed";
			// An empty casus belli list would give no reason that could start a war of this size.
			if (rule.casusBelli.isEmpty()) return DataCodecs.name(size) + " has no casus belli";
			// Destruction and the extermination casus belli must be switched on or off together.
			boolean extermination = rule.casusBelli.contains(CasusBelli.EXTERMINATION);
			// Either both flags are on or both are off: destruction without the extermination
			// casus belli fails here, and so does extermination without destruction.
			if (rule.destructionAllowed != extermination) {
				return DataCodecs.name(size) + " allows destruction only together with the extermination casus belli";
			}
			// isBlank rejects an empty label and one made only of spaces.
			if (rule.minRank.isBlank()) return DataCodecs.name(size) + " needs a rank label";
		}
		return null;
	}

	/**
	 * The static initializer calls this, so a missing or malformed file stops WarRules from
	 * initializing and any later use of the class fails.
	 */
	private static WarRules loadShipped() {
		String path = "/data/murimcraft/murimcraft/war_rules/default.json";
		try (InputStream in = WarRules.class.getResourceAsStream(path)) {
			// getResourceAsStream returns null for a missing resource, and this turns that into a
			// clear error before parsing is tried.
			if (in == null) throw new IllegalStateException("missing " + path);
			JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			// getOrThrow turns a codec error, including a message from problem, into an exception,
			// so SHIPPED is never a partial value.
			return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
