/*
 * Defines a payload naming one running effect by its style key and seed, with a game time, plus
 * the codec that carries it to clients.
 */
package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tiered;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Server → tracking clients: stop this effect early.
 */
public record FxStop(ResourceKey<Tiered<FxStyle>> fx, long seed, long gameTime) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<FxStop> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("murimcraft", "fx_stop"));

	/**
	 * Writes the style key, then the seed and game time as variable-length longs, in that order;
	 * decoding reads the same order back into the constructor.
	 */
	public static final StreamCodec<ByteBuf, FxStop> STREAM_CODEC = StreamCodec.composite(
			ResourceKey.streamCodec(MurimRegistries.FX_STYLE), FxStop::fx,
			ByteBufCodecs.VAR_LONG, FxStop::seed,
			ByteBufCodecs.VAR_LONG, FxStop::gameTime,
			FxStop::new);

	@Override
	public CustomPacketPayload.Type<FxStop> type() {
		return TYPE;
	}
}
