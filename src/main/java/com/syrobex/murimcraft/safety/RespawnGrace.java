package com.syrobex.murimcraft.safety;

import com.syrobex.murimcraft.Murimcraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Shields freshly respawned players from area effect damage, and stretches
 * that shield when a player keeps dying to area effects in quick succession.
 */
public final class RespawnGrace {
    /** Damage types the respawn grace protects against. */
    public static final TagKey<DamageType> AREA_EFFECT = TagKey.create(
            Registries.DAMAGE_TYPE, id("area_effect"));
    public static final ResourceKey<DamageType> ZONE = ResourceKey.create(
            Registries.DAMAGE_TYPE, id("zone"));

    /**
     * 200 ticks is ten seconds at the usual 20 ticks per second.
     */
    public static final int GRACE_TICKS = 200;
    public static final int LOOP_WINDOW_TICKS = 30 * 20;
    public static final int LOOP_GRACE_TICKS = 60 * 20;

    /** How recently a zone must have applied for a death to count as caused by it. */
    static final int ZONE_DEATH_TICKS = 100;

    private static final class State {
        /**
         * Long.MIN_VALUE as a start means "now < graceUntil" is false for any tick, so a player
         * with no respawn yet has no grace.
         */
        long graceUntil = Long.MIN_VALUE; // Long.MAX_VALUE marks a death loop until the next respawn
        long lastAreaDeath = Long.MIN_VALUE;
        long zoneAt = Long.MIN_VALUE;
        Identifier zone; // the zone that last applied, cleared on death
        final Set<Identifier> blocked = new HashSet<>(); // zones kept off until the player leaves them
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private RespawnGrace() {
    }

    public static void register() {
        // HIGHEST priority cancels the damage before other listeners react to it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RespawnGrace::onIncoming);
        // LOWEST priority runs after other listeners have had their chance to cancel the death, so
        // only deaths that really happen are counted.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (event.getEntity() instanceof Player player
                    && player.level() instanceof ServerLevel level && !event.isCanceled()) {
                died(player, event.getSource().is(AREA_EFFECT), level.getGameTime());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            // Returning from the End is not a death, so it starts no grace.
            if (!event.isEndConquered()
                    && event.getEntity().level() instanceof ServerLevel level) {
                respawned(event.getEntity(), level.getGameTime());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> STATES.clear());
    }

    private static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player
                && player.level() instanceof ServerLevel level
                && event.getSource().is(AREA_EFFECT)
                && inGrace(player, level.getGameTime())) {
            event.setCanceled(true);
        }
    }

    public static void died(Player player, boolean areaEffect, long now) {
        var state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        // A death counts as by zone only when the zone applied within the last ZONE_DEATH_TICKS,
        // e.g. applied at tick 1000, died at 1100 counts, died at 1101 does not.
        boolean byZone = state.zone != null && now - state.zoneAt <= ZONE_DEATH_TICKS;
        if (byZone) {
            // Keep the zone from applying again until the player leaves it.
            state.blocked.add(state.zone);
        }
        if (areaEffect || byZone) {
            // The MIN_VALUE check keeps the first area death from being read as a loop; without it
            // the subtraction would overflow to a negative number and pass the window test.
            boolean loop = state.lastAreaDeath != Long.MIN_VALUE
                    && now - state.lastAreaDeath < LOOP_WINDOW_TICKS;
            state.lastAreaDeath = now;
            if (loop) {
                // MAX_VALUE also keeps the player in grace between this death and the respawn, and
                // tells respawned to grant the longer grace.
                state.graceUntil = Long.MAX_VALUE;
                Murimcraft.LOGGER.warn("{} died to an area effect twice within {} s{}: "
                                + "extended respawn grace", player.getName().getString(),
                        LOOP_WINDOW_TICKS / 20, byZone ? " (zone " + state.zone + ")" : "");
            }
        }
        // Cleared on every death so a later death cannot be blamed on a zone from an earlier life.
        state.zone = null;
    }

    /** Starts the grace, a longer one after a death loop. */
    public static void respawned(Player player, long now) {
        var state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        // Replacing MAX_VALUE here ends the loop marker, so a single loop grants one long grace,
        // e.g. respawn at tick 5000 after a loop gives grace until 6200, otherwise until 5200.
        state.graceUntil = now + (state.graceUntil == Long.MAX_VALUE
                ? LOOP_GRACE_TICKS : GRACE_TICKS);
    }

    /** Whether a zone death still keeps some zone from applying to the player. */
    public static boolean hasBlockedZones(Player player) {
        var state = STATES.get(player.getUUID());
        return state != null && !state.blocked.isEmpty();
    }

    public static boolean inGrace(Player player, long now) {
        var state = STATES.get(player.getUUID());
        return state != null && now < state.graceUntil;
    }

    public static boolean mayApply(Player player, Identifier zone,
            boolean inside, long now) {
        // Leaving a zone must still reach blocked.remove, so a state is made even for a player
        // seen for the first time.
        var state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        if (!inside) {
            // Leaving a zone lifts its block.
            state.blocked.remove(zone);
            return false;
        }
        // A refused zone is not recorded in zone and zoneAt, so only a zone that really applied
        // can be blamed for a death.
        if (now < state.graceUntil || state.blocked.contains(zone)) {
            return false;
        }
        state.zone = zone;
        state.zoneAt = now;
        return true;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
