/*
 * Sets the focus on one Path named by an identifier: whether it is cultivated and whether it is
 * the main Path, both in one message.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sets the focus on one Path: whether to cultivate it and whether it is the main one.
 */
public record SetPathFocus(Identifier path, boolean cultivate, boolean main) implements CustomPacketPayload {

    public static final Type<SetPathFocus> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "set_path_focus"));

    /**
     * Wire order is the identifier, then cultivate, then main, each flag as one byte, so both
     * flags always arrive together.
     */
    public static final StreamCodec<ByteBuf, SetPathFocus> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, SetPathFocus::path,
                    ByteBufCodecs.BOOL, SetPathFocus::cultivate,
                    ByteBufCodecs.BOOL, SetPathFocus::main,
                    SetPathFocus::new);

    @Override
    public Type<SetPathFocus> type() {
        return TYPE;
    }
}
