package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The title seats of a sect's hierarchy: who holds them, whether a challenge for one is
 * allowed, and how a won fight changes the roll.
 */
public final class TitleSeats {

    private TitleSeats() {}

    /** Why a seat cannot be taken, in the order the rules are checked. */
    public enum Refusal {
        /** You can challenge. */
        NONE,
        /** The school carries no title book. */
        NO_BOOK,
        /** Nothing to challenge you on. */
        NO_TITLE,
        /** You hold the title, or one at least as high. */
        ALREADY_HELD,
        /** The title is neither the entry one nor the one directly above the title you hold. */
        NEEDS_BELOW,
        /** Short of the title's merit or realm. */
        NOT_QUALIFIED,
        /** Challenge refused for a while after losing. */
        COOLDOWN,
    }

    /**
     * @param title  the title up for grabs, or {@code -1}
     * @param foe    who you fight; empty on a refusal
     */
    public record Challenge(Refusal refusal, int title, Optional<SeatRoll.Holder> foe) {
        static Challenge refuse(Refusal r, int title) {
            return new Challenge(r, title, Optional.empty());
        }
    }

    // ---------------------------------------------------------------------------- npcs

    /** An NPC's identity, derived from sect and name so it stays the same across restarts. */
    public static UUID npcId(Identifier sect, String name) {
        // nameUUIDFromBytes gives a name-based (type 3) UUID, so the same sect and name always
        // give the same id. Changing this prefix would orphan NPC seats already saved under the
        // old ids.
        return UUID.nameUUIDFromBytes(("murimcraft:title_holder/" + sect + "/" + name)
                .getBytes(StandardCharsets.UTF_8));
    }

    static SeatRoll.Holder npc(Identifier sect, Hierarchy.NpcHolder holder) {
        // Book NPCs carry no merit and a seated-since of 0, so they sort as seated before any
        // player.
        return new SeatRoll.Holder(npcId(sect, holder.name()), holder.name(),
                holder.realm(), 0, 0L, true);
    }

    // --------------------------------------------------------------------------- reading

    /**
     * The saved roll for this sect's book, seeding vacancies from the book the first time a
     * title is seen. A title added to a live book later inherits its NPCs the same way.
     */
    public static SeatRoll roll(MinecraftServer server, Hierarchy h) {
        var roll = SeatRoll.get(server);
        for (var t : h.titles()) {
            // Seeding happens once per title. A vacancy a player later frees is not refilled from
            // the book.
            if (!roll.seeded(h.sect(), t.id())) {
                roll.seed(h.sect(), t.id(), t.holders().stream().map(n -> npc(h.sect(), n)).toList());
            }
        }
        return roll;
    }

    /** Who currently holds the seat at {@code index}. */
    public static List<SeatRoll.Holder> seats(MinecraftServer server, Hierarchy h, int index) {
        return roll(server, h).holders(h.sect(), h.titles().get(index).id());
    }

    /** The index of the title {@code id} holds, or -1. */
    public static int heldBy(SeatRoll roll, Hierarchy h, UUID id) {
        // A seat the current book no longer lists maps through titleIndex, which may not find it.
        return roll.seatOf(h.sect(), id).map(h::titleIndex).orElse(-1);
    }

    /**
     * The title the next promotion would aim at: one above what is held, or the foot of
     * the ladder for a newcomer. {@code -1} means there is nowhere left to climb.
     */
    public static int next(SeatRoll roll, Hierarchy h, UUID id) {
        // Index 0 is the top title and the last index is the entry title. With four titles, a
        // newcomer aims at 3, a holder of 2 aims at 1, and a holder of 0 gets -1.
        int held = heldBy(roll, h, id);
        return held < 0 ? h.titles().size() - 1 : held - 1;
    }

    /**
     * First refusal wins, in {@link Refusal} order. {@code requested == null} aims at the
     * next title up, as given by {@link #next}.
     */
    public static Challenge check(ServerPlayer player, Hierarchy h, @Nullable String requested) {
        var server = player.level().getServer();
        // An empty book and a missing server refuse alike, before the roll is touched.
        if (server == null || h.titles().isEmpty()) return Challenge.refuse(Refusal.NO_BOOK, -1);
        SeatRoll roll = roll(server, h);
        UUID id = player.getUUID();
        int held = heldBy(roll, h, id);
        int target = requested == null ? next(roll, h, id) : h.titleIndex(requested);
        // With a non-empty book, next() is negative only for the top holder, so this refusal
        // reports title 0.
        if (requested == null && target < 0) {
            return Challenge.refuse(Refusal.ALREADY_HELD, Math.max(held, 0));
        }
        if (target < 0) return Challenge.refuse(Refusal.NO_TITLE, -1);
        // A lower index is a higher title, so held <= target means the player already sits at or
        // above the target.
        if (held >= 0 && held <= target) return Challenge.refuse(Refusal.ALREADY_HELD, target);
        int entry = h.titles().size() - 1;
        // Skipping titles is refused. From held 3 only 2 may be challenged, while the entry title
        // is open to anyone not already above it.
        if (target != entry && held != target + 1) {
            return Challenge.refuse(Refusal.NEEDS_BELOW, target);
        }
        var title = h.titles().get(target);
        int realm = MurimAttachments.get(player).realm();
        // Both merit and realm must meet the title's minimum. The cooldown is checked only after
        // this.
        if (CultMerit.earned(player) < title.merit() || realm < title.realm()) {
            return Challenge.refuse(Refusal.NOT_QUALIFIED, target);
        }
        if (HierarchyData.now(server) < roll.cooldown(id)) {
            return Challenge.refuse(Refusal.COOLDOWN, target);
        }
        // The weakest seated NPC first; with the seat full of players, its weakest holder;
        // otherwise the book's first NPC for the title.
        var seated = roll.holders(h.sect(), title.id());
        // Among NPCs, the lowest realm is fought first, and between equal realms the one seated
        // earliest.
        var npc = seated.stream()
                .filter(SeatRoll.Holder::npc)
                .min(Comparator.comparingInt(SeatRoll.Holder::realm).thenComparingLong(SeatRoll.Holder::since));
        if (npc.isPresent()) return new Challenge(Refusal.NONE, target, npc);
        // Players are challenged only when no NPC remains and every seat is filled.
        if (seated.size() >= title.seats()) {
            return new Challenge(Refusal.NONE, target, roll.weakest(h.sect(), title.id()));
        }
        // Below capacity with no seated NPC, the fight is against a fresh copy of the book's first
        // NPC for the title.
        return new Challenge(Refusal.NONE, target, Optional.of(npc(h.sect(), title.holders().getFirst())));
    }

    /** The record a challenger carries into the ring. */
    public static SeatRoll.Holder snapshot(ServerPlayer player) {
        // The snapshot's seated-since is the current time, which becomes the winner's since when
        // seated.
        return new SeatRoll.Holder(player.getUUID(), player.getScoreboardName(),
                MurimAttachments.get(player).realm(), CultMerit.earned(player),
                HierarchyData.now(player.level().getServer()));
    }

    // --------------------------------------------------------------------------- writing

    /** Grant the title at {@code index} to the player after beating {@code foe}. */
    public static boolean win(ServerPlayer player, Hierarchy h, int index, UUID foe) {
        var server = player.level().getServer();
        if (server == null || index < 0 || index >= h.titles().size()) return false;
        // The roll is reseeded by roll() before taking, so titles new to the book have their NPCs
        // present.
        return take(roll(server, h), h, index, snapshot(player), foe);
    }

    /**
     * Seat {@code winner} at {@code index}: straight in while there is room, otherwise in
     * place of {@code beaten}, who drops to the winner's old seat when that one was lower.
     */
    public static boolean take(SeatRoll roll, Hierarchy h, int index, SeatRoll.Holder winner, UUID beaten) {
        if (index < 0 || index >= h.titles().size()) return false;
        var title = h.titles().get(index);
        int before = heldBy(roll, h, winner.id());
        List<SeatRoll.Holder> seated = new ArrayList<>(roll.holders(h.sect(), title.id()));
        // The winner is dropped from the count so that re-winning a seat already held does not use
        // up a second slot.
        seated.removeIf(x -> x.id().equals(winner.id()));
        // When there is room, no one is displaced, and beaten is ignored even if seated.
        if (seated.size() < title.seats()) {
            roll.seat(h.sect(), title.id(), winner);
            return true;
        }
        var loser = seated.stream().filter(x -> x.id().equals(beaten)).findFirst();
        // If beaten no longer holds this seat, for example because it left during the fight, the
        // win does not apply.
        if (loser.isEmpty() || !roll.replace(h.sect(), title.id(), beaten, winner)) return false;
        // before > index means the winner came from a lower title. The loser takes that freed
        // seat. A newcomer (before = -1) leaves the loser unseated.
        if (before > index) {
            var l = loser.get();
            roll.seat(h.sect(), h.titles().get(before).id(),
                    new SeatRoll.Holder(l.id(), l.name(), l.realm(), l.earned(), winner.since(), l.npc()));
        }
        return true;
    }

    /** The strongest NPC seated one title below {@code index}, the longest-seated among equals. */
    public static Optional<SeatRoll.Holder> contender(SeatRoll roll, Hierarchy h, int index) {
        // The title below index is index + 1. The entry title has nothing below it.
        if (index < 0 || index + 1 >= h.titles().size()) return Optional.empty();
        return roll.holders(h.sect(), h.titles().get(index + 1).id()).stream()
                .filter(SeatRoll.Holder::npc)
                .max(Comparator.comparingInt(SeatRoll.Holder::realm)
                        .thenComparing(Comparator.comparingLong(SeatRoll.Holder::since).reversed()));
    }

    /** Puts the player on challenge cooldown after a loss. */
    public static void lost(ServerPlayer player) {
        var server = player.level().getServer();
        if (server != null) lost(server, player.getUUID());
    }

    /** Starts a cooldown of 24000 ticks from now. */
    public static void lost(MinecraftServer server, UUID player) {
        // 24000 ticks is one Minecraft day. A second loss restarts the cooldown from the new time
        // rather than adding to it.
        SeatRoll.get(server).cooldown(player, HierarchyData.now(server) + 24000L);
    }

    /**
     * Settle one player against the roll: refresh the record of a seat they still qualify
     * for, release it otherwise.
     */
    static void settle(ServerPlayer player, Hierarchy h, SeatRoll roll) {
        if (h.titles().isEmpty()) return;
        UUID id = player.getUUID();
        int held = heldBy(roll, h, id);
        // Any stale seat left for an id that holds no listed title is cleared.
        if (held < 0) { roll.release(h.sect(), id); return; }
        int realm = MurimAttachments.get(player).realm();
        int earned = CultMerit.earned(player);
        var title = h.titles().get(held);
        // Falling below the merit or realm of the held title loses the seat. Nothing demotes the
        // player to a lower title.
        if (earned < title.merit() || realm < title.realm()) {
            roll.release(h.sect(), id);
        } else {
            // Refreshes the stored name, realm and merit so that foe choice and demotion use
            // current values.
            roll.touch(h.sect(), id, player.getScoreboardName(), realm, earned);
        }
    }
}
