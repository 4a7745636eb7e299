package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The illness a patient carries. Empty illness means healthy.
 *
 * @param illness      illness id ("" = healthy)
 * @param severity     0-5
 * @param vitality     current vitality (0-1000)
 * @param vitalityMax  vitality cap (0-1000)
 * @param failures     failures recorded against this case
 */
public record Sickness(
        String illness,
        int severity,
        int vitality,
        int vitalityMax,
        int failures) {

    /**
     * The healthy value. Severity, vitality and counts are zeroed, so ready() is false.
     */
    public static final Sickness NONE = new Sickness("", 0, 0, 0, 0);

    public boolean sick() {
        // A null illness, which the codec cannot produce, also counts as healthy.
        return illness != null && !illness.isEmpty();
    }

    /** Sick, with a positive vitality that has reached its cap. */
    public boolean ready() {
        // Requiring vitality > 0 keeps a 0/0 case from counting as ready.
        return sick() && vitality > 0 && vitality >= vitalityMax;
    }

    public Sickness withVitality(int newVitality) {
        // Clamped only at 0 from below and not at vitalityMax, so callers must cap it themselves.
        // The codec rejects values above 1000.
        return new Sickness(illness, severity, Math.max(0, newVitality), vitalityMax, failures);
    }

    /**
     * Every field is optional with a default, so an empty map decodes to NONE. Out-of-range values
     * fail to decode.
     */
    public static final MapCodec<Sickness> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("illness", "").forGetter(Sickness::illness),
            Codec.intRange(0, 5).optionalFieldOf("severity", 0).forGetter(Sickness::severity),
            Codec.intRange(0, 1000).optionalFieldOf("vitality", 0).forGetter(Sickness::vitality),
            Codec.intRange(0, 1000).optionalFieldOf("vitality_max", 0).forGetter(Sickness::vitalityMax),
            Codec.intRange(0, 10000).optionalFieldOf("failures", 0).forGetter(Sickness::failures))
            .apply(i, Sickness::new));
    public static final Codec<Sickness> CODEC = MAP_CODEC.codec();
}
