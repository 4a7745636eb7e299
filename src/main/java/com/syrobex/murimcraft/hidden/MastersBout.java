package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.hierarchy.Arena;
import com.syrobex.murimcraft.npc.NpcBody;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.stats.Stats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The bout for a {@link HiddenSect} held by a master: win and the sect is passed;
 * lose and you are sent away to rest before you may try again. Neither side dies:
 * a killing blow is reduced to leave the target at 1 HP and the bout is resolved
 * on the next tick.
 *
 * <p>Hits are counted from the damage the server actually applies, and the ring
 * is re-checked every half-second so stepping out forfeits the bout.
 */
public final class MastersBout {
    /** Minimum ticks between two scored hits from the same side. */
    public static final int HIT_GAP = 10;

    public enum Outcome {
        WON,
        LOST,
        DRAW
    }

    /** One live bout between a cultivator and a hidden-sect master. */
    static final class Bout {
        final UUID player;
        final SectMaster master;
        final HiddenSect sect;
        final HiddenSect.Duel rules;
        /**
         * Taken when the bout starts; the ring is measured from here and the master is snapped
         * back here afterwards, wherever the fight has drifted.
         */
        final BlockPos home;
        final float homeYaw;
        final int realm;
        final long started;
        int playerHits;
        int masterHits;
        /**
         * Starts far enough in the past that the first hit always clears HIT_GAP, and halved so
         * that subtracting it from a game time cannot overflow a long.
         */
        long playerHitAt = Long.MIN_VALUE / 2;
        long masterHitAt = Long.MIN_VALUE / 2;
        /**
         * Set by the damage or death handlers and read on the next server tick; once set, further
         * hits in this bout are ignored.
         */
        @Nullable Outcome pending;

        Bout(ServerPlayer player, SectMaster master, HiddenSect sect, HiddenSect.Duel rules, long now) {
            this.player = player.getUUID();
            this.master = master;
            this.sect = sect;
            this.rules = rules;
            this.home = master.blockPosition();
            this.homeYaw = master.getYRot();
            // Clamped at 0 so a negative realm from Cultivators never reaches the hold-back
            // calculation.
            this.realm = Math.max(0, Cultivators.realm(player));
            this.started = now;
        }
    }

    /** Keyed by the player's UUID; a bout is found from its master by scanning the values. */
    private static final Map<UUID, Bout> LIVE = new HashMap<>();

    private MastersBout() {
    }

    // ---- lifecycle -------------------------------------------------------

    /** Wires the damage/death/tick/leave choke points. */
    static void register() {
        // Lowest priority, so the final damage amount is adjusted after everyone else.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MastersBout::onDamage);
        // Highest priority, so the bout cancels a death before other listeners treat it as final.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, MastersBout::onDeath);
        // Runs after every server tick, which is where flagged bouts are actually resolved.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Bout b = LIVE.get(e.getEntity().getUUID());
            if (b != null) {
                // Logging out mid-bout counts as a loss and starts the rest clock; finish still
                // finds the player, since the logout event fires before the player list drops
                // them.
                finish(e.getEntity().level().getServer(), b, Outcome.LOST);
            }
        });
        // Bouts hold live entity references, so nothing may survive into the next server start.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LIVE.clear());
    }

    // ---- queries ---------------------------------------------------------

    /** True while {@code entity} is either end of a live bout. */
    public static boolean inBout(Entity entity) {
        return boutOf(entity) != null;
    }

    /** {@code [playerHits, masterHits]} for a bout in progress. */
    public static Optional<int[]> score(ServerPlayer player) {
        Bout b = LIVE.get(player.getUUID());
        return b == null ? Optional.empty() : Optional.of(new int[] {b.playerHits, b.masterHits});
    }

    /**
     * The gates that turn {@code player} away from the bout: already in a bout or
     * a vigil, the master already in a bout, not in survival, dueling in the
     * arena, still inside the rest clock, or the seat held by someone else.
     * {@code null} means fight.
     */
    static @Nullable String refusal(ServerPlayer player, SectMaster master, HiddenSect sect) {
        // The vigil is checked as well, so a player can never run a bout and a watch at the same
        // time.
        if (LIVE.containsKey(player.getUUID()) || boutOf(master) != null || NightOfCold.standing(player)) {
            return "murimcraft.hidden.bout.busy";
        }
        if (player.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                || player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            return "murimcraft.hidden.bout.not_survival";
        }
        // Already dueling in the arena.
        if (Arena.dueling(player)) {
            return "murimcraft.hidden.bout.busy";
        }
        long now = player.level().getGameTime();
        // restUntil is compared to game time, so the rest only runs down while the world is
        // ticking.
        if (HiddenSects.state(player).restUntil(sect.sect()) > now) {
            return "murimcraft.hidden.bout.rest";
        }
        if (!HiddenSects.seatFree(player.level().getServer(), sect, master, player.getUUID())) {
            return "murimcraft.hidden.seat.held";
        }
        return null;
    }

    // ---- start -----------------------------------------------------------

    /**
     * Challenge {@code master} to the sect's bout. {@code false} (plus a line
     * spoken by the master when refused) when the sect offers no duel or the
     * challenge is refused.
     */
    public static boolean start(ServerPlayer player, SectMaster master, HiddenSect sect) {
        Optional<HiddenSect.Duel> rules = sect.duel();
        if (rules.isEmpty()) {
            return false;
        }
        String why = refusal(player, master, sect);
        if (why != null) {
            say(player, master, Component.translatable(why));
            return false;
        }

        Bout b = new Bout(player, master, sect, rules.get(), player.level().getGameTime());
        // Registered before health is reset, so any damage listeners fire while the bout is
        // already live.
        LIVE.put(player.getUUID(), b);

        // Both sides start at full health.
        Stats.apply(player);
        player.setHealth(player.getMaxHealth());
        master.setHealth(master.getMaxHealth());
        master.duel(player);
        master.setAggressive(true);

        say(player, master, Component.translatable("murimcraft.hidden.bout.open." + sect.sect().getPath()));
        player.level().playSound(null, master.blockPosition(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 0.6f, 1.4f);
        // Shows the 0-0 score straight away instead of waiting for the first hit.
        progress(player, b);
        return true;
    }

    // ---- resolution ------------------------------------------------------

    private static @Nullable Bout boutOf(Entity entity) {
        Bout b = LIVE.get(entity.getUUID());
        if (b != null) {
            return b;
        }
        // Linear scan over live bouts; the map is keyed only by player, so the master needs this
        // to find his own bout.
        for (Bout x : LIVE.values()) {
            if (x.master == entity) {
                return x;
            }
        }
        return null;
    }

    /** The attacker as the server sees it: source entity first, direct entity otherwise. */
    private static @Nullable Entity attacker(LivingDamageEvent.Pre e) {
        Entity src = e.getSource().getEntity();
        return src != null ? src : e.getSource().getDirectEntity();
    }

    private static void onDamage(LivingDamageEvent.Pre e) {
        // This check is cheap and skips the scan in boutOf when no bouts are running.
        if (LIVE.isEmpty() || !(e.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity hurt = e.getEntity();
        Bout b = boutOf(hurt);
        // After a verdict is flagged, later hits neither score nor get softened, until the next
        // tick resolves the bout.
        if (b == null || b.pending != null) {
            return;
        }
        Entity by = attacker(e);
        long now = level.getGameTime();
        boolean masterHurt = hurt == b.master;
        // The player is compared by UUID and the master by identity, because the Bout holds the
        // master's entity but only the player's UUID.
        boolean fromFoe = by != null && (masterHurt ? by.getUUID().equals(b.player) : by == b.master);

        // Scale the master's blows on the player down to what he would deal at the player's realm.
        if (!masterHurt && fromFoe && b.rules.holdBackToRealm()) {
            // Applied before the killing-blow check, so the scaled damage is what decides whether
            // the blow is lethal.
            e.setNewDamage(e.getNewDamage() * holdBack(level, b));
        }

        // Swap the killing blow for the win/loss flag; the target is left at 1 HP
        // and the bout ends on the next tick.
        if (fromFoe && e.getNewDamage() >= hurt.getHealth()) {
            e.setNewDamage(Math.max(0f, hurt.getHealth() - 1f));
            b.pending = masterHurt ? Outcome.WON : Outcome.LOST;
        }

        // A hit from the other end of this bout scores a point.
        if (!fromFoe || e.getNewDamage() <= 0f) {
            return;
        }
        // Each side's hits are counted in their own gap window: with HIT_GAP 10, hits at ticks 100
        // and 105 count once and a hit at 110 counts again.
        if (masterHurt && now - b.playerHitAt >= HIT_GAP) {
            b.playerHitAt = now;
            b.playerHits++;
        } else if (!masterHurt && now - b.masterHitAt >= HIT_GAP) {
            b.masterHitAt = now;
            b.masterHits++;
        } else {
            return;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(b.player);
        if (p != null) {
            progress(p, b);
        }
        // A killing-blow verdict set above takes precedence over reaching the hit count.
        if (b.pending == null && b.playerHits >= b.rules.winHits()) {
            b.pending = Outcome.WON;
        } else if (b.pending == null && b.masterHits >= b.rules.loseHits()) {
            b.pending = Outcome.LOST;
        }
    }

    /**
     * What fraction of his own swing to let a bout master land: the attack damage
     * his body would have at the player's realm over his current
     * {@link Attributes#ATTACK_DAMAGE}, capped at 1. Returns 1 when there is no
     * progression or the master has no attack damage.
     */
    static float holdBack(ServerLevel level, Bout b) {
        Progression progression = level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        double own = b.master.getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (progression == null || own <= 0) {
            return 1f;
        }
        double held = NpcBody.forMob(progression, b.master, b.realm).attackDamage();
        return (float) Math.min(1.0, held / own);
    }

    private static void onDeath(LivingDeathEvent e) {
        if (LIVE.isEmpty()) {
            return;
        }
        Bout b = boutOf(e.getEntity());
        if (b == null) {
            return;
        }
        // A death that did not come from the other end of this bout is not
        // cancelled; it ends the bout as a draw (master) or a loss (player).
        Entity by = e.getSource().getEntity();
        boolean masterDied = e.getEntity() == b.master;
        boolean bout = by != null && (masterDied ? by.getUUID().equals(b.player) : by == b.master);
        if (!bout) {
            // The death is left to go ahead.
            b.pending = masterDied ? Outcome.DRAW : Outcome.LOST;
            return;
        }
        // The strike that would have ended it: spared instead, the verdict arrives
        // on the next tick.
        e.setCanceled(true);
        // Cancelling keeps the entity alive, and health is forced to 1 because it may already be
        // at 0.
        e.getEntity().setHealth(1f);
        // A verdict already flagged by the damage handler is kept.
        if (b.pending == null) {
            b.pending = masterDied ? Outcome.WON : Outcome.LOST;
        }
    }

    // ---- the per-tick watchdog ------------------------------------------

    private static void tick(MinecraftServer server) {
        if (LIVE.isEmpty()) {
            return;
        }
        server.overworld().getGameTime();
        // Iterates over a copy because finish removes entries from LIVE during the loop.
        for (Bout b : List.copyOf(LIVE.values())) {
            // A flagged bout is resolved on the tick after the hit.
            if (b.pending != null) {
                finish(server, b, b.pending);
                continue;
            }
            // The checks below run every 10 ticks, that is every half-second; pending verdicts are
            // settled on every tick.
            if (server.getTickCount() % 10 != 0) {
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(b.player);
            // Checked before the player so that a vanished master always gives a draw, even if the
            // player has also left.
            if (b.master.isRemoved() || !b.master.isAlive()) {
                finish(server, b, Outcome.DRAW);
                continue;
            }
            // Leaving, dying, changing dimension or stepping out of the ring forfeits.
            if (p == null || !p.isAlive() || p.level() != b.master.level() || p.isSpectator()
                    || p.blockPosition().distSqr(b.home) > (double) b.rules.ring() * b.rules.ring()) {
                finish(server, b, Outcome.LOST);
                continue;
            }
            // Running out the clock counts as a loss.
            if (b.master.level().getGameTime() - b.started >= b.rules.timeTicks()) {
                finish(server, b, Outcome.LOST);
                continue;
            }
            // Forces the master's target back onto the player if other AI has pulled it elsewhere.
            if (b.master.getTarget() != p) {
                b.master.duel(p);
            }
        }
    }

    /** Resolves player {@code player}'s bout as {@code outcome}; {@code DRAW} when there is none. */
    public static Outcome end(ServerPlayer player, Outcome outcome) {
        Bout b = LIVE.get(player.getUUID());
        if (b == null) {
            return Outcome.DRAW;
        }
        finish(player.level().getServer(), b, outcome);
        return outcome;
    }

    // ---- resolution ------------------------------------------------------

    private static void finish(MinecraftServer server, Bout b, Outcome outcome) {
        // Guards against double resolution, for example from logout and tick in the same tick, or
        // a later bout by the same player.
        if (LIVE.get(b.player) != b) {
            return; // already resolved
        }
        LIVE.remove(b.player);

        SectMaster m = b.master;
        m.setTarget(null);
        m.setAggressive(false);
        m.getNavigation().stop();
        // A dead or removed master is not moved or healed.
        if (m.isAlive() && !m.isRemoved()) {
            // Send him back home at full health.
            m.snapTo(b.home.getX() + 0.5, b.home.getY(), b.home.getZ() + 0.5, b.homeYaw, 0f);
            m.setHealth(m.getMaxHealth());
        }

        ServerPlayer p = server.getPlayerList().getPlayer(b.player);
        // The bout is already removed, so an offline player gets no pass and no rest clock.
        if (p == null) {
            return; // player gone
        }
        // A dead player is not healed, so a forfeit by death stays a death.
        if (p.isAlive()) {
            p.setHealth(p.getMaxHealth());
        }
        String path = b.sect.sect().getPath();
        switch (outcome) {
            case WON -> {
                HiddenSects.update(p, s -> s.pass(b.sect.sect()));
                say(p, m, Component.translatable("murimcraft.hidden.bout.won." + path));
                p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.PLAYERS, 1f, 1f);
                // Checked with isAlive again because the master may win by being spared or end the
                // bout dead through a draw path.
                if (m.isAlive() && m.mayJoin(p)) {
                    m.join(p);
                }
            }
            case LOST -> {
                // The rest clock runs from the moment of resolution, not from the start of the
                // bout.
                long until = p.level().getGameTime() + b.rules.restTicks();
                HiddenSects.update(p, s -> s.rest(b.sect.sect(), until));
                say(p, m, Component.translatable("murimcraft.hidden.bout.lost." + path));
            }
            case DRAW -> p.sendSystemMessage(
                    Component.translatable("murimcraft.hidden.bout.broken").withStyle(ChatFormatting.GRAY));
        }
    }

    private static void progress(ServerPlayer p, Bout b) {
        p.connection.send(new ClientboundSetActionBarTextPacket(Component
                .translatable("murimcraft.hidden.bout.score", b.playerHits, b.rules.winHits(),
                        b.masterHits, b.rules.loseHits())
                .withStyle(ChatFormatting.GOLD)));
    }

    static void say(ServerPlayer player, Mob master, Component line) {
        player.sendSystemMessage(Component.translatable("murimcraft.master.say", master.getName(), line));
    }
}
