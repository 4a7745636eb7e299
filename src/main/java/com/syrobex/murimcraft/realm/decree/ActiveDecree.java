/*
 * Holds one decree in force for a realm: its catalogue id, the issuer's name and id, the day it
 * was issued, its end day, a milli-tael amount and a merit count. The codec reads and writes
 * these, with the issuer fields defaulting to empty and the tael and merit fields to zero.
 */
package com.syrobex.murimcraft.realm.decree;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record ActiveDecree(String id, String issuer, String issuerId, long issued, long endsAfter, long taelsMilli, int merit) {
    public static final Codec<ActiveDecree> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(ActiveDecree::id),
            Codec.STRING.optionalFieldOf("issuer", "").forGetter(ActiveDecree::issuer),
            Codec.STRING.optionalFieldOf("issuer_id", "").forGetter(ActiveDecree::issuerId),
            Codec.LONG.fieldOf("issued").forGetter(ActiveDecree::issued),
            Codec.LONG.fieldOf("ends_after").forGetter(ActiveDecree::endsAfter),
            Codec.LONG.optionalFieldOf("taels_milli", 0L).forGetter(ActiveDecree::taelsMilli),
            Codec.INT.optionalFieldOf("merit", 0).forGetter(ActiveDecree::merit)
    ).apply(i, ActiveDecree::new));

    /** Whole days before it lapses. */
    public long daysLeft(long day) {
        // Counts by the end day, clamped at zero: with endsAfter 12 it is 2 on day 10, 0 on day 12
        // and still 0 on day 14.
        return DecreeMath.daysLeft(endsAfter, day);
    }
}
