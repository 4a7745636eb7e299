package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;

/** Honour duels between a player and a guard captain. The captain targets only the duelling player; the duel
 *  ends when either side is brought low, when the time runs out, or when the player leaves the range around
 *  where it started. A won duel halves the bounty (or runs the duel's own callback); a lost one jails the player. */
public final class CaptainDuel {
    /** Search radius for a captain around the guard. */
    public static final double CAPTAIN_REACH = 64.0;
    /** The captain yields at this fraction of his max health. */
    public static final float YIELD_AT = 0.25f;

    /**
     * An empty jurisdiction marks a challenge duel; its outcome goes only to after, which skips
     * the bounty code.
     */
    record Duel(UUID player, UUID captain, String jurisdiction, long until, BlockPos origin,
            @Nullable BiConsumer<ServerPlayer, Boolean> after) {}

    /** Running duels, keyed by player. Not persisted. */
    private static final Map<UUID, Duel> DUELS = new HashMap<>();

    private CaptainDuel() {}

    public static boolean inDuel(ServerPlayer player) {
        return DUELS.containsKey(player.getUUID());
    }

    /** Whether [guard] is the captain the player is duelling. */
    static boolean fighting(SectVillager guard, ServerPlayer player) {
        var d = DUELS.get(player.getUUID());
        return d != null && d.captain.equals(guard.getUUID());
    }

    /** Starts a duel over [jurisdiction]'s bounty against the nearest captain enforcing it, or the guard himself. */
    static void start(ServerPlayer player, SectVillager guard, String jurisdiction) {
        var level = player.level();
        var rule = CrimeRules.get(level.registryAccess()).law().duel();
        var captain = captain(level, guard, jurisdiction);
        // The captain starts at full health so the yield threshold in onDamage measures from a
        // fresh fight.
        captain.setHealth(captain.getMaxHealth());
        // Starting a duel replaces any duel the player already has without ending it, unlike
        // challenge.
        DUELS.put(player.getUUID(), new Duel(player.getUUID(), captain.getUUID(), jurisdiction,
                level.getGameTime() + rule.ticks(), player.blockPosition(), null));
        captain.setTarget(player);
        player.sendSystemMessage(Component.translatable("murimcraft.master.say", captain.getDisplayName(),
                Component.translatable("murimcraft.crime.duel.begin")).withStyle(ChatFormatting.GOLD));
    }

    /** Starts a duel against [captain] whose outcome goes to [after] instead of the bounty.
     *  Returns false if the player is already in a duel. */
    public static boolean challenge(ServerPlayer player, SectVillager captain,
            BiConsumer<ServerPlayer, Boolean> after) {
        if (inDuel(player)) {
            return false;
        }
        var level = player.level();
        var rule = CrimeRules.get(level.registryAccess()).law().duel();
        captain.setHealth(captain.getMaxHealth());
        DUELS.put(player.getUUID(), new Duel(player.getUUID(), captain.getUUID(), "",
                level.getGameTime() + rule.ticks(), player.blockPosition(), after));
        captain.setTarget(player);
        player.sendSystemMessage(Component.translatable("murimcraft.master.say", captain.getDisplayName(),
                Component.translatable("murimcraft.crime.duel.begin")).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** The nearest guard captain in reach who enforces [jurisdiction] and shares the guard's scene; the guard
     *  himself if there is none. */
    private static SectVillager captain(ServerLevel level, SectVillager guard, String jurisdiction) {
        SectVillager best = guard;
        double bestD = Double.MAX_VALUE;
        for (var g : level.getEntitiesOfClass(SectVillager.class,
                guard.getBoundingBox().inflate(CAPTAIN_REACH), v -> "guard_captain".equals(v.cityRole())
                && Guards.enforces(v, jurisdiction) && Crimes.inScene(guard, v))) {
            var d = g.distanceToSqr(guard);
            if (d < bestD) {
                bestD = d;
                best = g;
            }
        }
        return best;
    }

    /** Neither side dies in a duel: a hit that would take the player to one health or less is clamped and he
     *  loses; a hit from the player that would take the captain to YIELD_AT of his max health or less is clamped
     *  and the player wins. */
    static void onDamage(LivingDamageEvent.Pre e) {
        if (DUELS.isEmpty()) {
            return;
        }
        LivingEntity victim = e.getEntity();
        var by = e.getSource().getEntity();
        if (victim instanceof ServerPlayer player) {
            var d = DUELS.get(player.getUUID());
            if (d == null) {
                return;
            }
            var dmg = e.getNewDamage();
            // The player never drops below one health in a duel; the hit is cut short and counts
            // as a loss, even when it does not come from the captain.
            if (player.getHealth() - dmg <= 1f) {
                e.setNewDamage(Math.max(0f, player.getHealth() - 1f));
                end(player, d, false);
            }
            return;
        }
        if (victim instanceof SectVillager captain && by instanceof ServerPlayer player) {
            var d = DUELS.get(player.getUUID());
            if (d == null || !d.captain.equals(captain.getUUID())) {
                return;
            }
            var floor = captain.getMaxHealth() * YIELD_AT;
            // Only hits from the duelling player count toward the yield; damage from other sources
            // never ends the duel as a win.
            if (captain.getHealth() - e.getNewDamage() <= floor) {
                e.setNewDamage(Math.max(0f, captain.getHealth() - floor));
                end(player, d, true);
            }
        }
    }

    /** Keeps other villagers off a duelling player: only his captain may target him. */
    static void onTarget(LivingChangeTargetEvent e) {
        if (DUELS.isEmpty() || !(e.getNewAboutToBeSetTarget() instanceof ServerPlayer player)
                || !(e.getEntity() instanceof SectVillager v)) {
            return;
        }
        var d = DUELS.get(player.getUUID());
        if (d != null && !d.captain.equals(v.getUUID())) {
            e.setCanceled(true);
        }
    }

    /** Ends duels whose player is gone or dead (silently), whose captain is gone or dead (a win), or whose time
     *  ran out or whose player left the range (a loss). */
    static void tick(MinecraftServer server) {
        if (DUELS.isEmpty()) {
            return;
        }
        // Removal goes through the iterator, which is why won and lost must not start new duels
        // while this loop runs.
        Iterator<Duel> it = DUELS.values().iterator();
        while (it.hasNext()) {
            var d = it.next();
            var player = server.getPlayerList().getPlayer(d.player);
            // A player who logged out or died is dropped with no result, so no jail and no
            // callback.
            if (player == null || !player.isAlive()) {
                it.remove();
                continue;
            }
            var level = player.level();
            Entity c = Crimes.find(server, d.captain);
            var range = CrimeRules.get(level.registryAccess()).law().duel().range();
            if (c == null || !c.isAlive()) {
                it.remove();
                won(player, d);
            } else if (c.level() != level || level.getGameTime() >= d.until
                    || !player.blockPosition().closerThan(d.origin, range)) {
                it.remove();
                lost(player, d, c);
            }
        }
    }

    /** Ends a duel from the damage event. On a win the captain stands down and yields; a loss is settled after
     *  the current event has finished. */
    private static void end(ServerPlayer player, Duel d, boolean won) {
        // The duel is removed first so later damage in the same exchange cannot end it a second
        // time.
        DUELS.remove(player.getUUID());
        var c = player.level().getEntity(d.captain);
        if (won) {
            if (c instanceof SectVillager v) {
                v.setTarget(null);
                v.getNavigation().stop();
                player.sendSystemMessage(Component.translatable("murimcraft.master.say", v.getDisplayName(),
                        Component.translatable("murimcraft.crime.duel.yield")));
            }
            won(player, d);
        } else {
            // Jailing is deferred to the server thread's next task so the player is not moved
            // while the damage event is still being handled.
            player.level().getServer().execute(() -> lost(player, d, c));
        }
    }

    private static void won(ServerPlayer player, Duel d) {
        if (d.after != null) {
            d.after.accept(player, true);
            return;
        }
        // halve the jurisdiction's bounty and its alliance-wide sources, and mark the pass for today
        Crime.update(player, b -> b.scaled(d.jurisdiction, 0.5f,
                CrimeRules.get(player.level().registryAccess()).pursuit().allianceWide())
                .marked("pass", d.jurisdiction, player.level().getGameTime() / 24000));
        player.sendSystemMessage(Component.translatable("murimcraft.crime.duel.won",
                Crime.owed(player, d.jurisdiction)).withStyle(ChatFormatting.GOLD));
    }

    /** The loss: the captain stands down and the player is jailed, unless the duel has its own callback. */
    private static void lost(ServerPlayer player, Duel d, @Nullable Entity captain) {
        if (captain instanceof SectVillager v) {
            v.setTarget(null);
        }
        if (d.after != null) {
            d.after.accept(player, false);
            return;
        }
        player.sendSystemMessage(Component.translatable("murimcraft.crime.duel.lost").withStyle(ChatFormatting.RED));
        Jails.imprison(player, d.jurisdiction);
    }

    /** Drops the player's duel without acting on it. */
    static void forget(UUID player) {
        DUELS.remove(player);
    }

    /** Drops all duels without acting on them. */
    static void clear() {
        DUELS.clear();
    }
}
