/*
 * A record sent from server to client as a custom network payload, carrying what the treatment
 * screen shows: the patient, illness, current intent, phase, a notice, the battle meters, three
 * flags and the hand of cards. The nested Meters and CardView records each have a codec. The outer
 * CODEC nests those codecs, and STREAM_CODEC wraps CODEC for the network, so any change to a
 * record's components must be matched in its codec. The shortcut accessors read straight through
 * to meters. closed() builds the view used when no treatment is showing.
 */
package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The treatment screen state (server -> client).
 */
public record TreatmentView(
        String patient,
        String illness,
        String intent,
        String phase,
        String notice,
        Meters meters,
        boolean page,
        boolean merit,
        boolean grateful,
        List<CardView> hand) implements CustomPacketPayload {

    /**
     * type() returns this id, so it is what tells this payload apart from others on the wire.
     */
    public static final Type<TreatmentView> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "healer_treatment"));

    /** The phase value of a closed view. */
    public static final String CLOSED = "closed";

    /** The battle meters the screen shows. */
    public record Meters(
            int illnessHp,
            int illnessMax,
            int vitality,
            int vitalityMax,
            int illnessShield,
            int turn,
            int maxTurns,
            float qi,
            int mastery) {

        /**
         * Every field uses fieldOf rather than optionalFieldOf, so decoding fails if any key is
         * missing. The key "shield" fills illnessShield. apply passes the fields to Meters::new by
         * position, so their order must follow the record's components.
         */
        public static final Codec<Meters> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("illness_hp").forGetter(Meters::illnessHp),
                Codec.INT.fieldOf("illness_max").forGetter(Meters::illnessMax),
                Codec.INT.fieldOf("vitality").forGetter(Meters::vitality),
                Codec.INT.fieldOf("vitality_max").forGetter(Meters::vitalityMax),
                Codec.INT.fieldOf("shield").forGetter(Meters::illnessShield),
                Codec.INT.fieldOf("turn").forGetter(Meters::turn),
                Codec.INT.fieldOf("max_turns").forGetter(Meters::maxTurns),
                Codec.FLOAT.fieldOf("qi").forGetter(Meters::qi),
                Codec.INT.fieldOf("mastery").forGetter(Meters::mastery)).apply(i, Meters::new));
    }

    /**
     * One hand card as the screen shows it.
     *
     * @param affordable whether this play can pay its qi cost now
     */
    public record CardView(
            String id,
            int damage,
            int shield,
            int heal,
            float qiYears,
            float hpPenalty,
            boolean affordable) {

        /**
         * As with Meters, all seven keys are required, and the field order must match CardView's
         * components because apply calls the constructor by position.
         */
        public static final Codec<CardView> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(CardView::id),
                Codec.INT.fieldOf("damage").forGetter(CardView::damage),
                Codec.INT.fieldOf("shield").forGetter(CardView::shield),
                Codec.INT.fieldOf("heal").forGetter(CardView::heal),
                Codec.FLOAT.fieldOf("qi_years").forGetter(CardView::qiYears),
                Codec.FLOAT.fieldOf("hp_penalty").forGetter(CardView::hpPenalty),
                Codec.BOOL.fieldOf("affordable").forGetter(CardView::affordable)).apply(i, CardView::new));
    }

    /** An empty view in the {@link #CLOSED} phase, carrying only a notice. */
    public static TreatmentView closed(String notice) {
        // Empty strings rather than nulls keep the view encodable, since CODEC requires every
        // string field. The meters are all zero and the hand is empty.
        return new TreatmentView(
                "", "", "", CLOSED, notice, new Meters(0, 0, 0, 0, 0, 0, 0, 0.0F, 0),
                false, false, false, List.of());
    }

    // Shortcuts to the meters.
    public int illnessHp() {
        // Each shortcut reads a component of meters directly.
        return meters.illnessHp;
    }

    public int illnessMax() {
        return meters.illnessMax;
    }

    public int vitality() {
        return meters.vitality;
    }

    public int vitalityMax() {
        return meters.vitalityMax;
    }

    public int illnessShield() {
        return meters.illnessShield;
    }

    public int turn() {
        return meters.turn;
    }

    public int maxTurns() {
        return meters.maxTurns;
    }

    public float qi() {
        return meters.qi;
    }

    public int mastery() {
        return meters.mastery;
    }

    /**
     * The ten fields follow the record's component order for apply. The hand goes through listOf,
     * so an empty hand encodes as an empty list, as in closed().
     */
    public static final Codec<TreatmentView> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("patient").forGetter(TreatmentView::patient),
            Codec.STRING.fieldOf("illness").forGetter(TreatmentView::illness),
            Codec.STRING.fieldOf("intent").forGetter(TreatmentView::intent),
            Codec.STRING.fieldOf("phase").forGetter(TreatmentView::phase),
            Codec.STRING.fieldOf("notice").forGetter(TreatmentView::notice),
            Meters.CODEC.fieldOf("meters").forGetter(TreatmentView::meters),
            Codec.BOOL.fieldOf("page").forGetter(TreatmentView::page),
            Codec.BOOL.fieldOf("merit").forGetter(TreatmentView::merit),
            Codec.BOOL.fieldOf("grateful").forGetter(TreatmentView::grateful),
            CardView.CODEC.listOf().fieldOf("hand").forGetter(TreatmentView::hand)).apply(i, TreatmentView::new));
    /**
     * The stream codec routes through CODEC, so any change to CODEC or to the nested codecs
     * changes the packet format as well.
     */
    public static final StreamCodec<ByteBuf, TreatmentView> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // The same TYPE constant backs every instance, whatever its phase.
        return TYPE;
    }
}
