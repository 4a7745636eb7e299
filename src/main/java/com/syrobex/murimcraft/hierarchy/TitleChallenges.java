package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.challenge.ChallengeBook;
import com.syrobex.murimcraft.challenge.ChallengeClock;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Title challenges: NPC challengers on a timer, and accepting or forfeiting pending challenges
 * over a title seat, written as {@link ChallengeBook.Pending} entries.
 */
public final class TitleChallenges {
    /** How often NPC challenges are checked (once a minute). */
    public static final int CHECK_TICKS = 1200;
    /** Bounds of the delay before an NPC challenges, in hours. */
    public static final long NPC_MIN_HOURS = 24;
    public static final long NPC_SPREAD_HOURS = 24;

    private TitleChallenges() {}

    /** Runs {@link #npcTick} every {@link #CHECK_TICKS} server ticks. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Runs once every 1200 ticks, roughly every minute at 20 TPS; deadlines themselves use
            // wall-clock time.
            if (e.getServer().getTickCount() % CHECK_TICKS == 0)
                npcTick(e.getServer(), System.currentTimeMillis());
        });
    }

    /** The delay before the next NPC challenge: 24–48 hours in milliseconds, by a roll in [0, 1]. */
    public static long npcDelay(double roll) {
        // The roll is clamped, e.g. 0.5 gives 36 h = 129,600,000 ms; rolls of -1 or 2 give 24 h
        // and 48 h.
        return Math.round((NPC_MIN_HOURS + NPC_SPREAD_HOURS * Math.clamp(roll, 0, 1)) * 3_600_000.0);
    }

    /** A player challenges the holder of a title; tells the player why when it is refused. */
    static boolean send(ServerPlayer from, Hierarchy h, int title, SeatRoll.Holder holder) {
        // The stake records the challenger's realm and earned merit, so an offline challenger can
        // still be seated from it later.
        TitleStake stake = new TitleStake(h.sect(), h.titles().get(title).id(), false,
            MurimAttachments.get(from).realm(), CultMerit.earned(from));
        ChallengeClock.Result r = ChallengeClock.titleChallenge(from, holder.id(), holder.name(),
            stake, System.currentTimeMillis());
        if (r == ChallengeClock.Result.OK) return true;
        from.sendSystemMessage(ChallengeClock.msg("refuse." + r.name().toLowerCase(Locale.ROOT),
            holder.name()).withStyle(ChatFormatting.RED));
        return false;
    }

    /** The sect's current hierarchy, if it still has the staked title. */
    private static Optional<Hierarchy> book(MinecraftServer server, TitleStake s) {
        // A hierarchy that has since dropped the title is treated as having no hierarchy, which
        // voids the stake.
        return SectRanks.of(server, s.sect())
            .filter(h -> h.titleIndex(s.title()) >= 0);
    }

    public static Component titleName(MinecraftServer server, TitleStake s) {
        return book(server, s).map(h -> Arena.titleName(h, h.titleIndex(s.title())))
            .orElse(Component.literal(s.title()));
    }

    /** Whether {@code id} may challenge for title {@code index}: from one title below, or unseated for the lowest. */
    static boolean eligible(SeatRoll roll, Hierarchy h, UUID id, int index) {
        int held = TitleSeats.heldBy(roll, h, id);
        // The lowest title is open only to someone holding no title; any other title is open only
        // to the holder of the title one index higher, for example index 2 to whoever holds 3.
        return index == h.titles().size() - 1 ? held < 0 : held == index + 1;
    }

    /** The holder entry of {@code id} in the sect's roll, if seated. */
    private static Optional<SeatRoll.Holder> seated(SeatRoll roll, Hierarchy h, UUID id) {
        return roll.seatOf(h.sect(), id)
            .flatMap(t -> roll.holders(h.sect(), t).stream().filter(x -> x.id().equals(id)).findFirst());
    }

    /** The message shown to the challenged player, with accept and decline buttons. */
    public static MutableComponent received(MinecraftServer server, ChallengeBook.Pending p, long now) {
        String who = p.challengerName();
        Component accept = Component.translatable("murimcraft.title.challenge.accept")
            .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.RunCommand("/murim challenge accept " + who)));
        Component decline = Component.translatable("murimcraft.title.challenge.decline")
            .withStyle(s -> s.withColor(ChatFormatting.RED)
                .withClickEvent(new ClickEvent.RunCommand("/murim challenge decline " + who)));
        return Component.translatable("murimcraft.title.challenge.received",
                who, titleName(server, p.stake().orElseThrow()),
                ChallengeClock.clock(p.deadline() - now), accept, decline)
            .withStyle(ChatFormatting.GOLD);
    }

    /** Accepts a pending challenge and opens the arena, after checking again that the stake still stands. */
    public static ChallengeClock.Result accept(ServerPlayer target, ChallengeBook.Pending p) {
        MinecraftServer server = target.level().getServer();
        ChallengeBook book = ChallengeBook.get(server);
        TitleStake s = p.stake().orElseThrow();
        Optional<Hierarchy> found = book(server, s);
        SeatRoll roll = found.map(h -> TitleSeats.roll(server, h)).orElse(null);
        int index = found.map(h -> h.titleIndex(s.title())).orElse(-1);
        // Checks again that the target still holds the title and the challenger is still eligible;
        // a stale challenge is removed as GONE.
        if (found.isEmpty() || !roll.holds(s.sect(), s.title(), target.getUUID())
                || !eligible(roll, found.get(), p.challenger(), index)) {
            book.remove(p);
            return ChallengeClock.Result.GONE;
        }
        Hierarchy h = found.get();

        ServerPlayer cp = null;
        SeatRoll.Holder challenger;
        if (s.npc()) {
            Optional<SeatRoll.Holder> npc = seated(roll, h, p.challenger());
            if (npc.isEmpty()) { book.remove(p); return ChallengeClock.Result.GONE; }
            challenger = npc.get();
        } else {
            cp = server.getPlayerList().getPlayer(p.challenger());
            // ABSENT, NO_PVP and BUSY leave the challenge pending so it can still be accepted
            // later.
            if (cp == null) return ChallengeClock.Result.ABSENT;
            if (!server.overworld().getGameRules().get(GameRules.PVP)) return ChallengeClock.Result.NO_PVP;
            if (Arena.unready(cp) != null) return ChallengeClock.Result.BUSY;
            challenger = TitleSeats.snapshot(cp);
        }
        String why = Arena.unready(target);
        if (why != null) return why.equals("in_combat") ? ChallengeClock.Result.COMBAT : ChallengeClock.Result.BUSY;

        // The pending entry is removed before the arena opens and is added back only if opening
        // fails.
        book.remove(p);
        if (!Arena.open(server, h, index, challenger, TitleSeats.snapshot(target), cp, target)) {
            // The arena didn't open: put the challenge back
            book.add(p);
            return ChallengeClock.Result.BUSY;
        }
        return ChallengeClock.Result.OK;
    }

    /** A declined or expired challenge: the challenger takes the title if the stake still stands. */
    public static void forfeit(MinecraftServer server, ChallengeBook.Pending p, boolean declined) {
        ChallengeBook book = ChallengeBook.get(server);
        book.remove(p);
        TitleStake s = p.stake().orElseThrow();
        Component title = titleName(server, s);
        ServerPlayer cp = s.npc() ? null : server.getPlayerList().getPlayer(p.challenger());
        ServerPlayer tp = server.getPlayerList().getPlayer(p.target());
        Optional<Hierarchy> found = book(server, s);
        SeatRoll roll = found.map(h -> TitleSeats.roll(server, h)).orElse(null);
        int index = found.map(h -> h.titleIndex(s.title())).orElse(-1);
        // A forfeit gives the title only while the target still holds it and the challenger is
        // still eligible; otherwise both players are told the challenge is void.
        if (!found.isEmpty() && roll.holds(s.sect(), s.title(), p.target())
                && eligible(roll, found.get(), p.challenger(), index)) {
            Hierarchy h = found.get();
            // Taken before the swap so the loser can be told which title they dropped to.
            int before = TitleSeats.heldBy(roll, h, p.challenger());
            // An offline player challenger is taken from the stake
            SeatRoll.Holder winner = s.npc() ? seated(roll, h, p.challenger()).orElse(null)
                : cp != null ? TitleSeats.snapshot(cp)
                : new SeatRoll.Holder(p.challenger(), p.challengerName(), s.realm(), s.earned(),
                    HierarchyData.now(server));
            if (winner != null && TitleSeats.take(roll, h, index, winner, p.target())) {
                // Only player challengers are scored.
                if (!s.npc()) book.score(p.challenger(), p.target());
                String kind = declined ? "decline" : "silence";
                if (cp != null) {
                    cp.sendSystemMessage(Component.translatable("murimcraft.title.challenge.win." + kind,
                        p.targetName(), title).withStyle(ChatFormatting.GOLD));
                    cp.refreshTabListName();
                }
                if (tp != null) {
                    MutableComponent line = Component.translatable("murimcraft.title.challenge.loss." + kind,
                        p.challengerName(), title);
                    // The "dropped" note is added only when the challenger's old title index was
                    // above the staked one.
                    if (before > index)
                        line.append(" ").append(Component.translatable("murimcraft.title.challenge.dropped",
                            Arena.titleName(h, before)));
                    tp.sendSystemMessage(line.withStyle(ChatFormatting.RED));
                    tp.refreshTabListName();
                }
            }
            return;
        }
        Component gone = Component.translatable("murimcraft.title.challenge.void", title)
            .withStyle(ChatFormatting.GRAY);
        if (cp != null) cp.sendSystemMessage(gone);
        if (tp != null) tp.sendSystemMessage(gone);
    }

    /** Sends due NPC title challenges to seated players. @return challenges sent. */
    public static int npcTick(MinecraftServer server, long now) {
        TitleWatch watch = TitleWatch.get(server);
        ChallengeBook book = ChallengeBook.get(server);
        RandomSource rng = server.overworld().getRandom();
        int sent = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Optional<Hierarchy> found = CultMerit.hierarchy(p).filter(h -> !h.titles().isEmpty());
            SeatRoll roll = found.map(h -> TitleSeats.roll(server, h)).orElse(null);
            int held = found.map(h -> TitleSeats.heldBy(roll, h, p.getUUID())).orElse(-1);
            UUID id = p.getUUID();
            // Losing every title clears the schedule, so getting a title back starts a fresh
            // delay.
            if (held < 0) { watch.forget(id); continue; } // only title holders are watched

            long due = watch.due(id);
            // A due of 0 means no schedule; the first pass only schedules.
            if (due == 0) { watch.schedule(id, now + npcDelay(rng.nextDouble())); continue; }
            if (now < due) continue;
            // Skip players who already face a title challenge
            if (book.incoming(id).stream().anyMatch(x -> x.stake().isPresent())) continue;
            Optional<SeatRoll.Holder> npc = TitleSeats.contender(roll, found.get(), held);
            // An NPC that already has an outgoing challenge is skipped without rescheduling, so
            // the holder is checked again on the next pass.
            if (npc.isPresent() && book.outgoing(npc.get().id()).isPresent()) continue;

            // Reschedule whether or not a contender was found
            watch.schedule(id, now + npcDelay(rng.nextDouble()));
            if (npc.isEmpty()) continue;
            Hierarchy h = found.get();
            // NPC stakes carry earned merit 0; forfeit seats NPC challengers from the roll
            // instead.
            TitleStake stake = new TitleStake(h.sect(), h.titles().get(held).id(), true,
                npc.get().realm(), 0);
            ChallengeBook.Pending pending = new ChallengeBook.Pending(
                npc.get().id(), npc.get().name(), id, p.getScoreboardName(),
                now + ChallengeClock.windowMillis(server), Optional.of(stake));
            book.add(pending);
            p.sendSystemMessage(received(server, pending, now));
            sent++;
        }
        return sent;
    }

    /** A title challenge waiting on {@code player}'s answer, or null. */
    public static ChallengeBook.@Nullable Pending incoming(MinecraftServer server, UUID player) {
        // Only challenges with a stake are title challenges; if there are several, the first is
        // returned.
        return ChallengeBook.get(server).incoming(player).stream()
            .filter(x -> x.stake().isPresent()).findFirst().orElse(null);
    }
}
