/*
 * Describes one shelf to the reader as a single network payload: a shelf position, a technique id,
 * two short text fields, five numeric facts and eight requirement fields. STREAM_CODEC writes the
 * top-level fields in record order and delegates to the nested Facts.CODEC and Ask.CODEC, so both
 * sides must decode the fields in exactly the order they were encoded.
 */
package com.syrobex.murimcraft.library;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * What a shelf shows about its technique: the book's facts and what it asks of the
 * reader, with text fields limited to 64 characters.
 *
 * @param ask the book's requirements: weapon, prerequisite, mastery, poison,
 *            physique and path.
 */
public record LibraryShelfView(BlockPos pos, Identifier technique, String badge,
                               String code, LibraryShelfView.Facts facts, LibraryShelfView.Ask ask) implements CustomPacketPayload {

    /**
     * This id must differ from every other payload type's id, such as library_shelf_copy, so each
     * packet decodes with its own codec.
     */
    public static final Type<LibraryShelfView> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "library_shelf"));

    /**
     * Every string field shares this 64-character limit, so whoever builds a view must keep badge,
     * code and the Ask text fields within it.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(64);

    /** The book's realm, library floor, learning risk, price and the reader's merit. */
    public record Facts(int realm, int floor, int risk, int price, int merit) {
        /**
         * VAR_INT keeps small non-negative numbers to one or two bytes, but any negative value
         * always costs five.
         */
        public static final StreamCodec<ByteBuf, Facts> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Facts::realm,
                ByteBufCodecs.VAR_INT, Facts::floor,
                ByteBufCodecs.VAR_INT, Facts::risk,
                ByteBufCodecs.VAR_INT, Facts::price,
                ByteBufCodecs.VAR_INT, Facts::merit,
                Facts::new);
    }

    public record Ask(boolean weapon, String weaponPath, int weaponStage,
                      String prerequisite, int mastery, int poison, String physique,
                      String path) {
        /**
         * The codec arguments follow the record components one to one, so adding, removing or
         * reordering a component means changing both lists together.
         */
        public static final StreamCodec<ByteBuf, Ask> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Ask::weapon,
                TEXT, Ask::weaponPath,
                ByteBufCodecs.VAR_INT, Ask::weaponStage,
                TEXT, Ask::prerequisite,
                ByteBufCodecs.VAR_INT, Ask::mastery,
                ByteBufCodecs.VAR_INT, Ask::poison,
                TEXT, Ask::physique,
                TEXT, Ask::path,
                Ask::new);
    }

    /**
     * The nested codecs slot in as single fields, so changing Facts or Ask alters this payload's
     * wire layout too.
     */
    public static final StreamCodec<ByteBuf, LibraryShelfView> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LibraryShelfView::pos,
            Identifier.STREAM_CODEC, LibraryShelfView::technique,
            TEXT, LibraryShelfView::badge,
            TEXT, LibraryShelfView::code,
            Facts.CODEC, LibraryShelfView::facts,
            Ask.CODEC, LibraryShelfView::ask,
            LibraryShelfView::new);

    @Override
    public Type<LibraryShelfView> type() {
        return TYPE;
    }
}
