/*
 * Holds every tuning number and role table of the strategy game as one immutable tree of records,
 * decoded from JSON through Mojang codecs. Each nested record has its own strict codec with
 * per-field ranges, and the top-level CODEC assembles them, then hands the built record to
 * problem() for the checks that span several fields. SHIPPED decodes the bundled default file from
 * the classpath when the class initialises. The lookup methods read the decoded tables and answer
 * misses with null, -1, "mortal" or 0 instead of throwing.
 */
package com.syrobex.murimcraft.strategy;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Every number and role behind the strategy game, as data.
 */
public record StrategyRules(
		Clock clock,
		Trends trends,
		Career career,
		List<Rank> ranks,
		List<Template> templates,
		Map<String, Map<String, Integer>> tiers,
		Obedience obedience,
		List<String> facilities,
		List<Employer> employers,
		Decline decline) {

	/**
	 * Registry key "murimcraft:strategy_rules"; DEFAULT below names the "murimcraft:default" entry
	 * inside that registry.
	 */
	public static final ResourceKey<Registry<StrategyRules>> REGISTRY =
			ResourceKey.createRegistryKey(
					Identifier.fromNamespaceAndPath("murimcraft", "strategy_rules"));

	public static final ResourceKey<StrategyRules> DEFAULT =
			ResourceKey.create(REGISTRY,
					Identifier.fromNamespaceAndPath("murimcraft", "default"));

	/** The three seats of the advisory. */
	public static final List<String> ROLES = List.of(
			"office_helper", "strategist", "grand_strategist");

	/** Stat names a tier baseline must cover. */
	public static final List<String> STATS = List.of(
			"population", "food", "granary", "tax", "trade", "garrison",
			"defence", "morale", "unrest", "influence", "qi", "crime",
			"prosperity", "recruits", "supply");

	/**
	 * Copies each list and map so the record cannot be changed through the caller's collections;
	 * List.copyOf and Map.copyOf throw NullPointerException on a null collection, element, key or
	 * value.
	 */
	public StrategyRules {
		ranks = List.copyOf(ranks);
		templates = List.copyOf(templates);
		tiers = Map.copyOf(tiers);
		facilities = List.copyOf(facilities);
		employers = List.copyOf(employers);
	}

	/**
	 * Linear search by id: if ids repeat, the first in list order wins, and an unknown id gives
	 * null. problem() relies on the null to detect member ids that name no employer.
	 */
	public Employer employer(String id) {
		for (Employer employer : employers) {
			if (employer.id().equals(id)) {
				return employer;
			}
		}
		return null;
	}

	/**
	 * Returns -1 for a null or unknown id. The rank codec keeps merit in 0..1_000_000, so -1 never
	 * clashes with a real rank. A null id arrives when a rank_gate key is absent, and problem()
	 * reads the -1 as "unknown".
	 */
	public int meritOf(String rankId) {
		if (rankId == null) {
			return -1;
		}
		for (Rank rank : ranks) {
			if (rank.id().equals(rankId)) {
				return rank.merit();
			}
		}
		return -1;
	}

	/** The rank an office is worth. Anything not in the table is mortal. */
	public String roleRank(String role) {
		// Offices missing from role_rank fall back to "mortal". problem() requires an entry for
		// each of ROLES, so the fallback only applies to other role names.
		return career.roleRank().getOrDefault(role, "mortal");
	}

	/** The stat baseline for a tier, or 0 for what is missing. */
	public int tier(String tier, String stat) {
		// Either a missing tier or a missing stat yields 0. problem() guarantees that outpost,
		// village, town and city carry every name in STATS, so the zero only appears for other
		// tiers or stat names.
		Map<String, Integer> row = tiers.get(tier);
		if (row == null) {
			return 0;
		}
		return row.getOrDefault(stat, 0);
	}

	public record Clock(int idleMinutes, int offlineMinutes, int minutesPerDay, int catchupDays) {

		/**
		 * Every field is required. minutes_per_day and idle_minutes must be at least 1, while
		 * offline_minutes and catchup_days may be 0.
		 */
		public static final Codec<Clock> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.intRange(1, 10_000).fieldOf("idle_minutes").forGetter(Clock::idleMinutes),
				Codec.intRange(0, 10_000).fieldOf("offline_minutes").forGetter(Clock::offlineMinutes),
				Codec.intRange(1, 10_000).fieldOf("minutes_per_day").forGetter(Clock::minutesPerDay),
				Codec.intRange(0, 365).fieldOf("catchup_days").forGetter(Clock::catchupDays)).apply(i, Clock::new)));
	}

	/**
	 * The codec allows npc bounds in -5..5, but problem() narrows them further. dismissMerit is
	 * always zero or negative.
	 */
	public record Trends(int npcMin, int npcMax, int playerMin, int playerMax, int dismissMerit) {

		public static final Codec<Trends> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.intRange(-5, 5).fieldOf("npc_min").forGetter(Trends::npcMin),
				Codec.intRange(-5, 5).fieldOf("npc_max").forGetter(Trends::npcMax),
				Codec.intRange(-20, 20).fieldOf("player_min").forGetter(Trends::playerMin),
				Codec.intRange(-20, 20).fieldOf("player_max").forGetter(Trends::playerMax),
				Codec.intRange(-10_000, 0).fieldOf("dismiss_merit").forGetter(Trends::dismissMerit)).apply(i, Trends::new)));
	}

	/**
	 * Ruin. A holding whose granary is at or below the line and whose unrest
	 * is above it is failing.
	 */
	public record Decline(int granary, int unrest, int warnDays, int stepDays, int residentRadius) {

		/** The shipped defaults, used when a file has no decline section. */
		public static final Decline DEFAULT = new Decline(0, 75, 1, 3, 96);

		/**
		 * All five fields are required when the section is present. A file with no "decline"
		 * section gets DEFAULT through the optional field in the top-level CODEC. DEFAULT itself
		 * passes problem(), because warnDays 1 is less than stepDays 3.
		 */
		public static final Codec<Decline> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.intRange(0, 100_000).fieldOf("granary").forGetter(Decline::granary),
				Codec.intRange(0, 100).fieldOf("unrest").forGetter(Decline::unrest),
				Codec.intRange(1, 365).fieldOf("warn_days").forGetter(Decline::warnDays),
				Codec.intRange(1, 365).fieldOf("step_days").forGetter(Decline::stepDays),
				Codec.intRange(0, 4096).fieldOf("resident_radius").forGetter(Decline::residentRadius)).apply(i, Decline::new)));

		/** Has this holding crossed the line? */
		public boolean failing(int siteGranary, int siteUnrest) {
			// The granary test is inclusive and the unrest test is strict. With DEFAULT (granary
			// 0, unrest 75), a site at granary 0 and unrest 76 is failing. At unrest 75 it is not
			// failing, and at granary 1 it is not failing whatever its unrest.
			return siteGranary <= granary && siteUnrest > unrest;
		}
	}

	public record Career(
			Map<String, Integer> pay,
			Map<String, Integer> meritEvent,
			Map<String, Integer> promoteMerit,
			Map<String, Integer> demoteMerit,
			Map<String, String> rankGate,
			Map<String, String> roleRank) {

		/**
		 * All six maps are required, even when they are empty. problem() further demands pay and
		 * role_rank entries for each role, and easy, medium and hard rank_gate values that name a
		 * listed rank.
		 */
		public static final Codec<Career> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("pay").forGetter(Career::pay),
				Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("merit_event").forGetter(Career::meritEvent),
				Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("promote_merit").forGetter(Career::promoteMerit),
				Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("demote_merit").forGetter(Career::demoteMerit),
				Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("rank_gate").forGetter(Career::rankGate),
				Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("role_rank").forGetter(Career::roleRank)).apply(i, Career::new)));

		public Career {
			pay = Map.copyOf(pay);
			meritEvent = Map.copyOf(meritEvent);
			promoteMerit = Map.copyOf(promoteMerit);
			demoteMerit = Map.copyOf(demoteMerit);
			rankGate = Map.copyOf(rankGate);
			roleRank = Map.copyOf(roleRank);
		}
	}

	public record Rank(String id, int merit) {

		/**
		 * Merit is the threshold value that meritOf returns for this id.
		 */
		public static final Codec<Rank> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Rank::id),
				Codec.intRange(0, 1_000_000).fieldOf("merit").forGetter(Rank::merit)).apply(i, Rank::new)));
	}

	public record Template(String id, String label, String kind) {

		/**
		 * kind must be one that CareerLogic.kind resolves, or problem() rejects the file.
		 */
		public static final Codec<Template> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Template::id),
				Codec.STRING.fieldOf("label").forGetter(Template::label),
				Codec.STRING.fieldOf("kind").forGetter(Template::kind)).apply(i, Template::new)));
	}

	public record Obedience(float loyalty, float relations, float autonomy, float selfInterest, int hardPenalty) {

		/**
		 * The four weights are each in 0..1 and are checked independently; nothing here requires
		 * them to sum to anything. hard_penalty is an integer in 0..100.
		 */
		public static final Codec<Obedience> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.floatRange(0f, 1f).fieldOf("loyalty").forGetter(Obedience::loyalty),
				Codec.floatRange(0f, 1f).fieldOf("relations").forGetter(Obedience::relations),
				Codec.floatRange(0f, 1f).fieldOf("autonomy").forGetter(Obedience::autonomy),
				Codec.floatRange(0f, 1f).fieldOf("self_interest").forGetter(Obedience::selfInterest),
				Codec.intRange(0, 100).fieldOf("hard_penalty").forGetter(Obedience::hardPenalty)).apply(i, Obedience::new)));
	}

	/**
	 * A personality as four numbers from 0 to 100.
	 */
	public record Attitude(int loyalty, int autonomy, int relations, int selfInterest) {

		public static final Codec<Attitude> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.intRange(0, 100).fieldOf("loyalty").forGetter(Attitude::loyalty),
				Codec.intRange(0, 100).fieldOf("autonomy").forGetter(Attitude::autonomy),
				Codec.intRange(0, 100).fieldOf("relations").forGetter(Attitude::relations),
				Codec.intRange(0, 100).fieldOf("self_interest").forGetter(Attitude::selfInterest)).apply(i, Attitude::new)));
	}

	/**
	 * Where an employer sits: how many settlements it holds and its region.
	 */
	public record Place(int settlements, int regionX, int regionZ) {

		/**
		 * problem() requires the employer with id "murimcraft:heavenly_demon" to have at least 32
		 * settlements.
		 */
		public static final Codec<Place> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.intRange(0, 10_000).fieldOf("settlements").forGetter(Place::settlements),
				Codec.intRange(-100_000, 100_000).fieldOf("region_x").forGetter(Place::regionX),
				Codec.intRange(-100_000, 100_000).fieldOf("region_z").forGetter(Place::regionZ)).apply(i, Place::new)));
	}

	public record Npc(String role, String name, int skill, int caution) {

		/**
		 * role is matched against ROLES by Employer.npc; names outside ROLES are allowed but no
		 * check looks for them.
		 */
		public static final Codec<Npc> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.STRING.fieldOf("role").forGetter(Npc::role),
				Codec.STRING.fieldOf("name").forGetter(Npc::name),
				Codec.intRange(0, 100).fieldOf("skill").forGetter(Npc::skill),
				Codec.intRange(0, 100).fieldOf("caution").forGetter(Npc::caution)).apply(i, Npc::new)));
	}

	public record Employer(
			String id,
			String kind,
			String name,
			List<String> accepts,
			List<String> rejects,
			List<String> members,
			String scale,
			String obey,
			Place place,
			Attitude attitude,
			List<Npc> npcs) {

		/**
		 * members holds employer ids resolved against the same employers list. obey and kind are
		 * free strings, checked only by the coalition/absolute rule in problem().
		 */
		public static final Codec<Employer> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Employer::id),
				Codec.STRING.fieldOf("kind").forGetter(Employer::kind),
				Codec.STRING.fieldOf("name").forGetter(Employer::name),
				Codec.STRING.listOf().fieldOf("accepts").forGetter(Employer::accepts),
				Codec.STRING.listOf().fieldOf("rejects").forGetter(Employer::rejects),
				Codec.STRING.listOf().fieldOf("members").forGetter(Employer::members),
				Codec.STRING.fieldOf("scale").forGetter(Employer::scale),
				Codec.STRING.fieldOf("obey").forGetter(Employer::obey),
				Place.CODEC.fieldOf("place").forGetter(Employer::place),
				Attitude.CODEC.fieldOf("attitude").forGetter(Employer::attitude),
				Npc.CODEC.listOf().fieldOf("npcs").forGetter(Employer::npcs)).apply(i, Employer::new)));

		/**
		 * Same defensive copying as the outer record; the place and attitude records are already
		 * immutable.
		 */
		public Employer {
			accepts = List.copyOf(accepts);
			rejects = List.copyOf(rejects);
			members = List.copyOf(members);
			npcs = List.copyOf(npcs);
		}

		/**
		 * Returns the first npc whose role matches, or null. problem() ensures each of ROLES has a
		 * match, so lookups for those seats never return null on validated rules.
		 */
		public Npc npc(String role) {
			for (Npc npc : npcs) {
				if (npc.role().equals(role)) {
					return npc;
				}
			}
			return null;
		}
	}

	/**
	 * Limits each tier stat value to 0..100_000 during decoding.
	 */
	private static final Codec<Map<String, Integer>> INT_MAP =
			Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 100_000));

	/**
	 * Every section except decline is required. problem is passed to DataCodecs.strict together
	 * with the map codec, so its result bears on decoding.
	 */
	public static final Codec<StrategyRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
			Clock.CODEC.fieldOf("clock").forGetter(StrategyRules::clock),
			Trends.CODEC.fieldOf("trends").forGetter(StrategyRules::trends),
			Career.CODEC.fieldOf("career").forGetter(StrategyRules::career),
			Rank.CODEC.listOf().fieldOf("ranks").forGetter(StrategyRules::ranks),
			Template.CODEC.listOf().fieldOf("templates").forGetter(StrategyRules::templates),
			Codec.unboundedMap(Codec.STRING, INT_MAP).fieldOf("tiers").forGetter(StrategyRules::tiers),
			Obedience.CODEC.fieldOf("obedience").forGetter(StrategyRules::obedience),
			Codec.STRING.listOf().fieldOf("facilities").forGetter(StrategyRules::facilities),
			Employer.CODEC.listOf().fieldOf("employers").forGetter(StrategyRules::employers),
			Decline.CODEC.optionalFieldOf("decline", Decline.DEFAULT).forGetter(StrategyRules::decline)).apply(i, StrategyRules::new)),
			StrategyRules::problem);

	/**
	 * Cross-field checks a codec cannot express. Returns the first problem
	 * found, or null when the rules are consistent.
	 */
	static String problem(StrategyRules rules) {
		// Checks run in a fixed order, and only the first failure is reported, so a file with
		// several faults reveals them one at a time.
		if (rules.trends.npcMin() > rules.trends.npcMax()) {
			return "npc trend is reversed";
		}
		if (rules.trends.playerMin() > rules.trends.playerMax()) {
			return "player trend is reversed";
		}
		// Combined with the two checks above, npc bounds must satisfy 0 <= npcMin <= npcMax <= 1.
		// For example, npcMin 0 with npcMax 1 passes, while npcMax 2 fails here even though the
		// codec accepted it.
		if (rules.trends.npcMin() < 0 || rules.trends.npcMax() > 1) {
			return "npc trends must stay in 0..1";
		}
		// Equal values fail too: warnDays 3 with stepDays 3 is rejected, so the warning always
		// comes at least one day earlier.
		if (rules.decline.warnDays() >= rules.decline.stepDays()) {
			return "a decline warning must come before the step";
		}
		for (String role : ROLES) {
			if (!rules.career.pay().containsKey(role)) {
				return "missing pay for " + role;
			}
			if (!rules.career.roleRank().containsKey(role)) {
				return "missing role rank for " + role;
			}
		}
		// A missing "easy" key makes get return null, which meritOf turns into -1, so an absent
		// gate and a gate naming an unlisted rank give the same message.
		if (rules.meritOf(rules.career.rankGate().get("easy")) < 0) {
			return "easy rank gate is unknown";
		}
		if (rules.meritOf(rules.career.rankGate().get("medium")) < 0) {
			return "medium rank gate is unknown";
		}
		if (rules.meritOf(rules.career.rankGate().get("hard")) < 0) {
			return "hard rank gate is unknown";
		}
		// Only these four tier names are required; other tiers may appear with any subset of
		// stats.
		for (String tier : List.of("outpost", "village", "town", "city")) {
			Map<String, Integer> row = rules.tiers.get(tier);
			if (row == null) {
				return "missing tier " + tier;
			}
			for (String stat : STATS) {
				if (!row.containsKey(stat) || row.get(stat) < 0) {
					return tier + " needs " + stat;
				}
			}
		}
		for (Employer employer : rules.employers) {
			// every employer needs an npc in all three seats
			for (String role : ROLES) {
				if (employer.npc(role) == null) {
					return employer.id() + " needs all three seats";
				}
			}
			// a coalition may not obey absolutely
			if ("absolute".equals(employer.obey()) && "coalition".equals(employer.kind())) {
				return employer.id() + " obeys the wrong way";
			}
			// Membership is resolved against the whole employers list, so members may be declared
			// before or after the employer that names them.
			for (String member : employer.members()) {
				if (rules.employer(member) == null) {
					return "missing member " + member;
				}
			}
		}
		// These two fixed ids must exist in every rules file, not only the shipped one.
		Employer cult = rules.employer("murimcraft:heavenly_demon");
		if (cult == null || !"absolute".equals(cult.obey()) || cult.place().settlements() < 32) {
			return "the Cult must be large and absolute";
		}
		Employer alliance = rules.employer("murimcraft:alliance");
		// the Alliance has to name at least nine members
		if (alliance == null || alliance.members().size() < 9) {
			return "the Alliance must name its members";
		}
		// every template has to name a kind CareerLogic knows
		for (Template template : rules.templates) {
			// CareerLogic.kind returns null for an unknown kind, the same test that difficulty()
			// uses below.
			if (CareerLogic.kind(template.kind()) == null) {
				return "unknown template kind " + template.kind();
			}
		}
		// Null signals that every check passed.
		return null;
	}

	/** Loaded once and validated; a missing or broken file throws. */
	public static final StrategyRules SHIPPED = loadShipped();

	/**
	 * SHIPPED is declared after CODEC, INT_MAP, ROLES and STATS on purpose: static fields
	 * initialise in textual order, so moving SHIPPED above them would run this loader while they
	 * are still null. A missing resource raises IllegalStateException, malformed JSON raises
	 * Gson's parse exception, and a codec or problem() failure raises from getOrThrow. Any of
	 * these aborts class initialisation, as does an IOException, which is wrapped as unchecked.
	 */
	private static StrategyRules loadShipped() {
		String path = "/data/murimcraft/murimcraft/strategy_rules/default.json";
		try (InputStream in = StrategyRules.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("missing " + path);
			}
			JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The lower-case difficulty of a template kind, or empty if the kind is unknown. */
	public static String difficulty(String kind) {
		// An unknown kind yields "" rather than null. A known kind yields its difficulty
		// constant's name lower-cased with Locale.ROOT, so a constant HARD becomes "hard" whatever
		// the default locale is.
		CareerLogic.Kind parsed = CareerLogic.kind(kind);
		return parsed == null ? "" : parsed.difficulty().name().toLowerCase(Locale.ROOT);
	}
}
