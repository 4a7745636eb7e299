package com.syrobex.murimcraft.war;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * The battlefield as a hierarchy of command:
 *
 *   general
 *     ├─ battalion ├─ ...
 *     │    ├─ captain ├─ ...
 *     │    │    └─ LEADER ── rank and file
 *
 * Each leader declares two things, both chosen from a fixed list:
 *
 *   - what to DO — a {@link Stance}, which maps onto one of the campaign's
 *     {@link WarCampaign.OrderKind orders}.
 *   - how to FORM — a {@link Formation}, the shape his body takes as it does it.
 *
 * <p>Decisions are heuristic: stances and formations are picked by fixed rules from the
 * {@link Situation} a leader reads, never by searching ahead.
 *
 * <p>This file is the decision side only: the vocabulary, the {@link Situation} a leader reads, and
 * the rules that turn one into an order.
 */
public final class FieldCommand {

	private FieldCommand() {
	}

	/** The ranks that command, from the top down. */
	public enum Level {
		/** The whole host, under one man. */
		GENERAL(10),
		/** Companies given to one man to run. */
		BATTALION(4),
		/** A company, under one man. */
		CAPTAIN(4),
		/** A body of rank and file, under one man. */
		LEADER(12);

		/** How many subordinates a leader of this rank has. */
		public final int children;

		Level(int children) {
			this.children = children;
		}

		/** Only a general is live. */
		public boolean live() {
			return this == GENERAL;
		}

		/** The rank directly below this one, or {@code null} for the lowest. */
		public Level below() {
			// Returns null for LEADER, the last constant; callers walking down the ranks stop
			// there. The order of the constants is the order of command, so reordering them
			// changes what lies below what.
			return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
		}
	}

	/**
	 * A place in the hierarchy where command sits. {@code player} is who a player has seated there,
	 * empty when an NPC fills it.
	 */
	public record Slot(Level level, Optional<UUID> player) {
		public static Slot npc(Level level) {
			return new Slot(level, Optional.empty());
		}

		public static Slot of(Level level, UUID player) {
			// A null player gives an NPC-held slot, the same as npc(level).
			return new Slot(level, Optional.ofNullable(player));
		}

		public boolean npcHeld() {
			return player.isEmpty();
		}
	}

	/** One of a leader's rank and file, {@code player} empty when no one is seated there. */
	public record Member(Optional<UUID> player) {
		public static final Member NPC = new Member(Optional.empty());
	}

	/** A tree of command: a slot, its unit type, the roles beneath it and its members. */
	public record Role(Slot slot, Optional<UnitType> type, List<Role> children, List<Member> members) {
		public Role {
			// Copies the lists so a Role cannot be changed through the lists it was built from;
			// List.copyOf also throws on null elements.
			children = List.copyOf(children);
			members = List.copyOf(members);
		}

		public static Role npc(Level level, UnitType type) {
			return new Role(Slot.npc(level), Optional.ofNullable(type), List.of(), List.of());
		}

		public Level level() {
			return slot.level();
		}
	}

	/** How a body goes at the thing in front of it. */
	public enum Stance {
		/** Set the fight to work now. */
		ATTACK,
		/** Press on after the attack. */
		PUSH,
		/** Stand where ordered and hold it. */
		HOLD,
		/** Stand and defend the ground. */
		DEFEND,
		/** Dig in. */
		FORTIFY,
		/** Fall back. */
		RETREAT,
		/** No order of one's own — the default. */
		FOLLOW;

		/** The campaign order this stance carries out, or {@code null} for FOLLOW. */
		public WarCampaign.OrderKind order() {
			// PUSH shares ATTACK's campaign order, and HOLD, DEFEND and FORTIFY share HOLD, so
			// of() cannot rebuild the stance an order came from. of(order()) gives back ATTACK,
			// HOLD or RETREAT only.
			return switch (this) {
				case ATTACK, PUSH -> WarCampaign.OrderKind.ATTACK;
				case HOLD, DEFEND, FORTIFY -> WarCampaign.OrderKind.HOLD;
				case RETREAT -> WarCampaign.OrderKind.RETREAT;
				case FOLLOW -> null;
			};
		}

		/** Every stance is available; none needs anything built first. */
		public boolean built() {
			return true;
		}

		/** Whether this stance charges the foe. */
		public boolean charges() {
			return this == ATTACK;
		}

		/** The stance that carries out a campaign order; anything else follows. */
		public static Stance of(WarCampaign.OrderKind order) {
			// Throws NullPointerException on a null order, so FOLLOW's null order() cannot be
			// passed back in.
			return switch (order) {
				case ATTACK -> ATTACK;
				case HOLD -> HOLD;
				case RETREAT -> RETREAT;
				default -> FOLLOW;
			};
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** The shape a body takes as it does the thing. */
	public enum Formation {
		/** Single file. */
		COLUMN,
		/** One rank across; the general-purpose line of battle. */
		LINE,
		/** A line behind a wall of shields. */
		SHIELD_WALL,
		/** A V, driving deep. */
		WEDGE,
		/** Four-sided close formation against horse. */
		SQUARE,
		/** Spread out and at range. */
		SKIRMISH,
		/** No organisation at all. */
		LOOSE,
		/** A withdrawal kept together behind a rear guard. */
		REAR_GUARD,
		/** Flat out and back. */
		BREAKAWAY;

		public static final List<Formation> ATTACKS;
		public static final List<Formation> DEFENCES;
		public static final List<Formation> RETREATS;

		static {
			// Set in a static block because enum constants cannot be used in their own field
			// initialisers until the constants exist; these lists are unmodifiable.
			ATTACKS = List.of(LINE, WEDGE, SKIRMISH, LOOSE, COLUMN);
			DEFENCES = List.of(SHIELD_WALL, SQUARE, LINE, SKIRMISH, LOOSE);
			RETREATS = List.of(REAR_GUARD, BREAKAWAY);
		}

		public boolean built() {
			return true;
		}

		public Formation fallback() {
			return this;
		}

		public Formation formed() {
			return this;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		/** Set against horse. */
		public boolean braces() {
			return this == SHIELD_WALL || this == SQUARE;
		}

		/** A way of pulling a body out. */
		public boolean retreat() {
			return this == REAR_GUARD || this == BREAKAWAY;
		}

		/** This formation's shape id, 0 for the default shape. */
		public int shape() {
			// Several formations share shape 0 with LINE and COLUMN, so the shape id does not tell
			// every formation apart.
			return switch (this) {
				case WEDGE -> 1;
				case SQUARE -> 2;
				case SKIRMISH -> 3;
				case LOOSE -> 4;
				case REAR_GUARD -> 5;
				default -> 0;
			};
		}
	}

	/** What a leader reads off the ground when he must choose. */
	public record Situation(
			/** Troops under command. */
			int troops,
			/** Fighting power of this body. */
			double power,
			/** Fighting power of the foe. */
			double foePower,
			int morale,
			boolean routed,
			/** Minutes this body has been in contact with the foe. */
			int contactMinutes,
			/** The foe is on this cell. */
			boolean foeOnCell,
			/** The foe is near. */
			boolean foeNear,
			/** Cavalry share of this body, 0..1. */
			double cavalryShare,
			/** Cavalry share of the foe, 0..1. */
			double foeCavalryShare,
			/** On the road. */
			boolean marching,
			/** Standing still. */
			boolean idle,
			/** Ranged share of this body, 0..1. */
			double rangedShare,
			/** The formation the foe stands in. */
			Formation foeFormation,
			/** Whether this body stands on a holding. */
			boolean holding
	) {
		/** A situation with no ranged share, the foe in line and no holding. */
		public Situation(int troops, double power, double foePower, int morale, boolean routed, int contactMinutes,
				boolean foeOnCell, boolean foeNear, double cavalryShare, double foeCavalryShare,
				boolean marching, boolean idle) {
			// rangedShare 0 keeps this body from skirmishing, and a LINE foe counts as thin to
			// attackFormation.
			this(troops, power, foePower, morale, routed, contactMinutes, foeOnCell, foeNear,
					cavalryShare, foeCavalryShare, marching, idle, 0, Formation.LINE, false);
		}

		/** Own power over the foe's; infinite when the foe has none. */
		public double ratio() {
			// Zero or negative foe power gives an infinite ratio, which passes every ratio
			// threshold, so such a foe is always attacked when present. Zero own power gives 0.
			// For example 30 over 20 is 1.5.
			return foePower <= 0.0 ? Double.POSITIVE_INFINITY : power / foePower;
		}
	}

	/**
	 * One order in a leader's plan: a stance and the formation that carries it out. An absent
	 * formation is picked for the situation instead.
	 */
	public record Order(Stance stance, Optional<Formation> formation, boolean volleys, String why) {
		public Order(Stance stance, Optional<Formation> formation, String why) {
			this(stance, formation, true, why);
		}

		public Order(Stance stance, Formation formation, String why) {
			// A null formation becomes empty, leaving the choice to formed(pick). The two other
			// constructors also default volleys to true.
			this(stance, Optional.ofNullable(formation), true, why);
		}

		public static Order of(Stance stance, Formation formation) {
			return new Order(stance, formation, "");
		}

		public Order volleys(boolean loose) {
			return new Order(stance, formation, loose, why);
		}

		/** This order's formation, or {@code pick} if it has none. */
		public Formation formed(Formation pick) {
			return formation.orElse(pick);
		}
	}

	/** A leader's plan: a list of steps and the index of the one under way. */
	public record BattlePlan(List<Order> steps, int index) {
		public BattlePlan {
			steps = List.copyOf(steps);
			// Clamps the index into the steps; an empty plan keeps index 0. For example, index 5
			// on 2 steps becomes 1.
			index = Math.max(0, Math.min(index, Math.max(0, steps.size() - 1)));
		}

		public static BattlePlan of(Order... steps) {
			return new BattlePlan(List.of(steps), 0);
		}

		public Order current() {
			// Null only for an empty plan; otherwise the clamp keeps index in range.
			return steps.isEmpty() ? null : steps.get(index);
		}

		/** The same plan one step further along, staying on the last step. */
		public BattlePlan advance() {
			// On an empty plan this passes -1, which the constructor clamps back to 0.
			return new BattlePlan(steps, Math.min(index + 1, steps.size() - 1));
		}

		public boolean last() {
			// An empty plan counts as on its last step, so upcoming() gives null and never
			// indexes.
			return index >= steps.size() - 1;
		}

		/** The same plan with another step appended, still on the one under way. */
		public BattlePlan then(Order step) {
			List<Order> more = new ArrayList<>(steps);
			more.add(step);
			// Keeps the index, so appending never moves the step under way.
			return new BattlePlan(more, index);
		}

		/** The next step, or {@code null} if this is the last. */
		public Order upcoming() {
			return last() ? null : steps.get(index + 1);
		}
	}

	/** The decision a leader makes, as a pure function of what he reads. */
	public interface Decider {
		Order decide(Situation situation);
	}

	/** The default NPC attack: attack, then push in line. */
	public static final BattlePlan NPC_ATTACK = BattlePlan.of(
			Order.of(Stance.ATTACK, (Formation) null),
			Order.of(Stance.PUSH, Formation.LINE));

	/** A general on a contested cell falls back when his power ratio drops below this. */
	public static final double RETREAT_RATIO = 0.5;
	/** Below this morale a general falls back unless he is at least even. */
	public static final int RETREAT_MORALE = 40;
	/** A general on a contested cell attacks at this power ratio or above. */
	public static final double ATTACK_RATIO = 1.2;
	/** An idle general attacks a nearby foe at this power ratio or above... */
	public static final double SALLY_RATIO = 2.0;
	/** ...and only at this morale or above. */
	public static final int SALLY_MORALE = 60;
	/** Cavalry share at which a body attacks in a wedge. */
	public static final double WEDGE_CAVALRY = 0.4;
	/** Foe cavalry share at which a body forms square. */
	public static final double SQUARE_CAVALRY = 0.25;
	/** Power ratio at which a wedge is used against a thin foe. */
	public static final double WEDGE_RATIO = 1.5;
	/** Ranged share at which a body skirmishes. */
	public static final double SKIRMISH_RANGED = 0.5;
	/** Below this morale a retreat breaks away. */
	public static final int BREAKAWAY_MORALE = 25;
	/** At this cavalry share or above a retreat breaks away. */
	public static final double BREAKAWAY_CAVALRY = 0.5;

	/**
	 * Steps an NPC general's plan: a non-attack decision becomes a one-step plan; an attack becomes
	 * ATTACK-then-PUSH, advancing once the body is in contact.
	 */
	public static BattlePlan npcStep(BattlePlan plan, Order decided, int contactMinutes) {
		if (decided.stance() != Stance.ATTACK) {
			return BattlePlan.of(decided);
		}
		Formation f = decided.formation().orElse(Formation.LINE);
		// Only skirmishers and loose bodies keep their shape in the push; every other attack, a
		// wedge included, pushes in line.
		Formation press = (f == Formation.SKIRMISH || f == Formation.LOOSE) ? f : Formation.LINE;
		BattlePlan attack = new BattlePlan(List.of(
				new Order(Stance.ATTACK, f, decided.why()),
				Order.of(Stance.PUSH, press)), 0);
		// An ATTACK-then-PUSH plan already under way is kept rather than rebuilt.
		boolean running = plan != null && plan.steps().size() == 2
				&& plan.steps().getFirst().stance() == Stance.ATTACK
				&& plan.steps().get(1).stance() == Stance.PUSH;
		BattlePlan now = running ? plan : attack;
		// One minute of contact moves ATTACK on to PUSH. Advancing stops on the last step, so PUSH
		// is held from then on.
		return contactMinutes >= 1 && !now.last() ? now.advance() : now;
	}

	/** The heuristic general: decides from the situation alone. */
	public static final Decider NPC_GENERAL = s -> {
		// A routed body is checked first, so it never retreats or attacks on its own decision.
		if (s.routed()) {
			return new Order(Stance.FOLLOW, Formation.LOOSE, "routed");
		}
		Formation march = s.marching() ? Formation.COLUMN : Formation.LINE;
		if (!s.foeOnCell() && !s.foeNear()) {
			return new Order(Stance.FOLLOW, march, "no foe near");
		}
		double ratio = s.ratio();
		if (s.foeOnCell()) {
			// Retreat needs at least one minute of contact. For example, ratio 0.8 with morale 30
			// falls back, and ratio 0.8 with morale 50 does not. At ratio 1.0 or above, low morale
			// alone never causes a retreat.
			if (s.contactMinutes() >= 1
					&& (ratio < RETREAT_RATIO || (s.morale() < RETREAT_MORALE && ratio < 1.0))) {
				Formation back = retreatFormation(s);
				return new Order(Stance.RETREAT, back, back == Formation.REAR_GUARD
						? "outmatched, falls back behind a rear guard"
						: "outmatched, breaks away");
			}
			// Between RETREAT_RATIO and ATTACK_RATIO the body neither runs nor attacks; it
			// fortifies on a holding and defends elsewhere.
			if (ratio >= ATTACK_RATIO) {
				return new Order(Stance.ATTACK, attackFormation(s), "stronger, presses the attack");
			}
			if (s.holding()) {
				return new Order(Stance.FORTIFY, fortifyFormation(s), "digs in to hold the holding");
			}
			return new Order(Stance.DEFEND, defenceFormation(s), "holds the ground");
		}
		// The foe is near but not on this cell.
		if (s.idle() && ratio >= SALLY_RATIO && s.morale() >= SALLY_MORALE) {
			return new Order(Stance.ATTACK, attackFormation(s), "far stronger, falls on the foe next to it");
		}
		if (s.idle() && s.holding()) {
			return new Order(Stance.FORTIFY, fortifyFormation(s), "foe near, digs in at the holding");
		}
		// A stopped body stands ready; a moving one keeps to its orders.
		return new Order(s.idle() ? Stance.HOLD : Stance.FOLLOW,
				s.idle() ? defenceFormation(s) : march, s.idle() ? "foe near, stands ready" : "foe near, keeps to its orders");
	};

	/** The general for a player-held slot; currently the same as {@link #NPC_GENERAL}. */
	public static final Decider PLAYER_GENERAL = NPC_GENERAL;

	/** The general to ask, as a function of who holds the slot. */
	public static Decider decider(Slot slot) {
		return slot.npcHeld() ? NPC_GENERAL : PLAYER_GENERAL;
	}

	/** The attack formation for the body's make-up and the foe's formation. */
	static Formation attackFormation(Situation s) {
		if (s.rangedShare() >= SKIRMISH_RANGED) {
			return Formation.SKIRMISH;
		}
		// Ranged is checked first, so a body at 0.5 ranged and 0.5 cavalry skirmishes rather than
		// wedges.
		if (s.cavalryShare() >= WEDGE_CAVALRY) {
			return Formation.WEDGE;
		}
		// A strong enough body wedges into a thin foe that has little cavalry.
		boolean thin = s.foeFormation() == Formation.LINE
				|| s.foeFormation() == Formation.LOOSE || s.foeFormation() == Formation.SKIRMISH;
		// A foe cavalry share of SQUARE_CAVALRY or more keeps a strong body in line rather than a
		// wedge.
		if (thin && s.ratio() >= WEDGE_RATIO && s.foeCavalryShare() < SQUARE_CAVALRY) {
			return Formation.WEDGE;
		}
		return Formation.LINE;
	}

	/** The defending formation. */
	static Formation defenceFormation(Situation s) {
		// Foe cavalry outranks a ranged make-up, so a mostly ranged body still forms square
		// against horse.
		if (s.foeCavalryShare() >= SQUARE_CAVALRY) {
			return Formation.SQUARE;
		}
		if (s.rangedShare() >= SKIRMISH_RANGED) {
			return Formation.SKIRMISH;
		}
		return Formation.SHIELD_WALL;
	}

	/** The formation to dig in with. */
	static Formation fortifyFormation(Situation s) {
		return s.foeCavalryShare() >= SQUARE_CAVALRY ? Formation.SQUARE : Formation.SHIELD_WALL;
	}

	/**
	 * The retreat formation: a body with low morale or much cavalry breaks away, the rest keep
	 * together behind a rear guard.
	 */
	static Formation retreatFormation(Situation s) {
		// The negated comparison makes a NaN cavalry share count as below the limit, so it gives a
		// rear guard. Morale exactly 25 with cavalry under 0.5 still keeps a rear guard.
		if (s.morale() >= BREAKAWAY_MORALE && !(s.cavalryShare() >= BREAKAWAY_CAVALRY)) {
			return Formation.REAR_GUARD;
		}
		return Formation.BREAKAWAY;
	}

	/** The formation for a stance in a situation. */
	public static Formation pick(Stance stance, Situation s) {
		return switch (stance) {
			// With no foe on the cell or near, a body moves in column.
			case ATTACK, PUSH -> (s.foeOnCell() || s.foeNear()) ? attackFormation(s) : Formation.COLUMN;
			case HOLD, DEFEND -> defenceFormation(s);
			case FORTIFY -> fortifyFormation(s);
			case RETREAT -> retreatFormation(s);
			case FOLLOW -> s.marching() ? Formation.COLUMN : Formation.LINE;
		};
	}

	/** The formation to carry out a campaign order in. */
	public static Formation under(WarCampaign.OrderKind order, Situation s) {
		return switch (order) {
			case ATTACK -> (s.foeOnCell() || s.foeNear()) ? attackFormation(s) : Formation.COLUMN;
			// Unlike pick, a HOLD order digs in whenever the body stands on a holding.
			case HOLD -> s.holding() ? fortifyFormation(s) : defenceFormation(s);
			case RETREAT -> (s.foeOnCell() || s.foeNear()) ? retreatFormation(s) : Formation.COLUMN;
			// Any other order kind, FOLLOW's among them, formed as FOLLOW is.
			default -> s.marching() ? Formation.COLUMN : Formation.LINE;
		};
	}
}
