/*
 * Carries a forge book's id and learned flag from server to client, with the type key, byte codec
 * and registration listener all needed for the payload to be sent and decoded.
 */
package com.syrobex.murimcraft.forge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Sent to the client to open a forge book, with whether it is learned. */
public record ForgeBookPayload(Identifier book, boolean learned) implements CustomPacketPayload {
	public static final Type<ForgeBookPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "forge_book_open"));

	/**
	 * Writes the identifier and then the boolean, and reads them back in that same order into the
	 * record constructor.
	 */
	public static final StreamCodec<ByteBuf, ForgeBookPayload> STREAM_CODEC = StreamCodec.composite(
			Identifier.STREAM_CODEC, ForgeBookPayload::book,
			ByteBufCodecs.BOOL, ForgeBookPayload::learned,
			ForgeBookPayload::new);

	@Override
	public Type<ForgeBookPayload> type() {
		return TYPE;
	}

	static void register(IEventBus modBus) {
		// Registers the payload for the play phase, server-to-client only, under network version
		// "1".
		modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
				.playToClient(TYPE, STREAM_CODEC));
	}
}
