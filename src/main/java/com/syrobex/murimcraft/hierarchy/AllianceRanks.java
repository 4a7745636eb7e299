package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.AllianceSignal;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.npc.NpcDuel;
import com.syrobex.murimcraft.village.city.AllianceCity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>The Alliance ranks</b> — the Alliance's own ladder ({@link SectRanks#of} under
 * {@link MurimAlliance#ID}), fed by a share of merit gained elsewhere ({@link #mirror}) and held
 * through seats on the {@link SeatRoll}.
 */
public final class AllianceRanks {
	private AllianceRanks() {
	}

	/** Hooks the Alliance signal onto player ticks, the Alliance city onto server ticks, and surveys the city on start. */
	public static void register() {
		NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
			// Runs once a second per player (every 20 ticks), at tick 7 of each second so it does
			// not land on the same tick as other once-a-second work keyed on zero.
			if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 7) {
				AllianceSignal.tickPlayer(player);
			}
		});
		// Alliance city upkeep, every server tick.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> AllianceCity.tick(event.getServer()));
		// Survey the Alliance city once the server has started.
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> AllianceCity.survey(event.getServer()));
	}

	/** The fraction of merit gained elsewhere that is mirrored onto Alliance merit. */
	public static final float SHARE = 0.5F;

	/** The share of a gain that lands on the Alliance merit (rounded up; nothing for nothing). */
	public static int share(int gained) {
		// Rounds up so a small gain still mirrors something: a gain of 1 gives ceil(0.5) = 1, a
		// gain of 5 gives ceil(2.5) = 3; zero or negative gives nothing.
		return gained <= 0 ? 0 : (int) Math.ceil(gained * SHARE);
	}

	/**
	 * Whether the player's sect is counted as part of the Alliance; no sect means not a member.
	 */
	public static boolean member(ServerPlayer player) {
		return MurimAttachments.get(player).sect().filter(MurimAlliance::member).isPresent();
	}

	/** The Alliance ladder, if there is one. */
	public static Optional<Hierarchy> ladder(MinecraftServer server) {
		return SectRanks.of(server, MurimAlliance.ID);
	}

	/** The ladder a player climbs in the Alliance, or nothing when the ladder is missing or they are not in it. */
	public static Optional<Hierarchy> hierarchy(ServerPlayer player) {
		// The server is null on a client-side level, where there is no ladder to read.
		MinecraftServer server = player.level().getServer();
		if (server == null || !member(player)) {
			return Optional.empty();
		}
		return ladder(server);
	}

	public static MeritState state(ServerPlayer player) {
		return player.getData(MurimAttachments.ALLIANCE_MERIT);
	}

	public static int earned(ServerPlayer player) {
		return state(player).earned();
	}

	/**
	 * Adds the Alliance share of {@code gained} to the player's Alliance merit. If no rank has been
	 * shown yet, the rank held before the gain is recorded as shown, so the first gain is not
	 * announced as a promotion. Returns how much merit landed.
	 */
	static int mirror(ServerPlayer player, int gained) {
		Optional<Hierarchy> h = hierarchy(player);
		int amount = share(gained);
		// Nothing is stored when the player is off the ladder or the share rounds to zero, so the
		// result is 0 in both cases.
		if (h.isEmpty() || amount <= 0) {
			return 0;
		}
		MeritState before = state(player);
		MeritState after = before.add(amount);
		// The rank is taken from the merit before the gain, so the next settle sees the rise from
		// that rank and announces it, rather than the whole climb being swallowed as the first
		// shown rank.
		if (after.shown().isEmpty()) {
			after = after.withShown(h.get().rank(rank(player, h.get(), before.earned())).id());
		}
		// Skips the write when nothing changed, for example when the merit is already at a cap
		// inside the state.
		if (!after.equals(before)) {
			player.setData(MurimAttachments.ALLIANCE_MERIT, after);
		}
		// Reports what actually landed, which can be less than the share if the state caps merit.
		return after.earned() - before.earned();
	}

	/** Overwrite the standing outright, then settle the player's seat. */
	public static void set(ServerPlayer player, int amount) {
		// Only the standing is overwritten; settle then re-checks the seat, since the new value
		// may qualify for more or less.
		player.setData(MurimAttachments.ALLIANCE_MERIT, state(player).withStanding(amount));
		settle(player);
	}

	/** The stage the player holds; {@code -1} off the ladder. */
	public static int rank(ServerPlayer player) {
		return hierarchy(player).map(h -> rank(player, h, earned(player))).orElse(-1);
	}

	/** The id of the stage the player holds; {@link Optional#empty} off the ladder. */
	public static Optional<String> rankId(ServerPlayer player) {
		return hierarchy(player).map(h -> h.rank(rank(player, h, earned(player))).id());
	}

	/**
	 * The stage the player holds in the Alliance: merit, cultivation, <b>and a seat</b>
	 * ({@link SectSeats#standing}).
	 */
	static int rank(ServerPlayer player, Hierarchy h, int earned) {
		int realm = MurimAttachments.get(player).realm();
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			// No server to read the roll from: count no seat as held.
			return SectSeats.standing(h, earned, realm, r -> false);
		}
		SeatRoll roll = SeatRoll.get(server);
		UUID id = player.getUUID();
		return SectSeats.standing(h, earned, realm, r -> roll.holds(MurimAlliance.ID, r, id));
	}

	/**
	 * Checks the player's seat against the ladder, takes a free seat they qualify for, updates the
	 * roll and announces any change of stage. Returns the stage held, or {@code -1} off the ladder.
	 */
	public static int settle(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return -1;
		}
		UUID id = player.getUUID();
		Optional<Hierarchy> found = hierarchy(player);
		if (found.isEmpty()) {
			// Off the ladder: give up any seat still held, without creating the roll.
			SeatRoll roll = server.overworld().getDataStorage().get(SeatRoll.TYPE);
			if (roll != null) {
				roll.release(MurimAlliance.ID, id);
			}
			return -1;
		}
		Hierarchy h = found.get();
		int earned = earned(player);
		int realm = MurimAttachments.get(player).realm();
		SeatRoll roll = SeatRoll.get(server);
		// The stage the player qualifies for by merit and realm alone, before any seat is counted;
		// lower index is higher stage.
		int q = h.rankIndex(earned, realm);

		// Release a held seat that is unknown, above what the player qualifies for, or no longer seated.
		Optional<String> held = roll.seatOf(MurimAlliance.ID, id);
		if (held.isPresent()) {
			int at = SectSeats.exact(h, held.get());
			// A seat is kept only if it is still on the ladder, still seated, and not above the
			// qualified stage (index below q).
			if (at < 0 || at < q || !h.rank(at).seated()) {
				roll.release(MurimAlliance.ID, id);
			}
		}

		// Take the first free seat from the qualified stage down, stopping at an unseated stage
		// or one already held.
		for (int k = q; k < h.lowest(); k++) {
			Hierarchy.Rank r = h.rank(k);
			if (!r.seated() || roll.holds(MurimAlliance.ID, r.id(), id)) {
				break;
			}
			if (roll.free(MurimAlliance.ID, r) > 0) {
				roll.seat(MurimAlliance.ID, r.id(), holder(player, server));
				break;
			}
		}

		// Refreshes the player's name, realm and merit on the roll, so challengers are weighed
		// against current figures.
		roll.touch(MurimAlliance.ID, id, player.getScoreboardName(), realm, earned);
		// Worked out after seating, since the stage depends on the seat just taken or released.
		int now = rank(player, h, earned);
		announce(player, h, now);
		return now;
	}

	/** Announce a change of stage once, then record it as shown. */
	private static void announce(ServerPlayer player, Hierarchy h, int now) {
		MeritState state = state(player);
		String id = h.rank(now).id();
		// Nothing to say when the shown rank already matches, so repeated settles stay silent.
		if (id.equals(state.shown())) {
			return;
		}
		// An empty shown rank means nothing was shown yet: the rank is recorded without a message.
		if (!state.shown().isEmpty()) {
			int before = SectSeats.exact(h, state.shown());
			// An old rank no longer on the ladder counts as a rise.
			boolean up = before < 0 || now < before;
			player.sendSystemMessage(Component.translatable(
					up ? "murimcraft.alliance.rank" : "murimcraft.alliance.rank_lost", SectRanks.rankName(h, now))
					.withStyle(ChatFormatting.AQUA));
		}
		player.setData(MurimAttachments.ALLIANCE_MERIT, state.withShown(id));
	}

	/** The result of challenging for the seat one stage up. */
	public enum Challenge {
		/** Not in the Alliance, or no ladder to climb. */
		NOT_MEMBER,
		/** Already at the top, or no seat above that can be challenged. */
		NOTHING,
		/** Still on cooldown from a lost challenge. */
		COOLDOWN,
		/** The seat stood open and is now theirs. */
		CLAIMED,
		/** They won the bout and the holder lost the seat. */
		WON,
		/** They lost the bout. */
		LOST
	}

	/** Challenge for the seat one stage above whatever the player holds now. */
	public static Challenge challenge(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		Optional<Hierarchy> found = hierarchy(player);
		if (server == null || found.isEmpty()) {
			return Challenge.NOT_MEMBER;
		}
		Hierarchy h = found.get();
		int earned = earned(player);
		int realm = MurimAttachments.get(player).realm();
		// Settle first, so the challenge starts from the seat the player truly holds now; 0 is the
		// top stage, and -1 means off the ladder.
		int cur = settle(player);
		if (cur <= 0) {
			return Challenge.NOTHING;
		}
		int target = cur - 1;
		Hierarchy.Rank r = h.rank(target);
		// The seat above must be seated, within the player's merit and realm, and held by no NPC;
		// seats with an NPC holder cannot be challenged here.
		if (!r.seated() || !h.qualifies(target, earned, realm) || roll(server).npcHeld(MurimAlliance.ID, r) > 0) {
			return Challenge.NOTHING;
		}

		SeatRoll roll = roll(server);
		long now = HierarchyData.now(server);
		// A lost challenge sets this cooldown; until that time passes no challenge is taken.
		if (now < roll.cooldown(player.getUUID())) {
			return Challenge.COOLDOWN;
		}
		if (roll.free(MurimAlliance.ID, r) > 0) {
			// Empty seats exist, so there is nothing to win and nothing to risk.
			roll.seat(MurimAlliance.ID, r.id(), holder(player, server));
			settle(player);
			return Challenge.CLAIMED;
		}
		// Null only if the stage has no free seat and no holder, which ends the challenge with
		// nothing.
		SeatRoll.Holder holder = roll.weakest(MurimAlliance.ID, r.id()).orElse(null);
		if (holder == null) {
			return Challenge.NOTHING;
		}

		NpcDuel.Outcome outcome = SectSeats.bout(holder.realm(), realm);
		if (!SectSeats.challengerWins(outcome, earned, holder.earned())) {
			// 24000 ticks is one in-game day before the next try.
			roll.cooldown(player.getUUID(), now + 24000L);
			player.sendSystemMessage(Component.translatable("murimcraft.alliance.seat.lost",
					holder.name(), SectRanks.rankName(h, target)).withStyle(ChatFormatting.GRAY));
			return Challenge.LOST;
		}
		// The weakest holder gives up the seat to the challenger.
		roll.release(MurimAlliance.ID, holder.id());
		roll.seat(MurimAlliance.ID, r.id(), holder(player, server));
		player.sendSystemMessage(Component.translatable("murimcraft.alliance.seat.won",
				holder.name(), SectRanks.rankName(h, target)).withStyle(ChatFormatting.AQUA));
		if (server.getPlayerList().getPlayer(holder.id()) instanceof ServerPlayer unseated) {
			unseated.sendSystemMessage(Component.translatable("murimcraft.alliance.seat.unseated",
					player.getName(), SectRanks.rankName(h, target)).withStyle(ChatFormatting.GRAY));
			// The unseated holder is settled only when online; an offline holder is settled the
			// next time settle runs for them.
			settle(unseated);
		}
		settle(player);
		return Challenge.WON;
	}

	private static SeatRoll roll(MinecraftServer server) {
		return SeatRoll.get(server);
	}

	/** The roll entry for the player as they stand now. */
	private static SeatRoll.Holder holder(ServerPlayer player, MinecraftServer server) {
		return new SeatRoll.Holder(player.getUUID(), player.getScoreboardName(),
				MurimAttachments.get(player).realm(), earned(player), HierarchyData.now(server));
	}

	/** Where the Alliance leader's seat stands. */
	public static java.util.Optional<net.minecraft.core.BlockPos> leaderSeat(MinecraftServer server) {
		// Always present; the Optional only matches the callers' shape.
		return java.util.Optional.of(AllianceCity.seat(server));
	}

}
