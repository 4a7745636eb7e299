package com.syrobex.murimcraft.hierarchy;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: everything the exchange window draws, computed server side.
 *
 * @param rankId the member's current rank id, or empty
 * @param rankIndex the member's rank as an index into the chain (0 = top), or -1
 * @param earned lifetime standing
 * @param spendable standing not yet traded for manuals
 * @param nextRankId the rank being worked toward, or empty at the top
 * @param nextThreshold that rank's standing threshold
 * @param ranks the whole chain, most senior first
 * @param offers the manuals on sale
 */
public record MeritShopView(
        String rankId,
        int rankIndex,
        int earned,
        int spendable,
        String nextRankId,
        int nextThreshold,
        List<RankLine> ranks,
        List<OfferLine> offers) implements CustomPacketPayload {
    /** The view sent when there is nothing to show. */
    public static final MeritShopView EMPTY = new MeritShopView(
            "", -1, 0, 0, "", 0, List.of(), List.of());

    /** Channel type; must be registered. */
    public static final Type<MeritShopView> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "merit_shop"));

    /**
     * Every string field is limited to 64 UTF-8 characters on the wire; longer rank ids or realm
     * keys fail to encode.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(64);

    /**
     * One rung of the chain.
     *
     * @param id the rank
     * @param merit its standing threshold
     * @param qiRegen its bonus
     * @param realmKey the translation key of the realm it entitles to, or empty
     */
    public record RankLine(String id, int merit, float qiRegen, String realmKey) {
        /** Codec for this nested record, used by [#LIST] and the parent view. */
        public static final StreamCodec<ByteBuf, RankLine> CODEC = StreamCodec.composite(
                TEXT, RankLine::id,
                ByteBufCodecs.VAR_INT, RankLine::merit,
                ByteBufCodecs.FLOAT, RankLine::qiRegen,
                TEXT, RankLine::realmKey,
                RankLine::new);

        /**
         * At most 64 rungs fit in one view; a longer chain fails to encode.
         */
        static final StreamCodec<ByteBuf, List<RankLine>> LIST = CODEC.apply(ByteBufCodecs.list(64));
    }

    /**
     * One manual on offer.
     *
     * @param item the book
     * @param method the method inside it, or the book's own id when none is known
     * @param rankId the rank that may buy it
     * @param rankIndex that rank's index
     * @param price its asking price in standing
     * @param learned how many of its requirements the player has already learned
     * @param required how many requirements it has
     */
    public record OfferLine(
            Identifier item,
            Identifier method,
            String rankId,
            int rankIndex,
            int price,
            int learned,
            int required) {
        /** Codec for this nested record, used by [#LIST] and the parent view. */
        public static final StreamCodec<ByteBuf, OfferLine> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, OfferLine::item,
                Identifier.STREAM_CODEC, OfferLine::method,
                TEXT, OfferLine::rankId,
                ByteBufCodecs.VAR_INT, OfferLine::rankIndex,
                ByteBufCodecs.VAR_INT, OfferLine::price,
                ByteBufCodecs.VAR_INT, OfferLine::learned,
                ByteBufCodecs.VAR_INT, OfferLine::required,
                OfferLine::new);

        /**
         * At most 32 offers fit in one view; more sales than that fail to encode.
         */
        static final StreamCodec<ByteBuf, List<OfferLine>> LIST = CODEC.apply(ByteBufCodecs.list(32));
    }

    /** Codec for this packet. */
    public static final StreamCodec<ByteBuf, MeritShopView> STREAM_CODEC = StreamCodec.composite(
            TEXT, MeritShopView::rankId,
            ByteBufCodecs.VAR_INT, MeritShopView::rankIndex,
            ByteBufCodecs.VAR_INT, MeritShopView::earned,
            ByteBufCodecs.VAR_INT, MeritShopView::spendable,
            TEXT, MeritShopView::nextRankId,
            ByteBufCodecs.VAR_INT, MeritShopView::nextThreshold,
            RankLine.LIST, MeritShopView::ranks,
            OfferLine.LIST, MeritShopView::offers,
            MeritShopView::new);

    /**
     * Ties this payload to the type registered for server-to-client traffic.
     */
    @Override
    public Type<MeritShopView> type() {
        return TYPE;
    }
}
