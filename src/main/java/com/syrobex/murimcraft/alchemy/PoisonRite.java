package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * A data-driven poison rite: a sequence of doses swallowed in order, followed by a sit, that opens
 * the training wall named by {@link #rung}.
 */
public record PoisonRite(
        // Which wall this rite opens: "hundred", "thousand" or "ten_thousand".
        String rung,
        // The lowest body points at which this rite can be begun.
        int from,
        // The doses, swallowed in order.
        List<Identifier> doses,
        // Ticks allowed between one dose and the next.
        int gapTicks,
        // Ticks allowed after the last dose before the sit must begin.
        int sitTicks,
        // Damage dealt when the rite fails.
        float failDamage) {

    /**
     * Beyond the field ranges, a rite must name a known rung and begin below that rung's own
     * points.
     */
    public static final Codec<PoisonRite> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("rung").forGetter(PoisonRite::rung),
            Codec.intRange(0, 300).optionalFieldOf("from", 0).forGetter(PoisonRite::from),
            Identifier.CODEC.listOf(1, 16).fieldOf("doses").forGetter(PoisonRite::doses),
            Codec.intRange(20, 24000).optionalFieldOf("gap_ticks", 600).forGetter(PoisonRite::gapTicks),
            Codec.intRange(20, 24000).optionalFieldOf("sit_ticks", 200).forGetter(PoisonRite::sitTicks),
            Codec.floatRange(0, 100).optionalFieldOf("fail_damage", 8f).forGetter(PoisonRite::failDamage))
            .apply(i, PoisonRite::new)),
            r -> points(r.rung) < 0
                    ? "unknown rung " + r.rung
                    : r.from >= points(r.rung)
                            ? "rite " + r.rung + " starts at or past its own rung" : null);

    /** The body points of the wall this rite opens. */
    public int points() { return points(rung); }

    /** The body points of a named wall, or -1 for an unknown name. */
    public static int points(String rung) {
        // These are the wall heights in body points, not the rung names' literal numbers; -1 marks
        // an unknown name for the codec check.
        return switch (rung) {
            case "hundred" -> 50;
            case "thousand" -> 100;
            case "ten_thousand" -> 200;
            default -> -1;
        };
    }
}
