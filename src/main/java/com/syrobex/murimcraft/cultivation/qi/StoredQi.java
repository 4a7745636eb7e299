package com.syrobex.murimcraft.cultivation.qi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The stored qi reserve of a body: the unrefined lots it holds, the turbulence they stir, the body's
 * own internal type, a slow conversion in progress, the focused lot and the per-realm counters.
 *
 * @param lots the lots held, at most one per type
 * @param updated the game time the lots were last aged to
 * @param turbulence the turbulence band, 0 to 100
 * @param internal the internal type the body was last tuned to; empty until a method writes it
 * @param conversion a slow conversion in progress
 * @param focus the lot that refining draws first (or that is expelled)
 * @param expelling whether the focused lot is being expelled instead of refined
 * @param counters per-realm counters, keyed {@code "<realm>|<key>"}
 * @param struckAt the game time of the last struck grant; 0 = never
 */
public record StoredQi(
        List<Lot> lots,
        long updated,
        float turbulence,
        Optional<Identifier> internal,
        Optional<Conversion> conversion,
        Optional<Identifier> focus,
        boolean expelling,
        Map<String, Float> counters,
        long struckAt
) {
    /** Where a lot came from. */
    public enum Origin {
        PILL, CORE, KILL, AMBIENT, SIGNATURE;
        public static final Codec<Origin> CODEC = DataCodecs.enumCodec(Origin.class);

        /** The lowercase name the ageing rules key on. */
        public String key() {
            return DataCodecs.name(this);
        }
    }

    /** One portion of stored qi of a single type. */
    public record Lot(Identifier type, float years, float impurity, long since, Origin origin) {
        public static final Codec<Lot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("type").forGetter(Lot::type),
                Codec.FLOAT.fieldOf("years").forGetter(Lot::years),
                Codec.FLOAT.optionalFieldOf("impurity", 0f).forGetter(Lot::impurity),
                Codec.LONG.optionalFieldOf("since", 0L).forGetter(Lot::since),
                Origin.CODEC.optionalFieldOf("origin", Origin.PILL).forGetter(Lot::origin)
        ).apply(i, Lot::new));

        public Lot {
            // Lots from data or arithmetic are kept in range here: negative years become 0 and an
            // impurity of 1.4 becomes 1.
            years = Math.max(0f, years);
            impurity = Math.clamp(impurity, 0f, 1f);
        }

        public Lot withYears(float y) {
            return new Lot(type, y, impurity, since, origin);
        }

        /** Whether the lot was taken from the dead; such a lot sours into resentful qi as it ages. */
        public boolean killBorn() {
            return origin == Origin.KILL;
        }

        /** Whether the lot came from a beast core. */
        public boolean core() {
            return origin == Origin.CORE;
        }
    }

    /** A slow conversion of the inner qi from one type: {@code left} of {@code total} still to work off. */
    public record Conversion(Identifier from, float left, float total) {
        public static final Codec<Conversion> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("from").forGetter(Conversion::from),
                Codec.FLOAT.fieldOf("left").forGetter(Conversion::left),
                Codec.FLOAT.fieldOf("total").forGetter(Conversion::total)
        ).apply(i, Conversion::new));

        /** The share already worked off, 0 to 1; a conversion of nothing is done. */
        public float progress() {
            // Left 3 of a total of 12 gives 0.75; a left above the total clamps to 0.
            return total <= 0f ? 1f : Math.clamp(1f - left / total, 0f, 1f);
        }
    }

    /**
     * Stamps of 0 here match the codec defaults, where a struckAt of 0 means never.
     */
    public static final StoredQi EMPTY = new StoredQi(List.of(), 0L, 0f, Optional.empty(), Optional.empty(),
            Optional.empty(), false, Map.of(), 0L);

    public StoredQi {
        // Lots worn down to nothing are dropped, so an emptied lot never lingers.
        lots = lots.stream().filter(l -> l.years() > 1e-6f).toList();
        // A turbulence of 130 is stored as 100.
        turbulence = Math.clamp(turbulence, 0f, 100f);
        // The counters are copied, so later changes to the caller's map do not reach this record.
        counters = Map.copyOf(counters);
    }

    public static final MapCodec<StoredQi> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Lot.CODEC.listOf().optionalFieldOf("lots", List.of()).forGetter(StoredQi::lots),
            Codec.LONG.optionalFieldOf("updated", 0L).forGetter(StoredQi::updated),
            Codec.FLOAT.optionalFieldOf("turbulence", 0f).forGetter(StoredQi::turbulence),
            Identifier.CODEC.optionalFieldOf("internal").forGetter(StoredQi::internal),
            Conversion.CODEC.optionalFieldOf("conversion").forGetter(StoredQi::conversion),
            Identifier.CODEC.optionalFieldOf("focus").forGetter(StoredQi::focus),
            Codec.BOOL.optionalFieldOf("expelling", false).forGetter(StoredQi::expelling),
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("counters", Map.of())
                    .forGetter(StoredQi::counters),
            Codec.LONG.optionalFieldOf("struck_at", 0L).forGetter(StoredQi::struckAt)
    ).apply(i, StoredQi::new));
    public static final Codec<StoredQi> CODEC = MAP_CODEC.codec();

    /** The years held over all lots. */
    public float total() {
        float t = 0f;
        for (Lot l : lots) t += l.years();
        return t;
    }

    /** Nothing to age, clash or calm, and no conversion running. */
    public boolean idle() {
        // Counters, focus and internal type are ignored, so a body holding only counters counts as
        // idle.
        return lots.isEmpty() && turbulence <= 0f && conversion.isEmpty();
    }

    /** The lot of this type, if held. */
    public Optional<Lot> lot(Identifier type) {
        // Returns the first lot of the type in list order.
        return lots.stream().filter(l -> l.type().equals(type)).findFirst();
    }

    public StoredQi withLots(List<Lot> next, long now) {
        // Only withLots moves the updated stamp; every other copy keeps it.
        return new StoredQi(next, now, turbulence, internal, conversion, focus, expelling, counters, struckAt);
    }

    public StoredQi withTurbulence(float t) {
        return new StoredQi(lots, updated, t, internal, conversion, focus, expelling, counters, struckAt);
    }

    public StoredQi withInternal(Optional<Identifier> type) {
        return new StoredQi(lots, updated, turbulence, type, conversion, focus, expelling, counters, struckAt);
    }

    public StoredQi withConversion(Optional<Conversion> c) {
        return new StoredQi(lots, updated, turbulence, internal, c, focus, expelling, counters, struckAt);
    }

    public StoredQi withFocus(Optional<Identifier> f, boolean expel) {
        return new StoredQi(lots, updated, turbulence, internal, conversion, f, expel, counters, struckAt);
    }

    public StoredQi withStruckAt(long at) {
        return new StoredQi(lots, updated, turbulence, internal, conversion, focus, expelling, counters, at);
    }

    private static String key(int realm, String key) {
        // Realm 3 with key "tea" gives "3|tea".
        return realm + "|" + key;
    }

    /** A realm's counter; 0 when never counted. */
    public float counter(int realm, String key) {
        return counters.getOrDefault(key(realm, key), 0f);
    }

    public StoredQi addCounter(int realm, String key, float amount) {
        Map<String, Float> next = new HashMap<>(counters);
        // The amount is added to any existing value; a first add stores the amount itself.
        next.merge(key(realm, key), amount, Float::sum);
        return new StoredQi(lots, updated, turbulence, internal, conversion, focus, expelling, next, struckAt);
    }

    /** Drops a realm's counters whose key starts with {@code prefix}. */
    public StoredQi clearCounters(int realm, String prefix) {
        Map<String, Float> next = new HashMap<>(counters);
        // The realm and its separator lead the prefix: realm 3 with prefix "poison" drops
        // "3|poison_taken" but not "13|poison_taken".
        next.keySet().removeIf(k -> k.startsWith(key(realm, prefix)));
        return new StoredQi(lots, updated, turbulence, internal, conversion, focus, expelling, next, struckAt);
    }

    /** The reserve after a death: {@code wipe} clears it, otherwise it is kept. */
    public StoredQi afterDeath(boolean wipe) {
        // A wipe drops everything, including the internal type, the counters and the struck stamp.
        return wipe ? EMPTY : this;
    }
}
