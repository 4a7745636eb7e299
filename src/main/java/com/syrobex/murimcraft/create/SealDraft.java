package com.syrobex.murimcraft.create;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to server: everything the sealing board decides, for the server to
 * validate and create.
 *
 * @param pieces technique ids, in slot order
 * @param name player-chosen name
 * @param form a {@code Technique.Archetype} name
 * @param effect a {@link CreatedArt.Effect} name
 * @param damage damage scale
 * @param size size
 * @param colour 0xRRGGBB diagram colour
 * @param fx chosen FX ids
 * @param secret whether the art is secret
 */
public record SealDraft(List<Identifier> pieces, String name, String form, String effect,
		float damage, float size, int colour, List<Identifier> fx, boolean secret)
		implements CustomPacketPayload {
	public static final Type<SealDraft> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
			"murimcraft", "seal_draft"));

	/**
	 * At most 16 ids per list; a longer list fails encoding or decoding.
	 */
	private static final StreamCodec<ByteBuf, List<Identifier>> IDS =
			Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(16));

	public static final StreamCodec<ByteBuf, SealDraft> STREAM_CODEC = StreamCodec.composite(
			IDS, SealDraft::pieces,
			ByteBufCodecs.stringUtf8(64), SealDraft::name,
			ByteBufCodecs.stringUtf8(32), SealDraft::form,
			ByteBufCodecs.stringUtf8(32), SealDraft::effect,
			ByteBufCodecs.FLOAT, SealDraft::damage,
			ByteBufCodecs.FLOAT, SealDraft::size,
			ByteBufCodecs.INT, SealDraft::colour,
			IDS, SealDraft::fx,
			ByteBufCodecs.BOOL, SealDraft::secret,
			SealDraft::new);

	@Override
	public Type<SealDraft> type() {
		return TYPE;
	}
}
