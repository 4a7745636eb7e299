/*
 * Network payload carrying a rejected flag and a chat Component, registered as
 * murimcraft:war_table_notice. STREAM_CODEC writes the boolean, then the component through the
 * registry-aware component codec, and reads them back in that order into the constructor.
 */
package com.syrobex.murimcraft.war;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WarTableNotice(boolean rejected, Component text) implements CustomPacketPayload {
    public static final Type<WarTableNotice> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "war_table_notice"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WarTableNotice> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, WarTableNotice::rejected,
            ComponentSerialization.STREAM_CODEC, WarTableNotice::text,
            WarTableNotice::new);

    @Override
    public Type<WarTableNotice> type() { return TYPE; }
}
