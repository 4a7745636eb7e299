package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.cultivation.Manuals;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.npc.NpcDuel;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Seated ranks: high ranks with a limited number of seats, held in the {@link SeatRoll}. Merit
 * and realm qualify a player for a rank; a seated rank is only reached by taking a seat, either
 * free, succeeded from an NPC, or won from its holder in a challenge.
 */
public final class SectSeats {
    /** Ticks a player must wait after losing a seat challenge. */
    public static final int CHALLENGE_COOLDOWN = 24000;

    private SectSeats() {
    }

    /**
     * The rank the player actually stands at: starting from the rank merit and realm qualify for,
     * walks down past every seated rank the player does not hold, stopping at the first unseated
     * or held one, or at the lowest.
     *
     * `holds` answers for one rank id.
     */
    public static int standing(Hierarchy hierarchy, int earned, int realm, Predicate<String> holds) {
        // Lower index means higher rank; `lowest()` is the bottom rung's index, so `rank++` walks
        // downward.
        int merited = hierarchy.rankIndex(earned, realm);
        int rank = merited;
        // The loop always stops at the lowest rung, even when that rung is seated and not held.
        while (rank < hierarchy.lowest() && hierarchy.rank(rank).seated() && !holds.test(hierarchy.rank(rank).id())) {
            rank++;
        }
        return rank;
    }

    /** The outcome of a seat duel, decided by realm alone. */
    public static NpcDuel.Outcome bout(int holderRealm, int challengerRealm) {
        if (challengerRealm == holderRealm) {
            return NpcDuel.Outcome.EVEN;
        }
        return challengerRealm > holderRealm ? NpcDuel.Outcome.PLAYER_WINS : NpcDuel.Outcome.NPC_WINS;
    }

    /**
     * The challenger takes the seat on a clear win, or on an even bout with more earned merit
     * than the holder.
     */
    public static boolean challengerWins(NpcDuel.Outcome outcome, int challengerEarned, int holderEarned) {
        return outcome == NpcDuel.Outcome.PLAYER_WINS || (outcome == NpcDuel.Outcome.EVEN && challengerEarned > holderEarned);
    }

    /** The player's rank, seats included. */
    public static int rank(ServerPlayer player, Hierarchy hierarchy) {
        return rank(player, hierarchy, CultMerit.earned(player));
    }

    /** As {@link #rank} with the earned merit already in hand. */
    static int rank(ServerPlayer player, Hierarchy hierarchy, int earned) {
        int realm = MurimAttachments.get(player).realm();
        // Ladders without seats skip the seat roll entirely, so rank follows merit and realm
        // alone.
        if (!hierarchy.hasSeats()) {
            return hierarchy.rankIndex(earned, realm);
        }
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            // With no server the seat roll can't be read, so every seated rank counts as not held.
            return standing(hierarchy, earned, realm, rankId -> false);
        }
        SeatRoll roll = SeatRoll.get(server);
        UUID id = player.getUUID();
        return standing(hierarchy, earned, realm, rankId -> roll.holds(hierarchy.sect(), rankId, id));
    }

    /**
     * Brings the player's seats in line with their sect, merit and realm: releases seats held in
     * other sects (alliance seats excepted), settles alliance and title seats, drops a seat the
     * player no longer qualifies for and claims the first free seat they do. Announces a rank
     * change and returns the rank, or -1 without a server or a hierarchy.
     */
    public static int settle(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return -1;
        }
        UUID id = player.getUUID();
        Optional<Identifier> sect = MurimAttachments.get(player).sect();
        // Reads the roll without creating it, so players who never touched seats don't force one
        // into existence; later seat work uses `get`.
        SeatRoll roll = server.overworld().getDataStorage().get(SeatRoll.TYPE);
        if (roll != null) {
            for (Identifier held : roll.sectsHeldBy(id)) {
                // The alliance seat is kept no matter what the sect is; `AllianceRanks.settle`
                // handles it next.
                if (!sect.equals(Optional.of(held)) && !MurimAlliance.ID.equals(held)) {
                    roll.release(held, id);
                }
            }
        }
        AllianceRanks.settle(player);
        Optional<Hierarchy> found = CultMerit.hierarchy(player);
        if (found.isEmpty()) {
            return -1;
        }
        Hierarchy hierarchy = found.get();
        int earned = CultMerit.earned(player);
        int realm = MurimAttachments.get(player).realm();
        if (!hierarchy.titles().isEmpty() && roll != null) {
            TitleSeats.settle(player, hierarchy, roll);
        }
        if (hierarchy.hasSeats()) {
            roll = SeatRoll.get(server);
            // `first` is the best rank merit and realm qualify for; a held seat ranked above it
            // (smaller index) is released.
            int first = hierarchy.rankIndex(earned, realm);
            Optional<String> held = roll.seatOf(hierarchy.sect(), id);
            if (held.isPresent()) {
                int at = exact(hierarchy, held.get());
                // Unknown ids (-1) and seats that are no longer seated are dropped too.
                if (at < 0 || at < first || !hierarchy.rank(at).seated()) {
                    roll.release(hierarchy.sect(), id);
                }
            }
            // Walks down from `first`, taking the first free seat, and stops at an unseated or
            // already-held rank so a held seat is never swapped for a lower one.
            for (int k = first; k < hierarchy.lowest(); k++) {
                Hierarchy.Rank rank = hierarchy.rank(k);
                if (!rank.seated() || roll.holds(hierarchy.sect(), rank.id(), id)) {
                    break;
                }
                if (roll.free(hierarchy.sect(), rank) > 0) {
                    roll.seat(hierarchy.sect(), rank.id(), new SeatRoll.Holder(
                            id, player.getScoreboardName(), realm, earned, HierarchyData.now(server)));
                    break;
                }
            }
            // Refreshes the stored realm and merit used by challenges and by `weakest`.
            roll.touch(hierarchy.sect(), id, player.getScoreboardName(), realm, earned);
        }
        int now = rank(player, hierarchy, earned);
        announce(player, hierarchy, now);
        return now;
    }

    private static void announce(ServerPlayer player, Hierarchy hierarchy, int now) {
        MeritState state = CultMerit.state(player);
        String id = hierarchy.rank(now).id();
        // Rank unchanged since the last announcement: no message, no save, no manual credit.
        if (id.equals(state.shown())) {
            return;
        }
        // An empty `shown` is the first settle, which records the rank silently.
        if (!state.shown().isEmpty()) {
            int before = exact(hierarchy, state.shown());
            // A smaller index is a promotion; an unknown previous id counts as one.
            boolean up = before < 0 || now < before;
            player.sendSystemMessage(Component.translatable(voice(hierarchy, up ? "merit.rank" : "merit.rank_lost"),
                    SectRanks.rankName(hierarchy, now)).withStyle(color(hierarchy)));
        }
        player.setData(MurimAttachments.CULT_MERIT, state.withShown(id));
        player.refreshTabListName();
        // Every promotion counts towards manuals; a drop takes nothing away.
        if (!state.shown().isEmpty() && up(hierarchy, state.shown(), now)) {
            Manuals.promoted(player);
        }
    }

    /** Whether the announced rank `before` stands below the true `now`. */
    private static boolean up(Hierarchy hierarchy, String before, int now) {
        int at = exact(hierarchy, before);
        return at < 0 || now < at;
    }
    public enum Challenge {
        /** No server, or no sect hierarchy. */
        NOT_MEMBER,
        /** No seat one rank up to challenge for. */
        NOTHING,
        /** Lost a challenge too recently. */
        COOLDOWN,
        /** The seat was empty: taken without a fight. */
        CLAIMED,
        /** The seat was held by an NPC and passed on without a fight. */
        SUCCEEDED,
        /** Took the seat off its holder. */
        WON,
        /** The holder won the bout. */
        LOST
    }

    /**
     * Challenge for the seated rank one above the player's current one, if they qualify for it:
     * a free seat is claimed, an NPC-held seat is succeeded, otherwise the weakest holder is
     * fought. A lost bout starts the challenge cooldown.
     */
    public static Challenge challenge(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Optional<Hierarchy> found = CultMerit.hierarchy(player);
        if (server == null || found.isEmpty()) {
            return Challenge.NOT_MEMBER;
        }
        Hierarchy hierarchy = found.get();
        int earned = CultMerit.earned(player);
        int realm = MurimAttachments.get(player).realm();
        // Settles first so the target rank is worked out from the seats the player holds right
        // now.
        int cur = settle(player);
        // Index 0 is the top rung, so there is nothing above it to challenge for.
        if (cur <= 0 || !hierarchy.hasSeats()) {
            return Challenge.NOTHING;
        }
        int target = cur - 1;
        Hierarchy.Rank rank = hierarchy.rank(target);
        if (!rank.seated()) {
            return Challenge.NOTHING;
        }
        // Only the rank exactly one step up can be challenged, and the player must qualify for it
        // by merit and realm.
        if (!hierarchy.qualifies(target, earned, realm)) {
            return Challenge.NOTHING;
        }
        SeatRoll roll = SeatRoll.get(server);
        long now = HierarchyData.now(server);
        // `cooldown` holds the tick a lost challenge ends at; only a loss sets it.
        if (now < roll.cooldown(player.getUUID())) {
            return Challenge.COOLDOWN;
        }
        SeatRoll.Holder claimant = new SeatRoll.Holder(
                player.getUUID(), player.getScoreboardName(), realm, earned, now);
        if (roll.free(hierarchy.sect(), rank) > 0) {
            roll.seat(hierarchy.sect(), rank.id(), claimant);
            settle(player);
            return Challenge.CLAIMED;
        }
        // NPC-held seats pass to the player with no bout.
        if (roll.npcHeld(hierarchy.sect(), rank) > 0) {
            roll.seat(hierarchy.sect(), rank.id(), claimant);
            player.sendSystemMessage(
                    Component.translatable(voice(hierarchy, "seat.succession"), SectRanks.rankName(hierarchy, target))
                            .withStyle(color(hierarchy)));
            settle(player);
            return Challenge.SUCCEEDED;
        }
        SeatRoll.Holder holder = roll.weakest(hierarchy.sect(), rank.id()).orElse(null);
        if (holder == null) {
            return Challenge.NOTHING;
        }
        NpcDuel.Outcome outcome = bout(holder.realm(), realm);
        // Example: challenger realm 5 against holder realm 5 is EVEN; the challenger wins only
        // with more earned merit than the holder.
        if (!challengerWins(outcome, earned, holder.earned())) {
            roll.cooldown(player.getUUID(), now + CHALLENGE_COOLDOWN);
            player.sendSystemMessage(Component.translatable(voice(hierarchy, "seat.lost"),
                    holder.name(), SectRanks.rankName(hierarchy, target)).withStyle(ChatFormatting.GRAY));
            return Challenge.LOST;
        }
        // The holder is released before the claimant is seated, so the seat count never goes over
        // the limit.
        roll.release(hierarchy.sect(), holder.id());
        roll.seat(hierarchy.sect(), rank.id(), claimant);
        player.sendSystemMessage(Component.translatable(voice(hierarchy, "seat.won"),
                holder.name(), SectRanks.rankName(hierarchy, target)).withStyle(color(hierarchy)));
        if (server.getPlayerList().getPlayer(holder.id()) instanceof ServerPlayer unseated) {
            unseated.sendSystemMessage(Component.translatable(voice(hierarchy, "seat.unseated"),
                    player.getName(), SectRanks.rankName(hierarchy, target)).withStyle(ChatFormatting.GRAY));
            // Settles the unseated holder only if they are online; an offline holder is settled at
            // their next login.
            settle(unseated);
        }
        settle(player);
        return Challenge.WON;
    }

    /** The localized name of a realm index, or the bare number if it is unknown. */
    public static Component realmName(MinecraftServer server, int realm) {
        Progression progression = server.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // Out-of-range or unknown realms fall back to the number, so the message never fails.
        if (progression == null || realm < 0 || realm >= progression.realms().size()) {
            return Component.literal(Integer.toString(realm));
        }
        return Component.translatable("realm.murimcraft." + progression.realms().get(realm).id());
    }

    /** The ladder index holding exactly `id`, or -1. */
    static int exact(Hierarchy hierarchy, String id) {
        for (int k = 0; k < hierarchy.ranks().size(); k++) {
            if (hierarchy.rank(k).id().equals(id)) {
                return k;
            }
        }
        return -1;
    }

    /** The translation key under the cult or sect namespace, by the hierarchy's demonic flag. */
    public static String voice(Hierarchy hierarchy, String key) {
        return (hierarchy.demonic() ? "murimcraft.cult." : "murimcraft.sect.") + key;
    }

    public static ChatFormatting color(Hierarchy hierarchy) {
        return hierarchy.demonic() ? ChatFormatting.DARK_RED : ChatFormatting.GOLD;
    }
}
