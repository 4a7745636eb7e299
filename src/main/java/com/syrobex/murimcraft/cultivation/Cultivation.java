package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.Progression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/**
 * A character's cultivation: realm, qi pools, sect, technique mastery, learned techniques,
 * hotbar slots and deviation timer. Immutable; every change returns a new instance.
 *
 * @param realm      cultivation realm index, clamped to 0-9.
 * @param qi         current qi, clamped between 0 and {@code innerQi}.
 * @param innerQi    the qi capacity, never negative.
 * @param sect       the sect being followed, if any.
 * @param mastery    per-move proficiency, 0-1, keyed through {@link ArtManuals#moveKey}.
 * @param learned    techniques the character has learned, distinct and sorted.
 * @param slots      the six-slot technique hotbar: slot (0-5) -> technique id.
 * @param deviationUntil tick until which a training deviation lasts.
 * @param dataVersion version of the saved data, {@link #CURRENT_VERSION} when absent.
 */
public record Cultivation(int dataVersion, int realm, float innerQi, float qi,
                          Optional<Identifier> sect,
                          Map<Identifier, Float> mastery,
                          List<Identifier> learned,
                          Map<Integer, Identifier> slots,
                          long deviationUntil) {

    /** The data version this class writes. */
    public static final int CURRENT_VERSION = 1;

    /** Number of technique hotbar slots. */
    public static final int SLOTS = 6;

    /** Blank cultivation: realm 0, no qi, nothing known. */
    public static final Cultivation EMPTY = new Cultivation(
            CURRENT_VERSION, 0, 0F, 0F, Optional.empty(), Map.of(), List.of(), Map.of(), 0L);

    /**
     * The order matters: innerQi is cleaned before qi is clamped to it, so qi never exceeds the
     * capacity.
     */
    public Cultivation {
        realm = Math.clamp(realm, 0, 9);
        innerQi = Math.max(0F, finite(innerQi));
        qi = Math.clamp(finite(qi), 0F, innerQi);
        // Mastery is copied into a sorted mutable map first because replaceAll cannot run on an
        // immutable input map.
        mastery = sorted(mastery);
        mastery.replaceAll((k, v) -> Math.clamp(finite(v), 0F, 1F));
        mastery = Map.copyOf(mastery);
        // learned is kept distinct and sorted here, so learn can append without its own duplicate
        // check.
        learned = learned.stream().distinct().sorted().toList();
        slots = Map.copyOf(sorted(slots));
        // Every slot key must lie within the hotbar.
        for (int slot : slots.keySet()) {
            // Slots out of range throw instead of being clamped, so withSlot and withSlots fail on
            // a bad index.
            if (slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("slot " + slot + " out of 0..5");
        }
    }

    /**
     * Map keys in saved data are strings, so slot numbers are written as text and read back with a
     * range check.
     */
    private static final Codec<Integer> SLOT = Codec.STRING.comapFlatMap(s -> {
        try {
            int i = Integer.parseInt(s);
            return i >= 0 && i < SLOTS ? DataResult.success(i)
                    : DataResult.error(() -> "slot out of range: " + s);
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "slot must be a number: " + s);
        }
    }, String::valueOf);

    /** A missing data_version reads as {@link #CURRENT_VERSION}. */
    public static final MapCodec<Cultivation> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("data_version")
                    .xmap(v -> v.orElse(CURRENT_VERSION), Optional::of)
                    .forGetter(Cultivation::dataVersion),
            Codec.intRange(0, 9).optionalFieldOf("realm", 0).forGetter(Cultivation::realm),
            Codec.FLOAT.optionalFieldOf("inner_qi", 0F).forGetter(Cultivation::innerQi),
            Codec.FLOAT.optionalFieldOf("qi", 0F).forGetter(Cultivation::qi),
            Identifier.CODEC.optionalFieldOf("sect").forGetter(Cultivation::sect),
            Codec.unboundedMap(Identifier.CODEC, Codec.FLOAT).optionalFieldOf("mastery", Map.of())
                    .forGetter(Cultivation::mastery),
            Identifier.CODEC.listOf().optionalFieldOf("learned", List.of()).forGetter(Cultivation::learned),
            Codec.unboundedMap(SLOT, Identifier.CODEC).optionalFieldOf("slots", Map.of())
                    .forGetter(Cultivation::slots),
            Codec.LONG.optionalFieldOf("deviation_until", 0L).forGetter(Cultivation::deviationUntil))
            .apply(i, Cultivation::new));
    public static final Codec<Cultivation> CODEC = MAP_CODEC.codec();

    /** Per-move mastery, keyed through {@link ArtManuals#moveKey} — untrained is 0. */
    public float mastery(Identifier technique) {
        // Mastery is looked up by the move key, not the raw technique id, so techniques sharing a
        // move key share mastery.
        return mastery.getOrDefault(ArtManuals.moveKey(technique), 0F);
    }

    /** Whether the technique is in the learned list. */
    public boolean knows(Identifier technique) {
        return learned.contains(technique);
    }

    public boolean deviating(long worldTime) {
        return deviationUntil > worldTime;
    }

    // ---------- pure transforms ----------

    public Cultivation withRealm(int newRealm) {
        return new Cultivation(dataVersion, newRealm, innerQi, qi, sect, mastery, learned, slots, deviationUntil);
    }

    public Cultivation withInnerQi(float newInnerQi) {
        return new Cultivation(dataVersion, realm, newInnerQi, qi, sect, mastery, learned, slots, deviationUntil);
    }

    public Cultivation withQi(float newQi) {
        return new Cultivation(dataVersion, realm, innerQi, newQi, sect, mastery, learned, slots, deviationUntil);
    }

    public Cultivation withSect(Optional<Identifier> newSect) {
        return new Cultivation(dataVersion, realm, innerQi, qi, newSect, mastery, learned, slots, deviationUntil);
    }

    /** Adds a technique to the learned list; a technique already known stays listed once. */
    public Cultivation learn(Identifier technique) {
        List<Identifier> l = new ArrayList<>(learned);
        l.add(technique);
        return new Cultivation(dataVersion, realm, innerQi, qi, sect, mastery, l, slots, deviationUntil);
    }

    public Cultivation withMastery(Identifier technique, float value) {
        return new Cultivation(dataVersion, realm, innerQi, qi, sect, put(mastery, ArtManuals.moveKey(technique), value), learned, slots, deviationUntil);
    }

    public Cultivation withSlot(int slot, Identifier technique) {
        Map<Integer, Identifier> s = new TreeMap<>(slots);
        // Placing a technique first removes it from any other slot, so it sits in only one slot at
        // a time.
        if (technique != null) s.values().removeIf(technique::equals); // a technique sits in one place
        // A null technique clears the slot.
        if (technique == null) s.remove(slot);
        else s.put(slot, technique);
        return new Cultivation(dataVersion, realm, innerQi, qi, sect, mastery, learned, s, deviationUntil);
    }

    /** Replaces the whole hotbar at once. */
    public Cultivation withSlots(Map<Integer, Identifier> slots) {
        return new Cultivation(dataVersion, realm, innerQi, qi, sect, mastery, learned, slots, deviationUntil);
    }

    /** Removes the techniques from the learned list and the hotbar, and drops the given mastery keys. */
    public Cultivation forget(Collection<Identifier> techniques, Collection<Identifier> keys) {
        List<Identifier> l = new ArrayList<>(learned);
        // forget clears mastery only for the given keys, not for the techniques, so the caller
        // passes the move keys separately.
        l.removeAll(techniques);
        Map<Integer, Identifier> s = new TreeMap<>(slots);
        s.values().removeIf(techniques::contains);
        Map<Identifier, Float> m = new TreeMap<>(mastery);
        m.keySet().removeAll(keys);
        return new Cultivation(dataVersion, realm, innerQi, qi, sect, m, l, s, deviationUntil);
    }

    public Cultivation withDeviationUntil(long worldTime) {
        return new Cultivation(dataVersion, realm, innerQi, qi, sect, mastery, learned, slots, worldTime);
    }

    /** Wipes everything if the preset says so; otherwise only clears the deviation. */
    public Cultivation afterDeath(Progression.FailurePreset preset, long now) {
        // A wipe also resets dataVersion to CURRENT_VERSION, since EMPTY carries that version.
        if (preset.wipeOnDeath()) return EMPTY;
        return withDeviationUntil(0L);
    }

    private static <K extends Comparable<K>, V> Map<K, V> sorted(Map<K, V> map) {
        return new TreeMap<>(map);
    }

    private static <K extends Comparable<K>, V> Map<K, V> put(Map<K, V> map, K key, V value) {
        Map<K, V> m = new TreeMap<>(map);
        m.put(key, value);
        return m;
    }

    private static float finite(float v) {
        return Float.isFinite(v) ? v : 0F;
    }
}
