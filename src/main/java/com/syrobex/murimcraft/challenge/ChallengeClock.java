package com.syrobex.murimcraft.challenge;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Rivals;
import com.syrobex.murimcraft.cultivation.Walls;
import com.syrobex.murimcraft.hierarchy.TitleChallenges;
import com.syrobex.murimcraft.hierarchy.TitleStake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The challenge rules on top of {@link ChallengeBook}. Challenge deadlines are
 * wall-clock milliseconds, so a pending challenge survives a restart; a live duel
 * is a 64-block bubble with a game-time limit.
 */
public final class ChallengeClock {

    private ChallengeClock() {}

    /**
     * Maximum distance between the two duelists, in blocks; the same limit applies to accepting a
     * challenge, to starting a life-and-death duel and to the running reach check.
     */
    public static final double DUEL_RANGE = 64.0;

    /**
     * A duel's length in game time — 5 minutes. A duel still undecided when it
     * runs out ends in a draw.
     */
    public static final long DUEL_TICKS = 6_000L;

    /**
     * Each non-OK value names its refusal message through ChallengeCommand.report, which looks up
     * "refuse." plus the lowercase name, so renaming a constant also renames its translation key.
     */
    public enum Result { OK, SELF, PENDING, OUTGOING, BUSY, NONE, AWAY, NO_PVP, ABSENT, COMBAT, GONE }

    /**
     * How a challenge or duel was decided; its lowercase name selects the
     * win/loss message.
     */
    public enum Outcome { SILENCE, DECLINE, DUEL, FORFEIT, FELL }

    /** A live duel — an agreed private pvp bubble, torn down when decided. */
    public static final class Duel {
        /**
         * A duel is stored under both UUIDs in DUELS, so either player finds the same instance; a
         * and b are the challenger and the target when the duel comes from accept.
         */
        final UUID a, b;
        final String aName, bName;
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final long endsAt;                  // game-time tick
        final boolean lifeAndDeath;
        Duel(ServerPlayer a, ServerPlayer b, long endsAt) {
            this(a, b, endsAt, false);
        }
        Duel(ServerPlayer a, ServerPlayer b, long endsAt, boolean lifeAndDeath) {
            this.lifeAndDeath = lifeAndDeath;
            this.a = a.getUUID(); this.b = b.getUUID();
            this.aName = a.getName().getString(); this.bName = b.getName().getString();
            this.dimension = a.level().dimension();
            // The midpoint of the two starting positions; tickDuels uses it to decide which player
            // fled when they drift out of range.
            this.center = a.position().add(b.position()).scale(0.5);
            this.endsAt = endsAt;
        }
        /**
         * other and name assume id is a or b; any other UUID is treated as a, so other returns b
         * and name returns aName.
         */
        boolean has(UUID id) { return a.equals(id) || b.equals(id); }
        UUID other(UUID id) { return a.equals(id) ? b : a; }
        String name(UUID id) { return a.equals(id) ? aName : bName; }
    }

    /**
     * Server-side, in memory only: duels are never saved, and the map is cleared when the server
     * stops, so a restart ends every live duel without a verdict.
     */
    private static final Map<UUID, Duel> DUELS = new HashMap<>();

    public static void register() {
        // The server clock: lapse deadlines and check running duels.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            // Runs every 20 server ticks, so deadlines and duel reach are checked at one-second
            // granularity, and a duel may run up to a second past endsAt.
            if (server.getTickCount() % 20 != 0) return;     // about once a second
            expire(server, System.currentTimeMillis());
            tickDuels(server);                               // reach, time limit, absence
        });
        // A duel is decided by the first blow that would kill; lesser hits pass.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre e) -> {
            if (e.getEntity() instanceof ServerPlayer victim
                    && e.getSource().getEntity() instanceof ServerPlayer attacker) {
                // Only player-on-player damage is routed through duelHit; damage from mobs or the
                // environment passes normally even mid-duel.
                e.setNewDamage(duelHit(victim, attacker, e.getNewDamage()));
            }
        });
        // Dying during a duel loses it.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // By the time a death event fires, duelHit has already ended a duel lost to the
                // opponent's blow, so this catches only deaths from other causes, which count as
                // FELL.
                leave(p.level().getServer(), p.getUUID(), Outcome.FELL);
            }
        });
        // Logging out during a duel forfeits it.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                leave(p.level().getServer(), p.getUUID(), Outcome.FORFEIT);
            }
        });
        // On login, deliver the challenges that arrived while the player was away.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                remind(p, System.currentTimeMillis());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> DUELS.clear());
    }

    /**
     * Posts a title challenge carrying a stake. Same book and limits as a plain
     * challenge: one per pair, one outgoing per challenger.
     */
    public static Result titleChallenge(ServerPlayer from, UUID to, String toName,
                                        TitleStake stake, long now) {
        MinecraftServer server = from.level().getServer();
        if (from.getUUID().equals(to)) return Result.SELF;
        // Unlike challenge, this does not require that the target be online or that the challenger
        // can harm them; it checks only the overworld pvp rule.
        if (!pvp(server)) return Result.NO_PVP;
        ChallengeBook book = ChallengeBook.get(server);
        if (book.between(from.getUUID(), to).isPresent()) return Result.PENDING;
        if (book.outgoing(from.getUUID()).isPresent()) return Result.OUTGOING;
        long window = windowMillis(server);
        var p = new ChallengeBook.Pending(from.getUUID(), from.getName().getString(), to, toName,
                now + window, Optional.of(stake));
        book.add(p);
        from.sendSystemMessage(Component.translatable("murimcraft.title.challenge.sent",
                toName, TitleChallenges.titleName(server, stake), clock(window))
                .withStyle(ChatFormatting.GOLD));
        ServerPlayer target = server.getPlayerList().getPlayer(to);
        if (target != null) target.sendSystemMessage(
                TitleChallenges.received(server, p, now));
        return Result.OK;
    }

    /** The acceptance window, in ms, from the overworld gamerule. */
    public static long windowMillis(MinecraftServer server) {
        // Hours to milliseconds: a gamerule value of 24 gives 86,400,000 ms. The cast to long
        // comes before the multiply, so large hour values do not overflow int.
        return (long) server.overworld().getGameRules().get(
                MurimGameRules.CHALLENGE_WINDOW_HOURS.get()) * 3_600_000L;
    }

    public static Result challenge(ServerPlayer from, ServerPlayer to, long now) {
        if (from.getUUID().equals(to.getUUID())) return Result.SELF;
        if (!pvp(from.level().getServer()) || !from.canHarmPlayer(to)) return Result.NO_PVP;
        MinecraftServer server = from.level().getServer();
        ChallengeBook book = ChallengeBook.get(server);
        if (book.between(from.getUUID(), to.getUUID()).isPresent()) return Result.PENDING;
        if (book.outgoing(from.getUUID()).isPresent()) return Result.OUTGOING;
        long window = windowMillis(server);
        book.add(new ChallengeBook.Pending(from.getUUID(), from.getName().getString(),
                to.getUUID(), to.getName().getString(), now + window));
        from.sendSystemMessage(msg("sent", to.getName(), clock(window)));
        to.sendSystemMessage(msg("received", from.getName(), clock(window)).withStyle(ChatFormatting.GOLD));
        return Result.OK;
    }

    /**
     * Accept an incoming challenge. A challenge with a stake is handed to
     * {@link TitleChallenges}; a plain one starts a duel if the challenger is
     * online and within range. Without a name, the first incoming challenge is taken.
     */
    public static Result accept(ServerPlayer target, @Nullable String fromName, long now) {
        MinecraftServer server = target.level().getServer();
        ChallengeBook book = ChallengeBook.get(server);
        Optional<ChallengeBook.Pending> open = find(book, target.getUUID(), fromName);
        if (open.isEmpty()) return Result.NONE;
        var p = open.get();
        if (p.stake().isPresent()) return TitleChallenges.accept(target, p);
        ServerPlayer challenger = server.getPlayerList().getPlayer(p.challenger());
        if (challenger == null || challenger.level() != target.level()
                || challenger.distanceTo(target) > DUEL_RANGE) return Result.AWAY;
        // This checks the target's own level pvp rule, whereas challenge and expire check the
        // overworld's, so a duel in another dimension follows that dimension's rule.
        if (!target.level().getGameRules().get(GameRules.PVP) || !target.canHarmPlayer(challenger))
            return Result.NO_PVP;
        // An existing duel is untouchable — never void one to start another.
        if (inDuel(target.getUUID()) || inDuel(challenger.getUUID())) return Result.BUSY;

        // The challenge is removed only after every check passes, so a refused acceptance leaves
        // it standing until its deadline.
        book.remove(p);
        // Duel length is measured on overworld game time, matching the clock tickDuels compares
        // endsAt against.
        Duel d = new Duel(challenger, target, server.overworld().getGameTime() + DUEL_TICKS);
        DUELS.put(d.a, d);
        DUELS.put(d.b, d);
        challenger.sendSystemMessage(msg("duel_start", target.getName()).withStyle(ChatFormatting.RED));
        target.sendSystemMessage(msg("duel_start", challenger.getName()).withStyle(ChatFormatting.RED));
        return Result.OK;
    }

    /**
     * Starts a life-and-death duel between two players — checked like an
     * acceptance (in range, pvp on, both able to harm each other) but with no
     * pending challenge. Its result goes to {@link Rivals} instead of the tally.
     */
    public static Result lifeAndDeath(ServerPlayer a, ServerPlayer b) {
        if (a.getUUID().equals(b.getUUID())) return Result.SELF;
        if (a.level() != b.level() || a.distanceTo(b) > DUEL_RANGE) return Result.AWAY;
        if (!pvp(a.level().getServer()) || !a.canHarmPlayer(b) || !b.canHarmPlayer(a)) return Result.NO_PVP;
        if (inDuel(a.getUUID()) || inDuel(b.getUUID())) return Result.BUSY;
        // No pending challenge is consumed and no messages are sent here; announcing the duel is
        // left to the caller.
        Duel d = new Duel(a, b, a.level().getServer().overworld().getGameTime() + DUEL_TICKS, true);
        DUELS.put(d.a, d);
        DUELS.put(d.b, d);
        return Result.OK;
    }

    /** Whether {@code player} is in a life-and-death duel. */
    public static boolean lifeAndDeath(UUID player) {
        Duel d = DUELS.get(player);
        return d != null && d.lifeAndDeath;
    }

    /** This player's live duel opponent, if any. */
    public static Optional<UUID> opponent(UUID player) {
        Duel d = DUELS.get(player);
        return d == null ? Optional.empty() : Optional.of(d.other(player));
    }

    /** Ends this player's duel without deciding it — neither side scores and no
        draw is announced. Returns whether there was a duel to void. */
    public static boolean voidDuel(UUID player) {
        Duel d = DUELS.get(player);
        if (d == null) return false;
        // drop removes the duel without calling decide or Rivals, so neither side scores.
        drop(d);
        return true;
    }

    /** Decline an incoming challenge. */
    public static Result decline(ServerPlayer target, @Nullable String fromName) {
        MinecraftServer server = target.level().getServer();
        ChallengeBook book = ChallengeBook.get(server);
        Optional<ChallengeBook.Pending> open = find(book, target.getUUID(), fromName);
        if (open.isEmpty()) return Result.NONE;
        // Declining a title challenge forfeits it.
        if (open.get().stake().isPresent()) {
            TitleChallenges.forfeit(server, open.get(), true);
            return Result.OK;
        }
        book.remove(open.get());
        // Declining a plain challenge counts as a loss to the challenger.
        decide(server, open.get().challenger(), open.get().challengerName(),
                target.getUUID(), target.getName().getString(), Outcome.DECLINE);
        return Result.OK;
    }

    /**
     * The expiry pass: a challenge left unanswered past its deadline is won by the
     * challenger. Returns how many lapsed.
     */
    public static int expire(MinecraftServer server, long now) {
        ChallengeBook book = ChallengeBook.get(server);
        // With pvp off, lapsed challenges are dropped without scoring.
        boolean pvp = pvp(server);
        int n = 0;
        // Removing entries mid-loop assumes book.pending() returns something that tolerates
        // removal from the book during iteration.
        for (var p : book.pending()) {
            // Expiry is on wall-clock milliseconds, so a deadline that passes while the server is
            // down lapses on the first pass after restart.
            if (p.deadline() > now) continue;
            n++;
            // A lapsed title challenge is forfeited by its target.
            if (p.stake().isPresent()) {
                // With pvp off, a player-staked title challenge is dropped silently, but one whose
                // stake is an npc is still forfeited by its target.
                if (!pvp && !p.stake().get().npc()) {
                    book.remove(p);
                    continue;
                }
                TitleChallenges.forfeit(server, p, false);
                continue;
            }
            book.remove(p);
            if (!pvp) continue;       // no contest, nobody scored
            decide(server, p.challenger(), p.challengerName(), p.target(), p.targetName(), Outcome.SILENCE);
        }
        return n;
    }

    /**
     * A duel ends on the first blow that would kill: damage below the victim's
     * health passes untouched; the killing blow is reduced to leave the victim at
     * 1 health and the attacker wins the duel.
     */
    public static float duelHit(ServerPlayer victim, Entity attacker, float amount) {
        Duel d = DUELS.get(victim.getUUID());
        if (d == null || attacker.getUUID().equals(victim.getUUID()) || !d.has(attacker.getUUID()))
            return amount;                  // no duel / self-hurt / outsider
        // Compares against current health only; absorption or later reductions are not considered,
        // so a blow exactly equal to health counts as killing.
        if (amount < victim.getHealth()) return amount;      // a killing blow has not landed yet
        end(victim.level().getServer(), d, attacker.getUUID(), victim.getUUID(), Outcome.DUEL);
        // Leaves the victim at 1 health: at 15 health a 20-point blow becomes 14. The max keeps
        // this from going negative when health is already below 1.
        return Math.max(0.0F, victim.getHealth() - 1.0F);    // the blow that would kill, withheld
    }

    /** Duel checks on the world clock: presence, reach and the time limit. */
    public static void tickDuels(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates over a copy because end and drop remove entries from DUELS; the set also
        // collapses the two map entries to one visit per duel.
        for (Duel d : new LinkedHashSet<>(DUELS.values())) {
            ServerPlayer pa = server.getPlayerList().getPlayer(d.a);
            ServerPlayer pb = server.getPlayerList().getPlayer(d.b);
            boolean aHere = pa != null && pa.level().dimension() == d.dimension;
            boolean bHere = pb != null && pb.level().dimension() == d.dimension;

            // Both gone or both in another dimension: the duel is voided with no score rather than
            // guessing a loser.
            if (!aHere && !bHere) { drop(d); continue; }
            if (!aHere || !bHere) {            // one present: the other left and forfeits
                UUID gone = aHere ? d.b : d.a;
                end(server, d, d.other(gone), gone, Outcome.FORFEIT);
                continue;
            }
            if (pa.distanceTo(pb) > DUEL_RANGE) {
                // Out of range: whoever is farther from the duel's starting midpoint fled.
                UUID fled = pa.position().distanceToSqr(d.center)
                        >= pb.position().distanceToSqr(d.center) ? d.a : d.b;
                end(server, d, d.other(fled), fled, Outcome.FORFEIT);
                continue;
            }
            // Reach and presence are checked before time, so a player who flees in the final
            // second still forfeits instead of drawing.
            if (now >= d.endsAt) {             // time ran out undecided: a draw
                drop(d);
                pa.sendSystemMessage(msg("draw", pb.getName()));
                pb.sendSystemMessage(msg("draw", pa.getName()));
            }
        }
    }

    private static boolean pvp(MinecraftServer server) {
        // Challenges follow the overworld's pvp gamerule.
        return server.overworld().getGameRules().get(GameRules.PVP);
    }

    public static boolean inDuel(UUID player) { return DUELS.containsKey(player); }

    // ----------------------------------------------------------- views / helpers

    /** /challenge with no args — tally, standing challenges either way, own duel. */
    public static List<Component> status(ServerPlayer p, long now) {
        ChallengeBook book = ChallengeBook.get(p.level().getServer());
        ChallengeBook.Tally t = book.record(p.getUUID());
        List<Component> out = new ArrayList<>();
        out.add(msg("record", t.wins(), t.losses()));
        for (var in : book.incoming(p.getUUID())) {
            out.add(msg("record.incoming", in.challengerName(), clock(in.deadline() - now))
                    .withStyle(ChatFormatting.GOLD));
        }
        book.outgoing(p.getUUID()).ifPresent(o ->
                out.add(msg("record.outgoing", o.targetName(), clock(o.deadline() - now))));
        Duel d = DUELS.get(p.getUUID());
        if (d != null) out.add(msg("record.dueling", d.name(d.other(p.getUUID())))
                .withStyle(ChatFormatting.RED));
        return out;
    }

    /** Tab-completion for accept/decline — the names of the standing challengers. */
    public static List<String> challengers(MinecraftServer server, UUID target) {
        return ChallengeBook.get(server).incoming(target).stream()
                .map(ChallengeBook.Pending::challengerName).toList();
    }

    /** "35m" / "2h 5m" / "<1m" for a remaining span. */
    public static String clock(long millis) {
        // Negative spans clamp to zero, and rounding is down: 125 minutes 59 seconds reads "2h
        // 5m", anything under a minute reads "<1m".
        long minutes = Math.max(0, millis) / 60_000L;
        if (minutes < 1) return "<1m";
        long h = minutes / 60, m = minutes % 60;
        return h > 0 ? h + "h " + m + "m" : m + "m";
    }

    /** Login: repeat every challenge still waiting for this player. */
    private static void remind(ServerPlayer p, long now) {
        var incoming = ChallengeBook.get(p.level().getServer()).incoming(p.getUUID());
        for (var in : incoming) {
            if (in.stake().isPresent()) {
                p.sendSystemMessage(TitleChallenges.received(
                        p.level().getServer(), in, now));
            } else {
                p.sendSystemMessage(msg("received", Component.literal(in.challengerName()),
                        clock(in.deadline() - now)).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** The first incoming challenge, matching the challenger's name if one is given. */
    private static Optional<ChallengeBook.Pending> find(ChallengeBook book, UUID target,
                                                        @Nullable String fromName) {
        // Name match ignores case; with no name, or several matching entries, the first in the
        // book's incoming order wins.
        return book.incoming(target).stream()
                .filter(p -> fromName == null || p.challengerName().equalsIgnoreCase(fromName))
                .findFirst();
    }

    /** The leaver loses their duel, if they are in one. */
    private static void leave(MinecraftServer server, UUID leaver, Outcome why) {
        Duel d = DUELS.get(leaver);
        if (d != null) end(server, d, d.other(leaver), leaver, why);
    }

    /** Tears down a decided duel; a life-and-death result goes to {@link Rivals},
        any other is booked as a normal verdict. */
    private static void end(MinecraftServer server, Duel d, UUID winner, UUID loser, Outcome why) {
        // The duel is dropped before the verdict is booked, so any event raised while scoring no
        // longer sees these players as dueling.
        drop(d);
        if (d.lifeAndDeath) {
            Rivals.playerDuelDecided(server, winner, loser);
            return;
        }
        decide(server, winner, d.name(winner), loser, d.name(loser), why);
    }

    private static void drop(Duel d) {
        // Two-argument remove only deletes a key still mapped to this exact duel, so tearing down
        // a stale duel cannot remove a newer one for the same player.
        DUELS.remove(d.a, d);
        DUELS.remove(d.b, d);
    }

    /** The verdict, whoever it came from: book the tally, tell both. */
    private static void decide(MinecraftServer server, UUID winner, String winnerName,
                               UUID loser, String loserName, Outcome why) {
        ChallengeBook.get(server).score(winner, loser);
        // The lowercase outcome name picks the message keys, such as "win.duel" and
        // "loss.silence".
        String kind = why.name().toLowerCase(Locale.ROOT);
        ServerPlayer w = server.getPlayerList().getPlayer(winner);
        ServerPlayer l = server.getPlayerList().getPlayer(loser);
        if (w != null) w.sendSystemMessage(msg("win." + kind, loserName).withStyle(ChatFormatting.GREEN));
        // Every decided challenge grants the winner insight; only a duel won by a
        // blow also counts toward their Walls, against the loser's realm.
        Insight.duelWon(w);
        if (why == Outcome.DUEL && l != null) {
            // w may be null if the winner is offline while the loser is not.
            Walls.won(w,
                    MurimAttachments.get(l).realm());
        }
        if (l != null) l.sendSystemMessage(msg("loss." + kind, winnerName).withStyle(ChatFormatting.RED));
    }

    public static MutableComponent msg(String key, Object... args) {
        return Component.translatable("murimcraft.challenge." + key, args);
    }
}
