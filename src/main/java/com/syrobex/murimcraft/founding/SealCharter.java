/*
 * Carries a sect charter across the connection as a custom payload: the record's seven components
 * are written and read in declaration order by one composite stream codec, and the payload is
 * identified by its type id.
 */
package com.syrobex.murimcraft.founding;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Network payload carrying a sect charter: its kind, name, motto, two colours, banner base and pattern.
 */
public record SealCharter(
        String kind,
        String name, String motto,
        int colourA, int colourB, int bannerBase, String pattern
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SealCharter> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "seal_charter"));

    /**
     * The decoded values are passed to SealCharter::new by position, so this order must match the
     * record's components. The colours are fixed four-byte ints, while the banner base is a
     * variable-length int, so swapping their codecs would change the bytes on the wire.
     */
    public static final StreamCodec<ByteBuf, SealCharter> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SealCharter::kind,
            ByteBufCodecs.STRING_UTF8, SealCharter::name,
            ByteBufCodecs.STRING_UTF8, SealCharter::motto,
            ByteBufCodecs.INT, SealCharter::colourA,
            ByteBufCodecs.INT, SealCharter::colourB,
            ByteBufCodecs.VAR_INT, SealCharter::bannerBase,
            ByteBufCodecs.STRING_UTF8, SealCharter::pattern,
            SealCharter::new);

    @Override
    public CustomPacketPayload.Type<SealCharter> type() {
        return TYPE;
    }
}
