package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Which players hold which posts in each army, saved with the world. Keyed by army name, then by
 * post id.
 */
public final class FieldOfficers extends SavedData {

	/** army name to (post id to holder); only posts with a holder appear. */
	private final Map<String, Map<String, UUID>> armies;

	/**
	 * Saved as nested maps of strings, with UUIDs written as strings. The map the codec reads is
	 * copied into mutable maps by the private constructor.
	 */
	public static final Codec<FieldOfficers> CODEC = Codec.unboundedMap(Codec.STRING,
					Codec.unboundedMap(Codec.STRING, UUIDUtil.STRING_CODEC))
			.xmap(FieldOfficers::new, o -> o.armies);

	public static final SavedDataType<FieldOfficers> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("murimcraft", "field_officers"),
			FieldOfficers::new, CODEC);

	public FieldOfficers() {
		this.armies = new HashMap<>();
	}

	private FieldOfficers(Map<String, Map<String, UUID>> saved) {
		this.armies = new HashMap<>();
		// Copies each inner map so appoint and remove can change them after loading.
		saved.forEach((army, posts) -> this.armies.put(army, new HashMap<>(posts)));
	}

	public static FieldOfficers get(MinecraftServer srv) {
		return srv.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Replace the contents of this instance with {@code loaded}'s, in place, and mark it dirty. */
	public void replaceWith(FieldOfficers loaded) {
		// Returns early when loaded is this instance, since clearing first would wipe the maps it
		// is about to copy from.
		if (loaded == this) return;
		armies.clear();
		loaded.armies.forEach((army, posts) -> armies.put(army, new HashMap<>(posts)));
		setDirty();
	}

	/** Appointments of one army, {@code postId -> player}; empty where no one has been appointed. */
	public Map<String, UUID> of(String army) {
		Map<String, UUID> m = armies.get(army);
		// Returns a copy, so changes go through appoint and mark the data dirty.
		return m == null ? Map.of() : Map.copyOf(m);
	}

	/** Who holds a post, if anyone does. */
	public Optional<UUID> holder(String army, String post) {
		Map<String, UUID> m = armies.get(army);
		return m == null ? Optional.empty() : Optional.ofNullable(m.get(post));
	}

	/** Appoint a player to a post. {@code null} vacates it. */
	public void appoint(String army, String post, UUID player) {
		if (player == null) {
			Map<String, UUID> m = armies.get(army);
			// Marks dirty only when a post was actually held. An army left with no posts is
			// dropped, so no empty inner maps are saved.
			if (m != null && m.remove(post) != null) {
				if (m.isEmpty()) armies.remove(army);
				setDirty();
			}
			return;
		}
		// Appointing the same holder again still marks the data dirty.
		armies.computeIfAbsent(army, k -> new HashMap<>()).put(post, player);
		setDirty();
	}

	/** Forget all appointments of an army. */
	public void forget(String army) {
		if (armies.remove(army) != null) setDirty();
	}
}
