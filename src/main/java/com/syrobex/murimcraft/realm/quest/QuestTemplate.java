package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;

import org.jspecify.annotations.Nullable;

/**
 * A quest as a datapack describes it: the {@link QuestType port} it runs on, the {@link #sources} it may be issued
 * from ({@code "giver"} for the giver's own holding), the named {@link #slots} its stages can point at, and its
 * {@link #stages chain of stages}.
 */
public record QuestTemplate(QuestType type, List<String> sources, Map<String, Slot> slots, List<Stage> stages,
		List<QuestFailure> fail, boolean pauseBesieged, Optional<Identifier> item, Optional<Reward> reward,
		Optional<Integer> time, int leads, Optional<Identifier> followUp, Optional<Identifier> employer, int rank,
		int reputation) {
	/** The stage location meaning the giver's own holding. */
	public static final String GIVER = "giver";
	/** The stage location meaning the quest's own target. */
	public static final String TARGET = "target";

	/** What kind of someone or something a {@link Slot} binds. */
	public enum SlotType implements StringRepresentable {
		GIVER,
		HOLDING,
		SPOT,
		ADDRESS,
		RESIDENT,
		OUTLAW,
		BEAST;

		public static final Codec<SlotType> CODEC = StringRepresentable.fromEnum(SlotType::values);

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}

		/** Whether this slot binds to an address in a town. */
		public boolean addressed() {
			return this == ADDRESS || this == RESIDENT;
		}

		/** Whether this slot binds to something that is hunted. */
		public boolean contract() {
			return this == OUTLAW || this == BEAST;
		}
	}

	/**
	 * A place role a quest's stages can name, and the shape of what may fill it.
	 *
	 * @param buildings      the building kinds the slot may bind to
	 * @param reach          the search range for a candidate
	 * @param notVisitedBias the preference for places not visited yet, from 0 to 1
	 * @param clues          how many clues point toward this slot; 0 for none
	 */
	public record Slot(SlotType type, List<String> buildings, int reach, double notVisitedBias,
			int clues) {
		public static final Codec<Slot> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				SlotType.CODEC.fieldOf("type").forGetter(Slot::type),
				Codec.STRING.listOf().optionalFieldOf("buildings", List.of()).forGetter(Slot::buildings),
				Codec.intRange(0, 30000).optionalFieldOf("reach", 1200).forGetter(Slot::reach),
				Codec.doubleRange(0, 1).optionalFieldOf("not_visited_bias", 0.5).forGetter(Slot::notVisitedBias),
				Codec.intRange(0, 4).optionalFieldOf("clues", 0).forGetter(Slot::clues))
				.apply(i, Slot::new)));

		public Slot(SlotType type, List<String> buildings, int reach, double notVisitedBias) {
			this(type, buildings, reach, notVisitedBias, 0);
		}

		/**
		 * The building list is copied so later changes to the caller's list do not reach the slot.
		 */
		public Slot {
			buildings = List.copyOf(buildings);
		}
	}

	/**
	 * One checkpoint of the chain: its id, the {@link QuestGoal} to reach, and where it happens — {@link #GIVER},
	 * {@link #TARGET}, or the id of a declared slot.
	 */
	public record Stage(String id, QuestGoal goal, String at) {
		public static final Codec<Stage> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Stage::id),
				QuestGoal.CODEC.fieldOf("goal").forGetter(Stage::goal),
				Codec.STRING.optionalFieldOf("at", QuestTemplate.TARGET).forGetter(Stage::at))
				.apply(i, Stage::new)));
	}

	/** A reward of silver rolled between {@link #silverMin} and {@link #silverMax}, plus fixed emeralds and merit. */
	public record Reward(int silverMin, int silverMax, int emeralds, int merit) {
		// The silver pair may be given in either order.
		public static final Codec<Reward> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.intRange(0, 100_000).listOf(2, 2).optionalFieldOf("silver", List.of(0, 0)).forGetter(r -> List.of(r.silverMin, r.silverMax)),
				Codec.intRange(0, 4096).optionalFieldOf("emeralds", 0).forGetter(Reward::emeralds),
				Codec.intRange(0, 100_000).optionalFieldOf("merit", 0).forGetter(Reward::merit))
				.apply(i, (silver, emeralds, merit) -> new Reward(Math.min(silver.get(0), silver.get(1)), Math.max(silver.get(0), silver.get(1)), emeralds, merit))));

		public QuestReward roll(double roll) {
			// The roll is expected in [0, 1); e.g. min 10, max 19 and roll 0.95 give 10 +
			// floor(9.5) = 19. A roll of exactly 1 would reach 20, which the min below caps back
			// to 19.
			int silver = silverMin + (int) Math.floor(roll * (silverMax - silverMin + 1));
			return new QuestReward(merit, emeralds, 0, Math.min(silver, silverMax));
		}
	}

	public static final Codec<QuestTemplate> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
			QuestType.CODEC.fieldOf("type").forGetter(QuestTemplate::type),
			Codec.STRING.listOf().optionalFieldOf("sources", List.of(GIVER)).forGetter(QuestTemplate::sources),
			Codec.unboundedMap(Codec.STRING, Slot.CODEC).optionalFieldOf("slots", Map.of()).forGetter(QuestTemplate::slots),
			Stage.CODEC.listOf(1, 16).fieldOf("stages").forGetter(QuestTemplate::stages),
			QuestFailure.CODEC.listOf().optionalFieldOf("fail", List.of(QuestFailure.EXPIRED)).forGetter(QuestTemplate::fail),
			Codec.BOOL.optionalFieldOf("pause_when_besieged", false).forGetter(QuestTemplate::pauseBesieged),
			Identifier.CODEC.optionalFieldOf("item").forGetter(QuestTemplate::item),
			Reward.CODEC.optionalFieldOf("reward").forGetter(QuestTemplate::reward),
			Codec.intRange(20, Integer.MAX_VALUE).optionalFieldOf("time").forGetter(QuestTemplate::time),
			Codec.intRange(0, 16).optionalFieldOf("leads", 0).forGetter(QuestTemplate::leads),
			Identifier.CODEC.optionalFieldOf("follow_up").forGetter(QuestTemplate::followUp),
			Identifier.CODEC.optionalFieldOf("employer").forGetter(QuestTemplate::employer),
			Codec.intRange(0, 16).optionalFieldOf("rank", 0).forGetter(QuestTemplate::rank),
			Codec.intRange(0, 1000).optionalFieldOf("reputation", 1).forGetter(QuestTemplate::reputation))
			.apply(i, QuestTemplate::new)), QuestTemplate::problem);

	public QuestTemplate {
		sources = List.copyOf(sources);
		// Copying through a LinkedHashMap first lets Map.copyOf take any map the codec hands over;
		// the result has no defined key order, which is why lookups that need one sort by key.
		slots = Map.copyOf(new LinkedHashMap<>(slots));
		stages = List.copyOf(stages);
		fail = List.copyOf(fail);
	}

	/** Why this template is invalid, or {@code null} if it is fine. */
	@Nullable String problem() {
		// Checks run in a fixed order and only the first problem found is reported.
		Set<String> ids = new HashSet<>();
		for (Stage s : stages) {
			if (!ids.add(s.id()))
				return "stage id " + s.id() + " twice";
			if (!s.at().equals(GIVER) && !s.at().equals(TARGET) && !slots.containsKey(s.at()))
				return "stage " + s.id() + " is at unknown slot " + s.at();
			// A talking stage needs a resident slot at its location, so GIVER and TARGET are never
			// valid for it.
			if (s.goal() == QuestGoal.TALK && (!slots.containsKey(s.at()) || slots.get(s.at()).type() != SlotType.RESIDENT))
				return "stage " + s.id() + " talks to " + s.at() + ", which is not a resident slot";
			// A hunting stage must point at an outlaw or beast slot.
			if (s.goal().contract() && (!slots.containsKey(s.at()) || !slots.get(s.at()).type().contract()))
				return "stage " + s.id() + " hunts at " + s.at() + ", which is not an outlaw or beast slot";
			// Collecting depends on a hunted slot existing somewhere in the template, not at this
			// stage's location.
			if (s.goal() == QuestGoal.COLLECT && contractSlot() == null)
				return "stage " + s.id() + " collects, but the template hunts nothing";
		}
		for (Slot s : slots.values())
			if ((s.type().addressed() || s.type().contract()) && s.buildings().isEmpty())
				return "an address or lair slot lists no buildings";
		// At most one hunted slot per template.
		if (slots.values().stream().filter(s -> s.type().contract()).count() > 1)
			return "a contract hunts one target";
		// Town and hunting templates must carry their own reward; built-in templates have no slots
		// and so never hit this.
		if (town() && reward.isEmpty())
			return "a town errand needs its own reward";
		return null;
	}

	/** Whether any slot binds to a town address or a hunted target. */
	public boolean town() {
		for (Slot s : slots.values())
			if (s.type().addressed() || s.type().contract())
				return true;
		return false;
	}

	/** The first hunted slot in key order, or {@code null} if the template hunts nothing. */
	public @Nullable String contractSlot() {
		// Sorting by key makes the answer stable even though the slot map has no iteration order
		// of its own.
		for (var e : new TreeMap<>(slots).entrySet())
			if (e.getValue().type().contract())
				return e.getKey();
		return null;
	}

	/** The stage at this index, clamped to the chain's bounds. */
	public Stage stage(int index) {
		// Any index, even negative or past the end, maps to a real stage; stages holds 1 to 16
		// entries, so size - 1 is never below 0.
		return stages.get(Math.clamp(index, 0, stages.size() - 1));
	}

	/** Whether the quest fails in this way. */
	public boolean fails(QuestFailure f) {
		return fail.contains(f);
	}

	public static ResourceKey<QuestTemplate> key(Identifier id) {
		return ResourceKey.create(MurimRegistries.QUEST_TEMPLATE, id);
	}

	/** The id of a type's built-in template: {@code murimcraft:<type>}. */
	public static Identifier portId(QuestType type) {
		return Identifier.fromNamespaceAndPath("murimcraft", type.id());
	}

	/** The registered template with this id, or the type's built-in {@link #port} if there is none. */
	public static QuestTemplate of(@Nullable RegistryAccess access, Identifier id, QuestType type) {
		if (access != null) {
			QuestTemplate t = access.lookup(MurimRegistries.QUEST_TEMPLATE).flatMap(r -> r.getOptional(id)).orElse(null);
			if (t != null)
				return t;
		}
		return port(type);
	}

	/**
	 * The built-in template for a type: no slots, one stage at the target ({@link QuestType#FETCH FETCH} also returns to
	 * the giver), failure on expiry plus the type's own loss, and a pause while besieged for
	 * {@link QuestType#DELIVER DELIVER}, {@link QuestType#ESCORT ESCORT} and {@link QuestType#CONVOY CONVOY}.
	 */
	public static QuestTemplate port(QuestType type) {
		Map<String, Slot> slots = Map.of();
		List<Stage> stages = switch (type) {
			case GO -> List.of(new Stage("scout", QuestGoal.GO, TARGET));
			case KILL -> List.of(new Stage("clear", QuestGoal.KILL, TARGET));
			case FETCH -> List.of(new Stage("find", QuestGoal.FETCH, TARGET), new Stage("return", QuestGoal.HAND_ITEM, GIVER));
			case DELIVER -> List.of(new Stage("carry", QuestGoal.HAND_CARGO, TARGET));
			case ESCORT -> List.of(new Stage("escort", QuestGoal.ESCORT, TARGET));
			case DEFEND -> List.of(new Stage("hold", QuestGoal.DEFEND, TARGET));
			case CONVOY -> List.of(new Stage("drive", QuestGoal.CONVOY, TARGET));
		};
		List<QuestFailure> fail = switch (type) {
			case FETCH, DELIVER -> List.of(QuestFailure.EXPIRED, QuestFailure.CARGO_LOST);
			case ESCORT -> List.of(QuestFailure.EXPIRED, QuestFailure.ESCORTEE_DEAD);
			case CONVOY -> List.of(QuestFailure.EXPIRED, QuestFailure.CONVOY_LOST);
			case GO, KILL, DEFEND -> List.of(QuestFailure.EXPIRED);
		};
		boolean pause = type == QuestType.DELIVER || type == QuestType.ESCORT || type == QuestType.CONVOY;
		// Built-in templates have no reward, time, item, follow-up or employer, rank 0 and
		// reputation 1.
		return new QuestTemplate(type, List.of(GIVER), slots, stages, fail, pause, Optional.empty(), Optional.empty(), Optional.empty(), 0, Optional.empty(), Optional.empty(), 0, 1);
	}
}
