/*
 * Carries one patient's diagnosis from server to client as a custom payload. Names travel as
 * locale keys for the client to translate. The network form is derived from the same field codec,
 * so both stay in step.
 */
package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client patient state for the diagnosis screen. Names cross as locale KEYS that the
 *  client translates. */
public record DiagnosisView(String patient, String bioKey, String illness, int severity,
                            int requiredMastery, int mastery, boolean canTreat, String blockKey)
        implements CustomPacketPayload {
    public static final Type<DiagnosisView> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "healer_diagnosis"));

    /**
     * Some serialized names differ from the components (bio, required, can_treat, block), so
     * renaming a key changes the wire format. Every field is required, so a payload missing one
     * fails to decode.
     */
    public static final Codec<DiagnosisView> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("patient").forGetter(DiagnosisView::patient),
            Codec.STRING.fieldOf("bio").forGetter(DiagnosisView::bioKey),
            Codec.STRING.fieldOf("illness").forGetter(DiagnosisView::illness),
            Codec.INT.fieldOf("severity").forGetter(DiagnosisView::severity),
            Codec.INT.fieldOf("required").forGetter(DiagnosisView::requiredMastery),
            Codec.INT.fieldOf("mastery").forGetter(DiagnosisView::mastery),
            Codec.BOOL.fieldOf("can_treat").forGetter(DiagnosisView::canTreat),
            Codec.STRING.fieldOf("block").forGetter(DiagnosisView::blockKey)).apply(i, DiagnosisView::new));
    /**
     * Built from CODEC, so editing CODEC also changes what goes over the network.
     */
    public static final StreamCodec<ByteBuf, DiagnosisView> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
