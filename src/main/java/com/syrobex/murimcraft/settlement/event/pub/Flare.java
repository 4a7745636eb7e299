package com.syrobex.murimcraft.settlement.event.pub;

import com.syrobex.murimcraft.net.Broadcast;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The event flare, server to client: a signal in the {@linkplain Family
 * family}'s colours above {@code base}.
 *
 * @param state {@link #RUNNING}, {@link #WON}, {@link #LOST} or {@link #HOLD}
 */
public record Flare(long id, BlockPos base, int family, int progress,
		int state, int people) implements CustomPacketPayload {

	public static final int RUNNING = 0;
	public static final int WON = 1;
	public static final int LOST = 2;
	public static final int HOLD = 3;

	/** The flare families and their colours: a glow hue and a core hue. */
	public enum Family {
		/**
		 * Colours are 24-bit RGB; glow is the outer hue and core the brighter inner one.
		 */
		DANGER(0xD8222C, 0xFFB09A),   // red
		FIRE(0xFF6A14, 0xFFD27A),     // orange
		PLAGUE(0x7FCB4A, 0xD8FFB0),   // green
		FAMINE(0xD9A23A, 0xFFE8B0),
		WONDER(0x6FB8FF, 0xE8F4FF),
		FESTIVAL(0xFFB830, 0xFFF0C8),
		LANTERN(0xFFC24A, 0xFFF4D8);

		public final int glow;
		public final int core;

		Family(int glow, int core) {
			this.glow = glow;
			this.core = core;
		}

		/**
		 * Case is ignored through the root locale; an unknown key makes valueOf throw.
		 */
		public static Family byKey(String key) {
			return Family.valueOf(key.toUpperCase(java.util.Locale.ROOT));
		}
	}

	public static final Type<Flare> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("murimcraft", "event_flare"));

	/**
	 * Field order here is the wire order; changing it or a field type breaks clients that read the
	 * old layout, which needs the protocol version below raised too.
	 */
	public static final StreamCodec<ByteBuf, Flare> STREAM_CODEC = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, Flare::id,
		BlockPos.STREAM_CODEC, Flare::base,
		ByteBufCodecs.VAR_INT, Flare::family,
		ByteBufCodecs.VAR_INT, Flare::progress,
		ByteBufCodecs.VAR_INT, Flare::state,
		ByteBufCodecs.VAR_INT, Flare::people,
		Flare::new);

	/** Registers the payload as client-bound under protocol version "1". */
	public static void register(IEventBus modBus) {
		modBus.addListener(
			(RegisterPayloadHandlersEvent e) -> e.registrar("1").playToClient(TYPE, STREAM_CODEC));
	}

	@Override
	public Type<Flare> type() {
		return TYPE;
	}

	/** Sends the flare to every player in view of it; returns how many got it. */
	public static int send(ServerLevel level, Flare flare) {
		Vec3 at = Vec3.atCenterOf(flare.base());
		int n = 0;
		for (ServerPlayer viewer : level.players()) {
			// Players out of view get nothing and are not counted.
			if (!Broadcast.inView(viewer, at)) {
				continue;
			}
			Broadcast.send(viewer, flare);
			n++;
		}
		return n;
	}

	/** Sends the flare to one player only. */
	public static void sendTo(ServerPlayer player, Flare flare) {
		Broadcast.send(player, flare);
	}
}
