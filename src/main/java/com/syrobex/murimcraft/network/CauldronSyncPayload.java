/*
 * Server-to-client update for a single cauldron's mixing state, keyed by block position. The codec
 * writes the position, colour, three state flags and the level in a fixed order. On the client the
 * handler hands the decoded payload to CauldronMixingHandler.handleClientSync on the main thread.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.alchemy.CauldronMixingHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: Syncs a cauldron's mixing state to the client.
 */
public record CauldronSyncPayload(BlockPos pos, int color, boolean mixing,
                                  boolean complete, boolean remove, int level)
        implements CustomPacketPayload {

    public static final Type<CauldronSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("murimcraft", "cauldron_sync"));

    /**
     * Field order is position, 4-byte color, mixing, complete and remove flags, then level as a
     * VarInt; decode must match encode exactly.
     */
    public static final StreamCodec<FriendlyByteBuf, CauldronSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CauldronSyncPayload decode(FriendlyByteBuf buf) {
                    return new CauldronSyncPayload(buf.readBlockPos(), buf.readInt(),
                            buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                            buf.readVarInt());
                }
                @Override
                public void encode(FriendlyByteBuf buf, CauldronSyncPayload payload) {
                    buf.writeBlockPos(payload.pos());
                    buf.writeInt(payload.color());
                    buf.writeBoolean(payload.mixing());
                    buf.writeBoolean(payload.complete());
                    buf.writeBoolean(payload.remove());
                    buf.writeVarInt(payload.level());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Enqueueing the work keeps the client-side update off the network thread.
     */
    public static void handle(CauldronSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                CauldronMixingHandler.handleClientSync(payload));
    }
}
