/*
 * Carries the server's verdict on a creation attempt back to the client as a custom payload made
 * of two length-capped UTF-8 strings.
 */
package com.syrobex.murimcraft.create;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's answer to a creation attempt: the result name and the art's name. */
public record CreateAnswer(String result, String name) implements CustomPacketPayload {
    public static final Type<CreateAnswer> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "create_answer"));
    public static final StreamCodec<ByteBuf, CreateAnswer> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(16), CreateAnswer::result,
            ByteBufCodecs.stringUtf8(64), CreateAnswer::name,
            CreateAnswer::new);

    /**
     * Compares the result text with the SEALED constant's name, so only that exact spelling counts
     * as sealed and any other or unknown result string reads as not sealed.
     */
    public boolean sealed() { return CreatedArts.Result.SEALED.name().equals(result); }

    @Override
    public Type<CreateAnswer> type() { return TYPE; }
}
