/*
 * Client-bound payload carrying a forge block's gauge state; sendToLookers builds it lazily and
 * sends one shared instance to each nearby player facing the block.
 */
package com.syrobex.murimcraft.forge;

import io.netty.buffer.ByteBuf;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * 锻造进度条的负载：火候、敲打与裂纹的当前状态。
 *
 * <p>只发给近处且正看着这块方块的人：没人看的方块不发包。
 */
public record ForgeGauge(
		BlockPos pos,
		float heat,
		float lo,
		float hi,
		int done,
		int need,
		float score,
		float burn,
		boolean warn,
		int strikes,
		int maxStrikes,
		int cracks,
		int kind,      // HEARTH 或 ANVIL
		float beat,
		String step) implements CustomPacketPayload {

	public static final int HEARTH = 1;
	public static final int ANVIL = 2;

	public static final Type<ForgeGauge> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "forge_gauge"));

	/**
	 * Field order here must match the reader below; done, need and kind go as single signed bytes
	 * and the strike counts as shorts, so they only keep values within those ranges.
	 */
	public static final StreamCodec<ByteBuf, ForgeGauge> STREAM_CODEC = StreamCodec.of(
			(b, g) -> {
				b.writeLong(g.pos.asLong());
				b.writeFloat(g.heat);
				b.writeFloat(g.lo);
				b.writeFloat(g.hi);
				b.writeByte(g.done);
				b.writeByte(g.need);
				b.writeFloat(g.score);
				b.writeFloat(g.burn);
				b.writeBoolean(g.warn);
				b.writeShort(g.strikes);
				b.writeShort(g.maxStrikes);
				b.writeShort(g.cracks);
				b.writeByte(g.kind);
				b.writeFloat(g.beat);
				ByteBufCodecs.STRING_UTF8.encode(b, g.step);
			},
			b -> new ForgeGauge(BlockPos.of(b.readLong()), b.readFloat(), b.readFloat(), b.readFloat(), b.readByte(),
					b.readByte(), b.readFloat(), b.readFloat(), b.readBoolean(), b.readShort(), b.readShort(),
					b.readShort(), b.readByte(), b.readFloat(), ByteBufCodecs.STRING_UTF8.decode(b)));

	@Override
	public Type<ForgeGauge> type() {
		return TYPE;
	}

	/** 广播：只给 8 格内、视线对准的人；有人看才构造负载。 */
	public static void sendToLookers(ServerLevel server, BlockPos pos, Supplier<ForgeGauge> make) {
		ForgeGauge g = null;
		var c = Vec3.atCenterOf(pos);
		for (ServerPlayer p : server.players()) {
			// 64 is the squared distance, so only players within 8 blocks of the block centre
			// count.
			if (p.distanceToSqr(c) > 64.0) {
				continue;
			}
			var to = c.subtract(p.getEyePosition());
			// The first test skips an eye at the centre, where the direction cannot be normalised;
			// a dot of 0.96 keeps players looking within about 16 degrees of the centre.
			if (to.lengthSqr() < 1.0e-4 || p.getViewVector(1).dot(to.normalize()) < 0.96) {
				continue;
			}
			if (g == null) {
				// The supplier runs at most once per call, and not at all if no one qualifies.
				g = make.get();
			}
			PacketDistributor.sendToPlayer(p, g);
		}
	}

	static void register(IEventBus modBus) {
		// Registered under protocol version "1" as play-phase and server-to-client only.
		modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1").playToClient(TYPE, STREAM_CODEC));
	}
}
