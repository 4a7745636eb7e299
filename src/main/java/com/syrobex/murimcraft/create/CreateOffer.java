/*
 * Sends the creation panel everything it shows in one payload: the known pieces, the pickable
 * visuals and the player's budget, Baihui level, realm and insight. The network codec is derived
 * from the same data codec, so the wire form follows the field names and defaults declared in
 * CODEC. Piece and Fx each carry their own codec, which the outer codec reuses through listOf.
 */
package com.syrobex.murimcraft.create;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Opens the creation panel: the player's known pieces and visuals, their budget, Baihui level,
 * realm and insight.
 */
public record CreateOffer(List<Piece> pieces, List<Fx> fx, float budget, int baihui, int realm,
                          float insight) implements CustomPacketPayload {
    /**
     * fx, realm and insight are optional and decode as an empty list, 0 and 0 when absent, while a
     * missing pieces, budget or baihui field fails decoding.
     */
    public static final Codec<CreateOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            Piece.CODEC.listOf().fieldOf("pieces").forGetter(CreateOffer::pieces),
            Fx.CODEC.listOf().optionalFieldOf("fx", List.of()).forGetter(CreateOffer::fx),
            Codec.FLOAT.fieldOf("budget").forGetter(CreateOffer::budget),
            Codec.INT.fieldOf("baihui").forGetter(CreateOffer::baihui),
            Codec.INT.optionalFieldOf("realm", 0).forGetter(CreateOffer::realm),
            Codec.FLOAT.optionalFieldOf("insight", 0f).forGetter(CreateOffer::insight)
    ).apply(i, CreateOffer::new));

    public static final Type<CreateOffer> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "create_offer"));
    /**
     * fromCodec wraps the data codec rather than a hand-written stream codec, so any change to the
     * fields or defaults in CODEC changes the packet format with it.
     */
    public static final StreamCodec<ByteBuf, CreateOffer> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    @Override
    public Type<CreateOffer> type() { return TYPE; }

    /** One known piece with its headline numbers. */
    public record Piece(Identifier id, String form, float maxSize, float damage, float qi,
                        String element, String variant, List<String> effects) {
        /**
         * maxSize is stored under the key size. A missing element or variant decodes as an empty
         * string, but a missing effects list decodes as the single entry NONE, so an omitted list
         * differs from an explicitly empty one.
         */
        public static final Codec<Piece> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(Piece::id),
                Codec.STRING.fieldOf("form").forGetter(Piece::form),
                Codec.FLOAT.fieldOf("size").forGetter(Piece::maxSize),
                Codec.FLOAT.fieldOf("damage").forGetter(Piece::damage),
                Codec.FLOAT.fieldOf("qi").forGetter(Piece::qi),
                Codec.STRING.optionalFieldOf("element", "").forGetter(Piece::element),
                Codec.STRING.optionalFieldOf("variant", "").forGetter(Piece::variant),
                Codec.STRING.listOf().optionalFieldOf("effects", List.of("NONE")).forGetter(Piece::effects)
        ).apply(i, Piece::new));
    }

    /** A visual the panel may pick, by id and kind. */
    public record Fx(Identifier id, String kind) {
        /**
         * Both fields are required, and kind is taken as free text with no check against known
         * kinds.
         */
        public static final Codec<Fx> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(Fx::id),
                Codec.STRING.fieldOf("kind").forGetter(Fx::kind)
        ).apply(i, Fx::new));
    }
}
