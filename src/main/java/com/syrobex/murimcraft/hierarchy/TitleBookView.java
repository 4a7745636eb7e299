package com.syrobex.murimcraft.hierarchy;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The title roll as a book: one page per hierarchy with its seats and holders, and where the
 * player stands — the title they could challenge for, or why they can't.
 */
public record TitleBookView(
    List<Page> pages,
    String next,           // the id of the title to challenge for, "" when there is none
    String foe,            // who holds it, "" when nobody does
    boolean foePlayer,
    String refusal,        // why a challenge is refused, "" when it is not
    List<String> refusalArgs, // {title, next, merit, realm} for the refusal message
    List<String> incoming  // {challenger, title, minutes left} of a pending challenge
) implements CustomPacketPayload {
    public static final Type<TitleBookView> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "title_book"));

    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(96);
    /**
     * A string list caps at 8 entries of 96 chars each.
     */
    private static final StreamCodec<ByteBuf, List<String>> TEXTS = TEXT.apply(ByteBufCodecs.list(8));

    /**
     * Holder kinds sent as VAR_INT; the client must read the same numbers.
     */
    public static final int PLAYER = 0, NPC = 1, YOU = 2, MASTER = 3;

    /** {@code realmKey} is the realm's translation key — {@code kind} is
     *  {@link #PLAYER} / {@link #NPC} / {@link #YOU} / {@link #MASTER}. */
    public record Holder(String name, String realmKey, int kind) {
        public static final StreamCodec<ByteBuf, Holder> CODEC = StreamCodec.composite(
            TEXT, Holder::name,
            TEXT, Holder::realmKey,
            ByteBufCodecs.VAR_INT, Holder::kind,
            Holder::new);
    }

    public record Seat(String id, int seats, int merit, String realmKey, List<Holder> holders, String examiner) {
        /**
         * Field order here is the wire order; reordering breaks clients running an older build.
         */
        public static final StreamCodec<ByteBuf, Seat> CODEC = StreamCodec.composite(
            TEXT, Seat::id,
            ByteBufCodecs.VAR_INT, Seat::seats,
            ByteBufCodecs.VAR_INT, Seat::merit,
            TEXT, Seat::realmKey,
            Holder.CODEC.apply(ByteBufCodecs.list(64)), Seat::holders,
            TEXT, Seat::examiner,
            Seat::new);
    }

    public record Page(Identifier sect, boolean titles, List<Seat> seats) {
        public static final StreamCodec<ByteBuf, Page> CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, Page::sect,
            ByteBufCodecs.BOOL, Page::titles,
            Seat.CODEC.apply(ByteBufCodecs.list(16)), Page::seats,
            Page::new);
    }

    public static final StreamCodec<ByteBuf, TitleBookView> STREAM_CODEC = StreamCodec.composite(
        Page.CODEC.apply(ByteBufCodecs.list(16)), TitleBookView::pages,
        TEXT, TitleBookView::next,
        TEXT, TitleBookView::foe,
        ByteBufCodecs.BOOL, TitleBookView::foePlayer,
        TEXT, TitleBookView::refusal,
        TEXTS, TitleBookView::refusalArgs,
        TEXTS, TitleBookView::incoming,
        TitleBookView::new);

    @Override
    public Type<TitleBookView> type() { return TYPE; }
}
