/*
 * Registered as murimcraft:war_table_quiet. Its codec adds nothing of its own: it reuses
 * WarTableView's codec and wraps or unwraps the view.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Carries a war table view. */
public record WarTableQuiet(WarTableView view) implements CustomPacketPayload {
    public static final Type<WarTableQuiet> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "war_table_quiet"));
    public static final StreamCodec<ByteBuf, WarTableQuiet> STREAM_CODEC =
            WarTableView.STREAM_CODEC.map(WarTableQuiet::new, WarTableQuiet::view);

    @Override
    public Type<WarTableQuiet> type() { return TYPE; }
}
