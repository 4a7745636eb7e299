/*
 * Payload cueing a chain effect on an entity from a start time along a path identifier, with a
 * step, a full flag and a colour. A hand-written codec packs step and full into one byte.
 */
package com.syrobex.murimcraft.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChainCue(int entity, long start, Identifier path, int step, boolean full, int colour) implements CustomPacketPayload {
    public static final int NO_EDGE = -1;

    public static final Type<ChainCue> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "chain_cue"));

    public static final StreamCodec<ByteBuf, ChainCue> STREAM_CODEC =
        StreamCodec.of((b, c) -> write(b, c), ChainCue::read);

    // step and full share one byte: low bits carry the step, the top bit the full flag.
    private static void write(ByteBuf b, ChainCue c) {
        VarInt.write(b, c.entity);
        VarLong.write(b, c.start);
        Identifier.STREAM_CODEC.encode(b, c.path);
        // Example: step 5 with full set writes 5 | 128 = 133. This round-trips only because the
        // constructor keeps step within 0..7, below the flag bit.
        b.writeByte(c.step | ((c.full ? 1 : 0) << 7));
        b.writeInt(c.colour);
    }

    private static ChainCue read(ByteBuf b) {
        int entity = VarInt.read(b);
        long start = VarLong.read(b);
        Identifier path = Identifier.STREAM_CODEC.decode(b);
        int s = b.readUnsignedByte();
        // 133 reads back as step 133 & 127 = 5 and full true; the colour follows as four raw
        // bytes.
        return new ChainCue(entity, start, path, s & 127, (s & 128) != 0, b.readInt());
    }

    /**
     * The clamp runs on every construction, decoding included, so a received step of 100 becomes 7
     * and a negative step becomes 0.
     */
    public ChainCue { step = Math.clamp(step, 0, 7); }

    @Override
    public Type<ChainCue> type() { return TYPE; }
}
