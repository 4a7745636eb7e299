/*
 * Server-to-client snapshot of feng shui values: seven floats and two ints. The codec writes them
 * in declaration order. On the client, the handler copies every field into the static fields of
 * ClientFengShuiData on the main thread, so each packet replaces the previous snapshot as a whole.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.client.ClientFengShuiData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FengShuiSyncPayload(
        float wood, float fire, float earth, float metal, float water,
        float demonic, float yinYang, int areaClassificationOrdinal, int holyLandFlags
) implements CustomPacketPayload {

    public static final Type<FengShuiSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "feng_shui_sync"));

    /**
     * Seven 4-byte floats and then two 4-byte ints, in record-component order; decode reads them
     * back in the same order to rebuild the record positionally.
     */
    public static final StreamCodec<FriendlyByteBuf, FengShuiSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FengShuiSyncPayload decode(FriendlyByteBuf buf) {
                    return new FengShuiSyncPayload(
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readInt(), buf.readInt());
                }

                @Override
                public void encode(FriendlyByteBuf buf, FengShuiSyncPayload p) {
                    buf.writeFloat(p.wood());
                    buf.writeFloat(p.fire());
                    buf.writeFloat(p.earth());
                    buf.writeFloat(p.metal());
                    buf.writeFloat(p.water());
                    buf.writeFloat(p.demonic());
                    buf.writeFloat(p.yinYang());
                    buf.writeInt(p.areaClassificationOrdinal());
                    buf.writeInt(p.holyLandFlags());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Every field is overwritten on each packet with no merging, so the client's data always
     * matches the latest snapshot; the writes are enqueued so client-thread readers see them in
     * order with other main-thread work.
     */
    public static void handle(FengShuiSyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientFengShuiData.wood   = payload.wood();
            ClientFengShuiData.fire   = payload.fire();
            ClientFengShuiData.earth  = payload.earth();
            ClientFengShuiData.metal  = payload.metal();
            ClientFengShuiData.water  = payload.water();
            ClientFengShuiData.demonic = payload.demonic();
            ClientFengShuiData.yinYang = payload.yinYang();
            ClientFengShuiData.areaOrdinal = payload.areaClassificationOrdinal();
            ClientFengShuiData.holyLandFlags = payload.holyLandFlags();
        });
    }
}
