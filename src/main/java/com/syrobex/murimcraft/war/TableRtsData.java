package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The world's joint RTS state — one queue and the squad bindings, shared by every seated player.
 *
 * Like the war it is one world-scale fact rather than a per-player one, so it lives on the Overworld; it is saved
 * under its own {@code table_rts} id, apart from {@link WarState}.
 *
 * What is stored here is <em>intent</em>: the queue and which units answer to which hotkey.
 */
public final class TableRtsData extends SavedData {

	/** How many hotkey groups the table offers. */
	public static final int GROUPS = 9;
	/** How many unit ids a group holds. */
	public static final int GROUP_UNITS = 12;

	/**
	 * Absent fields load as empty maps, so a file that holds only some of queues, follows or
	 * groups still decodes.
	 */
	public static final Codec<TableRtsData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.unboundedMap(Codec.STRING, TableQueue.Step.CODEC.listOf())
					.optionalFieldOf("queues", Map.of())
					.forGetter(d -> d.queue.queuesView()),
			Codec.unboundedMap(Codec.STRING, TableQueue.Step.CODEC)
					.optionalFieldOf("follows", Map.of())
					.forGetter(d -> d.queue.followsView()),
			Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING.listOf().listOf())
					.optionalFieldOf("groups", Map.of())
					.forGetter(d -> d.groups)
	).apply(i, (queues, follows, saved) -> new TableRtsData(queues, follows, saved)));

	public static final SavedDataType<TableRtsData> TYPE =
			new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "table_rts"),
					TableRtsData::new, CODEC);

	private final TableQueue queue = new TableQueue();
	/** Per player, then per hotkey, the unit ids bound to it. */
	private final Map<UUID, List<List<String>>> groups = new HashMap<>();

	public TableRtsData() {
	}

	/**
	 * Used only by the codec; the public no-arg constructor is the supplier for a world with
	 * nothing saved yet.
	 */
	private TableRtsData(Map<String, List<TableQueue.Step>> queues, Map<String, TableQueue.Step> follows,
			Map<UUID, List<List<String>>> saved) {
		this.queue.load(queues, follows);
		// Re-seat each saved binding through the same cleaner used for live edits, so a hand-edited file cannot
		// smuggle in an oversized group or more than GROUPS of them.
		saved.forEach((player, g) -> this.groups.put(player, clean(g)));
	}

	/**
	 * Always read from the Overworld's storage, so every dimension sees the same queue and
	 * bindings.
	 */
	public static TableRtsData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public TableQueue queue() {
		return queue;
	}

	/** Every hotkey this player has bound, in order — nine empty ones on first use. */
	public List<List<String>> groups(UUID player) {
		List<List<String>> g = groups.get(player);
		// A player with no entry gets nine empty rows that are not stored, so reading never
		// creates a binding.
		return g == null ? clean(List.of()) : g;
	}

	/** Bind {@code units} to hotkey {@code n} (1..{@link #GROUPS}); an empty list unbinds it. */
	public void setGroup(UUID player, int n, List<String> units) {
		if (n < 1 || n > GROUPS) {
			return;
		}
		// Copied because the stored rows are immutable; set on them would throw.
		List<List<String>> g = new ArrayList<>(groups(player));
		// Blank ids are dropped and repeats collapse to their first occurrence before the cap, so
		// twelve distinct ids survive even when the input has duplicates.
		g.set(n - 1, units.stream().filter(u -> !u.isBlank()).distinct().limit(GROUP_UNITS).toList());
		// A player whose every row is empty is removed entirely, keeping the saved map free of
		// all-empty entries.
		if (g.stream().allMatch(List::isEmpty)) {
			groups.remove(player);
		} else {
			groups.put(player, List.copyOf(g));
		}
		setDirty();
	}

	/** Pad or cut to exactly {@link #GROUPS} rows and bound each row's length. */
	private static List<List<String>> clean(List<List<String>> g) {
		List<List<String>> out = new ArrayList<>();
		for (int i = 0; i < GROUPS; i++) {
			List<String> one = i < g.size() ? g.get(i) : List.of();
			// Overlong rows keep their first GROUP_UNITS ids; clean does not drop blanks or
			// duplicates the way setGroup does.
			out.add(List.copyOf(one.size() > GROUP_UNITS ? one.subList(0, GROUP_UNITS) : one));
		}
		return List.copyOf(out);
	}

	/** Overwrite this state with the contents of another loaded instance. */
	public void replaceWith(TableRtsData loaded) {
		// Without this guard, groups.clear() would empty the source map before putAll copies it.
		if (loaded == this) {
			return;
		}
		// The loaded queue's views are handed straight to load, so this relies on load copying
		// them.
		queue.load(loaded.queue.queuesView(), loaded.queue.followsView());
		groups.clear();
		groups.putAll(loaded.groups);
		setDirty();
	}

	/** Drop every queue and group. */
	public void reset() {
		queue.load(Map.of(), Map.of());
		groups.clear();
		setDirty();
	}
}
