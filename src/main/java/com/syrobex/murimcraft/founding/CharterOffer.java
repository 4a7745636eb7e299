/*
 * Carries the founding terms and the player's current standing from server to client as a custom
 * payload, identified by TYPE and written and read by STREAM_CODEC.
 */
package com.syrobex.murimcraft.founding;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The terms of founding a charter, sent to the client together with
 * the player's own standing.
 */
public record CharterOffer(
	int minRealm, int martial, int fee, int learned, int taels,
	int realm)
	implements CustomPacketPayload
{
	public static final Type<CharterOffer> TYPE =
		new Type<>(
			Identifier.fromNamespaceAndPath("murimcraft", "charter_offer"));

	/**
	 * Writes the six fields as var-ints in the order listed and reads them back in that order into
	 * the constructor, so adding or reordering a field changes the wire format on both ends.
	 */
	public static final StreamCodec<ByteBuf, CharterOffer> STREAM_CODEC =
		StreamCodec.composite(
			ByteBufCodecs.VAR_INT, CharterOffer::minRealm,
			ByteBufCodecs.VAR_INT, CharterOffer::martial,
			ByteBufCodecs.VAR_INT, CharterOffer::fee,
			ByteBufCodecs.VAR_INT, CharterOffer::learned,
			ByteBufCodecs.VAR_INT, CharterOffer::taels,
			ByteBufCodecs.VAR_INT, CharterOffer::realm,
			CharterOffer::new);

	@Override
	public Type<CharterOffer> type()
	{
		return TYPE;
	}
}
