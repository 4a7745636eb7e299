package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.net.Broadcast;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server → client: drive a heartbeat from this source at this intensity.
 */
public record HeartbeatDrive(Identifier source, float intensity) implements CustomPacketPayload {

	/** How long one packet keeps the drive alive, in ticks. */
	public static final int KEEP_TICKS = 40;

	public static final CustomPacketPayload.Type<HeartbeatDrive> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("murimcraft", "heartbeat"));

	/**
	 * Intensity is sent as a raw float; only drive clamps it, so a payload built directly can
	 * carry any value.
	 */
	public static final StreamCodec<ByteBuf, HeartbeatDrive> STREAM_CODEC = StreamCodec.composite(
			Identifier.STREAM_CODEC, HeartbeatDrive::source,
			ByteBufCodecs.FLOAT, HeartbeatDrive::intensity,
			HeartbeatDrive::new);

	@Override
	public CustomPacketPayload.Type<HeartbeatDrive> type() {
		return TYPE;
	}

	/** Sends a drive to one player, with the intensity clamped to 0..1. */
	public static void drive(ServerPlayer player, Identifier source, float intensity) {
		// Each send keeps the drive alive for KEEP_TICKS, so a steady heartbeat needs resending
		// within 40 ticks.
		Broadcast.send(player, new HeartbeatDrive(source, Math.clamp(intensity, 0f, 1f)));
	}

	/** The source for realm-gap pressure. */
	public static final Identifier PRESSURE = Identifier.fromNamespaceAndPath("murimcraft", "pressure");

	/** Drives the pressure heartbeat for the given realm gap. */
	public static void pressure(ServerPlayer player, int realmGap) {
		drive(player, PRESSURE, pressureIntensity(realmGap));
	}

	/** 0 up to a gap of one, rising to full at a gap of four or more. */
	public static float pressureIntensity(int realmGap) {
		// Gap 2 gives one third, gap 3 two thirds, gap 4 and above 1; zero and negative gaps give
		// 0.
		return realmGap <= 1 ? 0f : Math.min(1f, (realmGap - 1) / 3f);
	}
}
