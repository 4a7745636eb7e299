package com.syrobex.murimcraft.data;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * What a work leaves in the world: the shape of its trace, its size, and how long it lasts.
 */
public record Aftermath(
        Trace trace,
        float width,
        float depth,
        float length,
        float radius,
        // how often a block takes the trace, per block
        float chance,
        Permanence permanence,
        // a finisher's trace changes blocks even when the mode is a decal
        boolean finisherPermanent) {

    /** What shape the trace takes. */
    public enum Trace {
        TRENCH, // a gouge cut along the line
        CRATER, // a pit in the ground
        CUT_PLANE, // a plane carved through the rock
        CUT_LINES, // forked lines
        NEEDLE_HOLES, // holes punched into stone
        DUST_RING, // a thin bare ring
        PETALS, // petals blowing off
        SCORCH, // burnt ground about the point
        FROST, // rime about the point
        IMPRINT, // an imprint in the earth
        CRACKS, // cracks through the stone about the point
        CREST // a raised crest
    }

    public enum Mode {
        DECAL,
        RESTORE,
        PERMANENT
    }

    /**
     * How long the trace lasts. Decal and restore last their number of seconds; permanent takes no
     * number.
     */
    public record Permanence(Mode mode, int seconds) {
        static final Codec<Permanence> CODEC =
                DataCodecs.strict(RecordCodecBuilder.<Permanence>mapCodec(i -> i.group(
                        DataCodecs.enumCodec(Mode.class).fieldOf("mode").forGetter(Permanence::mode),
                        Codec.intRange(0, 86400).optionalFieldOf("seconds", 0).forGetter(Permanence::seconds)
                ).apply(i, Permanence::new)), p ->
                        (p.mode == Mode.PERMANENT) == (p.seconds == 0) ? null :
                        "decal and restore need seconds > 0, permanent takes none");
    }

    public static final Codec<Aftermath> DIRECT_CODEC = DataCodecs.strict(RecordCodecBuilder.<Aftermath>mapCodec(i -> i.group(
            DataCodecs.enumCodec(Trace.class).fieldOf("trace").forGetter(Aftermath::trace),
            DataCodecs.NON_NEGATIVE.optionalFieldOf("width", 0f).forGetter(Aftermath::width),
            DataCodecs.NON_NEGATIVE.optionalFieldOf("depth", 0f).forGetter(Aftermath::depth),
            DataCodecs.NON_NEGATIVE.optionalFieldOf("length", 0f).forGetter(Aftermath::length),
            DataCodecs.NON_NEGATIVE.optionalFieldOf("radius", 0f).forGetter(Aftermath::radius),
            DataCodecs.UNIT.optionalFieldOf("chance", 1f).forGetter(Aftermath::chance),
            Permanence.CODEC.fieldOf("permanence").forGetter(Aftermath::permanence),
            Codec.BOOL.optionalFieldOf("finisher_permanent", false).forGetter(Aftermath::finisherPermanent)
    ).apply(i, Aftermath::new)));

    /**
     * Tiers are read through the direct codec, with dropInheritedSeconds applied while merging
     * each tier onto the one it inherits from.
     */
    public static final Codec<Tiered<Aftermath>> CODEC =
            Tiered.codec(DIRECT_CODEC, Aftermath::dropInheritedSeconds);

    /** A tier that switches to permanent without seconds does not inherit the seconds it replaced. */
    static void dropInheritedSeconds(JsonObject merged, JsonObject delta) {
        // Runs when a tier's delta is merged onto its parent; without it a tier turning restore
        // into permanent would keep the parent's seconds and fail the permanence check.
        if (delta.get("permanence") instanceof JsonObject p
                && !p.has("seconds") && p.get("mode") != null && p.get("mode").isJsonPrimitive()
                && DataCodecs.name(Mode.PERMANENT).equals(p.get("mode").getAsString())
                && merged.get("permanence") instanceof JsonObject m) {
            // Only the merged copy loses seconds, and only when the delta names permanent as a
            // plain string and gives no seconds of its own.
            m.remove("seconds");
        }
    }

    /** Whether this trace changes blocks rather than only showing a decal. */
    public boolean changesBlocks(boolean finisher) {
        // Restore and permanent always change blocks; a decal changes them only for a finisher
        // whose trace sets finisher_permanent.
        return permanence.mode != Mode.DECAL || (finisher && finisherPermanent);
    }
}
