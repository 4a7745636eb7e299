package com.syrobex.murimcraft.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.Faction;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A player's standing with each faction. It moves only by named
 * {@linkplain Faction.Deed Deeds}. Values are clamped to [-1000, 1000] and
 * zero entries are dropped.
 */
public record Standing(Map<Identifier, Integer> values) {
    public static final Standing EMPTY = new Standing(Map.of());

    public Standing {
        Map<Identifier, Integer> m = new TreeMap<>();
        values.forEach((k, v) -> {
            // Math.clamp on int arguments keeps extreme inputs inside the range; a value clamped
            // to 0 is dropped, so get() falls back to the default of 0.
            int c = Math.clamp(v, -1000, 1000);
            if (c != 0) m.put(k, c);
        });
        values = Map.copyOf(m);
    }

    public static final MapCodec<Standing> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, Codec.INT).optionalFieldOf("values", Map.of()).forGetter(Standing::values)
    ).apply(i, Standing::new));
    public static final Codec<Standing> CODEC = MAP_CODEC.codec();

    /** The standing tiers, in order. */
    public enum Tier {
        /**
         * Tier bounds are inclusive lower edges: -100 is DISTRUSTED, -99 to 99 is NEUTRAL, and 100
         * is KNOWN.
         */
        NEMESIS(-1000), HATED(-599), DISTRUSTED(-299), NEUTRAL(-99),
        KNOWN(100), RESPECTED(300), REVERED(600);

        public final int from;

        Tier(int from) { this.from = from; }

        /** The tier a standing value falls in. */
        public static Tier of(int standing) {
            Tier t = NEMESIS;
            // This relies on values() running in declaration order with ascending bounds; anything
            // below -1000 stays at NEMESIS.
            for (Tier x : values()) if (standing >= x.from) t = x;
            return t;
        }

        public String id() { return DataCodecs.name(this); }
    }

    /** How a whole faction regards a player. */
    public enum Attitude {
        HOSTILE,
        WARY,
        NEUTRAL,
        FRIENDLY;

        public String id() { return DataCodecs.name(this); }
    }

    public int get(Identifier faction) {
        return values.getOrDefault(faction, 0);
    }

    public Tier tier(Identifier faction) {
        return Tier.of(get(faction));
    }

    /** A copy with one faction's value set, clamped into the standing range. */
    public Standing with(Identifier faction, int value) {
        Map<Identifier, Integer> m = new TreeMap<>(values);
        m.put(faction, value);
        return new Standing(m);
    }

    /**
     * Fold a reported deed into standing. Every faction that defines the deed
     * (only the target, if one is given) moves by its
     * {@linkplain Faction.Deed#delta delta} up to its cap; each such change then
     * spreads to the factions it has relations with, scaled by the relation and
     * capped at 250.
     */
    public Standing apply(Map<Identifier, Faction> factions, String deed, @Nullable Identifier target) {
        Map<Identifier, Integer> direct = new TreeMap<>();
        factions.forEach((id, f) -> {
            var d = f.deeds().get(deed);
            if (d == null || (target != null && !target.equals(id))) return;
            // Only the real change is kept: from 480 with delta 50 and cap 500, the direct change
            // is +20, not +50.
            direct.put(id, step(get(id), d.delta(), d.cap()) - get(id));
        });
        Map<Identifier, Integer> next = new TreeMap<>(values);
        // Every direct change is added before any spread, so a faction hit both directly and by
        // relation gets both.
        direct.forEach((id, d) -> next.merge(id, d, Integer::sum));
        direct.forEach((id, d) -> factions.get(id).relations().forEach((other, factor) -> {
            // Relations pointing to unknown factions, or to the faction itself, are skipped so
            // that a self-relation never doubles a change.
            if (!factions.containsKey(other) || other.equals(id)) return;
            int now = next.getOrDefault(other, 0);
            // The spread works from the real direct change, not the raw delta; with d=20 and
            // factor -0.5 it gives a step of -10, capped at ±250. The cast truncates toward zero,
            // so factors that give less than 1 add nothing.
            next.put(other, step(now, (int) (d * factor), 250));
        }));
        return new Standing(next);
    }

    /**
     * One step on a value: gains lift it up to the cap but never lower a value
     * already above it; losses lower it down to the negative cap but never raise
     * a value already below it.
     */
    static int step(int value, int delta, int cap) {
        // A positive delta never lowers a value: 700 with +50 and cap 500 stays at 700.
        if (delta > 0) return Math.max(value, Math.min(value + delta, cap));
        if (delta < 0) return Math.min(value, Math.max(value + delta, -cap));
        return value;
    }

    /**
     * The player's effective faction: the Sect's faction if there is one,
     * otherwise the faction with the highest standing at RESPECTED or better.
     */
    public Optional<Identifier> affiliation(Optional<Identifier> sectFaction) {
        if (sectFaction.isPresent()) return sectFaction;
        return values.entrySet().stream()
                .filter(e -> e.getValue() >= Tier.RESPECTED.from)
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
    }

    /**
     * How this faction regards a player:
     * <ul>
     *   <li><b>HOSTILE</b> — standing HATED or worse.</li>
     *   <li><b>WARY</b> — standing DISTRUSTED, or, below RESPECTED and not affiliated
     *       with it, the faction's relation to the player's affiliation is -0.5 or less.</li>
     *   <li><b>FRIENDLY</b> — affiliated with it, or standing RESPECTED or better.</li>
     *   <li><b>NEUTRAL</b> — otherwise.</li>
     * </ul>
     */
    public Attitude attitude(Identifier faction, Map<Identifier, Faction> factions,
                             Optional<Identifier> affiliation) {
        Tier t = tier(faction);
        if (t.compareTo(Tier.HATED) <= 0) return Attitude.HOSTILE;
        boolean member = affiliation.filter(faction::equals).isPresent();
        // The DISTRUSTED check comes before the member check, so even the player's own faction is
        // only wary of them at that tier.
        if (t == Tier.DISTRUSTED) return Attitude.WARY;
        if (member || t.compareTo(Tier.RESPECTED) >= 0) return Attitude.FRIENDLY;
        Faction f = factions.get(faction);
        // Without an affiliation, or with a relation missing and taken as 0, this test never makes
        // a faction wary.
        if (f != null && affiliation.map(a -> f.relations().getOrDefault(a, 0f) <= -0.5f).orElse(false)) {
            return Attitude.WARY;
        }
        return Attitude.NEUTRAL;
    }
}
