/*
 * A network payload naming an order group and the unit ids it applies to; the codec writes the
 * group as a variable-length int, then at most twelve id strings of up to 96 characters each.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A table order addressed to a group of units at once: the group number and up to twelve unit ids.
 */
public record TableGroupOrder(int group, List<String> units) implements CustomPacketPayload {
    public static final Type<TableGroupOrder> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "table_group"));

    /**
     * Encoding or decoding more than twelve ids fails in the codec, so the constructor's trim
     * keeps payloads built in code encodable.
     */
    public static final StreamCodec<ByteBuf, TableGroupOrder> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TableGroupOrder::group,
            ByteBufCodecs.stringUtf8(96).apply(ByteBufCodecs.list(12)), TableGroupOrder::units,
            TableGroupOrder::new);

    public TableGroupOrder {
        // Keeps the first twelve ids in order as an unmodifiable copy, so fifteen ids become ids 0
        // to 11.
        units = List.copyOf(units.size() > 12 ? units.subList(0, 12) : units);
    }

    @Override
    public Type<TableGroupOrder> type() {
        return TYPE;
    }
}
