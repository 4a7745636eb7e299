package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/**
 * A player's collected arts, the one currently active, and the hotbar layout remembered
 * for each art.
 *
 * Immutable: the constructor drops duplicate arts, caps the list at {@link #MAX_ARTS} and
 * discards empty loadouts.
 */
public record ArtLoadouts(
        Optional<Identifier> activeArt,
        List<Identifier> arts,
        Map<Identifier, Map<Integer, Identifier>> loadouts
) {

    /** Upper bound on collected arts. */
    public static final int MAX_ARTS = 256;

    public static final ArtLoadouts EMPTY =
            new ArtLoadouts(Optional.empty(), List.of(), Map.of());

    public ArtLoadouts {
        // distinct() keeps the first occurrence, so the order of collection survives and the cap
        // drops the latest arts beyond 256.
        arts     = List.copyOf(arts.stream().distinct().limit(MAX_ARTS).toList());

        Map<Identifier, Map<Integer, Identifier>> l = new TreeMap<>();
        // Empty loadouts are dropped here, so a stored empty hotbar reads back as "none stored"
        // through loadout() and containsKey.
        loadouts.forEach((k, v) -> { if (!v.isEmpty()) l.put(k, Map.copyOf(new TreeMap<>(v))); });
        // Sorting through TreeMap before Map.copyOf gives a stable content; the resulting
        // immutable maps reject null keys and values.
        loadouts = Map.copyOf(l);
    }

    /**
     * Hotbar slot indices are stored as string keys; anything that is not a number in 0..5
     * is rejected.
     */
    private static final Codec<Integer> SLOT = Codec.STRING.comapFlatMap(s -> {
        try {
            int i = Integer.parseInt(s);
            return i >= 0 && i < 6
                    ? DataResult.success(i)
                    : DataResult.error(() -> "slot out of range: " + s);
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "slot must be a number: " + s);
        }
    }, String::valueOf);

    /**
     * All three fields are optional, so an empty object decodes to the same content as EMPTY.
     */
    public static final MapCodec<ArtLoadouts> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("active_art").forGetter(ArtLoadouts::activeArt),
            Identifier.CODEC.listOf().optionalFieldOf("arts", List.of()).forGetter(ArtLoadouts::arts),
            Codec.unboundedMap(Identifier.CODEC, Codec.unboundedMap(SLOT, Identifier.CODEC))
                    .optionalFieldOf("loadouts", Map.of()).forGetter(ArtLoadouts::loadouts)
    ).apply(i, ArtLoadouts::new));

    public static final Codec<ArtLoadouts> CODEC = MAP_CODEC.codec();

    /** Whether this art has been collected. */
    public boolean has(Identifier art) { return arts.contains(art); }

    public boolean active(Identifier art) { return activeArt.filter(art::equals).isPresent(); }

    // ── Collection ───────────────────────────────────────────────────────────────

    /**
     * Adds an art to the collection. {@code main} is false for minor arts.
     */
    public ArtLoadouts collect(Identifier art, boolean main) {
        // Collecting an art already held returns this unchanged, so the active art is never
        // altered by a repeat.
        if (has(art)) return this;
        List<Identifier> a = new ArrayList<>(arts); a.add(art);
        // The first main art collected becomes the active one; a minor art never does.
        return new ArtLoadouts(activeArt.isPresent() || !main ? activeArt : Optional.of(art),
                a, loadouts);
    }

    /** Makes the given art the active one. */
    public ArtLoadouts withActive(Identifier art) {
        return new ArtLoadouts(Optional.of(art), arts, loadouts);
    }

    /** The loadout stored for this art, empty if none is stored. */
    public Map<Integer, Identifier> loadout(Identifier art) {
        return loadouts.getOrDefault(art, Map.of());
    }

    // ── Switching ────────────────────────────────────────────────────────────────

    /**
     * Result of a switch: the new state and the slots to restore.
     *
     * `live` is the current hotbar; it is stored under the art that was active. The returned
     * `slots` are the loadout stored for the new art, or empty if it has none.
     */
    public record Switch(ArtLoadouts state, Map<Integer, Identifier> slots) {}

    public Switch switchTo(Identifier art, Map<Integer, Identifier> live) {
        Map<Identifier, Map<Integer, Identifier>> l = new LinkedHashMap<>(loadouts);

        // The live hotbar is stored even when empty; the constructor then drops it, leaving the
        // old art with no loadout.
        activeArt.ifPresent(old -> l.put(old, live));

        // The new art's loadout is removed from the map, so after switching the active art never
        // has a stored entry; it is written back on the next switch away.
        Map<Integer, Identifier> restored = l.remove(art);
        List<Identifier> a = new ArrayList<>(arts);
        // Switching to an uncollected art collects it too, appended at the end.
        if (!a.contains(art)) a.add(art);

        return new Switch(new ArtLoadouts(Optional.of(art), a, l),
                restored == null ? Map.of() : restored);
    }
}
