package com.syrobex.murimcraft.library;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Request to copy the technique from the shelf at {@code pos}; answered by
 * {@link LibraryShelfView}. Carries the shelf's position rather than a book id.
 */
public record LibraryShelfCopy(BlockPos pos) implements CustomPacketPayload {

    /**
     * Client and server must agree on this id for the payload to be routed.
     */
    public static final Type<LibraryShelfCopy> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "library_shelf_copy"));

    /**
     * Only the position goes on the wire; the server reads the book from the shelf there.
     */
    public static final StreamCodec<ByteBuf, LibraryShelfCopy> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LibraryShelfCopy::pos, LibraryShelfCopy::new);

    @Override
    public Type<LibraryShelfCopy> type() {
        return TYPE;
    }
}
