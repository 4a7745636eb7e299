package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.realm.ai.RealmAi;
import com.syrobex.murimcraft.spy.SpyBodies;

import java.util.Locale;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the war simulation into server events: catches the ledger up when the
 * server starts, then advances it in coalesced minutes on each tick.
 */
public final class WarTicker {
    private WarTicker() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> onStart(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> onTick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.LevelEvent.Unload e) -> {
            if (e.getLevel() instanceof net.minecraft.server.level.ServerLevel l) WarRoutes.forget(l);
        });
        WarKit.register();
        SpyBodies.register(WarCampaign.SPY_WATCHER);

        // A kill made by a player goes through the campaign's unmask check.
        NeoForge.EVENT_BUS.addListener(
                (LivingDeathEvent e) -> {
                    var attacker = e.getSource().getEntity();
                    // Only kills whose source entity is a server player are checked; mob and
                    // environmental deaths are ignored.
                    if (attacker instanceof ServerPlayer sp)
                        WarCampaign.unmask(sp.level().getServer(), sp, e.getEntity());
                });

        // The sect war also runs as an offscreen worker.
        Offscreen.register(new WarOffscreen());

        // A player who logs out no longer subscribes to the ledger.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> {
                    // The server is checked for null before the ledger lookup.
                    if (e.getEntity() instanceof ServerPlayer p && p.level().getServer() != null)
                        WarLedger.get(p.level().getServer()).subscribers().remove(p.getUUID());
                });
    }

    /** True on a dedicated server. */
    public static boolean dedicated(MinecraftServer server) {
        return server instanceof DedicatedServer;
    }

    /** The server's war rules; {@link WarRules#SHIPPED} when the datapack doesn't say. */
    public static WarRules rules(MinecraftServer server) {
        WarRules loaded = server.registryAccess()
                .lookupOrThrow(MurimRegistries.WAR_RULES)
                .getValue(MurimRegistries.DEFAULT_WAR_RULES);
        // A datapack with no default entry falls back to the built-in rules, so callers never get
        // null.
        return loaded == null ? WarRules.SHIPPED : loaded;
    }

    public static int battleSize(MinecraftServer server) {
        return server.overworld().getGameRules().get(MurimGameRules.BATTLE_SIZE.get());
    }

    /** The offline sect destruction gamerule. */
    public static boolean offlineDestruction(MinecraftServer server) {
        return server.overworld().getGameRules().get(MurimGameRules.OFFLINE_SECT_DESTRUCTION.get());
    }

    /**
     * The destruction gate as the war math sees it: the offline destruction
     * gamerule, and whether no member of a sect is currently online.
     */
    public static DestructionView view(MinecraftServer server) {
        // The gamerule is read once per view; the online check is run fresh on each call.
        boolean toggle = offlineDestruction(server);
        return new DestructionView() {
            @Override
            public boolean offlineToggle() {
                return toggle;
            }

            @Override
            public boolean defendersOffline(Identifier sect) {
                // Any online player whose sect matches makes the defenders count as online.
                // Players without a sect are ignored.
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    var sectId = MurimAttachments.get(p).sect();
                    if (sectId.isPresent() && sectId.get().equals(sect)) return false;
                }
                return true;
            }
        };
    }

    /** Startup: catch the ledger up for the time the server was down. */
    public static void onStart(MinecraftServer server) {
        WarLedger ledger = WarLedger.get(server);
        WarRules rules = rules(server);
        WarClock.Mode mode = WarClock.mode(dedicated(server));
        // This count is only passed on to the offscreen workers and used for the log line; the
        // ledger's own catch-up is done by WarMath.catchUp from the same wall-clock inputs.
        int minutes = WarClock.minutes(mode, ledger.state().lastTickMs(),
                System.currentTimeMillis(),
                rules.catchupStepMinutes(), rules.catchupMaxDays());
        WarState caught = WarMath.catchUp(ledger.state(), mode,
                System.currentTimeMillis(), rules, view(server));
        // Minute indexing resumes from the current game time.
        long index = server.overworld().getGameTime() / minuteTicks(rules);
        ledger.update(caught.withLastMinute(index));
        // Offscreen workers catch up by the same number of minutes.
        Offscreen.catchUp(server, minutes);
        if (minutes > 0) Murimcraft.LOGGER.info("War ledger caught up {} minutes", minutes);
    }

    /** Each server tick: run the campaign, and advance the war once a coalesced minute has passed. */
    static void onTick(MinecraftServer server) {
        WarCampaign.tick(server);
        WarRules rules = rules(server);
        long index = server.overworld().getGameTime() / minuteTicks(rules);
        WarLedger ledger = WarLedger.get(server);
        // Indexed by game time; clamped so a long gap never simulates an absurd span.
        long last = ledger.state().lastMinuteIndex();
        // Equal or smaller indexes do nothing, so a game time that goes backwards never re-runs or
        // rewinds the ledger.
        if (index <= last) return; // not a full coalesced minute yet
        // A gap of more than 1440 minutes is simulated as 1440; e.g. last=10, index=5000 gives
        // delta 1440, and lastMinuteIndex still jumps to 5000.
        int delta = (int) Math.min(index - last, 1440L);
        WarState before = ledger.state();
        WarState next = WarMath.tickMinutes(before, delta, rules, view(server));
        ledger.update(next.withLastMinute(index).withLastTick(System.currentTimeMillis()));
        // A war that ended during this step is written to the war log.
        for (WarState.War w : next.wars()) {
            // Looks up the pre-step state by id, so the end transition is measured against this
            // step only.
            WarState.War was = before.war(w.id()).orElse(null);
            // A war is logged only on the step where it moves from ACTIVE to ended. Wars that are
            // new in this step, or that had already ended, are skipped, so each end is logged
            // once.
            if (was != null && was.end() == WarEnd.ACTIVE && w.end() != WarEnd.ACTIVE) {
                WarLog.note(server, WarLog.Kind.ENDED, w.id(),
                        w.attacker().toString(), w.defender().toString(),
                        w.end().name().toLowerCase(Locale.ROOT) + ":" + w.peaceNote(),
                        0, 0, 0, 0, 0);
                WarHooks.ended(server, w.id());
            }
        }
        // The abstract armies step on the same coalesced cadence.
        WarCampaign.abstractStep(server);
        // Operational realms act after the abstract step.
        RealmAi.operationalIfDue(server, index);
    }

    /** Minute index of the overworld's game time. */
    public static long minuteIndex(MinecraftServer server) {
        return server.overworld().getGameTime() / minuteTicks(rules(server));
    }

    private static long minuteTicks(WarRules rules) {
        // One Minecraft minute is 1200 ticks; tickMinutes below 1 is treated as 1, so the divisor
        // is never zero. For example, tickMinutes=3 gives 3600 ticks per coalesced minute.
        return 1200L * Math.max(1, rules.tickMinutes());
    }
}
