/*
 * The request the client's title book sends to the server. It carries an action word and an
 * argument, which TitleBook.handle dispatches.
 */
package com.syrobex.murimcraft.hierarchy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A request from the title book: {@code action} is "challenge" or "accept", {@code arg} an optional name. */
public record TitleBookAction(String action, String arg) implements CustomPacketPayload {
    public static final Type<TitleBookAction> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "title_book_action"));

    /**
     * Writes action, then arg, as UTF-8 strings capped at 16 and 96 characters. The field order
     * must match the constructor's.
     */
    public static final StreamCodec<ByteBuf, TitleBookAction> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.stringUtf8(16), TitleBookAction::action,
        ByteBufCodecs.stringUtf8(96), TitleBookAction::arg,
        TitleBookAction::new);

    @Override
    public Type<TitleBookAction> type() { return TYPE; }
}
