/*
 * Persists settlement event state in the level's saved data through DataFixerUpper codecs. On
 * save, running EventStates are flattened into Stored records, and on load from() rebuilds them.
 * Plans, notices and moods are immutable records kept in lists. Stranded props sit in a
 * chunk-keyed LinkedHashMap with a running count and a cap, so the oldest chunks are dropped
 * first. The methods here that change plans, moods or stranded props call setDirty so the data
 * gets written. Changes made through the public active and notices lists do not mark the data
 * dirty by themselves.
 */
package com.syrobex.murimcraft.settlement.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved data for settlement incidents: running events, armed plans, notices of ended events,
 * village moods and stranded props.
 */
public final class SettlementEventData extends SavedData {
	/**
	 * Map codecs shared by Extra for its counters and notes.
	 */
	private static final Codec<Map<String, Integer>> INTS = Codec.unboundedMap(Codec.STRING, Codec.INT);
	private static final Codec<Map<String, String>> STRINGS = Codec.unboundedMap(Codec.STRING, Codec.STRING);

	/** The roster, cursor and behavior counters/notes, stored as one optional blob. */
	public record Extra(String roster, int cursor, Map<String, Integer> counters, Map<String, String> notes) {
		/**
		 * Default used when an entry has no "extra" field: empty roster, cursor 0 and empty maps.
		 */
		static final Extra EMPTY = new Extra("", 0, Map.of(), Map.of());

		/**
		 * Every field is optional with a default, so a partial blob still decodes.
		 */
		static final Codec<Extra> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.STRING.optionalFieldOf("roster", "").forGetter(Extra::roster),
						Codec.INT.optionalFieldOf("cursor", 0).forGetter(Extra::cursor),
						INTS.optionalFieldOf("counters", Map.of()).forGetter(Extra::counters),
						STRINGS.optionalFieldOf("notes", Map.of()).forGetter(Extra::notes))
				.apply(i, Extra::new));
	}

	/**
	 * Save form of one running EventState. Ids, identifiers and the kind enum are stored as
	 * strings. Every field except extra is required, so an entry missing one fails to decode.
	 */
	public record Stored(String id, String type, String dimension, BlockPos center, String kind, int radius, String name,
						 long seed, int wave, int unspawned, int defenders, int civilians, int hold, boolean physical,
						 Extra extra) {
		static final Codec<Stored> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.STRING.fieldOf("id").forGetter(Stored::id),
						Codec.STRING.fieldOf("type").forGetter(Stored::type),
						Codec.STRING.fieldOf("dimension").forGetter(Stored::dimension),
						BlockPos.CODEC.fieldOf("center").forGetter(Stored::center),
						Codec.STRING.fieldOf("kind").forGetter(Stored::kind),
						Codec.INT.fieldOf("radius").forGetter(Stored::radius),
						Codec.STRING.fieldOf("name").forGetter(Stored::name),
						Codec.LONG.fieldOf("seed").forGetter(Stored::seed),
						Codec.INT.fieldOf("wave").forGetter(Stored::wave),
						Codec.INT.fieldOf("unspawned").forGetter(Stored::unspawned),
						Codec.INT.fieldOf("defenders").forGetter(Stored::defenders),
						Codec.INT.fieldOf("civilians").forGetter(Stored::civilians),
						Codec.INT.fieldOf("hold").forGetter(Stored::hold),
						Codec.BOOL.fieldOf("physical").forGetter(Stored::physical),
						Extra.CODEC.optionalFieldOf("extra", Extra.EMPTY).forGetter(Stored::extra))
				.apply(i, Stored::new));
	}

	/**
	 * A pending event for one village, with the long "at" value it was armed with.
	 */
	public record Plan(String dimension, BlockPos center, String kind, int radius, String name, long at) {
		static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.STRING.fieldOf("dimension").forGetter(Plan::dimension),
						BlockPos.CODEC.fieldOf("center").forGetter(Plan::center),
						Codec.STRING.fieldOf("kind").forGetter(Plan::kind),
						Codec.INT.fieldOf("radius").forGetter(Plan::radius),
						Codec.STRING.fieldOf("name").forGetter(Plan::name),
						Codec.LONG.fieldOf("at").forGetter(Plan::at))
				.apply(i, Plan::new));

		SettlementSite site() {
			// Kind is stored as the enum constant's name, so renaming a SettlementKind constant
			// makes valueOf throw when saved plans are read.
			return new SettlementSite(Identifier.parse(dimension), center, SettlementKind.valueOf(kind), radius, name);
		}
	}

	/** Accumulated morale, trade, renown and qi effects on one village. */
	public record Mood(String key, int morale, int trade, int renown, int qi, long qiUntil,
					   int x, int y, int z, int radius) {
		/**
		 * Every field is optional. Radius defaults to 16, the same fallback that mood() uses.
		 */
		static final Codec<Mood> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.STRING.fieldOf("key").forGetter(Mood::key),
						Codec.INT.optionalFieldOf("morale", 0).forGetter(Mood::morale),
						Codec.INT.optionalFieldOf("trade", 0).forGetter(Mood::trade),
						Codec.INT.optionalFieldOf("renown", 0).forGetter(Mood::renown),
						Codec.INT.optionalFieldOf("qi", 0).forGetter(Mood::qi),
						Codec.LONG.optionalFieldOf("qiUntil", 0L).forGetter(Mood::qiUntil),
						Codec.INT.optionalFieldOf("x", 0).forGetter(Mood::x),
						Codec.INT.optionalFieldOf("y", 0).forGetter(Mood::y),
						Codec.INT.optionalFieldOf("z", 0).forGetter(Mood::z),
						Codec.INT.optionalFieldOf("radius", 16).forGetter(Mood::radius))
				.apply(i, Mood::new));
	}

	/** A snapshot of an ended event and its outcome, with its counters and notes but no roster. */
	public record Notice(String type, String dimension, BlockPos center, String kind, int radius, String name,
						 String outcome, boolean rewarded, long expires, long seed, Extra extra) {
		static final Codec<Notice> CODEC = RecordCodecBuilder.create(i -> i.group(
						Codec.STRING.fieldOf("type").forGetter(Notice::type),
						Codec.STRING.fieldOf("dimension").forGetter(Notice::dimension),
						BlockPos.CODEC.fieldOf("center").forGetter(Notice::center),
						Codec.STRING.fieldOf("kind").forGetter(Notice::kind),
						Codec.INT.fieldOf("radius").forGetter(Notice::radius),
						Codec.STRING.fieldOf("name").forGetter(Notice::name),
						Codec.STRING.fieldOf("outcome").forGetter(Notice::outcome),
						Codec.BOOL.fieldOf("rewarded").forGetter(Notice::rewarded),
						Codec.LONG.fieldOf("expires").forGetter(Notice::expires),
						Codec.LONG.optionalFieldOf("seed", 0L).forGetter(Notice::seed),
						Extra.CODEC.optionalFieldOf("extra", Extra.EMPTY).forGetter(Notice::extra))
				.apply(i, Notice::new));

		/**
		 * The notes are copied into a HashMap so "props" can be removed without touching the live
		 * state's notes. A new notice always starts unrewarded, with an empty roster and cursor 0.
		 */
		static Notice of(EventState state, EventOutcome outcome, long expires) {
			// The "props" note is not carried into the notice.
			Map<String, String> notes = new HashMap<>(state.notes);
			notes.remove("props");
			return new Notice(state.type.toString(), state.site.dimension().toString(), state.site.center(),
					state.site.kind().name(), state.site.radius(), state.site.name(), outcome.name(), false,
					expires, state.seed, new Extra("", 0, Map.copyOf(state.counters), Map.copyOf(notes)));
		}

		SettlementSite site() {
			return new SettlementSite(Identifier.parse(dimension), center, SettlementKind.valueOf(kind), radius, name);
		}

		/** A fresh state with a new id, rebuilt from this notice's place, counters, notes and outcome. */
		public EventState state() {
			// Only the counters, notes and outcome are restored. Wave, unspawned, roster and the
			// other fields keep whatever the EventState constructor sets.
			EventState state = new EventState(UUID.randomUUID(), Identifier.parse(type), site(), seed);
			state.counters.putAll(extra.counters);
			state.notes.putAll(extra.notes);
			// Outcome is stored as an enum name, so EventOutcome.valueOf throws if it no longer
			// matches a constant.
			state.outcome = EventOutcome.valueOf(outcome);
			return state;
		}
	}

	/** A prop an event left in the world, to be taken down once its chunk is loaded. */
	public record Stranded(BlockPos pos, String block) {
		/**
		 * Block defaults to "" when absent from saved data.
		 */
		static final Codec<Stranded> CODEC = RecordCodecBuilder.create(i -> i.group(
						BlockPos.CODEC.fieldOf("pos").forGetter(Stranded::pos),
						Codec.STRING.optionalFieldOf("block", "").forGetter(Stranded::block))
				.apply(i, Stranded::new));
	}

	/**
	 * On save, active passes through stored(), which keeps only running events, and the stranded
	 * map is flattened to a list. On load, the five-argument constructor rebuilds the states and
	 * re-strands each prop. Every list is optional and defaults to empty.
	 */
	public static final Codec<SettlementEventData> CODEC = RecordCodecBuilder.create(i -> i.group(
					Stored.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(SettlementEventData::stored),
					Plan.CODEC.listOf().optionalFieldOf("plans", List.of()).forGetter(d -> List.copyOf(d.plans)),
					Notice.CODEC.listOf().optionalFieldOf("notices", List.of()).forGetter(d -> List.copyOf(d.notices)),
					Mood.CODEC.listOf().optionalFieldOf("moods", List.of()).forGetter(d -> List.copyOf(d.moods)),
					Stranded.CODEC.listOf().optionalFieldOf("stranded", List.of()).forGetter(SettlementEventData::stranded))
			.apply(i, SettlementEventData::new));

	/**
	 * Saved under "murimcraft:settlement_events". The no-argument constructor makes fresh data and
	 * CODEC loads saved data.
	 */
	public static final SavedDataType<SettlementEventData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("murimcraft", "settlement_events"),
			SettlementEventData::new,
			CODEC
	);

	/**
	 * Holds every EventState, including ended ones, but only those still running are saved.
	 */
	public final List<EventState> active = new ArrayList<>();
	final List<Plan> plans = new ArrayList<>();
	public final List<Notice> notices = new ArrayList<>();
	final List<Mood> moods = new ArrayList<>();

	/**
	 * Stranded props keyed by their chunk, so a sweep only touches loaded chunks. Insertion
	 * order lets the oldest chunk be forgotten first.
	 */
	private final Map<Long, List<Stranded>> stranded = new LinkedHashMap<>();
	/**
	 * Total props across all chunk lists. It is kept in step on every add and remove so the cap
	 * check never re-sums the map.
	 */
	private int strandedCount;
	/** Cap on remembered props; past it the oldest chunk's props are forgotten first. */
	public static final int MAX_STRANDED = 512;

	public SettlementEventData() {}

	public SettlementEventData(List<Stored> stored, List<Plan> plans, List<Notice> notices, List<Mood> moods) {
		// Entry point for data without stranded props. It delegates with an empty list.
		this(stored, plans, notices, moods, List.of());
	}

	public SettlementEventData(List<Stored> stored, List<Plan> plans, List<Notice> notices, List<Mood> moods,
							   List<Stranded> stranded) {
		// from() parses each entry, so a malformed id, identifier or kind throws here and the
		// whole load fails.
		for (var s : stored) active.add(from(s));
		this.plans.addAll(plans);
		this.notices.addAll(notices);
		this.moods.addAll(moods);
		// Going through strand applies the cap and rebuilds strandedCount. It also calls setDirty,
		// so data loaded with props starts out dirty.
		for (var s : stranded) strand(s.pos(), s.block());
	}

	/** Remember a prop for a later sweep, evicting the oldest chunks once MAX_STRANDED is reached. */
	public void strand(BlockPos pos, String block) {
		// Props are grouped by the packed chunk coordinates, which later feed hasChunk in the
		// sweep.
		long chunk = ChunkPos.pack(pos);
		// Whole chunks are dropped, oldest insertion first, until the count is under the cap. For
		// example, at 512 props with 3 in the oldest chunk, the count falls to 509 and then rises
		// to 510 with the new prop. Adding to an existing chunk does not refresh its age.
		while (strandedCount >= MAX_STRANDED && !stranded.isEmpty()) {
			Long oldest = stranded.keySet().iterator().next();
			strandedCount -= stranded.remove(oldest).size();
		}
		// immutable() keeps a reused mutable BlockPos from changing the stored position
		// afterwards.
		stranded.computeIfAbsent(chunk, c -> new ArrayList<>()).add(new Stranded(pos.immutable(), block));
		strandedCount++;
		setDirty();
	}

	/** Drop every remembered prop without taking it down. */
	public void forgetStranded() {
		stranded.clear();
		strandedCount = 0;
		setDirty();
	}

	public List<Stranded> stranded() {
		// Returns a new flat list in chunk insertion order, sized from strandedCount.
		List<Stranded> out = new ArrayList<>(strandedCount);
		for (List<Stranded> props : stranded.values()) out.addAll(props);
		return out;
	}

	/**
	 * Take down and forget the props of every loaded chunk; props in unloaded chunks are kept
	 * for later. Returns the number taken down.
	 */
	public int sweepStranded(ServerLevel level) {
		if (stranded.isEmpty()) return 0;
		int n = 0;
		Iterator<Map.Entry<Long, List<Stranded>>> it = stranded.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, List<Stranded>> e = it.next();
			// Chunks that are not loaded are skipped and stay in the map for a later sweep.
			if (!level.hasChunk(ChunkPos.getX(e.getKey()), ChunkPos.getZ(e.getKey()))) continue;
			for (Stranded s : e.getValue()) StageActors.takeDown(level, s.pos(), s.block());
			// Every prop handed to takeDown is counted, and the chunk's entry is dropped whatever
			// takeDown did.
			n += e.getValue().size();
			strandedCount -= e.getValue().size();
			// Removal goes through the iterator so the entry-set loop does not hit a
			// ConcurrentModificationException.
			it.remove();
		}
		if (n > 0) setDirty();
		return n;
	}

	public List<Mood> moods() {
		return List.copyOf(moods);
	}

	/**
	 * Linear search by key. A missing village gets a zeroed mood with radius 16 that is not
	 * stored.
	 */
	public Mood mood(String key) {
		for (Mood m : moods) if (m.key.equals(key)) return m;
		return new Mood(key, 0, 0, 0, 0, 0, 0, 0, 0, 16);
	}

	/**
	 * Morale, trade and renown are added as deltas, while qi and its expiry are replaced only when
	 * qi is positive. For example, with morale 2, qi 5 and qi expiry T, a call with morale -3 and
	 * qi 0 gives morale -1 and keeps qi 5 until T. The position and radius are refreshed from the
	 * site, and the updated mood moves to the end of the list.
	 */
	public void addMood(SettlementSite site, int morale, int trade, int renown, int qi, long qiUntil) {
		Mood cur = mood(site.key());
		int nextQi = qi > 0 ? qi : cur.qi;
		long until = qi > 0 ? qiUntil : cur.qiUntil;
		moods.removeIf(m -> m.key.equals(site.key()));
		moods.add(new Mood(site.key(), cur.morale + morale, cur.trade + trade, cur.renown + renown,
				nextQi, until, site.center().getX(), site.center().getY(), site.center().getZ(), site.radius()));
		setDirty();
	}

	/** Whether any active event is still running. */
	public boolean hasRunning() {
		for (EventState e : active) if (e.running()) return true;
		return false;
	}

	/** Arm a plan — a no-op if one already waits for this village. */
	public void plan(SettlementSite site, long at) {
		// Compares village keys by rebuilding each plan's site. The first plan armed for a village
		// wins, and a later call's time is ignored.
		for (Plan p : plans) if (p.site().key().equals(site.key())) return;
		plans.add(new Plan(site.dimension().toString(), site.center(), site.kind().name(), site.radius(),
				site.name(), at));
		setDirty();
	}

	private List<Stored> stored() {
		List<Stored> out = new ArrayList<>();
		for (EventState e : active) if (e.running()) out.add(store(e));
		return out;
	}

	/**
	 * Map.copyOf snapshots the counters and notes, so later changes to the live state do not reach
	 * the saved record.
	 */
	static Stored store(EventState e) {
		return new Stored(e.id.toString(), e.type.toString(), e.site.dimension().toString(), e.site.center(),
				e.site.kind().name(), e.site.radius(), e.site.name(), e.seed,
				e.wave, e.unspawned, e.defenders, e.civilians, e.hold, e.physical,
				new Extra(e.roster, e.cursor, Map.copyOf(e.counters), Map.copyOf(e.notes)));
	}

	/**
	 * Reverses store(): builds the site and state, then copies every field back one by one.
	 */
	static EventState from(Stored s) {
		Identifier dimension = Identifier.parse(s.dimension);
		SettlementSite site = new SettlementSite(dimension, s.center, SettlementKind.valueOf(s.kind), s.radius, s.name);
		EventState e = new EventState(UUID.fromString(s.id), Identifier.parse(s.type), site, s.seed);
		e.wave = s.wave;
		e.unspawned = s.unspawned;
		e.defenders = s.defenders;
		e.civilians = s.civilians;
		e.hold = s.hold;
		e.physical = s.physical;
		e.roster = s.extra.roster;
		e.cursor = s.extra.cursor;
		e.counters.putAll(s.extra.counters);
		e.notes.putAll(s.extra.notes);
		return e;
	}

}
