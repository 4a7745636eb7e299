/*
 * Decodes how a move feels: the tick lengths of its four phases, shake and field-of-view change
 * while it is active, and optional reactions when it hits or hits perfectly. Each reaction can add
 * hitstop, shake, a field-of-view punch and an impact frame. DIRECT_CODEC reads one feel, and
 * CODEC wraps it with Tiered.codec.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

public record Feel(Timeline timeline, float activeShake, float activeFov,
                   Optional<Reaction> onHit, Optional<Reaction> onPerfect) {

    /** The phase lengths of a move, in ticks. */
    public record Timeline(int windup, int active, int impact, int afterglow) {
        /**
         * active must be 1 to 1200, so every move has at least one active tick; the other three
         * phases use the shared ticks codec.
         */
        static final Codec<Timeline> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.TICKS.fieldOf("windup").forGetter(Timeline::windup),
                Codec.intRange(1, 1200).fieldOf("active").forGetter(Timeline::active),
                DataCodecs.TICKS.fieldOf("impact").forGetter(Timeline::impact),
                DataCodecs.TICKS.fieldOf("afterglow").forGetter(Timeline::afterglow)
        ).apply(i, Timeline::new)));

        /**
         * Sums the four phases; windup 5, active 3, impact 2 and afterglow 10 make 20 ticks.
         */
        public int total() {
            return windup + active + impact + afterglow;
        }
    }

    public enum ImpactMode { INK_PAPER, SILHOUETTE_WHITE }

    /** An impact frame: its mode, how often it flips, and its ink and paper colours. */
    public record ImpactFrame(ImpactMode mode, int flips, int ink, int paper) {
        /**
         * flips must be 1 to 3; ink and paper are both required colours.
         */
        static final Codec<ImpactFrame> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.enumCodec(ImpactMode.class).fieldOf("mode").forGetter(ImpactFrame::mode),
                Codec.intRange(1, 3).fieldOf("flips").forGetter(ImpactFrame::flips),
                DataCodecs.COLOR.fieldOf("ink").forGetter(ImpactFrame::ink),
                DataCodecs.COLOR.fieldOf("paper").forGetter(ImpactFrame::paper)
        ).apply(i, ImpactFrame::new)));
    }

    public record Reaction(int hitstopMs, float shake, float fovPunch,
                           Optional<ImpactFrame> impactFrame) {
        /**
         * Every field is optional, so an empty object decodes to no hitstop, no shake, no
         * field-of-view punch and no impact frame; hitstop is at most 250 ms.
         */
        static final Codec<Reaction> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 250).optionalFieldOf("hitstop_ms", 0).forGetter(Reaction::hitstopMs),
                DataCodecs.UNIT.optionalFieldOf("shake", 0F).forGetter(Reaction::shake),
                Codec.floatRange(-15F, 15F).optionalFieldOf("fov_punch", 0F).forGetter(Reaction::fovPunch),
                ImpactFrame.CODEC.optionalFieldOf("impact_frame").forGetter(Reaction::impactFrame)
        ).apply(i, Reaction::new)));
    }

    /**
     * Only timeline is required; shake and field of view during the active phase default to 0, and
     * either reaction may be left out.
     */
    public static final Codec<Feel> DIRECT_CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Timeline.CODEC.fieldOf("timeline").forGetter(Feel::timeline),
            DataCodecs.UNIT.optionalFieldOf("active_shake", 0F).forGetter(Feel::activeShake),
            Codec.floatRange(-15F, 15F).optionalFieldOf("active_fov", 0F).forGetter(Feel::activeFov),
            Reaction.CODEC.optionalFieldOf("on_hit").forGetter(Feel::onHit),
            Reaction.CODEC.optionalFieldOf("on_perfect").forGetter(Feel::onPerfect)
    ).apply(i, Feel::new)));

    public static final Codec<Tiered<Feel>> CODEC = Tiered.codec(DIRECT_CODEC);
}
