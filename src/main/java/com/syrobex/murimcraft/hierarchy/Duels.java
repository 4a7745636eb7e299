/*
 * Runs one-on-one duels for sect seats on the server. A challenge is stored in PENDING under the
 * holder's UUID until the holder accepts, declines or lets it time out. Accepting turns the
 * challenge into a Duel in ACTIVE, and the per-tick loop moves that duel through its countdown,
 * start and time limit. Damage and death listeners keep duellists' player damage inside their own
 * running duel. Every ending, whether by leaving, losing, timeout or logout, goes through finish,
 * which updates the sect's SeatBook and tells the players involved. Both collections are static,
 * in memory only, and are emptied when the server stops.
 */
package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Sect duels. A member challenges a seat holder of the same sect; the holder accepts or
 * declines, and enough declines forfeit the seat. A duel is fought in a ring around where
 * the two stood, after a countdown and within a time limit.
 */
public final class Duels {
    /**
     * A pending challenge; expires is the game tick from HierarchyData.now after which tick treats
     * it as declined.
     */
    record Challenge(UUID challenger, UUID holder, Identifier sect, long expires) {}

    /**
     * A running duel, fixed at acceptance except for started, which flips once when the countdown
     * ends and from then on lets the two deal damage.
     */
    static final class Duel {
        final UUID challenger;
        final UUID holder;
        final Identifier sect;
        final ResourceKey<Level> dimension;
        final Vec3 centre;
        final long fightsAt;
        final long endsAt;
        boolean started;

        Duel(UUID challenger, UUID holder, Identifier sect, ResourceKey<Level> dimension,
                Vec3 centre, long fightsAt, long endsAt) {
            this.challenger = challenger;
            this.holder = holder;
            this.sect = sect;
            this.dimension = dimension;
            this.centre = centre;
            this.fightsAt = fightsAt;
            this.endsAt = endsAt;
        }

        /**
         * Returns the holder for any id that is not the challenger, including an id that is in
         * neither role.
         */
        UUID other(UUID id) {
            return id.equals(challenger) ? holder : challenger;
        }
    }

    /**
     * Keyed by the holder's UUID, so a holder has at most one open challenge; busy refuses a
     * second one.
     */
    private static final Map<UUID, Challenge> PENDING = new HashMap<>();
    private static final List<Duel> ACTIVE = new ArrayList<>();

    private Duels() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
        // HIGH priority lets the duel rule cancel player damage before normal-priority listeners
        // act on it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Duels::onIncoming);
        // HIGHEST priority cancels a duellist's death before other death listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Duels::onDeath);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            var d = duelOf(e.getEntity().getUUID());
            // A duellist who logs out loses, and the opponent wins with the "left" reason.
            if (d != null) finish(e.getEntity().level().getServer(), d, d.other(e.getEntity().getUUID()), "left");
            // Challenges involving the departing player are dropped outright, so they count as no
            // decline.
            PENDING.values().removeIf(c -> c.challenger().equals(e.getEntity().getUUID())
                    || c.holder().equals(e.getEntity().getUUID()));
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { PENDING.clear(); ACTIVE.clear(); });
    }

    // ---- Queries -----------------------------------------------------------

    public static boolean inDuel(UUID id) {
        return duelOf(id) != null;
    }

    @Nullable
    static Duel duelOf(UUID id) {
        for (var d : ACTIVE) if (d.challenger.equals(id) || d.holder.equals(id)) return d;
        return null;
    }

    /**
     * A player is busy while in a duel, while holding an open challenge, or while waiting on one
     * they sent.
     */
    private static boolean busy(UUID id) {
        return duelOf(id) != null || PENDING.containsKey(id)
                || PENDING.values().stream().anyMatch(c -> c.challenger().equals(id));
    }

    // ---- Challenges --------------------------------------------------------

    public static Optional<Component> challenge(ServerPlayer challenger, ServerPlayer holder) {
        // The checks run from cheapest to costliest; the first that fails decides which refusal
        // the caller sees.
        var mine = SectRanks.membership(challenger);
        var theirs = SectRanks.membership(holder);
        if (mine.isEmpty()) {
            return refuse("not_member");
        }
        var h = mine.get().hierarchy();
        if (theirs.isEmpty() || !theirs.get().hierarchy().sect().equals(h.sect())
                || challenger == holder) {
            return refuse("not_rival");
        }
        // A duel may only be called where PvP is allowed.
        if (!challenger.level().isPvpAllowed()) {
            return refuse("no_pvp");
        }
        if (challenger.level() != holder.level()
                || challenger.distanceTo(holder) > h.duel().maxStartDistance()) {
            // The limit is passed as an argument so the refusal message can show it.
            return refuse("too_far", h.duel().maxStartDistance());
        }
        if (busy(challenger.getUUID()) || busy(holder.getUUID())) {
            return refuse("busy");
        }

        var server = challenger.level().getServer();
        long now = HierarchyData.now(server);
        var problem = mine.get().book().challengeProblem(h, challenger.getUUID(), holder.getUUID(),
                MurimAttachments.get(challenger).realm(), now);
        if (problem.isPresent()) {
            return refuse("problem." + problem.get().name().toLowerCase(Locale.ROOT),
                    SectRanks.rankName(h, theirs.get().rank()));
        }

        PENDING.put(holder.getUUID(), new Challenge(challenger.getUUID(), holder.getUUID(),
                h.sect(), now + h.duel().acceptTicks()));
        Component seat = SectRanks.rankName(h, theirs.get().rank());
        // acceptTicks / 20 turns ticks into whole seconds at 20 ticks per second.
        challenger.sendSystemMessage(msg("sent", holder.getName(), seat,
                h.duel().acceptTicks() / 20));
        // Reply buttons, not instructions to type.
        holder.sendSystemMessage(msg("received", challenger.getName(), seat)
                .append(" ").append(button("accept", "/cult accept", ChatFormatting.GREEN))
                .append(" ").append(button("decline", "/cult decline", ChatFormatting.RED)));
        return Optional.empty();
    }

    public static Optional<Component> accept(ServerPlayer holder) {
        // The challenge is removed before any check, so a refusal below still uses it up without
        // counting a decline.
        var c = PENDING.remove(holder.getUUID());
        var server = holder.level().getServer();
        var challenger = c == null ? null : server.getPlayerList().getPlayer(c.challenger());
        if (challenger == null) {
            return refuse("nothing_pending");
        }
        var h = SectRanks.of(server, c.sect());
        // The challenger must still be close by.
        if (h.isEmpty() || challenger.level() != holder.level()
                || challenger.distanceTo(holder) > 2 * h.map(x -> x.duel().maxStartDistance()).orElse(0)) {
            return refuse("too_far", 2 * h.map(x -> x.duel().maxStartDistance()).orElse(0));
        }
        long now = HierarchyData.now(server);
        var rules = h.get().duel();
        // The ring's centre is the midpoint of the two players. For example, (0,64,0) and
        // (10,64,4) give (5,64,2).
        var centre = challenger.position().add(holder.position()).scale(0.5);
        // The fight begins after the countdown and ends timeLimitTicks later. For example, at tick
        // 1000 with countdown 100 and limit 2400, fightsAt is 1100 and endsAt is 3500.
        ACTIVE.add(new Duel(c.challenger(), c.holder(), c.sect(), holder.level().dimension(),
                centre, now + rules.countdownTicks(), now + rules.countdownTicks() + rules.timeLimitTicks()));
        Component start = msg("accepted", rules.countdownTicks() / 20, rules.arenaRadius(),
                rules.timeLimitTicks() / 1200);
        challenger.sendSystemMessage(start);
        holder.sendSystemMessage(start);
        return Optional.empty();
    }

    public static Optional<Component> decline(ServerPlayer holder) {
        var c = PENDING.remove(holder.getUUID());
        if (c == null) {
            return refuse("nothing_pending");
        }
        declined(holder.level().getServer(), c);
        return Optional.empty();
    }

    /**
     * Called for explicit declines and for challenges that time out. A missing hierarchy means no
     * decline is counted.
     */
    private static void declined(MinecraftServer server, Challenge c) {
        var h = SectRanks.of(server, c.sect());
        if (h.isEmpty()) {
            return;
        }
        var data = HierarchyData.get(server);
        var book = data.book(c.sect());
        long now = HierarchyData.now(server);
        // The seat is read before decline and swap so the message names the seat that was
        // forfeited.
        int seat = book.rank(h.get(), c.holder());
        // The book counts the decline and reports whether it reached the forfeit threshold.
        boolean forfeit = book.decline(h.get(), c.holder(), now);
        data.setDirty();
        Component holderName = name(server, book, c.holder());
        Component challengerName = name(server, book, c.challenger());
        if (forfeit) {
            // The seat changes hands.
            book.swap(h.get(), c.challenger(), "", c.holder(), "");
            // Both players' timers are restarted after the seat changes hands.
            book.startTimers(h.get(), c.challenger(), c.holder(), now);
            announce(server, h.get(), msg("forfeit", holderName, SectRanks.rankName(h.get(), seat),
                    challengerName));
            refreshNames(server, c.challenger(), c.holder());
        } else {
            send(server, c.challenger(), msg("declined", holderName));
            send(server, c.holder(), msg("you_declined", h.get().duel().forfeitAfterDeclines()));
        }
    }

    // ---- Lifecycle ---------------------------------------------------------

    private static void tick(MinecraftServer server) {
        long now = HierarchyData.now(server);
        // The loop runs over copies because declined and finish can change the live collections
        // during iteration.
        for (var c : List.copyOf(PENDING.values())) {
            // The two-argument remove succeeds only if this same record is still stored, so a
            // challenge already handled is not declined twice.
            if (now >= c.expires() && PENDING.remove(c.holder(), c)) {
                declined(server, c);
            }
        }
        for (var d : List.copyOf(ACTIVE)) {
            var a = server.getPlayerList().getPlayer(d.challenger);
            var b = server.getPlayerList().getPlayer(d.holder);
            int radius = SectRanks.of(server, d.sect)
                    .map(h -> h.duel().arenaRadius()).orElse(24);
            // The challenger is checked first, so if both have left the ring the holder keeps the
            // seat. The continue statements ensure a finished duel is not checked further.
            if (outside(a, d, radius)) { finish(server, d, d.holder, "left"); continue; }
            if (outside(b, d, radius)) { finish(server, d, d.challenger, "left"); continue; }
            if (now >= d.endsAt) { finish(server, d, null, "time"); continue; }
            // Both players passed the outside checks, so a and b are non-null here.
            if (!d.started && now >= d.fightsAt) {
                d.started = true;
                a.sendSystemMessage(msg("fight"));
                b.sendSystemMessage(msg("fight"));
            }
        }
    }

    /**
     * A player counts as outside if offline, dead or in another dimension.
     */
    private static boolean outside(@Nullable ServerPlayer p, Duel d, int radius) {
        if (p == null || !p.isAlive() || p.level().dimension() != d.dimension) {
            return true;
        }
        double dx = p.getX() - d.centre.x, dz = p.getZ() - d.centre.z;
        // Only horizontal distance counts, so height is ignored. With radius 24, dx 20 and dz 15
        // give 625 > 576, which is outside.
        return dx * dx + dz * dz > (double) radius * radius;
    }

    private static void onIncoming(LivingIncomingDamageEvent e) {
        if (ACTIVE.isEmpty() || !(e.getEntity() instanceof Player victim)
                || !(e.getSource().getEntity() instanceof Player attacker)) {
            return;
        }
        var dv = duelOf(victim.getUUID());
        var da = duelOf(attacker.getUUID());
        // Damage between two players who are both outside any duel is left alone.
        if (dv == null && da == null) {
            return;
        }
        // Duellists only take and deal player damage within their own started duel.
        if (victim != attacker && (dv != da || !dv.started)) {
            e.setCanceled(true);
        }
    }

    // A duellist who would die is left at 1 health and loses instead.
    private static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        var d = duelOf(p.getUUID());
        if (d == null) {
            return;
        }
        e.setCanceled(true);
        p.setHealth(1f);
        p.clearFire();
        finish(p.level().getServer(), d, d.other(p.getUUID()), "beaten");
    }

    static void finish(MinecraftServer server, Duel d, @Nullable UUID winner, String how) {
        // The removal doubles as a guard, so a duel ended by a death and by the tick in the same
        // tick is settled once.
        if (!ACTIVE.remove(d)) {
            return; // already settled
        }
        var h = SectRanks.of(server, d.sect);
        if (h.isEmpty()) {
            // With no hierarchy the duel is simply dropped, with no result recorded.
            return;
        }
        var data = HierarchyData.get(server);
        var book = data.book(d.sect);
        long now = HierarchyData.now(server);
        // The seat is captured before any swap so messages name the contested seat.
        Component seat = SectRanks.rankName(h.get(), book.rank(h.get(), d.holder));
        Component challenger = name(server, book, d.challenger);
        Component holder = name(server, book, d.holder);

        if (d.challenger.equals(winner)) {
            book.swap(h.get(), d.challenger, "", d.holder, "");
            // how is one of "left" or "beaten" here, because the "time" ending always passes a
            // null winner.
            announce(server, h.get(), msg("won." + how, challenger, holder, seat));
        } else if (winner != null) {
            announce(server, h.get(), msg("defended." + how, holder, challenger, seat));
        } else {
            send(server, d.challenger, msg("draw", seat));
            send(server, d.holder, msg("draw", seat));
        }
        // Timers restart whatever the outcome.
        book.startTimers(h.get(), d.challenger, d.holder, now);
        data.setDirty();
        refreshNames(server, d.challenger, d.holder);
    }

    /** Ends every duel and pending challenge; returns how many there were. */
    public static int endAll() {
        // The returned count is the number of active duels plus pending challenges. None of them
        // is settled, declined or announced.
        int n = ACTIVE.size() + PENDING.size();
        ACTIVE.clear();
        PENDING.clear();
        return n;
    }

    // ---- Messages ----------------------------------------------------------

    private static void announce(MinecraftServer server, Hierarchy h, Component line) {
        for (var p : server.getPlayerList().getPlayers()) {
            // Players are matched by their own sect attachment, so online sect members receive the
            // message whatever their seat.
            if (MurimAttachments.get(p).sect().equals(Optional.of(h.sect()))) {
                p.sendSystemMessage(line);
            }
        }
    }

    private static void send(MinecraftServer server, UUID id, Component line) {
        var p = server.getPlayerList().getPlayer(id);
        if (p != null) {
            p.sendSystemMessage(line);
        }
    }

    private static void refreshNames(MinecraftServer server, UUID... ids) {
        for (var id : ids) {
            if (server.getPlayerList().getPlayer(id) instanceof ServerPlayer p) {
                p.refreshTabListName();
            }
        }
    }

    /**
     * An offline player is shown by the name stored on their seat, or "?" when there is no seat or
     * the name is empty.
     */
    private static Component name(MinecraftServer server, SeatBook book, UUID id) {
        var p = server.getPlayerList().getPlayer(id);
        return p != null ? p.getName()
                : Component.literal(book.seat(id).map(SeatBook.Seat::name)
                        .filter(s -> !s.isEmpty()).orElse("?"));
    }

    /**
     * Every key sits under the murimcraft.cult. prefix, so "fight" resolves to
     * murimcraft.cult.fight.
     */
    static MutableComponent msg(String key, Object... args) {
        return Component.translatable("murimcraft.cult." + key, args);
    }

    private static Optional<Component> refuse(String key, Object... args) {
        return Optional.of(msg("refuse." + key, args).withStyle(ChatFormatting.RED));
    }

    /**
     * The button runs the command when clicked, so the holder replies without typing.
     */
    private static Component button(String key, String command, ChatFormatting colour) {
        return msg(key).withStyle(s -> s.withColor(colour).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(command)));
    }
}
