/*
 * Keeps the world's vassals and each faction's uncounted war losses as saved data on the
 * overworld. Vassals are keyed by their key in insertion order. Losses count up per faction until
 * takeLosses drains them. Each mutating method calls setDirty when it changes something, which
 * lets the world save write the book out. Reads return copies or Optionals, but the Vassal objects
 * inside are shared.
 */
package com.syrobex.murimcraft.realm.vassal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Every vassal in the world — the record of who holds whom.
 */
public final class VassalBook extends SavedData {
    /**
     * Saves the vassals as a list, not a map. Loading re-keys each one by its own key, and a book
     * saved with neither field loads empty.
     */
    public static final Codec<VassalBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Vassal.CODEC.listOf().optionalFieldOf("vassals", List.of()).forGetter(b -> List.copyOf(b.vassals.values())),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("war_losses", Map.of())
                    .forGetter(b -> Map.copyOf(b.losses))
    ).apply(i, VassalBook::new));

    /**
     * A new world gets an empty book from the no-argument constructor; an existing one is decoded
     * with CODEC.
     */
    public static final SavedDataType<VassalBook> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "realm_vassals"),
                    VassalBook::new, CODEC);

    /**
     * The LinkedHashMap keeps insertion order, which of() and all() rely on.
     */
    final Map<String, Vassal> vassals = new LinkedHashMap<>();
    /** War losses per faction that have not yet been taken, keyed by loser. */
    final Map<String, Integer> losses = new LinkedHashMap<>();

    public VassalBook() {}

    /**
     * If two saved vassals share a key, the later one in the list replaces the earlier.
     */
    VassalBook(List<Vassal> vassals, Map<String, Integer> losses) {
        for (Vassal v : vassals) this.vassals.put(v.key, v);
        this.losses.putAll(losses);
    }

    /**
     * Always uses the overworld's storage, so the server has one book whatever dimension the
     * caller is in.
     */
    public static VassalBook get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Copies the list, not the vassals; changes to a returned Vassal affect the book.
     */
    public List<Vassal> all() { return List.copyOf(vassals.values()); }

    /** All of one faction's vassals, in the order they were added. */
    public List<Vassal> of(String faction) {
        // A linear scan over all vassals, keeping those whose overlord matches exactly.
        List<Vassal> out = new ArrayList<>();
        for (Vassal v : vassals.values()) {
            if (v.overlord.equals(faction)) out.add(v);
        }
        return out;
    }

    public Optional<Vassal> get(String key) {
        return Optional.ofNullable(vassals.get(key));
    }

    public boolean has(String key) {
        return vassals.containsKey(key);
    }

    // ─── mutation ──────────────────────────────────────────────────────────

    void add(Vassal v) {
        // Replaces any vassal already under the same key.
        vassals.put(v.key, v);
        this.setDirty();
    }

    /** Removes a vassal, returning it if it was present. */
    public Optional<Vassal> remove(String key) {
        // Marks dirty only when something was actually removed.
        Vassal v = vassals.remove(key);
        if (v != null) this.setDirty();
        return Optional.ofNullable(v);
    }

    void lost(String faction) {
        // Adds one per call. Two losses for the same faction store 2.
        losses.merge(faction, 1, Integer::sum);
        this.setDirty();
    }

    /** Losses a faction still owes, then forgets them. */
    int takeLosses(String faction) {
        // Removing the entry drains it, so a second call returns 0 and leaves the book clean.
        Integer n = losses.remove(faction);
        if (n != null) this.setDirty();
        return n == null ? 0 : n;
    }

    /**
     * Marks dirty even when the book was already empty.
     */
    public void clear() {
        vassals.clear();
        losses.clear();
        this.setDirty();
    }
}
