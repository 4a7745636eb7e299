/*
 * Carries a table viewer's requested rectangle, in world blocks, from client to server; the
 * receiver takes the min and max of each coordinate pair, so swapped corners still work.
 */
package com.syrobex.murimcraft.realm;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Table→server: demand the strategic view over this rect (world blocks). */
public record RealmView(int minX, int minZ, int maxX, int maxZ) implements CustomPacketPayload {
    public static final Type<RealmView> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "realm_view"));
    /**
     * The order of fields here fixes the wire order: minX, minZ, maxX, maxZ, each sent as a
     * var-int.
     */
    public static final StreamCodec<ByteBuf, RealmView> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RealmView::minX, ByteBufCodecs.VAR_INT, RealmView::minZ,
            ByteBufCodecs.VAR_INT, RealmView::maxX, ByteBufCodecs.VAR_INT, RealmView::maxZ,
            RealmView::new);
    @Override public Type<RealmView> type() { return TYPE; }
}
