package com.syrobex.murimcraft.hidden;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.site.SectMaster;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The endurance trial for a {@link HiddenSect}: stay within the master's ring for
 * the span while the cold drains your qi, more so in the rain, and the sect is
 * passed. Leave the ring or let the qi run out and you are sent away to rest
 * before you may try again.
 */
public final class NightOfCold {
    public enum Outcome {
        WON,
        LOST,
        DRAW
    }

    /** One player on one trial: the watch, the ring it must hold, the qi it spends. */
    static final class Vigil {
        final UUID player;
        final SectMaster master;
        final HiddenSect sect;
        final HiddenSect.Endure rules;
        final BlockPos home;
        final long started;
        /** Game time of the last drain. */
        long lastChill;
        /**
         * Set by chill when qi runs out; the tick watchdog resolves it on its next pass.
         */
        @Nullable Outcome pending;

        Vigil(ServerPlayer player, SectMaster master, HiddenSect sect, HiddenSect.Endure rules, long now) {
            this.player = player.getUUID();
            this.master = master;
            this.sect = sect;
            this.rules = rules;
            this.home = master.blockPosition();
            this.started = now;
            this.lastChill = now;
        }
    }

    /** Keyed by the player's UUID. */
    private static final Map<UUID, Vigil> LIVE = new HashMap<>();

    private NightOfCold() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Vigil v = LIVE.get(e.getEntity().getUUID());
            if (v != null) {
                // Logging out breaks the watch and counts as a loss.
                finish(e.getEntity().level().getServer(), v, Outcome.LOST);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LIVE.clear());
    }

    /** True while {@code player} is keeping the watch. */
    public static boolean standing(ServerPlayer player) {
        return LIVE.containsKey(player.getUUID());
    }

    /**
     * The gates that turn {@code player} away from the watch: already keeping one,
     * in a bout, not in survival, still inside the rest clock, the seat held by
     * someone else, or no qi to burn. {@code null} means stand.
     */
    static @Nullable String refusal(ServerPlayer player, SectMaster master, HiddenSect sect) {
        // Mirrors MastersBout.refusal, so each trial excludes the other.
        if (LIVE.containsKey(player.getUUID()) || MastersBout.inBout(player)) {
            return "murimcraft.hidden.bout.busy";
        }
        if (player.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                || player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            return "murimcraft.hidden.bout.not_survival";
        }
        long now = player.level().getGameTime();
        if (HiddenSects.state(player).restUntil(sect.sect()) > now) {
            return "murimcraft.hidden.endure.rest";
        }
        if (!HiddenSects.seatFree(player.level().getServer(), sect, master, player.getUUID())) {
            return "murimcraft.hidden.seat.held";
        }
        // With no qi there is nothing for the watch to spend, so refuse before the clock runs.
        Cultivation c = MurimAttachments.get(player);
        // Both pools must be positive: a zero inner pool would make every drain 0, and zero
        // current qi would lose on the first chill.
        if (c.innerQi() <= 0 || c.qi() <= 0) {
            return "murimcraft.hidden.endure.empty";
        }
        return null;
    }

    /**
     * Stand {@code player} to the watch under {@code master} for {@code sect}'s
     * endure trial. {@code false} (plus a line spoken by the master when refused)
     * when the sect offers no endurance trial or the watch is refused.
     */
    public static boolean start(ServerPlayer player, SectMaster master, HiddenSect sect) {
        Optional<HiddenSect.Endure> rules = sect.endure();
        if (rules.isEmpty()) {
            return false;
        }
        String why = refusal(player, master, sect);
        if (why != null) {
            MastersBout.say(player, master, Component.translatable(why));
            return false;
        }
        Vigil v = new Vigil(player, master, sect, rules.get(), player.level().getGameTime());
        LIVE.put(player.getUUID(), v);
        MastersBout.say(player, master, Component.translatable("murimcraft.hidden.endure.open." + sect.sect().getPath()));
        player.level().playSound(null, master.blockPosition(), SoundEvents.AMBIENT_CAVE.value(),
                SoundSource.WEATHER, 0.5f, 1.6f);
        // Shows the full timer and qi percentage at once, before the first drain.
        bar(player, v, MurimAttachments.get(player).qi(), MurimAttachments.get(player).innerQi());
        return true;
    }

    /**
     * The cold spends the player's qi: a share of the inner qi pool, larger in the
     * rain, is taken from the current qi. Called by the tick watchdog once a second.
     */
    public static void chill(ServerPlayer player) {
        Vigil v = LIVE.get(player.getUUID());
        if (v == null || v.pending != null) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        boolean storm = level.isRaining();
        float share = v.rules.share(storm);
        // Values captured inside the update lambda so they can be used after it returns.
        float[] left = new float[2];
        MurimAttachments.update(player, c -> {
            float pool = Math.max(c.innerQi(), 0f);
            // Example: pool 200 and share 0.05 takes 10 per second; the result never drops below
            // 0.
            float next = Math.max(0f, c.qi() - share * pool);
            left[0] = next;
            left[1] = pool;
            return c.withQi(next);
        });
        v.lastChill = level.getGameTime();
        // Once the flag is set, the next tick resolves the watch and further chills are skipped.
        if (left[0] <= 0f) {
            // The qi ran out: the watch is lost, not the player's life.
            v.pending = Outcome.LOST;
        } else {
            bar(player, v, left[0], left[1]);
        }
    }

    /** Per-tick watchdog: the cold bites once a second, and leaving the ring decides the watch. */
    public static void tick(MinecraftServer server) {
        if (LIVE.isEmpty()) {
            return;
        }
        // The overworld clock is used for every vigil; started and lastChill are taken from the
        // player's level time, so this assumes the two clocks agree.
        long now = server.overworld().getGameTime();
        for (Vigil v : List.copyOf(LIVE.values())) {
            if (v.pending != null) {
                finish(server, v, v.pending);
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(v.player);
            if (v.master.isRemoved() || !v.master.isAlive()) {
                finish(server, v, Outcome.DRAW);
                continue;
            }
            // Same ring test as the bout: squared distance from the master's starting position
            // against the squared radius.
            if (p == null || !p.isAlive() || p.level() != v.master.level() || p.isSpectator()
                    || p.blockPosition().distSqr(v.home) > (double) v.rules.ring() * v.rules.ring()) {
                // Breaking the watch is a loss: rest, then return.
                finish(server, v, Outcome.LOST);
                continue;
            }
            // The clock is checked before the drain, so a watch that reaches its time on this tick
            // is won without one last chill.
            if (now - v.started >= v.rules.timeTicks()) {
                finish(server, v, Outcome.WON);
                continue;
            }
            // 20 ticks is one second; a late tick causes one drain, not several catch-up drains.
            if (now - v.lastChill >= 20) {
                chill(p);
            }
        }
    }

    /** Resolves the watch as {@code outcome}; {@code DRAW} when there is none (cf. {@link MastersBout#end}). */
    public static Outcome end(ServerPlayer player, Outcome outcome) {
        Vigil v = LIVE.get(player.getUUID());
        if (v == null) {
            return Outcome.DRAW;
        }
        finish(player.level().getServer(), v, outcome);
        return outcome;
    }

    private static void finish(MinecraftServer server, Vigil v, Outcome outcome) {
        // Repeated calls, or a stale vigil from an earlier watch, are ignored.
        if (LIVE.get(v.player) != v) {
            return; // already resolved
        }
        LIVE.remove(v.player);

        ServerPlayer p = server.getPlayerList().getPlayer(v.player);
        if (p == null) {
            return; // player gone
        }
        String path = v.sect.sect().getPath();
        switch (outcome) {
            case WON -> {
                HiddenSects.update(p, s -> s.pass(v.sect.sect()));
                MastersBout.say(p, v.master, Component.translatable("murimcraft.hidden.endure.won." + path));
                p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.PLAYERS, 1f, 1.2f);
                if (v.master.isAlive() && v.master.mayJoin(p)) {
                    v.master.join(p);
                }
            }
            case LOST -> {
                long until = p.level().getGameTime() + v.rules.restTicks();
                HiddenSects.update(p, s -> s.rest(v.sect.sect(), until));
                MastersBout.say(p, v.master, Component.translatable("murimcraft.hidden.endure.lost." + path));
            }
            case DRAW -> p.sendSystemMessage(
                    Component.translatable("murimcraft.hidden.endure.broken").withStyle(ChatFormatting.GRAY));
        }
    }

    private static void bar(ServerPlayer p, Vigil v, float qi, float pool) {
        long left = Math.max(0, v.rules.timeTicks() - (p.level().getGameTime() - v.started));
        // Rounds up, so 1 to 20 ticks left still shows 1 second until time actually runs out.
        int seconds = (int) ((left + 19) / 20);
        // Current qi as a percentage of the inner pool; an empty pool shows 0 instead of dividing
        // by zero.
        int breath = pool <= 0 ? 0 : Math.round(100f * qi / pool);
        p.connection.send(new ClientboundSetActionBarTextPacket(Component
                .translatable("murimcraft.hidden.endure.bar", seconds, breath)
                .withStyle(ChatFormatting.AQUA)));
    }

    static void say(ServerPlayer player, Mob master, Component line) {
        MastersBout.say(player, master, line);
    }
}
