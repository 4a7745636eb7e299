/*
 * Describes one domain effect as a network payload: an id, a style, a centre, a radius, a strength
 * and an open flag. The style travels as one byte holding its ordinal, and closing derives the
 * shut form of the same domain.
 */
package com.syrobex.murimcraft.fx;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record DomainState(int id, Style style, Vec3 centre, float radius, float strength, boolean open) implements CustomPacketPayload {
    public static final Type<DomainState> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "domain_state"));

    // Out-of-range bytes wrap onto a valid style.
    private static final StreamCodec<ByteBuf, Style> STYLE = ByteBufCodecs.BYTE.map(
            i -> Style.values()[Math.floorMod(i, Style.values().length)],
            s -> (byte) s.ordinal());
    public static final StreamCodec<ByteBuf, DomainState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DomainState::id,
            STYLE, DomainState::style,
            Vec3.STREAM_CODEC, DomainState::centre,
            ByteBufCodecs.FLOAT, DomainState::radius,
            ByteBufCodecs.FLOAT, DomainState::strength,
            ByteBufCodecs.BOOL, DomainState::open,
            DomainState::new);

    /**
     * Returns this very instance when it is already closed, so repeated closes allocate nothing.
     */
    public DomainState closing() {
        return open ? new DomainState(id, style, centre, radius, strength, false) : this;
    }

    @Override
    public Type<DomainState> type() {
        return TYPE;
    }

    /**
     * Bytes map to these fourteen constants by ordinal, wrapped with floorMod, so byte -1 decodes
     * as POISON and 14 as BW. Reordering the constants changes what every byte means.
     */
    public enum Style {
        BW, BLOOD, ASURA, MOUNT_HUA, FIRE, WATER, METAL, EARTH,
        GREEN_FOREST, EMEI, QINGCHENG, KUNLUN, SPEAR_MASTER, POISON
    }
}
