/*
 * Carries packed block positions alongside kind ordinals, paired by index, so element i of kind
 * describes position i.
 */
package com.syrobex.murimcraft.tang;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S→C: the trap positions a Tang caster reveals to their sect — re-sent when traps are placed or detonated. */
public record TrapSight(List<Long> pos, List<Integer> kind) implements CustomPacketPayload {
    public static final Type<TrapSight> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "tang_traps"));
    /**
     * Writes pos before kind, each as a size-prefixed collection, so decoding reads them back in
     * that same order.
     */
    public static final StreamCodec<ByteBuf, TrapSight> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.LONG), TrapSight::pos,
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.VAR_INT), TrapSight::kind,
            TrapSight::new);

    public TrapSight {
        // Immutable copies; List.copyOf rejects null lists and null elements, and the sender must
        // keep both lists the same length.
        pos = List.copyOf(pos);
        kind = List.copyOf(kind);
    }

    @Override
    public Type<TrapSight> type() {
        return TYPE;
    }
}
