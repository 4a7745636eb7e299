/*
 * Network payload for one war table request, built by WarTableControls. Its string fields are
 * reused per action, e.g. a maneuver puts the unit in size and its route in term.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WarTableOrder(String action, String attacker, String defender, String size, String casus, String warId, String term, boolean mutual, int x, int z) implements CustomPacketPayload {
    public static final Type<WarTableOrder> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "war_table_order"));
    /**
     * Each string field is limited to 128 characters.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(128);
    public static final StreamCodec<ByteBuf, WarTableOrder> STREAM_CODEC = StreamCodec.of(
            (buf, order) -> {
                TEXT.encode(buf, order.action); TEXT.encode(buf, order.attacker); TEXT.encode(buf, order.defender); TEXT.encode(buf, order.size); TEXT.encode(buf, order.casus); TEXT.encode(buf, order.warId); TEXT.encode(buf, order.term); buf.writeBoolean(order.mutual); ByteBufCodecs.VAR_INT.encode(buf, order.x); ByteBufCodecs.VAR_INT.encode(buf, order.z);
            },
            buf -> new WarTableOrder(TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), buf.readBoolean(), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
    /** This order with another term; everything else is kept. */
    public WarTableOrder withTerm(String term) {
        return new WarTableOrder(action, attacker, defender, size, casus, warId, term, mutual, x, z);
    }

    @Override
    public Type<WarTableOrder> type() { return TYPE; }
}
