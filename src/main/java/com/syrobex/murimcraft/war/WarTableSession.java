package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.net.Broadcast;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Who is standing at a war table. Nothing is recorded in the player's data, so changing dimension
 * closes it on its own: the seat names a level, and a player anywhere else is at no table.
 */
public final class WarTableSession {
	/** How far a player may stand from the nearest part of the table. */
	public static final double REACH = 8.0;

	/** Ticks between range checks. */
	private static final int CHECK_EVERY = 10;

	/**
	 * A seat keeps the level it was bound in as well as the anchor, so a player who changes
	 * dimension fails the check and is treated as being at no table.
	 */
	private record Seat(ResourceKey<Level> dimension, BlockPos anchor) {
	}

	private static final Map<UUID, Seat> SEATS = new ConcurrentHashMap<>();

	private WarTableSession() {
	}

	/** Checks seated players periodically, drops a leaver's seat, and clears caches at server stop. */
	public static void register() {
		// Players are checked only on ticks where tickCount is a multiple of CHECK_EVERY, so a
		// player who walks off may keep a table for up to that many ticks before it closes.
		NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, e -> {
			if (e.getEntity() instanceof ServerPlayer player && player.tickCount % CHECK_EVERY == 0) {
				check(player);
			}
		});
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
				e -> SEATS.remove(e.getEntity().getUUID()));
		NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> {
			SEATS.clear();
			WarTheatre.clearCaches();
			WarTerrain.clear();
		});
	}

	/**
	 * Accepts any part of a table and binds the player to its anchor. Returns false, leaving any
	 * existing seat in place, if the block is not a table or the player is out of reach of it.
	 */
	public static boolean bind(ServerPlayer player, BlockPos part) {
		BlockState state = player.level().getBlockState(part);

		if (!state.is(WarBlocks.TABLE.get())) {
			return false;
		}

		BlockPos anchor = WarMapTableBlock.anchorOf(part, state);
		// The anchor is stored as an immutable copy, so a mutable position passed in cannot change
		// the seat once it is stored.
		Seat seat = new Seat(player.level().dimension(), anchor.immutable());

		if (!valid(player, seat)) {
			return false;
		}

		SEATS.put(player.getUUID(), seat);

		return true;
	}

	/**
	 * Looks at the stored seat without clearing it; only check() and end() take a seat away.
	 */
	public static boolean at(ServerPlayer player) {
		Seat seat = SEATS.get(player.getUUID());

		return seat != null && valid(player, seat);
	}

	/**
	 * Makes sure the player is seated at a table, binding them to one within reach if they are not
	 * seated at one already.
	 */
	public static boolean ensure(ServerPlayer player) {
		if (WarTableSession.at(player)) {
			return true;
		}

		Optional<BlockPos> near = WarTableSession.nearby(player);

		return near.isPresent() && WarTableSession.bind(player, near.get());
	}

	/**
	 * Removes the seat without notifying the player; check() is the path that sends the close
	 * packet and message.
	 */
	public static void end(ServerPlayer player) {
		SEATS.remove(player.getUUID());
	}

	/** The anchor of the table a player is seated at. */
	public static Optional<BlockPos> anchor(ServerPlayer player) {
		Seat seat = SEATS.get(player.getUUID());

		return seat == null ? Optional.empty() : Optional.of(seat.anchor());
	}

	/**
	 * Closes the table if the player has walked out of reach, the table is gone, or they changed
	 * dimension. Returns whether it was closed.
	 */
	public static boolean check(ServerPlayer player) {
		Seat seat = SEATS.get(player.getUUID());

		// A missing seat returns false, so this is safe to call every check tick for players who
		// never opened a table.
		if (seat != null && !valid(player, seat)) {
			SEATS.remove(player.getUUID());
			// The seat is removed before the close is sent, so anything the close triggers sees
			// the player as already unseated.
			WarCampaign.unwatch(player.level().getServer(), player);
			Broadcast.send(player, WarTableClose.INSTANCE);
			player.sendSystemMessage(Component.translatable("murimcraft.war.table.left"));

			return true;
		}

		return false;
	}

	/**
	 * Reach is measured to the centre of every part of the 4 by 8 footprint, not to the anchor.
	 * With REACH 8 the player must be within 8 blocks, compared as squared distance 64, of at
	 * least one of the 32 part centres.
	 */
	private static boolean valid(ServerPlayer player, Seat seat) {
		if (player.isRemoved() || !player.level().dimension().equals(seat.dimension())) {
			return false;
		}

		BlockState anchor = player.level().getBlockState(seat.anchor());

		// The block at the stored anchor must still be a table anchor; if it has been broken or
		// replaced by another part, the seat is invalid.
		if (!anchor.is(WarBlocks.TABLE.get()) || !WarMapTableBlock.anchor(anchor)) {
			return false;
		}

		Direction facing = anchor.getValue(WarMapTableBlock.FACING);
		Vec3 at = player.position();
		double reach = REACH * REACH;

		for (int px = 0; px < 4; px++) {
			for (int pz = 0; pz < 8; pz++) {
				if (at.distanceToSqr(Vec3.atCenterOf(WarMapTableBlock.partPos(seat.anchor(), facing, px, pz)))
						<= reach) {
					return true;
				}
			}
		}

		return false;
	}

	/** Finds any part of a table within reach of a player, if one is there to bind to. */
	private static Optional<BlockPos> nearby(ServerPlayer player) {
		// Scans a cube of side 2 * ceil(REACH) + 1, which is 17 for a reach of 8, and skips
		// positions whose centre is farther away than REACH. It returns the first table block it
		// finds, not the nearest one.
		BlockPos feet = player.blockPosition();
		int r = (int) Math.ceil(REACH);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		Vec3 at = player.position();

		for (int dy = -r; dy <= r; dy++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					pos.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);

					if (at.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) {
						continue;
					}

					// Could be any part — bind() resolves the anchor from it.
					if (player.level().getBlockState(pos).is(WarBlocks.TABLE.get())) {
						return Optional.of(pos.immutable());
					}
				}
			}
		}

		return Optional.empty();
	}
}
